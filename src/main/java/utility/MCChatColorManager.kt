/*
 * Builds the text prefixes placed in front of plugin chat messages. They are colored with Bungee
 * ChatColor when that class can be loaded and plain otherwise. Each prefix checks
 * supportsColorChat on every call. It then either wraps the label in a color code and a reset, or
 * returns the same label uncolored.
 */
package utility

import net.md_5.bungee.api.ChatColor

object MCChatColorManager {

    /**
     * The hex color passed to ChatColor.of for the green labels.
     */
    const val mcGreenCode = "#44ac34"

    /**
     * Evaluated again on each access; when the class is missing, Class.forName throws and the
     * result is false.
     */
    val supportsColorChat : Boolean get() {
        try {
            return Class.forName("net.md_5.bungee.api.ChatColor") != null
        } catch (e: Exception) {
            return false
        }
    }

    val mineConnectPrefix : String get() {
        if (this.supportsColorChat) {
            return ChatColor.of(mcGreenCode).toString() + "MineConnect:" + ChatColor.RESET + " "
        }
        else {
            return "MineConnect: "
        }
    }

    fun getMineConnectErrorPrefix() : String {
        if (this.supportsColorChat) {
            // Red and bold, unlike the green used by the other prefixes.
            return ChatColor.RED.toString() + ChatColor.BOLD.toString() + "MineConnect:" + ChatColor.RESET + " "
        }
        else {
            return "MineConnect: "
        }
    }

    fun chatMessagePrefix(username: String) : String {
        if (this.supportsColorChat) {
            // The reset comes before the username, so only the label is colored.
            return ChatColor.of(mcGreenCode).toString() + "[MineConnect]" + ChatColor.RESET + "<" + username + ">: "
        }
        else {
            return "[MineConnect]<" + username + ">: "
        }
    }

    fun privateChatMessagePrefix(username: String) : String {
        if (this.supportsColorChat) {
            return ChatColor.of(mcGreenCode).toString() + "[MineConnect | Private]" + ChatColor.RESET + "<" + username + ">: "
        }
        else {
            return "[MineConnect | Private]<" + username + ">: "
        }
    }
}
