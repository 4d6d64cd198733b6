// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Money and goods and the smaller services: bank (8, 9), remittance (52), delivery (50), the mall
 * (76; the paid currency 通宝 is never sold here, so the balance is 0), work and crafting results
 * (39, 40, 49), time (51), the server NPC dialog (67).
 */
final class Services {
    /** The mall shows at most this many goods (the client takes 40). */
    static final int MALL_SIZE = 10;

    static final class Delivery {
        final int id, from, to, itemId, count;
        final String fromName;
        final byte[] affix;
        final Calendar sent = Calendar.getInstance();

        Delivery(int id, int from, String fromName, int to, Role.Item it) {
            this.id = id;
            this.from = from;
            this.fromName = fromName;
            this.to = to;
            this.itemId = it.id;
            this.count = Math.min(255, it.count);
            this.affix = it.affix.clone();
        }
    }

    private final GameServer server;
    final List<Delivery> deliveries = new ArrayList<Delivery>();
    private int nextDelivery = 1;
    /** The first moment of the game world's calendar; an hour of real time is a day there. */
    private final long epoch = System.currentTimeMillis();

    Services(GameServer server) {
        this.server = server;
    }

    void handle(Session s, Packet.In in) {
        Role r = s.role;
        switch (in.code) {
            case 8:
                s.send(new Packet.Out(8).i32(r.savings));
                break;
            case 9: {
                int kind = in.u8(), amount = in.i32();
                if (kind == 1 && amount > 0 && amount <= r.money) {
                    r.money -= amount;
                    r.savings += amount;
                } else if (kind == 2 && amount > 0 && amount <= r.savings) {
                    r.savings -= amount;
                    r.money += amount;
                }
                s.send(new Packet.Out(8).i32(r.savings));
                break;
            }
            case 52: remit(s, in); break;
            case 50: delivery(s, in); break;
            case 76: {
                // the goods are the first stackable items of item.dat, a tenth of their value in 通宝
                List<int[]> goods = new ArrayList<int[]>();
                byte[] rec;
                for (int id = 1; goods.size() < MALL_SIZE && (rec = item(id)) != null && id < 1000; id++) {
                    if (rec[2] >= 12 && Role.stacks(rec)) {
                        goods.add(new int[] {id, Math.max(1, value(rec) / 10)});
                    }
                }
                Packet.Out p = new Packet.Out(76).i32(0).u8(goods.size());
                for (int[] m : goods) {
                    p.i16(m[0]).i32(m[1]);
                }
                s.send(p);
                break;
            }
            case 39: work(s, in.u8(), in.u8(), in.i16()); break;
            case 49: compose(s, in.u8(), in.u8(), in.u8()); break;
            case 51: time(s); break;
            case 67: npc(s); break;
            default:
                // 40 comes before the first work cycle and needs no answer
                break;
        }
    }

    private void remit(Session s, Packet.In in) {
        Role r = s.role;
        int by = in.u8();
        int to = by == 1 ? in.i32() : server.social.idOf(in.str());
        int amount = in.i32();
        Role t = server.roles.get(to);
        if ((t == null && to != Bot.ID) || to == r.id || amount <= 0 || amount > r.money) {
            s.send(new Packet.Out(52).u8(0));
            return;
        }
        r.money -= amount;
        if (t != null) {
            t.money += amount;
            Session ts = server.online(to);
            if (ts != null) {
                ts.send(new Packet.Out(36).str(r.name + "汇款" + amount + "给你"));
            }
        } else {
            server.bot.money += amount;
        }
        s.send(new Packet.Out(52).u8(1).i32(amount));
    }

    private void delivery(Session s, Packet.In in) {
        Role r = s.role;
        int op = in.u8();
        if (op == 1 || op == 2) {
            int to = op == 1 ? in.i32() : server.social.idOf(in.str());
            int slot = in.u8();
            boolean ok = (server.roles.containsKey(to) || to == Bot.ID) && to != r.id && slot < r.bag.size();
            if (!ok) {
                s.send(new Packet.Out(50).u8(op).u8(0));
                return;
            }
            Role.Item it = r.bag.remove(slot);
            // the fee as the client charges it: a twentieth of the value (times the slot number
            // for categories 12-15), at least 10
            byte[] rec = item(it.id);
            if (rec != null) {
                int fee = value(rec) / 20 * (rec[2] > 11 && rec[2] < 16 ? slot : 1);
                r.money = Math.max(0, r.money - Math.max(10, fee));
            }
            if (to == Bot.ID) {
                server.bot.stock.add(it);
            } else {
                deliveries.add(new Delivery(nextDelivery++, r.id, r.name, to, it));
                Session ts = server.online(to);
                if (ts != null) {
                    ts.send(new Packet.Out(36).str(r.name + "托运物品给你"));
                }
            }
            s.send(new Packet.Out(50).u8(op).u8(1).u8(slot));
        } else if (op == 3) {
            List<Delivery> mine = new ArrayList<Delivery>();
            for (Delivery d : deliveries) {
                if (d.to == r.id && mine.size() < 20) {
                    mine.add(d);
                }
            }
            Packet.Out p = new Packet.Out(50).u8(3).u8(mine.size());
            for (Delivery d : mine) {
                p.i32(d.id).i32(0).str(d.fromName).i16(d.itemId).u8(d.count).bytes(d.affix)
                        .i16(d.sent.get(Calendar.YEAR)).u8(d.sent.get(Calendar.MONTH)).u8(d.sent.get(Calendar.DAY_OF_MONTH));
            }
            s.send(p);
        } else if (op == 4 || op == 5) {
            Delivery d = take(r, in.i32());
            if (op == 5) {
                if (d != null) {
                    r.addItem(d.itemId, d.count, d.affix);
                    s.send(new Packet.Out(50).u8(4).u8(1).i32(0).i16(d.itemId).u8(d.count).bytes(d.affix));
                } else {
                    s.send(new Packet.Out(50).u8(4).u8(0));
                }
            } else if (d != null) {
                // refused: it goes back to the sender
                Role back = server.roles.get(d.from);
                if (back != null) {
                    back.addItem(d.itemId, d.count, d.affix);
                }
            }
        }
    }

    private Delivery take(Role r, int id) {
        for (Delivery d : deliveries) {
            if (d.id == id && d.to == r.id) {
                deliveries.remove(d);
                return d;
            }
        }
        return null;
    }

    /**
     * 49: gem combine (kind 2) — two gems of one id and level (what the server holds in those bag
     * slots) become one of the next level for 1000 a level, every other try failing from level 3
     * up; the second slot goes either way;
     * affix upgrade (kind 1) — the material's first attribute raises the target's affix.
     */
    private void compose(Session s, int kind, int a, int b) {
        Role r = s.role;
        List<Role.Item> bag = r.bag;
        boolean slots = a != b && a < bag.size() && b < bag.size();
        if (kind == 2) {
            // from level 3 up a combine is hard: the first try fails, the next succeeds, and so on
            boolean ok = slots && bag.get(a).id == bag.get(b).id && bag.get(a).count == bag.get(b).count
                    && bag.get(a).count < 10 && r.money >= bag.get(a).count * 1000
                    && (bag.get(a).count < 3 || r.hardCombines++ % 2 == 1);
            if (slots) {
                r.money = Math.max(0, r.money - bag.get(a).count * 1000);
                if (ok) {
                    bag.get(a).count++;
                }
                bag.remove(b);
            }
            s.send(new Packet.Out(49).u8(ok ? 1 : 0).u8(2));
        } else if (kind == 1 && slots) {
            byte[] rec = item(bag.get(b).id);
            if (rec != null) {
                byte[] affix = bag.get(a).affix;
                int i = rec[10] < 3 ? 0 : 2;
                affix[i] = rec[10];
                affix[i + 1]++;
            }
            r.money = Math.max(0, r.money - bag.get(b).count * 1000);
            bag.remove(b);
        }
    }

    /** The 27-byte record of an item in the game's item.dat (on the classpath), or null. */
    static byte[] item(int id) {
        return record("/res/dat/item.dat", 27, id);
    }

    /** Record id (from 1) of a game data file that starts with a 2-byte count, or null. */
    static byte[] record(String file, int size, int id) {
        InputStream in = Services.class.getResourceAsStream(file);
        if (in == null || id < 1) {
            return null;
        }
        try {
            byte[] rec = new byte[size];
            long skip = (id - 1) * (long) size + 2;
            while (skip > 0) {
                long k = in.skip(skip);
                if (k <= 0) {
                    return null;
                }
                skip -= k;
            }
            readFully(in, rec);
            return rec;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** What Player.giveItem gives one of: an equipment item (category below 12) at its full durability, else 1. */
    static int giveAmount(byte[] rec) {
        return rec != null && rec[2] < 12 ? rec[9] & 0xff : 1;
    }

    /** The item's value (bytes 5-6), its shop price. */
    static int value(byte[] rec) {
        return rec[5] & 0xff | (rec[6] & 0xff) << 8;
    }

    /** The bot sends one of the first thing it holds to the player (asked for in private chat). */
    boolean botDelivers(Role r) {
        List<Role.Item> stock = server.bot.stock;
        if (stock.isEmpty()) {
            return false;
        }
        Role.Item it = stock.get(0);
        deliveries.add(new Delivery(nextDelivery++, Bot.ID, Bot.NAME, r.id, new Role.Item(it.id, 1, it.affix)));
        if (--it.count <= 0) {
            stock.remove(0);
        }
        return true;
    }

    /**
     * One work cycle (39), applied as FarmScreen applies it: compose (1) uses up the materials of
     * the recipe (synth.dat) and makes the item asked for, an equipment item (category below 12)
     * with its full durability; plant (3) takes the seed and yields 8 of it; gathering (2) finds
     * the next material of that work in collect.dat the role's life skill allows; reading (4) and
     * training (5) succeed.
     */
    private void work(Session s, int mode, int workType, int id) {
        Role r = s.role;
        int result = id;
        if (mode == 2) {
            result = gather(r, workType);
        }
        if (mode == 2 && result == 0) {
            s.send(new Packet.Out(39).u8(0));
            return;
        }
        if (mode == 1) {
            materials(r, workType, id);
        } else if (mode == 3) {
            r.takeItem(id, 1);
        }
        int n = mode == 3 ? 8 : mode == 1 ? giveAmount(item(result)) : 1;
        if (mode <= 3) {
            r.addItem(result, n, new byte[4]);
        }
        s.send(new Packet.Out(39).u8(1).i16(result));
    }

    /** Takes the materials of the recipe of that synth.dat type that makes the item. */
    private void materials(Role r, int type, int itemId) {
        InputStream in = Services.class.getResourceAsStream("/res/dat/synth.dat");
        if (in == null || type < 1 || type > 16) {
            return;
        }
        try {
            // 16 recipe counts, then recipes of 15 bytes: item, level, 4 × (material, count)
            byte[] head = new byte[16];
            readFully(in, head);
            int from = 0;
            for (int t = 1; t < type; t++) {
                from += head[t - 1] * 15;
            }
            byte[] rows = new byte[from + Math.max(0, head[type - 1]) * 15];
            readFully(in, rows);
            for (int i = from; i < rows.length; i += 15) {
                if ((short) (rows[i] & 0xff | rows[i + 1] << 8) == itemId) {
                    for (int j = i + 3; j < i + 15; j += 3) {
                        r.discard((short) (rows[j] & 0xff | rows[j + 1] << 8), rows[j + 2]);
                    }
                    return;
                }
            }
        } catch (IOException e) {
            // no recipe, nothing taken
        } finally {
            close(in);
        }
    }

    private int gather(Role r, int workType) {
        List<Integer> found = new ArrayList<Integer>();
        InputStream in = Services.class.getResourceAsStream("/res/dat/collect.dat");
        if (in == null || workType < 1 || workType > 3) {
            return 0;
        }
        try {
            byte[] head = new byte[3];
            readFully(in, head);
            for (int a = 1; a <= 3; a++) {
                byte[] rows = new byte[Math.max(0, head[a - 1]) * 4];
                readFully(in, rows);
                for (int i = 0; a == workType && i < rows.length; i += 4) {
                    int item = (short) (rows[i] & 0xff | rows[i + 1] << 8);
                    int level = rows[i + 2];
                    if (level <= r.lifeLevel[workType - 1]) {
                        found.add(item);
                    }
                }
            }
        } catch (IOException e) {
            return 0;
        } finally {
            close(in);
        }
        if (found.isEmpty()) {
            return 0;
        }
        r.gathered++;
        return found.get(r.gathered % found.size());
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int k = in.read(b, n, b.length - n);
            if (k < 0) {
                throw new IOException("short file");
            }
            n += k;
        }
    }

    /** 51: the game world's date (a real hour is a day there), the real date, the time online. */
    private void time(Session s) {
        long hours = (System.currentTimeMillis() - epoch) / 3600000L;
        long days = hours;
        int gameYear = (int) (1 + days / 360), gameMonth = (int) (1 + days / 30 % 12), gameDay = (int) (1 + days % 30);
        int gameHour = (int) ((System.currentTimeMillis() - epoch) / 150000L % 24);
        Calendar now = Calendar.getInstance();
        Role r = s.role;
        int minutes = (int) ((r.onlineMillis + System.currentTimeMillis() - s.since) / 60000L);
        s.send(new Packet.Out(51).u8(gameYear).u8(gameMonth).u8(gameDay).u8(gameHour)
                .i16(now.get(Calendar.YEAR)).u8(now.get(Calendar.MONTH)).u8(now.get(Calendar.DAY_OF_MONTH))
                .u8(now.get(Calendar.HOUR_OF_DAY)).u8(now.get(Calendar.MINUTE)).i32(minutes));
    }

    /** The server NPC (67): a page about where the player stands and who is about, then the end. */
    private void npc(Session s) {
        Role r = s.role;
        if (s.npcPage == 0) {
            s.npcPage = 1;
            int here = 0;
            for (Session o : server.inGame()) {
                if (o != s && o.role.map == r.map) {
                    here++;
                }
            }
            s.send(new Packet.Out(67).u8(1).str("江湖消息").str(r.name + "，此地还有" + (here + 1) + "位江湖中人，"
                    + Bot.NAME + "就在你身边。在线的共有" + server.inGame().size() + "人。"));
        } else {
            s.npcPage = 0;
            s.send(new Packet.Out(67).u8(0));
        }
    }
}
