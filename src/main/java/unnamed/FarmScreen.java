/*
 * Runs the timed work sessions of one panel, chosen by the mode passed to enter: crafting from
 * recipes, gathering, planting seeds, reading and skill training. Each frame the game screen calls
 * update, which ticks the running cycle and then handles keys, and draw, which paints the menu for
 * the current mode and menuState. Each cycle sends reqStatus to the controller and records
 * startTime. The reply arrives through onResult and is applied only once the cycle interval has
 * passed, either there or in the per-mode tick. The result step then spends stamina, grants skill
 * exp or items, and starts the next cycle, begins a rest or closes the panel.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Panel handling crafting, gathering, planting, reading and training work sessions.
 */
public final class FarmScreen
{
    /** Size of the buffer used to read the data files. */
    private static final int READ_BUFFER_SIZE = 3000;
    /** Capacity of the plantable seed list. */
    private static final int MAX_PLANTS = 20;
    /** Size in bytes of one recipe entry in {@code synth.dat}. */
    private static final int RECIPE_ENTRY = 15;
    /** Stamina needed and spent per compose. */
    private static final int CRAFT_STAMINA_COST = 20;
    /** Stamina spent per work cycle. */
    private static final int WORK_STAMINA_COST = 10;
    /** Money needed to keep working with auto-rest. */
    private static final int AUTO_REST_COST = 200;
    /** Duration of one compose cycle in milliseconds. */
    private static final long COMPOSE_INTERVAL = 4000L;
    /** Duration of one work cycle (and of a rest) in milliseconds. */
    private static final long PHASE_INTERVAL = 8000L;

    // ═══════════════════════════════════════════════════
    //  Inner data structs
    // ═══════════════════════════════════════════════════

    /** A harvestable item produced by a gathering activity with a filter flag. */
    private static final class CollectedEntry
    {
        /** Item ID of the harvested material. */
        public short itemId;
        /** Level shown for this item in the filter list. */
        public byte level;
        /** Whether this item is filtered (dropped when harvested). */
        public boolean discarded;
    }

    /** Crafting recipe entry from {@code synth.dat}. */
    private static final class ComposeRecipe
    {
        /** Item ID of the crafted output. */
        public short itemId;
        /** Required skill level. */
        public byte skillLevel;
        /** Material item IDs required for crafting (up to 4). */
        public short[] materialIds;
        /** Quantities of each required material (up to 4). */
        public byte[] materialCounts;

        /**
         * A slot whose materialIds entry stays 0 counts as unused: canCompose, startCompose,
         * finishCompose and the detail view all skip any slot whose id is not above 0. The loop
         * only writes the zeros that Java already gives new arrays, so loadComposes must fill
         * every slot it means to use.
         */
        public ComposeRecipe()
        {
            materialIds = new short[4];
            materialCounts = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                materialIds[i] = 0;
                materialCounts[i] = 0;
            }
        }
    }

    /** Plant entry from {@code plant.dat}. */
    private static final class PlantInfo
    {
        /** Material item ID of the plant. */
        public short itemId;
        /** Minimum planting skill level required to plant this seed. */
        public byte level;
    }

    /** Available plantable seed (player has at least one of this material). */
    private static final class PlantableEntry
    {
        /** Index into {@code plants[]} array. */
        public byte index;
        /** How many of this seed the player currently carries. */
        public short count;
    }

    // ═══════════════════════════════════════════════════
    //  Reference to the parent GameScreen
    // ═══════════════════════════════════════════════════

    private GameScreen game;

    // ═══════════════════════════════════════════════════
    //  Work type name arrays
    // ═══════════════════════════════════════════════════

    /** Chinese names for the 4 work activities: 伐木(1), 挖矿(2), 捕鱼(3), 种植(4). */
    private static String[] workNames =
    {
            "伐木", "挖矿", "捕鱼", "种植"
    };

    /** Messages shown when a work cycle yields nothing, one per activity. */
    private static String[] workMessages =
    {
            "斧头都卷刃了，什么也没得到……",
            "手都磨出泡了，什么也没得到……",
            "鱼都不上钩，等得快睡着……",
            "耕种失败、什么也没有得到"
    };

    // ═══════════════════════════════════════════════════
    //  ComposeRecipe/PlantInfo/Table data
    // ═══════════════════════════════════════════════════

    /** Loaded crafting recipes from {@code synth.dat}. */
    private ComposeRecipe[] composes;
    /** Number of loaded crafting recipes. */
    public byte composeCount;

    /** Loaded harvestable items for the current gathering activity. */
    private CollectedEntry[] collected;
    /** Number of loaded harvestable items. */
    private byte collectedCount;

    /** Loaded plant entries from {@code plant.dat}. */
    private PlantInfo[] plants;
    /** Number of loaded plant entries. */
    private byte plantCount;

    /** Auto-rest toggle — automatically rest when stamina runs out. */
    public boolean autoRest;
    /** Item filter toggle — automatically discard filtered items. */
    public boolean filterItems;

    /** Player's currently plantable seeds (that they actually carry). */
    public PlantableEntry[] plantable;
    /** Number of player's currently plantable seeds. */
    public byte plantableCount;

    /** Whether crafting should repeat after each cycle. */
    private boolean composeRepeat;

    // ═══════════════════════════════════════════════════
    //  UI state
    // ═══════════════════════════════════════════════════

    /** Current UI sub-state within each workflow mode (menu navigation level). */
    private byte menuState;

    /** Work mode — determines which sub-workflow this panel shows.
     *  1: compose, 2: gather, 3: plant, 4: read, 5: train. */
    private byte mode;

    /** Work type within the mode (for gathering an index into workNames[] starting at 1). */
    private byte workType;

    /** Current cursor position within the list (0-based index). */
    private byte cursor;
    /** Sub-cursor for nested list selection (recipe picker, etc.). */
    private byte subCursor;

    /** Selected action button in the recipe detail view. */
    private byte composeAction;
    /** Index into the recipe/entry list for the selected item. */
    private byte selectedIndex;

    /** Animation for the back-background drawn behind the work panel. */
    private Animation menu;
    /** Scroll offset for scrollable lists (skill levels, items, recipe picker). */
    private byte scroll;

    // ═══════════════════════════════════════════════════
    //  Work-session transient state (current cycle)
    // ═══════════════════════════════════════════════════

    /** Whether a work cycle is currently being executed (compose / plant / harvest...). */
    private boolean busy;
    /** Whether the player is resting after exhaustion. */
    private boolean waiting;
    /** Work result code from the game controller, or -1 if not yet received. */
    private byte resultCode;
    /** Item ID of the harvested material pending collection. */
    private short pendingItem;
    /** Timestamp ({@code System.currentTimeMillis()}) when the current work cycle started. */
    private long startTime;
    /** Current status text shown in the bottom bar. */
    private String statusText = null;
    /** Work cycle phase: 0=first start, 1=restart, 2=running. */
    private byte phase;
    /** Number of work cycles started in the current session. */
    private byte harvestCount = 0;
    /** Parameter passed on entry: the trained skill ID, or the level to reach when reading. */
    private int targetItem;
    /** Skill IDs offered in the training picker. */
    private int[] trainSkills;
    /** Number of entries in the training selection list. */
    private int trainSkillCount;
    /** Set while a full-panel menu is open; read by the game screen. */
    public boolean redraw;
    /** Panel was closed before the pending result arrived. */
    private boolean cancelled;

    // ═══════════════════════════════════════════════════
    //  Initialization
    // ═══════════════════════════════════════════════════

    public FarmScreen(GameScreen game)
    {
        // The panel keeps this reference for drawing helpers, the player record, the controller
        // and message output. Every other field is set up by enter, so enter has to run before
        // update or draw touch a session.
        this.game = game;
    }

    /**
     * Initializes the panel for a specific work session.
     *
     * @param mode      session mode (1=compose, 2=gather, 3=plant, 4=read, 5=train)
     * @param workType  recipe/type of activity
     * @param itemIndex extra parameter (target level or skill)
     */
    public final void enter(int mode, int workType, int itemIndex)
    {
        // The casts keep only the low byte of each argument. targetItem is also cast to byte
        // before widening back to int, so an argument of 200 arrives as -56 and 127 is the largest
        // value that survives unchanged.
        this.mode = (byte)mode;
        this.workType = (byte)workType;
        this.cancelled = false;
        this.targetItem = (byte)itemIndex;
        // Every session starts on sub-state 0 with both cursors at the top. Reading and training
        // replace it with 1 below, and crafting types above 2 replace it with -1.
        menuState = 0;
        cursor = 0;
        subCursor = 0;
        // A fresh Animation is built for each session, and stopTask and cancelTask set it to null.
        // The menu frames chosen later with setCurrent (0, 1, 2, 10 and 16) all come from this one
        // image, so the states that draw it depend on enter having run.
        menu = new Animation();
        menu.loadImage("menu", "menu");

        // Crafting types 1 and 2 open a category box (menuState 0) first. Any higher type skips
        // it: the recipe table is loaded right away as type workType + 7, so workType 3 loads
        // table 10. menuState -1 then draws only the background until openComposeList moves it to
        // the recipe picker.
        if(this.mode == 1)
        {
            // Crafting
            if(this.workType > 2)
            {
                menuState = -1;
                loadComposes(this.workType + 7);
                game.startCompose(2);
            }

            this.redraw = true;
        }
        else if(this.mode == 2)
        {
            // Gathering
            loadCollected(this.workType);
            // Gathering loads the filterable item list for this activity and copies two saved
            // switches from mailStore: alertOn becomes autoRest and soundOn becomes filterItems.
            autoRest = game.controller.mailStore.alertOn;
            filterItems = game.controller.mailStore.soundOn;
            this.redraw = false;
        }
        else if(this.mode == 3)
        {
            // Planting
            loadPlants();
            // Planting loads plant.dat, which also builds the list of seeds the player carries.
            // Only autoRest is taken from the saved settings here.
            autoRest = game.controller.mailStore.alertOn;
            this.redraw = false;
        }
        else if(this.mode == 4)
        {
            // Reading
            menuState = 1;
            // Reading needs no data file. Its menuState 1 is the auto-rest question drawn by
            // drawReadMenu, and the itemIndex argument kept in targetItem is the level at which
            // reading stops.
            this.redraw = false;
        }
        else if(this.mode == 5)
        {
            // Training
            menuState = 1;
            // The count and scroll restart at 0 so that a second entry into training rebuilds the
            // list instead of appending to the old one.
            trainSkillCount = 0;
            scroll = 0;
            // trainSkills is sized to skillCount, but only learned skills from index 11 upward are
            // listed. With 15 skills, trainSkillCount ends at 4; with 11 or fewer, the list is empty.
            trainSkills = new int[game.player.skillCount];

            for(int i = 11; i < game.player.skillCount; i++)
            {
                trainSkills[trainSkillCount++] = game.player.getLearnedSkillId(i);
            }

            this.redraw = true;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Work menu drawing
    // ═══════════════════════════════════════════════════

    /** Draws the gathering-work UI: choice window, work settings, item filter list,
     *  the running work status, and the continue/settings/stop menu. */
    private void drawWorkMenu(Graphics g)
    {
        int dx;
        int dy;

        // State 0 is the small choice box with start, settings and cancel at y 102, 119 and 136.
        // The cursor sits at 104 + 16 * cursor, so cursor values 0 to 2 land beside the three
        // rows. Anchor 20 is TOP|LEFT in MIDP, so each text is centred on x 120 by subtracting
        // half its width.
        if(menuState == 0)
        {
            dx = 0;
            dy = 0;
            game.drawFrame(g, 36, 62, 168, 26);
            game.drawFrame(g, 75, 88, 90, 68);
            g.setColor(0xFFFFFF);
            String text = "你打算做什么？";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2,20);
            // Gathering workType starts at 1, so workType - 1 indexes workNames: workType 1 shows
            // the first name and workType 3 the third.
            text = "开始" + workNames[workType - 1];
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);
            text = "工作设定";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 119, 20);
            text = "取消";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 136, 20);           
            game.drawCursor(g, 78, 104 + 16 * cursor);
            return;
        }

        // Work settings
        if (menuState == 1)
        {
            // The settings screen has four rows 20 pixels apart from y 50, matching the cursor
            // formula 50 + 20 * cursor for cursor 0 to 3. Anchor 17 (TOP|HCENTER) centres the
            // title on x 120.
            game.drawBackground(g);
            menu.setCurrent(2);
            menu.draw(g, 120, 100, 0);
            g.setColor(0xFFFFFF);
            g.drawString("工作设定", 120, 8, 17);
            g.drawString("自动休息", 32, 50, 20);
            g.drawString("物品过滤功能", 32, 70, 20);
            g.drawString("物品过滤设定", 32, 90, 20);
            g.drawString("取消", 32, 110, 20);

            // Only the first two rows show an on/off value. The filter-list and cancel rows lead
            // to other states when confirmed.
            if(autoRest)
            {
                g.drawString("开", 148, 50, 20);
            }
            else
            {
                g.drawString("关", 148, 50, 20);
            }

            if(filterItems)
            {
                g.drawString("开", 148, 70, 20);
            }
            else
            {
                g.drawString("关", 148, 70, 20);
            }

            game.drawCursor(g, 12, 50 + 20 * cursor);
            return;
        }

        // Item filter selection
        if(menuState == 2)
        {
            game.drawBackground(g);
            menu.setCurrent(0);
            menu.draw(g, 120, 100, 0);
            g.setColor(0xFFFFFF);
            g.drawString("物品名称", 18, 8, 20);
            g.drawString("等级", 96, 8, 20);
            g.drawString("状态", 138, 8, 20);
            // The cursor is drawn relative to scroll, so it stays beside the row of entry cursor
            // while the list below starts at entry scroll.
            game.drawCursor(g, 2, 40 + 17 * (cursor - scroll));

            dy = 40;
            // Rows are 17 pixels apart from y 40, and the loop stops before a row would pass y
            // 300. That gives rows at y 40, 57, ..., 278, so at most 15 entries show. An empty
            // list draws only the headers.
            for(int i = scroll; i < collectedCount; i++)
            {
                if(dy + 17 > 300)
                {
                    return;
                }

                if(collected[i].discarded == false)
                {
                    g.drawString("保留", 138, dy, 20);
                }
                else
                {
                    g.drawString("过滤", 138, dy, 20);
                }

                // Each row looks up the item record for its name. The level column is the byte
                // read from collect.dat, not the player's skill level.
                ItemRecord rec = game.getItemInfo(collected[i].itemId);
                String itemName = game.getShortText(rec.textId);
                g.setColor(0xFFFFFF);
                g.drawString(itemName, 18, dy, 20);
                g.drawString(Integer.toString(collected[i].level), 110, dy, 20);
                dy += 17;
            }

            return;
        }

        // Work-in-progress display
        if(menuState == 3)
        {
            // The running view puts the activity name with its level and exp in the small frame.
            // drawStatus fills the wide frame below, and the game's scrolling texts are drawn last
            // so they sit on top.
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            // dy is reused here as the skill id. Gathering passes workType straight to
            // getSkillLevel and getSkillExp, as tickWork does with addSkillExp.
            dy = workType;
            String text = workNames[workType - 1] + "   ";
            text += Integer.toString(game.player.getSkillLevel(dy)) + "/" + Integer.toString(game.player.getSkillExp(dy));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2,20);
            drawStatus(g);
            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
            return;
        }

        // Pause menu over the running work
        if(menuState == 4)
        {
            // State 4 repeats the running view and lays the continue / settings / end box over it,
            // with the same cursor rows as the choice box.
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            int rt = workType;
            String text = workNames[workType - 1] + "   ";
            text += Integer.toString(game.player.getSkillLevel(rt)) + "/" + Integer.toString(game.player.getSkillExp(rt));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
            drawStatus(g);

            dx = 0;
            game.drawFrame(g, 36, 62, 168, 26);
            game.drawFrame(g, 75, 88, 90, 68);
            g.setColor(0xFFFFFF);
            text = "你打算做什么？";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);
            text = "继续工作";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);            
            text = "工作设定";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 119, 20);
            text = "结束工作";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 136, 20);
            game.drawCursor(g, 78, 104 + 16 * cursor);
            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
            return;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Plant menu
    // ═══════════════════════════════════════════════════

    private void drawPlantMenu(Graphics g)
    {
        int dx;
        int dy;

        // This is the same choice box as in gathering, but the cursor is placed at 102 + 16 *
        // cursor.
        if(menuState == 0)
        {
            dx = 0;
            dy = 0;
            game.drawFrame(g, 36, 62, 168, 26);
            game.drawFrame(g, 75, 88, 90, 68);
            g.setColor(0xFFFFFF);
            String text = "你打算做什么？";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);
            text = "开始种植";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);
            text = "工作设定";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 119, 20);
            text = "取消";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 136, 20);           
            game.drawCursor(g, 78, 102 + 16 * cursor);
            return;
        }

        // Farm settings
        if(menuState == 1)
        {
            // Planting settings have only two rows, auto-rest and cancel, so the cursor ranges
            // over 0 and 1 at y 50 and 70.
            game.drawBackground(g);
            menu.setCurrent(2);
            menu.draw(g, 120, 100, 0);
            g.setColor(0xFFFFFF);
            g.drawString("工作设定", 120, 8, 17);
            g.drawString("自动休息", 32, 50, 20);
            g.drawString("取消", 32, 70, 20);

            if(autoRest)
            {
                g.drawString("开", 148, 50, 20);
            }
            else
            {
                g.drawString("关", 148, 50, 20);
            }

            game.drawCursor(g, 12, 50 + 20 * cursor);
            return;
        }

        // Plantable list
        if(menuState == 2)
        {
            // The seed list sits in a tall frame from y 50 to 200. The header is at y 54 and the
            // divider at y 70, and the first row starts at y 80 (50 + 20 + 10).
            dx = 0;
            dy = 50;
            game.drawTallFrame(g, 20, 50, 200, 150);
            g.setColor(0xFFFFFF);
            g.drawString("种子", 50, 54, 20);
            g.drawString("数量", 100, 54, 20);
            dy += 20;
            g.setColor(183, 183, 183);
            g.drawLine(23, 70, 217, 70);
            dy += 10;
            game.drawCursor(g, 25, 80 + 17 * cursor);

            // Rows are 17 pixels apart and stop before passing y 200, so at most 7 seeds fit, at y
            // 80, 97, ..., 182.
            for(int i = scroll; i < plantableCount; i++)
            {
                if(dy + 17 > 200)
                {
                    return;
                }

                ItemRecord rec = game.getItemInfo(plants[plantable[i].index].itemId);
                String itemName = game.getShortText(rec.textId);

                // A seed whose required level is above planting skill 4 is drawn in grey
                // (0xb7b7b7). handlePlantKeys refuses the same seed with a message when it is
                // confirmed.
                if(plants[plantable[i].index].level > game.player.getSkillLevel(4))
                {
                    g.setColor(0xb7b7b7);
                }
                else
                {
                    g.setColor(0xFFFFFF);
                }

                g.drawString(itemName, 50, dy, 20);
                g.drawString(Integer.toString(plantable[i].count), 100, dy, 20);
                dy += 17;
            }

            return;
        }

        // Active planting progress
        if(menuState == 3)
        {
            // Planting always shows skill id 4 and the fourth workNames entry, whatever workType
            // holds. The same id is used for exp in tickPlant and harvestHerb.
            game.drawStatusBars(g, 10);
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            String text = workNames[3] + "   ";
            text += Integer.toString(game.player.getSkillLevel(4)) + "/" + Integer.toString(game.player.getSkillExp(4));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
            drawStatus(g);
            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
            return;
        }

        // Pause menu over the running work
        if(menuState == 4)
        {
            game.drawStatusBars(g, 10);
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            String text = workNames[3] + "   ";
            text += Integer.toString(game.player.getSkillLevel(4)) + "/" + Integer.toString(game.player.getSkillExp(4));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
            drawStatus(g);
            dx = 0;
            game.drawFrame(g, 36, 62, 168, 26);
            game.drawFrame(g, 75, 88, 90, 68);
            g.setColor(0xFFFFFF);
            text = "你打算做什么？";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);    
            text = "继续工作";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 102, 20);            
            text = "工作设定";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 119, 20);
            text = "结束工作";
            g.drawString(text, 120 - GameUtil.textWidth(text)/2, 136, 20);           
            // The planting pause box moves subCursor rather than cursor. handlePlantKeys reads
            // subCursor in state 4 for its three rows.
            game.drawCursor(g, 78, 104 + 16 * subCursor);
            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
        }
    }

    // ═══════════════════════════════════════════════════
    //  Compose menu
    // ═══════════════════════════════════════════════════

    private void drawComposeMenu(Graphics g)
    {
        // lastPage stays true unless the recipe loop runs out of room. It then decides whether the
        // down arrow is drawn.
        boolean lastPage = true;

        // Every crafting sub-state paints the background first. State -1, set by enter for types
        // above 2, matches no branch below and so shows only this background.
        game.drawBackground(g);

        // Type selection
        if(menuState == 0)
        {
            int dx = 0;
            int dy = 0;

            // Type 1 lists weaponTypes 0 to 4 and type 2 lists weaponTypes 5 to 8. The rows are 14
            // pixels apart from y 111, and each frame is 10 plus one font height per row. The
            // (fontHeight - 11) / 2 term shifts the cursor down within its row, by 2 pixels for a
            // 16-pixel font.
            if(workType == 1)
            {
                if(menuState == 0)
                {
                    game.drawFrame(g, 36, 80, 168, 26);
                    game.drawFrame(g, 80, 106, 80, 10 + 5 * GameUtil.fontHeight());
                    g.setColor(0xFFFFFF);
                    String text = "选择要合成的类别";
                    g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 80 + (26 - GameUtil.fontHeight()) / 2, 20);

                    for(int i = 0; i < 5; i++)
                    {
                        text = GameStrings.weaponTypes[i];
                        g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 111 + i * 14, 20);
                    }

                    game.drawCursor(g, 88, 111 + 14 * (cursor) + (GameUtil.fontHeight() - 11) / 2);
                    return;
                }
            }
            else if(workType == 2)
            {
                if(menuState == 0)
                {
                    game.drawFrame(g, 36, 80, 168, 26);
                    game.drawFrame(g, 80, 106, 80, 10 + 4 * GameUtil.fontHeight());
                    g.setColor(0xFFFFFF);
                    String text = "选择要合成的类别";
                    g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 80 + (26 - GameUtil.fontHeight()) / 2, 20);

                    for(int i = 0; i < 4; i++)
                    {
                        text = GameStrings.weaponTypes[5 + i];
                        g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 111 + i * 14, 20);
                    }

                    game.drawCursor(g, 88, 111 + 14 * cursor + (GameUtil.fontHeight() - 11) / 2);
                    return;
                }
            }
        }
        else
        {
            // Recipe picker
            if(menuState == 1)
            {
                menu.setCurrent(0);
                menu.draw(g, 120, 100, 0);
                g.setColor(0xFFFFFF);
                int dy = 44;

                // Recipe names are spaced fontHeight + 4 apart from y 44, and the loop breaks once
                // the next row would pass y 300. With a 16-pixel font the rows fall at y 44 to
                // 264, which is twelve names and matches visibleItems in handleComposeKeys.
                for(int i = scroll; i < composeCount; i++)
                {
                    if(dy + GameUtil.fontHeight() + 4 > 300)
                    {
                        lastPage = false;
                        break;
                    }

                    ItemRecord rec = game.getItemInfo(composes[i].itemId);
                    String name = game.getShortText(rec.textId);
                    g.drawString(name, 28, dy, 20);
                    dy += GameUtil.fontHeight() + 4;
                }

                // An up arrow at y 36 shows when earlier recipes are scrolled off the top. The
                // down arrow at y 300 shows only when the loop broke early.
                if(scroll > 0)
                {
                    game.drawArrow(g, 1, 40, 36);
                }

                if(lastPage == false)
                {
                    game.drawArrow(g, 2, 40, 300);
                }

                game.drawCursor(g, 6, 44 + (GameUtil.fontHeight()+4)*(subCursor-scroll) + (GameUtil.fontHeight()-11)/2);
                return;
            }
            else if(menuState == 2)
            {
                // The detail view shows the item card on top, up to four material lines, and the
                // skill requirement at y 166. The action cursor sits at 5 + 54 * composeAction
                // along y 192 for actions 0 to 2.
                menu.setCurrent(1);
                menu.draw(g, 120, 100, 0);
                g.setColor(0xFFFFFF);
                game.drawCursor(g, 5 + 54 * composeAction, 192);
                // The detail view reads the recipe at subCursor. The start actions copy the same
                // value into selectedIndex before composing.
                byte idx = subCursor;

                ItemRecord item = game.getItemInfo(composes[idx].itemId);
                game.drawItemCard(g, composes[idx].itemId, item.maxCount, 0, 0, 0, 0, 5, 0xffffff);

                for(int i = 0; i < 4; i++)
                {
                    // A material is drawn red when the carried count is below the needed count,
                    // and cyan otherwise. "*n" is added only for counts above 1, so three pieces
                    // show as name*3.
                    if(composes[idx].materialIds[i] > 0)
                    {
                        ItemRecord rec = game.getItemInfo(composes[idx].materialIds[i]);
                        String matName = game.getShortText(rec.textId);

                        if(composes[idx].materialCounts[i] > 1)
                        {
                            matName = matName + "*" + composes[idx].materialCounts[i];
                        }

                        if(game.player.countItemById(composes[idx].materialIds[i]) < composes[idx].materialCounts[i])
                        {
                            g.setColor(0xff0000);
                        }
                        else
                        {
                            g.setColor(0x00ffff);
                        }

                        g.drawString(matName, 40, 90 + i * (GameUtil.fontHeight() + 2), 20);
                    }
                }

                // The requirement line turns red under the same test that canCompose uses:
                // getSkillLevelByAttr(workType) below the recipe's skillLevel.
                if(game.player.getSkillLevelByAttr(workType) < composes[idx].skillLevel)
                {
                    g.setColor(0xff0000);
                }
                else
                {
                    g.setColor(0xffffff);
                }

                g.drawString(GameStrings.forgeNames[workType - 1] + " " + composes[idx].skillLevel, 70, 166, 20);

                // While a compose cycle is busy, the skill line and the scrolling status are drawn
                // at the bottom of the detail view.
                if(busy)
                {
                    int dx = 0;
                    game.drawFrame(g, 2, 268, 100, 26);
                    g.setColor(0xFFFFFF);
                    String text = GameStrings.forgeNames[workType - 1] + "   ";
                    text += Integer.toString(game.player.getSkillLevelByAttr(workType)) + "/" + Integer.toString(game.player.getSkillExpByAttr(workType));
                    g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
                    game.drawFrame(g, 5, 294, 230, 26);
                    drawStatus(g);
                }

                return;
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  Read menu
    // ═══════════════════════════════════════════════════

    private void drawReadMenu(Graphics g)
    {
        int dx;
        int dy;

        // The auto-rest question has two rows 26 pixels apart, at y 102 and 128. The cursor, 0 or
        // 1, sits at 104 + 26 * cursor.
        if(menuState == 1)
        {
            dx = 0;
            dy = 0;
            game.drawFrame(g, 36, 62, 168, 26);
            game.drawFrame(g, 75, 88, 90, 68);
            g.setColor(0xFFFFFF);
            String text = "是否开启自动休息？";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);
            text = "开启";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);
            text = "关闭";
            g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 128, 20);    
            game.drawCursor(g, 88, 104 + 26 * cursor);
            return;
        }
        else if(menuState == 2 || menuState == 3)
        {
            // States 2 (reading) and 3 (paused) share this running view. The skill shown is id 11,
            // the same id that tickRead and onResult feed with exp.
            game.drawStatusBars(g, 10);
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            String text = "读书识字" + "   ";
            text += Integer.toString(game.player.getSkillLevelOf(11)) + "/" + Integer.toString(game.player.getSkillExpOf(11));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
            drawStatus(g);

            // In state 3 the two-row continue / stop box is drawn over the running view, with the
            // cursor spacing of the question box.
            if(menuState == 3)
            {
                dx = 0;
                game.drawFrame(g, 36, 62, 168, 26);
                game.drawFrame(g, 75, 88, 90, 68);
                g.setColor(0xFFFFFF);
                text = "你打算做什么？";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);
                text = "继续研读";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);
                text = "停止研读";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 128, 20);
                game.drawCursor(g, 78, 104 + 26 * cursor);
            }

            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
            return;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Train menu
    // ═══════════════════════════════════════════════════

    private void drawTrainMenu(Graphics g)
    {
        int dx;
        int dy;

        if(menuState == 1)
        {
            // The skill picker layers two menu frames, 10 and then 16, on the background.
            game.drawBackground(g);
            menu.setCurrent(10);
            menu.draw(g, 120, 100, 0);
            menu.setCurrent(16);
            menu.draw(g, 120, 100, 0);
            g.setColor(0xFFFFFF);
            dx = 0;
            dy = 44;

            // Each row shows the skill name from skillNames[id - 1] and the player's level/exp for
            // that id. Rows are fontHeight + 4 apart from y 44 and stop before passing y 300.
            for(int i = scroll; i < trainSkillCount; i++)
            {
                if(dy + GameUtil.fontHeight() + 4 > 300)
                {
                    break;
                }

                String text = GameStrings.skillNames[trainSkills[i] - 1];
                g.drawString(text, 28, dy, 20);
                text = Integer.toString(game.player.getSkillLevelOf(trainSkills[i])) + "/" + Integer.toString(game.player.getSkillExpOf(trainSkills[i]));
                g.drawString(text, 136, dy, 20);
                dy += GameUtil.fontHeight() + 4;
            }

            game.drawCursor(g, 2, 44 + (GameUtil.fontHeight()+4)*(cursor-scroll) + (GameUtil.fontHeight()-11)/2);
            return;
        }
        else if(menuState == 2 || menuState == 3)
        {
            game.drawStatusBars(g, 10);
            dx = 0;
            game.drawFrame(g, 2, 268, 100, 26);
            game.drawFrame(g, 2, 294, 236, 26);
            g.setColor(0xFFFFFF);
            // targetItem holds the skill id chosen in the picker. It indexes skillNames from 1, as
            // the picker does.
            String text = GameStrings.skillNames[targetItem - 1];
            text += Integer.toString(game.player.getSkillLevelOf(targetItem)) + "/" + Integer.toString(game.player.getSkillExpOf(targetItem));
            g.drawString(text, 15, 268 + (26 - GameUtil.fontHeight()) / 2, 20);
            drawStatus(g);

            if(menuState == 3)
            {
                dx = 0;
                game.drawFrame(g, 36, 62, 168, 26);
                game.drawFrame(g, 75, 88, 90, 68);
                g.setColor(0xFFFFFF);
                text = "你打算做什么？";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 62 + (26 - GameUtil.fontHeight()) / 2, 20);    
                text = "继续自修";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 102, 20);
                text = "停止自修";
                g.drawString(text, 120 - GameUtil.textWidth(text) / 2, 128, 20);    
                game.drawCursor(g, 78, 104 + 26 * cursor);
            }

            game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            game.drawChannelScrollingText(g);
            return;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Main dispatch
    // ═══════════════════════════════════════════════════

    public final void draw(Graphics g)
    {
        // Dispatches on mode. At most one branch matches, and a mode outside 1 to 5 draws nothing.
        if(mode == 1)
        {
            drawComposeMenu(g);
        }

        if(mode == 2)
        {
            drawWorkMenu(g);
        }

        if(mode == 3)
        {
            drawPlantMenu(g);
        }

        if(mode == 4)
        {
            drawReadMenu(g);
        }

        if(mode == 5)
        {
            drawTrainMenu(g);
        }
    }

    // ═══════════════════════════════════════════════════
    //  Key handling per mode
    // ═══════════════════════════════════════════════════

    private void handleWorkKeys()
    {
        // The cycle is ticked before keys are read, so a finished cycle is applied even while the
        // player sits in the settings or filter screens.
        tickWork();

        // Key 262144 steps back one level. From the choice box it closes the panel. From settings
        // it returns to the choice box, or to the running view while a cycle is busy. From the
        // filter list it returns to settings with the cursor on the filter row (2), and from the
        // running view it opens the pause box.
        if(game.isKeyDown(262144))
        {
            if(menuState == 0)
            {
                stopTask();
                return;
            }
            else if(menuState == 1)
            {
                if(!busy)
                {
                    cursor = 0;
                    menuState = 0;
                    redraw = false;
                    return;
                }
                else
                {
                    menuState = 3;
                    redraw = false;
                }
            }
            else if(menuState == 2)
            {
                menuState = 1;
                cursor = 2;
                return;
            }
            else if(menuState == 3)
            {
                menuState = 4;
                cursor = 0;
                return;
            }
        }
        else if(game.isKeyDown(4096))
        {
            // Key 4096 moves up. In the filter list, scroll follows so the cursor row never goes
            // above the first drawn row.
            if(menuState == 0 || menuState == 1 || menuState == 4)
            {
                if(cursor > 0)
                {
                    cursor--;
                    return;
                }
            }
            else if(menuState == 2 && cursor > 0)
            {
                cursor--;
                if(scroll > cursor)
                {
                    scroll--;
                }
            }
        }
        else if(game.isKeyDown(32768))
        {
            // Key 32768 moves down. The limits are 2 for the three-row boxes, 3 for the four
            // settings rows and collectedCount - 1 in the filter list.
            if(menuState == 0 || menuState == 4)
            {
                if(cursor < 2)
                {
                    cursor++;
                    return;
                }
            }
            else if(menuState == 1)
            {
                if(cursor < 3)
                {
                    cursor++;
                    return;
                }
            }
            else if(menuState == 2)
            {
                if(cursor < collectedCount - 1)
                {
                    cursor++;
                }
                else
                {
                    return;
                }

                // scroll moves once the cursor passes scroll + 16. From scroll 0, the step to
                // cursor 17 sets scroll to 1.
                if(scroll + 15 < cursor - 1)
                {
                    scroll++;
                }
            }
        }
        else if(game.isKeyDown(65536) || game.isKeyDown(131072))
        {
            // Keys 65536 and 131072 both confirm the row under the cursor.
            if(menuState == 0)
            {
                if(cursor == 0)
                {
                    // Work starts only while currentEnergy is above 0. beginWork sends the first
                    // request, and the view switches to the running state 3.
                    if(game.player.currentEnergy > 0)
                    {
                        beginWork();
                        menuState = 3;
                        return;
                    }
                    else
                    {
                        game.setMessageText("精力不足");
                        return;
                    }
                }
                else if(cursor == 1)
                {
                    menuState = 1;
                    cursor = 0;
                    redraw = true;
                    return;
                }
                else if(cursor == 2)
                {
                    stopTask();
                    return;
                }
            }
            else if(menuState == 1)
            {
                if(cursor == 0)
                {
                    // The two switches change only the fields on this panel until the cancel row
                    // calls endSession.
                    autoRest = !autoRest;
                    return;
                }
                else if(cursor == 1)
                {
                    filterItems = !filterItems;
                    return;
                }
                else if(cursor == 2)
                {
                    menuState = 2;
                    cursor = 0;
                    scroll = 0;
                    return;
                }
                else if(cursor == 3)
                {
                    // Leaving settings returns to the choice box when idle, or to the running view
                    // while a cycle is active. Either way endSession then calls
                    // game.sendBlockList.
                    if(!busy)
                    {
                        cursor = 0;
                        menuState = 0;
                    }
                    else
                    {
                        menuState = 3;
                    }

                    redraw = false;
                    endSession();
                    return;
                }
            }
            else if(menuState == 2)
            {
                // Confirm flips the entry under the cursor. harvestPlant drops a gathered item
                // only when both this flag and filterItems are on.
                collected[cursor].discarded = !collected[cursor].discarded;
                game.setItemFiltered(collected[cursor].itemId, collected[cursor].discarded);
                return;
            }
            else if(menuState == 4)
            {
                if(cursor == 0)
                {
                    menuState = 3;
                    return;
                }
                else if(cursor == 1)
                {
                    menuState = 1;
                    cursor = 0;
                    redraw = true;
                    return;
                }
                else if(cursor == 2)
                {
                    // Ending the work goes through cancelTask. That applies a result already
                    // received, or leaves cancelled set so onResult can apply it later.
                    cancelTask();
                }
            }
        }
    }

    /**
     * Handles reading keys. State 1 is the auto-rest question, 2 is reading and 3 is the pause
     * box. Confirming the question starts reading with the chosen setting, while key 262144 there
     * starts it with auto-rest off. In the pause box, row 0 resumes and row 1 ends the session
     * through cancelTask.
     */
    private void handleReadKeys()
    {
        // Like the other handlers it ticks first, so results keep being applied while the pause
        // box is open.
        tickRead();

        if(game.isKeyDown(262144))
        {
            if(menuState == 1)
            {
                // autoRest is stored before beginReading, because tickReadResult reads it whenever
                // stamina reaches 0.
                autoRest = false;
                menuState = 2;
                game.requestRedraw();
                beginReading();
            }
            else if(menuState == 2)
            {
                menuState = 3;
                cursor = 0;
            }
            else if(menuState == 3)
            {
                // Pressing 262144 in the pause box resumes. requestRedraw asks the game screen to
                // repaint the now uncovered view.
                menuState = 2;
                game.requestRedraw();
            }
        }
        else if(game.isKeyDown(4096))
        {
            if(menuState == 1 || menuState == 3)
            {
                if(cursor > 0)
                {
                    cursor--;
                }
            }
        }
        else if(game.isKeyDown(32768))
        {
            if(menuState == 1 || menuState == 3)
            {
                if(cursor < 1)
                {
                    cursor++;
                }
            }
        }
        else if(game.isKeyDown(65536) || game.isKeyDown(131072))
        {
            if(menuState == 1)
            {
                if(cursor == 0)
                {
                    autoRest = true;
                }
                else
                {
                    autoRest = false;
                }

                menuState = 2;
                beginReading();
                game.requestRedraw();
            }
            else if(menuState == 3)
            {
                if(cursor == 0)
                {
                    menuState = 2;
                    game.requestRedraw();
                }
                else
                {
                    cancelTask();
                }
            }
        }
    }

    /**
     * Handles training keys. State 1 is the skill picker, 2 is training and 3 is the pause box.
     * Key 262144 closes the panel from the picker, opens the pause box while training and resumes
     * from the pause box.
     */
    private void handleTrainKeys()
    {
        tickTrain();

        if(game.isKeyDown(262144))
        {
            if(menuState == 1)
            {
                stopTask();
            }
            else if(menuState == 2)
            {
                menuState = 3;
                cursor = 0;
            }
            else if(menuState == 3)
            {
                menuState = 2;
                game.requestRedraw();
            }
        }
        else if(game.isKeyDown(4096))
        {
            if(menuState == 1)
            {
                if(cursor > 0)
                {
                    cursor--;

                    if(scroll > cursor)
                    {
                        scroll--;
                    }
                }
            }
            else if(menuState == 3)
            {
                // In the two-row pause box, up and down jump straight to row 0 or row 1.
                cursor = 0;
            }
        }
        else if(game.isKeyDown(32768))
        {
            if(menuState == 1)
            {
                if(cursor < trainSkillCount - 1)
                {
                    cursor++;

                    // The picker scrolls when the cursor passes scroll + 6. From scroll 0, moving
                    // to cursor 7 sets scroll to 1.
                    if(cursor > scroll + 6)
                    {
                        scroll++;
                    }
                }
            }
            else if(menuState == 3)
            {
                cursor = 1;
            }
        }
        else if(game.isKeyDown(65536) || game.isKeyDown(131072))
        {
            if(menuState == 1)
            {
                // Guards an empty training list: with trainSkillCount 0 the cursor stays at 0 and
                // nothing starts.
                if(cursor >= trainSkillCount)
                {
                    return;
                }

                redraw = false;
                menuState = 2;
                // autoRest is set here, but tickTrainResult rests on zero stamina whenever money
                // allows, without reading this flag.
                autoRest = true;
                // The chosen skill id goes into targetItem. The ticks, applyResult and onResult
                // all use it both for the exp gain and for the next reqStatus.
                targetItem = trainSkills[cursor];
                beginTraining(targetItem);
                game.requestRedraw();
            }
            else if(menuState == 3)
            {
                if(cursor == 0)
                {
                    menuState = 2;
                    game.requestRedraw();
                }
                else
                {
                    cancelTask();
                }
            }
        }
    }

    /**
     * Handles planting keys. State 0 is the choice box, 1 settings, 2 the seed list, 3 planting
     * and 4 the pause box, which uses subCursor. Each key branch returns after acting on the
     * current state.
     */
    private void handlePlantKeys()
    {
        tickPlant();

        if(game.isKeyDown(262144))
        {
            if(menuState == 0)
            {
                stopTask();
                return;
            }
            else if(menuState == 1)
            {
                if(!busy)
                {
                    cursor = 0;
                    menuState = 0;
                    return;
                }
                else
                {
                    menuState = 3;
                    return;
                }
            }
            else if(menuState == 2)
            {
                // Backing out of the seed list returns to the choice box with its cursor on the
                // first row.
                menuState = 0;
                cursor = 0;
                return;
            }
            else if(menuState == 3)
            {
                menuState = 4;
                subCursor = 0;
                return;
            }
        }
        else if(game.isKeyDown(4096))
        {
            if(menuState == 0 || menuState == 1)
            {
                if(cursor > 0)
                {
                    cursor--;
                    return;
                }
            }
            else if(menuState == 2)
            {
                if(cursor > 0)
                {
                    cursor--;

                    if(scroll > cursor)
                    {
                        scroll--;
                    }
                }
            }
            else if(menuState == 4 && subCursor > 0)
            {
                subCursor--;
            }
        }
        else if(game.isKeyDown(32768))
        {
            if(menuState == 0)
            {
                if(cursor < 2)
                {
                    cursor++;
                    return;
                }
            }
            else if(menuState == 1)
            {
                if(cursor < 1)
                {
                    cursor++;
                    return;
                }
            }
            else if(menuState == 2)
            {
                if(cursor < plantableCount - 1)
                {
                    cursor++;
                }
                else
                {
                    return;
                }

                // scroll moves once the cursor passes scroll + 8. From scroll 0, the step to
                // cursor 9 sets scroll to 1.
                if(scroll + 7 < cursor - 1)
                {
                    scroll++;
                }
            }
            else if(menuState == 4 && subCursor < 2)
            {
                subCursor++;
            }
        }
        else if(game.isKeyDown(65536) || game.isKeyDown(131072))
        {
            if(menuState == 0)
            {
                if(cursor == 0)
                {
                    // Start opens the seed list only while currentEnergy is above 0. Planting
                    // itself begins when a seed is confirmed there.
                    if(game.player.currentEnergy > 0)
                    {
                        menuState = 2;
                        return;
                    }
                    else
                    {
                        game.setMessageText("精力不足");
                        return;
                    }
                }
                else if(cursor == 1)
                {
                    menuState = 1;
                    cursor = 0;
                    return;
                }
                else if(cursor == 2)
                {
                    stopTask();
                    return;
                }
            }
            else if(menuState == 1)
            {
                if(cursor == 0)
                {
                    autoRest = !autoRest;
                    return;
                }
                else if(cursor == 1)
                {
                    // Cancel in settings calls endSession first. It then returns to the choice box
                    // when idle, or to the planting view while a cycle is busy.
                    endSession();

                    if(!busy)
                    {
                        cursor = 0;
                        menuState = 0;
                    }
                    else
                    {
                        menuState = 3;
                    }

                    return;
                }
            }
            else if(menuState == 2)
            {
                // The bound check keeps an empty list from starting anything. A seed above
                // planting skill 4 is refused with a message. Otherwise cursor is kept in
                // selectedIndex, which the result steps use for every later seed of the session.
                if(cursor < plantableCount)
                {
                    if(plants[plantable[cursor].index].level > game.player.getSkillLevel(4))
                    {
                        game.setMessageText("等级不足无法种植");
                        return;
                    }

                    selectedIndex = cursor;
                    beginPlanting();
                    menuState = 3;
                    return;
                }
            }
            else if(menuState == 4)
            {
                if(subCursor == 0)
                {
                    menuState = 3;
                    return;
                }
                else if(subCursor == 1)
                {
                    menuState = 1;
                    cursor = 0;
                    return;
                }
                else if(subCursor == 2)
                {
                    cancelTask();
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  Result processing / cancel / apply
    // ═══════════════════════════════════════════════════

    private void stopTask()
    {
        // Closing drops the menu animation, tells the game the work is over and restores the
        // scene. It is used when nothing is pending, or when a session ends on its own from a
        // result step.
        menu = null;
        game.clearWork();
        game.restoreSceneState();
    }

    /**
     * Ends a session from a pause box. A result that has already arrived (resultCode >= 0) is
     * applied at once and the work is cleared. Otherwise cancelled is set, so onResult applies the
     * late result and then calls clearWork. In both cases the scene is restored right away.
     */
    private void cancelTask()
    {
        menu = null;

        if(resultCode >= 0)
        {
            applyResult(resultCode);
            game.clearWork();
        }
        else
        {
            cancelled = true;
        }

        game.restoreSceneState();
    }

    // ═══════════════════════════════════════════════════
    //  Compose key handling
    // ═══════════════════════════════════════════════════

    private void handleComposeKeys()
    {
        // tickCompose runs first, so a repeating compose keeps cycling while the detail view is
        // shown.
        tickCompose();

        if(game.isKeyDown(262144))
        {
            if(menuState == 0)
            {
                stopTask();
                return;
            }
            else if(menuState == 1)
            {
                // Types above 2 have no category box to go back to, so leaving their picker closes
                // the panel.
                if(workType > 2)
                {
                    stopTask();
                    return;
                }

                menuState = 0;
                cursor = 0;
                return;
            }
            else if(menuState == 2 && !busy)
            {
                // The detail view can be left only while no compose cycle is busy.
                menuState = 1;
                return;
            }
        }
        else if(game.isKeyDown(4096))
        {
            if(menuState == 0)
            {
                if(cursor > 0)
                {
                    cursor--;
                    return;
                }
            }
            else if(menuState == 1 && subCursor > 0)
            {
                subCursor--;
                if(scroll > subCursor)
                {
                    scroll--;
                    return;
                }
            }
        }
        else if(game.isKeyDown(32768))
        {
            if(menuState == 0)
            {
                // The category limits follow the draw loops: cursor 0 to 4 for type 1 and 0 to 3
                // for type 2.
                if(workType == 1 && cursor < 4)
                {
                    cursor++;
                }

                if(workType == 2 && cursor < 3)
                {
                    cursor++;
                    return;
                }
            }
            else if(menuState == 1)
            {
                // This is the number of rows the picker draws from y 44 to 300; with a 16-pixel font,
                // 256 / 20 = 12.
                int visibleItems = 256 / (GameUtil.fontHeight() + 4);

                if(subCursor < composeCount - 1)
                {
                    subCursor++;
                }
                else
                {
                    return;
                }

                // scroll moves once subCursor reaches scroll + visibleItems. With 12 visible rows,
                // scroll 0 and subCursor 12 set scroll to 1.
                if(scroll + visibleItems <= subCursor)
                {
                    scroll++;
                }
            }
        }
        else if(game.isKeyDown(16384))
        {
            if(menuState == 1)
            {
                // Keys 16384 and 8192 jump eight recipes in the picker when the target index
                // exists. In the detail view they switch between the three action buttons, 0 to 2.
                if(subCursor + 8 < composeCount)
                {
                    subCursor += 8;
                }
                else
                {
                    return;
                }
            }
            else if(menuState == 2 && composeAction < 2)
            {
                composeAction++;
                return;
            }
        }
        else if(game.isKeyDown(8192))
        {
            if(menuState == 1)
            {
                if(subCursor - 8 >= 0)
                {
                    subCursor -= 8;
                }
                else
                {
                    return;
                }
            }
            else if(menuState == 2 && composeAction > 0)
            {
                composeAction--;
                return;
            }
        }
        else if(game.isKeyDown(131072) || game.isKeyDown(65536))
        {
            if(menuState == 0)
            {
                if(workType == 1)
                {
                    // Category rows map to recipe tables: type 1 rows 0 to 4 load tables 1 to 5,
                    // and type 2 rows 0 to 3 load tables 6 to 9. menuState stays 0 here, and
                    // openComposeList moves it to the picker.
                    loadComposes(cursor + 1);
                    game.startCompose(2);
                    return;
                }

                if(workType == 2)
                {
                    loadComposes(cursor + 6);
                    game.startCompose(2);
                    return;
                }
            }
            else if(menuState == 1)
            {
                // Opening the detail view resets composeAction to 0, the first button.
                menuState = 2;
                System.out.println("handlecompose:" + subCursor);
                composeAction = 0;
                game.requestRedraw();
                return;
            }
            else if(menuState == 2)
            {
                if(composeAction == 0 || composeAction == 1)
                {
                    if(composeAction == 0)
                    {
                        // Actions 0 and 1 both start a compose. Action 1 also sets composeRepeat,
                        // so tickCompose and onResult start the next cycle themselves. Action 2
                        // returns to the picker.
                        composeRepeat = false;
                    }
                    else
                    {
                        composeRepeat = true;
                    }

                    selectedIndex = subCursor;

                    // canCompose shows its own message when a check fails, so nothing more happens
                    // here when it returns false.
                    if(canCompose(selectedIndex))
                    {
                        beginComposing(selectedIndex);
                    }
                }
                else if(composeAction == 2)
                {
                    menuState = 1;
                    return;
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  Main update dispatch
    // ═══════════════════════════════════════════════════

    public final void update()
    {
        // Each handler ticks the running cycle and then reads keys. A mode outside 1 to 5 does
        // nothing.
        if(mode == 1)
        {
            handleComposeKeys();
            return;
        }

        if(mode == 2)
        {
            handleWorkKeys();
            return;
        }

        if(mode == 3)
        {
            handlePlantKeys();
            return;
        }

        if(mode == 4)
        {
            handleReadKeys();
            return;
        }

        if(mode == 5)
        {
            handleTrainKeys();
            return;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Harvestable item loading (collect.dat)
    // ═══════════════════════════════════════════════════

    private boolean loadCollected(int targetType)
    {
        // One 3000-byte buffer serves both the header and the entries. Counts are signed bytes, so
        // one activity's block is at most 127 * 4 = 508 bytes.
        byte[] rawData = new byte[READ_BUFFER_SIZE];
        InputStream fs;

        try
        {
            // getResourceAsStream returns null for a missing resource. Both a thrown exception and
            // null make the method return false with nothing loaded.
            fs = getClass().getResourceAsStream("/res/dat/collect.dat");
        }
        catch(Exception ex)
        {
            return false;
        }

        if(fs == null)
        {
            return false;
        }

        try
        {
            // Header: one entry count per activity
            fs.read(rawData, 0, 3);
            int offset = 0;

            // Compute offset into file for the selected activity's data
            for(int activityIdx = 0; activityIdx < targetType - 1; activityIdx++)
            {
                // Each earlier activity's count times 4 bytes is skipped. With header counts 5, 3,
                // 4 and targetType 3, the method skips (5 + 3) * 4 = 32 bytes past the header and
                // then reads 16.
                offset += rawData[activityIdx] * 4;
            }

            collectedCount = rawData[targetType - 1];
            fs.skip(offset);
            fs.read(rawData, 0, 4 * collectedCount);
            collected = new CollectedEntry[collectedCount];
            int pos = 0;

            // Each 4-byte entry holds the item id read by readShortLittle, then the level byte,
            // then one byte that is stepped over.
            for(int i = 0; i < collectedCount; i++)
            {
                collected[i] = new CollectedEntry();
                collected[i].itemId = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                collected[i].level = rawData[pos++];
                pos++;
            }
        }
        catch(IOException ex)
        {
        }

        try
        {
            fs.close();
        }
        catch(IOException ex)
        {
        }

        // The filter flag of each entry is set from game.hasItem after loading, so the list opens
        // with the states stored by earlier toggles.
        for(int i = 0; i < collectedCount; i++)
        {
            System.out.println("loadcollect:" + collected[i].itemId);

            // A true game.hasItem for the item ID starts the entry as filtered. Toggling in the
            // filter list stores the new state with setItemFiltered under the same ID.
            if(game.hasItem(collected[i].itemId))
            {
                collected[i].discarded = true;
                System.out.println("true");
            }
            else
            {
                collected[i].discarded = false;
            }
        }

        return true;
    }

    // ═══════════════════════════════════════════════════
    //  Plantable list building
    // ═══════════════════════════════════════════════════

    private void buildPlantable()
    {
        // The list is rebuilt from scratch with room for MAX_PLANTS (20) entries. Only seeds the
        // player carries at least one of are added, each keeping its index into plants and the
        // carried count.
        plantable = null;
        plantable = new PlantableEntry[MAX_PLANTS];
        plantableCount = 0;

        for(int i = 0; i < plantCount; i++)
        {
            int c;
            if((c = game.player.countItemById(plants[i].itemId)) > 0)
            {
                plantable[plantableCount] = new PlantableEntry();
                plantable[plantableCount].index = (byte)i;
                plantable[plantableCount].count = (short)c;
                plantableCount++;
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  Plant loading (plant.dat)
    // ═══════════════════════════════════════════════════

    private boolean loadPlants()
    {
        byte[] rawData = new byte[READ_BUFFER_SIZE];
        InputStream fs;

        try
        {
            fs = getClass().getResourceAsStream("/res/dat/plant.dat");
        }
        catch(Exception ex)
        {
            return false;
        }

        if(fs == null)
        {
            return false;
        }

        try
        {
            // Read plant count (2B)
            fs.read(rawData, 0, 2);
            int offset = 0;
            // The count is read as a short and cast to byte, so a value above 127 would turn
            // negative.
            plantCount = (byte)GameUtil.readShortLittle(rawData, offset);
            plants = new PlantInfo[plantCount];

            // Read plant entries (5B each: itemId(2B) + level(1B) + 2 skipped bytes)
            fs.read(rawData, 0, plantCount * 5);
            int pos = 0;

            // Entries are 5 bytes: the id, the level, then two bytes stepped over by pos += 2.
            // Entry 2 therefore starts at byte 10.
            for(int i = 0; i < plantCount; i++)
            {
                plants[i] = new PlantInfo();
                plants[i].itemId = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                plants[i].level = rawData[pos++];
                pos += 2;
            }
        }
        catch(IOException ex)
        {
        }

        try
        {
            fs.close();
        }
        catch(IOException ex)
        {
        }

        // buildPlantable runs only after plants is filled, because it looks up each plant's item
        // id in the inventory.
        buildPlantable();

        return true;
    }

    // ═══════════════════════════════════════════════════
    //  Recipe query helpers
    // ═══════════════════════════════════════════════════

    public final int getComposeItemId(int i)
    {
        // Index i counts within the currently loaded recipe table, which loadComposes replaces
        // whenever a category is chosen.
        return composes[i].itemId;
    }

    /**
     * Moves a crafting session to the recipe picker with the cursor and scroll at the top. Outside
     * mode 1 it does nothing. Within this class it is the only way from menuState 0 or -1 to the
     * picker.
     */
    public final void openComposeList()
    {
        if(mode == 1)
        {
            menuState = 1;
            subCursor = 0;
            scroll = 0;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Crafting recipe loading (synth.dat)
    // ═══════════════════════════════════════════════════

    private boolean loadComposes(int workType)
    {
        byte[] rawData = new byte[READ_BUFFER_SIZE];
        InputStream fs;

        try
        {
            fs = getClass().getResourceAsStream("/res/dat/synth.dat");
        }
        catch(Exception ex)
        {
            return false;
        }

        if(fs == null)
        {
            return false;
        }

        try
        {
            // Header: recipe count per type (16B, one byte per type)
            fs.read(rawData, 0, 16);
            int offset = 0;

            // Compute offset into recipe data for the requested type
            for(int i = 0; i < workType - 1; i++)
            {
                // Recipes of earlier types are skipped at 15 bytes each. With counts 4 and 6
                // before type 3, 150 bytes are skipped after the 16-byte header.
                offset += rawData[i] * RECIPE_ENTRY;
            }

            composeCount = rawData[workType - 1];
            fs.skip(offset);
            fs.read(rawData, 0, RECIPE_ENTRY * composeCount);
            composes = null;
            composes = new ComposeRecipe[composeCount];
            int pos = 0;
            System.out.println("loadcompose:" + composeCount);

            // Each 15-byte entry is the product id and the skill level, then four (id, count)
            // pairs of 3 bytes each. A slot with id 0 is unused.
            for(int i = 0; i < composeCount; i++)
            {
                composes[i] = new ComposeRecipe();
                composes[i].itemId = GameUtil.readShortLittle(rawData, pos);
                System.out.println("loadcompose:" + composes[i].itemId);
                pos += 2;
                composes[i].skillLevel = rawData[pos++];
                composes[i].materialIds[0] = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                composes[i].materialCounts[0] = rawData[pos++];
                composes[i].materialIds[1] = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                composes[i].materialCounts[1] = rawData[pos++];
                composes[i].materialIds[2] = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                composes[i].materialCounts[2] = rawData[pos++];
                composes[i].materialIds[3] = GameUtil.readShortLittle(rawData, pos);
                pos += 2;
                composes[i].materialCounts[3] = rawData[pos++];
            }
        }
        catch(IOException ex)
        {
        }

        try
        {
            fs.close();
        }
        catch(IOException ex)
        {
        }

        return true;
    }

    // ═══════════════════════════════════════════════════
    //  Crafting validation
    // ═══════════════════════════════════════════════════

    /** Checks if the player meets all requirements (materials, skill level, stamina)
     *  to craft the selected recipe. Shows an error message if not and returns false. */
    private boolean canCompose(int composeIdx)
    {
        // Check materials
        for(int i = 0; i < 4; i++)
        {
            // A slot is checked only when its id is above 0. The first short material stops the
            // check with a message.
            if(composes[composeIdx].materialIds[i] > 0
                    && game.player.countItemById(composes[composeIdx].materialIds[i]) < composes[composeIdx].materialCounts[i])
            {
                game.setMessageText("材料不足");
                return false;
            }
        }

        // Check skill level
        if(game.player.getSkillLevelByAttr(workType) < composes[composeIdx].skillLevel)
        {
            game.setMessageText("技能等级不足");
            return false;
        }

        // Check stamina (need at least CRAFT_STAMINA_COST for one round)
        if(game.player.currentEnergy < CRAFT_STAMINA_COST)
        {
            game.setMessageText("精力不足");
            return false;
        }

        return true;
    }

    /**
     * Completes crafting: removes materials, grants the product on success, and increases skill.
     *
     * @param composeIdx index of the compose recipe
     * @param countSkill true on success: grants the product and the larger skill gain
     * @return true if the compose finished successfully
     */
    private boolean finishCompose(int composeIdx, boolean countSkill)
    {
        // Consume materials
        for(int i = 0; i < 4; i++)
        {
            // Materials are removed for failed and successful composes alike.
            if(composes[composeIdx].materialIds[i] > 0)
            {
                game.player.removeItemById(composes[composeIdx].materialIds[i], composes[composeIdx].materialCounts[i]);
            }
        }

        int expGain;
        // Stamina is charged through penalizeAndRecover with CRAFT_STAMINA_COST, the same 20 that
        // canCompose requires.
        game.player.penalizeAndRecover(CRAFT_STAMINA_COST);

        if(countSkill)
        {
            // Success gives getAptitude() / 2 skill exp and failure gives / 4, so a base of 40
            // gives 20 or 10.
            expGain = game.player.getAptitude() / 2;

            ItemRecord rec = game.getItemInfo(composes[composeIdx].itemId);
            short amount;
            // Items of tier 1 are added with their maxCount as the amount; every other item is
            // added with amount 1.
            if(1 == ItemRecord.tierOf(rec.category))
            {
                amount = rec.maxCount;
            }
            else
            {
                amount = 1;
            }

            game.player.addItemStack(rec, amount, 0, 0, 0, 0, false);
        }
        else
        {
            expGain = game.player.getAptitude() / 4;
        }

        // Crafting maps workType through mapAttrToSkillId before adding exp, whereas gathering
        // passes workType to addSkillExp directly.
        int skillId = game.player.mapAttrToSkillId(workType);
        game.player.addSkillExp(skillId, expGain);

        // Always returns true, and both callers ignore the value.
        return true;
    }

    // ═══════════════════════════════════════════════════
    //  Crafting execution
    // ═══════════════════════════════════════════════════

    /** Starts the next compose cycle after re-checking materials and stamina. */
    private void startCompose()
    {
        // Unlike beginComposing, this re-checks materials and stamina, because tickCompose and
        // onResult call it to repeat. When a check fails it shows a message and leaves busy false,
        // so repeating stops there.
        for(int i = 0; i < 4; i++)
        {
            if(composes[selectedIndex].materialIds[i] > 0
                    && game.player.countItemById(composes[selectedIndex].materialIds[i]) < composes[selectedIndex].materialCounts[i])
            {
                game.setMessageText("材料不足");
                return;
            }
        }

        if(game.player.currentEnergy < CRAFT_STAMINA_COST)
        {
            game.setMessageText("精力不足");
            return;
        }

        int actionMode;

        // resultCode and busy are reset only after both checks have passed.
        resultCode = -1;
        busy = true;

        // The action number matches the table loaded for this category. cursor still holds the
        // category row, so type 1 sends 1 + cursor and type 2 sends 6 + cursor, while higher types
        // send workType + 7.
        if(workType == 1)
        {
            actionMode = 1 + cursor;
        }
        else
        {
            if(workType == 2)
            {
                actionMode = 6 + cursor;
            }
            else
            {
                actionMode = workType + 7;
            }
        }

        game.controller.reqStatus(mode, actionMode, composes[selectedIndex].itemId);
        startTime = System.currentTimeMillis();
        // phase 0 makes the next rebuild of statusText show the start text. statusText itself is
        // not cleared here.
        phase = 0;
    }

    /** Starts a compose cycle for the given recipe. */
    private void beginComposing(int itemIndex)
    {
        // resultCode -1 means no result has arrived yet. The ticks, onResult and cancelTask test
        // resultCode >= 0, so it must be reset before every reqStatus.
        resultCode = -1;
        busy = true;

        int actionMode;

        if(workType == 1)
        {
            actionMode = 1 + cursor;
        }
        else
        {
            if(workType == 2)
            {
                actionMode = 6 + cursor;
            }
            else
            {
                actionMode = workType + 7;
            }
        }

        // The request carries the product id of the chosen recipe as its item argument.
        game.controller.reqStatus(mode, actionMode, composes[itemIndex].itemId);
        startTime = System.currentTimeMillis();
        phase = 0;
        // Clearing statusText makes drawStatus rebuild it at once from phase 0.
        statusText = null;
    }

    // ═══════════════════════════════════════════════════
    //  Planting execution
    // ═══════════════════════════════════════════════════

    /** Starts a planting cycle with the selected seed. */
    private void beginPlanting()
    {
        resultCode = -1;
        busy = true;
        // harvestCount restarts with each session and becomes 1 once the first request is sent.
        harvestCount = 0;
        // reqSceneList (msg 40) runs only before the first action of a session; follow-up cycles
        // call reqStatus alone.
        game.controller.reqSceneList();
        game.controller.reqStatus(mode, workType, plants[plantable[selectedIndex].index].itemId);
        harvestCount++;
        startTime = System.currentTimeMillis();
        // One seed is taken from both the list count and the inventory before any result arrives.
        // cursor equals selectedIndex at this point, since handlePlantKeys sets it just before.
        plantable[cursor].count--;
        game.player.removeItemById(plants[plantable[selectedIndex].index].itemId, 1);
        phase = 0;
        statusText = null;
    }

    // ═══════════════════════════════════════════════════
    //  Read / Train execution
    // ═══════════════════════════════════════════════════

    /** Starts a reading work cycle. */
    private void beginReading()
    {
        resultCode = -1;
        busy = true;
        harvestCount = 0;
        game.controller.reqSceneList();
        // Reading sends 0 as the item argument, as gathering does, while training sends the skill
        // id.
        game.controller.reqStatus(mode, workType, 0);
        harvestCount++;
        startTime = System.currentTimeMillis();
        phase = 0;
        statusText = null;
    }

    /** Starts a skill training work cycle. */
    private void beginTraining(int skillId)
    {
        resultCode = -1;
        busy = true;
        harvestCount = 0;
        game.controller.reqSceneList();
        // skillId here is targetItem, and tickTrainResult sends the same value for every later
        // cycle.
        game.controller.reqStatus(mode, workType, skillId);
        harvestCount++;
        startTime = System.currentTimeMillis();
        phase = 0;
        statusText = null;
    }

    // ═══════════════════════════════════════════════════
    //  Work execution
    // ═══════════════════════════════════════════════════

    /** Starts a gathering work cycle. */
    private void beginWork()
    {
        // This is the same start sequence as reading: reset the result, mark busy, restart
        // harvestCount, request the scene list once and then the first status.
        resultCode = -1;
        busy = true;
        harvestCount = 0;
        game.controller.reqSceneList();
        game.controller.reqStatus(mode, workType, 0);
        harvestCount++;
        startTime = System.currentTimeMillis();
        phase = 0;
        statusText = null;
    }

    // ═══════════════════════════════════════════════════
    //  Auto-tick functions (per mode)
    // ═══════════════════════════════════════════════════

    /** Planting tick: ends a rest, or applies a received result once the cycle interval has passed. */
    private void tickPlant()
    {
        // busy gates the tick, so nothing happens before a session starts.
        if(!busy)
        {
            return;
        }

        // startTime was reset when the rest began. After PHASE_INTERVAL (8000 ms), resetForRespawn
        // runs and tickPlantResult checks seeds and stamina again before planting on.
        if(waiting)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                waiting = false;
                game.player.resetForRespawn();
                tickPlantResult();
            }

            return;
        }
        else if(System.currentTimeMillis() - startTime > PHASE_INTERVAL && resultCode >= 0)
        {
            // A result is applied only once 8000 ms have passed and onResult has stored a code. If
            // the code arrives later, onResult applies it itself. Code 0 costs stamina and gives
            // getAptitude() / 4 planting exp (10 for an aptitude of 40), and any other code
            // harvests pendingItem.
            if(resultCode == 0)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);
                game.player.addSkillExp(4, game.player.getAptitude() / 4);
                showMessage(workMessages[3]);
                tickPlantResult();
                return;
            }
            else
            {
                harvestHerb(pendingItem);
                return;
            }
        }
    }

    /** Gathering tick: ends a rest, or applies a received result once the cycle interval has passed. */
    private void tickWork()
    {
        if(!busy)
        {
            return;
        }

        // The rest works as in planting: after 8000 ms resetForRespawn runs and tickWorkResult
        // decides whether to continue.
        if(waiting)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                waiting = false;
                game.player.resetForRespawn();
                tickWorkResult();
            }

            return;
        }
        else if(System.currentTimeMillis() - startTime > PHASE_INTERVAL && resultCode >= 0)
        {
            // Failure messages are picked by workType - 1, so workType 2 shows the second
            // workMessages entry.
            if(resultCode == 0)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);
                game.player.addSkillExp(workType, game.player.getAptitude() / 4);
                showMessage(workMessages[workType - 1]);
                tickWorkResult();
                return;
            }
            else
            {
                // A success goes to harvestPlant, which continues the session through
                // tickWorkResult.
                harvestPlant(pendingItem);
                return;
            }
        }
    }

    /** Reading tick: ends a rest, or applies a received result once the cycle interval has passed. */
    private void tickRead()
    {
        if(!busy)
        {
            return;
        }

        if(waiting)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                waiting = false;
                game.player.resetForRespawn();
                tickReadResult();
            }

            return;
        }
        else if(System.currentTimeMillis() - startTime > PHASE_INTERVAL && resultCode >= 0)
        {
            // Reading charges stamina for both outcomes. Skill 11 gains getAptitude() / 4 on code
            // 0 and getAptitude() / 2 otherwise, which is 10 or 20 for an aptitude of 40.
            game.player.penalizeAndRecover(WORK_STAMINA_COST);

            if(resultCode == 0)
            {
                game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 4);
                showMessage("书中内容晦涩难懂，令人昏昏欲睡");
            }
            else
            {
                game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 2);
                showMessage("被书中内容所吸引，思维愈发清晰了");
            }

            tickReadResult();
            return;
        }
    }

    /** Training tick: ends a rest, or applies a received result once the cycle interval has passed. */
    private void tickTrain()
    {
        if(!busy)
        {
            return;
        }

        if(waiting)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                waiting = false;
                game.player.resetForRespawn();
                tickTrainResult();
            }

            return;
        }
        else if(System.currentTimeMillis() - startTime > PHASE_INTERVAL && resultCode >= 0)
        {
            // Each training cycle charges stamina, removes getAptitude() / 2 general exp through
            // loseExp and adds the same amount to the trained skill. With an aptitude of 40 that
            // moves 20 points.
            game.player.penalizeAndRecover(WORK_STAMINA_COST);
            game.player.loseExp(game.player.getAptitude() / 2);
            game.player.addSkillExpWithLevelUp(targetItem, game.player.getAptitude() / 2);
            showMessage("对于武功的理解加深了");
            tickTrainResult();
            return;
        }
    }

    /** Completes a successful compose and reports the received item. */
    private void awardItem(int composeIdx)
    {
        // The message names pendingItem, the id stored by onResult, while finishCompose adds the
        // recipe's product.
        finishCompose(composeIdx, true);
        ItemRecord rec = game.getItemInfo(pendingItem);
        game.setMessageText("得到" + game.getShortText(rec.textId));
        // Resetting resultCode keeps a later cancelTask from applying the same result a second
        // time.
        resultCode = -1;
    }

    /** Compose tick: once the cycle interval has passed, applies any received result,
     *  ends the cycle and starts the next one when repeating. */
    private void tickCompose()
    {
        if(!busy)
        {
            return;
        }

        // Composes use the shorter COMPOSE_INTERVAL (4000 ms). After it, any received result is
        // applied and busy is cleared even if no result has come. A repeating session then starts
        // again through startCompose.
        if(System.currentTimeMillis() - startTime > COMPOSE_INTERVAL)
        {
            if(resultCode >= 0)
            {
                if(resultCode == 0)
                {
                    finishCompose(subCursor, false);
                    game.setMessageText("合成失败");
                }
                else
                {
                    awardItem(subCursor);
                }
            }

            busy = false;

            if(composeRepeat)
            {
                startCompose();
            }
        }
    }

    /** Saves the auto-rest and item-filter settings after the settings menu closes. */
    private void endSession()
    {
        // endSession only forwards to game.sendBlockList. Both settings menus call it when their
        // cancel row is confirmed.
        game.sendBlockList();
    }

    /** After a planting cycle: stops when seeds or stamina run out (or starts resting),
     *  otherwise plants the next seed. */
    private void tickPlantResult()
    {
        // The result is marked consumed first, so the next cycle waits for a fresh onResult.
        resultCode = -1;

        // harvestCount counts started cycles and is already 1 after the begin call. Every tenth
        // cycle grants getAptitude() / 2 honor, for example 15 for a base of 30, and then the
        // count restarts.
        if(harvestCount == 10)
        {
            harvestCount = 0;
            game.player.honor += game.player.getAptitude() / 2;
            game.messageBox.addSystemMessage("获得技能经验");
        }

        // The session ends when the chosen seed runs out. Its count was lowered each time that
        // seed was planted.
        if(plantable[selectedIndex].count == 0)
        {
            stopTask();
            return;
        }

        // At zero stamina the panel closes when autoRest is off, and also when money is below
        // AUTO_REST_COST (200), so money of 150 stops the work. Otherwise a rest starts, and
        // tickPlant ends it after 8000 ms.
        if(game.player.currentEnergy == 0)
        {
            if(!autoRest)
            {
                stopTask();
                game.setMessageText("精力不足…工作停止");
                return;
            }

            if(game.player.money < AUTO_REST_COST)
            {
                stopTask();
                game.setMessageText("金钱不足…工作停止");
                return;
            }

            waiting = true;
            startTime = System.currentTimeMillis();
            return;
        }
        else
        {
            // Otherwise the next seed is taken and requested, and phase 1 selects the restart
            // text.
            plantable[selectedIndex].count--;
            game.player.removeItemById(plants[plantable[selectedIndex].index].itemId, 1);
            game.controller.reqStatus(mode, workType, plants[plantable[selectedIndex].index].itemId);
            harvestCount++;
            startTime = System.currentTimeMillis();
            phase = 1;
            return;
        }
    }

    /** After a gathering cycle: stops when stamina runs out (or starts resting),
     *  otherwise starts the next cycle. */
    private void tickWorkResult()
    {
        resultCode = -1;

        // Gathering grants the same honor every tenth cycle as planting, but adds no system
        // message.
        if(harvestCount == 10)
        {
            harvestCount = 0;
            game.player.honor += game.player.getAptitude() / 2;
        }

        // The stop and rest rules are the same as in tickPlantResult: no autoRest or money below
        // 200 closes the panel, otherwise a rest begins.
        if(game.player.currentEnergy == 0)
        {
            if(!autoRest)
            {
                stopTask();
                game.setMessageText("精力不足…工作停止");
                return;
            }

            if(game.player.money < AUTO_REST_COST)
            {
                stopTask();
                game.setMessageText("金钱不足…工作停止");
                return;
            }

            waiting = true;
            startTime = System.currentTimeMillis();
            return;
        }
        else
        {
            // Each new gathering cycle sends 0 as the item argument, as beginWork does, and phase
            // 1 selects the restart text.
            game.controller.reqStatus(mode, workType, 0);
            harvestCount++;
            startTime = System.currentTimeMillis();
            phase = 1;
            return;
        }
    }

    /** After a reading cycle: reports when the target level is reached, stops when
     *  stamina runs out (or starts resting), otherwise starts the next cycle. */
    private void tickReadResult()
    {
        resultCode = -1;

        // The target check comes first, so reaching targetItem ends reading even with stamina
        // left. A target of 5 stops when skill 11 reaches level 5.
        if(game.player.getSkillLevelOf(11) >= targetItem)
        {
            stopTask();
            game.setMessageText("大功告成！书中内容您已经倒背如流了");
            return;
        }

        if(game.player.currentEnergy == 0)
        {
            if(!autoRest)
            {
                stopTask();
                game.setMessageText("精力不足…工作停止");
                return;
            }

            if(game.player.money < AUTO_REST_COST)
            {
                stopTask();
                game.setMessageText("金钱不足…工作停止");
                return;
            }

            waiting = true;
            startTime = System.currentTimeMillis();
            return;
        }
        else
        {
            // The next cycle is requested with item argument 0, and phase 1 shows the restart text
            // once.
            game.controller.reqStatus(mode, workType, 0);
            harvestCount++;
            startTime = System.currentTimeMillis();
            phase = 1;
            return;
        }
    }

    /** After a training cycle: stops when experience or money runs out, rests when
     *  stamina is gone, otherwise starts the next cycle. */
    private void tickTrainResult()
    {
        resultCode = -1;

        // A training cycle costs getAptitude() / 2 exp points, so the session stops as soon as
        // the next cycle could not be paid. With a base of 40, that means fewer than 20 points.
        if(game.player.expPoints < game.player.getAptitude() / 2)
        {
            stopTask();
            game.setMessageText("武学经验不足，自修停止");
            return;
        }

        // Unlike the other result steps, there is no autoRest check here: zero stamina always
        // rests when money is at least 200.
        if(game.player.currentEnergy == 0)
        {
            if(game.player.money < AUTO_REST_COST)
            {
                stopTask();
                game.setMessageText("金钱不足…工作停止");
                return;
            }

            waiting = true;
            startTime = System.currentTimeMillis();
            return;
        }
        else
        {
            // resultCode is already -1 at this point. This repeats the reset just before the next
            // request.
            resultCode = -1;
            game.controller.reqStatus(mode, workType, targetItem);
            harvestCount++;
            startTime = System.currentTimeMillis();
            phase = 1;
            return;
        }
    }

    // ═══════════════════════════════════════════════════
    //  Harvest / Item result processing
    // ═══════════════════════════════════════════════════

    /** Processes a gathered item: updates exp, adds it to inventory, or drops it if filtered. */
    private void harvestPlant(int itemId)
    {
        // The gathered id is looked up among the loaded collect.dat entries to find its filter
        // flag.
        int collectIdx = -1;

        for(int i = 0; i < collectedCount; i++)
        {
            if(collected[i].itemId == itemId)
            {
                collectIdx = i;
                break;
            }
        }

        if(collectIdx == -1)
        {
            return;
        }

        // A success gives getAptitude() / 2 exp to skill workType, twice the failure amount: 20
        // against 10 for an aptitude of 40.
        game.player.penalizeAndRecover(WORK_STAMINA_COST);
        game.player.addSkillExp(workType, game.player.getAptitude() / 2);

        ItemRecord rec = game.getItemInfo(itemId);

        // An item is dropped only when the filter switch is on and its entry is marked. Otherwise
        // one piece is added to the inventory.
        if(filterItems && collected[collectIdx].discarded)
        {
            showMessage("得到" + game.getShortText(rec.textId) + ",已丢弃");
        }
        else
        {
            showMessage("得到" + game.getShortText(rec.textId));

            game.player.addItemById(itemId, 1, false);

        }

        // The session goes on through the same result step as a failed cycle, which handles honor,
        // stamina and the next request.
        tickWorkResult();
    }

    /** Processes a harvest from the planting workflow. */
    private void harvestHerb(int itemId)
    {
        // A planting success gives getAptitude() / 2 exp to skill 4 and adds 8 of the harvested
        // item. tickPlantResult then plants the next seed.
        game.player.penalizeAndRecover(WORK_STAMINA_COST);
        game.player.addSkillExp(4, game.player.getAptitude() / 2);
        ItemRecord rec = game.getItemInfo(itemId);
        showMessage("得到" + game.getShortText(rec.textId));
        game.player.addItemById(itemId, 8, false);
        tickPlantResult();
    }

    /** Applies the result of an async operation to the player (exp, items, etc.). */
    private void applyResult(int code)
    {
        // Applies a result without the status texts the ticks show. It is used for a session ended
        // early, either from cancelTask or from onResult's cancelled path.
        if(mode == 1)
        {
            if(code == 0)
            {
                // Crafting uses selectedIndex, the recipe stored when the compose was started.
                finishCompose(selectedIndex, false);
            }
            else
            {
                awardItem(selectedIndex);
            }
        }
        else if(mode == 2)
        {
            if(code == 0)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);
                game.player.addSkillExp(workType, game.player.getAptitude() / 4);
            }
            else
            {
                harvestPlant(pendingItem);
            }
        }
        else if(mode == 3)
        {
            if(code == 0)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);
                game.player.addSkillExp(4, game.player.getAptitude() / 4);
            }
            else
            {
                harvestHerb(pendingItem);
            }
        }
        else if(mode == 4)
        {
            game.player.penalizeAndRecover(WORK_STAMINA_COST);

            if(code == 0)
            {
                game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 4);
            }
            else
            {
                game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 2);
            }
        }
        else if(mode == 5)
        {
            game.player.penalizeAndRecover(WORK_STAMINA_COST);
            game.player.loseExp(game.player.getAptitude() / 2);
            game.player.addSkillExpWithLevelUp(targetItem, game.player.getAptitude() / 2);
        }
    }

    /**
     * Receives the result of an async operation from the controller.
     * Applies it directly when the panel was already closed; otherwise handles it
     * once the cycle interval has passed.
     *
     * @param code   result code (0 = failure, otherwise success)
     * @param itemId item obtained
     */
    public final void onResult(int code, int itemId)
    {
        // The code and item are stored first, so the per-mode ticks can still apply them if the
        // interval has not yet passed. code is cast to byte, so only values 0 to 127 keep
        // resultCode >= 0, the mark the ticks test.
        resultCode = (byte)code;
        pendingItem = (short)itemId;

        // After cancelTask has closed the panel, the late result is applied without messages and
        // the work is cleared.
        if(cancelled)
        {
            applyResult(code);
            game.clearWork();
            return;
        }

        if(mode == 1)
        {
            // When the interval has already passed, the result is handled here at once. Otherwise
            // the tick handles it when the interval ends, which keeps each cycle at least 4000 ms
            // (crafting) or 8000 ms long.
            if(System.currentTimeMillis() - startTime > COMPOSE_INTERVAL)
            {
                if(code == 0)
                {
                    game.setMessageText("合成失败");
                    finishCompose(selectedIndex, false);
                }
                else
                {
                    awardItem(selectedIndex);
                }

                busy = false;

                if(composeRepeat)
                {
                    startCompose();
                    return;
                }
            }
        }
        else if(mode == 2)
        {
            // The gathering branch mirrors tickWork: failure costs stamina and gives a
            // quarter-aptitude exp, and success goes through harvestPlant.
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                System.out.println("workvoer add");

                if(code == 0)
                {
                    game.player.penalizeAndRecover(WORK_STAMINA_COST);
                    game.player.addSkillExp(workType, game.player.getAptitude() / 4);
                    showMessage(workMessages[workType - 1]);
                    tickWorkResult();
                    return;
                }
                else
                {
                    harvestPlant(pendingItem);
                    return;
                }
            }
        }
        else if(mode == 3)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                if(code == 0)
                {
                    game.player.penalizeAndRecover(WORK_STAMINA_COST);
                    game.player.addSkillExp(4, game.player.getAptitude() / 4);
                    showMessage(workMessages[3]);
                    tickPlantResult();
                    return;
                }
                else
                {
                    harvestHerb(pendingItem);
                    return;
                }
            }
        }
        else if(mode == 4)
        {
            // The reading branch mirrors tickRead, including the stamina charge for both outcomes
            // and the target-level check in tickReadResult.
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);

                if(resultCode == 0)
                {
                    game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 4);
                    showMessage("书中内容晦涩难懂，令人昏昏欲睡");
                }
                else
                {
                    game.player.addSkillExpWithLevelUp(11, game.player.getAptitude() / 2);
                    showMessage("被书中内容所吸引，思维愈发清晰了");
                }

                tickReadResult();
                return;
            }
        }
        else if(mode == 5)
        {
            if(System.currentTimeMillis() - startTime > PHASE_INTERVAL)
            {
                game.player.penalizeAndRecover(WORK_STAMINA_COST);
                game.player.loseExp(game.player.getAptitude() / 2);
                game.player.addSkillExpWithLevelUp(targetItem, game.player.getAptitude() / 2);
                showMessage("对于武功的理解加深了");
                tickTrainResult();
                return;
            }
        }
    }

    // ═══════════════════════════════════════════════════
    //  Status text display
    // ═══════════════════════════════════════════════════

    private void showMessage(String text)
    {
        statusText = text;
        // Resetting onceScrollOffset makes the new text scroll from its beginning.
        GameUtil.onceScrollOffset = 0;
    }

    /**
     * Builds the status line from mode and phase, where phase 0 is the first start message, 1 a
     * restart and 2 the running text. Most start messages set phase to 2, so the next rebuild
     * shows the running text. While resting, the rest message is used and phase is left alone.
     */
    private void updateStatusText()
    {
        String text = null;

        if(waiting)
        {
            statusText = "精力不足…自动休息";
            // Restarting the scroll makes the rest message run from its beginning each time it is
            // rebuilt.
            GameUtil.onceScrollOffset = 0;
            return;
        }

        if(mode == 1)
        {
            // The crafting start text names the product of recipe selectedIndex.
            if(phase == 0)
            {
                ItemRecord rec = game.getItemInfo(composes[selectedIndex].itemId);
                text = "开始合成" + game.getShortText(rec.textId) + "...";
                phase = 2;
            }
            else if(phase == 2)
            {
                text = "合成中...";
            }
        }
        else if(mode == 2)
        {
            // The gathering start text also reports the auto-rest and filter switches as on or
            // off.
            if(phase == 0)
            {
                text = "开始" + workNames[workType - 1] + "... ";
                text += "自动休息";

                if(autoRest)
                {
                    text += "开启 ";
                }
                else
                {
                    text += "关闭 ";
                }

                if(filterItems)
                {
                    text += "物品过滤开启";
                }
                else
                {
                    text += "物品过滤关闭";
                }

                phase = 2;
            }
            else if(phase == 1)
            {
                text = "开始" + workNames[workType - 1] + "... ";
                phase = 2;
            }
            else if(phase == 2)
            {
                text = workNames[workType - 1] + "中...";
            }
        }
        else if(mode == 3)
        {
            // Planting names the chosen seed. The restart branch (phase 1) leaves phase as it is.
            if(phase == 0)
            {
                ItemRecord rec = game.getItemInfo(plants[plantable[selectedIndex].index].itemId);
                String name = game.getShortText(rec.textId);
                text = "种下" + name + "... ";
                text += "自动休息";

                if(autoRest)
                {
                    text += "开启 ";
                }
                else
                {
                    text += "关闭 ";
                }

                phase = 2;
            }
            else if(phase == 1)
            {
                ItemRecord rec = game.getItemInfo(plants[plantable[selectedIndex].index].itemId);
                String name = game.getShortText(rec.textId);
                text = "种下" + name + "... ";
            }
            else if(phase == 2)
            {
                text = "浇水…施肥…";
            }
        }
        else if(mode == 4)
        {
            if(phase == 0)
            {
                text = "开始读书... ";
                text += "自动休息";

                if(autoRest)
                {
                    text += "开启 ";
                }
                else
                {
                    text += "关闭 ";
                }

                phase = 2;
            }
            else if(phase == 1)
            {
                text = "开始读书识字... ";
                phase = 2;
            }
            else if(phase == 2)
            {
                text = "读书识字... ";
            }
        }
        else if(mode == 5)
        {
            // Training shows the same text in every phase and moves phases 0 and 1 on to 2.
            if(phase == 0 || phase == 1)
            {
                text = "自修武功...";
                phase = 2;
            }
            else if(phase == 2)
            {
                text = "自修武功...";
            }
        }

        // A mode outside 1 to 5 leaves statusText null, and drawStatus then draws nothing.
        statusText = text;
        GameUtil.onceScrollOffset = 0;
    }

    /**
     * Draws the status line in the bottom frame, centred in its 26-pixel height. A null statusText
     * is built first.
     */
    private void drawStatus(Graphics g)
    {
        if(statusText == null)
        {
            updateStatusText();
        }

        if(statusText != null)
        {
            // When scrollTextOnce returns true the text is rebuilt. By then phase is 2, so the
            // start message gives way to the running one.
            if(GameUtil.scrollTextOnce(g, statusText, 10, 294 + (26 - GameUtil.fontHeight()) / 2, 220, 6, 0xFFFFFF))
            {
                updateStatusText();
            }
        }
    }
}
