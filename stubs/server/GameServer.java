// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the game server on 127.0.0.1 (default port 5001), holding everything in memory:
 * accounts, roles, mail, friends, guilds, teams and one bot player. Point the client at it with
 * the app property Game-Server = socket://127.0.0.1:5001. Run it as
 * java -cp target/test-classes:target/classes server.GameServer [port]: the game's own data
 * (/res/dat/item.dat, collect.dat) on the classpath gives prices, stacks, the mall's goods and
 * gathering results. Tests start it in-process with new GameServer(port).start() (port 0 takes a
 * free one, see getPort()) and end it with stop().
 */
public final class GameServer {
    /** Where a new role starts: town 长安 (towns stand at 0,0). */
    static final int START_MAP = 101, START_X = 0, START_Y = 0;
    /** The client sends this version byte with 1, 2 and 3. */
    static final int VERSION = 90;
    /** -Dstandin.trace=true prints every frame's code as it comes in and goes out. */
    static final boolean TRACE = Boolean.getBoolean("standin.trace");

    private final int port;
    private ServerSocket listener;
    private Thread acceptor;
    final Timer timer = new Timer("stand-in timer", true);

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Account publicAccount = new Account(1, "", "");
    final Map<Integer, Role> roles = new LinkedHashMap<Integer, Role>();
    final List<Session> sessions = new ArrayList<Session>();
    private int nextAccountId = 2, nextRoleId = 1001;

    final Front front = new Front(this);
    final Social social = new Social(this);
    final Guilds guilds = new Guilds(this);
    final Teams teams = new Teams(this);
    final Bot bot = new Bot(this);
    final Services services = new Services(this);

    public GameServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        server.start();
        System.out.println("stand-in game server on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }

    public synchronized void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket s = listener.accept();
                        s.setTcpNoDelay(true);
                        Session session = new Session(GameServer.this, s);
                        synchronized (GameServer.this) {
                            sessions.add(session);
                        }
                        Thread t = new Thread(session, "stand-in session");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stand-in acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The bound port (useful when started on port 0). */
    public int getPort() {
        return listener != null ? listener.getLocalPort() : port;
    }

    public void stop() {
        timer.cancel();
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            // already closed
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
    }

    /** Runs later under the server's lock, e.g. the bot's answers. */
    void later(long millis, final Runnable r) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (GameServer.this) {
                        r.run();
                    }
                }
            }, millis);
        } catch (IllegalStateException e) {
            // stopped
        }
    }

    synchronized void handle(Session s, Packet.In in) {
        int code = in.code;
        if (TRACE) {
            System.out.println("stand-in <- " + code + " (" + in.length() + " bytes)" + (s.role != null ? " from " + s.role.id : ""));
        }
        if (code == 79) {
            s.lastHeartbeat = System.currentTimeMillis();
            s.heartbeats++;
        }
        if (s.role == null && code != 1 && code != 2 && code != 3 && code != 4 && code != 29) {
            if (s.account == null || code != 79) {
                System.out.println("stand-in: code " + code + " before a role is entered, ignored");
            }
            return;
        }
        try {
            dispatch(s, in);
        } catch (RuntimeException e) {
            // a fault here must not end the client's connection
            System.out.println("stand-in: code " + code + " failed: " + e);
            e.printStackTrace();
        }
    }

    private void dispatch(Session s, Packet.In in) {
        switch (in.code) {
            case 1: case 2: case 3: case 4: case 29:
            case 12: case 13: case 17: case 22: case 23: case 24: case 25: case 27: case 28: case 30:
            case 46: case 75: case 78: case 79:
            case 10: case 11: case 14: case 15: case 53: case 54: case 55: case 56: case 58: case 59:
            case 62: case 77: case 41: case 16: case 21:
                front.handle(s, in);
                return;
            case 5: case 6: case 7: case 18: case 19: case 33: case 37: case 60: case 61:
                social.handle(s, in);
                return;
            case 42: case 43: case 44: case 45: case 47: case 57: case 69: case 72:
                guilds.handle(s, in);
                return;
            case 48:
                teams.handle(s, in);
                return;
            case 20: case 38: case 63: case 64: case 65:
                bot.handle(s, in);
                return;
            case 8: case 9: case 39: case 40: case 49: case 50: case 51: case 52: case 67: case 76:
                services.handle(s, in);
                return;
            default:
                System.out.println("stand-in: unknown code " + in.code);
        }
    }

    synchronized void left(Session s) {
        sessions.remove(s);
        Role r = s.role;
        s.role = null;
        if (r != null) {
            front.leave(s, r);
        }
    }

    Account newAccount(String name, String password) {
        Account a = new Account(nextAccountId++, name, password);
        accounts.put(name, a);
        return a;
    }

    Role newRole(Account a) {
        Role r = new Role(nextRoleId++, a);
        roles.put(r.id, r);
        return r;
    }

    Role roleByName(String name) {
        for (Role r : roles.values()) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** The session playing the role, or null when the role is offline. */
    Session online(int roleId) {
        for (Session s : sessions) {
            if (s.role != null && s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    List<Session> inGame() {
        List<Session> l = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.role != null) {
                l.add(s);
            }
        }
        return l;
    }

    /** The level the client derives from total experience (Player.expTable: 40(n+1)²(n+11)). */
    static int level(int totalExp) {
        for (int n = 1; n < 80; n++) {
            if (totalExp < 40 * (n + 1) * (n + 1) * (n + 11)) {
                return n;
            }
        }
        return 80;
    }
}
