/*
 * Walks the front end by key presses from the start menu: help pages, registration, login, role
 * creation and selection, exit and loss of connection. Screens are told apart by state() numbers
 * and errors by errorIndex. Seed puts accounts and roles on the server and reports sessions,
 * accounts and roles, which lets refused input be checked as never having reached it. register()
 * types the three fields and submits; refused() then waits for error 1, checks the screen stayed
 * put with no session opened, and clears the error with FIRE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.Seed;

/** The front end's jobs (issue 7): main menu, info screens, register, login, roles, leaving. */
public class FrontEndTest extends Harness {

    /** Register screen: fills name, password and confirmation, then submits (row 3). */
    private void register(String name, String pwd, String confirm) {
        // FIRE opens the name row, where the cursor starts, and each DOWN, FIRE opens the next
        // row, so the last DOWN, FIRE lands on the submit row 3.
        press(FIRE);
        type(name);
        press(DOWN, FIRE);
        type(pwd);
        press(DOWN, FIRE);
        type(confirm);
        press(DOWN, FIRE);
    }

    private int error() {
        // 0 means no error is shown; each other number is the one a test awaits for its case.
        return (Integer) get("errorIndex");
    }

    private Object slot(int i) {
        return ((Object[]) get("heroSlots"))[i];
    }

    private void awaitError(final int e) {
        await("error " + e + " (now " + error() + ")", () -> error() == e);
    }

    /** Input that must be refused locally: the error shows and nothing reaches the server. */
    private void refused(int state) {
        awaitError(1);
        stays("nothing sent", () -> state() == state && Seed.sessions(server) == 0);
        // The error must be cleared before the next keys, or they would go to the error box.
        press(FIRE);
        awaitError(0);
    }

    @Test
    public void startOpensMenuAndArrowsMove() {
        assertEquals(1, state());
        // The screen is 240 by 320.
        assertEquals(240, current().getWidth());
        assertEquals(320, current().getHeight());
        // Any pixel that is not white shows that the menu was drawn.
        assertTrue("the menu shows", Arrays.stream(screen()).anyMatch(p -> (p & 0xffffff) != 0xffffff));
        // DOWN, DOWN, UP ends on index 1.
        press(DOWN, DOWN, UP);
        assertEquals(1, (int) get("menuIndex"));
        // From 1, two UP presses pass 0 and wrap to 5, the last of the six rows.
        press(UP, UP);
        assertEquals(5, (int) get("menuIndex"));
    }

    @Test
    public void helpAboutAndWebInfoOpenAndReturn() {
        menu(3);
        awaitState(2);
        assertEquals(1, (int) get("pageIndex"));
        // Two RIGHT presses from page 1 stop at page 2, and two LEFT presses stop at page 1: the
        // pages do not wrap.
        press(RIGHT, RIGHT);
        assertEquals(2, (int) get("pageIndex"));
        press(LEFT, LEFT);
        assertEquals(1, (int) get("pageIndex"));
        press(SOFT_RIGHT);
        awaitState(1);
        press(DOWN, FIRE);
        awaitState(3);
        press(FIRE);
        awaitState(1);
        // From row 4 the cursor goes up two rows to 2, which opens state 30.
        press(UP, UP, FIRE);
        awaitState(30);
        press(SOFT_RIGHT);
        awaitState(1);
    }

    @Test
    public void registerRefusesBadInput() {
        menu(1);
        awaitState(4);
        // Submitting empty fields is the first refused case.
        press(DOWN, DOWN, DOWN, FIRE);
        refused(4);
        // UP three times brings the cursor from the submit row back to the name row before the
        // next try.
        press(UP, UP, UP);
        // Refused: a three-letter name, then a name with an underscore, then a confirmation unlike
        // the password; none reaches the server.
        register("abc", "pass1", "pass1");
        refused(4);
        press(UP, UP, UP);
        register("hero_1", "pass1", "pass1");
        refused(4);
        press(UP, UP, UP);
        register("hero1", "pass1", "pass2");
        refused(4);
        assertFalse(Seed.hasAccount(server, "hero1"));
    }

    @Test
    public void registerNewNameThenRoleSelect() {
        // An earlier login and logout come first, so registration starts from a menu after a
        // session has been opened and closed.
        Seed.account(server, "user1", "pass1", "Alpha1");
        menu(0);
        login("user1", "pass1");
        awaitState(10);
        press(SOFT_RIGHT);
        awaitState(1);
        menu(1);
        register("hero1", "pass1", "pass1");
        // After registering, state 95 holds the new name and password filled in, and FIRE logs in
        // with them.
        awaitState(95);
        assertTrue(Seed.hasAccount(server, "hero1"));
        assertEquals("hero1", get("nameInput"));
        assertEquals("pass1", get("pwdInput"));
        press(FIRE);
        awaitState(10);
        // A new account has no roles, so all three slots have roleId 0.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, (int) get(slot(i), "roleId"));
        }
    }

    @Test
    public void registerTakenNameShowsError() {
        // An account with no role, so only the name is taken.
        Seed.account(server, "hero1", "other");
        menu(1);
        register("hero1", "pass1", "pass1");
        awaitError(2);
        assertEquals(4, state());
    }

    @Test
    public void loginRefusesBadInputAndWrongPassword() {
        Seed.account(server, "user1", "pass1");
        menu(0);
        awaitState(5);
        press(DOWN, DOWN, DOWN, FIRE);
        refused(5);
        press(UP, UP, UP);
        login("user1", "");
        refused(5);
        press(UP, UP, UP);
        login("user1", "wrong1");
        // A wrong password is the one case that reaches the server and comes back as error 3.
        awaitError(3);
        assertEquals(5, state());
    }

    @Test
    public void loginShowsRolesAndIsRememberedAtNextStart() throws Exception {
        // Returns the role ids; the second role should fill slot 1, and slot 2 stays empty.
        int[] ids = Seed.account(server, "user1", "pass1", "Alpha1", "Beta2");
        menu(0);
        login("user1", "pass1");
        awaitState(10);
        assertEquals("Alpha1", get(slot(0), "name"));
        assertEquals(ids[1], (int) get(slot(1), "roleId"));
        assertEquals(0, (int) get(slot(2), "roleId"));
        restart();
        // After restart() the login form is filled in from the stored account, so DOWN three times
        // and FIRE submits it unchanged.
        press(FIRE);
        awaitState(5);
        press(DOWN, DOWN, DOWN, FIRE);
        awaitState(10);
        assertEquals("Beta2", get(slot(1), "name"));
    }

    @Test
    public void loginWithSaveOffIsNotRemembered() throws Exception {
        Seed.account(server, "user1", "pass1", "Alpha1");
        menu(0);
        // DOWN, DOWN, FIRE switches off remembering on row 2, and UP, UP returns to the name row.
        press(DOWN, DOWN, FIRE, UP, UP);
        assertFalse((Boolean) get("rememberAccount"));
        login("user1", "pass1");
        awaitState(10);
        restart();
        assertEquals("", get(get("mailStore"), "account"));
    }

    @Test
    public void publicLoginReachesRoleSelect() {
        menu(0);
        // This path needs no seeded account.
        press(DOWN, DOWN, RIGHT, FIRE);
        awaitState(10);
    }

    @Test
    public void createRoleRefusesBadNameAndDateThenShowsRole() {
        Seed.account(server, "user1", "pass1");
        menu(0);
        login("user1", "pass1");
        awaitState(10);
        // RIGHT moves to the empty slot 1, whose FIRE opens role creation.
        press(RIGHT, FIRE);
        awaitState(6);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // A missing name is refused silently: no error, no role at the server.
        stays("no name not sent", () -> state() == 6 && error() == 0 && Seed.roles(server) == 0);
        press(UP, UP, UP, UP, UP, FIRE);
        type("abc");
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        stays("short name not sent", () -> state() == 6 && error() == 0 && Seed.roles(server) == 0);
        press(UP, UP, UP, UP, UP, FIRE);
        type("Hero01");
        // These presses set the choices that leave isBoy false and open the month field, where 13
        // is tried first.
        press(DOWN, RIGHT, FIRE, DOWN, LEFT, FIRE);
        type("13");
        press(DOWN, DOWN, DOWN, FIRE);
        stays("month 13 not sent", () -> state() == 6 && error() == 0 && Seed.roles(server) == 0);
        press(UP, UP, UP, FIRE);
        type("12");
        press(RIGHT, FIRE);
        type("30");
        press(DOWN, RIGHT, DOWN, RIGHT, DOWN, FIRE);
        awaitState(10);
        assertEquals("Hero01", get(slot(1), "name"));
        assertFalse((Boolean) get(slot(1), "isBoy"));
        assertEquals(1, Seed.roles(server));
        assertTrue((int) get(slot(1), "roleId") > 0);
    }

    @Test
    public void roleSelectMovesAndEntersGame() {
        Seed.account(server, "user1", "pass1", "Alpha1", "Beta2");
        menu(0);
        login("user1", "pass1");
        awaitState(10);
        // RIGHT, RIGHT, LEFT ends on slot 1, the role Beta2.
        press(RIGHT, RIGHT, LEFT);
        assertEquals(1, (int) get("menuIndex"));
        press(FIRE);
        awaitState(25);
        await("the loading screen", () -> (Boolean) get(game(), "isLoading"));
        awaitGame();
        assertEquals("Beta2", get(get(game(), "player"), "name"));
    }

    @Test
    public void rightSoftKeyLeavesRoleSelect() {
        menu(0);
        press(DOWN, DOWN, RIGHT, FIRE);
        awaitState(10);
        press(SOFT_RIGHT);
        awaitState(1);
        // Leaving role select must also close the connection.
        await("the connection closes", () -> Seed.sessions(server) == 0);
    }

    @Test
    public void exitEndsTheMidlet() {
        menu(5);
        await("the MIDlet ends", this::ended);
    }

    @Test
    public void noServerShowsCannotConnect() {
        // With no server, the login ends in error 7 and a return to the main menu.
        server.stop();
        menu(0);
        login("user1", "pass1");
        awaitError(7);
        assertEquals(1, state());
    }

    @Test
    public void droppedConnectionShowsNetworkErrorAndMenu() {
        menu(0);
        press(DOWN, DOWN, RIGHT, FIRE);
        awaitState(10);
        // Stopping the server while logged in gives error 8 and the main menu.
        server.stop();
        awaitError(8);
        awaitState(1);
    }
}
