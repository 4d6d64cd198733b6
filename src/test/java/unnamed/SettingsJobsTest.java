/*
 * Exercises the settings screen, the time panel, role deletion, going back to the title, quitting,
 * the heartbeat and the entry notice. Each test first enters a fresh role with enterGame. The
 * helpers move through menus by key presses and read the client's mode, subState and menuState by
 * reflection. Where a choice must reach the server, the tests read the server's role object
 * through role(...).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 16: settings, time, role deletion, leaving, the heartbeat and system notices. */
public class SettingsJobsTest extends FieldJobs {

    private int mode() {
        return (Integer) get(game(), "mode");
    }

    private int sub() {
        return (Integer) get(game(), "subState");
    }

    /** In town: left soft opens the main menu, LEFT wraps from entry 0 to entry 6, OK opens it. */
    private void openMainMenuEntry(int entry) {
        // Entry 4 or 2 of the sub-state counts as the main menu being open.
        press(SOFT_LEFT);
        await("the main menu", () -> sub() == 4 || sub() == 2);
        // Seven entries wrap around. Going left is shorter for the upper ones: entry 6 takes one
        // LEFT and entry 5 takes two.
        if (entry > 3) {
            repeat(LEFT, 7 - entry);
        } else {
            repeat(RIGHT, entry);
        }
        press(FIRE);
    }

    private void openSettings() {
        openMainMenuEntry(6);
        await("the settings", () -> mode() == 3 && sub() == 8);
    }

    /** Order menu (main menu 5), system tab (3), cell n. */
    private void orderCell(int n) {
        openMainMenuEntry(5);
        await("the order menu", () -> mode() == 3 && sub() == 5);
        // Three steps right is the system tab; n more steps right is the cell.
        repeat(RIGHT, 3);
        press(FIRE);
        repeat(RIGHT, n);
        press(FIRE);
    }

    /** The order menu's state, once the reply that set it has cleared the client's wait. */
    private int menuState() {
        // Gives -1 while a reply is still awaited. Without this, an await could pass on the
        // menuState left from before the request.
        return (Boolean) get(canvas, "waitingReply") ? -1 : (Integer) get(game(), "menuState");
    }

    private Object chat() {
        return get(game(), "messageBox");
    }

    /** The text of the chat's newest message. */
    private String lastLine() {
        // Indexes messageCount - 1, so it fails when the chat is empty.
        return (String) get(((Object[]) get(chat(), "messages"))[((Number) get(chat(), "messageCount")).intValue() - 1], "text");
    }

    @Test
    public void settingsToggleTradeAndDuelRequests() {
        enterGame("setting1");
        Object r = role("setting1");
        // Both options start on, so each first OK below switches them off.
        assertTrue((Boolean) get(player(), "autoBattle"));
        assertTrue((Boolean) get(player(), "autoHeal"));
        openSettings();
        // The second row switches autoBattle, and the server turns trade requests off with it. The
        // next row pairs autoHeal with duel requests in the same way.
        press(DOWN, FIRE);
        assertFalse((Boolean) get(player(), "autoBattle"));
        await("trade requests off on the server", () -> !(Boolean) get(r, "tradeOn"));
        press(DOWN, FIRE);
        assertFalse((Boolean) get(player(), "autoHeal"));
        await("duel requests off on the server", () -> !(Boolean) get(r, "duelOn"));
        press(FIRE);
        await("duel requests on again", () -> (Boolean) get(r, "duelOn") && (Boolean) get(player(), "autoHeal"));
        press(FIRE);
        await("and off", () -> !(Boolean) get(r, "duelOn"));
        // 继续游戏 returns to the main menu
        press(UP, UP, FIRE);
        await("back from the settings", () -> mode() == 2 && sub() == 4);
        press(SOFT_RIGHT);
        // with duel requests off the stand-in refuses to send this player a duel
        privateToBot("切磋");
        await("the bot's answer", () -> lastLine().contains("不接受切磋"));
        // For the whole wait, no invitation overlay may appear.
        stays("no duel invitation", () -> (Byte) get(game(), "activeOverlay") == 0);
    }

    @Test
    public void timeShowsTheServersDateAndOnlineMinutes() {
        enterGame("timeqry1");
        orderCell(5);
        await("the time panel", () -> menuState() == 4);
        Object clock = get(game(), "clock");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Compared with this machine's calendar, which holds because the server runs in the same
        // process. Calendar.MONTH counts from 0, hence the + 1.
        assertEquals(now.get(java.util.Calendar.YEAR), ((Number) get(clock, "endYear")).intValue());
        assertEquals(now.get(java.util.Calendar.MONTH) + 1, ((Number) get(clock, "endMonth")).intValue());
        // Nothing has been counted yet, since the role has only just entered.
        assertEquals(0, ((Number) get(clock, "onlineMinutes")).intValue());
        press(FIRE);
        await("the panel closes", () -> (Integer) get(game(), "menuState") == 0);
    }

    @Test
    public void deleteRoleCancelThenDelete() {
        enterGame("delrole1");
        orderCell(7);
        press(FIRE); // 确定
        await("deletion pending with a cancel offer", () -> menuState() == 2);
        // Confirming only marks the role as being deleted and offers a way to cancel.
        assertTrue((Boolean) get(role("delrole1"), "deleting"));
        press(FIRE); // 取消删除
        await("the deletion is cancelled", () -> !(Boolean) get(role("delrole1"), "deleting"));
        // ask, leave the offer, ask again: deleted at once
        press(FIRE, FIRE);
        await("asked", () -> menuState() == 2);
        // The offer is left without cancelling. The second ask removes the role at once, so the
        // server no longer finds it.
        press(DOWN, FIRE);
        press(FIRE, FIRE);
        await("the message", () -> menuState() == 3);
        assertEquals(null, role("delrole1"));
        press(FIRE);
        awaitState(1);
        menu(0);
        login("delrole1", "pass1");
        awaitState(10);
        // After logging in again, hero slot 0 holds role id 0.
        assertEquals(0, (int) (Integer) get(((Object[]) get("heroSlots"))[0], "roleId"));
    }

    @Test
    public void returnToTitleAndQuitFromTheSettings() throws Exception {
        enterGame("leaving1");
        openSettings();
        // Settings row 3 returns to the title and drops the game; row 4, used next, ends the
        // program.
        repeat(DOWN, 3);
        press(FIRE);
        awaitState(1);
        assertEquals(null, game());
        menu(0);
        login("leaving1", "pass1");
        awaitState(10);
        press(FIRE);
        awaitGame();
        openSettings();
        repeat(DOWN, 4);
        press(FIRE);
        await("the game ends", this::ended);
    }

    @Test
    public void heartbeatWhileLoggedInStopsAtTheTitleAndNoticesShow() {
        enterGame("hbeat001");
        // the stand-in's system notice (36) at entering is in the chat as a system line
        Object first = ((Object[]) get(chat(), "messages"))[0];
        assertEquals(0, ((Number) get(first, "channel")).intValue());
        assertTrue(((String) get(first, "text")).startsWith("欢迎hbeat001"));
        Object session = null;
        for (Object o : (java.util.List<?>) get(server, "sessions")) {
            if (get(o, "role") != null) {
                session = o;
            }
        }
        final Object s = session;
        // heartbeats is counted on the last session that has a role, the one for this player.
        final int before = (Integer) get(s, "heartbeats");
        // a minute goes by: one heartbeat, and the next only a minute later
        set(canvas, "lastHeartbeatTime", System.currentTimeMillis() - 61000);
        await("a heartbeat at the server", () -> (Integer) get(s, "heartbeats") == before + 1);
        stays("no second one at once", () -> (Integer) get(s, "heartbeats") == before + 1);
        openSettings();
        repeat(DOWN, 3);
        press(FIRE);
        awaitState(1);
        final long old = System.currentTimeMillis() - 61000;
        set(canvas, "lastHeartbeatTime", old);
        // The value can only stay as set if no heartbeat rewrites it while the title screen is
        // showing.
        stays("no heartbeat at the title", () -> (Long) get(canvas, "lastHeartbeatTime") == old);
    }
}
