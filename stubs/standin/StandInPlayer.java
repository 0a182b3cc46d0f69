// Stand-in for the game server: a tiny server that loads and runs plug-ins, for local runs and tests.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.entity.Player;

/** An online player. Messages sent to it are logged and kept for tests to read. */
public class StandInPlayer implements Player {
    private final String name;
    private final Logger logger;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public StandInPlayer(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        logger.info("[to " + name + "] " + message);
        messages.add(message);
    }

    /** Every message sent to this player, oldest first (a synchronized list). */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "StandInPlayer[" + name + "]";
    }
}
