// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Teams (48): create, find and apply, applicants, accept, refuse or kick, info, leave or dismiss,
 * invite. The bot leads a team of its own that takes whoever applies, and joins a team when
 * invited.
 */
final class Teams {
    static final int PAGE = 7, MAX_SIZE = 5;

    static final class Team {
        final int id;
        int leader;
        final List<Integer> members = new ArrayList<Integer>();
        final List<Integer> applicants = new ArrayList<Integer>();

        Team(int id, int leader) {
            this.id = id;
            this.leader = leader;
            members.add(leader);
        }
    }

    private final GameServer server;
    final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
    private int nextId = 1;

    Teams(GameServer server) {
        this.server = server;
        newTeam(Bot.ID);
    }

    private Team newTeam(int leader) {
        Team t = new Team(nextId++, leader);
        teams.put(t.id, t);
        return t;
    }

    void handle(final Session s, Packet.In in) {
        final Role r = s.role;
        Team t = teams.get(r.team);
        boolean leader = t != null && t.leader == r.id;
        int op = in.u8();
        switch (op) {
            case 1:
                if (t == null) {
                    final Team team = newTeam(r.id);
                    r.team = team.id;
                    s.send(new Packet.Out(48).u8(1).u8(1));
                    // the bot asks to join a new team
                    server.later(1000, new Runnable() {
                        public void run() {
                            if (teams.get(team.id) == team && !team.members.contains(Bot.ID)
                                    && !team.applicants.contains(Bot.ID)) {
                                team.applicants.add(Bot.ID);
                                send(team.leader, new Packet.Out(48).u8(12));
                            }
                        }
                    });
                } else {
                    s.send(new Packet.Out(48).u8(1).u8(0));
                }
                return;
            case 2: {
                int id = in.i32();
                if (t == null) {
                    t = newTeam(r.id);
                    r.team = t.id;
                    leader = true;
                }
                Session target = server.online(id);
                boolean ok = leader && t.members.size() < MAX_SIZE && !t.members.contains(id)
                        && (id == Bot.ID || target != null && target.role.team == 0);
                s.send(new Packet.Out(48).u8(2).u8(ok ? 1 : 0));
                if (ok && id == Bot.ID) {
                    final Team team = t;
                    server.later(500, new Runnable() {
                        public void run() {
                            if (teams.get(team.id) == team && !team.members.contains(Bot.ID)) {
                                join(team, Bot.ID);
                            }
                        }
                    });
                } else if (ok) {
                    // the invited player finds the team in its list and applies to it
                    t.applicants.remove(Integer.valueOf(id));
                    target.send(new Packet.Out(48).u8(12));
                }
                return;
            }
            case 3: {
                int page = Math.max(1, in.u8());
                List<Team> l = new ArrayList<Team>();
                for (Team x : teams.values()) {
                    if (x != t && x.members.size() < MAX_SIZE) {
                        l.add(x);
                    }
                }
                int from = (page - 1) * PAGE, to = Math.min(l.size(), from + PAGE);
                Packet.Out p = new Packet.Out(48).u8(3).u8(0).u8(Math.max(0, to - from));
                for (int i = from; i < to; i++) {
                    Team x = l.get(i);
                    p.i32(x.leader).str(server.social.name(x.leader)).u8(x.members.size());
                }
                s.send(p);
                return;
            }
            case 4: {
                int leaderId = in.i32();
                Team to = null;
                for (Team x : teams.values()) {
                    if (x.leader == leaderId) {
                        to = x;
                    }
                }
                boolean ok = t == null && to != null && to.members.size() < MAX_SIZE && !to.applicants.contains(r.id);
                s.send(new Packet.Out(48).u8(2).u8(ok ? 1 : 0));
                if (!ok) {
                    return;
                }
                to.applicants.add(r.id);
                if (leaderId == Bot.ID) {
                    final Team team = to;
                    server.later(500, new Runnable() {
                        public void run() {
                            if (team.applicants.remove(Integer.valueOf(r.id)) && r.team == 0) {
                                join(team, r.id);
                            }
                        }
                    });
                } else {
                    Session ls = server.online(leaderId);
                    if (ls != null) {
                        ls.send(new Packet.Out(48).u8(12));
                    }
                }
                return;
            }
            case 5: {
                List<Integer> l = leader ? t.applicants : new ArrayList<Integer>();
                Packet.Out p = new Packet.Out(48).u8(5).u8(0).u8(Math.min(20, l.size()));
                for (int i = 0; i < l.size() && i < 20; i++) {
                    p.i32(l.get(i)).str(server.social.name(l.get(i))).u8(level(l.get(i)));
                }
                s.send(p);
                return;
            }
            case 6: {
                List<Integer> l = t != null ? t.members : new ArrayList<Integer>();
                Packet.Out p = new Packet.Out(48).u8(6).u8(l.size());
                for (int id : l) {
                    p.i32(id).str(server.social.name(id)).u8(level(id));
                }
                s.send(p);
                return;
            }
            case 7:
                if (t == null) {
                    return;
                }
                if (leader) {
                    for (int id : new ArrayList<Integer>(t.members)) {
                        send(id, new Packet.Out(48).u8(11));
                        setTeam(id, 0);
                    }
                    teams.remove(t.id);
                } else {
                    leave(t, r.id, 7);
                }
                return;
            case 9: {
                int id = in.i32();
                Role ar = server.roles.get(id);
                if (leader && t.applicants.remove(Integer.valueOf(id)) && t.members.size() < MAX_SIZE
                        && (ar == null || ar.team == 0)) {
                    join(t, id);
                }
                return;
            }
            case 8: case 10: {
                // 10 refuses an applicant (or sends a member off), 8 sends a member off
                int id = in.i32();
                if (!leader) {
                    return;
                }
                if (op == 10 && t.applicants.remove(Integer.valueOf(id))) {
                    send(id, new Packet.Out(48).u8(9));
                } else if (id != r.id && t.members.contains(id)) {
                    leave(t, id, 10);
                }
                return;
            }
            default:
                return;
        }
    }

    private void join(Team t, int id) {
        t.members.add(id);
        setTeam(id, t.id);
        Packet.Out p = new Packet.Out(48).u8(8).i32(id).str(server.social.name(id));
        for (int m : t.members) {
            send(m, p);
        }
    }

    /** A member goes (7 left, 10 sent off); everyone in the team, the one going too, is told. */
    private void leave(Team t, int id, int how) {
        Packet.Out p = new Packet.Out(48).u8(how).i32(id).str(server.social.name(id));
        for (int m : t.members) {
            send(m, p);
        }
        t.members.remove(Integer.valueOf(id));
        setTeam(id, 0);
        if (t.members.isEmpty() || t.members.size() == 1 && t.members.get(0) == Bot.ID && t.leader != Bot.ID) {
            teams.remove(t.id);
        } else if (t.leader == id) {
            t.leader = t.members.get(0);
        }
    }

    private void send(int id, Packet.Out p) {
        Session s = server.online(id);
        if (s != null) {
            s.send(p);
        }
    }

    private void setTeam(int id, int team) {
        Role r = server.roles.get(id);
        if (r != null) {
            r.team = team;
        }
    }

    private int level(int id) {
        Role r = server.roles.get(id);
        return r != null ? GameServer.level(r.totalExp) : Bot.LEVEL;
    }

    /** The team the client's role shares with the bot, or 0. */
    int botTeam(Session s) {
        Team t = teams.get(s.role.team);
        return t != null && t.members.contains(Bot.ID) ? t.id : 0;
    }

    /** A role that leaves the game leaves its team; a deleted one too. */
    void roleGone(Role r) {
        Team t = teams.get(r.team);
        if (t == null) {
            return;
        }
        if (t.leader == r.id) {
            for (int id : new ArrayList<Integer>(t.members)) {
                if (id != r.id) {
                    send(id, new Packet.Out(48).u8(11));
                }
                setTeam(id, 0);
            }
            teams.remove(t.id);
        } else {
            leave(t, r.id, 7);
        }
        for (Team x : teams.values()) {
            x.applicants.remove(Integer.valueOf(r.id));
        }
    }
}
