/*
 * Runs the proxy from stubs/ as a child process in a temporary folder of its own and turns its
 * console into a list of lines. A daemon thread appends the process output to that list. The field
 * seen marks how far expect has matched, so start, run and expect each see only output produced
 * after the previous match. Calls go in the order constructor, start, then run, type or expect,
 * then stop; start may be called again on the same folder, and close kills the process. The static
 * SQL helpers open a new JDBC connection on each call.
 */
package ru.velrira.mbans;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs target/mBans.jar in the stand-in proxy of stubs/, in a folder of its own, as stubs/start.sh
 * does; and reads the database that the plugin's default config.yml names.
 */
class StandIn implements AutoCloseable {
    /**
     * Must name the same database as the plugin's default config.yml, since the tests read the
     * plugin's rows from it.
     */
    static final String DATABASE = "jdbc:mysql://localhost:3306/mbans?user=mbans&password=mbans";

    private final Path dir;
    /**
     * The reader thread appends while the test reads, hence the synchronized list and the explicit
     * lock in expect.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /**
     * This is the index just after the last matched line; it only moves forward.
     */
    private int seen;
    private Process process;
    private Writer input;

    StandIn() throws Exception {
        // Each instance gets a fresh folder, so the data folder's files persist only across
        // restarts of the same instance.
        dir = Files.createTempDirectory("mbans");
        Files.createDirectories(dir.resolve("plugins"));
        // Needs the jar already built at target/mBans.jar; the copy throws otherwise.
        Files.copy(Paths.get("target/mBans.jar"), dir.resolve("plugins/mBans.jar"));
    }

    Path dataFile(String name) {
        return dir.resolve("plugins/mBans").resolve(name);
    }

    /** Starts the proxy and returns what it printed until the proxy had enabled the plugin. */
    List<String> start() throws Exception {
        // The classpath file is trimmed so that a trailing newline does not become part of the
        // last entry.
        String classpath = Paths.get("target/test-classes").toAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/proxy.classpath")), UTF_8).trim();
        process = new ProcessBuilder("java", "-cp", classpath, "standin.StandInProxy")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        // The thread ends when the process closes its output. As a daemon, it does not keep the
        // test JVM alive.
        Thread thread = new Thread(() -> reader.lines().forEach(output::add));
        thread.setDaemon(true);
        thread.start();
        int from = seen;
        expect("Enabled plugin mBans");
        // The returned lines run from the first new line through "Enabled plugin mBans" inclusive;
        // anything printed later is left for the next call.
        return new ArrayList<>(output.subList(from, seen));
    }

    void stop() throws Exception {
        type("stop");
        // Waits at most 20 seconds and does not fail if the process is still running.
        process.waitFor(20, TimeUnit.SECONDS);
    }

    void type(String line) throws Exception {
        input.write(line + "\n");
        input.flush();
    }

    /** Types the lines and returns what they printed, up to a marker line typed after them. */
    List<String> run(String... lines) throws Exception {
        for (String line : lines) {
            type(line);
        }
        int from = seen;
        // "~" is never online, so the proxy answers "~ is not online" after it has handled every
        // earlier line, because it reads its input in order. Output from asynchronous work may
        // arrive after the marker and goes to a later call.
        type("chat ~ end");
        expect("~ is not online");
        // seen - 1 drops the marker line itself.
        return new ArrayList<>(output.subList(from, seen - 1));
    }

    /** Waits for a line holding the text, after the last line found, and returns it. */
    String expect(String text, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The do-while searches at least once even when seconds is 0.
        do {
            // Holding the list's lock keeps size() and get() consistent while the reader thread
            // appends.
            synchronized (output) {
                for (int i = seen; i < output.size(); i++) {
                    if (output.get(i).contains(text)) {
                        // Lines passed over before the match are no longer searched by later
                        // calls.
                        seen = i + 1;
                        return output.get(i);
                    }
                }
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        throw new AssertionError("No line with \"" + text + "\" in:\n" + String.join("\n", output.subList(seen, output.size())));
    }

    String expect(String text) throws Exception {
        return expect(text, 10);
    }

    @Override
    public void close() {
        if (process != null) {
            // Killing without "stop" means the plugin's disable step never runs.
            process.destroyForcibly();
        }
    }

    static void sql(String sql, Object... args) throws Exception {
        try (Connection connection = DriverManager.getConnection(DATABASE);
             PreparedStatement statement = prepare(connection, sql, args)) {
            statement.execute();
        }
    }

    static long count(String sql, Object... args) throws Exception {
        try (Connection connection = DriverManager.getConnection(DATABASE);
             PreparedStatement statement = prepare(connection, sql, args);
             ResultSet rs = statement.executeQuery()) {
            // COUNT(*) always gives one row, so next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... args) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameter indexes start at 1.
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    /** The plugin writes on the scheduler's threads: waits, with a bound, for the count. */
    static void awaitCount(long expected, String sql, Object... args) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        long found;
        // Polls every 50 ms until the count matches or 10 seconds pass; the last count read
        // decides the result.
        while ((found = count(sql, args)) != expected && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        if (found != expected) {
            throw new AssertionError(sql + " gave " + found + ", not " + expected);
        }
    }

    static void dropTables() throws Exception {
        sql("DROP TABLE IF EXISTS mBans_bans, mBans_mutes, mBans_ip, mBans_iphistory");
    }
}
