package server;

/** What an earlier session left in a role (money, goods, skills), and what the stand-in keeps of it. */
public final class JobSeed {
    private JobSeed() {
    }

    /** An int field of the role (money, savings, blood, title, ...). */
    public static void set(GameServer server, String role, String field, int value) throws Exception {
        synchronized (server) {
            Role.class.getDeclaredField(field).setInt(server.roleByName(role), value);
        }
    }

    public static int get(GameServer server, String role, String field) throws Exception {
        synchronized (server) {
            return Role.class.getDeclaredField(field).getInt(server.roleByName(role));
        }
    }

    /** A stack in the bag (stored false) or in item storage (stored true). */
    public static void item(GameServer server, String role, int itemId, int count, boolean stored) {
        synchronized (server) {
            Role r = server.roleByName(role);
            (stored ? r.storage : r.bag).add(new Role.Item(itemId, count, new byte[4]));
        }
    }

    /** The affix bytes (type, value, type, value) of a stack in the bag. */
    public static void affix(GameServer server, String role, int slot, int... affix) {
        synchronized (server) {
            for (int i = 0; i < affix.length; i++) {
                server.roleByName(role).bag.get(slot).affix[i] = (byte) affix[i];
            }
        }
    }

    /** One role has the other as a friend. */
    public static void friend(GameServer server, String role, String friend) {
        synchronized (server) {
            server.roleByName(role).friends.add(server.roleByName(friend).id);
        }
    }

    /** A delivery (托运) from one role to another, waiting to be accepted; returns its id. */
    public static int deliver(GameServer server, String from, String to, int itemId, int count) {
        synchronized (server) {
            Role f = server.roleByName(from);
            int id = 900 + server.services.deliveries.size();
            server.services.deliveries.add(new Services.Delivery(id, f.id, f.name, server.roleByName(to).id,
                    new Role.Item(itemId, count, new byte[4])));
            return id;
        }
    }

    /** Deliveries waiting for a role. */
    public static int deliveries(GameServer server, String to) {
        int n = 0;
        synchronized (server) {
            for (Services.Delivery d : server.services.deliveries) {
                n += d.to == server.roleByName(to).id ? 1 : 0;
            }
        }
        return n;
    }

    /** Learned skills (id, level) as a 27 reply carries them, with no hotkeys set. */
    public static void skills(GameServer server, String role, int... idLevel) {
        byte[] b = new byte[1 + idLevel.length * 3 + 12];
        b[0] = (byte) (idLevel.length / 2);
        for (int i = 0; i < idLevel.length; i += 2) {
            b[1 + i * 3] = (byte) idLevel[i];
            b[2 + i * 3] = (byte) idLevel[i + 1];
        }
        synchronized (server) {
            server.roleByName(role).skills = b;
        }
    }

    /** The role's kept skill list and hotkeys (28 / 55), as the 27 reply carries them. */
    public static byte[] skills(GameServer server, String role) {
        synchronized (server) {
            return server.roleByName(role).skills;
        }
    }

    /** Count of an item in the kept bag. */
    public static int count(GameServer server, String role, int itemId) {
        int n = 0;
        synchronized (server) {
            for (Role.Item it : server.roleByName(role).bag) {
                n += it.id == itemId ? it.count : 0;
            }
        }
        return n;
    }

    /** Progress flags of a kind as uploaded (24), replayed as 25 at login. */
    public static short[] signs(GameServer server, String role, int kind) {
        synchronized (server) {
            return server.roleByName(role).signs.get(kind);
        }
    }

    public static void signs(GameServer server, String role, int kind, short... ids) {
        synchronized (server) {
            server.roleByName(role).signs.put(kind, ids);
        }
    }
}
