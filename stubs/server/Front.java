// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Accounts and roles: register (2), login (1), public login (3), create role (4), enter game
 * (29) and the requests the client sends after it (27, 12, 17, 25, 30), the storage list (13), what the
 * client reports to keep (22, 23, 24, 28, 46, 78, item and money notices), delete role (75) and
 * the heartbeat (79).
 */
final class Front {
    /** A deletion waits this long; asking again while it waits deletes at once. */
    static final long DELETE_WAIT = 24L * 3600 * 1000;
    private final GameServer server;

    Front(GameServer server) {
        this.server = server;
    }

    void handle(Session s, Packet.In in) {
        switch (in.code) {
            case 1: login(s, in); break;
            case 2: register(s, in); break;
            case 3: publicLogin(s, in); break;
            case 4: createRole(s, in); break;
            case 29: enter(s, in.i32()); break;
            case 27: skills(s); break;
            case 12: items(s); break;
            case 17: storedMail(s); break;
            case 25: signs(s, in.u8()); break;
            case 30: titles(s); afterEnter(s); break;
            case 13: storage(s); break;
            case 22: moved(s, in); break;
            case 23: attribute(s.role, in.i16(), in.i32()); break;
            case 24: {
                int kind = in.u8(), n = in.u8();
                short[] list = new short[n];
                for (int i = 0; i < n; i++) {
                    list[i] = (short) in.i16();
                }
                s.role.signs.put(kind, list);
                break;
            }
            case 28:
                s.role.expPoints = in.i32();
                s.role.skills = in.bytes(in.remaining());
                break;
            case 46:
                if (in.u8() == 2) {
                    s.role.title = in.u8();
                }
                break;
            case 75: deleteRole(s, in.u8()); break;
            case 78: {
                int option = in.u8();
                if (option == 1) {
                    s.role.tradeOn = !s.role.tradeOn;
                } else if (option == 2) {
                    s.role.duelOn = !s.role.duelOn;
                }
                break;
            }
            case 79: break;
            case 14: {
                int kind = in.u8(), itemId = in.i16(), value = in.i32();
                if (kind == 0) {
                    s.role.addItem(itemId, value, new byte[4]);
                } else if (kind == 5) {
                    s.role.discard(itemId, value);
                }
                break;
            }
            case 15: {
                int side = in.u8(), amount = in.i32();
                s.role.money = Math.max(0, s.role.money + (side == 0 ? -amount : amount));
                break;
            }
            case 58: {
                // a purchase at an NPC shop: the item's value each
                int itemId = in.i16(), n = in.u8();
                byte[] rec = Services.item(itemId);
                if (rec != null) {
                    s.role.money = Math.max(0, s.role.money - Services.value(rec) * n);
                }
                // as the client gives it: one at a time
                for (int i = 0; i < n; i++) {
                    s.role.addItem(itemId, Services.giveAmount(rec), new byte[4]);
                }
                break;
            }
            case 59: sell(s.role, in.u8(), in.u8()); break;
            case 11: {
                int op = in.u8();
                List<Role.Item> bag = s.role.bag;
                if (op == 6) {
                    int a = in.u8(), b = in.u8();
                    if (a < bag.size() && b < bag.size()) {
                        Collections.swap(bag, a, b);
                    }
                } else if (op == 3 || op == 4) {
                    int slot = in.u8();
                    if (slot < bag.size() && op == 3) {
                        s.role.equip(slot);
                    } else if (slot < bag.size()) {
                        bag.get(slot).bound = false;
                    }
                    // others on the map see the weapon change (80)
                    for (Session o : server.inGame()) {
                        if (o != s && o.role.map == s.role.map) {
                            o.send(new Packet.Out(80).i32(s.role.id).i16(s.role.weapon()).u8(0));
                        }
                    }
                } else if (op == 5) {
                    // deposited into storage, for the client's fee
                    int slot = in.u8(), n = in.u8();
                    if (slot < bag.size()) {
                        Role.Item it = bag.get(slot);
                        byte[] rec = Services.item(it.id);
                        if (rec != null) {
                            int fee = Services.value(rec) / 20 * (rec[2] > 11 && rec[2] < 16 ? n : 1);
                            s.role.money = Math.max(0, s.role.money - Math.max(10, fee));
                        }
                        s.role.storage.add(new Role.Item(it.id, Math.min(n, it.count), it.affix.clone()));
                        it.count -= n;
                        if (it.count <= 0) {
                            bag.remove(slot);
                        }
                    }
                } else if (op == 1) {
                    // the slot loses n: a consumable used (its blood taken, as Player.applyItemEffects),
                    // or durability worn off; an empty slot goes
                    int slot = in.u8(), n = in.u8();
                    if (slot < bag.size()) {
                        byte[] rec = Services.item(bag.get(slot).id);
                        int heal = rec != null && rec[2] >= 12 ? Role.stat(rec, 10) : 0;
                        if (heal > 0) {
                            s.role.blood = Math.min(s.role.maxBlood(), s.role.blood + n * heal);
                        }
                        bag.get(slot).count -= n;
                        if (bag.get(slot).count <= 0) {
                            bag.remove(slot);
                        }
                    }
                }
                break;
            }
            case 10: {
                // taken out of storage
                int slot = in.u8(), n = in.i32();
                List<Role.Item> storage = s.role.storage;
                if (slot < storage.size()) {
                    Role.Item it = storage.get(slot);
                    s.role.addItem(it.id, Math.min(n, it.count), it.affix.clone());
                    it.count -= n;
                    if (it.count <= 0) {
                        storage.remove(slot);
                    }
                }
                break;
            }
            case 21: {
                // repaired at an NPC: durability back to the item's maximum, priced as the client does
                int slot = in.u8();
                List<Role.Item> bag = s.role.bag;
                byte[] rec = slot < bag.size() ? Services.item(bag.get(slot).id) : null;
                int max = rec == null ? 0 : rec[9] & 0xff;
                if (max > 0) {
                    Role.Item it = bag.get(slot);
                    s.role.money = Math.max(0, s.role.money - (max - it.count) * Services.value(rec) * 5 / max / 10);
                    it.count = max;
                }
                break;
            }
            case 16:
                // a rest in a work session ([1], Player.resetForRespawn): stamina refilled for 100
                if (in.u8() == 1) {
                    s.role.currentHp = s.role.maxHp();
                    s.role.money = Math.max(0, s.role.money - 100);
                }
                break;
            case 54: {
                // a local battle won (type 1, result 2): its experience and drop, as the client gives them
                int type = in.u8(), result = in.u8(), exp = in.i16(), drop = in.i16();
                if (type == 1 && result == 2) {
                    s.role.expPoints += Math.max(0, exp);
                    s.role.totalExp += Math.max(0, exp);
                    if (drop > 0) {
                        s.role.addItem(drop, 1, new byte[4]);
                    }
                } else if (type < 3 && result == 0) {
                    // lost (types 1 and 2), as Player.onDeath: from level 6 up a 替身护符 (1128) or a
                    // tenth of the experience and money goes; stamina, blood and inner power are refilled
                    Role r = s.role;
                    if (GameServer.level(r.totalExp) > 5 && r.takeItem(1128, 1) == 0) {
                        r.expPoints -= Math.max(0, r.expPoints / 10);
                        r.money -= Math.max(0, r.money / 10);
                    }
                    r.currentHp = r.maxHp();
                    r.blood = r.maxBlood();
                    r.currentInner = r.maxInner;
                }
                break;
            }
            case 55: {
                in.u8();
                learn(s.role, in.i16());
                break;
            }
            case 56: {
                // teacher training: [0] a 武功 for experience, [1] a life skill for honor
                int op = in.u8(), id = in.i16();
                if (op == 0) {
                    raiseSkill(s.role, id);
                } else {
                    raiseLifeSkill(s.role, id);
                }
                break;
            }
            default:
                // the client has already done these by itself (41, 53, 62, 77)
                break;
        }
    }

    /** A sale at an NPC shop (59), priced and taken from the bag as the client does it. */
    private void sell(Role r, int slot, int n) {
        if (slot >= r.bag.size()) {
            return;
        }
        Role.Item it = r.bag.get(slot);
        byte[] rec = Services.item(it.id);
        if (rec == null) {
            return;
        }
        int category = rec[2], sub = rec[9] & 0xff, value = Services.value(rec);
        boolean stacks = Role.stacks(rec);
        if (category < 12) {
            r.money += Math.max(10, sub == 0 ? 0 : value * it.count / 5 / sub);
        } else if (!stacks) {
            r.money += value;
        } else {
            r.money += value / 5 * n;
        }
        it.count -= n;
        if (!stacks || it.count <= 0) {
            r.bag.remove(slot);
        }
    }

    private void register(Session s, Packet.In in) {
        String name = in.str(), pwd = in.str(), confirm = in.str();
        in.u8();
        int version = in.u8();
        if (version != GameServer.VERSION) {
            s.send(new Packet.Out(2).u8(0).u8(2));
        } else if (server.accounts.containsKey(name) || !pwd.equals(confirm)) {
            s.send(new Packet.Out(2).u8(0).u8(1));
        } else {
            s.account = server.newAccount(name, pwd);
            s.send(new Packet.Out(2).u8(1));
        }
    }

    private void login(Session s, Packet.In in) {
        String name = in.str(), pwd = in.str();
        in.u8();
        int version = in.u8();
        Account a = server.accounts.get(name);
        if (version != GameServer.VERSION) {
            s.send(new Packet.Out(1).u8(0).u8(2));
            return;
        }
        if (a == null || !a.password.equals(pwd)) {
            s.send(new Packet.Out(1).u8(0).u8(1));
            return;
        }
        takeOver(s, a);
        expire(a);
        Packet.Out p = new Packet.Out(1).u8(1).i32(a.id);
        for (Role r : a.slots) {
            p.i32(r == null ? 0 : r.id);
            if (r != null) {
                p.str(r.name).u8(r.male ? 1 : 0).u8(r.style).u8(GameServer.level(r.totalExp)).u8(r.status);
            }
        }
        s.send(p);
    }

    private void publicLogin(Session s, Packet.In in) {
        in.u8();
        if (in.u8() != GameServer.VERSION) {
            s.send(new Packet.Out(3).u8(0));
            return;
        }
        Account a = server.publicAccount;
        s.account = a;
        expire(a);
        // no isBoy byte in this reply
        Packet.Out p = new Packet.Out(3).u8(1).i32(a.id);
        for (Role r : a.slots) {
            p.i32(r == null ? 0 : r.id);
            if (r != null) {
                p.str(r.name).u8(r.style).u8(GameServer.level(r.totalExp)).u8(r.status);
            }
        }
        s.send(p);
    }

    /** Roles whose deletion time has come go before the slots are listed. */
    private void expire(Account a) {
        for (Role r : a.slots) {
            if (r != null && r.deleting && hoursLeft(r) == 0 && server.online(r.id) == null) {
                remove(r);
            }
        }
    }

    /** The newest login of an account wins; an older connection of it is closed. */
    private void takeOver(Session s, Account a) {
        for (Session other : new ArrayList<Session>(server.sessions)) {
            if (other != s && other.account == a) {
                other.close();
            }
        }
        s.account = a;
    }

    private void createRole(Session s, Packet.In in) {
        int slot = in.s8();
        String name = in.str();
        boolean male = in.u8() == 1;
        int month = in.u8(), day = in.u8(), avatar = in.u8(), style = in.u8();
        Account a = s.account;
        if (a == null || slot < 0 || slot > 2 || a.slots[slot] != null || name.length() == 0
                || server.roleByName(name) != null || month < 1 || month > 12 || day < 1 || day > 30) {
            s.send(new Packet.Out(4).u8(0));
            return;
        }
        Role r = server.newRole(a);
        r.name = name;
        r.male = male;
        r.month = month;
        r.day = day;
        r.avatar = avatar;
        r.style = style;
        a.slots[slot] = r;
        s.send(new Packet.Out(4).u8(1).u8(0).i32(r.id).str(r.name).u8(male ? 1 : 0).u8(style)
                .u8(GameServer.level(r.totalExp)).u8(r.status));
    }

    private void enter(Session s, int roleId) {
        Role r = server.roles.get(roleId);
        if (s.account == null || r == null || r.account != s.account || !owned(r)) {
            System.out.println("stand-in: enter game with role " + roleId + " not of this account");
            return;
        }
        Session other = server.online(roleId);
        if (other != null && other != s) {
            other.close();
            other.role = null;
            leave(other, r);
        }
        if (s.role != null && s.role != r) {
            leave(s, s.role);
        }
        s.role = r;
        s.storageSent = false;
        s.placed = false;
        s.since = System.currentTimeMillis();
        s.npcPage = 0;
        Packet.Out p = new Packet.Out(29).u8(1).i32(r.id).str(r.name);
        p.u8(r.avatar).u8(r.style).u8(r.male ? 0 : 1).u8(r.month).u8(r.day).u8(0);
        p.u8(r.map).u8(r.x).u8(r.y);
        p.i32(r.expPoints).i32(r.totalExp).u8(0).u8(r.status).u8(0).i32(0);
        p.i32(r.money).i32(r.savings).i32(r.currentHp).i32(r.blood).i32(r.currentInner).i32(r.bagCapacity);
        p.i32(r.bonusHp).i32(r.reputation).i32(r.fame).i32(r.karma).i32(r.honor);
        for (int v : r.base) {
            p.i32(v);
        }
        p.i32(r.maxInner);
        for (int i = 0; i < 12; i++) {
            p.u8(r.lifeLevel[i]).i32(r.lifeExp[i]);
        }
        p.i32(r.guildId).u8(r.guildState).u8(r.guildRank).u8(r.duelOn ? 1 : 0).u8(r.tradeOn ? 1 : 0);
        p.i32(r.mapId).i16(r.combo);
        s.send(p);
    }

    private boolean owned(Role r) {
        for (Role x : r.account.slots) {
            if (x == r) {
                return true;
            }
        }
        return false;
    }

    private void skills(Session s) {
        if (s.role.skills != null) {
            s.send(new Packet.Out(27).bytes(s.role.skills));
        } else {
            s.send(new Packet.Out(27).u8(0).bytes(new byte[12]));
        }
    }

    /** Adds a skill taught by a script (55) to the kept list, which comes back as 27. */
    void learn(Role r, int skillId) {
        byte[] old = r.skills != null ? r.skills : new byte[13];
        int n = old[0];
        for (int i = 0; i < n; i++) {
            if (old[1 + i * 6] == skillId) {
                return;
            }
        }
        byte[] b = new byte[old.length + 6];
        b[0] = (byte) (n + 1);
        System.arraycopy(old, 1, b, 1, n * 6);
        b[1 + n * 6] = (byte) skillId;
        b[2 + n * 6] = 1;
        System.arraycopy(old, 1 + n * 6, b, 7 + n * 6, old.length - 1 - n * 6);
        r.skills = b;
    }

    /**
     * One level more of a 武功, for the experience that level still needs and money, as the client
     * prices them (Player.getSkillExpRemaining, exp * 2 / Player.getAptitude): teacher training
     * (56 [0]) and a guild 武功 (47/12). One the kept list (27) lacks
     * stands where the client starts it: 1-11 at level 1 (Player.initSkills), any other not
     * learned. Returns the level it had.
     */
    int raiseSkill(Role r, int skillId) {
        byte[] wg = Services.record("/res/dat/wugong.dat", 19, skillId);
        int i = 0;
        while (r.skills != null && i < r.skills[0] && r.skills[1 + i * 6] != skillId) {
            i++;
        }
        if (r.skills == null || i == r.skills[0]) {
            learn(r, skillId);
            r.skills[2 + i * 6] = (byte) (skillId <= 11 ? 1 : 0);
        }
        byte[] b = r.skills;
        int level = b[2 + i * 6], stat = wg[1] & 0xff, at = 3 + i * 6;
        int exp = b[at] & 0xff | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
        int cost = (level + 1) * (level + 1) * (level + 61) * stat / 2000 + (stat - 35) * 20 * (level + 1) - exp;
        r.expPoints -= cost;
        r.money = Math.max(0, r.money - cost * 2 / r.vitality());
        b[2 + i * 6] = (byte) (level + 1);
        java.util.Arrays.fill(b, at, at + 4, (byte) 0);
        // every tenth level of these skills raises a base stat, as Player.incrementSkill does
        int stats = java.util.Arrays.asList(4, 11, 0, 7, 8, 6).indexOf(skillId);
        if (stats >= 0 && (level + 1) % 10 == 0) {
            r.base[stats]++;
        }
        if (skillId == 6) {
            r.maxInner += 5;
        }
        return level;
    }

    /**
     * One level more of a life skill, for the honor that level still needs and money, as the client
     * prices them (Player.getSkillExpNeeded, addSkillExp): teacher training (56 [1]) and a guild
     * life skill (47/12). Returns the level it had.
     */
    int raiseLifeSkill(Role r, int id) {
        int level = r.lifeLevel[id - 1];
        int honor = (level + 1) * (level + 1) * 10 + 100 - r.lifeExp[id - 1];
        r.honor -= honor;
        r.money = Math.max(0, r.money - honor * 2 / r.vitality());
        r.lifeLevel[id - 1] = Math.min(100, level + 1);
        r.lifeExp[id - 1] = 0;
        return level;
    }

    private void items(Session s) {
        List<Role.Item> bag = s.role.bag;
        Packet.Out p = new Packet.Out(12).u8(bag.size());
        for (Role.Item it : bag) {
            p.i16(it.id).i32(it.count).bytes(it.affix).u8(it.bound ? 1 : 0);
        }
        s.send(p);
    }

    private void storedMail(Session s) {
        for (String[] m : s.role.mail) {
            s.send(new Packet.Out(17).i32(Integer.parseInt(m[0])).str(m[1]).str(m[2]).str(m[3]));
        }
        s.role.mail.clear();
        s.send(new Packet.Out(17).i32(0));
    }

    private void signs(Session s, int kind) {
        short[] list = s.role.signs.get(kind);
        Packet.Out p = new Packet.Out(25).u8(kind).u8(list == null ? 0 : list.length);
        if (list != null) {
            for (short v : list) {
                p.i16(v);
            }
        }
        s.send(p);
    }

    /**
     * Titles (rankNames index + 1) from what the server holds: 1-10 the ten most experienced
     * roles, 11-20 the ten richest, 21-25 the life-skill tier of the role's best life skill.
     */
    private void titles(Session s) {
        final Role r = s.role;
        List<Integer> list = new ArrayList<Integer>();
        int place = rank(r, new Comparator<Role>() {
            public int compare(Role a, Role b) {
                return b.totalExp - a.totalExp;
            }
        });
        if (r.totalExp > 0 && place < 10) {
            list.add(1 + place);
        }
        place = rank(r, new Comparator<Role>() {
            public int compare(Role a, Role b) {
                return Long.compare((long) b.money + b.savings, (long) a.money + a.savings);
            }
        });
        if ((long) r.money + r.savings > 0 && place < 10) {
            list.add(11 + place);
        }
        int best = 1;
        for (int v : r.lifeLevel) {
            best = Math.max(best, v);
        }
        list.add(21 + Math.min(4, (best - 1) / 20));
        Packet.Out p = new Packet.Out(30).u8(list.contains(r.title) ? r.title : 0).u8(list.size());
        for (int t : list) {
            p.u8(t);
        }
        s.send(p);
    }

    private int rank(Role r, Comparator<Role> order) {
        List<Role> all = new ArrayList<Role>(server.roles.values());
        Collections.sort(all, order);
        return all.indexOf(r);
    }

    /** After the last request the client sends on entering (30): a pending deletion, presence. */
    private void afterEnter(Session s) {
        Role r = s.role;
        s.send(new Packet.Out(36).str("欢迎" + r.name + "来到江湖，现有" + server.inGame().size() + "人在线。"));
        if (r.deleting) {
            s.send(new Packet.Out(75).u8(4).i32(hoursLeft(r)));
        }
        server.social.cameOnline(s);
    }

    private void storage(Session s) {
        Packet.Out p = new Packet.Out(13).u8(48);
        if (s.storageSent) {
            // the client appends what it gets, and it has the list already
            p.u8(0);
        } else {
            p.u8(s.role.storage.size());
            for (Role.Item it : s.role.storage) {
                p.i16(it.id).i32(it.count).bytes(it.affix);
            }
        }
        s.storageSent = true;
        s.send(p);
    }

    private void moved(Session s, Packet.In in) {
        Role r = s.role;
        int oldMap = r.map;
        r.map = in.u8();
        r.x = in.u8();
        r.y = in.u8();
        in.u8();
        int steps = in.u8(), packed = in.u8();
        byte[] path = in.bytes(packed);
        // others on the same map see the move; those on the old map see the role leave
        for (Session o : server.inGame()) {
            if (o == s) {
                continue;
            }
            if (o.role.map == r.map) {
                o.send(new Packet.Out(22).i32(r.id).u8(r.map).u8(r.x).u8(r.y).u8(steps).u8(path.length).bytes(path));
            } else if (o.role.map == oldMap && oldMap != r.map) {
                o.send(new Packet.Out(21).i32(r.id).u8(0).u8(oldMap));
            }
        }
        boolean arrived = oldMap != r.map || !s.placed;
        if (arrived) {
            s.placed = true;
            for (Session o : server.inGame()) {
                if (o != s && o.role.map == r.map) {
                    s.send(new Packet.Out(66).i16(1).i32(o.role.id).u8(r.map).u8(o.role.x).u8(o.role.y));
                }
            }
        }
        server.bot.playerMoved(s, oldMap, arrived);
    }

    /** Attribute codes as Player.setStat and GameScreen.setValue send them (23). */
    static void attribute(Role r, int code, int v) {
        if (code >= 20 && code <= 25) {
            r.base[code - 20] = v;
        } else if (code >= 30 && code <= 41) {
            r.lifeLevel[code - 30] = v;
        } else {
            switch (code) {
                case 1: r.expPoints = v; break;
                case 2: r.totalExp = v; break;
                case 4: r.status = v; break;
                case 5: r.mapId = v; break;
                case 9: r.currentHp = v; break;
                case 10: r.blood = v; break;
                case 11: r.currentInner = v; break;
                case 12: r.bagCapacity = v; break;
                case 13: r.bonusHp = v; break;
                case 14: r.reputation = v; break;
                case 15: r.fame = v; break;
                case 16: r.karma = v; break;
                case 17: r.honor = v; break;
                default: break;
            }
        }
    }

    private void deleteRole(Session s, int kind) {
        Role r = s.role;
        if (kind == 1) {
            r.deleting = false;
            return;
        }
        if (r.deleting && hoursLeft(r) > 0 && r.deleteAt > 0) {
            // asked again while it waits: deleted now
            remove(r);
            s.send(new Packet.Out(75).u8(1));
            return;
        }
        r.deleting = true;
        r.deleteAt = System.currentTimeMillis() + DELETE_WAIT;
        s.send(new Packet.Out(75).u8(3).i32(hoursLeft(r)));
    }

    private static int hoursLeft(Role r) {
        long ms = r.deleteAt - System.currentTimeMillis();
        return (int) Math.max(0, (ms + 3599999) / 3600000);
    }

    private void remove(Role r) {
        Account a = r.account;
        for (int i = 0; i < 3; i++) {
            if (a.slots[i] == r) {
                a.slots[i] = null;
            }
        }
        server.guilds.roleGone(r);
        server.teams.roleGone(r);
        server.roles.remove(r.id);
        for (Role o : server.roles.values()) {
            o.friends.remove(Integer.valueOf(r.id));
        }
    }

    /** The role's connection ended or it returned to the title. */
    void leave(Session s, Role r) {
        r.onlineMillis += System.currentTimeMillis() - s.since;
        server.social.wentOffline(s, r);
        server.bot.reset(s, r);
        server.teams.roleGone(r);
        for (Session o : server.inGame()) {
            if (o != s && o.role.map == r.map) {
                o.send(new Packet.Out(21).i32(r.id).u8(0).u8(r.map));
            }
        }
        if (r.deleting && hoursLeft(r) == 0) {
            remove(r);
        }
    }
}
