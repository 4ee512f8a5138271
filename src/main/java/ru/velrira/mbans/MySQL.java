/*
 * Keeps one static JDBC connection to a MySQL database built from config values, creates four
 * tables on connect, and mirrors their rows into static in-memory maps keyed by lowercased player
 * name or ip. Writes go either through execute, which queues them for the proxy's async scheduler,
 * or through executeSync, which blocks the caller. Reads go through executeQuery, which passes the
 * open ResultSet to a callback. connect must run before any other call, because every method uses
 * the shared connection. startTask re-reads bans, mutes and ip bans every 30 seconds, adds new
 * rows, updates known ones and drops entries whose rows are gone.
 */
package ru.velrira.mbans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import ru.velrira.mbans.data.Ban;
import ru.velrira.mbans.data.BanIp;
import ru.velrira.mbans.data.IpHistory;
import ru.velrira.mbans.data.Mute;

public class MySQL {
    /**
     * Set only by connect and shared by every statement, including those run from scheduler
     * threads; it stays null if connect fails before the assignment.
     */
    private static Connection connection;
    /**
     * Each execute call adds one task here and schedules exactly one async run that polls one
     * task, so the queue holds the writes whose runs have not started yet.
     */
    private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    public static void connect() {
        try {
            // Loads the driver class by name so DriverManager can find it; a missing driver jar
            // throws here and lands in the catch below.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connection = DriverManager.getConnection("jdbc:mysql://" + Main.config.getString("mysql.host")
                    + ":" + Main.config.getInt("mysql.port")
                    + "/" + Main.config.getString("mysql.database")
                    + "?useUnicode=true&characterEncoding=UTF-8&autoReconnect=true&user="
                    + Main.config.getString("mysql.username")
                    + "&password=" + Main.config.getString("mysql.password"));
            // Tables are created synchronously so they exist before any load or write; IF NOT
            // EXISTS makes this harmless on every start. The unique key on ip lets the database
            // reject a second row for the same ip.
            executeSync("CREATE TABLE IF NOT EXISTS `mBans_ip` (`id` INT(11) NOT NULL AUTO_INCREMENT, " +
                    "`ip` VARCHAR(255) NOT NULL, " +
                    "`owner` VARCHAR(255) NOT NULL, " +
                    "`time` BIGINT(20) NOT NULL, " +
                    "PRIMARY KEY (`id`), " +
                    "UNIQUE KEY `unique` (`ip`)) " +
                    "AUTO_INCREMENT=0 " +
                    "DEFAULT CHARSET=utf8");
            // The unique key on player allows one ban row per player name, so replacing a ban
            // needs the old row removed first.
            executeSync("CREATE TABLE IF NOT EXISTS `mBans_bans` (`id` INT(11) NOT NULL AUTO_INCREMENT, " +
                    "`player` VARCHAR(255) NOT NULL, " +
                    "`reason` VARCHAR(255) NOT NULL, " +
                    "`owner` VARCHAR(255) NOT NULL, " +
                    "`time` BIGINT(20) NOT NULL, " +
                    "`until` BIGINT(20) NOT NULL, " +
                    "PRIMARY KEY (`id`), " +
                    "UNIQUE KEY `unique` (`player`)) " +
                    "AUTO_INCREMENT=0 " +
                    "DEFAULT CHARSET=utf8");
            executeSync("CREATE TABLE IF NOT EXISTS `mBans_mutes` (`id` INT(11) NOT NULL AUTO_INCREMENT, " +
                    "`player` VARCHAR(255) NOT NULL, " +
                    "`reason` VARCHAR(255) NOT NULL, " +
                    "`owner` VARCHAR(255) NOT NULL, " +
                    "`time` BIGINT(20) NOT NULL, " +
                    "`until` BIGINT(20) NOT NULL, " +
                    "PRIMARY KEY (`id`), " +
                    "UNIQUE KEY `unique` (`player`)) " +
                    "AUTO_INCREMENT=0 " +
                    "DEFAULT CHARSET=utf8");
            // The unique key covers the pair, so one ip may list many players but each pair is
            // stored once.
            executeSync("CREATE TABLE IF NOT EXISTS `mBans_iphistory` (`id` INT(11) NOT NULL AUTO_INCREMENT, " +
                    "`ip` VARCHAR(255) NOT NULL, " +
                    "`player` VARCHAR(255) NOT NULL, " +
                    "PRIMARY KEY (`id`), " +
                    "UNIQUE KEY `unique` (`ip`, `player`)) " +
                    "AUTO_INCREMENT=0 " +
                    "DEFAULT CHARSET=utf8");
            // Reached only if the driver, the connection and all four CREATE statements succeeded.
            Logger.info(Lang.getString("plugin.mysql.connected"));
        } catch (Exception e) {
            // A failure is only printed; later calls then fail inside their own try blocks and
            // print their own traces.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the proxy's async scheduler and returns at once. run is called on that thread only
     * after the statement succeeds. On an exception it is skipped and the trace is printed.
     * Statements reach the database in the order they were issued: each async run takes the oldest
     * waiting one under one lock, so a delete runs before the insert that replaces it.
     */
    public static void execute(String query, ExecuteInvoker run, Object... args) {
        Logger.debug(query + " " + Arrays.toString(args));
        pending.add(() -> {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameters are 1-based, hence i + 1: args ("Steve", 0L) bind "Steve" to
                    // the first ? and 0 to the second.
                    preparedStatement.setObject(i + 1, args[i]);
                }
                preparedStatement.execute();
                // The callback runs only if execute returned without throwing, on the scheduler
                // thread, not the caller's.
                run.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Main.plugin.getProxy().getScheduler().runAsync(Main.plugin, () -> {
            synchronized (pending) {
                // The task run here is the oldest queued one, not necessarily the one queued by
                // this call. poll cannot return null, because every add happens before its run is
                // scheduled. While one statement runs, the lock makes every other async write
                // wait.
                pending.poll().run();
            }
        });
    }

    /**
     * Blocks the calling thread and gives no feedback: errors are only printed, and the caller
     * cannot tell success from failure.
     */
    public static void executeSync(String query, Object... args) {
        Logger.debug(query + " " + Arrays.toString(args));
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                preparedStatement.setObject(i + 1, args[i]);
            }
            preparedStatement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs synchronously on the caller's thread. The ResultSet is closed as soon as the callback
     * returns, so the callback must read everything it needs inside run. An SQLException thrown by
     * the callback is caught and printed by the outer catch.
     */
    public static void executeQuery(String query, QueryInvoker run, Object... args) {
        Logger.debug(query + " " + Arrays.toString(args));
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                preparedStatement.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = preparedStatement.executeQuery()) {
                run.run(rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getBans() {
        executeQuery("SELECT * FROM mBans_bans", (rs) -> {
            while (rs.next()) {
                // put replaces any entry with the same lowercased name. The key is lowercased,
                // while the Ban keeps the name as stored.
                Ban.bans.put(rs.getString("player").toLowerCase(), new Ban(rs.getString("player"), rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until")));
            }
            Logger.info(MessageFormat.format(Lang.getString("plugin.mysql.loaded.bans"), Ban.bans.size()));
        });
    }

    public static void getMutes() {
        executeQuery("SELECT * FROM mBans_mutes", (rs) -> {
            while (rs.next()) {
                Mute.mutes.put(rs.getString("player").toLowerCase(), new Mute(rs.getString("player"), rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until")));
            }
            Logger.info(MessageFormat.format(Lang.getString("plugin.mysql.loaded.mutes"), Mute.mutes.size()));
        });
    }

    public static void getBansIp() {
        executeQuery("SELECT * FROM mBans_ip", (rs) -> {
            while (rs.next()) {
                // An ip ban has no reason or until column, so only ip, owner and time are loaded.
                BanIp.bansip.put(rs.getString("ip").toLowerCase(), new BanIp(rs.getString("ip"), rs.getString("owner"), rs.getLong("time")));
            }
            Logger.info(MessageFormat.format(Lang.getString("plugin.mysql.loaded.bansip"), BanIp.bansip.size()));
        });
    }

    public static void getIpHistory() {
        executeQuery("SELECT * FROM mBans_iphistory", (rs) -> {
            while (rs.next()) {
                if (IpHistory.iphistory.containsKey(rs.getString("ip").toLowerCase())) {
                    List<String> nicks = IpHistory.iphistory.get(rs.getString("ip").toLowerCase()).getNicks();
                    if (!nicks.contains(rs.getString("player").toLowerCase())) {
                        nicks.add(rs.getString("player").toLowerCase());
                    }
                } else {
                    IpHistory.iphistory.put(rs.getString("ip").toLowerCase(), new IpHistory(rs.getString("ip").toLowerCase(), rs.getString("player").toLowerCase()));
                }
            }
            Logger.info(MessageFormat.format(Lang.getString("plugin.mysql.loaded.iphistory"), IpHistory.iphistory.size()));
        });
    }

    public static void startTask() {
        // First runs 30 seconds after startTask, then every 30 seconds. The three queries run one
        // after another on the scheduler's thread, each against the shared connection.
        Main.plugin.getProxy().getScheduler().schedule(Main.plugin, () -> {
            executeQuery("SELECT * FROM mBans_bans", (rs) -> {
                List<String> cache = new ArrayList<>();
                while (rs.next()) {
                    // Only a name not yet in the map counts as a new ban, and only that path can
                    // kick an online player.
                    if (!Ban.bans.containsKey(rs.getString("player").toLowerCase())) {
                        Ban b = new Ban(rs.getString("player"), rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until"));
                        Ban.bans.put(rs.getString("player").toLowerCase(), b);

                        ProxiedPlayer pl = Main.plugin.getProxy().getPlayer(rs.getString("player"));
                        if (pl != null) {
                            // The player is kicked only when check() returns true. until == 0
                            // selects the permanent message; otherwise the remaining milliseconds
                            // are shown, e.g. until = now + 90000 passes 90000 to
                            // Utils.getTimeLeft.
                            if (b.check()) {
                                if (b.getUntil() == 0L) {
                                    pl.disconnect(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.ban.perm"), b.getReason())));
                                } else {
                                    pl.disconnect(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.ban.temp"), b.getReason(), Utils.getTimeLeft(b.getUntil() - System.currentTimeMillis()))));
                                }
                            }
                        }
                    } else {
                        // A known ban is updated in place instead of replaced, and no kick happens
                        // on this path, even if the row's times changed.
                        Ban.bans.get(rs.getString("player").toLowerCase()).update(rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until"));
                    }
                    // Collects every lowercased name present in this pass, for the removal step
                    // below.
                    cache.add(rs.getString("player").toLowerCase());
                }

                // Drops any ban whose row is no longer in the table, so deleting a row directly in
                // the database lifts the ban within one poll.
                Ban.bans.entrySet().removeIf(
                        entry -> !cache.contains(entry.getValue().getPlayer().toLowerCase())
                );
            });

            // Mutes follow the same add, update and remove cycle, but no player is notified when a
            // new mute appears.
            executeQuery("SELECT * FROM mBans_mutes", (rs) -> {
                List<String> cache = new ArrayList<>();
                while (rs.next()) {
                    if (!Mute.mutes.containsKey(rs.getString("player").toLowerCase())) {
                        Mute.mutes.put(rs.getString("player").toLowerCase(), new Mute(rs.getString("player"), rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until")));
                    } else {
                        Mute.mutes.get(rs.getString("player").toLowerCase()).update(rs.getString("reason"), rs.getString("owner"), rs.getLong("time"), rs.getLong("until"));
                    }
                    cache.add(rs.getString("player").toLowerCase());
                }

                Mute.mutes.entrySet().removeIf(
                        entry -> !cache.contains(entry.getValue().getPlayer().toLowerCase())
                );
            });

            executeQuery("SELECT * FROM mBans_ip", (rs) -> {
                List<String> cache = new ArrayList<>();
                while (rs.next()) {
                    if (!BanIp.bansip.containsKey(rs.getString("ip").toLowerCase())) {
                        BanIp ip = new BanIp(rs.getString("ip"), rs.getString("owner"), rs.getLong("time"));
                        BanIp.bansip.put(rs.getString("ip").toLowerCase(), ip);

                        // Every online player is checked, since one ip can be shared by several
                        // connections.
                        for (ProxiedPlayer pl : Main.plugin.getProxy().getPlayers()) {
                            // Compares the connection's host string exactly with the stored ip.
                            // Every matching player is disconnected.
                            if (pl.getAddress().getHostString().equals(ip.getIp())) {
                                // The kick message takes no reason, because ip bans store none.
                                pl.disconnect(new TextComponent(Lang.getString("events.banip")));
                            }
                        }
                    } else {
                        // Only owner and time can change for a known ip ban.
                        BanIp.bansip.get(rs.getString("ip").toLowerCase()).update(rs.getString("owner"), rs.getLong("time"));
                    }
                    cache.add(rs.getString("ip").toLowerCase());
                }

                // Ip bans whose rows were deleted are dropped here, matching the lowercased ip
                // stored in each entry.
                BanIp.bansip.entrySet().removeIf(
                        entry -> !cache.contains(entry.getValue().getIp().toLowerCase())
                );
            });
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Closes the shared connection if one was opened; a close error is ignored. Writes still
     * queued in pending then fail when they run and print their traces.
     */
    public static void disconnect() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Callback for execute, called with no arguments after a statement succeeds.
     */
    public interface ExecuteInvoker {
        void run();
    }

    /**
     * Receives the open ResultSet. An SQLException it throws is caught and printed by
     * executeQuery.
     */
    public interface QueryInvoker {
        void run(ResultSet rs) throws SQLException;
    }
}
