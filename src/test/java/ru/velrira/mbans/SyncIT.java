/*
 * Checks that a running plugin picks up changes made to its tables by SQL from outside: a new ban,
 * a new IP ban, a deleted ban and a changed mute reason. The checks come from the proxy's output
 * and from a check command after the sync.
 */
package ru.velrira.mbans;

import static org.junit.jupiter.api.Assertions.assertLinesMatch;

import java.util.List;

import org.junit.jupiter.api.Test;

class SyncIT {

    /** Waits for the task's first real run, 30 seconds after the plugin is enabled. */
    @Test
    void theSyncTaskTakesInRowsAddedChangedAndDeletedElsewhere() throws Exception {
        StandIn.dropTables();
        try (StandIn proxy = new StandIn()) {
            proxy.start();
            proxy.run("login Admin 127.0.0.1", "login Jo 127.0.10.1", "login Kim 127.0.10.2", "login Kit 127.0.10.2", "send Admin mBans_ban Lu cheats", "send Admin mBans_mute Lu spam 10");
            StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_bans WHERE player = ?", "lu");
            StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_mutes WHERE player = ?", "lu");

            // The direct insert bypasses the plugin and uses the capitalised name "Jo".
            StandIn.sql("INSERT INTO mBans_bans (player, reason, owner, time, until) VALUES (?, ?, ?, ?, ?)", "Jo", "outside", "Web", 1L, 0L);
            StandIn.sql("INSERT INTO mBans_ip (ip, owner, time) VALUES (?, ?, ?)", "127.0.10.2", "Web", 1L);
            StandIn.sql("DELETE FROM mBans_bans WHERE player = ?", "lu");
            StandIn.sql("UPDATE mBans_mutes SET reason = ? WHERE player = ?", "flood", "lu");
            // Allows 40 seconds, enough to cover the first sync run.
            proxy.expect("[Jo disconnected] Вы забанены навсегда. Причина: outside", 40);
            // expect only looks past its last match, so Kit must print before Kim.
            proxy.expect("[Kit disconnected] Ваш IP-адрес забанен.");
            proxy.expect("[Kim disconnected] Ваш IP-адрес забанен.");
            // Lu's check shows no ban section because the row was deleted, and the mute reason has
            // changed to flood.
            assertLinesMatch(List.of("[Jo refused] Вы забанены навсегда. Причина: outside", "[to Admin] Проверка игрока Lu:",
                    "[to Admin] Мут:", "\\[to Admin\\] Осталось: 9 мин. \\d+ сек.", "[to Admin] Администратор: Admin", "[to Admin] Причина: flood"),
                    proxy.run("login Jo 127.0.10.1", "send Admin mBans_check Lu"));
        }
    }
}
