/*
 * Keeps player bans in a static map keyed by lower-cased name and mirrors creation and removal
 * into the mBans_bans table. create stamps the start with the current clock, caches the record,
 * then inserts a row; remove deletes from both. update and setUntil change only the cached object,
 * and check decides from until whether the ban still applies.
 */
package ru.velrira.mbans.data;

import java.util.HashMap;

import ru.velrira.mbans.MySQL;

public class Ban {
    /**
     * Shared cache of bans; keys are lower-cased player names, so get matches any casing of a
     * name.
     */
    public static HashMap<String, Ban> bans = new HashMap<>();
    private String player, reason, owner;
    private long time, until;

    public Ban(String player, String reason, String owner, long time, long until) {
        this.player = player;
        this.reason = reason;
        this.owner = owner;
        this.time = time;
        this.until = until;
    }

    public static Ban get(String player) {
        return bans.get(player.toLowerCase());
    }

    public static Ban create(String player, String reason, String owner) {
        // Passes 0 as the end time, which check treats as a ban with no end.
        return create(player, reason, 0, owner);
    }

    public static Ban create(String player, String reason, long time, String owner) {
        player = player.toLowerCase();
        Ban b = new Ban(player, reason, owner, System.currentTimeMillis(), time);
        bans.put(player, b);
        // The start time is read back from the new object, so the row and the cache hold the same
        // millisecond value.
        MySQL.execute("INSERT INTO mBans_bans (player, reason, owner, time, until) VALUES (?, ?, ?, ?, ?)", () -> {}, player, reason, owner, b.getTime(), time);
        return b;
    }

    public void update(String reason, String owner, long time, long until) {
        this.reason = reason;
        this.owner = owner;
        this.time = time;
        this.until = until;
    }

    public String getPlayer() {
        return player;
    }

    public String getReason() {
        return reason;
    }

    public String getOwner() {
        return owner;
    }

    public long getTime() {
        return time;
    }

    public long getUntil() {
        return until;
    }

    public void setUntil(long until) {
        this.until = until;
    }

    public boolean check() {
        // Example: until 0 gives true at any moment; until 1000 gives true while the clock reads
        // 1000 or less.
        return until == 0 || until >= System.currentTimeMillis();
    }

    public void remove() {
        // When built by create, player is already lower-case, so it matches both the map key and
        // the stored row.
        bans.remove(player);
        MySQL.execute("DELETE FROM mBans_bans WHERE player=?", () -> {}, player);
    }
}
