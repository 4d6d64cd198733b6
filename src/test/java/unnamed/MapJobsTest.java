package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Seed;

/** Issue 8: loading, town, wild map 1, NPC and tile scripts, the main and exit menus, the bot nearby. */
public class MapJobsTest extends FieldJobs {

    @Test
    public void enteringLoadsAndLandsWhereTheRoleInfoSays() {
        int id = Seed.account(server, "wild0001", "pass1", "wild0001")[0];
        Object r = role("wild0001");
        set(r, "map", 1);
        set(r, "x", 20);
        set(r, "y", 9);
        // the last level: the experience bar has no next level to measure against
        set(r, "totalExp", 23040000);
        menu(0);
        login("wild0001", "pass1");
        awaitState(10);
        press(FIRE);
        awaitGame();
        assertEquals(80, pl("level"));
        final int f = frame();
        await("the map is drawn", () -> frame() > f + 2);
        assertEquals(1, gs("mode"));
        assertEquals(1, pl("currentMapId"));
        assertEquals(20, pl("tileX"));
        assertEquals(9, pl("tileY"));
        assertNotNull(get(game(), "map"));
        assertNotNull(get(game(), "enemies"));
        assertEquals(id, pl("roleId"));
    }

    @Test
    public void townPlacesRunTheirScriptsAndOpenTheSectAndTheGuildPlace() {
        enterGame("town0001");
        assertEquals(2, gs("mode"));
        assertEquals(101, pl("currentMapId"));
        press(RIGHT);
        assertEquals(1, gs("cellIndex"));
        press(DOWN, RIGHT, RIGHT);
        assertEquals(1, gs("cityRow"));
        assertEquals(2, gs("cellIndex"));
        // 客栈: talk (code 24) runs cevt1.dat: fame +10 (sent as 23), a page, back to the town
        int fame = pl("fame");
        press(FIRE);
        awaitScene(2, 3);
        press(FIRE);
        await("the script", () -> gs("mode") == 5);
        assertEquals(fame + 10, pl("fame"));
        await("the fame at the server", () -> num(role("town0001"), "fame") == fame + 10);
        pagesUntil(2);
        // 帮派总部 (row 2): the guild hall (59) without a guild only tells so, nothing is sent
        press(SOFT_RIGHT);
        awaitScene(2, 1);
        press(DOWN, FIRE);
        awaitScene(2, 3);
        press(FIRE);
        await("the message", () -> "你还未加入任何帮派".equals(get(game(), "messageText")) && gs("dialogState") == 1);
        assertFalse((Boolean) get(canvas, "waitingReply"));
        press(FIRE, SOFT_RIGHT);
        awaitScene(2, 1);
        // 武馆 (row 1, last cell): the third entry opens the sect screen
        press(UP, RIGHT, RIGHT, RIGHT, FIRE);
        awaitScene(2, 3);
        press(DOWN, DOWN, FIRE);
        await("the sect screen", () -> gs("mode") == 6 && pl("currentMapId") == 111);
        awaitScene(6, 1);
    }

    @Test
    public void wildMapWalkSyncWarpWorldMapNamesAndMinimap() {
        enterGame("walk0001");
        final Object r = role("walk0001");
        leaveTown();
        assertEquals(1, pl("currentMapId"));
        assertEquals(14, pl("tileX"));
        assertEquals(7, pl("tileY"));
        await("map 1 at the server", () -> num(r, "map") == 1);
        Object map = get(game(), "map");
        int cam = num(map, "cameraX");
        for (int i = 0; i < 8; i++) {
            step(RIGHT);
        }
        assertEquals(22, pl("tileX"));
        assertTrue("the view follows", num(map, "cameraX") > cam);
        // every 8 steps (or 5 s) the walk goes to the server (22)
        step(DOWN);
        await("the walk at the server", () -> num(r, "x") == 22);
        // the minimap's green cross is at the player's cell
        int[] px = screen();
        int x = 240 - num(map, "mapWidth") - 1 + pl("tileX");
        int y = pl("tileY") + 13;
        assertEquals(0x00ff00, px[y * 240 + x] & 0xffffff);
        // key 3 hides the minimap, key 7 steps the name display (all, names only, none)
        wild('3');
        assertFalse((Boolean) get(game(), "minimapShown"));
        wild('3', '7');
        assertEquals(1, gs("nameDisplay"));
        wild('7', '7');
        assertEquals(0, gs("nameDisplay"));
        // key 9: the world map on the region of map 1; UP moves to its upper neighbour; back returns
        wild('9');
        awaitScene(7, 0);
        Object[] regions = get(game(), "hitRegions");
        assertEquals(1, num(regions[gs("selectedIndex")], "id"));
        press(UP);
        assertEquals(3, num(regions[gs("selectedIndex")], "id"));
        press(SOFT_RIGHT);
        awaitScene(1, 1);
        // walking off the east edge (29,7 to the right) warps back to town 101
        step(UP);
        for (int i = pl("tileX"); i < 29; i++) {
            step(RIGHT);
        }
        wild(RIGHT);
        await("back in town", () -> gs("mode") == 2 && pl("currentMapId") == 101);
    }

    @Test
    public void npcScriptPagesChoiceItemFlagAndTileTrigger() {
        enterGame("npc00001");
        leaveTown();
        // the NPC 老村长 stands at (14,5): one step up, face it, OK
        step(UP);
        wild(FIRE);
        await("the NPC's script", () -> gs("mode") == 5);
        press(FIRE, FIRE);
        // the choice: 我想要些伤药 (first) gives two 金疮药 and sets state 1
        await("the choice", () -> num(get(game(), "activeMenu"), "opType") == 9);
        press(FIRE);
        pagesUntil(1);
        assertEquals(2, bagCount(3));
        assertTrue((Boolean) invoke(game(), "containsState", 1));
        await("the state at the server (24)", () -> {
            short[] states = ((java.util.Map<Integer, short[]>) get(role("npc00001"), "signs")).get(1);
            return states != null && states.length == 1 && states[0] == 1;
        });
        await("the items at the server", () -> ((java.util.List<?>) get(role("npc00001"), "bag")).size() == 1);
        // again, the second answer: no items
        wild(FIRE);
        press(FIRE, FIRE);
        await("the choice", () -> num(get(game(), "activeMenu"), "opType") == 9);
        press(DOWN, FIRE);
        pagesUntil(1);
        assertEquals(2, bagCount(3));
        // the tile trigger at (15,7): stand on it, OK
        step(DOWN);
        step(RIGHT);
        wild(FIRE);
        await("the tile's script", () -> gs("mode") == 5);
        pagesUntil(1);
    }

    @Test
    public void mainMenuOpensEachEntryAndTheExitMenu() {
        enterGame("menu0001");
        leaveTown();
        // the seven entries: chat 3/7, status 3/1, items 3/2, quests 3/6, skills 3/4, orders 3/5, settings 3/8
        int[] subs = {7, 1, 2, 6, 4, 5, 8};
        for (int e = 0; e < 7; e++) {
            wild(SOFT_LEFT);
            awaitScene(1, 2);
            repeat(RIGHT, e);
            press(FIRE);
            final int sub = subs[e];
            await("entry " + e, () -> gs("mode") == 3 && gs("subState") == sub);
            press(SOFT_RIGHT);
            await("back from entry " + e, () -> gs("mode") == 1);
            if (gs("subState") == 2) {
                press(SOFT_RIGHT);
            }
            awaitScene(1, 1);
        }
        // exit menu: continue, then return to title
        wild(SOFT_RIGHT);
        awaitScene(1, 3);
        press(FIRE);
        awaitScene(1, 1);
        wild(SOFT_RIGHT);
        press(DOWN, FIRE, FIRE);
        awaitState(1);
        // and quit, after entering again
        menu(0);
        login("menu0001", "pass1");
        awaitState(10);
        press(FIRE);
        awaitGame();
        // back where the role was: the wild map
        assertEquals(1, pl("currentMapId"));
        wild(SOFT_RIGHT);
        press(DOWN, DOWN, FIRE, FIRE);
        await("the game ends", this::ended);
    }

    @Test
    public void theBotAppearsMovesAndLeaves() {
        enterGame("near0001");
        leaveTown();
        await("the bot on the map", () -> gs("actorCount") == 1);
        final Object bot = ((Object[]) get(game(), "actors"))[0];
        assertEquals(1000, num(bot, "id"));
        await("the bot's details", () -> "陪练".equals(get(bot, "name")));
        assertEquals(15, num(bot, "gridX"));
        // the player walks off; the bot follows
        for (int i = 0; i < 8; i++) {
            step(DOWN);
        }
        step(DOWN);
        await("the bot follows", () -> num(bot, "gridY") > 7);
        // 再见 in private chat: the bot leaves the map
        privateToBot("再见");
        await("the bot leaves", () -> gs("actorCount") == 0);
    }
}
