/*
 * Plugin entry point. onEnable stores the instance in the static plugin field that the other
 * classes read. It loads config, registers the "mNetwork" channel, loads messages and registers
 * EventListener. It then connects to MySQL, loads bans, mutes, IP bans and IP history, and starts
 * the MySQL task. onDisable disconnects from MySQL.
 */
package ru.velrira.mbans;

import java.text.MessageFormat;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class Main extends Plugin {

    public static Configuration config;
    public static Plugin plugin;

    @Override
    public void onDisable() {
        MySQL.disconnect();
        Logger.info(Lang.getString("plugin.disabled"));
    }

    @Override
    public void onEnable() {
        long time = System.currentTimeMillis();
        // Set first because ConfigHandler, Lang and Logger all reach the plugin through
        // Main.plugin.
        plugin = this;
        ConfigHandler.configInit();
        // EventListener's PluginMessageEvent handler acts only on messages tagged with this
        // channel name.
        getProxy().registerChannel("mNetwork");
        Lang.init();
        getProxy().getPluginManager().registerListener(this, new EventListener());
        MySQL.connect();
        MySQL.getBans();
        MySQL.getMutes();
        MySQL.getBansIp();
        MySQL.getIpHistory();
        MySQL.startTask();
        // Reports startup time as milliseconds elapsed since time was taken at the top of
        // onEnable.
        Logger.info(MessageFormat.format(Lang.getString("plugin.enabled"), System.currentTimeMillis() - time));
    }
}
