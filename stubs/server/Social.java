// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat (5) on each channel, private chat and mail (18, 60) delivered or kept for the next login
 * (17), friends (6, 7, 19, 61, pushes 34, 35, 74) and finding players (33, 37). The bot counts as
 * an online player everywhere.
 */
final class Social {
    /** Rows in one page of the online-player list (33). */
    static final int PAGE = 7;
    private final GameServer server;

    Social(GameServer server) {
        this.server = server;
    }

    void handle(Session s, Packet.In in) {
        Role r = s.role;
        switch (in.code) {
            case 5: {
                int channel = in.u8(), target = in.i32();
                chat(s, channel, target, in.str());
                break;
            }
            case 6: {
                int by = in.u8();
                Role t = null;
                int id;
                if (by == 0) {
                    id = in.i32();
                    t = server.roles.get(id);
                } else {
                    String nick = in.str();
                    t = server.roleByName(nick);
                    id = t != null ? t.id : nick.equals(Bot.NAME) ? Bot.ID : 0;
                }
                addFriend(s, id, t);
                break;
            }
            case 7:
                r.friends.remove(Integer.valueOf(in.i32()));
                break;
            case 19: {
                Packet.Out p = new Packet.Out(19).u8(r.friends.size());
                for (int id : r.friends) {
                    p.i32(id).str(name(id)).u8(isOnline(id) ? 1 : 0);
                }
                s.send(p);
                break;
            }
            case 33: onlineList(s, in.u8()); break;
            case 37: {
                int by = in.u8();
                int id = by == 0 ? in.i32() : idOf(in.str());
                if (id != 0 && id != r.id && isOnline(id)) {
                    s.send(new Packet.Out(37).u8(1).i32(id).str(name(id)));
                } else {
                    s.send(new Packet.Out(37).u8(0));
                }
                break;
            }
            case 61: profile(s, in.i32()); break;
            case 18: {
                int to = in.i32();
                String title = in.str();
                mail(s, to, title, in.str());
                break;
            }
            case 60: {
                String to = in.str(), title = in.str(), body = in.str();
                int id = idOf(to);
                if (id == 0) {
                    s.send(new Packet.Out(36).str("此人不存在!"));
                } else {
                    mail(s, id, title, body);
                }
                break;
            }
            default:
                break;
        }
    }

    private void chat(Session s, int channel, int target, String text) {
        Role r = s.role;
        Packet.Out msg = new Packet.Out(5).u8(channel).i32(r.id).str(r.name).str(text);
        if (channel == 3) {
            // the sender shows its own private line; the target gets it, or keeps it for later
            if (target == Bot.ID) {
                server.bot.privateChat(s, text);
                return;
            }
            Session t = server.online(target);
            Role tr = server.roles.get(target);
            if (t != null) {
                t.send(msg);
            } else if (tr != null) {
                tr.mail.add(new String[] {String.valueOf(r.id), r.name, "私聊", text});
            }
            return;
        }
        for (Session o : server.inGame()) {
            Role or = o.role;
            boolean to = channel == 1
                    || channel == 2 && or.map == r.map
                    || channel == 4 && or.status == r.status
                    || channel == 5 && r.guildId != 0 && or.guildId == r.guildId
                    || channel == 6 && r.team != 0 && or.team == r.team
                    || o == s;
            if (to) {
                o.send(msg);
            }
        }
        if (channel == 6 && r.team != 0 && r.team == server.bot.team(s)) {
            server.bot.teamChat(s, text);
        }
    }

    private void addFriend(Session s, int id, Role t) {
        Role r = s.role;
        if (id == 0 || id == r.id || t == null && id != Bot.ID) {
            s.send(new Packet.Out(6).u8(0).u8(0));
        } else if (r.friends.contains(id)) {
            s.send(new Packet.Out(6).u8(0).u8(1));
        } else {
            r.friends.add(id);
            s.send(new Packet.Out(6).u8(1).i32(id).str(name(id)).u8(isOnline(id) ? 1 : 0));
            Session ts = server.online(id);
            if (ts != null) {
                ts.send(new Packet.Out(34).str(r.name));
            } else if (id == Bot.ID) {
                server.bot.addedBy(s);
            }
        }
    }

    private void onlineList(Session s, int page) {
        List<Integer> ids = new ArrayList<Integer>();
        if (!server.bot.away) {
            ids.add(Bot.ID);
        }
        for (Session o : server.inGame()) {
            if (o != s) {
                ids.add(o.role.id);
            }
        }
        int from = Math.max(0, page - 1) * PAGE;
        int to = Math.min(ids.size(), from + PAGE);
        Packet.Out p = new Packet.Out(33).u8(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            p.i32(ids.get(i)).str(name(ids.get(i)));
        }
        s.send(p);
    }

    private void profile(Session s, int id) {
        Role t = server.roles.get(id);
        if (id == Bot.ID && isOnline(id)) {
            s.send(new Packet.Out(61).u8(1).i32(id).str(Bot.NAME).u8(1).u8(Bot.LEVEL).u8(0).u8(0).i32(0));
        } else if (t == null || !isOnline(id)) {
            s.send(new Packet.Out(61).u8(0));
        } else {
            Packet.Out p = new Packet.Out(61).u8(1).i32(id).str(t.name).u8(t.avatar)
                    .u8(GameServer.level(t.totalExp)).u8(t.title).u8(t.status).i32(t.guildId);
            if (t.guildId > 0) {
                p.str(server.guilds.name(t.guildId));
            }
            s.send(p);
        }
    }

    /** Mail to a role: delivered now (18) or kept for its next login (17). */
    void mail(Session s, int to, String title, String body) {
        Role r = s.role;
        if (to == Bot.ID) {
            server.bot.mail(s, title, body);
            return;
        }
        Role t = server.roles.get(to);
        if (t == null) {
            s.send(new Packet.Out(36).str("此人不存在!"));
            return;
        }
        Session ts = server.online(to);
        if (ts != null) {
            ts.send(new Packet.Out(18).i32(r.id).str(r.name).str(title).str(body));
        } else {
            t.mail.add(new String[] {String.valueOf(r.id), r.name, title, body});
        }
    }

    void cameOnline(Session s) {
        Role r = s.role;
        for (Session o : server.inGame()) {
            if (o != s && o.role.friends.contains(r.id)) {
                o.send(new Packet.Out(35).i32(r.id).str(r.name));
            }
        }
    }

    void wentOffline(Session s, Role r) {
        for (Session o : server.inGame()) {
            if (o != s && o.role.friends.contains(r.id)) {
                o.send(new Packet.Out(74).i32(r.id));
            }
        }
    }

    boolean isOnline(int id) {
        return id == Bot.ID ? !server.bot.away : server.online(id) != null;
    }

    String name(int id) {
        if (id == Bot.ID) {
            return Bot.NAME;
        }
        Role t = server.roles.get(id);
        return t != null ? t.name : "";
    }

    /** The id of the player with this name, the bot included; 0 if none. */
    int idOf(String name) {
        if (name.equals(Bot.NAME)) {
            return Bot.ID;
        }
        Role t = server.roleByName(name);
        return t != null ? t.id : 0;
    }
}
