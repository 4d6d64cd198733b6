package unnamed;

import java.lang.reflect.Field;
import java.util.Map;

import server.Seed;

/** Shared steps of the field and battle job tests (issues 8, 9, 16): town 长安, wild map 1, the chat to the bot. */
public abstract class FieldJobs extends Harness {

    static int num(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    int gs(String field) {
        return num(game(), field);
    }

    Object player() {
        return get(game(), "player");
    }

    int pl(String field) {
        return num(player(), field);
    }

    static void set(Object o, String field, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's record of the role called name. */
    Object role(String name) {
        for (Object r : ((Map<?, ?>) get(server, "roles")).values()) {
            if (name.equals(get(r, "name"))) {
                return r;
            }
        }
        return null;
    }

    /** How many of the item the bag holds. */
    int bagCount(int itemId) {
        Object[] items = get(player(), "items");
        int n = 0;
        for (int i = 0; i < pl("itemCount"); i++) {
            if (num(items[i], "itemId") == itemId) {
                n += num(items[i], "count");
            }
        }
        return n;
    }

    void awaitScene(final int mode, final int sub) {
        await("scene " + mode + "/" + sub, () -> gs("mode") == mode && gs("subState") == sub);
    }

    /** Town 长安 → row 4 离开 → confirm: wild map 1 at (14,7). */
    void leaveTown() {
        repeat(DOWN, 4);
        press(FIRE);
        awaitScene(2, 2);
        press(FIRE);
        awaitScene(1, 1);
    }

    /**
     * Keys on the wild map. The field reports the walk (22) on the frame its 5 s / 8 step window
     * closes and takes no key on that frame, so each key waits for a fresh window.
     */
    void wild(int... keys) {
        for (int key : keys) {
            final long t = (Long) get(game(), "lastTickMillis");
            if (gs("mode") == 1 && gs("subState") == 1
                    && (t == 0 || gs("stepCount") >= 8 || System.currentTimeMillis() - t > 4000)) {
                await("the walk report", () -> (Long) get(game(), "lastTickMillis") != t);
            }
            press(key);
        }
    }

    /** One step; waits until the walk animation is over. */
    void step(int key) {
        wild(key);
        await("the step ends", () -> pl("stepDirection") == 0);
    }

    /** Pages through a script with OK until the game is back in that mode. */
    void pagesUntil(final int mode) {
        for (int i = 0; i < 8 && gs("mode") != mode; i++) {
            press(FIRE);
        }
        await("mode " + mode, () -> gs("mode") == mode);
    }

    /** An account with one role of that name at the stand-in; returns the role to set up before entering. */
    Object seedRole(String name) {
        Seed.account(server, name, "pass1", name);
        return role(name);
    }

    /** Logs in with the seeded account and enters the game with its role. */
    void loginAndEnter(String name) {
        menu(0);
        login(name, "pass1");
        awaitState(10);
        press(FIRE);
        awaitGame();
    }

    /**
     * Chat (main menu 0) → compose → private channel → target by name 陪练 → send text (form 19),
     * then closes the main menu the chat returns to.
     */
    void privateToBot(String text) {
        wild(SOFT_LEFT);
        press(FIRE, FIRE, FIRE);
        final Object chat = get(game(), "messageBox");
        while (num(chat, "selectedChannel") != 3) {
            press(RIGHT);
        }
        press(DOWN, RIGHT, FIRE, RIGHT, FIRE, FIRE);
        type("陪练");
        await("the bot as target", () -> num(chat, "chatTargetId") == 1000);
        press(DOWN, FIRE);
        type(text);
        await("the main menu", () -> gs("mode") != 3);
        press(SOFT_RIGHT);
        await("the field", () -> gs("subState") == 1);
    }

    /** Calls a method of a game object by name . */
    static Object invoke(Object o, String method, Object... args) {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }
}
