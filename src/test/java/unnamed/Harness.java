package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

import server.GameServer;
import server.Seed;

/**
 * Runs the real MIDlet in MicroEmulator's headless host on a 240x320 screen, against the stand-in
 * server started in-process on a free port. The game's classes come from target/classes through
 * the emulator's own MIDlet class loader, fresh for every start, so tests reach them by field and
 * method names only (see {@link #get}); keys go to the MainCanvas as the host calls them.
 */
public abstract class Harness {
    /** Key codes as the host sends them; MainCanvas.keyPressed maps them to its key bits. */
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long TIMEOUT = 30000;
    /** The build folder (surefire passes buildDir; parallel builds each use their own). */
    static final File BUILD = new File(System.getProperty("buildDir", "target")).getAbsoluteFile();
    /** Per test JVM, so that parallel test forks keep their own record stores and JAD. */
    static final String JVM = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    static final File HOME = new File(BUILD, "test-home-" + JVM);

    static {
        // MicroEmulator keeps its config and file record stores under user.home/.microemulator
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
        // the host logs every class it loads; keep its errors only
        Logger.removeAllAppenders();
        Logger.addAppender(e -> {
            if (e.getLevel() >= LoggingEvent.ERROR) {
                System.err.println("emulator: " + e.getMessage() + (e.getThrowable() != null ? " " + e.getThrowable() : ""));
            }
        });
    }

    protected GameServer server;
    protected MIDlet midlet;
    /** The MainCanvas: the MIDlet's `canvas`. */
    protected Object canvas;

    @Before
    public void startAll() throws Exception {
        server = new GameServer(0);
        server.start();
        wipe(HOME);
        launch(server.getPort());
    }

    @After
    public void stopAll() {
        quit();
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the game, its record stores kept from the last start, pointed at 127.0.0.1:port. */
    protected void launch(int port) throws IOException {
        HOME.mkdirs();
        File jad = new File(HOME, "game.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: game,,src.mainMidlet\nMIDlet-Name: game\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "Game-Server: socket://127.0.0.1:" + port + "\n");
        w.close();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                "--appclasspath", new File(BUILD, "classes").getPath(), "src.mainMidlet", "--propertiesjad", jad.getPath()});
        await("the MIDlet starts", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("src.mainMidlet") && get(m, "canvas") != null;
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        final int f = frame();
        await("the first frames", () -> frame() > f + 1);
    }

    /** Ends the game the way its own exit does (MainCanvas.stop) and waits until the MIDlet is gone. */
    protected void quit() {
        if (midlet == null) {
            return;
        }
        if (get(midlet, "canvas") != null) {
            call(canvas, "stop");
        }
        try {
            await("the MIDlet ends", this::ended);
        } catch (AssertionError e) {
            midlet.notifyDestroyed();
        }
        midlet = null;
    }

    /** Quits and starts the game again with the same record stores and server. */
    protected void restart() throws IOException {
        quit();
        launch(server.getPort());
    }

    protected boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Presses and releases each key on the MainCanvas (its keyPressed/keyReleased, as the host
     * calls them), each time waiting until a game frame has seen it, so none is lost.
     */
    protected void press(int... keys) {
        for (int key : keys) {
            final int f0 = frame();
            key("keyPressed", key);
            settle(() -> (Integer) get(canvas, "prevKeyBits") != 0 && frame() > f0);
            if (ended()) {
                return;
            }
            final int f1 = frame();
            key("keyReleased", key);
            settle(() -> (Integer) get(canvas, "prevKeyBits") == 0 && frame() >= f1 + 2);
        }
    }

    /**
     * Straight to the canvas rather than through the host's event queue, whose delivery can lag
     * a press and its release into one frame, and which hands the release of a key that opened an
     * InputForm to the form (the game would keep that key held). By method handle: Method.invoke
     * fails once reflection generates accessors for the MIDlet's class loader.
     */
    private void key(String method, int key) {
        try {
            MethodHandles.publicLookup().findVirtual(canvas.getClass(), method,
                    MethodType.methodType(void.class, int.class)).invoke(canvas, key);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key n times. */
    protected void repeat(int key, int n) {
        for (int i = 0; i < n; i++) {
            press(key);
        }
    }

    /** Waits for cond (frames slow down under load), at most TIMEOUT; not once the MIDlet has ended (Exit). */
    private void settle(Cond cond) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!test(cond) && !ended() && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** From the main menu's first row: moves down to row `row` and opens it with OK. */
    protected void menu(int row) {
        repeat(DOWN, row);
        press(FIRE);
    }

    /** Login screen: fills account and password, then submits (row 4). */
    protected void login(String name, String pwd) {
        press(FIRE);
        type(name);
        press(DOWN, FIRE);
        type(pwd);
        press(DOWN, DOWN, FIRE);
    }

    /** The GameScreen (MainCanvas.gameScreen); null outside the game. */
    protected Object game() {
        return get("gameScreen");
    }

    /**
     * A user whose account (password "pass1") already holds a role of that name logs in, enters
     * the game with it and waits until the game has loaded ({@link #awaitGame}). Letters and digits only: login takes no other account name.
     */
    protected void enterGame(String role) {
        Seed.account(server, role, "pass1", role);
        menu(0);
        login(role, "pass1");
        awaitState(10);
        press(FIRE);
        awaitGame();
    }

    /** Waits until the game has loaded and its scene takes input (GameScreen mode set, sub-state 1). */
    protected void awaitGame() {
        awaitState(25);
        await("the game loads", () -> game() != null && (Integer) get(game(), "mode") != 0 && (Integer) get(game(), "subState") == 1);
    }

    /** Types text into the form on screen (the game's InputForm) and confirms it with the form's OK command. */
    protected void type(String text) {
        await("an input form", () -> current() != canvas && get(current(), "inputField") != null);
        Displayable form = current();
        ((TextField) get(form, "inputField")).setString(text);
        display().commandAction((Command) get(form, "confirmCommand"), form);
        await("the canvas again", () -> current() == canvas);
        final int f = frame();
        await("two frames", () -> frame() >= f + 2);
    }

    /** The screen as the host shows it (the current screen's paint), row by row, 0xAARRGGBB. */
    protected int[] screen() {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** Writes the screen to screens/name.png in the build folder, for looking at a test's screen. */
    protected void saveScreen(String name) throws IOException {
        BufferedImage b = new BufferedImage(240, 320, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, 240, 320, screen(), 0, 240);
        new File(BUILD, "screens").mkdirs();
        ImageIO.write(b, "png", new File(BUILD, "screens/" + name + ".png"));
    }

    protected Displayable current() {
        return display().getCurrent();
    }

    protected DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** MainCanvas.screenState: 1 menu, 2 help, 3 about, 30 web info, 4 register, 5 login, 6 create role,
     *  10 role select, 12/14/16 connecting, 25 in game, 95 registered. */
    protected int state() {
        return ((Number) get(canvas, "screenState")).intValue();
    }

    protected void awaitState(final int s) {
        await("screen state " + s + " (now " + state() + ")", () -> state() == s);
    }

    protected int frame() {
        return (Integer) get(canvas, "frameCounter");
    }

    /** A field of the MainCanvas, by name. */
    protected <T> T get(String field) {
        return get(canvas, field);
    }

    /** A field of o (or of its superclasses) by name, private ones too. */
    @SuppressWarnings("unchecked")
    protected static <T> T get(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + field + " in " + o.getClass().getName());
    }

    /** Calls a method without arguments on o by name. */
    protected static Object call(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            return m.invoke(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected interface Cond {
        boolean test() throws Exception;
    }

    private static boolean test(Cond c) {
        try {
            return c.test();
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits until cond holds, failing after TIMEOUT with what was awaited. */
    protected static void await(String what, Cond cond) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!test(cond)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Stays a few frames and checks that cond still (or never) holds: for input that must do nothing. */
    protected void stays(String what, Cond cond) {
        final int f = frame();
        long end = System.currentTimeMillis() + 2000;
        while (frame() < f + 5 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertTrue(what, test(cond));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void wipe(File f) {
        File[] in = f.listFiles();
        if (in != null) {
            for (File c : in) {
                wipe(c);
            }
        }
        f.delete();
    }
}
