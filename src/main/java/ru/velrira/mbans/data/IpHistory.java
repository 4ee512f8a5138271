/*
 * Tracks which player names have connected from each address, holding one record per address in a
 * static map and writing one mBans_iphistory row per name. create starts a record with its first
 * name, add appends further names, and has tests membership by lower-cased name.
 */
package ru.velrira.mbans.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.velrira.mbans.MySQL;

public class IpHistory {
    public static HashMap<String, IpHistory> iphistory = new HashMap<>();
    /**
     * create and add store names lower-cased, so has can compare with a plain contains.
     */
    private List<String> nicks = new ArrayList<>();
    private String ip;

    public IpHistory(String ip, String player) {
        this.ip = ip;
        nicks.add(player);
    }

    public static IpHistory create(String ip, String player) {
        player = player.toLowerCase();
        IpHistory ips = new IpHistory(ip, player);
        iphistory.put(ip, ips);
        MySQL.execute("INSERT INTO mBans_iphistory (ip, player) VALUES (?, ?)", () -> {}, ip, player);
        return ips;
    }

    public static IpHistory get(String ip) {
        return iphistory.get(ip.toLowerCase());
    }

    /**
     * Scans every entry with a case-insensitive comparison of the stored address, so it does not
     * depend on the key's case; cost grows with the map size.
     */
    public static IpHistory getByIp(String ip) {
        for (IpHistory ips : iphistory.values()) {
            if (ips.getIp().equalsIgnoreCase(ip)) return ips;
        }
        return null;
    }

    public void add(String nick) {
        nick = nick.toLowerCase();
        nicks.add(nick);
        // Each added name gets its own row; duplicates are not filtered, so adding a name twice
        // stores it twice.
        MySQL.execute("INSERT INTO mBans_iphistory (ip, player) VALUES (?, ?)", () -> {}, ip, nick);
    }

    public boolean has(String nick) {
        return nicks.contains(nick.toLowerCase());
    }

    public String getIp() {
        return ip;
    }

    public List<String> getNicks() {
        return nicks;
    }

    /**
     * Replaces the list without writing to the database.
     */
    public void setNicks(List<String> list) {
        this.nicks = list;
    }
}
