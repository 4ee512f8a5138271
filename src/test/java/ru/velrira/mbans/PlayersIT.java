/*
 * Drives every admin command through one proxy process shared by the whole class, with Admin
 * online as the sender. Each test uses its own player names and its own 127.0.x addresses, so the
 * tests do not depend on their order. Writes to the tables are checked with StandIn.awaitCount
 * because they land on scheduler threads. Messages are matched as the proxy prints them: "[to X]"
 * for a message sent to a player and "[X disconnected]" or "[X refused]" for a kick or a refused
 * login.
 */
package ru.velrira.mbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin Admin sends each command from a backend server; every test has players of its own. */
class PlayersIT {
    /**
     * Shared by all tests; created once in start() and killed in stop().
     */
    private static StandIn proxy;

    /**
     * The tables are dropped once for the class. Admin must be online because the proxy prints
     * "Admin is not online" for a "send" from a player it cannot find.
     */
    @BeforeAll
    static void start() throws Exception {
        StandIn.dropTables();
        proxy = new StandIn();
        proxy.start();
        proxy.run("login Admin 127.0.0.1");
    }

    /**
     * close() kills the process without sending "stop", so no disable output is expected.
     */
    @AfterAll
    static void stop() {
        proxy.close();
    }

    @Test
    void loginIsRecordedOncePerAddressAndNameAndBansRefuseIt() throws Exception {
        assertEquals(List.of("Ann: hi"), proxy.run("login Ann 127.0.1.1", "quit Ann", "login Ann 127.0.1.1", "login Amy 127.0.1.1", "chat Ann hi"));
        // Two rows are expected: ann once despite two logins, plus amy.
        StandIn.awaitCount(2, "SELECT COUNT(*) FROM mBans_iphistory WHERE ip = ?", "127.0.1.1");
        assertEquals(1, StandIn.count("SELECT COUNT(*) FROM mBans_iphistory WHERE ip = ? AND player = ?", "127.0.1.1", "ann"));

        // Each ">> n >>" skips the admin's confirmation lines. Amy's 61-minute tempban reads "1 ч.
        // 1 мин.". The IP ban disconnects no one because no one is online at 127.0.1.2.
        assertLinesMatch(List.of(
                "[Ann disconnected] Вы забанены навсегда. Причина: cheats", ">> 1 >>",
                "[Amy disconnected] Вы забанены. Причина: flood, осталось: 1 ч. 1 мин.", ">> 2 >>"),
                proxy.run("send Admin mBans_ban Ann cheats", "send Admin mBans_tempban Amy flood 61", "send Admin mBans_banip 127.0.1.2"));
        // 61 minutes minus under a second of elapsed time is 3659 seconds: 1 h, 0 min, 59 s. The
        // zero minutes are left out, giving "1 ч. 59 сек.". Ida has no ban of her own but is
        // refused for her address; Eve's address is not banned.
        assertLinesMatch(List.of(
                "[Ann refused] Вы забанены навсегда. Причина: cheats",
                "\\[Amy refused\\] Вы забанены. Причина: flood, осталось: 1 ч. (59 сек.|\\d+ мин. \\d+ сек.)",
                "[Ida refused] Ваш IP-адрес забанен.",
                "Eve: hi"),
                proxy.run("login Ann 127.0.1.1", "login Amy 127.0.1.1", "login Ida 127.0.1.2", "login Eve 127.0.1.3", "chat Eve hi"));
    }

    @Test
    void banTempbanAndUnban() throws Exception {
        // The confirmation uses the name as typed, while the table row holds "bo".
        assertEquals(List.of("[Bo disconnected] Вы забанены навсегда. Причина: cheats", "[to Admin] Игрок Bo забанен навсегда. Причина: cheats"),
                proxy.run("login Bo 127.0.2.1", "send Admin mBans_ban Bo cheats"));
        StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_bans WHERE player = ? AND reason = ? AND owner = ? AND until = 0", "bo", "cheats", "Admin");
        // Replies after an unban use the stored lowercase name "bo".
        assertEquals(List.of("[to Admin] Этот игрок уже забанен.", "[to Admin] Игрок bo разбанен.", "[to Admin] Этот игрок не забанен."),
                proxy.run("send Admin mBans_ban Bo again", "send Admin mBans_unban Bo", "send Admin mBans_unban Bo"));
        StandIn.awaitCount(0, "SELECT COUNT(*) FROM mBans_bans WHERE player = ?", "bo");

        // A temporary ban that has run out is replaced, in the cache and in the table.
        proxy.run("send Admin mBans_tempban Bo flood 0");
        // A 0-minute tempban has already ended after 10 ms, so the next tempban must replace it
        // rather than be refused as "already banned".
        Thread.sleep(10);
        // 1500 minutes = 90000 s. 90000 / 86400 = 1 day, and 90000 / 3600 % 24 = 1 hour, giving "1
        // дн. 1 ч.".
        assertEquals(List.of("[to Admin] Игрок Bo забанен на 1 дн. 1 ч., причина: spam"), proxy.run("send Admin mBans_tempban Bo spam 1500"));
        StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_bans WHERE player = ? AND reason = ? AND until > ?", "bo", "spam", System.currentTimeMillis());
        // Exactly one row is expected: the expired ban was replaced, not kept beside the new one.
        assertEquals(1, StandIn.count("SELECT COUNT(*) FROM mBans_bans WHERE player = ?", "bo"));
    }

    @Test
    void banIpAndUnbanIp() throws Exception {
        assertEquals(List.of("[Cy disconnected] Ваш IP-адрес забанен.", "[Cal disconnected] Ваш IP-адрес забанен.", "[to Admin] IP 127.0.3.1 забанен.", "[to Admin] Этот IP уже забанен."),
                proxy.run("login Cy 127.0.3.1", "login Cal 127.0.3.1", "send Admin mBans_banip 127.0.3.1", "send Admin mBans_banip 127.0.3.1"));
        StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_ip WHERE ip = ? AND owner = ?", "127.0.3.1", "Admin");
        assertEquals(List.of("[to Admin] IP 127.0.3.1 разбанен.", "[to Admin] Этот IP не забанен."),
                proxy.run("send Admin mBans_unbanip 127.0.3.1", "send Admin mBans_unbanip 127.0.3.1"));
        StandIn.awaitCount(0, "SELECT COUNT(*) FROM mBans_ip WHERE ip = ?", "127.0.3.1");
    }

    @Test
    void kickDisconnectsOnlyAnOnlinePlayer() throws Exception {
        // The kick finds "di" regardless of case, and its confirmation uses the online name "Di".
        // The second kick finds no one because the disconnect removed Di.
        assertEquals(List.of("[to Admin] Игрок Di кикнут. Причина: afk", "[Di disconnected] Вас кикнул Admin. Причина: afk", "[to Admin] Этот игрок не в сети."),
                proxy.run("login Di 127.0.4.1", "send Admin mBans_kick di afk", "send Admin mBans_kick Di afk"));
    }

    @Test
    void muteAndUnmute() throws Exception {
        // Ed is muted before ever logging in, with 0 minutes, so the mute has run out by the
        // 61-minute mute below.
        proxy.run("send Admin mBans_mute Ed old 0");
        Thread.sleep(10);
        // Ed is online, so Ed is told before the admin gets the confirmation. A mute on top of an
        // active one is refused.
        assertEquals(List.of("[to Ed] У вас мут. Причина: spam, осталось: 1 ч. 1 мин.", "[to Admin] Игроку Ed выдан мут на 1 ч. 1 мин., причина: spam", "[to Admin] У этого игрока уже есть мут."),
                proxy.run("login Ed 127.0.5.1", "send Admin mBans_mute Ed spam 61", "send Admin mBans_mute Ed spam 5"));
        StandIn.awaitCount(1, "SELECT COUNT(*) FROM mBans_mutes WHERE player = ? AND reason = ? AND owner = ?", "ed", "spam", "Admin");
        assertEquals(List.of("[to Admin] С игрока ed снят мут.", "[to Admin] У этого игрока нет мута."),
                proxy.run("send Admin mBans_unmute Ed", "send Admin mBans_unmute Ed"));
        StandIn.awaitCount(0, "SELECT COUNT(*) FROM mBans_mutes WHERE player = ?", "ed");
    }

    @Test
    void aMutedPlayersChatAndMessageCommandsAreStopped() throws Exception {
        // The quoted reason stays one word in the proxy's parsing. Gus's 0-minute mute has run out
        // after the sleep.
        proxy.run("login Flo 127.0.6.1", "send Admin mBans_mute Flo \"bad words\" 10", "send Admin mBans_mute Gus x 0");
        Thread.sleep(10);
        String told = "\\[to Flo\\] У вас мут. Причина: bad words, осталось: 9 мин. \\d+ сек.";
        // Plain chat and "/MSG" in capitals are both stopped with the notice, while "/spawn"
        // passes. Gus's expired mute does not stop his chat.
        assertLinesMatch(List.of(told, told, "Flo: /spawn", "Gus: hi"),
                proxy.run("chat Flo hello", "chat Flo /MSG Bo hi", "chat Flo /spawn", "login Gus 127.0.6.2", "chat Gus hi"));
    }

    @Test
    void checkShowsMuteBanAndIpBan() throws Exception {
        // A name with nothing recorded gives "Нарушений нет.".
        assertEquals(List.of("[to Admin] Проверка игрока Hal:", "[to Admin] Нарушений нет."), proxy.run("send Admin mBans_check Hal"));
        proxy.run("send Admin mBans_mute Hal spam 10", "send Admin mBans_ban Hal flood", "send Admin mBans_banip 127.0.7.1");
        assertLinesMatch(List.of("[to Admin] Проверка игрока hal:",
                "[to Admin] Мут:", "\\[to Admin\\] Осталось: 9 мин. \\d+ сек.", "[to Admin] Администратор: Admin", "[to Admin] Причина: spam",
                "[to Admin] Бан:", "[to Admin] Осталось: навсегда", "[to Admin] Администратор: Admin", "[to Admin] Причина: flood"),
                proxy.run("send Admin mBans_check hal"));
        // Checking by address shows the IP ban without a reason line.
        assertEquals(List.of("[to Admin] Проверка игрока 127.0.7.1:", "[to Admin] Бан по IP:", "[to Admin] Осталось: навсегда", "[to Admin] Администратор: Admin"),
                proxy.run("send Admin mBans_check 127.0.7.1"));
    }

    @Test
    void onlyBackendServersMayUseTheChannel() throws Exception {
        // A message on mNetwork sent by a player instead of a server is expected to be cancelled,
        // so Ivo is not kicked.
        assertEquals(List.of("[message cancelled]"), proxy.run("login Ivo 127.0.8.1", "raw player mNetwork Ivo mBans_kick Ivo x"));
        // On the BungeeCord channel, which the proxy registers, the plugin neither replies nor
        // cancels.
        assertEquals(List.of(), proxy.run("raw server BungeeCord Ivo mBans_kick Nobody x"));
    }
}
