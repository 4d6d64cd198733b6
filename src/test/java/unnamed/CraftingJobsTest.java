/*
 * Drives the gathering, planting, crafting, gem and affix screens by key presses and checks the
 * client's fields against the role record held by the seeded server. Each test seeds ROLE through
 * JobSeed, enters the game and opens one town service. It then polls the game's composer object
 * through farm() and counts bag items through the player's own countItemById. Timed work phases
 * are awaited with awaitLong under the CYCLE bound. The settings test goes through restart(), so
 * its checks only pass if the switches are kept by the client between starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.JobSeed;

/** Issue 15: gathering, planting and crafting (FarmScreen, 39), their saved settings, gems (49). */
public class CraftingJobsTest extends TownJobs {
    /**
     * Used both as the account and as the role name in every JobSeed call and every enter().
     */
    private static final String ROLE = "甲三";
    /** One work cycle is 8 s (FarmScreen.PHASE_INTERVAL), a compose 4 s. */
    private static final long CYCLE = 20000;

    /**
     * Returns the game's composer field; the settings test expects it to be null once work has
     * stopped.
     */
    private Object farm() {
        return get(game(), "composer");
    }

    /**
     * Reads an int field of the open composer, so it only works while a job screen is up.
     */
    private int farm(String field) {
        return ((Number) get(farm(), field)).intValue();
    }

    private int have(int itemId) {
        return ((Number) invoke(player(), "countItemById", itemId)).intValue();
    }

    @Test
    public void gatheringCyclesFillTheBagAndRestWhenStaminaRunsOut() throws Exception {
        seed(ROLE);
        // With 20 on the server the role has 20 energy; each harvest costs 10, so the asserts
        // below see 10 after the first harvest and 0 after the second.
        JobSeed.set(server, ROLE, "currentHp", 20);
        // Covers the rest fee: 1000 - 100 leaves the 900 checked after resting.
        JobSeed.set(server, ROLE, "money", 1000);
        enter(ROLE);
        service(GATHER);
        // Mode 2 is what GATHER sets; planting expects 3 and crafting 1.
        assertEquals(2, farm("mode"));
        press(FIRE);
        // menuState 3 with busy set means a cycle is running, so the status line is on screen
        // before the pixel checks start.
        await("working", () -> farm("menuState") == 3 && (Boolean) get(farm(), "busy"));
        // the status line scrolls inside its box, x 10 to 230, not onto the frame past it (the
        // chat line covers the box's lower rows)
        for (int i = 0; i < 60; i++) {
            // Snapshot of the frame counter, so each of the 60 rounds inspects a newly drawn
            // frame.
            final int f = frame();
            await("a frame", () -> frame() > f);
            int[] px = screen();
            // Rows 294 to 304, columns 230 and 231 lie just right of the box, and y * 240 + x
            // indexes the 240-wide screen; a red + green + blue sum of 400 or more there means
            // bright text spilled out.
            for (int y = 294; y < 305; y++) {
                for (int x = 230; x < 232; x++) {
                    int c = px[y * 240 + x];
                    assertTrue("status text at x " + x, (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF) < 400);
                }
            }
        }
        awaitLong("first harvest (39)", CYCLE, () -> have(4) == 1);
        assertEquals(10, pl("currentEnergy"));
        awaitLong("second harvest", CYCLE, () -> have(4) == 2);
        // out of stamina with auto-rest on (the default): a rest, paid for, then work goes on
        assertEquals(0, pl("currentEnergy"));
        assertTrue((Boolean) get(farm(), "waiting"));
        // The server's count of item 4 must match the client's two harvests.
        assertEquals(2, JobSeed.count(server, ROLE, 4));
        awaitLong("rested", CYCLE, () -> pl("currentEnergy") > 0);
        assertEquals(900, pl("money"));
        // The client shows 900 at once, but the server's copy is awaited because its update can
        // arrive later.
        await("the rest's fee at the server (16)", () -> JobSeed.get(server, ROLE, "money") == 900);
        assertFalse((Boolean) get(farm(), "waiting"));
    }

    @Test
    public void plantingASeedYieldsAHarvest() throws Exception {
        seed(ROLE);
        // A single seed of item 10, so the seed list must show exactly one plantable entry.
        JobSeed.item(server, ROLE, 10, 1, false);
        enter(ROLE);
        service(PLANT);
        assertEquals(3, farm("mode"));
        press(FIRE);
        await("seed list", () -> farm("menuState") == 2 && farm("plantableCount") == 1);
        press(FIRE);
        await("planted", () -> have(10) == 0 && farm("menuState") == 3);
        awaitLong("harvest (39)", CYCLE, () -> have(10) >= 7);
        // The harvested stack must be the same on the server as in the bag.
        assertEquals(have(10), JobSeed.count(server, ROLE, 10));
        assertEquals(190, pl("currentEnergy"));
    }

    @Test
    public void autoRestAndItemFilterAreKeptForTheNextStart() throws Exception {
        seed(ROLE);
        enter(ROLE);
        service(GATHER);
        // a fresh record store starts with both on
        assertTrue((Boolean) get(farm(), "autoRest"));
        assertTrue((Boolean) get(farm(), "filterItems"));
        // These presses switch off auto-rest and the item filter and mark the filter list's first
        // entry; the three asserts after restart() check that all three were stored.
        press(DOWN, FIRE);
        await("settings", () -> farm("menuState") == 1);
        press(FIRE);
        press(DOWN, FIRE);
        press(DOWN, FIRE);
        await("filter list", () -> farm("menuState") == 2);
        press(FIRE);
        press(SOFT_RIGHT);
        press(DOWN, FIRE);
        await("settings closed", () -> farm("menuState") == 0);
        // 10 energy is one harvest's cost, so energy runs out after a single cycle.
        JobSeed.set(server, ROLE, "currentHp", 10);
        restart();
        enter(ROLE);
        service(GATHER);
        assertFalse((Boolean) get(farm(), "autoRest"));
        assertFalse((Boolean) get(farm(), "filterItems"));
        assertTrue((Boolean) get(((Object[]) get(farm(), "collected"))[0], "discarded"));
        // one cycle: with the switch off the ore marked 过滤 is kept, and without auto-rest the work stops
        press(FIRE);
        awaitLong("stopped", CYCLE, () -> "精力不足…工作停止".equals(message()));
        assertEquals(1, have(4));
        assertEquals(0, pl("currentEnergy"));
        assertTrue(farm() == null);
    }

    @Test
    public void craftingTurnsMaterialsIntoTheRecipesItem() throws Exception {
        seed(ROLE);
        // Three of item 4; the recipe uses two, which leaves the one asserted after crafting.
        JobSeed.item(server, ROLE, 4, 3, false);
        enter(ROLE);
        service(COMPOSE);
        assertEquals(1, farm("mode"));
        press(FIRE);
        await("recipes", () -> farm("menuState") == 1 && farm("composeCount") == 1);
        press(FIRE, FIRE);
        awaitLong("crafted (39)", CYCLE, () -> have(1) == 1);
        assertEquals(1, have(4));
        // the stand-in too: the materials gone, the item with its durability
        assertEquals(1, JobSeed.count(server, ROLE, 4));
        assertEquals(100, JobSeed.count(server, ROLE, 1));
        assertEquals(180, pl("currentEnergy"));
    }

    @Test
    public void twoGemsCombineIntoOneOfTheNextLevelOrFail() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 5000);
        JobSeed.item(server, ROLE, 5, 1, false);
        JobSeed.item(server, ROLE, 5, 1, false);
        JobSeed.item(server, ROLE, 5, 3, false);
        JobSeed.item(server, ROLE, 5, 3, false);
        enter(ROLE);
        service(GEM_COMBINE);
        // The gem-combine service must have opened the screen with operation 64.
        assertEquals(64, op());
        press(FIRE, FIRE);
        press(RIGHT, FIRE);
        press(RIGHT, FIRE);
        press(RIGHT, FIRE);
        expectMessage("合成成功");
        // Four bag entries become three: two gems merged into one entry whose value is 2, for a
        // fee of 5000 - 4000 = 1000.
        assertEquals(3, pl("itemCount"));
        assertEquals(2, ((Number) invoke(player(), "getBagItemAmount", 0)).intValue());
        assertEquals(4000, pl("money"));
        // two level-3 gems: the stand-in fails the first try; the second gem and the fee are gone
        repeat(LEFT, 2);
        press(FIRE, RIGHT, FIRE);
        press(RIGHT, FIRE, RIGHT, RIGHT, FIRE);
        press(RIGHT, FIRE);
        expectMessage("合成失败");
        // Failure still costs: one entry fewer, the remaining level-3 entry at index 1, and 4000 -
        // 1000 = 3000 paid.
        assertEquals(2, pl("itemCount"));
        assertEquals(3, ((Number) invoke(player(), "getBagItemAmount", 1)).intValue());
        assertEquals(1000, pl("money"));
    }

    @Test
    public void affixUpgradeRaisesTheAffixForItsPrice() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 5000);
        JobSeed.item(server, ROLE, 1, 100, false);
        // Item 1 with 100 is the weapon and item 5 the gem; after the upgrade only the weapon is
        // left, so itemCount is 1.
        JobSeed.item(server, ROLE, 5, 1, false);
        enter(ROLE);
        service(AFFIX);
        press(FIRE, FIRE);
        press(RIGHT, FIRE, FIRE);
        press(RIGHT, FIRE);
        expectMessage("强化成功！");
        assertEquals(1, ((Number) invoke(player(), "getBagAffixType", 0, 0)).intValue());
        assertEquals(1, ((Number) invoke(player(), "getBagAffixValue", 0, 0)).intValue());
        assertEquals(4000, pl("money"));
        assertEquals(1, pl("itemCount"));
    }

    @Test
    public void affixListCursorStaysOnItsCellOnceScrolled() throws Exception {
        seed(ROLE);
        // Capacity 24 so that all 19 weapons fit in the bag.
        JobSeed.set(server, ROLE, "bagCapacity", 24);
        for (int i = 0; i < 19; i++) {
            JobSeed.item(server, ROLE, 1, 100, false);
        }
        enter(ROLE);
        service(AFFIX);
        press(FIRE);
        await("the weapons", () -> gs("menuState") == 1 && gs("itemCount") == 19);
        // Three DOWN presses push scrollOffset to 6.
        repeat(DOWN, 3);
        assertEquals(6, gs("scrollOffset"));
        // the 19th is drawn in the window's third row (y 179), and the cursor with it, not a row below
        int[] px = screen();
        // y 215 is one row below the 19th item's cell; its colour must equal the plain background
        // at y 300, so no cursor is drawn there.
        assertEquals(px[300 * 240 + 20], px[215 * 240 + 20]);
    }
}
