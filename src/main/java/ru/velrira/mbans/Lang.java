/*
 * Serves user-editable message templates by key. On first run it copies the bundled
 * mBans_messages.properties into the plugin data folder, then reads from that file. init must run
 * before getString, because messages stays null until it does; Main calls it during onEnable.
 */
package ru.velrira.mbans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.PropertyResourceBundle;

public class Lang {

    private static PropertyResourceBundle messages;

    public static void init() {
        try {
            File file = new File(Main.plugin.getDataFolder(), "mBans_messages.properties");
            if (!file.exists()) {
                // The default is copied only when the file is missing, so a server owner's edits
                // survive restarts.
                try (InputStream in = Main.plugin.getResourceAsStream("mBans_messages.properties")) {
                    Files.copy(in, file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // InputStreamReader is built without a charset, so the file is decoded with the
            // platform default charset.
            try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
                messages = new PropertyResourceBundle(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(String key) {
        // A missing key returns the key itself, so absent text shows up as its key instead of
        // PropertyResourceBundle throwing MissingResourceException.
        if (!messages.containsKey(key)) {
            return key;
        }
        return messages.getString(key);
    }
}
