/*
 * Keeps player mutes in a static map keyed by lower-cased name and mirrors creation and removal
 * into the mBans_mutes table. create stamps the start with the current clock, caches the record,
 * then inserts a row; remove deletes from both. update and setUntil alter only the cached object,
 * and check decides from until whether the mute still applies.
 */
package ru.velrira.mbans.data;

import java.util.HashMap;

import ru.velrira.mbans.MySQL;

public class Mute {
    public static HashMap<String, Mute> mutes = new HashMap<>();
    private String player, reason, owner;
    private long time, until;

    public Mute(String player, String reason, String owner, long time, long until) {
        this.player = player;
        this.reason = reason;
        this.owner = owner;
        this.time = time;
        this.until = until;
    }

    public static Mute get(String player) {
        return mutes.get(player.toLowerCase());
    }

    /**
     * The time argument is the end moment stored as until; the start comes from the clock.
     */
    public static Mute create(String player, String reason, long time, String owner) {
        player = player.toLowerCase();
        Mute m = new Mute(player, reason, owner, System.currentTimeMillis(), time);
        mutes.put(player, m);
        MySQL.execute("INSERT INTO mBans_mutes (player, reason, owner, time, until) VALUES (?, ?, ?, ?, ?)", () -> {}, player, reason, owner, m.getTime(), time);
        return m;
    }

    public void update(String reason, String owner, long time, long until) {
        this.reason = reason;
        this.owner = owner;
        this.time = time;
        this.until = until;
    }

    public String getReason() {
        return reason;
    }

    public String getPlayer() {
        return player;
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
        // Only an end at or after now counts, so until 0 reads as expired. Example: with the clock
        // at 5000, until 6000 gives true and until 4000 gives false.
        return until >= System.currentTimeMillis();
    }

    public void remove() {
        // Uses the stored lower-case name, matching both the map key and the row written by
        // create.
        mutes.remove(player);
        MySQL.execute("DELETE FROM mBans_mutes WHERE player=?", () -> {}, player);
    }
}
