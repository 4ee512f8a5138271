/*
 * Records IP bans in a static map keyed by address and mirrors creation and removal into the
 * mBans_ip table; unlike player bans they carry no reason or end time.
 */
package ru.velrira.mbans.data;

import java.util.HashMap;

import ru.velrira.mbans.MySQL;

public class BanIp {
    public static HashMap<String, BanIp> bansip = new HashMap<>();
    private String ip, owner;
    private long time;

    public BanIp(String ip, String owner, long time) {
        this.ip = ip;
        this.owner = owner;
        this.time = time;
    }

    public static BanIp get(String ip) {
        // The address is lower-cased before lookup, so only entries stored under a lower-case key
        // are found.
        return bansip.get(ip.toLowerCase());
    }

    public static BanIp create(String ip, String owner) {
        BanIp b = new BanIp(ip, owner, System.currentTimeMillis());
        bansip.put(ip, b);
        MySQL.execute("INSERT INTO mBans_ip (ip, owner, time) VALUES (?, ?, ?)", () -> {}, ip, owner, b.getTime());
        return b;
    }

    /**
     * Changes only the in-memory fields; nothing is written to the database.
     */
    public void update(String owner, long time) {
        this.owner = owner;
        this.time = time;
    }

    public String getIp() {
        return ip;
    }

    public String getOwner() {
        return owner;
    }

    public long getTime() {
        return time;
    }

    public void remove() {
        bansip.remove(ip);
        MySQL.execute("DELETE FROM mBans_ip WHERE ip=?", () -> {}, ip);
    }
}
