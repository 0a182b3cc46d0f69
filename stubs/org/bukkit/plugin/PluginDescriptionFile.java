// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a plugin.yml. Only a simple form is understood: top-level "key: value" lines
 * and a "commands:" block whose keys indented by two spaces are the command names.
 */
public final class PluginDescriptionFile {
    private String name;
    private String version;
    private String main;
    private final List<String> commands = new ArrayList<>();

    private PluginDescriptionFile() {
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getCommands() {
        return commands;
    }

    public static PluginDescriptionFile read(InputStream in) throws IOException {
        PluginDescriptionFile description = new PluginDescriptionFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int colon = text.indexOf(':');
            if (colon < 0) {
                continue;
            }
            int indent = 0;
            while (line.charAt(indent) == ' ') {
                indent++;
            }
            String key = unquote(text.substring(0, colon).strip());
            String value = unquote(text.substring(colon + 1).strip());
            if (indent == 0) {
                section = key;
                switch (key) {
                    case "name" -> description.name = value;
                    case "version" -> description.version = value;
                    case "main" -> description.main = value;
                    default -> { }
                }
            } else if (indent == 2 && "commands".equals(section)) {
                description.commands.add(key);
            }
        }
        return description;
    }

    private static String unquote(String text) {
        if (text.length() >= 2) {
            char first = text.charAt(0);
            char last = text.charAt(text.length() - 1);
            if ((first == '"' || first == '\'') && last == first) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }
}
