/*
 * Checks the three list commands: first on empty tables, then paging of 16 bans at 15 per page, a
 * page past the end, and the entry format for mutes and IP bans.
 */
package ru.velrira.mbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ListsIT {

    @Test
    void listsShowFifteenAPage() throws Exception {
        StandIn.dropTables();
        try (StandIn proxy = new StandIn()) {
            proxy.start();
            assertEquals(List.of("[to Admin] На сервере еще никто не забанен.", "[to Admin] На сервере еще нет мутов.", "[to Admin] На сервере еще нет банов по IP."),
                    proxy.run("login Admin 127.0.0.1", "send Admin mBans_banlist 1", "send Admin mBans_mutelist 1", "send Admin mBans_baniplist 1"));
            // One ban more than a page holds, so page 1 has 15 rows and page 2 has 1: ceil(16/15)
            // = 2 pages.
            proxy.run(IntStream.range(0, 16).mapToObj(i -> "send Admin mBans_ban P" + i + " r").toArray(String[]::new));
            proxy.run("send Admin mBans_mute P0 r 5", "send Admin mBans_banip 127.0.9.9");

            // Names are listed lowercased, and a permanent ban shows "никогда".
            String ban = "\\[to Admin\\] Admin -> p\\d+ # никогда   r";
            List<String> first = new ArrayList<>(Collections.nCopies(15, ban));
            first.add(0, "[to Admin] Баны : 1/2");
            // A page that is not a number is expected to show page 1.
            assertLinesMatch(first, proxy.run("send Admin mBans_banlist abc"));
            assertLinesMatch(List.of("[to Admin] Баны : 2/2", ban), proxy.run("send Admin mBans_banlist 2"));
            assertEquals(List.of("[to Admin] Страница не найдена."), proxy.run("send Admin mBans_banlist 3"));
            // The mute was given for 5 minutes, so a moment later "4 мин." and some seconds
            // remain.
            assertLinesMatch(List.of("[to Admin] Муты : 1/1", "\\[to Admin\\] Admin -> p0 # 4 мин. \\d+ сек.   r"), proxy.run("send Admin mBans_mutelist 1"));
            assertEquals(List.of("[to Admin] Баны IP : 1/1", "[to Admin] Admin -> 127.0.9.9"), proxy.run("send Admin mBans_baniplist 1"));
        }
    }
}
