/*
 * Drives the game's status, items, 武功, title, quest and skill-learning screens by key presses,
 * after seeding the role's data on the in-process server through JobSeed, then checks the player's
 * fields, screen pixels and what the server received. Each test seeds role 甲一, enters with it and
 * waits on game-screen fields (mode, subState, menuState, selectedIndex) between steps, because
 * the game reacts only on later frames. Tests that end with restart() and a second enter rely on
 * Harness keeping the server and record stores, so what comes back must have come from login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import server.JobSeed;

/** Issue 10: status, items, 武功 settings, titles, quests and signs, learning a skill, what login brings back. */
public class ItemsJobsTest extends TownJobs {
    private static final String ROLE = "甲一";

    /**
     * Reads the item ids of slots 0 to itemCount - 1 of the player's items array, in slot order;
     * slots at or past itemCount are never read.
     */
    private int[] bag() {
        int n = pl("itemCount");
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = ((Number) get(((Object[]) get(player(), "items"))[i], "itemId")).intValue();
        }
        return ids;
    }

    /**
     * The slot must hold an item object, since get reads its count field by reflection and fails
     * on anything else.
     */
    private int count(int slot) {
        return ((Number) get(((Object[]) get(player(), "items"))[slot], "count")).intValue();
    }

    /** Main menu 2, tab `tab` (0 all, 1 gear, 2 usable, 3 materials), item `index` of it, OK: the action bar. */
    private void item(int tab, int index) {
        // A selectedIndex of 10 or more means the cursor is in a tab's grid, as 10 plus the tab
        // (tab 4's grid reads 14 in flagTabGridMovesDownARow), so UP first returns it to the tab
        // row.
        if (gs("selectedIndex") >= 10) {
            press(UP);
        }
        // Steps one tab right at a time until the tab row's index equals tab.
        while (gs("selectedIndex") != tab) {
            press(RIGHT);
        }
        // DOWN enters the tab's grid at its first item, RIGHT index times reaches the wanted item,
        // and FIRE opens its action bar.
        press(DOWN);
        repeat(RIGHT, index);
        press(FIRE);
        await("action bar", () -> gs("menuState") == 1);
    }

    private void itemsMenu() {
        mainMenu(2);
        await("items", () -> gs("mode") == 3 && gs("subState") == 2);
    }

    @Test
    public void statusPagesShowTheRoleInfo() throws Exception {
        // The values are set before enter so that they arrive with the login data.
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 12345);
        JobSeed.set(server, ROLE, "fame", 77);
        enter(ROLE);
        assertEquals(12345, pl("money"));
        assertEquals(77, pl("fame"));
        mainMenu(1);
        await("status", () -> gs("mode") == 3 && gs("subState") == 1);
        // the seeded role is male with avatar 1: a boy's portrait
        await("the portrait", () -> get(game(), "portraitImage") != null);
        // One pixel at (5,5) of the loaded portrait must equal the same pixel of boy1.png in the
        // build's classes folder.
        int[] px = new int[1];
        ((Image) get(game(), "portraitImage")).getRGB(px, 0, 1, 5, 5, 1, 1);
        assertEquals(ImageIO.read(new File(BUILD, "classes/res/pic/boy1.png")).getRGB(5, 5), px[0]);
        repeat(RIGHT, 2);
        assertEquals(2, gs("selectedIndex"));
        // From page 2, three LEFTs go 1, 0 and then wrap to 5.
        repeat(LEFT, 3);
        assertEquals(5, gs("selectedIndex"));
        press(SOFT_RIGHT);
        await("back to the main menu", () -> gs("mode") == 2 && gs("subState") == 4);
    }

    @Test
    public void equipAndUnequipChangeStatsAndSprite() {
        seed(ROLE);
        JobSeed.item(server, ROLE, 1, 100, false);
        // the weapon's affix of type 2 scales its own type-2 attribute, which it has not
        JobSeed.affix(server, ROLE, 0, 2, 5);
        JobSeed.item(server, ROLE, 2, 100, false);
        enter(ROLE);
        Object walk = get(game(), "walkSprite");
        itemsMenu();
        // the armour (attribute 2: 5) in slot 0, then the weapon (attribute 1: 10) in slot 2
        item(1, 1);
        // DOWN then FIRE picks the bar's second action, here equip, whose prompt is menuState 5.
        press(DOWN, FIRE);
        await("equip prompt", () -> gs("menuState") == 5);
        press(FIRE);
        await("equipped", () -> ((byte[]) get(player(), "equipSlots"))[0] == 1);
        press(FIRE);
        item(1, 0);
        press(DOWN, FIRE);
        await("equip prompt", () -> gs("menuState") == 5);
        press(FIRE);
        await("equipped", () -> ((byte[]) get(player(), "equipSlots"))[2] == 0);
        // Index 0 holds attribute 1 and index 1 attribute 2: the weapon's 10 and the armour's 5.
        assertEquals(10, ((short[]) get(player(), "attributeBonus"))[0]);
        assertEquals(5, ((short[]) get(player(), "attributeBonus"))[1]);
        // Compared by identity: equipping builds a new walk sprite object instead of changing the
        // old one.
        assertNotSame(walk, get(game(), "walkSprite"));
        press(FIRE);
        item(1, 0);
        press(DOWN, FIRE);
        await("unequip prompt", () -> gs("menuState") == 6);
        press(FIRE);
        // -1 marks an empty equip slot; taking the weapon off drops attribute 1's bonus back to 0.
        await("unequipped", () -> ((byte[]) get(player(), "equipSlots"))[2] == -1);
        assertEquals(0, ((short[]) get(player(), "attributeBonus"))[0]);
    }

    @Test
    public void useMoveAndDiscardItemsAndRefusals() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "blood", 100);
        JobSeed.item(server, ROLE, 3, 5, false);
        JobSeed.item(server, ROLE, 4, 10, false);
        JobSeed.item(server, ROLE, 6, 1, false);
        enter(ROLE);
        itemsMenu();
        // use: a potion heals 100 and one goes (from tab 2, which holds the potion and the letter)
        int blood = pl("currentBlood");
        item(2, 0);
        press(DOWN, FIRE);
        await("use prompt", () -> gs("menuState") == 12);
        int[] px = screen();
        // The screen array is row-major, 240 wide: 212 * 240 + 90 is x 90, y 212.
        assertTrue("the cursor beside the first option (y 206), not above the panel", px[212 * 240 + 90] != px[242 * 240 + 90]);
        press(FIRE);
        await("used", () -> count(0) == 4);
        assertEquals(blood + 100, pl("currentBlood"));
        px = screen();
        assertEquals("tab 2's grid, whose third cell is empty", px[290 * 240 + 100], px[212 * 240 + 100]);
        // The server's copy changes only after the client's message arrives, so it is awaited
        // rather than asserted.
        await("the stand-in's blood", () -> JobSeed.get(server, ROLE, "blood") == blood + 100);
        press(FIRE);
        // move: potion and ore change places
        item(0, 0);
        // FIRE picks the first action, move; RIGHT then FIRE names slot 1 as target, so the ore
        // (id 4) and potion (id 3) swap places.
        press(FIRE);
        press(RIGHT, FIRE);
        await("moved", () -> bag()[0] == 4 && bag()[1] == 3);
        // discard one ore
        item(0, 0);
        press(DOWN, DOWN, FIRE);
        await("discard prompt", () -> gs("menuState") == 7);
        press(FIRE);
        // After the swap the ore stack of 10 is in slot 0, so one discard leaves 9 there.
        await("discarded", () -> count(0) == 9);
        // the letter can be neither given nor discarded
        item(0, 2);
        press(DOWN, DOWN, FIRE);
        expectMessage("此物品不能赠送!");
        press(DOWN, FIRE);
        expectMessage("此物品不能丢弃!");
        // Neither refusal removed anything: potion, ore and letter are all still there.
        assertEquals(3, bag().length);
    }

    @Test
    public void moveInAScrolledBagShowsTheRowsOfTheMovedItem() throws Exception {
        seed(ROLE);
        // With 20 single ores in a bag of 24, the grid has more rows than it shows, so choosing
        // item 18 scrolls.
        JobSeed.set(server, ROLE, "bagCapacity", 24);
        for (int i = 0; i < 20; i++) {
            JobSeed.item(server, ROLE, 4, 1, false);
        }
        enter(ROLE);
        itemsMenu();
        item(0, 18); // the grid has scrolled a row: items 6 to 19
        assertEquals(6, gs("scrollOffset"));
        press(FIRE); // move
        await("move", () -> gs("menuState") == 4);
        int[] px = screen();
        assertNotEquals("the grid's last row holds items 18 and 19 only", cell(px, 1, 3), cell(px, 2, 3));
        // The grid rows hold six items: the cursor goes 18, 12, 6, 0, and reaching 0 scrolls the
        // grid to offset 0.
        repeat(UP, 3); // to item 0, the grid back at the top
        press(FIRE);
        await("moved", () -> gs("menuState") == 0);
        // After the move the cursor stays on the target slot, 0.
        assertEquals(0, gs("subCursor"));
        assertEquals(0, gs("scrollOffset"));
    }

    /** The middle of the bag grid's cell at row, column (from its top row on screen). */
    private static int cell(int[] px, int row, int column) {
        // Cells are 33 px apart, the first starting at x 26, y 201, and 14 px in is the middle:
        // row 0, column 0 is pixel (40, 215).
        return px[(201 + 33 * row + 14) * 240 + 26 + 33 * column + 14];
    }

    @Test
    public void wuGongHotkeyIsSentAndBackAtNextLogin() throws Exception {
        seed(ROLE);
        JobSeed.skills(server, ROLE, 12, 3);
        enter(ROLE);
        mainMenu(4);
        await("武功 settings", () -> gs("mode") == 3 && gs("subState") == 4);
        press(FIRE);
        await("types", () -> gs("menuState") == 1);
        press(FIRE);
        await("skills of the type", () -> gs("menuState") == 3);
        press(FIRE);
        // The first FIRE on a skill already stores it in hotkey 3, before anything is sent.
        assertEquals(12, ((byte[]) get(player(), "skillHotkeys"))[3]);
        press(DOWN, FIRE);
        await("skills of the second type", () -> gs("menuState") == 3);
        press(FIRE);
        await("the second row's skill", () -> ((byte[]) get(player(), "skillHotkeys"))[11] == 12);
        // each row's level is drawn on its row, 18 px apart
        int[] px = screen();
        // x 137 at y 75 and y 93 lands on the same part of two rows' level text, 18 px apart, so
        // both pixels must match.
        assertEquals(px[(70 + 5) * 240 + 137], px[(88 + 5) * 240 + 137]);
        press(SOFT_RIGHT, SOFT_RIGHT);
        // The server keeps the hotkeys as the last twelve entries of the skills array, so hotkey 3
        // is at length - 12 + 3.
        await("sent (28)", () -> JobSeed.skills(server, ROLE)[JobSeed.skills(server, ROLE).length - 12 + 3] == 12);
        restart();
        enter(ROLE);
        assertEquals(12, ((byte[]) get(player(), "skillHotkeys"))[3]);
    }

    @Test
    public void flagTabGridMovesDownARow() throws Exception {
        seed(ROLE);
        JobSeed.signs(server, ROLE, 4, (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7);
        enter(ROLE);
        itemsMenu();
        repeat(RIGHT, 4);
        press(DOWN);
        // Four RIGHTs reach tab 4 and DOWN enters its grid, read as 10 + 4.
        await("the flag grid", () -> gs("selectedIndex") == 14);
        press(DOWN);
        // One DOWN from the first flag lands on index 6, so rows in this grid hold six flags as in
        // the bag grid.
        assertEquals("the seventh flag", 6, gs("subCursor"));
    }

    @Test
    public void titleIsChosenSentAndBackAtNextLogin() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 500);
        enter(ROLE);
        // Login brings the titles owned (11 first) while no title is worn yet (0).
        assertEquals(11, ((byte[]) get(player(), "titles"))[0]);
        assertEquals(0, pl("title"));
        mainMenu(5);
        await("order menu", () -> gs("mode") == 3 && gs("subState") == 5);
        repeat(RIGHT, 3);
        press(DOWN, FIRE);
        await("title list", () -> gs("menuState") == 1);
        press(FIRE);
        // The chosen title takes effect at the client at once; the server's copy is awaited
        // afterwards.
        assertEquals(11, pl("title"));
        press(SOFT_RIGHT);
        await("sent (46)", () -> JobSeed.get(server, ROLE, "title") == 11);
        restart();
        enter(ROLE);
        assertEquals(11, pl("title"));
    }

    @Test
    public void questListShowsWhatTheRoleHolds() {
        seed(ROLE);
        JobSeed.signs(server, ROLE, 1, (short) 3, (short) 5);
        enter(ROLE);
        mainMenu(3);
        await("quest list", () -> gs("mode") == 3 && gs("subState") == 6);
        assertEquals(2, pl("knownSpellCount"));
        // Both seeded values arrive in their seeded order: index 1 is 5.
        assertEquals(5, ((Number) invoke(player(), "getKnownSpell", 1)).intValue());
        press(DOWN, FIRE);
        await("the second quest's page", () -> gs("menuState") == 1 && gs("selectedIndex") == 1);
    }

    @Test
    public void masterTeachesASkillThatShowsInTheList() {
        seed(ROLE);
        enter(ROLE);
        // Checked before learning, so the later true shows the taught skill added type 3.
        assertFalse((Boolean) invoke(player(), "hasSkillType", 3));
        service(LEARN);
        // The taught skill is the twelfth, at index 11, with id 12.
        await("learned", () -> pl("skillCount") == 12);
        assertEquals(12, ((Number) invoke(player(), "getLearnedSkillId", 11)).intValue());
        // The null check covers the server having no skills array until one is sent.
        await("sent (55)", () -> JobSeed.skills(server, ROLE) != null && JobSeed.skills(server, ROLE)[1] == 12);
        assertTrue((Boolean) invoke(player(), "hasSkillType", 3));
    }

    @Test
    public void changedAttributeIsBackAtNextLogin() throws Exception {
        seed(ROLE);
        enter(ROLE);
        // Fame is read first because the talk raises it relative to whatever login brought.
        int fame = pl("fame");
        // the inn's talk raises fame by 10 (script op 7 → 23)
        service(new int[] {1, 2, 0});
        assertEquals(fame + 10, pl("fame"));
        await("sent (23)", () -> JobSeed.get(server, ROLE, "fame") == fame + 10);
        press(FIRE);
        restart();
        enter(ROLE);
        assertEquals(fame + 10, pl("fame"));
    }
}
