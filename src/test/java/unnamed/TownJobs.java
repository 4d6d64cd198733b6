package unnamed;

import server.Seed;

/**
 * Shared steps of the town-service and menu job tests (issues 10, 11, 15): a seeded role enters
 * town 长安, picks a place and one of its services (cevt1.dat), or opens the main menu.
 */
public abstract class TownJobs extends Harness {
    /** The services of town 长安: {grid row, grid column, entry} (resources: town.dat, cevt1.dat). */
    static final int[] BUY = {0, 0, 0}, SELL = {0, 0, 1}, REPAIR = {0, 0, 2}, COMPOSE = {0, 2, 0},
            GEM_COMBINE = {0, 2, 1}, AFFIX = {0, 2, 2}, DEPOSIT = {1, 0, 0}, WITHDRAW = {1, 0, 1},
            REMIT = {1, 0, 2}, STORE_IN = {1, 1, 0}, STORE_OUT = {1, 1, 1}, SEND = {1, 1, 2},
            DELIVERIES = {1, 1, 3}, TEACHER = {1, 3, 0}, LEARN = {1, 3, 1}, PLANT = {3, 0, 0},
            GATHER = {3, 2, 0};

    protected Object player() {
        return get(game(), "player");
    }

    /** Calls a method of a game object by name with int arguments. */
    protected static Object invoke(Object o, String method, int... args) {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                Object[] a = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    a[i] = args[i];
                }
                try {
                    // a method handle, as Method.invoke's generated accessors can't load beside the MIDlet's classes
                    m.setAccessible(true);
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(a);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** An int-like field of the GameScreen. */
    protected int gs(String field) {
        return ((Number) get(game(), field)).intValue();
    }

    /** An int-like field of the Player. */
    protected int pl(String field) {
        return ((Number) get(player(), field)).intValue();
    }

    /** The message box text (GameScreen.setMessageText), while a message is up. */
    protected String message() {
        return gs("dialogState") == 0 ? null : (String) get(game(), "messageText");
    }

    /** Waits for the message and closes it with OK. */
    protected void expectMessage(final String text) {
        await("message " + text + " (now " + message() + ")", () -> text.equals(message()));
        press(FIRE);
        await("message closed", () -> gs("dialogState") == 0);
    }

    /** The account holding a role (accounts are letters and digits). */
    private static String account(String role) {
        return "user" + Integer.toHexString(role.hashCode());
    }

    /** Makes the account and role, for seeding before enter(role). */
    protected void seed(String role) {
        Seed.account(server, account(role), "pass1", role);
    }

    /** Logs in with a seeded role and waits in town 长安, as Harness.enterGame does. */
    protected void enter(String role) {
        menu(0);
        login(account(role), "pass1");
        awaitState(10);
        press(FIRE);
        awaitState(25);
        awaitLong("the game loads", 30000, () -> game() != null && gs("mode") == 2 && gs("closeStep") == 0);
        town();
    }

    /** As await, for what takes longer than its 10 s (loading, work cycles) on a busy machine. */
    protected static void awaitLong(String what, long ms, Cond cond) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.test()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            sleep(50);
        }
        await(what, cond);
    }

    /** Waits in town 长安's place grid (from a place's list, back goes there). */
    protected void town() {
        await("town (mode " + gs("mode") + "/" + gs("subState") + ")", () -> gs("mode") == 2 && gs("subState") % 2 == 1);
        if (gs("subState") == 3) {
            press(SOFT_RIGHT);
        }
        // the place panel's first frame sets activeGroup, which the place list draws from
        await("town's places", () -> gs("subState") == 1 && gs("activeGroup") != 0);
    }

    /** In town: a place of the grid, then a service of its list; the script opens it (mode 5). */
    protected void service(int[] at) {
        town();
        while (gs("cityRow") != at[0]) {
            press(gs("cityRow") < at[0] ? DOWN : UP);
        }
        repeat(LEFT, gs("cellIndex"));
        repeat(RIGHT, at[1]);
        press(FIRE);
        await("place list", () -> gs("subState") == 3);
        repeat(DOWN, at[2]);
        press(FIRE);
        await("service", () -> gs("mode") == 5);
    }

    /** The script op on screen (EventScript.opType). */
    protected int op() {
        return ((Number) get(get(game(), "activeMenu"), "opType")).intValue();
    }

    /** Town: left soft opens the main menu; RIGHT to entry n (0..6), OK. */
    protected void mainMenu(int n) {
        town();
        press(SOFT_LEFT);
        await("main menu", () -> gs("subState") == 4);
        repeat(RIGHT, n);
        press(FIRE);
    }
}
