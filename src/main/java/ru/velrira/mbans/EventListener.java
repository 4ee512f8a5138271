/*
 * Enforces bans and mutes on the proxy and runs moderation commands that backend servers relay
 * over a plugin channel. At pre-login it records the connecting name under its IP in IpHistory. It
 * then refuses the connection if the name has a Ban that passes check() or the address has any
 * BanIp. Chat from a player whose Mute passes check() is cancelled, covering plain chat and a
 * fixed set of messaging commands. A message on "mNetwork" names a command and a sender and
 * carries that command's arguments; the handler sends it to one method per command, and each
 * method reads or changes the shared Ban, BanIp and Mute records before replying to the sender.
 */
package ru.velrira.mbans;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import ru.velrira.mbans.data.Ban;
import ru.velrira.mbans.data.BanIp;
import ru.velrira.mbans.data.IpHistory;
import ru.velrira.mbans.data.Mute;

public class EventListener implements Listener {

    @EventHandler
    public void PreLoginEvent(PreLoginEvent event) {
        IpHistory ips = IpHistory.get(event.getConnection().getAddress().getHostString());
        if (ips == null) {
            ips = IpHistory.create(event.getConnection().getAddress().getHostString(), event.getConnection().getName());
        }
        // Each distinct name seen from this address is added once, so repeat logins by the same
        // name leave the history unchanged.
        if (!ips.has(event.getConnection().getName())) {
            ips.add(event.getConnection().getName());
        }
        // The name ban is checked before the IP ban and returns early, so a player with both sees
        // the name-ban reason.
        Ban b = Ban.get(event.getConnection().getName());
        // A stored ban that fails check() does not block the login, and execution falls through to
        // the IP check.
        if (b != null && b.check()) {
            // An until of 0 marks a permanent ban, whose message takes only the reason. A timed
            // ban also gets the time left as until minus now; an end 10 minutes ahead passes
            // 600000 ms to Utils.getTimeLeft.
            if (b.getUntil() == 0) {
                event.setCancelReason(MessageFormat.format(Lang.getString("events.ban.perm"), b.getReason()));
            } else {
                event.setCancelReason(MessageFormat.format(Lang.getString("events.ban.temp"), b.getReason(), Utils.getTimeLeft(b.getUntil() - System.currentTimeMillis())));
            }
            event.setCancelled(true);
            return;
        }
        // No check() is applied to BanIp here, so any stored record for this exact host string
        // cancels the login.
        BanIp bi = BanIp.get(event.getConnection().getAddress().getHostString());
        if (bi != null) {
            event.setCancelReason(Lang.getString("events.banip"));
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void ChatEvent(ChatEvent event) {
        // The cast assumes every chat sender seen by this listener is a ProxiedPlayer.
        ProxiedPlayer pl = (ProxiedPlayer) event.getSender();
        Mute m = Mute.get(pl.getName());
        if (m != null && m.check()) {
            if (event.isCommand()) {
                // Only the first space-separated word is compared, lowercased, so "/MSG bob hi"
                // matches "/msg". A muted player can still run any command not listed here.
                switch (event.getMessage().split(" ")[0].toLowerCase()) {
                    case "/me":
                    case "/tell":
                    case "/m":
                    case "/t":
                    case "/pm":
                    case "/bc":
                    case "/msg":
                    case "/broadcast":
                    case "/say":
                    case "/helpop":
                    case "/action":
                    case "/eme":
                        pl.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.mute"), m.getReason(), Utils.getTimeLeft(m.getUntil() - System.currentTimeMillis()))));
                        event.setCancelled(true);
                        break;
                }
            } else {
                // Non-command chat from a muted player is always cancelled, with the same message
                // as the blocked commands.
                pl.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.mute"), m.getReason(), Utils.getTimeLeft(m.getUntil() - System.currentTimeMillis()))));
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void PluginMessageEvent(PluginMessageEvent event) {
        // Messages on other channels are left alone so other plugins can still receive them; Main
        // registers this channel.
        if (!event.getTag().equals("mNetwork")) {
            return;
        }
        // A message on this channel that did not come from a backend Server, such as one sent from
        // a player's client, is cancelled and never acted on.
        if (!(event.getSender() instanceof Server)) {
            event.setCancelled(true);
            return;
        }

        // The payload is read strictly in sequence: command name, sender name, then the fields
        // each case reads. The order of the read calls in each case must match the order in which
        // the backend wrote them.
        ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());
        String command = in.readUTF();
        // The sender is resolved by name among players currently connected to this proxy.
        ProxiedPlayer sender = Main.plugin.getProxy().getPlayer(in.readUTF());
        // Unknown command names fall through the switch with no reply.
        switch (command) {
            case "mBans_ban":
                ban(sender, in.readUTF(), in.readUTF());
                break;
            case "mBans_banip":
                banip(sender, in.readUTF());
                break;
            case "mBans_kick":
                kick(sender, in.readUTF(), in.readUTF());
                break;
            case "mBans_mute":
                // The int is a duration in minutes; mute and tempban convert it to milliseconds.
                mute(sender, in.readUTF(), in.readUTF(), in.readInt());
                break;
            case "mBans_tempban":
                tempban(sender, in.readUTF(), in.readUTF(), in.readInt());
                break;
            case "mBans_unban":
                unban(sender, in.readUTF());
                break;
            case "mBans_unbanip":
                unbanip(sender, in.readUTF());
                break;
            case "mBans_unmute":
                unmute(sender, in.readUTF());
                break;
            case "mBans_banlist":
                banlist(sender, in.readUTF());
                break;
            case "mBans_mutelist":
                mutelist(sender, in.readUTF());
                break;
            case "mBans_baniplist":
                baniplist(sender, in.readUTF());
                break;
            case "mBans_check":
                check(sender, in.readUTF());
                break;
        }
    }

    public void banlist(ProxiedPlayer sender, String p) {
        // Only bans that pass check() are listed, in the iteration order of Ban.bans.
        List<Ban> bans = Ban.bans.values().stream().filter(Ban::check).collect(Collectors.toList());
        if (bans.size() == 0) {
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "На сервере еще никто не забанен."));
            return;
        }
        int page = 0;
        // Pages hold 15 entries, rounded up: 31 bans gives 31 / 15.0 = 2.07, so 3 pages.
        int totalPages = (int) Math.ceil(bans.size() / 15.0);
        // p is parsed only when every character is a digit; any other text leaves page at 0 and
        // shows the first page.
        if (p.chars().allMatch(Character::isDigit)) {
            // The user's page number is 1-based, so "3" becomes index 2 and must be below
            // totalPages.
            page = Integer.parseInt(p) - 1;
            if (page < 0 || page >= totalPages) {
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Страница не найдена."));
                return;
            }
        }
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + "Баны : " + (page + 1) + "/" + (totalPages == 0 ? 1 : totalPages)));
        // The loop covers indices page*15 to page*15+14, and the size test skips the missing slots
        // on the last page. With 31 bans, page index 2 prints only index 30.
        for (int i = page * 15; i < (page * 15) + 15; i++) {
            if (bans.size() > i) {
                Ban b = bans.get(i);
                // Permanent bans (until 0) show a fixed word instead of a remaining time.
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + b.getOwner() + " -> " + b.getPlayer() + " # " + (b.getUntil() == 0 ? "никогда" : Utils.getTimeLeft(b.getUntil() - System.currentTimeMillis())) + "   " + b.getReason()));
            }
        }
    }

    public void baniplist(ProxiedPlayer sender, String p) {
        // Unlike banlist and mutelist, no check() filter is applied, so every stored IP ban is
        // listed.
        List<BanIp> bansip = BanIp.bansip.values().stream().collect(Collectors.toList());
        if (bansip.size() == 0) {
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "На сервере еще нет банов по IP."));
            return;
        }
        int page = 0;
        int totalPages = (int) Math.ceil(bansip.size() / 15.0);
        if (p.chars().allMatch(Character::isDigit)) {
            page = Integer.parseInt(p) - 1;
            if (page < 0 || page >= totalPages) {
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Страница не найдена."));
                return;
            }
        }
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + "Баны IP : " + (page + 1) + "/" + (totalPages == 0 ? 1 : totalPages)));
        for (int i = page * 15; i < (page * 15) + 15; i++) {
            if (bansip.size() > i) {
                BanIp bip = bansip.get(i);
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + bip.getOwner() + " -> " + bip.getIp()));
            }
        }
    }

    public void mutelist(ProxiedPlayer sender, String p) {
        // Only mutes passing check() are listed, paged exactly like banlist.
        List<Mute> mutes = Mute.mutes.values().stream().filter(Mute::check).collect(Collectors.toList());
        if (mutes.size() == 0) {
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "На сервере еще нет мутов."));
            return;
        }
        int page = 0;
        int totalPages = (int) Math.ceil(mutes.size() / 15.0);
        if (p.chars().allMatch(Character::isDigit)) {
            page = Integer.parseInt(p) - 1;
            if (page < 0 || page >= totalPages) {
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Страница не найдена."));
                return;
            }
        }
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + "Муты : " + (page + 1) + "/" + (totalPages == 0 ? 1 : totalPages)));
        for (int i = page * 15; i < (page * 15) + 15; i++) {
            if (mutes.size() > i) {
                Mute m = mutes.get(i);
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + m.getOwner() + " -> " + m.getPlayer() + " # " + Utils.getTimeLeft(m.getUntil() - System.currentTimeMillis()) + "   " + m.getReason()));
            }
        }
    }

    /**
     * Reports every stored mute, ban and IP ban for target without calling check(), so a record
     * that fails check() but is still stored is shown too.
     */
    public void check(ProxiedPlayer sender, String target) {
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.success1"), target)));
        Mute m = Mute.get(target);
        if (m != null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.mute_title")));
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.mute_timeleft"), Utils.getTimeLeft(m.getUntil() - System.currentTimeMillis()))));
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.mute_admin"), m.getOwner())));
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.mute_reason"), m.getReason())));
        }
        Ban b = Ban.get(target);
        if (b != null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.ban_title")));
            if (b.getUntil() == 0) {
                sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.ban_timeleft_perm")));
            } else {
                sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.ban_timeleft_temp"), Utils.getTimeLeft(b.getUntil() - System.currentTimeMillis()))));
            }
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.ban_admin"), b.getOwner())));
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.ban_reason"), b.getReason())));
        }
        // The same target string is used as an IP key, so this finds a record only when target is
        // an address.
        BanIp ip = BanIp.get(target);
        if (ip != null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.ip_title")));
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.ip_timeleft")));
            sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.check.ip_admin"), ip.getOwner())));
        }
        // The no-violations line is sent only when all three lookups return null.
        if (m == null && b == null && ip == null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.check.no_violations")));
        }
    }

    public void mute(ProxiedPlayer sender, String target, String reason, int time) {
        ProxiedPlayer t = Main.plugin.getProxy().getPlayer(target);
        // A mute that still passes check() blocks a new one; a stored one that fails check() is
        // removed first, so Mute.create never meets an old record.
        Mute m = Mute.get(target);
        if (m != null) {
            if (m.check()) {
                sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.mute.already")));
                return;
            } else {
                m.remove();
            }
        }
        // Minutes become milliseconds; 30 gives 30 * 60 * 1000 = 1800000. The 60L makes the
        // product a long, so large minute counts do not overflow int.
        long until = time * 60L * 1000;
        Mute.create(target, reason, System.currentTimeMillis() + until, sender.getName());
        // The mute is stored even when the target is offline; only the notice needs an online
        // player.
        if (t != null) {
            t.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.mute"), reason, Utils.getTimeLeft(until))));
        }
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.mute.success"), target, Utils.getTimeLeft(until), reason)));
    }

    public void tempban(ProxiedPlayer sender, String target, String reason, int time) {
        ProxiedPlayer t = Main.plugin.getProxy().getPlayer(target);
        // Same replace-if-expired rule as mute: a ban that passes check() refuses, and a stored
        // one that fails it is removed.
        Ban b = Ban.get(target);
        if (b != null) {
            if (b.check()) {
                sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.tempban.already")));
                return;
            } else {
                b.remove();
            }
        }
        long until = time * 60L * 1000;
        // b is reassigned to the new ban so the disconnect message reads its stored reason.
        b = Ban.create(target, reason, System.currentTimeMillis() + until, sender.getName());
        if (t != null) {
            t.disconnect(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.ban.temp"), b.getReason(), Utils.getTimeLeft(until))));
        }
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.tempban.success"), target, Utils.getTimeLeft(until), reason)));
    }

    public void unban(ProxiedPlayer sender, String target) {
        // Any stored ban is removed, whether or not it still passes check().
        Ban b = Ban.get(target);
        if (b == null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.unban.no_ban")));
            return;
        }
        b.remove();
        // The name is read from the removed record, so the reply uses the stored spelling rather
        // than the typed target.
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.unban.success"), b.getPlayer())));
    }

    public void unbanip(ProxiedPlayer sender, String target) {
        BanIp b = BanIp.get(target);
        if (b == null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.unbanip.no_ban")));
            return;
        }
        b.remove();
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.unbanip.success"), b.getIp())));
    }

    public void unmute(ProxiedPlayer sender, String target) {
        Mute m = Mute.get(target);
        if (m == null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.unmute.no_ban")));
            return;
        }
        m.remove();
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.unmute.success"), m.getPlayer())));
    }

    public void kick(ProxiedPlayer sender, String target, String reason) {
        // Kicking needs the target online and stores no record.
        ProxiedPlayer t = Main.plugin.getProxy().getPlayer(target);
        if (t == null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.kick.offline")));
            return;
        }
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.kick.success"), t.getName(), reason)));
        t.disconnect(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.kick.kick_reason"), sender.getName(), reason)));
    }

    public void ban(ProxiedPlayer sender, String target, String reason) {
        ProxiedPlayer t = Main.plugin.getProxy().getPlayer(target);
        // Same replace-if-expired rule as tempban; the new ban is created with no end time and
        // uses the permanent ban message.
        Ban b = Ban.get(target);
        if (b != null) {
            if (b.check()) {
                sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.ban.already")));
                return;
            } else {
                b.remove();
            }
        }
        Ban.create(target, reason, sender.getName());
        if (t != null) {
            t.disconnect(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("events.ban.perm"), reason)));
        }
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.ban.success"), target, reason)));
    }

    public void banip(ProxiedPlayer sender, String target) {
        // Any stored record for this address refuses a new IP ban; BanIp is never tested with
        // check().
        BanIp b = BanIp.get(target);
        if (b != null) {
            sender.sendMessage(TextComponent.fromLegacyText(Lang.getString("cmd.banip.already")));
            return;
        }
        BanIp.create(target, sender.getName());
        // Every online player from that address is disconnected.
        for (ProxiedPlayer pl : Main.plugin.getProxy().getPlayers()) {
            // Matching is an exact string comparison with getHostString, so target must be written
            // in the same form the proxy reports.
            if (pl.getAddress().getHostString().equals(target)) {
                pl.disconnect(TextComponent.fromLegacyText(Lang.getString("events.banip")));
            }
        }
        sender.sendMessage(TextComponent.fromLegacyText(MessageFormat.format(Lang.getString("cmd.banip.success"), target)));
    }

}
