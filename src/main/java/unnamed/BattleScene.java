/*
 * Runs one fight from an entry animation to a result screen: update advances the logic once per
 * tick, and paint draws what the current phase shows. update calls updateFrame, which bumps the
 * shared frame counter and runs the current phase's step, then reads keys during input and, at the
 * end, grants rewards and leaves the battle. Animations are timed by comparing frame with fixed
 * numbers or with nextEventTime and roundDeadline. Local battles pick actors by speed and roll
 * hits here, while other battles send the chosen action through the controller and replay the
 * actions that arrive through loadBattleState. Loading reads the player and the fighters, so
 * attachPlayer and the add methods must be called before it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one fight as a frame-driven state machine. Slot numbering is shared by attackerId,
 * targetSlot and pendingSlot: 1 is the player and 4 to 6 are fighters[0] to fighters[2], so "slot
 * - 4" is always the fighter index. Battle types 1 to 3 are resolved locally; any other type
 * replays actions received through loadBattleState.
 */
public final class BattleScene {
    // 敌人站位坐标 [敌人数量-1][槽位][x,y]
    private int[][][] slotPositions = new int[][][] {
        {{ 80, 147}, { 0, 0 }, { 0, 0}},
        {{105, 135}, {54, 160}, { 0, 0}},
        {{ 80, 147}, {54, 160}, {105, 135}}
    };

    // 玩家站位坐标
    private int[][][] heroPositions = new int[][][] {
        {{190, 212}, { 0, 0 }, { 0, 0}},
        {{156, 180}, {117, 197}, { 0, 0}},
        {{190, 212}, {156, 180}, {117, 197}}
    };

    /**
     * The game screen supplies item and text lookups, shared drawing helpers, the controller used
     * for network requests, and leaveBattle at the end.
     */
    private GameScreen game;
    /**
     * Allocated with three entries by the first addFighter or addNamedFighter call. Only the first
     * fighterCount entries are filled, and every loop over fighters stops at fighterCount.
     */
    private Monster[] fighters;
    /**
     * Set by attachPlayer. Almost every phase reads it, from loading its sprite to the damage and
     * reward formulas, so it must be set before update runs.
     */
    private Player player;

    // 战斗类型
    public byte battleType;

    // 参与战斗的敌人数量
    public byte fighterCount;

    // 战斗结果: 0=失败, 1=逃跑, 2=胜利, 3=对方逃跑
    public byte battleResult;

    // 标记战斗是否已结束
    private boolean finished;
    private byte phase;         // 当前阶段 (PHASE_*)
    private byte inputMode;     // 输入模式 (INPUT_*)
    /**
     * updateFrame increments frame before it runs the phase step, so the first step after a reset
     * sees 1. Attack timings, such as the hit on frame 5, count from the reset made when the
     * action starts.
     */
    private int frame;          // 当前阶段的帧计数
    /**
     * Set by startAction when input begins. The 20 second network timeout in checkIdleTimeout and
     * both countdown displays subtract it from the current time, and drawWaiting keeps counting
     * from that same moment.
     */
    private long startTime;     // 输入阶段开始的系统时间戳，用于计算操作超时和倒计时
    /**
     * Its meaning follows inputMode. In menu mode it is a menu icon index from 0 to 6, in target
     * mode an index into fighters, and in item mode an index into usableItemSlots, where -1 means
     * the list is empty.
     */
    private byte selectedIndex; // 菜单光标选中的索引
    /**
     * Starts at 0 and changes only in steps of 6, so it always points at the start of a six-item
     * row. drawItemMenu shows 18 entries (three rows) starting from it.
     */
    private byte scrollOffset;  // 物品菜单的滚动偏移量
    /**
     * Set whenever the item menu opens or its cursor moves, so drawItemMenu rebuilds the
     * description text only once per selection.
     */
    private boolean descDirty;  // 物品描述是否需要重新生成

    /**
     * The values match the branches of handlePlayerTurn: 1 attack, 2 skill, 3 defend, 4 item, 5
     * escape. In local battles it stays set while faster fighters act first.
     */
    private byte actionType;    // 玩家选择的行动类型
    /**
     * For items it holds the bag index that executeSelectedAction and handlePlayerTurn use to read
     * and consume the item. Network replays copy it from the queued target field.
     */
    private int actionTarget;   // 行动参数: 使用物品时为背包索引
    /**
     * A value of 0 from findSoleTargetSlot means the player must pick a target; otherwise it is a
     * fighter slot from 4 to 6. In local battles it is copied into targetSlot only when the
     * player's action actually runs.
     */
    private byte pendingSlot;   // 待执行行动的目标槽位

    private Image bgImage;      // 战斗背景图
    /**
     * drawBattlePhase passes selectedIndex to setCurrent each time the menu is drawn, so the drawn
     * menu image follows the cursor.
     */
    private Animation menuIcons;
    private Animation healSprite;
    /**
     * Loaded on loading frame 9 only when the player's weapon range is positive. The skill timings
     * in executeSelectedAction and handlePlayerTurn read its total time, and the menu refuses the
     * skill option when that range is not positive.
     */
    private Animation flashSprite;
    private Animation hitSprite;
    private Animation playerSprite;
    private Animation itemMenuSprite;

    /**
     * numberImg holds 11 by 12 pixel digit cells side by side. Further rows of cells are stacked
     * every 12 pixels and are chosen by the row argument of drawSignedNumber.
     */
    private Image numberImg, arrowImg, lifeImg;
    // 掉落物品ID
    public short dropItemId;
    // 物品恢复值
    public int[] restoreValues = new int[3];
    private byte targetSlot;    // 当前行动的目标槽位
    private byte attackerId;    // 当前行动者槽位
    /**
     * A one-based index into fighters. findDefaultTarget uses it only when it is above 0 and that
     * fighter is alive, so the default of -1 means no preference.
     */
    public byte currentOpponent;
    /**
     * Saved on each menu confirm, then restored when the next input phase begins and when target
     * selection is cancelled. While it is -1, input opens with the cursor on 0.
     */
    public byte lastMenuIndex;
    /**
     * playerHitCount rises only when a player skill lands. enemyHitCount rises whenever an enemy
     * attack or skill lands.
     */
    public byte playerHitCount;
    public byte enemyHitCount;
    private byte enemyLevel;
    /**
     * Picks the background file btbg plus this id, loaded on loading frame 1.
     */
    private byte battleBgId;
    /**
     * The frame on which a death animation has finished and resetRound runs. It is set when a hit
     * leaves the target dead, and executeSelectedAction presets it for the player's skill.
     */
    private int roundDeadline;
    /**
     * The frame on which the hit or dodge animation of a plain attack ends. It is computed at
     * frame 5 as 5 plus the length of the sequence played, so a 6 frame hit sequence gives frame
     * 11.
     */
    private int nextEventTime;

    /**
     * These flags tell the drawing helpers which overlays to show during the attack phase. The
     * turn handlers switch them at fixed frames, and resetRound clears most of them.
     */
    private boolean showDamage;
    private boolean showHit;
    private boolean showHeal;
    private boolean showItemFx;
    private boolean showSkillName;
    private boolean showSkillFlash;
    /**
     * Set by rollPlayerHit or rollMonsterHit in local battles, and from the queued hit byte in
     * replays. In replays, escape actions also use it to mean the escape succeeded.
     */
    private boolean attackHit;

    /**
     * The damage of the current hit. In replays of item actions it carries the item id instead,
     * which startQueuedAction looks up.
     */
    private int damageValue;
    // 浮动数字的动画帧
    private byte[] numberFrames = new byte[3];
    /**
     * Shared by the item description that drawItemMenu builds and by the short messages from
     * showMessage. paint draws it in a box only while messageDuration is positive.
     */
    private String message;
    /**
     * paint counts it down once per call, so a showMessage text stays on screen for five painted
     * frames.
     */
    private byte messageDuration;

    // 可在战斗中使用的物品在背包中的索引
    private short[] usableItemSlots = new short[40];
    /**
     * Number of entries filled in usableItemSlots by collectUsableItems.
     */
    private byte itemCount;

    // 网络战斗中待播放的行动队列
    private byte queuedCount;
    /**
     * Parallel arrays with room for two actions; entry i of each array describes one replayed
     * action. loadBattleState fills them, and popQueuedAction reads entry 0 and shifts the rest
     * down.
     */
    private byte[] queuedActors = new byte[2];
    private byte[] queuedTypes = new byte[2];
    private int[] queuedTargets = new int[2];
    private byte[] queuedHits = new byte[2];
    private int[] queuedDamages = new int[2];

    /**
     * isLocalBattle treats only these three types as resolved locally. drawResult shows experience
     * and drops, and applyRewards grants them, only for BTTYPE_NORMAL.
     */
    private static final byte BTTYPE_NORMAL = 1;
    private static final byte BTTYPE_BOOK = 2;
    private static final byte BTTYPE_FOOD = 3;

    /**
     * Scratch space where drawNumber and drawSignedNumber store digits, least significant first.
     * Ten entries hold every digit of a positive int.
     */
    public byte digitBuffer[] = new byte[10];

    /**
     * The phase values, in the order a local fight usually goes through them. WAITING is entered
     * only in network battles, and updateFrame runs no step for it, so it lasts until
     * loadBattleState or onBattleQuit changes the phase.
     */
    private static final byte PHASE_FADE_IN = 0;
    private static final byte PHASE_LOADING = 1;
    private static final byte PHASE_INIT = 2;
    private static final byte PHASE_INPUT = 3;
    private static final byte PHASE_ROUND_START = 4;
    private static final byte PHASE_WAITING = 5;
    private static final byte PHASE_ATTACK = 6;
    private static final byte PHASE_END = 7;

    /**
     * These input modes matter only while phase is PHASE_INPUT.
     */
    private static final byte INPUT_MENU = 1;
    private static final byte INPUT_TARGET = 2;
    private static final byte INPUT_ITEM = 3;

    /**
     * Leaves fighters null until the first add call and marks lastMenuIndex and currentOpponent
     * with -1 as unset. The battle starts in the fade-in phase.
     */
    public BattleScene(GameScreen game, int battleType) {
        this.game = game;

        this.fighterCount = 0;
        this.frame = 0;
        this.playerHitCount = 0;
        this.enemyHitCount = 0;
        this.lastMenuIndex = -1;
        this.currentOpponent = -1;
        this.phase = PHASE_FADE_IN;
        this.battleType = (byte)battleType;
        this.frame = 0;

        this.finished = false;
    }

    /**
     * Must be called before loading frame 1, where the background image is read using this id.
     */
    public final void setBackgroundIndex(int i) {
        this.battleBgId = (byte)i;
    }

    /**
     * enemyLevel is compared with the player's level in calcExperience.
     */
    public final void setDropAndLevel(int drop, int level) {
        this.dropItemId = (short)drop;
        this.enemyLevel = (byte)level;
    }

    public final void attachPlayer(Player player) {
        // recalcPower runs here once, before loading or any hit or damage roll reads the player's
        // figures.
        this.player = player;
        this.player.recalcPower();
    }

    /* {{{ createPlayerSprite() -- 创建玩家战斗精灵
     * 根据门派、性别和装备类别组合出图片名 "bt" + 编号 + 类别
     */
    private Animation createPlayerSprite(int style, int weaponId, boolean female) {
        int spriteStyle;
        if (!female) {
            spriteStyle = style + 2;
        } else {
            spriteStyle = style;
        }
        short weaponCategory;
        if (weaponId == 0) {
            weaponCategory = 3;  // 无装备
        } else {
            // The category in the equipped weapon's item record supplies the last digit of the
            // image name.
            weaponCategory = game.getItemInfo(weaponId).category;
        }
        Animation sprite = new Animation();
        // Males use style + 2, and no armour uses category 3. For example, style 1, male, category
        // 2 gives "bt32".
        String fileName = new StringBuffer("bt").append(Integer.toString(spriteStyle)).append(Integer.toString(weaponCategory)).toString();
        sprite.loadImage(fileName, fileName);
        return sprite;
    }

    /* {{{ loadFighterSprites() -- 加载所有敌人精灵 */
    private void loadFighterSprites() {
        // All fighter sprites load in a single loading step, on frame 5.
        for (int i = 0; i < fighterCount; ++i) {
            fighters[i].loadSprites();
        }
    }

    /* {{{ loadAssets() -- 按帧分步加载战斗资源 */
    private void loadAssets() {
        // One step runs per update, and frames 1 to 9 each load something. Because frame is bumped
        // before this call, the first call sees 1, and paint shows the loading screen between
        // steps.
        if (this.frame == 1) {
            // 第1步: 加载战斗背景
            this.bgImage = GameUtil.loadImage(new StringBuffer("/res/pic/btbg").append(Integer.toString(this.battleBgId)).append(".png").toString());
            return;
        }
        if (this.frame == 2) {
            // 第2步: 加载数字、箭头和状态栏图片
            this.numberImg = GameUtil.loadImage("/res/pic/num.png");
            this.arrowImg = GameUtil.loadImage("/res/pic/jiantou.png");
            this.lifeImg = GameUtil.loadImage("/res/pic/char_info.png");
            return;
        }
        if (this.frame == 3) {
            // 第3步: 加载菜单精灵
            this.menuIcons = new Animation();
            this.menuIcons.loadImage("bt_icon", "bt_xuanxiang");
            return;
        }
        if (this.frame == 4) {
            // 第4步: 创建玩家战斗精灵
            this.playerSprite = (createPlayerSprite(this.player.style, player.getEquippedWeaponId(), this.player.female));
            return;
        }
        if (this.frame == 5) {
            // 第5步: 加载所有敌人精灵
            loadFighterSprites();
            return;
        }
        if (this.frame == 6) {
            // 第6步: 加载击中动画
            this.hitSprite = new Animation();
            this.hitSprite.loadImage("hit", "hit");
            this.hitSprite.setCurrent(0);
            this.hitSprite.setLooping(false);
            return;
        }
        if (this.frame == 7) {
            // 第7步: 加载治疗动画
            this.healSprite = new Animation();
            this.healSprite.loadImage("heal", "heal");
            this.healSprite.setCurrent(0);
            this.healSprite.setLooping(false);
            return;
        }
        if (this.frame == 8) {
            // 第8步: 加载物品菜单精灵
            this.itemMenuSprite = new Animation();
            this.itemMenuSprite.loadImage("itemmenu", "itemmenu");
            this.itemMenuSprite.setCurrent(8);
            return;
        }
        // Frame 9 loads the skill flash only when the weapon range is positive and otherwise does
        // nothing. Either way, the next call (frame 10) takes the final else branch.
        if (this.frame == 9) {
            // 第9步: 加载特技动画
            int skillCategory;
            if ((skillCategory = this.player.getWeaponRange()) > 0) {
                this.flashSprite = new Animation();
                this.flashSprite.loadImage(new StringBuffer("flash").append(skillCategory).toString(), new StringBuffer("flash").append(skillCategory).toString());
                return;
            }
        } else {
            // 加载完成，进入初始化阶段
            this.phase = PHASE_INIT;
            this.frame = 0;
            // newTurn clears the per-round flags, sets the starting poses and leaves phase INIT at
            // frame 0, so startAction opens the first input two frames later.
            this.newTurn();
        }
    }

    /* {{{ rollHit() -- 判断攻击是否命中
     * 返回: 攻击是否命中
     */
    private boolean rollHit(int hitRate, int dodgeRate) {
        // Hit chance is 40 plus hitRate*100/(2*dodgeRate), shifted by randomInt(20)-10, then
        // compared with randomInt(100). With 50 and 50 the base is 40 + 5000/100 = 90.
        int hitChance = 40 + hitRate * 100 / (dodgeRate * 2);
        int randomModifier = GameUtil.randomInt(20);
        // dodgeRate must not be 0 because it is a divisor.
        if ((hitChance + randomModifier - 10) > GameUtil.randomInt(100)) {
            return true;
        }
        return false;
    }

    /* {{{ calcExperience() -- 计算战胜敌人获得的经验值
     * 等级差距过大时经验递减
     */
    public final int calcExperience(int playerLevel) {
        int totalExp = 0;
        for (int i = 0; i < this.fighterCount; ++i) {
            short monsterId = this.fighters[i].id;
            // Each fighter adds the value in column 14 of its row in the enemies table, found by
            // its id.
            totalExp += game.enemies[monsterId][14];
        }
        // Decay starts only when enemyLevel is more than 5 below playerLevel; callers pass the
        // player's level.
        if (this.enemyLevel < playerLevel - 5) {
            int levelDiff;
            // Worked cases: with player level 20 and enemyLevel 10 the difference is 10, 10 / 5 =
            // 2, and 100 becomes 100 - 2*100/5 = 60. A difference of 6 to 9 removes one fifth. A
            // difference of 24 removes four fifths, the same result as the fixed division by 5
            // from 25 up.
            if ((levelDiff = playerLevel - this.enemyLevel) >= 25) {
                totalExp /= 5;
            } else {
                totalExp -= levelDiff / 5 * totalExp / 5;
            }
        }
        return totalExp;
    }

    /* {{{ drawBattleIntro() -- 渲染进场过渡动画
     * 黑色圆形扩大效果，然后显示"进入战斗"文字
     */
    private void drawBattleIntro(Graphics g) {
        int screenWidth = 240;
        int screenHeight = 320;
        g.setColor(16777215);
        this.game.drawTiledBackground(g);
        // The black circle grows 10 pixels a frame from the centre of the 240 by 320 screen, for
        // example radius 10 at frame 3 and 130 at frame 15. updateFrame leaves this phase when
        // frame reaches 16.
        int radius = (this.frame - 2) * 10;
        if (this.frame < 16) {
            g.setColor(0);
            GameUtil.fillCircle(g, screenWidth/2, screenHeight/2, radius);
        } else {
            GameUtil.fillRectWithBorder(g, 0, 0, screenWidth, screenHeight, 0, 0);
        }
        g.setColor(16777215);
        String enterBattleText = "进入战斗";
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x is moved left by half the text width to
        // centre the text.
        g.drawString(enterBattleText, screenWidth/2 - GameUtil.textWidth(enterBattleText)/2, screenHeight/2, 20);
    }

    /* {{{ drawLoading() -- 渲染数据加载画面 */
    private void drawLoading(Graphics g) {
        int screenWidth = 240;
        int screenHeight = 320;
        GameUtil.fillRectWithBorder(g, 0, 0, screenWidth, screenHeight, 0, 0);
        g.setColor(16777215);
        String loadingText = "读取数据...";
        g.drawString(loadingText, screenWidth/2 - GameUtil.textWidth(loadingText)/2, screenHeight/2, 20);
        // The game's own loading indicator is drawn on top of the black screen and the text.
        this.game.drawLoading(g);
    }

    /* {{{ drawHpBars() -- 渲染状态栏(头像和三条进度条) */
    private void drawHpBars(Graphics g) {
        int barWidth = 43;  // 进度条总宽度

        this.game.drawPortrait(g, 5, 10);

        // 进度条边框
        GameUtil.drawClippedRegion(g, this.lifeImg, 26, 3, 53, 7, 46, 12);
        GameUtil.drawClippedRegion(g, this.lifeImg, 26, 18, 53, 7, 46, 27);
        GameUtil.drawClippedRegion(g, this.lifeImg, 26, 33, 53, 7, 46, 42);

        int fillWidth;
        // Each bar fills current * 43 / max pixels: a body strip from the left of the source plus
        // a 5 pixel cap taken from source x 38. For 50 of 100 energy the fill is 21, so the body
        // covers x 50 to 65 and the cap starts at 66. A fill of 5 or less draws only the body.
        // None of the maximum values may be 0.
        if (( fillWidth = player.currentEnergy * barWidth / player.calcMaxEnergy() ) > 5) {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 51, fillWidth - 5, 5, 50, 13);
            GameUtil.drawClippedRegion(g, this.lifeImg, 38, 51, 5, 5, 50 + fillWidth - 5, 13);
        } else {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 51, fillWidth, 5, 50, 13);
        }

        if (( fillWidth = player.currentBlood * barWidth / player.calcMaxBlood() ) > 5) {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 56, fillWidth - 5, 5, 50, 28);
            GameUtil.drawClippedRegion(g, this.lifeImg, 38, 56, 5, 5, 50 + fillWidth - 5, 28);
        } else {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 56, fillWidth, 5, 50, 28);
        }

        if (( fillWidth = player.currentInner * barWidth / player.maxInner ) > 5) {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 61, fillWidth - 5, 5, 50, 43);
            GameUtil.drawClippedRegion(g, this.lifeImg, 38, 61, 5, 5, 50 + fillWidth - 5, 43);
        } else {
            GameUtil.drawClippedRegion(g, this.lifeImg, 0, 61, fillWidth, 5, 50, 43);
        }

        // 数值文字
        this.game.drawValueWithSign(g, 50, 22, player.currentEnergy, this.player.calcMaxEnergy(), 1);
        this.game.drawValueWithSign(g, 50, 37, player.currentBlood, this.player.calcMaxBlood(), 1);
        this.game.drawValueWithSign(g, 50, 52, player.currentInner, this.player.maxInner, 1);
    }

    /* {{{ drawItemMenu() -- 渲染物品菜单
     * 显示可用物品列表和选中物品的描述
     */
    private void drawItemMenu(Graphics g) {
        final int W = 240;
        final int H = 320;
        this.game.fillFloor(g, 0, H - 196, W, 196);
        this.itemMenuSprite.draw( g, W / 2, 120, 0);
        this.game.drawFrame(g, 0, 100, W, 26);
        // 物品网格，每行6个，最多显示3行
        for (int i = this.scrollOffset; i < this.scrollOffset + 18 && i != this.itemCount; ++i) {
            // The loop stops after 18 entries or at itemCount. Columns use i % 6 directly, which
            // lines up because scrollOffset is a multiple of 6, while rows count from
            // scrollOffset. With scrollOffset 6, entry 13 lands in column 1, row 1, at x 37 and y
            // 153.
            int itemTypeId = this.player.getBagItemId(this.usableItemSlots[i]);
            ItemRecord item = game.getItemInfo(itemTypeId);
            g.drawImage (game.getImage(item.imageId),
                    11 + 26 * (i % 6),
                    127 + 26 * ((i - this.scrollOffset) / 6), Graphics.TOP | Graphics.LEFT);
            int count;
            // Stack counts are drawn only for amounts above 1, 22 pixels right of the icon.
            if ((count = this.player.getBagItemAmount(this.usableItemSlots[i])) > 1) {
                this.game.drawSignedNumber(g, 4, 1,
                        11 + 26 * (i % 6) + 22,
                127 + 26 * ((i - this.scrollOffset) / 6), count);
            }
        }
        // 选中框和描述
        if (this.selectedIndex >= 0) {
            // The description is the item text up to the pipe, then two spaces, then each non-zero
            // attribute name followed by its stat and a space. Positive stats get a plus sign and
            // other values print as they are, giving for example +20 or -5.
            if (this.descDirty) {
                int itemTypeId = this.player.getBagItemId(this.usableItemSlots[this.selectedIndex]);
                ItemRecord item = game.getItemInfo(itemTypeId);
                this.message = new StringBuffer( String.valueOf( GameUtil.trimAtPipe(this.game.getText(item.textId))) ).append("  ").toString();
                for (int i = 0; i < 3; ++i) {
                    if (item.attributes[i] != 0) {
                        this.message = new StringBuffer(String.valueOf(this.message)).append( GameScreen.attrNames[item.attributes[i]]).toString();
                        if (item.stats[i] > 0) {
                            this.message = new StringBuffer(String.valueOf(this.message)).append("+").append(item.stats[i]).append(" ").toString();
                        } else {
                            this.message = new StringBuffer(String.valueOf(this.message)).append(item.stats[i]).append(" ").toString();
                        }
                    }
                }
                this.descDirty = false;
            }

            // The selector sits 2 pixels up and left of the icon cell and uses the same column and
            // row rule as the grid.
            this.game.drawSelector(g,
                    9 + this.selectedIndex % 6 * 26,
                    125 + (this.selectedIndex - this.scrollOffset) / 6 * 26);

            // The description scrolls inside the 26 pixel bar at y 100, centred vertically for the
            // font height.
            GameUtil.scrollTextLeft(g, this.message, 10, 100 + (26 - GameUtil.fontHeight()) / 2, 220, 6, 16777215);
        }
    }

    /* {{{ drawWaiting() -- 渲染等待对方行动画面
     * 显示等待提示和回合倒计时
     */
    private void drawWaiting(Graphics g) {
        drawBackground(g);
        drawFighters(g);
        drawPlayerSprite(g);
        drawPlayerHp(g);
        int screenWidth = 240;
        g.setColor(16777215);
        String waitText = "等待对方行动...";
        g.drawString(waitText, (screenWidth - GameUtil.textWidth(waitText)) / 2, 100, 20);

        int remainTime;
        // Elapsed milliseconds are divided by 1000 before the subtraction, so 7500 ms shows 13.
        // The number is hidden once the 20 seconds are used up.
        if ((remainTime = (int)(20L - (System.currentTimeMillis() - this.startTime) / 1000L)) > 0) {
            drawNumber(g, 110, 50, remainTime);
        }
    }

    /* {{{ drawBackground() -- 渲染战斗背景 */
    private void drawBackground(Graphics g) {
        int bgY = 58;
        int screenWidth = 240;
        int screenHeight = 320;
        GameUtil.fillRectWithBorder(g, 0, 0, screenWidth, screenHeight, 0, 0);
        g.drawImage(this.bgImage, 0, bgY, Graphics.TOP | Graphics.LEFT);
    }

    /* {{{ drawBattlePhase() -- 渲染战斗输入阶段界面 */
    private void drawBattlePhase(Graphics g) {
        drawBackground(g);
        drawFighters(g);
        drawPlayerSprite(g);
        drawPlayerHp(g);
        int wy = 0;
        int nameWidth = 0;
        switch (this.inputMode) {
        case INPUT_MENU:
            // 菜单输入模式: 绘制状态栏和菜单图标
            drawHpBars(g);
            this.menuIcons.setCurrent(this.selectedIndex);
            this.menuIcons.draw(g, 120, 120, 0);
            break;
        case INPUT_TARGET:
            { // 目标选择模式: 在目标上方画跳动的箭头并显示名字
                // frame % 3 moves the 17 by 15 arrow by 0, 1 or 2 pixels both right and down, 15
                // pixels above the fighter's position.
                wy = this.frame % 3;
                GameUtil.drawClippedRegion(g, this.arrowImg, 0, 0, 17, 15, wy + this.fighters[this.selectedIndex].posX, wy + this.fighters[this.selectedIndex].posY - 15);
                nameWidth = GameUtil.textWidth(this.fighters[this.selectedIndex].name);
                wy = 0;
                int   wx = 0;
                int   width = 0;
                // Only the x of the name box depends on the target: 10 for index 0, 0 for index 1
                // and 20 for index 2. width is 0 here, so wy stays 0 in every case.
                if (this.selectedIndex == 0) {
                    wx = 10;
                    wy = width;
                } else if (this.selectedIndex == 1) {
                    wx = width;
                    wy = width;
                } else if (this.selectedIndex == 2) {
                    wx = 20;
                    wy = width;
                }
                // The box is the name width plus 10 pixels on each side, and the name is centred
                // in it using TOP | HCENTER.
                this.game.drawFrame(g, wx + 0, 50 + wy, 10 + nameWidth + 10, 23);
                g.setColor(16777215);
                g.drawString(this.fighters[this.selectedIndex].name, wx + 0 + (10 + nameWidth + 10) / 2, 50 + wy + (23 - GameUtil.fontHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
        case INPUT_ITEM:
            // 物品输入模式: 绘制物品菜单
            drawItemMenu(g);
            break;
        default:
            break;
        }
        // 战斗类型4、5显示操作倒计时
        if (this.battleType == 4 || this.battleType == 5) {
            // Once 20 seconds have passed the value reaches 0, which draws a single 0. After that
            // it turns negative and no digits are drawn, because drawNumber collects digits only
            // while the value is above 0.
            drawNumber(g, 110, 50, (int)(20L - (System.currentTimeMillis() - this.startTime) / 1000L));
        }
    }

    /* {{{ isLocalBattle() -- 判断是否为本地结算的战斗
     * 其他类型的战斗通过网络同步行动
     */
    private boolean isLocalBattle() {
        // Types 1 to 3 are settled here. Every other type, including 4 and 5 with their countdown,
        // goes through the controller and loadBattleState.
        if (battleType == BTTYPE_NORMAL || battleType == BTTYPE_BOOK || battleType == BTTYPE_FOOD) {
            return true;
        }
        return false;
    }

    /* {{{ resetRound() -- 结束当前行动
     * 重置帧计数和效果，恢复玩家和敌人的待机动画，进入回合开始阶段
     */
    private void resetRound() {
        this.frame = 0;
        this.showDamage = false;
        this.showItemFx = false;
        this.showHeal = false;
        this.showSkillFlash = false;
        // A defending player keeps the defend pose until newTurn clears defending.
        if (this.player.defending) {
            // 防御状态保持不变
        } else if (this.player.isHpLow() && !this.player.isDead()) {
            this.player.battlePose = 9;
            this.playerSprite.setCurrent(9);
        } else {
            this.player.battlePose = 0;
            this.playerSprite.setCurrent(0);
        }
        for (int i = 0; i < this.fighterCount; ++i) {
            this.fighters[i].startIdle();
        }
        // With frame reset to 0, updateFrame calls startNextAction on the fourth frame, leaving
        // a short pause between actions.
        this.phase = PHASE_ROUND_START;
        // showDefendPoses runs after startIdle, so any defending fighter, and a defending player
        // who is alive, go back into their defend animation during the pause.
        this.showDefendPoses();
    }

    /* {{{ startNextAction() -- 选出并开始下一个行动
     * 本地战斗按速度选择行动者，网络战斗从队列取出行动
     */
    private void startNextAction() {
        // The victory check comes first, so a result recorded during the last action, such as a
        // death or a successful escape, ends the battle before anyone else acts.
        if (this.checkVictory()) {
            this.phase = PHASE_END;
            this.frame = 0;
            return ;
        }
        if (this.isLocalBattle()) {
            this.showDefendPoses();

            // pickActorSlot also stores the chosen slot in attackerId, which the turn handlers and
            // the drawing code read. Its only possible results are -1, 1 and 4 to 6.
            int nextAttacker = this.pickActorSlot();

            // Once everyone has acted, newTurn returns to INIT, and startAction then opens the
            // next input phase.
            if (nextAttacker == -1) {
                // 所有人都已行动，新回合
                this.newTurn();
                return ;
            }
            // The choice the player stored during input runs only now that the player's slot has
            // come up.
            if (nextAttacker == 1) {
                // 玩家行动
                this.executeSelectedAction();
                return ;
            }
            if (nextAttacker == 4 || nextAttacker == 5 || nextAttacker == 6) {
                // 敌人行动
                this.startFighterTurn();
            }
        } else if (this.popQueuedAction()) {
            // In network battles the order is that of the received queue. An empty queue starts a
            // new turn and so a new input phase.
            this.startQueuedAction();
        } else {
            this.newTurn();
        }
    }

    /* {{{ handlePlayerTurn() -- 玩家行动的动画帧处理 */
    private void handlePlayerTurn() {
        // An attack runs on fixed frames: executeSelectedAction starts pose 1 at frame 0, pose 2
        // follows at frame 2, and the result lands on frame 5. A hit ends at nextEventTime. A
        // killed target adds the length of its sequence 4, and roundDeadline then resets the
        // round.
        if (this.actionType == 1) {
            // 普通攻击
            if (this.frame == 2) {
                this.player.battlePose = 2;
                this.playerSprite.setCurrent(2);
                return ;
            }
            // takeDamage is applied on this animation frame, in replays as well as local fights. A
            // miss plays the target's dodge instead and times the end by the length of its
            // sequence 6.
            if (this.frame == 5) {
                if (this.attackHit) {
                    this.fighters[this.targetSlot - 4].state = 3;
                    this.fighters[this.targetSlot - 4].takeDamage(this.damageValue);
                    this.showDamage = true;
                    this.showHit = true;
                    this.hitSprite.resetFrame(0);
                    this.numberFrames[0] = 0;
                    this.nextEventTime = 5 + this.hitSprite.getFrameCount(0);

                } else {
                    this.fighters[this.targetSlot - 4].startDodge();
                    this.nextEventTime = 5 + this.fighters[this.targetSlot - 4].sprite.getFrameCount(6);
                }
                return ;
            }
            if (this.frame == this.nextEventTime) {
                if (!this.attackHit) {
                    this.resetRound();
                    return ;
                }
                this.showDamage = false;
                this.showHit = false;
                // The target's death is read after the damage applied at frame 5, so a killing
                // blow delays resetRound until roundDeadline.
                if (this.fighters[this.targetSlot - 4].dead) {
                    this.fighters[this.targetSlot - 4].state = 4;
                    this.roundDeadline = this.nextEventTime + this.fighters[this.targetSlot - 4].sprite.getFrameCount(4);
                } else {
                    this.resetRound();
                }
                return ;
            }
            if (this.frame == this.roundDeadline) {
                this.resetRound();
            }
        } else if (this.actionType == 2) {
            // 特技
            if (this.frame == 8) {
                // A skill shows its name for frames 0 to 7 and the flash from frame 8. It lands at
                // frame 8 plus weaponClass and ends once the flash's total time has passed since
                // frame 8.
                this.showSkillName = false;
                this.showSkillFlash = true;
                return ;
            }
            if (this.frame == 8 + this.player.weaponClass) {
                if (this.attackHit) {
                    this.fighters[this.targetSlot - 4].state = 3;
                    this.fighters[this.targetSlot - 4].takeDamage(this.damageValue);
                    this.showDamage = true;
                    this.numberFrames[0] = 0;
                    this.playerHitCount++;
                } else if (this.isLocalBattle()) {
                    // A local miss puts the target into state 6. A replayed miss leaves the target
                    // as it is.
                    this.fighters[this.targetSlot - 4].state = 6;
                }
            } else if (this.frame == 8 + this.flashSprite.totalTime(0)) {
                this.showDamage = false;
                this.showSkillFlash = false;
                if (this.fighters[this.targetSlot - 4].dead) {
                    this.fighters[this.targetSlot - 4].state = 4;
                    this.roundDeadline = 8 + this.flashSprite.totalTime(0) + this.playerSprite.getFrameCount(4);
                } else {
                    this.resetRound();
                }
            } else if (this.frame == this.roundDeadline) {
                this.resetRound();
            }
        } else if (this.actionType == 4) {
            // 使用物品
            if (this.frame == 3) {
                // An item is used in three steps: the heal animation starts at frame 3, the three
                // floating numbers restart at frame 8, and once the heal sequence has played the
                // item is consumed and restored. With a 10 frame heal sequence that happens on
                // frame 13.
                this.showHeal = true;
                this.healSprite.resetFrame(0);
                return ;
            }
            if (this.frame == 8) {
                this.numberFrames[0] = 0;
                this.numberFrames[1] = 0;
                this.numberFrames[2] = 0;
                this.showItemFx = true;
                return ;
            }
            if (this.frame == 3 + this.healSprite.getFrameCount(0)) {

                System.out.println(new StringBuffer("deleteitembyindex:").append(this.actionTarget).append(",").append(this.restoreValues[1]).toString());
                // The bag entry shrinks only here, after the animation. The three restores use the
                // values collected in restoreValues when the action started.
                this.player.reduceItemCount(this.actionTarget, 1);
                this.player.restoreEnergy(this.restoreValues[0]);
                this.player.restoreHp(this.restoreValues[1]);
                this.player.restoreInnerPower(this.restoreValues[2]);
                this.resetRound();
            }
        } else if (this.actionType == 5) {
            // 逃跑
            if (this.frame == 5) {
                // Escape and defend have no animation step; their effect was applied when the
                // action began, and the round just resets at frame 5. A successful tryEscape then
                // ends the battle through checkVictory in startNextAction.
                this.resetRound();
            }
        } else if (this.actionType == 3 && this.frame == 5) {
            this.resetRound();
        }
    }

    /* {{{ handleMonsterTurn() -- 敌人行动的动画帧处理 */
    private void handleMonsterTurn() {
        // Mirrors handlePlayerTurn with the player as the target. Frame 2 changes the attacker's
        // state, and frame 5 either lands the hit on currentBlood with hurt pose 3 or plays dodge
        // pose 6. nextEventTime and roundDeadline time the rest.
        if (this.fighters[this.attackerId - 4].actionType == 1) {
            // 普通攻击
            if (this.frame == 2) {
                this.fighters[this.attackerId - 4].state = 2;
            } else if (this.frame == 5) {
                if (this.attackHit) {
                    this.player.currentBlood -= this.damageValue;
                    if (this.isLocalBattle()) {
                        // Only local battles write blood back through setStat(10, ...). Replays
                        // change currentBlood alone.
                        this.player.setStat(10, this.player.currentBlood);
                    }
                    this.showDamage = true;
                    this.numberFrames[0] = 0;
                    this.showHit = true;
                    this.enemyHitCount++;
                    this.player.battlePose = 3;
                    this.playerSprite.setCurrent(3);
                    this.hitSprite.resetFrame(0);
                    this.nextEventTime = 5 + this.hitSprite.getFrameCount(0);
                } else {
                    this.player.battlePose = 6;
                    this.playerSprite.setCurrent(6);
                    this.nextEventTime = 5 + this.playerSprite.getFrameCount(6);
                }

                System.out.println(new StringBuffer("dobattlemonster:").append(this.nextEventTime).toString());
                return ;
            } else if (this.frame == this.nextEventTime) {
                if (!this.attackHit) {
                    this.resetRound();
                    return ;
                }
                this.showDamage = false;
                this.showHit = false;
                if (this.player.isDead()) {
                    this.roundDeadline = this.nextEventTime + this.playerSprite.getFrameCount(4);
                    this.player.battlePose = 4;
                    this.playerSprite.setCurrent(4);
                } else {
                    this.resetRound();
                }
                return ;
            } else if (this.frame == this.roundDeadline) {
                this.resetRound();
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 2) {
            // 特技
            if (this.frame == this.fighters[this.attackerId - 4].skillStartFrame) {
                this.showSkillName = false;
                this.showSkillFlash = true;
                this.fighters[this.attackerId - 4].flashSprite.resetFrame(0);
                return ;
            }
            // The hit lands flashHitFrame frames after skillStartFrame, and the flash ends
            // flashDuration frames after it. A player left at 0 blood then plays sequence 4 before
            // the round resets.
            if (this.frame == this.fighters[this.attackerId - 4].skillStartFrame + this.fighters[this.attackerId - 4].flashHitFrame) {
                if (!this.attackHit) {
                    this.player.battlePose = 6;
                    this.playerSprite.setCurrent(6);
                } else {
                    this.player.currentBlood -= this.damageValue;
                    if (this.isLocalBattle()) {
                        this.player.setStat(10, this.player.currentBlood);
                    }
                    this.showDamage = true;
                    this.numberFrames[0] = 0;
                    this.enemyHitCount++;
                    this.player.battlePose = 3;
                    this.playerSprite.setCurrent(3);
                }
                return ;
            }
            if (this.frame == this.fighters[this.attackerId - 4].skillStartFrame + this.fighters[this.attackerId - 4].flashDuration) {
                this.showSkillFlash = false;
                if (this.player.currentBlood == 0) {
                    this.player.battlePose = 4;
                    this.playerSprite.setCurrent(4);
                    this.roundDeadline = this.fighters[this.attackerId - 4].skillStartFrame + this.fighters[this.attackerId - 4].flashDuration + this.playerSprite.getFrameCount(4);
                } else {
                    this.resetRound();
                }
            } else if (this.frame == this.roundDeadline) {
                this.resetRound();
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 4) {
            // 使用物品
            if (this.frame == 3) {
                this.showHeal = true;
                this.healSprite.resetFrame(0);
                return ;
            }
            if (this.frame == 8) {
                this.numberFrames[0] = 0;
                this.numberFrames[1] = 0;
                this.numberFrames[2] = 0;
                this.showItemFx = true;
                return ;
            }
            if (this.frame == 3 + this.healSprite.getFrameCount(0)) {

                System.out.println(new StringBuffer("dobattlemonster:").append(this.restoreValues[1]).toString());
                this.fighters[this.attackerId - 4].heal(this.restoreValues[1]);
                this.resetRound();
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 5) {
            // 逃跑
            if (this.frame == 5) {
                this.resetRound();
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 3 && this.frame == 5) {
            // 防御
            this.resetRound();
        }
    }

    /* {{{ dispatchTurnEvent() -- 根据当前行动者分发动画处理 */
    private void dispatchTurnEvent() {
        // Slot 1 is the player; any other attackerId is treated as a fighter slot.
        if (this.attackerId == 1) {
            this.handlePlayerTurn();
        } else {
            this.handleMonsterTurn();
        }
    }

    /* {{{ drawEffects() -- 渲染物品使用的治疗动画和恢复数值 */
    private void drawEffects(Graphics g) {
        // Heal effects and restore numbers are drawn at the actor, not the target: at the player's
        // home spot or at the fighter's own position.
        if (this.showHeal) {
            int ox;
            int oy;
            if (this.attackerId == 1) {
                ox = this.heroPositions[0][0][0];
                oy = this.heroPositions[0][0][1];
            } else {
                ox = this.fighters[this.attackerId - 4].posX;
                oy = this.fighters[this.attackerId - 4].posY;
            }
            this.healSprite.draw(g, ox, oy, 0);
        }
        if (this.showItemFx) {
            int ox;
            int oy;
            if (this.attackerId == 1) {
                ox = this.heroPositions[0][0][0];
                oy = this.heroPositions[0][0][1];
            } else {
                ox = this.fighters[this.attackerId - 4].posX;
                oy = this.fighters[this.attackerId - 4].posY;
            }
            int nx = 0;
            // Only positive values are drawn. They are stacked 12 pixels apart, each in its own
            // lane so it bounces on its own. With 0 energy, 50 blood and 30 inner, 50 is drawn at
            // oy and 30 at oy + 12.
            for (int i = 0; i < 3; ++i) {
                if (this.restoreValues[i] > 0) {
                    this.drawFloatingNumber(g, 1, this.restoreValues[i], ox, oy + nx, i);
                    nx += 12;
                }
            }
            return;
        }
    }

    /* {{{ drawBattleScene() -- 渲染行动动画阶段的画面 */
    private void drawBattleScene(Graphics g) {
        // Later calls draw on top, so effects, then the skill banner, then hits and damage numbers
        // appear above the sprites.
        drawBackground(g);
        drawFighters(g);
        drawPlayerSprite(g);
        drawEffects(g);
        drawNameBanner(g);
        drawDamageFlash(g);
    }

    /* {{{ drawNameBanner() -- 渲染特技名称和特技动画 */
    private void drawNameBanner(Graphics g) {
        if (this.showSkillName) {
            String name;
            if (this.attackerId == 1) {
                // Player skill names come from GameStrings.skillNames, indexed by the active skill
                // id minus 1. Fighters carry their own flashName.
                int nameIndex = this.player.getActiveSkillId() - 1;
                name = GameStrings.skillNames[nameIndex];
            } else {
                name = this.fighters[this.attackerId - 4].flashName;
            }
            int nameWidth = GameUtil.textWidth(name);
            // The banner is the name plus 10 pixels on each side, centred on x 120. A 40 pixel
            // name gives a 60 pixel box starting at x 90, with the text centred at 120.
            this.game.drawFrame(g, (240 - nameWidth)/2 - 10, 30, 10 + nameWidth + 10, 23);
            g.setColor(16777215);
            g.drawString(name, (240 - nameWidth)/2 - 10 + (10 + nameWidth + 10)/2, 34, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.showSkillFlash) {
            // The player's flash is drawn 20 pixels above the target slot's position. A fighter's
            // flash is drawn 15 pixels above the player's home spot.
            if (this.attackerId == 1) {
                // 玩家: 在目标位置显示特技动画
                this.flashSprite.draw(g,
                        this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][0],
                        this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][1] - 20, 0);
            } else {
                // 敌人: 在玩家位置显示特技动画
                this.fighters[this.attackerId - 4].flashSprite.draw(g,
                        this.heroPositions[0][0][0],
                        this.heroPositions[0][0][1] - 15, 0);
            }
        }
    }

    /* {{{ drawResult() -- 渲染战斗结果画面 */
    private void drawResult(Graphics g) {
        String text;
        int lineY;
        int lineHeight = 20;
        g.setColor(16777215);
        if (this.battleResult == 0) {
            text = "伤势过重，失去意识...";
        } else if (this.battleResult == 1) {
            text = "逃离战斗...";
        } else if (this.battleResult == 2) {
            text = "战斗胜利...";
        } else {
            text = "对方逃离战斗...";
        }
        // lineY tracks the y of the next line, so the drop line goes to 160 or 180 depending on
        // whether the team line was drawn.
        lineY = 120;
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so every line is centred on x 120.
        g.drawString(text, 120, 120, 17);
        lineY += lineHeight;
        if (this.battleResult == 2 && this.battleType == BTTYPE_NORMAL) {
            // The experience shown uses the same formula as applyRewards but does not spend bonus
            // timer 19; applyRewards does.
            int exp = this.calcExperience(this.player.level);
            if (this.game.bonusTimers[19] > 0) {
                // 双倍经验
                exp *= 2;
            }
            g.drawString(new StringBuffer("武学经验+").append(exp).toString(), 120, 140, 17);
            lineY += lineHeight;
            if (this.player.teamRole > 0) {
                // The team bonus is a percentage of the experience: prestige 3 with 200 experience
                // gives 3*10*200/100 = 60.
                int reward = this.player.prestige * 10 * exp / 100;
                g.drawString(new StringBuffer("组队加成经验+").append(reward).toString(), 120, 160, 17);
                lineY += lineHeight;
            }
            short droppedItem;
            if ((droppedItem = this.dropItemId) > 0) {
                g.drawString(new StringBuffer("得到").append(this.game.getShortText(this.game.getItemInfo(droppedItem).textId)).toString(), 120, lineY, 17);
            }
        }
    }

    /* {{{ drawFooterName() -- 网络战斗中显示对方名称 */
    private void drawFooterName(Graphics g) {
        // Local battles have no opponent name to show. In other battles the player's killerName is
        // centred on x 80, just above y 70.
        if (this.isLocalBattle()) {
            return ;
        }
        g.setColor(255, 255, 255);
        g.drawString(this.game.player.killerName,
                80 - GameUtil.textWidth(this.game.player.killerName)/2,
                70 - GameUtil.fontHeight(), 20);
    }

    /* {{{ paint() -- 战斗场景主渲染入口
     * 根据不同阶段调用对应的渲染方法
     */
    public final void paint(Graphics g) {
        int w = 0;
        // Phases that show the battlefield also draw the game's scrolling text lines. The end
        // phase paints the screen black and draws the result text.
        switch (this.phase) {
        case PHASE_FADE_IN:
            drawBattleIntro(g);
            break;
        case PHASE_LOADING:
            drawLoading(g);
            break;
        case PHASE_INIT:
            drawBackground(g);
            drawFighters(g);
            drawPlayerSprite(g);
            break;
        case PHASE_INPUT:
            drawBattlePhase(g);
            this.game.drawChannelScrollingText(g);
            this.game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            drawFooterName(g);
            break;

        case PHASE_ROUND_START:
            drawBackground(g);
            drawFighters(g);
            drawPlayerSprite(g);
            drawFooterName(g);
            break;

        case PHASE_WAITING:
            drawWaiting(g);
            this.game.drawChannelScrollingText(g);
            this.game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            drawFooterName(g);
            break;

        case PHASE_ATTACK:
            drawBattleScene(g);
            this.game.drawChannelScrollingText(g);
            this.game.drawScrollingText(g, 320 - GameUtil.fontHeight() - 2);
            drawFooterName(g);
            break;

        case PHASE_END:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawResult(g);
            break;

        default:
            break;
        }

        // 临时消息
        if (this.messageDuration > 0) {
            // Drawn after every phase, so the message appears on top of any screen, in a box at y
            // 160, for as long as its counter lasts.
            w = GameUtil.textWidth(this.message);
            this.game.drawFrame(g, (240 - w) / 2 - 10, 160, 10 + w + 10, 23);
            g.setColor(16777215);
            g.drawString(this.message, 120, 164, 17);
            --this.messageDuration;
        }
    }

    /* {{{ drawDamageFlash() -- 渲染击中动画和伤害数字 */
    private void drawDamageFlash(Graphics g) {
        // A targetSlot of 1 draws at the player's home spot. Any other slot draws at that
        // fighter's position for the current fighter count, with the hit sprite 15 pixels above
        // the damage number.
        if (this.showHit) {
            int ox;
            int oy;
            if (this.targetSlot == 1) {
                ox = this.heroPositions[0][0][0];
                oy = this.heroPositions[0][0][1] - 15;
            } else {
                ox = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][0];
                oy = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][1] - 15;
            }
            this.hitSprite.draw(g, ox, oy, 0);
        }
        if (this.showDamage) {
            int ox;
            int oy;
            if (this.targetSlot == 1) {
                ox = this.heroPositions[0][0][0];
                oy = this.heroPositions[0][0][1];
            } else {
                ox = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][0];
                oy = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][1];
            }
            this.drawFloatingNumber(g, 0, this.damageValue, ox, oy, 0);
        }
    }

    /* {{{ drawFighters() -- 渲染敌人
     * 有3个敌人时先绘制第三个
     */
    private void drawFighters(Graphics g) {
        // With three fighters, index 2 stands at (105, 135), higher on screen than the other two,
        // so it is drawn first and the nearer two overlap it.
        int j = this.fighterCount;
        if (j == 3) {
            this.fighters[2].draw(g);
            --j;
        }
        for (int k = 0; k < j; ++k) {
            this.fighters[k].draw(g);
        }
    }

    /* {{{ drawNumber() -- 用数字图片绘制数字
     * 每个数字 11x12 像素
     */
    private void drawNumber(Graphics g, int x, int y, int num) {
        final int DIGIT_W = 11;
        final int DIGIT_H = 12;
        int i;
        int n;
        // Digits are collected least significant first and drawn from the end of the buffer. For
        // 305 the buffer holds 5, 0, 3, and 3, 0 and 5 are drawn at x, x + 11 and x + 22, each cut
        // from source x 11 * digit. A value of 0 is forced to a single digit; negative values draw
        // nothing.
        for (i = 0, n = num; n > 0; n /= 10) {
            int k = n % 10;
            this.digitBuffer[i++] = (byte)k;
        }
        if (num == 0) {
            i = 1;
            this.digitBuffer[0] = 0;
        }

        // 从高位到低位绘制
        for (int j = 0; j < i; ++j) {
            GameUtil.drawClippedRegion(g, this.numberImg,
                    DIGIT_W * this.digitBuffer[i - 1 - j], 0,
                    DIGIT_W, DIGIT_H, x, y);
            x += DIGIT_W;
        }
    }

    /* {{{ drawSignedNumber() -- 绘制跳动的数字
     * row 选择数字图片中的行; bounceFrame 为跳动动画的帧
     */
    private void drawSignedNumber(Graphics g, int row, int x, int y, int num, int bounceFrame) {
        final int DIGIT_W = 11;
        final int DIGIT_H = 12;
        // base picks the row of digit cells in numberImg, at 12 pixels per row.
        int base = row * DIGIT_H;
        int i;
        int n;
        if (bounceFrame < 0) {
            return ;
        }
        // drop gives the upward offset for each step of the bounce. Each digit's position from the
        // right shifts its entry by that many steps, so the bounce ripples across the number.
        int[] drop = new int[] { 0, 2, 4, 6, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        for (i = 0, n = num; n > 0; n /= 10) {
            int k = n % 10;
            this.digitBuffer[i++] = (byte)k;
        }
        // drawFloatingNumber stops at frame 8, so bounceFrame is at most 7. Seven plus ten digits is
        // 17, inside the 19 entries; this guard protects any other caller.
        if (bounceFrame + i > drop.length) {
            return ;
        }
        if (num == 0) {
            i = 1;
            this.digitBuffer[0] = 0;
        }

        // 负数处理
        if (n < 0) {
            GameUtil.drawClippedRegion(g, this.numberImg, 99 - DIGIT_W * n, base, DIGIT_W, DIGIT_H, x, y);
            return ;
        }

        // 逐位绘制，每位按动画帧上下偏移
        for (int j = 0; j < i; ++j) {
            // For bounceFrame 2 and the number 45, the 4 uses drop[3] = 6 and the 5 uses drop[2] =
            // 4, so they are drawn 6 and 4 pixels higher.
            GameUtil.drawClippedRegion(g, this.numberImg, DIGIT_W * this.digitBuffer[i - 1 - j], base, DIGIT_W, DIGIT_H, x, y - drop[bounceFrame + (i - 1 - j)]);
            x += DIGIT_W;
        }
    }

    /* {{{ drawFloatingNumber() -- 渲染浮动数字
     * numberFrames[lane] 记录动画帧，播放8帧后停止
     */
    private void drawFloatingNumber(Graphics g, int row, int num, int ox, int oy, int lane) {
        // Each lane of numberFrames animates independently. Damage uses lane 0 and the three restore
        // values use lanes 0 to 2. Setting a lane back to 0 replays its number.
        if (this.numberFrames[lane] == 8) {
            return ;
        }
        // Each call draws one bounce step 8 pixels left of and 25 pixels above the anchor, then
        // advances the lane, so a number lasts eight paints.
        this.drawSignedNumber(g, row, ox - 8, oy - 25, num, this.numberFrames[lane]);
        ++this.numberFrames[lane];
    }

    /* {{{ drawPlayerSprite() -- 渲染玩家精灵
     * 攻击动作时绘制在目标旁边
     */
    private void drawPlayerSprite(Graphics g) {
        // battlePose is kept equal to the playerSprite sequence chosen with setCurrent. 1 and 2 place
        // the sprite beside the target; every other value uses the home position.
        if (this.player.battlePose == 0) {
            // Pose 0 with a dead player shows the last frame of sequence 4, the sequence the death
            // branches play, instead of running an animation.
            if (this.player.isDead()) {
                this.playerSprite.drawFrame(g, 4, this.playerSprite.getFrameCount(4) - 1, this.heroPositions[0][0][0], this.heroPositions[0][0][1], 0);
            } else {
                this.playerSprite.draw(g, this.heroPositions[0][0][0], this.heroPositions[0][0][1], 0);
            }
        } else {
            int x, y;
            if (this.player.battlePose == 1) {
                // Attack poses are drawn 30 px right of and 10 px below the target's slot, so
                // targetSlot must be 4 to 6 here.
                x = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][0] + 30;
                y = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][1] + 10;
                this.playerSprite.draw(g, x, y, 0);
            } else if (this.player.battlePose == 2) {
                x = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][0] + 30;
                y = this.slotPositions[this.fighterCount - 1][this.targetSlot - 4][1] + 10;
                this.playerSprite.draw(g, x, y, 0);
            } else if (this.player.battlePose == 3) {
                x = this.heroPositions[0][0][0];
                y = this.heroPositions[0][0][1];
                this.playerSprite.draw(g, x, y, 0);
            } else if (this.player.battlePose == 4) {
                x = this.heroPositions[0][0][0];
                y = this.heroPositions[0][0][1];
                this.playerSprite.draw(g, x, y, 0);
            } else {
                this.playerSprite.draw(g, this.heroPositions[0][0][0], this.heroPositions[0][0][1], 0);
            }
        }
    }

    /* {{{ drawPlayerHp() -- 渲染玩家脚下的状态条 */
    private void drawPlayerHp(Graphics g) {
        // The blood bar sits 4 pixels below the home spot and the inner bar 8 pixels below it. The
        // inner fill is at most 20 pixels inside its 22 by 4 frame, so 30 of 60 inner fills 10
        // pixels. maxInner must not be 0.
        this.game.drawProgressBar(g, -10+this.heroPositions[0][0][0], this.heroPositions[0][0][1] + 4, this.player.currentBlood, this.player.calcMaxBlood());
        int ox = -10+this.heroPositions[0][0][0];
        int oy = this.heroPositions[0][0][1] + 8;
        GameUtil.drawClippedRegion(g, this.lifeImg, 37, 42, 22, 4, ox, oy);
        GameUtil.fillRectWithBorder(g, ox + 1, oy + 1, this.player.currentInner * 20 / this.player.maxInner, 2, 255, 255);
    }

    /* {{{ checkVictory() -- 检查胜利/失败条件
     * 返回: 战斗是否已结束
     */
    private boolean checkVictory() {
        // A player defeat sets the end phase right here. An enemy defeat only records the result
        // and leaves the phase change to the caller.
        if (this.player.currentBlood == 0) {
            // 玩家倒下
            this.frame = 0;
            this.phase = PHASE_END;
            this.battleResult = 0;
            this.finished = true;
            return this.finished;
        }

        // With no fighters added, nothing is alive and the battle counts as won.
        boolean anyAlive = false;
        for (int i = 0; i < this.fighterCount; ++i) {
            if (!this.fighters[i].dead) {
                anyAlive = true;
                break;
            }
        }

        if (!anyAlive) {
            // 所有敌人被击败
            this.battleResult = 2;
            this.finished = true;
        }
        // This returns finished rather than a fresh result. An outcome set earlier by an escape,
        // startQueuedAction or onBattleOver also ends the battle the next time this runs.
        return this.finished;
    }

    /* {{{ newTurn() -- 开始新回合
     * 清除所有人的已行动和防御标记，进入初始化阶段
     */
    private void newTurn() {
        this.player.acted = false;
        this.player.defending = false;
        if (this.player.isHpLow() && !this.player.isDead()) {
            this.player.battlePose = 9;
            this.playerSprite.setCurrent(9);
        } else {
            this.player.battlePose = 0;
            this.playerSprite.setCurrent(0);
        }
        for (int i = 0; i < this.fighterCount; ++i) {
            // acted and defending are per-round flags. Clearing them lets
            // everyone act again.
            this.fighters[i].acted = false;
            this.fighters[i].defending = false;
            this.fighters[i].startIdle();
        }
        // INIT makes startAction open the input phase two frames later.
        this.phase = PHASE_INIT;
        this.frame = 0;
        System.out.println("newturn ok");
    }

    /* {{{ pickActorSlot() -- 选出下一个行动者
     * 在尚未行动的参战者中选速度最高者
     * 返回: 行动者槽位(1=玩家, 4-6=敌人), -1表示本回合都已行动
     */
    private int pickActorSlot() {
        int actorSlot = 0;
        int testSlot;
        int noActorFlag = 1;
        // speeds[0] is the player and speeds[3] to speeds[5] are fighters 0 to 2, so the index
        // plus 1 is the slot number. Indexes 1 and 2 stay 0.
        int[] speeds = new int[6];
        for (int i = 0; i < 6; ++i) {
            speeds[i] = 0;
        }

        // 尚未行动且存活的敌人
        for (testSlot = 0; testSlot < this.fighterCount; ++testSlot) {
            if (!this.fighters[testSlot].acted && !this.fighters[testSlot].dead) {
                speeds[3 + testSlot] = this.fighters[testSlot].speed;
                noActorFlag = 0;
            }
        }

        // 玩家
        if (!this.player.acted) {
            speeds[0] = (short)this.player.battleSpeed;
            noActorFlag = 0;
        }
        if (noActorFlag != 0) {
            return -1;
        }

        // The first positive speed is the starting choice, and only a strictly greater speed
        // replaces it, so ties go to the lower slot and the player beats an equally fast fighter.
        // With the player at 12 and two fighters at 15, slot 4 is chosen.
        for (testSlot = 0; testSlot < 6; ++testSlot) {
            if (speeds[testSlot] > 0) {
                actorSlot = testSlot;
                break;
            }
        }
        for (testSlot = actorSlot + 1; testSlot < 6; ++testSlot) {
            if (speeds[testSlot] > speeds[actorSlot]) {
                actorSlot = testSlot;
            }
        }
        this.attackerId = (byte)(actorSlot + 1);
        return actorSlot + 1;
    }

    /* {{{ startFighterTurn() -- 开始敌人行动
     * 按敌人的几率决定普通攻击还是特技
     */
    private void startFighterTurn() {
        // A fighter always targets the player.
        this.targetSlot = 1;
        // skillChance works as a percentage chance of using the skill instead of a normal attack. For
        // example, skillChance 30 picks the skill when randomInt(100) is below 30.
        if (this.fighters[this.attackerId - 4].skillChance > GameUtil.randomInt(100)) {
            this.fighters[this.attackerId - 4].actionType = 2;
        } else {
            this.fighters[this.attackerId - 4].actionType = 1;
        }
        // acted marks that this fighter has acted this round; newTurn clears it.
        this.fighters[this.attackerId - 4].acted = true;
        // The hit and damage are rolled before frame is reset. When this is reached from the
        // round-start step, frame still holds 4, so calcMonsterDamage adds its jitter instead of
        // subtracting it.
        this.rollMonsterHit();
        this.frame = 0;
        this.phase = PHASE_ATTACK;

        if (this.fighters[this.attackerId - 4].actionType == 1) {
            this.fighters[this.attackerId - 4].state = 1;
            // State 1 starts the attack; nextEventTime is set again at frame 5.
            this.nextEventTime = 5;
            return ;
        }
        if (this.fighters[this.attackerId - 4].actionType == 2) {
            this.fighters[this.attackerId - 4].startSkill();
            this.showSkillName = true;
        }
    }

    /* {{{ startAction() -- 进入玩家输入阶段
     * 恢复上次的菜单选择
     */
    private void startAction() {
        // INIT waits until its second frame. Then either the battle ends, or input opens with a
        // fresh timer and the cursor on the last confirmed menu option.
        if (this.frame >= 2) {
            if (this.checkVictory()) {
                this.phase = PHASE_END;
                this.frame = 0;
            } else {
                this.startTime = System.currentTimeMillis();
                this.phase = PHASE_INPUT;
                this.inputMode = INPUT_MENU;
                this.selectedIndex = 0;
                if (this.lastMenuIndex >= 0) {
                    this.selectedIndex = this.lastMenuIndex;
                }
                return ;
            }
        }
    }

    /* {{{ tryEscape() -- 本地战斗中尝试逃跑
     * 比较玩家与存活敌人中的最高速度
     */
    private void tryEscape() {
        // Only living fighters count. maxSpeed must end above 0 because it is a divisor.
        byte maxSpeed = 0;
        for (int i = 0; i < this.fighterCount; ++i) {
            if (!this.fighters[i].dead && maxSpeed < this.fighters[i].speed) {
                maxSpeed = this.fighters[i].speed;
            }
        }

        // Example: battleSpeed 10, fortune 10 and a fastest fighter of 20 give (20 * 5) / 20 + 50
        // = 55, so the escape succeeds when randomInt(100) is below 55.
        int escapeRate = (this.player.battleSpeed + this.player.getFortune()) * 5 / maxSpeed + 50;
        // A failure only shows a message. The turn still counts, since executeSelectedAction goes
        // on into the attack phase.
        if (GameUtil.randomInt(100) >= escapeRate) {
            this.showMessage("逃跑失败!");
        } else {
            this.phase = PHASE_END;
            this.battleResult = 1;
            this.frame = 0;
            this.finished = true;
        }
    }

    /* {{{ checkIdleTimeout() -- 网络战斗中20秒未操作则自动普通攻击 */
    private void checkIdleTimeout() {
        // Only network battles time out. After 20000 ms in input, a plain attack with parameter 0
        // is sent and the phase moves to waiting, whichever menu was open.
        if (!this.isLocalBattle() && System.currentTimeMillis() - this.startTime > 20000L) {
            this.phase = PHASE_WAITING;
            this.actionType = 1;
            this.game.controller.reqBattleAction(1, 0);
        }
    }

    /* {{{ updateFrame() -- 每帧更新
     * 帧计数加一，并按当前阶段执行对应逻辑
     */
    private void updateFrame() {
        // frame is bumped before the phase step, so each phase's first step sees 1.
        this.frame++;
        switch (this.phase) {
        case PHASE_FADE_IN:
            // 进场动画持续16帧
            if (this.frame == 16) {
                this.phase = PHASE_LOADING;
                this.frame = 0;
            }
            break;

        case PHASE_LOADING:
            loadAssets();
            break;

        case PHASE_INIT:
            startAction();
            break;

        case PHASE_INPUT:
            checkIdleTimeout();
            break;

        case PHASE_ROUND_START:
            // Four frames of pause follow each resetRound before the next actor starts.
            if (this.frame == 4) {
                startNextAction();
            }
            break;

        case PHASE_ATTACK:
            dispatchTurnEvent();
            break;

        default:
            break;
        }
    }

    /* {{{ findSoleTargetSlot() -- 确定是否需要选择目标
     * 返回: 唯一存活敌人的槽位(4+索引)；多于1个存活时返回0；网络战斗固定返回4
     */
    private int findSoleTargetSlot() {
        // Examples: two living fighters return 0, so a target must be picked. Only fighters[2]
        // alive returns 6. None alive returns 4, because lastAliveSlot stays 0.
        int aliveCount = 0;
        int lastAliveSlot = 0;
        if (this.isLocalBattle()) {
            for (int i = 0; i < this.fighterCount; ++i) {
                if (!this.fighters[i].dead) {
                    lastAliveSlot = i;
                    ++aliveCount;
                }
            }
            if (aliveCount > 1) {
                return 0;
            }
            return 4 + lastAliveSlot;
        } else {
            return 4;
        }
    }

    /* {{{ findDefaultTarget() -- 获取默认目标索引
     * 优先使用当前对手，否则取第一个存活的敌人，默认为0
     */
    private int findDefaultTarget() {
        // currentOpponent is one-based, so a value of 2 means fighters[1]. If no fighter is alive
        // the result is 0.
        if (this.currentOpponent > 0 && !this.fighters[this.currentOpponent - 1].dead) {
            return this.currentOpponent - 1;
        }
        for (int i = 0; i < this.fighterCount; ++i) {
            if (!this.fighters[i].dead) {
                return i;
            }
        }
        return 0;
    }

    /* {{{ handleInput() -- 处理输入事件
     * 根据不同输入模式处理按键
     */
    private void handleInput() {
        // In this key handling, 0 stands on its own while 1 to 3 and 4 to 6 form two rings. Each
        // direction is tested with two key codes. Indexes 2 and 6 have no confirm branch.
        if (this.inputMode == INPUT_MENU) {
            if (this.game.isKeyDown(8192) || this.game.isKeyDown(16)) {
                // 在1-3和4-6两组选项内正向循环
                if (this.selectedIndex == 1) {
                    this.selectedIndex = 2;
                } else if (this.selectedIndex == 2) {
                    this.selectedIndex = 3;
                } else if (this.selectedIndex == 3) {
                    this.selectedIndex = 1;
                } else if (this.selectedIndex == 4) {
                    this.selectedIndex = 5;
                } else if (this.selectedIndex == 5) {
                    this.selectedIndex = 6;
                } else if (this.selectedIndex == 6) {
                    this.selectedIndex = 4;
                }
            } else if (this.game.isKeyDown(16384) || this.game.isKeyDown(64)) {
                // 在1-3和4-6两组选项内反向循环
                if (this.selectedIndex == 1) {
                    this.selectedIndex = 3;
                } else if (this.selectedIndex == 4) {
                    this.selectedIndex = 6;
                } else if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
            } else if (this.game.isKeyDown(4096) || this.game.isKeyDown(4)) {
                // 4-6组回到0，0切到1
                if (this.selectedIndex >= 4) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex == 0) {
                    this.selectedIndex = 1;
                }
            } else if (this.game.isKeyDown(32768) || this.game.isKeyDown(256)) {
                // 1-3组回到0，0切到4
                if (this.selectedIndex <= 3 && this.selectedIndex >= 1) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex == 0) {
                    this.selectedIndex = 4;
                }
            } else if (this.game.isKeyDown(131072) || this.game.isKeyDown(65536)) {
                // 确认菜单项
                this.lastMenuIndex = this.selectedIndex;
                // lastMenuIndex is saved before any check, so even a refused skill is remembered
                // for the next input.
                if (this.selectedIndex == 0) {
                    // 特技
                    if (this.player.getWeaponRange() <= 0) {
                        this.showMessage("未设定特技！");
                    } else if (this.player.hasInnerPower()) {
                        // The skill needs a positive weapon range and inner power. With a single
                        // living target the action is sent straight away; otherwise target mode
                        // opens on the default target.
                        this.pendingSlot = (byte)this.findSoleTargetSlot();
                        this.actionType = 2;
                        this.actionTarget = 0;
                        if (this.pendingSlot > 0) {
                            // 目标已确定，直接执行
                            this.performAction();
                        } else {
                            // 进入目标选择
                            this.inputMode = INPUT_TARGET;
                            this.selectedIndex = (byte)this.findDefaultTarget();
                        }
                    } else {
                        this.showMessage("内力不足！");
                    }
                } else if (this.selectedIndex == 1) {
                    // 普通攻击
                    this.actionType = 1;
                    this.actionTarget = 0;
                    this.pendingSlot = (byte)this.findSoleTargetSlot();
                    if (this.pendingSlot > 0) {
                        this.performAction();
                    } else {
                        this.inputMode = INPUT_TARGET;
                        this.selectedIndex = (byte)this.findDefaultTarget();
                    }
                } else if (this.selectedIndex == 3) {
                    // 防御
                    this.showMessage("获得防御效果");
                    this.actionType = 3;
                    this.actionTarget = 0;
                    this.performAction();
                } else if (this.selectedIndex == 4) {
                    // 物品
                    this.inputMode = INPUT_ITEM;
                    // collectUsableItems fills usableItemSlots and returns the count. An empty
                    // list leaves selectedIndex at -1, which makes the description and confirm
                    // steps skip.
                    this.itemCount = (byte)this.player.collectUsableItems(this.usableItemSlots);
                    if (this.itemCount > 0) {
                        this.selectedIndex = 0;
                    } else {
                        this.selectedIndex = -1;
                    }
                    this.scrollOffset = 0;
                    this.descDirty = true;
                } else if (this.selectedIndex == 5) {
                    // 逃跑
                    this.actionType = 5;
                    this.actionTarget = 0;
                    this.performAction();
                }
            }
        } else if (this.inputMode == INPUT_TARGET) {
            if (this.game.isKeyDown(262144)) {
                // 返回菜单
                this.inputMode = INPUT_MENU;
                // Cancelling returns to the menu option that opened target mode.
                this.selectedIndex = this.lastMenuIndex;
            } else if (this.game.isKeyDown(4096) || this.game.isKeyDown(16384)) {
                // 选择前一个存活的目标
                do {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        continue;
                    }
                    this.selectedIndex = (byte)(this.fighterCount - 1);
                } while (this.fighters[this.selectedIndex].dead);
            } else if (this.game.isKeyDown(32768) || this.game.isKeyDown(8192)) {
                // 选择后一个存活的目标
                do {
                    if (this.selectedIndex < this.fighterCount - 1) {
                        ++this.selectedIndex;
                        continue;
                    }
                    this.selectedIndex = 0;
                } while (this.fighters[this.selectedIndex].dead);
            } else if (this.game.isKeyDown(131072) || this.game.isKeyDown(65536)) {
                // 确认目标并执行行动
                this.pendingSlot = (byte)(this.selectedIndex + 4);
                this.performAction();
                if (this.actionType == 4 && this.isLocalBattle()) {
                    this.game.controller.reqItemOperation(1, this.actionTarget, 1);
                }
            }
        } else if (this.inputMode == INPUT_ITEM) {
            this.handleItemInput();
        }
    }

    /* {{{ handleItemInput() -- 物品菜单的按键处理 */
    private void handleItemInput() {
        if (this.game.isKeyDown(131072) || this.game.isKeyDown(65536)) {
            // Confirm is ignored when the list is empty or the cursor is out of range. Items
            // without flag 32 go to target selection first; the others are used at once.
            if (this.selectedIndex >= 0 && this.selectedIndex < this.itemCount) {
                ItemRecord item = game.getItemInfo(this.player.getBagItemId(this.usableItemSlots[this.selectedIndex]));
                if ((item.flags & 32) == 0) {
                    // 没有标志位32的物品转入目标选择模式
                    this.actionType = 4;
                    this.actionTarget = this.usableItemSlots[this.selectedIndex];
                    this.inputMode = INPUT_TARGET;
                    this.selectedIndex = (byte)this.findDefaultTarget();
                } else {
                    // 使用物品
                    this.actionType = 4;
                    this.actionTarget = this.usableItemSlots[this.selectedIndex];
                    this.performAction();
                    if (this.isLocalBattle()) {
                        this.game.controller.reqItemOperation(1, this.actionTarget, 1);
                    }
                }
            }
        } else if (this.game.isKeyDown(4096)) {
            // 光标上移一行
            if (this.selectedIndex > 5) {
                this.selectedIndex -= 6;
                if (this.scrollOffset > this.selectedIndex) {
                    this.scrollOffset -= 6;
                }
                this.descDirty = true;
            }
        } else if (this.game.isKeyDown(16384)) {
            // 光标后移一格
            if (this.selectedIndex < this.itemCount - 1) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.scrollOffset + 17) {
                    this.scrollOffset += 6;
                }
                this.descDirty = true;
            }
        } else if (this.game.isKeyDown(32768)) {
            // 光标下移一行
            if (this.selectedIndex < this.itemCount - 6) {
                this.selectedIndex += 6;
                if (this.selectedIndex > this.scrollOffset + 17) {
                    this.scrollOffset += 6;
                }
                this.descDirty = true;
            }
        } else if (this.game.isKeyDown(8192)) {
            // 光标前移一格
            if (this.selectedIndex > 0) {
                --this.selectedIndex;
                if (this.scrollOffset > this.selectedIndex) {
                    this.scrollOffset -= 6;
                }
                this.descDirty = true;
            }
        } else if (this.game.isKeyDown(262144)) {
            // 返回主菜单
            this.inputMode = INPUT_MENU;
            // Leaving the item menu puts the cursor on 0, not on the last confirmed option.
            this.selectedIndex = 0;
        }
    }

    /* {{{ performAction() -- 提交玩家选择的行动
     * 网络战斗发送给服务器并等待，本地战斗立即结算
     */
    private void performAction() {
        System.out.println(new StringBuffer("doAction:").append(this.attackerId).append(",").append(this.targetSlot).toString());
        // Network battles only send the action and wait; the outcome comes back through
        // loadBattleState.
        if (!this.isLocalBattle()) {
            this.phase = PHASE_WAITING;
            this.game.controller.reqBattleAction(this.actionType, this.actionTarget);
            return;
        }
        // In local battles the choice is only stored here; startNextAction decides who moves
        // first.
        this.startNextAction();
    }

    /* {{{ executeSelectedAction() -- 本地战斗中执行玩家的行动 */
    private void executeSelectedAction() {
        this.player.acted = true;
        // targetSlot takes pendingSlot only here. Attacks and skills need it to be 4 to 6, because
        // the hit roll indexes fighters by it.
        this.targetSlot = this.pendingSlot;
        if (this.actionType == 1 || this.actionType == 2) {
            this.rollPlayerHit();
            if (this.actionType == 1) {
                // 普通攻击
                this.player.battlePose = 1;
                this.playerSprite.setCurrent(1);
                this.playerSprite.resetFrame(1);
            } else {
                // 特技
                this.roundDeadline = 8 + this.flashSprite.totalTime(0);
                // roundDeadline is preset to the end of the flash, and handlePlayerTurn extends it
                // if the target dies. Inner power is spent and written back as stat 11 when the
                // skill starts, whether it hits or misses.
                this.player.battlePose = 5;
                this.playerSprite.setCurrent(5);
                this.playerSprite.resetFrame(5);
                this.showSkillName = true;
                this.player.consumeInnerPowerOnAttack();
                this.player.setStat(11, this.player.currentInner);
            }
        } else if (this.actionType == 5) {
            this.tryEscape();
        } else if (this.actionType == 3) {
            // calcMonsterDamage halves damage while defending is set.
            this.player.defending = true;
            this.player.battlePose = 7;
            this.playerSprite.setCurrent(7);
            this.playerSprite.setLooping(false);
            this.playerSprite.resetFrame(7);
        } else if (this.actionType == 4) {
            System.out.println(new StringBuffer("domove:").append(this.actionTarget).toString());
            ItemRecord item;
            // Item 1138 ends the battle at once with result 1 and returns before the attack phase.
            // Every other item plays the use animation and applies its restores in
            // handlePlayerTurn.
            if ((item = this.game.getItemInfo(this.player.getBagItemId(this.actionTarget))).itemId == 1138) {
                // 这种物品使用后直接脱离战斗
                this.player.reduceItemCount(this.actionTarget, 1);
                this.phase = PHASE_END;
                this.battleResult = 1;
                this.frame = 0;
                this.finished = true;
                return;
            }
            this.restoreValues[0] = 0;
            this.restoreValues[1] = 0;
            this.restoreValues[2] = 0;
            // Attributes 9, 10 and 11 fill restoreValues[0..2]. Item handling later applies these
            // through restoreEnergy, restoreHp and restoreInnerPower. Attributes without a match
            // leave a zero there.
            for (int i = 0; i < 3; ++i) {
                if (item.attributes[i] == 9) {
                    this.restoreValues[0] = item.stats[i];
                } else if (item.attributes[i] == 10) {
                    this.restoreValues[1] = item.stats[i];
                } else if (item.attributes[i] == 11) {
                    this.restoreValues[2] = item.stats[i];
                }
            }
            this.player.battlePose = 8;
            this.playerSprite.setCurrent(8);
            this.playerSprite.setLooping(false);
            this.playerSprite.resetFrame(8);
        }
        // Every action except item 1138 reaches the attack phase at frame 0, where
        // handlePlayerTurn times it.
        this.phase = PHASE_ATTACK;
        this.frame = 0;
    }

    /* {{{ applyRewards() -- 发放胜利奖励
     * 经验、组队加成和掉落物品
     */
    private void applyRewards() {
        // Rewards apply only to a normal-type victory, the same check update makes before calling
        // here.
        if (this.battleResult == 2 && this.battleType == BTTYPE_NORMAL) {
            int exp = this.calcExperience(this.player.level);
            int teamBonus = 0;
            // 双倍经验并消耗一次
            if (this.game.bonusTimers[19] > 0) {
                // Unlike drawResult, this spends one use of bonus timer 19.
                exp *= 2;
                --this.game.bonusTimers[19];
            }
            if (this.player.teamRole > 0) {
                // 组队加成经验
                teamBonus = this.player.prestige * 10 * exp / 100;
            }
            short droppedItem;
            if ((droppedItem = this.dropItemId) > 0) {
                this.player.giveItem(droppedItem, 1);
            }

            // The experience and the team bonus are added together. Reputation grows by the number
            // of fighters, whether alive or not.
            this.player.addExp(exp + teamBonus);
            this.player.addReputation(this.fighterCount);
        }
    }

    /* {{{ update() -- 主更新入口
     * 更新帧逻辑并处理输入，结束阶段发放奖励并离开战斗
     */
    public final void update() {
        this.updateFrame();
        switch (this.phase) {
        case PHASE_INPUT:
            // Input is handled in the same update that entered the input phase, right after
            // updateFrame.
            this.handleInput();
            return;

        case PHASE_END:
            // The end screen shows for five frames; on the sixth update the rewards are given and
            // the game leaves the battle.
            if (this.frame > 5) {
                if (this.battleResult == 2 && this.battleType == BTTYPE_NORMAL) {
                    this.applyRewards();
                }
                this.game.leaveBattle();
            }
            break;

        default:
            break;
        }
    }

    /* {{{ rollPlayerHit() -- 判定玩家攻击是否命中并计算伤害 */
    private void rollPlayerHit() {
        // Damage is computed only on a hit. A miss leaves damageValue from the previous action,
        // and the miss branches never show it.
        this.attackHit = this.rollHit(this.player.calcHitRate(), this.fighters[this.targetSlot - 4].calcDodgeRate());
        if (this.attackHit) {
            this.damageValue = this.calcPlayerDamage();
        }
    }

    /* {{{ rollCritical() -- 判定玩家是否暴击
     * 综合武学等级、招式等级、基础属性和声望
     * 返回: 暴击返回true
     */
    private boolean rollCritical() {
        int weaponLevel = this.player.getWeaponSkillLevel();
        int skillId  = this.player.getActiveSkillId();
        int skillLevel = this.player.getSkillLevelOf(skillId);
        // Column 17 of wugongTable is read for the active skill, at row id - 1. Column 3 is read
        // for the hotkey 6 skill at row id, or at row 5 with skill 5 when hotkey 6 is empty.
        short skillWeight = this.game.wugongTable[skillId - 1][17];
        int equippedSkill = 0;
        int equippedSkillLevel = 0;
        short equippedSkillWeight = 0;
        if ((equippedSkill = this.player.getSkillHotkey(6)) == 0) {
            equippedSkillLevel = this.player.getSkillLevelOf(5);
            equippedSkillWeight = this.game.wugongTable[5][3];
        } else {
            equippedSkillLevel = this.player.getSkillLevelOf(equippedSkill);
            equippedSkillWeight = this.game.wugongTable[equippedSkill][3];
        }
        int spirit = this.player.getComposure();
        int reputation = this.player.reputation;
        int reputationBonus = 0;
        // The bonus is reputation / 100 below 1000 and 10 + reputation / 1000 from 1000 up, so 999
        // gives 9 and 1000 gives 11.
        if (reputation < 1000) {
            reputationBonus = reputation / 100;
        } else {
            reputationBonus = 10 + reputation / 1000;
        }
        // Example: weapon level 50, skill level 10 with weight 20, and hotkey skill level 10 with
        // weight 10 give 800 / 200 = 4. Composure 30 adds 10 and reputation 2500 adds 12, for a
        // total of 26, so a critical needs a roll above 74.
        int critScore = (weaponLevel * 10 + skillLevel * skillWeight + equippedSkillLevel * equippedSkillWeight) / 200 + (spirit - 20) + reputationBonus;
        int random = GameUtil.randomInt(100);
        System.out.println(new StringBuffer("isBaoji:").append(critScore).append(",").append(random).toString());

        if (critScore + random > 100) {
            return true;
        }
        return false;
    }

    /* {{{ calcPlayerDamage() -- 计算玩家对目标的伤害
     * 结果不超过目标的 maxHp
     */
    private int calcPlayerDamage() {
        int innerPower = 0;
        int enemyDefense = this.fighters[this.targetSlot - 4].calcDefense();
        int enemyInnerDefense = this.fighters[this.targetSlot - 4].calcInnerDefense();
        int attackPower = 0;
        if (this.actionType == 1) {
            attackPower = this.player.calcMaxStamina();
        } else if (this.actionType == 2) {
            attackPower = this.player.calcAttackDamage();
        }
        innerPower = this.player.calcMaxQiPower();
        // Defense and inner defense must not be 0. Example: attack 100 against defense 20 gives
        // 50, and inner 60 against 30 gives 20, so the base is 50 * 20 * 3 / 100 = 30.
        int attackRatio = attackPower * 10 / enemyDefense;
        int innerRatio = innerPower * 10 / enemyInnerDefense;
        if (attackRatio <= 0) {
            attackRatio = 1;
        }
        if (innerRatio <= 0) {
            innerRatio = 1;
        }
        int baseDamage = attackRatio * innerRatio * 3 / 100;
        if (baseDamage >= 9999) {
            baseDamage = 9999;
        }
        // For a base of 30 the jitter is 1 plus randomInt(130 / 50 = 2), and an odd frame makes it
        // negative. Adding 10, doubling on a critical and capping at the target's maxHp follow, in
        // that order.
        int jitter = 1 + GameUtil.randomInt((baseDamage + 100) / 50);
        if (this.frame % 2 == 1) {
            jitter = -jitter;
        }
        int damage = 0;
        damage = baseDamage + jitter;
        damage += 10;
        if (this.rollCritical()) {
            damage *= 2;
        }
        if (damage >= this.fighters[this.targetSlot - 4].maxHp) {
            damage = this.fighters[this.targetSlot - 4].maxHp;
        }
        System.out.println(new StringBuffer("getDamage:").append(damage).toString());

        return damage;
    }

    /* {{{ calcMonsterDamage() -- 计算敌人对玩家的伤害
     * 玩家防御时减半，结果不超过玩家当前气血
     */
    private int calcMonsterDamage(int index) {
        int attackPower = 0;
        if (this.fighters[index].actionType == 1) {
            attackPower = this.fighters[index].calcAttack();
        } else {
            attackPower = this.fighters[index].calcSkillAttack();
        }
        int innerAttack = this.fighters[index].calcInnerAttack();
        // The same ratio formula as calcPlayerDamage, with the player's defense and max inner as
        // divisors, so neither may be 0. There is no 9999 cap here.
        int attackRatio = attackPower * 10 / this.player.calcDefense();
        int innerRatio = innerAttack * 10 / this.player.calcMaxInner();
        if (attackRatio <= 0) {
            attackRatio = 1;
        }
        if (innerRatio <= 0) {
            innerRatio = 1;
        }
        int baseDamage = attackRatio * innerRatio * 3 / 100;
        int jitter = 1 + GameUtil.randomInt((baseDamage + 100) / 50);
        // When this is reached from the round-start step, frame is still 4, so the jitter is
        // added.
        if (this.frame % 2 == 1) {
            jitter = 0 - jitter;
        }
        int damage = 0;
        damage = baseDamage + jitter;
        damage += 10;
        // Defending halves the damage and adds one, so 31 becomes 16. This happens before the
        // critical doubling and the cap.
        if (this.player.defending) {
            damage = damage / 2 + 1;
        }
        if (GameUtil.randomInt(100) < this.fighters[index].critRate) {
            damage *= 2;
        }
        // Capping at currentBlood keeps the later subtraction in handleMonsterTurn from going
        // below 0.
        if (damage > this.player.currentBlood) {
            damage = this.player.currentBlood;
        }
        System.out.println(new StringBuffer("getedamage:").append(damage).toString());

        return damage;
    }

    /* {{{ rollMonsterHit() -- 判定敌人攻击是否命中并计算伤害 */
    private void rollMonsterHit() {
        // The hit rate comes from the attacking fighter and the dodge rate from the player.
        this.attackHit = this.rollHit(this.fighters[this.attackerId - 4].calcHitRate(), this.player.calcDodgeRate());
        if (this.attackHit) {
            this.damageValue = this.calcMonsterDamage(this.attackerId - 4);
        }
    }

    /* {{{ addFighter() -- 添加敌人
     * 返回: 敌人索引
     */
    public final int addFighter(int id) {
        if (this.fighters == null) {
            this.fighters = new Monster[3];
        }
        // The new fighter takes the next free index, so at most three calls fit. All positions are
        // then reassigned for the new count, so adding a second fighter moves the first from (80,
        // 147) to (105, 135).
        this.fighters[this.fighterCount] = new Monster(this.game, 0, id);
        ++this.fighterCount;
        for (int i = 0; i < this.fighterCount; ++i) {
            this.fighters[i].setPosition(this.slotPositions[this.fighterCount - 1][i][0],
                    this.slotPositions[this.fighterCount - 1][i][1]);
        }
        return this.fighterCount - 1;
    }

    /* {{{ addNamedFighter() -- 添加带名字的对手
     * 返回: 对手索引
     */
    public final int addNamedFighter(int id, String name) {
        if (this.fighters == null) {
            this.fighters = new Monster[3];
        }
        // Works like addFighter but passes 1 as the second constructor argument, together with the
        // name.
        this.fighters[this.fighterCount] = new Monster(this.game, 1, id, name);
        ++this.fighterCount;
        for (int i = 0; i < this.fighterCount; ++i) {
            this.fighters[i].setPosition(this.slotPositions[this.fighterCount - 1][i][0],
                    this.slotPositions[this.fighterCount - 1][i][1]);
        }
        return this.fighterCount - 1;
    }

    /**
     * This and the next two setters forward to the fighter at an index returned by the add
     * methods.
     */
    public final void setFighterAppearance(int index, int style, boolean female) {
        this.fighters[index].setAppearance(style, female);
    }

    public final void setFighterHp(int index, int maxHp, int currentHp) {
        this.fighters[index].setHp(maxHp, currentHp);
    }

    public final void setFighterWeaponAndSkill(int index, int weaponId, int skillId) {
        this.fighters[index].setWeaponAndSkill(weaponId, skillId);
    }

    /* {{{ popQueuedAction() -- 从队列取出下一个网络战斗行动
     * 返回: 队列为空时返回false
     */
    private boolean popQueuedAction() {
        // An empty queue returns false without touching any state.
        if (this.queuedCount == 0) {
            return false;
        }
        this.attackerId = this.queuedActors[0];
        // The player's replayed actions always target slot 4, and the opponent's always target the
        // player.
        if (this.attackerId == 1) {
            // 玩家行动
            this.targetSlot = 4;
            this.actionType = this.queuedTypes[0];
            this.actionTarget = this.queuedTargets[0];
        } else {
            // 对方行动
            this.targetSlot = 1;
            this.fighters[this.attackerId - 4].actionType = this.queuedTypes[0];
        }
        if (this.queuedHits[0] == 1) {
            this.attackHit = true;
        } else {
            this.attackHit = false;
        }
        // damageValue takes the queued value as it is: damage for attacks, an item id for item
        // actions.
        this.damageValue = this.queuedDamages[0];
        // Entries shift down by one. With two queued, entry 1 moves to 0 and the count drops to 1.
        for (int i = 0; i < this.queuedCount - 1; ++i) {
            this.queuedActors[i] = this.queuedActors[i + 1];
            this.queuedTypes[i] = this.queuedTypes[i + 1];
            this.queuedTargets[i] = this.queuedTargets[i + 1];
            this.queuedHits[i] = this.queuedHits[i + 1];
            this.queuedDamages[i] = this.queuedDamages[i + 1];
        }
        this.queuedCount--;
        if (this.attackerId == 1) {
            System.out.println(new StringBuffer("popBattle:").append(this.attackerId).append(",").append(this.targetSlot).append(",").append(this.actionType).append(",").append(this.attackHit).append(",").append(this.actionTarget).toString());
        } else {
            System.out.println(new StringBuffer("popBattle:").append(this.attackerId).append(",").append(this.targetSlot).append(",").append(this.fighters[this.attackerId - 4].actionType).append(",").append(this.attackHit).append(",").append(this.damageValue).toString());
        }
        return true;
    }

    /* {{{ showDefendPoses() -- 对处于防御状态的玩家和敌人播放防御动画 */
    private void showDefendPoses() {
        // A dead player does not take the defend pose, even while defending is still set.
        if (this.player.defending && !this.player.isDead()) {
            this.player.battlePose = 7;
            this.playerSprite.setCurrent(7);
        }
        for (int i = 0; i < this.fighterCount; ++i) {
            // Only fighters flagged defending, set by a replayed action of type 3, are animated here.
            if (this.fighters[i].defending) {
                this.fighters[i].startDefend();
            }
        }
    }

    /* {{{ startQueuedAction() -- 开始播放网络战斗中的一个行动
     * 根据行动者类型(玩家/对方)设置对应的动画
     */
    private void startQueuedAction() {
        System.out.println("beginBattle");
        this.frame = 0;
        // Player replays set the same poses as executeSelectedAction, but they do not preset
        // roundDeadline for skills and do not write inner power back with setStat.
        if (this.attackerId == 1) {
            // 玩家行动
            if (this.actionType == 1 || this.actionType == 2) {
                if (this.actionType == 1) {
                    // 普通攻击
                    this.player.battlePose = 1;
                    this.playerSprite.setCurrent(1);
                    this.playerSprite.resetFrame(1);
                } else {
                    // 特技
                    this.player.battlePose = 5;
                    this.playerSprite.setCurrent(5);
                    this.playerSprite.resetFrame(5);
                    this.showSkillName = true;
                    this.player.consumeInnerPowerOnAttack();
                }
            } else if (this.actionType == 4) {
                // 使用物品
                ItemRecord item = this.game.getItemInfo(this.damageValue);
                // The item id comes from damageValue, and restoreValues is filled the same way as
                // in executeSelectedAction.
                this.restoreValues[0] = 0;
                this.restoreValues[1] = 0;
                this.restoreValues[2] = 0;
                for (int i = 0; i < 3; ++i) {
                    if (item.attributes[i] == 9) {
                        this.restoreValues[0] = item.stats[i];
                    } else if (item.attributes[i] == 10) {
                        this.restoreValues[1] = item.stats[i];
                    } else if (item.attributes[i] == 11) {
                        this.restoreValues[2] = item.stats[i];
                    }
                }
                this.player.battlePose = 8;
                this.playerSprite.setCurrent(8);
                this.playerSprite.setLooping(false);
                this.playerSprite.resetFrame(8);
            } else if (this.actionType == 5) {
                // 逃跑
                if (!this.attackHit) {
                    this.showMessage("逃跑失败!");
                } else {
                    // For escapes, attackHit reports success. A success only records the result;
                    // the battle ends the next time checkVictory runs in startNextAction.
                    this.battleResult = 1;
                    this.finished = true;
                }
            } else if (this.actionType == 3) {
                // 防御
                this.player.defending = true;
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 1 || this.fighters[this.attackerId - 4].actionType == 2) {
            // 对方攻击
            if (this.fighters[this.attackerId - 4].actionType == 1) {
                this.fighters[this.attackerId - 4].startAttack();
            } else {
                this.fighters[this.attackerId - 4].startSkill();
                this.showSkillName = true;
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 4) {
            // 对方使用物品
            ItemRecord item = this.game.getItemInfo(this.damageValue);
            this.restoreValues[0] = 0;
            this.restoreValues[1] = 0;
            this.restoreValues[2] = 0;
            for (int i = 0; i < 3; ++i) {
                if (item.attributes[i] == 9) {
                    this.restoreValues[0] = item.stats[i];
                } else if (item.attributes[i] == 10) {
                    this.restoreValues[1] = item.stats[i];
                } else if (item.attributes[i] == 11) {
                    this.restoreValues[2] = item.stats[i];
                }
            }
            this.fighters[this.attackerId - 4].startUseItem();
        } else if (this.fighters[this.attackerId - 4].actionType == 5) {
            // 对方逃跑
            if (!this.attackHit) {
                this.showMessage("逃跑失败!");
            } else {
                // An opponent's successful escape is recorded as result 3, which drawResult shows
                // as the opponent fleeing.
                this.battleResult = 3;
                this.finished = true;
            }
        } else if (this.fighters[this.attackerId - 4].actionType == 3) {
            // Marks the fighter as defending; showDefendPoses then plays its animation each time
            // the round restarts.
            this.fighters[this.attackerId - 4].defending = true;
        }
        // Defend poses are refreshed before the animation phase, which covers a defend action just
        // recorded.
        this.showDefendPoses();

        this.phase = PHASE_ATTACK;
    }

    /* {{{ loadBattleState() -- 接收网络战斗的行动数据包
     * data[1] 为行动数量，从 data[2] 起每个行动依次为:
     * 行动者ID(4) 行动类型(1) 参数(4) 命中标记(1) 数值(4)
     */
    public final void loadBattleState(byte[] data, int length) {
        int pos = 1;
        // length is only passed to printBytes; parsing always starts at data[2].
        GameUtil.printBytes(data, length);
        ++pos;
        int attacker, target, hit, damage;
        byte actionType;
        // The count in data[1] is clamped to the range 0 to 2 and to the whole 14 byte records
        // after data[2]. A 30 byte packet holds (30 - 2) / 14 = 2 records.
        int count = data.length > 1 ? data[1] : 0;
        if (count < 0) {
            count = 0;
        }
        if (count > this.queuedActors.length) {
            count = this.queuedActors.length;
        }
        int available = (data.length - pos) / 14;
        if (count > available) {
            count = available > 0 ? available : 0;
        }
        // The new count replaces any earlier queue.
        this.queuedCount = (byte)count;
        for (int i = 0; i < this.queuedCount; ++i) {
            attacker = GameUtil.readIntLittle(data, pos);
            pos += 4;
            actionType = data[pos++];
            target = GameUtil.readIntLittle(data, pos);
            pos += 4;
            hit = data[pos++];
            damage = GameUtil.readIntLittle(data, pos);
            pos += 4;
            // Any actor other than this player is mapped to slot 4, which is fighters[0].
            if (attacker == this.player.roleId) {
                this.queuedActors[i] = 1;
            } else {
                this.queuedActors[i] = 4;
            }
            this.queuedTypes[i] = actionType;
            this.queuedTargets[i] = target;
            this.queuedHits[i] = (byte)hit;
            this.queuedDamages[i] = damage;
        }
        // The first action starts at once. The rest are popped by startNextAction after each
        // resetRound.
        this.popQueuedAction();
        this.startQueuedAction();
    }

    /* {{{ onBattleQuit() -- 网络战斗中途退出
     * 结果来自对方时换算为己方视角的结果
     */
    public final void onBattleQuit(int playerId, int result) {
        System.out.println(new StringBuffer("BattleQuit:").append(playerId).append(",").append(result).toString());
        // A result about this player is kept as it is. A result about the opponent is mirrored: 0
        // becomes 2, 1 becomes 3, 2 becomes 0, and any other value becomes 1. This callback also
        // ends the battle at once.
        if (playerId == this.player.roleId) {
            this.battleResult = (byte)result;
        } else if (result == 0) {
            this.battleResult = 2;          // 对方失败 -> 胜利
        } else if (result == 1) {
            this.battleResult = 3;          // 对方逃跑
        } else if (result == 2) {
            this.battleResult = 0;          // 对方胜利 -> 失败
        } else {
            this.battleResult = 1;
        }
        this.finished = true;
        this.phase = PHASE_END;
        this.frame = 0;
    }

    /* {{{ onBattleOver() -- 网络战斗结束
     * 结果来自对方时换算为己方视角的结果
     */
    public final void onBattleOver(int playerId, int result) {
        System.out.println(new StringBuffer("BattleOver:").append(playerId).append(",").append(result).toString());
        // Uses the same mapping as onBattleQuit but leaves the phase alone. The battle ends the
        // next time startNextAction or startAction runs checkVictory.
        if (playerId == this.player.roleId) {
            this.battleResult = (byte)result;
        } else if (result == 0) {
            this.battleResult = 2;           // 胜利
        } else if (result == 1) {
            this.battleResult = 3;           // 对方逃跑
        } else if (result == 2) {
            this.battleResult = 0;           // 失败
        } else {
            this.battleResult = 1;
        }
        this.finished = true;
    }

    /* {{{ showMessage() -- 显示临时消息 */
    private void showMessage(String s) {
        this.message = s;
        // paint counts this down, so the text shows for five paints.
        this.messageDuration = 5;
    }
}
