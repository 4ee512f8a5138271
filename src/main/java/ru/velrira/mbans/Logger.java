/*
 * Writes console lines tagged with the plugin name, coloured green, yellow or red by severity.
 * debug prints only while the "debug" config flag is true, so Main.config must be loaded before it
 * is called.
 */
package ru.velrira.mbans;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

public class Logger {

    public static void info(Object text) {
        Main.plugin.getProxy().getConsole().sendMessage(new TextComponent(ChatColor.GREEN + "[" + Main.plugin.getDescription().getName() + "] " + text));
    }

    public static void warning(Object text) {
        Main.plugin.getProxy().getConsole().sendMessage(new TextComponent(ChatColor.YELLOW + "[" + Main.plugin.getDescription().getName() + "] " + text));
    }

    public static void error(Object text) {
        Main.plugin.getProxy().getConsole().sendMessage(new TextComponent(ChatColor.RED + "[" + Main.plugin.getDescription().getName() + "] " + text));
    }

    public static void debug(Object text) {
        // The flag is read from Main.config on every call.
        if (!Main.config.getBoolean("debug")) {
            return;
        }
        Main.plugin.getProxy().getConsole().sendMessage(new TextComponent(ChatColor.YELLOW + "[" + Main.plugin.getDescription().getName() + "] [Debug] " + text));
    }
}
