// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The one bot player, so that one client can try what needs a second player: it stands beside
 * the player on the player's map (66, 20, 22, 21), answers private chat and mail, accepts duel
 * invitations and offers a duel or a trade when asked in private chat (63, 38), fights the
 * network battle (64) and trades items and money (38). Duels and trades between two connected
 * roles go through the same code, with the other client in the bot's place.
 */
final class Bot {
    static final int ID = 1000;
    static final String NAME = "陪练";
    static final int LEVEL = 5, STRENGTH = 20, AGILITY = 20, MAX_HP = 120;
    /** The bot's 特技 (64 action 2): skill 12 of wugong.dat, one with an effect (field 18) for the client to draw. */
    static final int SKILL = 12;
    /** Battle types of 64 [0]: a duel (切磋), a PK. */
    static final int DUEL = 4, PK = 5;
    private final GameServer server;
    private final Random random = new Random();
    /**
     * What the bot holds to trade: it starts with three of the first stackable item of item.dat
     * (item 1 without it) and keeps what it gets.
     */
    final List<Role.Item> stock = new ArrayList<Role.Item>();
    int money = 1000;

    Bot(GameServer server) {
        this.server = server;
        int first = 1;
        byte[] rec;
        for (int id = 1; id < 1000 && (rec = Services.item(id)) != null; id++) {
            if (rec[2] >= 12 && Role.stacks(rec)) {
                first = id;
                break;
            }
        }
        stock.add(new Role.Item(first, 3, new byte[4]));
    }

    void handle(Session s, Packet.In in) {
        switch (in.code) {
            case 20: query(s, in); break;
            case 38: trade(s, in); break;
            case 63: {
                int kind = in.u8();
                if (kind == 0) {
                    invite(s, in.i32());
                } else if (kind == 1) {
                    int answer = in.u8();
                    answerInvite(s, answer, in.i32());
                } else if (kind == 2) {
                    cancelInvite(s);
                }
                break;
            }
            case 64:
                if (in.u8() == 1) {
                    int action = in.u8();
                    act(s, action, in.i32());
                }
                break;
            case 65: pk(s, in.i32()); break;
            default:
                break;
        }
    }

    // ---- on the map

    private void appear(Session s) {
        Role r = s.role;
        s.botMap = r.map;
        s.botX = Math.min(255, r.x + 1);
        s.botY = r.y;
        s.send(new Packet.Out(66).i16(1).i32(ID).u8(s.botMap).u8(s.botX).u8(s.botY));
    }

    /** Shows the bot on the map the player arrived on, or walks it up beside the player. */
    void playerMoved(Session s, int oldMap, boolean arrived) {
        Role r = s.role;
        s.npcPage = 0;
        if (away || s.botGone && !arrived) {
            return;
        }
        s.botGone = false;
        if (arrived || s.botMap != r.map) {
            if (s.botMap != 0 && s.botMap != r.map) {
                s.send(new Packet.Out(21).i32(ID).u8(0).u8(s.botMap));
            }
            appear(s);
            return;
        }
        int x = s.botX, y = s.botY;
        List<Integer> steps = new ArrayList<Integer>();
        while (Math.abs(r.x - x) + Math.abs(r.y - y) > 1 && steps.size() < 40) {
            if (Math.abs(r.x - x) > Math.abs(r.y - y)) {
                steps.add(r.x > x ? 2 : 1);
                x += r.x > x ? 1 : -1;
            } else {
                steps.add(r.y > y ? 3 : 0);
                y += r.y > y ? 1 : -1;
            }
        }
        if (steps.isEmpty()) {
            return;
        }
        // four 2-bit steps a byte, first step in the high bits: 0 up, 1 left, 2 right, 3 down
        byte[] packed = new byte[(steps.size() + 3) / 4];
        for (int i = 0; i < steps.size(); i++) {
            packed[i / 4] |= steps.get(i) << (6 - 2 * (i % 4));
        }
        s.send(new Packet.Out(22).i32(ID).u8(r.map).u8(s.botX).u8(s.botY).u8(steps.size()).u8(packed.length)
                .bytes(packed));
        s.botX = x;
        s.botY = y;
    }

    /** Details of a player seen nearby (20): the bot or a role. */
    private void query(Session s, Packet.In in) {
        int by = in.u8();
        int id = by == 0 ? in.i32() : server.social.idOf(in.str());
        Role t = server.roles.get(id);
        if (id == ID) {
            s.send(new Packet.Out(20).u8(1).i32(ID).str(NAME).u8(0).u8(1).i16(0).u8(0));
        } else if (t != null) {
            s.send(new Packet.Out(20).u8(1).i32(id).str(t.name).u8(t.male ? 0 : 1).u8(t.style).i16(t.weapon()).u8(0));
        } else {
            s.send(new Packet.Out(20).u8(0));
        }
    }

    // ---- talk

    void privateChat(final Session s, String text) {
        final Role r = s.role;
        String answer;
        if (away) {
            return;
        }
        if (text.contains("切磋")) {
            if (s.fight != null || !r.duelOn) {
                answer = "你现在不接受切磋。";
            } else if (badlyHurt(r)) {
                answer = "你伤得不轻，先去疗伤再来切磋。";
            } else {
                answer = "好，来切磋吧！";
                server.later(500, new Runnable() {
                    public void run() {
                        if (s.role == r && s.fight == null) {
                            s.botInvited = true;
                            s.send(new Packet.Out(63).u8(1).i32(ID).str(NAME));
                        }
                    }
                });
            }
        } else if (text.contains("交易")) {
            if (s.trade != null || !r.tradeOn) {
                answer = "你现在不接受交易。";
            } else {
                answer = "好，来交易吧！";
                server.later(500, new Runnable() {
                    public void run() {
                        if (s.role == r && s.trade == null) {
                            s.trade = new Trade(null, s);
                            s.send(new Packet.Out(38).u8(1).i32(ID).str(NAME));
                        }
                    }
                });
            }
        } else if (text.contains("取消")) {
            // the bot backs out of what it has going with this player
            if (s.trade != null && s.trade.partner(s) == null) {
                s.send(new Packet.Out(38).u8(s.trade.open ? 5 : 3));
                close(s.trade);
                answer = "这次交易算了。";
            } else if (s.botInvited) {
                s.botInvited = false;
                s.send(new Packet.Out(63).u8(3));
                answer = "切磋改天吧。";
            } else {
                answer = "没什么可取消的。";
            }
        } else if (text.contains("再见")) {
            answer = "再见，换个地方再会。";
            server.later(500, new Runnable() {
                public void run() {
                    if (s.role == r && s.botMap != 0) {
                        s.send(new Packet.Out(21).i32(ID).u8(0).u8(r.map));
                        s.botMap = 0;
                        s.botGone = true;
                    }
                }
            });
        } else if (text.contains("下线")) {
            answer = "我先下线，一会儿回来。";
            server.later(1000, new Runnable() {
                public void run() {
                    goAway();
                }
            });
        } else if (text.contains("托运")) {
            answer = server.services.botDelivers(r) ? "托运了一件东西给你，去收吧。" : "我手上没有东西可以托运。";
        } else {
            answer = "你说的是「" + text + "」吧？想切磋或交易就说一声。";
        }
        say(s, 3, answer);
    }

    void teamChat(Session s, String text) {
        say(s, 6, "队伍里说的「" + text + "」我听到了。");
    }

    private void say(final Session s, final int channel, final String text) {
        final Role r = s.role;
        server.later(300, new Runnable() {
            public void run() {
                if (s.role == r) {
                    s.send(new Packet.Out(5).u8(channel).i32(ID).str(NAME).str(text));
                }
            }
        });
    }

    void mail(final Session s, final String title, final String body) {
        final Role r = s.role;
        server.later(300, new Runnable() {
            public void run() {
                String reply = "回复：" + title;
                if (s.role == r) {
                    s.send(new Packet.Out(18).i32(ID).str(NAME).str(reply).str("你的信收到了：" + body));
                } else {
                    r.mail.add(new String[] {String.valueOf(ID), NAME, reply, "你的信收到了：" + body});
                }
            }
        });
    }

    /** The bot leaves the game for a while: friends see it go (74) and come back (35). */
    boolean away;

    private void goAway() {
        if (away) {
            return;
        }
        away = true;
        for (Session o : server.inGame()) {
            if (o.role.friends.contains(ID)) {
                o.send(new Packet.Out(74).i32(ID));
            }
            if (o.botMap != 0) {
                o.send(new Packet.Out(21).i32(ID).u8(0).u8(o.botMap));
                o.botMap = 0;
            }
        }
        server.later(5000, new Runnable() {
            public void run() {
                away = false;
                for (Session o : server.inGame()) {
                    if (o.role.friends.contains(ID)) {
                        o.send(new Packet.Out(35).i32(ID).str(NAME));
                    }
                    if (o.placed && !o.botGone) {
                        appear(o);
                    }
                }
            }
        });
    }

    /** A player added the bot as a friend: the bot adds the player back (34). */
    void addedBy(final Session s) {
        final Role r = s.role;
        server.later(500, new Runnable() {
            public void run() {
                if (s.role == r) {
                    s.send(new Packet.Out(34).str(NAME));
                }
            }
        });
    }

    int team(Session s) {
        return server.teams.botTeam(s);
    }

    // ---- duel and network battle

    private void invite(final Session s, int target) {
        if (s.fight != null) {
            return;
        }
        if (target == ID && (away || badlyHurt(s.role))) {
            // the bot does not fight one who is away from it or badly hurt
            s.send(new Packet.Out(63).u8(0).u8(0));
            if (!away) {
                say(s, 3, "你伤得不轻，先去疗伤再来切磋。");
            }
            return;
        }
        if (target == ID) {
            s.duelTarget = ID;
            final Role r = s.role;
            server.later(800, new Runnable() {
                public void run() {
                    if (s.role == r && s.duelTarget == ID && s.fight == null) {
                        s.duelTarget = 0;
                        startFight(s, null, DUEL);
                    }
                }
            });
            return;
        }
        Session t = server.online(target);
        if (t == null || t == s || !t.role.duelOn || t.fight != null || t.role.blood <= 0 || s.role.blood <= 0) {
            s.send(new Packet.Out(63).u8(0).u8(0));
            return;
        }
        s.duelTarget = target;
        t.send(new Packet.Out(63).u8(1).i32(s.role.id).str(s.role.name));
    }

    /** The bot fights none below a third of a new role's blood. */
    private static boolean badlyHurt(Role r) {
        return r.blood < 336 / 3;
    }

    private void answerInvite(Session s, int answer, int inviter) {
        if (s.fight != null) {
            return;
        }
        if (inviter == ID) {
            if (!s.botInvited) {
                return;
            }
            s.botInvited = false;
            if (answer == 1 && s.role.blood > 0) {
                startFight(s, null, DUEL);
            } else {
                say(s, 3, "那下次再切磋。");
            }
            return;
        }
        Session o = server.online(inviter);
        if (o == null || o.duelTarget != s.role.id) {
            return;
        }
        o.duelTarget = 0;
        if (answer == 1 && o.fight == null && o.role.blood > 0 && s.role.blood > 0) {
            startFight(o, s, DUEL);
        } else {
            o.send(new Packet.Out(63).u8(0).u8(0));
        }
    }

    private void cancelInvite(Session s) {
        Session t = server.online(s.duelTarget);
        if (t != null) {
            t.send(new Packet.Out(63).u8(2));
        }
        s.duelTarget = 0;
    }

    /** A PK request (65): both sides need level 10 and duel requests on; refused with 65. */
    private void pk(Session s, int target) {
        Role r = s.role;
        Session t = server.online(target);
        boolean ok = GameServer.level(r.totalExp) >= 10 && s.fight == null;
        if (target == ID) {
            if (ok) {
                startFight(s, null, PK);
                return;
            }
        } else if (ok && t != null && t != s && t.fight == null && t.role.duelOn
                && GameServer.level(t.role.totalExp) >= 10) {
            startFight(s, t, PK);
            return;
        }
        s.send(new Packet.Out(65).u8(0));
    }

    /** A network battle between a client and the bot (b null) or another client. */
    static final class Fight {
        final Session a, b;
        final int type;
        int hpA, hpB;
        final int maxA, maxB;
        int[] actA, actB;

        Fight(Session a, Session b, int type) {
            this.a = a;
            this.b = b;
            this.type = type;
            hpA = Math.max(1, a.role.blood);
            maxA = Math.max(hpA, 336);
            hpB = b == null ? MAX_HP : Math.max(1, b.role.blood);
            maxB = b == null ? MAX_HP : Math.max(hpB, 336);
        }
    }

    private void startFight(Session a, Session b, int type) {
        Fight f = new Fight(a, b, type);
        a.fight = f;
        a.send(start(type, b == null ? null : b.role, f.maxB, f.hpB));
        if (b != null) {
            b.fight = f;
            b.send(start(type, a.role, f.maxA, f.hpA));
        }
    }

    private Packet.Out start(int type, Role opponent, int max, int hp) {
        Packet.Out p = new Packet.Out(64).u8(0).u8(type).u8(1).u8(1);
        if (opponent == null) {
            p.i32(ID).str(NAME).u8(1).u8(0);
        } else {
            p.i32(opponent.id).str(opponent.name).u8(opponent.style).u8(opponent.male ? 0 : 1);
        }
        return p.i16(opponent == null ? 0 : opponent.weapon()).i16(opponent == null ? SKILL : opponent.activeSkill()).i32(max).i32(hp);
    }

    private void act(Session s, int action, int target) {
        Fight f = s.fight;
        if (f == null) {
            return;
        }
        if (s == f.a) {
            f.actA = new int[] {action, target};
        } else {
            f.actB = new int[] {action, target};
        }
        if (f.b == null) {
            // the bot: a strong blow when it is hurt, sometimes a guard, else a plain attack
            int roll = random.nextInt(100);
            int a = f.hpB < MAX_HP / 3 && roll < 50 ? 2 : roll < 15 ? 3 : 1;
            f.actB = new int[] {a, f.a.role.id};
        }
        if (f.actA != null && f.actB != null) {
            resolve(f);
        }
    }

    /** One round: A acts, then B if still standing; a guard halves the blows taken this round. */
    private void resolve(Fight f) {
        int[] a = f.actA, b = f.actB;
        f.actA = null;
        f.actB = null;
        Packet.Out p = new Packet.Out(64).u8(1);
        List<int[]> records = new ArrayList<int[]>();
        boolean guardA = a[0] == 3, guardB = b[0] == 3;
        boolean fled = false;
        int[] rec = move(f, true, a, guardB);
        records.add(rec);
        fled = rec[1] == 5 && rec[3] == 1;
        int hpA = f.hpA;
        if (!fled && f.hpB > 0) {
            rec = move(f, false, b, guardA);
            records.add(rec);
            fled = rec[1] == 5 && rec[3] == 1;
        }
        p.u8(records.size());
        for (int[] r : records) {
            p.i32(r[0]).u8(r[1]).i32(r[2]).u8(r[3]).i32(r[4]);
        }
        f.a.send(p);
        if (f.b != null) {
            f.b.send(p);
        }
        if (fled) {
            // the replayed flight ends the battle on both sides by itself
            end(f);
        } else if (f.hpA <= 0 || f.hpB <= 0) {
            boolean aWon = f.hpB <= 0;
            if (!aWon) {
                // the games play the first record only once 64 [2] has come: B's last blow is not counted
                f.hpA = hpA;
            }
            f.a.send(new Packet.Out(64).u8(2).i32(f.a.role.id).u8(aWon ? 2 : 0));
            if (f.b != null) {
                f.b.send(new Packet.Out(64).u8(2).i32(f.b.role.id).u8(aWon ? 0 : 2));
            }
            end(f);
        }
    }

    /** Record {actor, action, target, hit, value} of one side's action, applied to the other's HP. */
    private int[] move(Fight f, boolean sideA, int[] act, boolean otherGuards) {
        Session self = sideA ? f.a : f.b;
        Session other = sideA ? f.b : f.a;
        int id = self == null ? ID : self.role.id;
        int otherId = other == null ? ID : other.role.id;
        int strength = self == null ? STRENGTH : self.role.base[0];
        int level = self == null ? LEVEL : GameServer.level(self.role.totalExp);
        int agility = self == null ? AGILITY : self.role.base[3];
        int otherAgility = other == null ? AGILITY : other.role.base[3];
        int action = act[0];
        if (action == 1 || action == 2) {
            int chance = Math.max(50, Math.min(100, 90 + agility - otherAgility));
            if (random.nextInt(100) >= chance) {
                return new int[] {id, action, otherId, 0, 0};
            }
            int damage = strength / 2 + level * 3 + random.nextInt(strength / 2 + 1);
            if (action == 2) {
                damage = damage * 3 / 2;
            }
            if (otherGuards) {
                damage /= 2;
            }
            // the client tests for exactly 0 blood, so a blow takes no more than is left
            damage = Math.min(damage, sideA ? f.hpB : f.hpA);
            if (sideA) {
                f.hpB -= damage;
            } else {
                f.hpA -= damage;
            }
            return new int[] {id, action, otherId, 1, damage};
        }
        if (action == 4 && self != null && act[1] >= 0 && act[1] < self.role.bag.size()) {
            // the item in that bag slot; its effect is the client's to apply
            return new int[] {id, 4, act[1], 1, self.role.bag.get(act[1]).id};
        }
        if (action == 5) {
            int chance = Math.max(20, Math.min(90, 50 + (agility - otherAgility) * 2));
            return new int[] {id, 5, otherId, random.nextInt(100) < chance ? 1 : 0, 0};
        }
        return new int[] {id, 3, otherId, 1, 0};
    }

    private void end(Fight f) {
        f.a.fight = null;
        f.a.role.blood = f.hpA;
        if (f.b != null) {
            f.b.fight = null;
            f.b.role.blood = f.hpB;
        }
    }

    // ---- trade

    /** A trade between a client and the bot (a null) or two clients; a is the one who asked. */
    static final class Trade {
        final Session a, b;
        boolean open;
        int[] idsA = new int[3], countsA = new int[3], idsB = new int[3], countsB = new int[3];
        byte[][] affixA = new byte[3][4], affixB = new byte[3][4];
        int moneyA, moneyB, confirmA, confirmB;

        Trade(Session a, Session b) {
            this.a = a;
            this.b = b;
        }

        Session partner(Session s) {
            return s == a ? b : a;
        }
    }

    private void trade(final Session s, Packet.In in) {
        int op = in.u8();
        Trade t = s.trade;
        if (op == 1) {
            int target = in.i32();
            if (t != null) {
                return;
            }
            if (target == ID && !away) {
                final Trade nt = new Trade(s, null);
                s.trade = nt;
                server.later(500, new Runnable() {
                    public void run() {
                        if (s.trade == nt) {
                            open(nt);
                        }
                    }
                });
                return;
            }
            Session o = server.online(target);
            if (o == null || o == s || !o.role.tradeOn || o.trade != null || o.fight != null) {
                s.send(new Packet.Out(38).u8(2).u8(0));
                return;
            }
            t = new Trade(s, o);
            s.trade = t;
            o.trade = t;
            o.send(new Packet.Out(38).u8(1).i32(s.role.id).str(s.role.name));
            return;
        }
        if (t == null) {
            return;
        }
        Session partner = t.partner(s);
        if (op == 2) {
            int answer = in.u8();
            if (answer == 1 && !t.open) {
                open(t);
            } else {
                if (partner != null) {
                    partner.send(new Packet.Out(38).u8(2).u8(0));
                }
                close(t);
            }
        } else if (op == 3 || op == 5) {
            if (partner != null) {
                partner.send(new Packet.Out(38).u8(op));
            }
            close(t);
        } else if (op == 6) {
            boolean isA = s == t.a;
            int[] ids = isA ? t.idsA : t.idsB, counts = isA ? t.countsA : t.countsB;
            byte[][] affix = isA ? t.affixA : t.affixB;
            for (int i = 0; i < 3; i++) {
                int slot = in.s8();
                int count = in.i32();
                affix[i] = in.bytes(4);
                ids[i] = slot >= 0 && slot < s.role.bag.size() ? s.role.bag.get(slot).id : 0;
                counts[i] = ids[i] == 0 ? 0 : count;
            }
            int m = in.i32();
            if (isA) {
                t.moneyA = m;
            } else {
                t.moneyB = m;
            }
            t.confirmA = 0;
            t.confirmB = 0;
            if (partner != null) {
                partner.send(offer(ids, counts, affix, m));
            }
        } else if (op == 7) {
            // the bot is ready as soon as the player is
            (partner != null ? partner : s).send(new Packet.Out(38).u8(7));
        } else if (op == 8) {
            int yes = in.u8() == 1 ? 1 : 2;
            if (s == t.a) {
                t.confirmA = yes;
            } else {
                t.confirmB = yes;
            }
            if (partner == null) {
                t.confirmA = t.confirmA == 0 ? yes : t.confirmA;
                t.confirmB = t.confirmB == 0 ? yes : t.confirmB;
            }
            if (t.confirmA == 2 || t.confirmB == 2) {
                finish(t, false);
            } else if (t.confirmA == 1 && t.confirmB == 1) {
                finish(t, true);
            }
        }
    }

    private void open(Trade t) {
        t.open = true;
        Session client = t.a != null ? t.a : t.b;
        client.send(new Packet.Out(38).u8(4));
        Session other = t.partner(client);
        if (other != null) {
            other.send(new Packet.Out(38).u8(4));
            return;
        }
        // the bot puts up one of each of its first three stacks and some money
        boolean botIsA = t.a == null;
        int[] ids = botIsA ? t.idsA : t.idsB, counts = botIsA ? t.countsA : t.countsB;
        byte[][] affix = botIsA ? t.affixA : t.affixB;
        for (int i = 0; i < 3 && i < stock.size(); i++) {
            ids[i] = stock.get(i).id;
            counts[i] = 1;
            affix[i] = stock.get(i).affix.clone();
        }
        int m = Math.min(money, 100);
        if (botIsA) {
            t.moneyA = m;
        } else {
            t.moneyB = m;
        }
        client.send(offer(ids, counts, affix, m));
    }

    private Packet.Out offer(int[] ids, int[] counts, byte[][] affix, int m) {
        Packet.Out p = new Packet.Out(38).u8(6);
        for (int i = 0; i < 3; i++) {
            p.i16(ids[i]).i32(counts[i]).bytes(affix[i]);
        }
        return p.i32(m);
    }

    /** Both said yes: the goods and money change hands on the server too. */
    private void finish(Trade t, boolean done) {
        if (done) {
            give(t.a, t.idsA, t.countsA, t.moneyA);
            give(t.b, t.idsB, t.countsB, t.moneyB);
            take(t.a, t.idsB, t.countsB, t.affixB, t.moneyB);
            take(t.b, t.idsA, t.countsA, t.affixA, t.moneyA);
        }
        Packet.Out p = new Packet.Out(38).u8(8).u8(done ? 1 : 0);
        if (t.a != null) {
            t.a.send(p);
        }
        if (t.b != null) {
            t.b.send(p);
        }
        close(t);
    }

    private void give(Session s, int[] ids, int[] counts, int m) {
        for (int i = 0; i < 3; i++) {
            if (ids[i] > 0) {
                if (s != null) {
                    s.role.takeItem(ids[i], counts[i]);
                } else {
                    takeStock(ids[i], counts[i]);
                }
            }
        }
        if (s != null) {
            s.role.money = Math.max(0, s.role.money - m);
        } else {
            money = Math.max(0, money - m);
        }
    }

    private void take(Session s, int[] ids, int[] counts, byte[][] affix, int m) {
        for (int i = 0; i < 3; i++) {
            if (ids[i] > 0 && counts[i] > 0) {
                if (s != null) {
                    s.role.addItem(ids[i], counts[i], affix[i].clone());
                } else {
                    stock.add(new Role.Item(ids[i], counts[i], affix[i].clone()));
                }
            }
        }
        if (s != null) {
            s.role.money += m;
        } else {
            money += m;
        }
    }

    private void takeStock(int itemId, int count) {
        for (int i = 0; i < stock.size(); i++) {
            Role.Item it = stock.get(i);
            if (it.id == itemId) {
                it.count -= count;
                if (it.count <= 0) {
                    stock.remove(i);
                }
                return;
            }
        }
    }

    private void close(Trade t) {
        if (t.a != null && t.a.trade == t) {
            t.a.trade = null;
        }
        if (t.b != null && t.b.trade == t) {
            t.b.trade = null;
        }
    }

    /** The client left: its trade and battle end for the other side too. */
    void reset(Session s, Role r) {
        if (s.trade != null) {
            Session p = s.trade.partner(s);
            if (p != null) {
                p.send(new Packet.Out(38).u8(5));
            }
            close(s.trade);
        }
        if (s.fight != null) {
            Fight f = s.fight;
            Session p = f.a == s ? f.b : f.a;
            if (p != null) {
                p.send(new Packet.Out(64).u8(3).i32(r.id).u8(1));
            }
            f.a.fight = null;
            if (f.b != null) {
                f.b.fight = null;
            }
        }
        if (s.duelTarget != 0) {
            cancelInvite(s);
        }
        s.botMap = 0;
    }
}
