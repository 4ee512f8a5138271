/*
 * Runs the built plugin jar in a StandIn proxy process to check what it does at startup and
 * shutdown. The first test begins with no tables and checks the files and four tables the plugin
 * creates. It then stops the proxy, inserts rows straight into the tables with SQL, and starts a
 * fresh process in the same folder to check what gets loaded. The second test edits the data
 * folder's files between two starts and checks that the edits take effect. Both tests share the
 * database at StandIn.DATABASE, which must be reachable.
 */
package ru.velrira.mbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LifecycleIT {

    @Test
    void enableMakesTheFilesAndTablesAndLoadsTheRowsAndDisableSaysSo() throws Exception {
        // Dropping the tables makes every loaded count start at zero and forces the first start to
        // create the tables.
        StandIn.dropTables();
        try (StandIn proxy = new StandIn()) {
            List<String> lines = proxy.start();
            // assertLinesMatch compares line by line and falls back to a regex match when a line
            // is not equal, so the enable time can vary as \d+.
            assertLinesMatch(List.of(
                    "[mBans] Подключение к базе данных установлено.",
                    "[mBans] Загружено банов: 0",
                    "[mBans] Загружено мутов: 0",
                    "[mBans] Загружено банов по IP: 0",
                    "[mBans] Загружено адресов в истории IP: 0",
                    "\\[mBans\\] Плагин включен за \\d+ мс\\."), plugin(lines));
            assertTrue(Files.exists(proxy.dataFile("config.yml")));
            assertTrue(Files.exists(proxy.dataFile("mBans_messages.properties")));
            // The underscore is escaped because _ is a LIKE wildcard. The four tables counted are
            // mBans_bans, mBans_mutes, mBans_ip and mBans_iphistory.
            assertEquals(4, StandIn.count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'mbans' AND table_name LIKE 'mBans\\_%'"));
            proxy.stop();
            proxy.expect("[mBans] Плагин выключен.");

            // An until of 0 is what the plugin shows as a permanent ban. The mute's until is an
            // hour ahead, so it is still active at the next start.
            StandIn.sql("INSERT INTO mBans_bans (player, reason, owner, time, until) VALUES (?, ?, ?, ?, ?)", "Ann", "r", "Admin", 1L, 0L);
            StandIn.sql("INSERT INTO mBans_mutes (player, reason, owner, time, until) VALUES (?, ?, ?, ?, ?)", "Bob", "m", "Admin", 1L, System.currentTimeMillis() + 3600000);
            StandIn.sql("INSERT INTO mBans_ip (ip, owner, time) VALUES (?, ?, ?)", "127.0.0.9", "Admin", 1L);
            StandIn.sql("INSERT INTO mBans_iphistory (ip, player) VALUES (?, ?), (?, ?), (?, ?)", "127.0.0.8", "ann", "127.0.0.8", "bob", "127.0.0.9", "ann");
            // ">> 1 >>" skips exactly one line: the connection line before the counts and the
            // enable-time line after them. start() on the same StandIn launches a new process in
            // the same folder.
            assertLinesMatch(List.of(">> 1 >>",
                    "[mBans] Загружено банов: 1",
                    "[mBans] Загружено мутов: 1",
                    "[mBans] Загружено банов по IP: 1",
                    "[mBans] Загружено адресов в истории IP: 2", ">> 1 >>"), plugin(proxy.start()));
            // Rows named with capitals are found under the lowercase name that logins and chat look up.
            assertLinesMatch(List.of("[Ann refused] Вы забанены навсегда. Причина: r", "\\[to Bob\\] У вас мут. Причина: m, .*"),
                    proxy.run("login Ann 127.0.0.8", "login Bob 127.0.0.8", "chat Bob hi"));
        }
    }

    /** Edits to the data folder's files are kept across a restart; debug lines only with debug: true. */
    @Test
    void editedMessagesAndConfigAreKept() throws Exception {
        // No tables are dropped here, and no check depends on the rows left by other tests.
        try (StandIn proxy = new StandIn()) {
            // With the default config, no debug lines are expected.
            assertFalse(proxy.start().stream().anyMatch(line -> line.contains("[Debug]")));
            proxy.stop();
            Path messages = proxy.dataFile("mBans_messages.properties");
            Files.write(messages, Files.readAllLines(messages).stream()
                    .filter(line -> !line.startsWith("plugin.disabled="))
                    .map(line -> line.startsWith("plugin.enabled=") ? "plugin.enabled=Started in {0} ms" : line)
                    .collect(Collectors.toList()));
            Path config = proxy.dataFile("config.yml");
            // The edit only happens if the default config contains exactly "debug: false";
            // otherwise the check at 125 fails.
            Files.write(config, Files.readString(config).replace("debug: false", "debug: true").getBytes());

            List<String> lines = proxy.start();
            assertTrue(lines.contains("[mBans] [Debug] SELECT * FROM mBans_bans []"), String.join("\n", lines));
            List<String> plugin = plugin(lines);
            assertTrue(plugin.get(plugin.size() - 1).matches("\\[mBans\\] Started in \\d+ ms"));
            // The debug line shows the login being recorded with the lowercased name "deb".
            assertEquals(List.of("[mBans] [Debug] INSERT INTO mBans_iphistory (ip, player) VALUES (?, ?) [127.0.0.7, deb]"),
                    proxy.run("login Deb 127.0.0.7"));
            proxy.stop();
            proxy.expect("[mBans] plugin.disabled");
        }
    }

    /**
     * This keeps only the plugin's log lines, dropping the proxy's own lines such as "Enabled
     * plugin mBans".
     */
    private static List<String> plugin(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("[mBans]")).collect(Collectors.toList());
    }
}
