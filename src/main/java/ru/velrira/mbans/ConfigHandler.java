package ru.velrira.mbans;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigHandler {

    /**
     * Makes the data folder and, on first run, copies the bundled config.yml into it. An existing
     * file is never overwritten, so edits to it are kept. Then loads it into Main.config.
     */
    public static void configInit() {
        try {
            File folder = Main.plugin.getDataFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, "config.yml");
            if (!file.exists()) {
                try (InputStream in = Main.plugin.getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            Main.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
