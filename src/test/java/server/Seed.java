package server;

/** Puts accounts and roles into the stand-in server before a test, as if made by an earlier session. */
public final class Seed {
    private Seed() {
    }

    /** An account with a role of each given name in slots 0, 1, ...; returns the role ids. */
    public static int[] account(GameServer server, String name, String password, String... roles) {
        synchronized (server) {
            Account a = server.newAccount(name, password);
            int[] ids = new int[roles.length];
            for (int i = 0; i < roles.length; i++) {
                Role r = server.newRole(a);
                r.name = roles[i];
                r.month = r.day = r.avatar = r.style = 1;
                r.male = true;
                a.slots[i] = r;
                ids[i] = r.id;
            }
            return ids;
        }
    }

    public static boolean hasAccount(GameServer server, String name) {
        synchronized (server) {
            return server.accounts.containsKey(name);
        }
    }

    public static int roles(GameServer server) {
        synchronized (server) {
            return server.roles.size();
        }
    }

    /** Connections the server holds now. */
    public static int sessions(GameServer server) {
        synchronized (server) {
            return server.sessions.size();
        }
    }
}
