// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Guilds (帮派): create (42), the founding and established lists (43), respond (44), detail (45),
 * the member commands (47), research choice (57), the hall (69), info (72), pushes 73. A guild
 * being founded is established once it has SUPPORT_NEEDED responses. The bot answers as a
 * player would: it founds a guild of its own, responds to each new guild, applies to it, and as a
 * leader accepts whoever applies.
 */
final class Guilds {
    static final int SUPPORT_NEEDED = 1, PAGE = 10, MAX_MEMBERS = 50;
    /** Guild state (role info +160) and rank (+161): a member, a founder; 1 leader .. 5. */
    static final int MEMBER = 1, FOUNDING = 2, LEADER = 1, PLAIN = 5;

    static final class Guild {
        final int id;
        final String name, slogan;
        int leader;
        boolean established;
        int level = 1, funds, prosperity, territory, upgrading = -1;
        /** The research chosen (57): kind 1 sets the 武功, kind 0 the life skill (1-based ids). */
        int researchSkill = 1, researchTrade = 1;
        /** member id → rank; the bot may be one of them */
        final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
        final List<Integer> applicants = new ArrayList<Integer>();
        final List<Integer> supporters = new ArrayList<Integer>();
        /** Levels of the buildings 金库 … 资材库 (GuildPanel.BUILDING_NAMES 1-6; 0 is the guild's level). */
        final byte[] buildings = new byte[6];

        Guild(int id, String name, String slogan, int leader) {
            this.id = id;
            this.name = name;
            this.slogan = slogan;
            this.leader = leader;
            members.put(leader, LEADER);
        }
    }

    private final GameServer server;
    final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    private int nextId = 1;

    Guilds(GameServer server) {
        this.server = server;
        guilds.put(nextId, new Guild(nextId, Bot.NAME + "帮", "以武会友", Bot.ID));
        nextId++;
    }

    void handle(Session s, Packet.In in) {
        Role r = s.role;
        switch (in.code) {
            case 42: create(s, in.str(), in.str()); break;
            case 43: {
                int kind = in.u8(), page = Math.max(1, in.i16());
                list(s, kind, page);
                break;
            }
            case 44: {
                Guild g = guilds.get(in.i32());
                boolean ok = g != null && !g.established && !g.members.containsKey(r.id)
                        && !g.supporters.contains(r.id);
                if (ok) {
                    support(g, r.id);
                }
                s.send(new Packet.Out(44).u8(ok ? 1 : 0));
                break;
            }
            case 45: {
                Guild g = guilds.get(in.i32());
                if (g == null) {
                    s.send(new Packet.Out(45).u8(0));
                } else {
                    s.send(new Packet.Out(45).u8(1).i32(g.id).str(g.name).str(g.slogan).u8(g.level)
                            .str(server.social.name(g.leader)));
                }
                break;
            }
            case 47: command(s, in); break;
            case 57: {
                int kind = in.u8(), id = in.i16();
                Guild g = guilds.get(r.guildId);
                if (g != null && kind == 1 && id >= 1) {
                    g.researchSkill = id;
                } else if (g != null && kind == 0 && id >= 1) {
                    g.researchTrade = id;
                }
                break;
            }
            case 69: hall(s); break;
            case 72: info(s); break;
            default:
                break;
        }
    }

    private void create(final Session s, String name, String slogan) {
        Role r = s.role;
        boolean taken = false;
        for (Guild g : guilds.values()) {
            taken |= g.name.equals(name);
        }
        if (r.guildId != 0 || taken || name.length() == 0) {
            s.send(new Packet.Out(42).u8(0));
            return;
        }
        final Guild g = new Guild(nextId++, name, slogan, r.id);
        guilds.put(g.id, g);
        r.guildId = g.id;
        r.guildState = FOUNDING;
        r.guildRank = LEADER;
        s.send(new Packet.Out(42).u8(1).i32(g.id));
        // the bot responds to a new guild, and asks to join once it stands
        server.later(1000, new Runnable() {
            public void run() {
                if (guilds.get(g.id) == g && !g.supporters.contains(Bot.ID)) {
                    support(g, Bot.ID);
                }
                if (g.established && !g.members.containsKey(Bot.ID) && !g.applicants.contains(Bot.ID)) {
                    g.applicants.add(Bot.ID);
                }
            }
        });
    }

    private void support(Guild g, int id) {
        g.supporters.add(id);
        if (!g.established && g.supporters.size() >= SUPPORT_NEEDED) {
            g.established = true;
            for (int m : g.members.keySet()) {
                Role mr = server.roles.get(m);
                if (mr != null) {
                    mr.guildState = MEMBER;
                    inform(mr, g);
                }
            }
        }
    }

    /** Tells a role's client its guild standing (73), or that it has none. */
    private void inform(Role r, Guild g) {
        Session s = server.online(r.id);
        if (s != null) {
            s.send(g == null ? new Packet.Out(73).u8(2)
                    : new Packet.Out(73).u8(1).i32(g.id).u8(r.guildState).u8(r.guildRank));
        }
    }

    private void list(Session s, int kind, int page) {
        List<Guild> l = new ArrayList<Guild>();
        for (Guild g : guilds.values()) {
            if (g.established == (kind != 0)) {
                l.add(g);
            }
        }
        int from = (page - 1) * PAGE, to = Math.min(l.size(), from + PAGE);
        Packet.Out p = new Packet.Out(43).u8(kind).u8(0).u8(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Guild g = l.get(i);
            p.i32(g.id).str(g.name).i16(kind == 0 ? g.supporters.size() : g.members.size());
        }
        s.send(p);
    }

    private void command(final Session s, Packet.In in) {
        final Role r = s.role;
        final Guild g = guilds.get(r.guildId);
        boolean officer = g != null && g.established && r.guildRank <= 3;
        int op = in.u8();
        switch (op) {
            case 1: {
                if (!officer) {
                    s.send(new Packet.Out(47).u8(1).u8(0));
                    return;
                }
                Packet.Out p = new Packet.Out(47).u8(1).u8(1).u8(0).u8(Math.min(20, g.applicants.size()));
                for (int i = 0; i < g.applicants.size() && i < 20; i++) {
                    int id = g.applicants.get(i);
                    p.i32(id).str(server.social.name(id));
                }
                s.send(p);
                return;
            }
            case 2: {
                int id = in.i32();
                int accept = in.u8();
                if (officer && g.applicants.remove(Integer.valueOf(id)) && accept == 1) {
                    join(g, id);
                }
                // the client has taken the row off its list already
                s.send(new Packet.Out(47).u8(2).u8(0));
                return;
            }
            case 3: {
                int id = in.i32();
                boolean ok = officer && id != r.id && g.members.containsKey(id) && g.members.get(id) > r.guildRank;
                if (ok) {
                    leave(g, id);
                }
                s.send(new Packet.Out(47).u8(3).u8(1).u8(ok ? 1 : 0));
                return;
            }
            case 4: {
                if (g == null || !g.established) {
                    s.send(new Packet.Out(47).u8(4).u8(0));
                    return;
                }
                Packet.Out p = new Packet.Out(47).u8(4).u8(1).u8(0).u8(g.members.size());
                for (Map.Entry<Integer, Integer> e : g.members.entrySet()) {
                    p.i32(e.getKey()).str(server.social.name(e.getKey())).u8(e.getValue())
                            .u8(server.social.isOnline(e.getKey()) ? 1 : 0);
                }
                s.send(p);
                return;
            }
            case 5: {
                int rank = in.u8(), id = in.i32();
                boolean ok = officer && r.guildRank <= 2 && id != r.id && g.members.containsKey(id)
                        && rank >= 2 && rank <= 5;
                if (ok) {
                    g.members.put(id, rank);
                    Role mr = server.roles.get(id);
                    if (mr != null) {
                        mr.guildRank = rank;
                        inform(mr, g);
                    }
                    s.send(new Packet.Out(47).u8(5).u8(1).i32(id).u8(rank));
                } else {
                    s.send(new Packet.Out(47).u8(5).u8(0));
                }
                return;
            }
            case 6: {
                final Guild to = guilds.get(in.i32());
                boolean ok = to != null && to.established && r.guildId == 0 && !to.applicants.contains(r.id)
                        && to.members.size() < MAX_MEMBERS;
                if (ok) {
                    to.applicants.add(r.id);
                    Session leader = server.online(to.leader);
                    if (leader != null) {
                        leader.send(new Packet.Out(36).str(r.name + "申请加入帮派"));
                    }
                    if (to.leader == Bot.ID) {
                        // the bot leads this guild and takes whoever asks
                        server.later(1000, new Runnable() {
                            public void run() {
                                if (to.applicants.remove(Integer.valueOf(r.id)) && r.guildId == 0) {
                                    join(to, r.id);
                                }
                            }
                        });
                    }
                }
                s.send(new Packet.Out(47).u8(6).u8(ok ? 1 : 0));
                return;
            }
            case 7: {
                boolean ok = g != null && g.leader != r.id;
                if (ok) {
                    s.send(new Packet.Out(47).u8(7).u8(1));
                    leave(g, r.id);
                } else {
                    s.send(new Packet.Out(47).u8(7).u8(0));
                }
                return;
            }
            case 8: {
                // the leadership goes to the highest-ranked other member
                int heir = 0, best = 99;
                if (g != null && g.leader == r.id) {
                    for (Map.Entry<Integer, Integer> e : g.members.entrySet()) {
                        if (e.getKey() != r.id && e.getValue() < best) {
                            heir = e.getKey();
                            best = e.getValue();
                        }
                    }
                }
                if (heir != 0) {
                    g.leader = heir;
                    g.members.put(heir, LEADER);
                    g.members.put(r.id, PLAIN);
                    r.guildRank = PLAIN;
                    inform(r, g);
                    Role hr = server.roles.get(heir);
                    if (hr != null) {
                        hr.guildRank = LEADER;
                        inform(hr, g);
                    }
                    s.send(new Packet.Out(36).str(server.social.name(heir) + "成为帮主"));
                }
                s.send(new Packet.Out(47).u8(8).u8(heir != 0 ? 1 : 0));
                return;
            }
            case 9: case 10: {
                // a donation, sent as the contribution it gives (GameScreen.setValue 20): 10 两 to
                // the funds a point, as the hall's donation (bevt.dat) takes them; the money came as 15
                int amount = in.i16();
                if (g != null && amount > 0) {
                    g.funds += amount * 10;
                    r.combo += amount;
                }
                return;
            }
            case 11: {
                final int b = in.u8();
                boolean ok = officer && r.guildRank <= 2 && g.upgrading < 0 && b >= 0 && b < 7;
                if (ok) {
                    g.upgrading = b;
                    // an upgrade takes a minute
                    server.later(60000, new Runnable() {
                        public void run() {
                            if (b == 0) {
                                g.level++;
                            } else {
                                g.buildings[b - 1]++;
                            }
                            g.upgrading = -1;
                            // members in the game see the new state (71)
                            for (int m : g.members.keySet()) {
                                Session ms = server.online(m);
                                if (ms != null) {
                                    ms.send(state(new Packet.Out(71), g, ms.role));
                                }
                            }
                        }
                    });
                }
                s.send(new Packet.Out(47).u8(11).u8(ok ? 1 : 0));
                return;
            }
            case 12: {
                // a guild skill learned, as GameScreen.upgradeSkill has applied it: one level more
                // (Front.raiseSkill for kind 1, a 武功, Front.raiseLifeSkill for kind 0) for level + 1
                // contribution
                int kind = in.u8(), id = in.i16();
                if (kind == 0 && id >= 1 && id <= 12) {
                    r.combo -= server.front.raiseLifeSkill(r, id) + 1;
                } else if (kind == 1 && id >= 1) {
                    r.combo -= server.front.raiseSkill(r, id) + 1;
                }
                return;
            }
            default:
                return;
        }
    }

    private void join(Guild g, int id) {
        g.members.put(id, PLAIN);
        Role mr = server.roles.get(id);
        if (mr != null) {
            mr.guildId = g.id;
            mr.guildState = MEMBER;
            mr.guildRank = PLAIN;
            inform(mr, g);
        }
    }

    private void leave(Guild g, int id) {
        g.members.remove(id);
        Role mr = server.roles.get(id);
        if (mr != null) {
            mr.guildId = 0;
            mr.guildState = 0;
            mr.guildRank = 0;
            inform(mr, null);
        }
    }

    private void hall(Session s) {
        Role r = s.role;
        Guild g = guilds.get(r.guildId);
        if (g == null) {
            s.send(new Packet.Out(69).u8(0).u8(2));
            return;
        }
        if (!g.established) {
            s.send(new Packet.Out(69).u8(0).u8(3));
            return;
        }
        s.send(state(new Packet.Out(69).u8(1).str(g.name), g, r));
    }

    /**
     * The guild's state as 69 and 71 carry it: level, funds, prosperity, members, rank, the
     * researched 武功 and life skill, territory, the six building levels, then the learning caps the
     * hall allows: 8 武功 caps from the 练功房 and 10 life-skill caps from the 工作房, 10 a level,
     * and 10 more for the skill being researched.
     */
    private Packet.Out state(Packet.Out p, Guild g, Role r) {
        p.u8(g.level).i32(g.funds).i32(g.prosperity).i16(g.members.size()).i16(MAX_MEMBERS).u8(r.guildRank)
                .u8(g.researchSkill).u8(g.researchTrade).i16(g.territory).bytes(g.buildings);
        for (int i = 1; i <= 8; i++) {
            p.u8(Math.min(127, 10 * (1 + g.buildings[2]) + (g.researchSkill == i ? 10 : 0)));
        }
        for (int i = 1; i <= 10; i++) {
            p.u8(Math.min(127, 10 * (1 + g.buildings[3]) + (g.researchTrade == i ? 10 : 0)));
        }
        return p;
    }

    private void info(Session s) {
        Guild g = guilds.get(s.role.guildId);
        if (g == null) {
            s.send(new Packet.Out(72).u8(0));
            return;
        }
        s.send(new Packet.Out(72).u8(1).i32(g.prosperity).str(g.name).str(g.slogan)
                .str(server.social.name(g.leader)).u8(g.level).i16(g.members.size()).i32(g.funds)
                .i32(g.territory).i16(MAX_MEMBERS).u8(g.upgrading));
    }

    String name(int guildId) {
        Guild g = guilds.get(guildId);
        return g != null ? g.name : "";
    }

    /** A deleted role leaves its guild; a guild left without members goes. */
    void roleGone(Role r) {
        for (Guild g : new ArrayList<Guild>(guilds.values())) {
            g.applicants.remove(Integer.valueOf(r.id));
            g.supporters.remove(Integer.valueOf(r.id));
            if (g.members.remove(r.id) != null) {
                if (g.members.isEmpty()) {
                    guilds.remove(g.id);
                } else if (g.leader == r.id) {
                    g.leader = g.members.keySet().iterator().next();
                    g.members.put(g.leader, LEADER);
                }
            }
        }
    }
}
