package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static final String[] cityNames = {"长 安", "扬 州", "大 理"};
    private Image[] icons = new Image[4];
    private Animation headSprite;
    private Animation mainMenu;
    private Animation panelAnim;
    public byte[][] tileData;
    public int[] itemCounts = new int[40];
    private Image background;
    public Image background2;
    private Image bgTileImage;
    private Image frameImage;
    private Image barImage;
    private Image bannerImage;
    private Image overlayImage;
    private Image borderImage2;
    private Image bloodImage;
    private Image backdrop;
    private int menuState2;
    public MainCanvas controller;
    public MapScene map;
    public Player player;
    public byte level;
    public byte rowIndex;
    public byte colIndex;
    public TextTable world;
    private EventScript activeMenu;
    private int animCounter;
    private byte[][] cityMap2;
    private int selectedIndex;
    private int counterB;
    private int cellIndex;
    /**
     * scrollOffset is the first visible row of a scrolling list. The input handlers keep
     * selectedIndex between scrollOffset and scrollOffset + 5, which is a window of six rows.
     */
    private byte scrollOffset;
    private int menuState = 0;
    public int count;
    private byte action;
    private int amount;
    private int costValue;
    public short[] itemIds2 = new short[100];
    public int bufferCount = 0;
    public ChatScreen messageBox;
    public Economy bangpaiData = null;
    public short[][] enemyTable;
    public boolean gameOver;
    public Image backgroundImage;

    private void upgradeSkill(int kind, int skillId) {
        // Every check runs before any field is changed. A refused upgrade only shows a message and
        // leaves the player and bangpaiData as they were.
        if (!canAfford(kind, skillId)) {
            setMessageText("经验金钱不足!");
            return;
        }
        int level;
        int exp;
        if (kind == 0) {
            level = player.getSkillLevelOf(skillId);
            exp = player.getSkillExpRemaining(skillId);
            // skillId is 1-based, so the cap arrays are read at skillId - 1.
            if (level >= bangpaiData.skillCaps[skillId - 1]) {
                setMessageText("等级不足");
                return;
            }
        } else {
            level = player.getSkillLevel(skillId);
            exp = player.getSkillExpNeeded(skillId);
            if (level >= bangpaiData.attrCaps[skillId - 1]) {
                setMessageText("等级不足");
                return;
            }
        }
        // Uses integer division, so the result drops any remainder. For example, exp 300 with
        // getBaseDodge() 20 gives a gain of 30, and exp 19 with 20 gives 0.
        int gain = exp * 2 / player.getBaseDodge();
        // The contribution check needs 5 * (level + 1), but line 83 deducts only level + 1.
        if (player.combo < 5 * (level + 1)) {
            setMessageText("帮贡不足");
            return;
        }
        // The material cost is (level + 1) / 5 with integer division. Levels 0 to 3 need no
        // materials, levels 4 to 8 need 1, and so on. Line 93 subtracts the same amount.
        if (bangpaiData.materials < (level + 1) / 5) {
            setMessageText("资材不足");
            return;
        }
        player.combo -= level + 1;
        if (kind == 0) {
            player.loseExp(exp);
            player.addSkillExpWithLevelUp(skillId, exp);
        } else {
            player.honor -= exp;
            player.addSkillExp(skillId, exp);
        }
        player.changeMoney(0, gain);
        bangpaiData.points += gain;
        bangpaiData.materials -= (level + 1) / 5;
        controller.sendStock(kind, skillId);
    }

    private void handleMenuInput2() {
        if (checkFlag(4096, true)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                // Moving the selection above the first visible row pulls the window back by one
                // row.
                if (scrollOffset > selectedIndex) {
                    scrollOffset--;
                }
            }
        } else if (checkFlag(32768, true)) {
            int limit = 8;
            if (action == 0) {
                limit = 10;
            }
            if (selectedIndex < limit - 1) {
                selectedIndex++;
                // Scrolls one row once the selection moves past the sixth visible row. For
                // example, with scrollOffset 0, moving to index 6 makes the offset 1.
                if (scrollOffset + 6 <= selectedIndex) {
                    scrollOffset++;
                }
            }
        } else if (hasFlag(131072) || hasFlag(65536)) {
            // Sends the 1-based id of the selected row, then closes the panel the same way the
            // cancel flag below does.
            controller.sendLevel(action, selectedIndex + 1);
            panelAnim = null;
            menuState2 = 3;
            selectedIndex = 0;
        } else if (hasFlag(262144)) {
            panelAnim = null;
            menuState2 = 3;
            selectedIndex = 0;
        }
    }

    private void handleStateInput() {
        if (menuState == 0) {
            if (hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                    }
                }
            } else if (hasFlag(32768)) {
                int limit = 8;
                if (action == 1) {
                    limit = 10;
                }
                if (selectedIndex < limit - 1) {
                    selectedIndex++;
                    if (scrollOffset + 6 <= selectedIndex) {
                        scrollOffset++;
                    }
                }
            } else if (hasFlag(131072) || hasFlag(65536)) {
                upgradeSkill(action, selectedIndex + 1);
            } else if (hasFlag(262144)) {
                panelAnim = null;
                menuState2 = 3;
                selectedIndex = 0;
            }
        } else if (menuState == 1) {
            if (hasFlag(4096)) {
                if (counterB == 1) {
                    counterB = 0;
                }
            } else if (hasFlag(32768) && counterB == 0) {
                counterB = 1;
            }
        }
    }

    private void handlePanelInput() {
        if (menuState == 0) {
            if (hasFlag(8192)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (hasFlag(16384)) {
                if (selectedIndex < 2) {
                    selectedIndex++;
                }
            } else if (hasFlag(131072) || hasFlag(65536)) {
                if (selectedIndex == 0) {
                    menuState = 1;
                } else if (selectedIndex == 1) {
                    // Entry 1 only shows a refusal message when buffTimer is above 2. Otherwise it
                    // does nothing.
                    if (player.buffTimer > 2) {
                        setMessageText("您的位价不够");
                    }
                } else {
                    menuState2 = 3;
                    selectedIndex = 0;
                }
            } else if (hasFlag(262144)) {
                menuState2 = 3;
                selectedIndex = 0;
            }
        } else if (menuState == 1) {
            if (hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (hasFlag(32768)) {
                if (selectedIndex < 6) {
                    selectedIndex++;
                }
            } else if (hasFlag(131072) || hasFlag(65536)) {
                // The same buffTimer limit guards the step into the confirmation state (menuState
                // 2). counterB is reset so that the first choice starts selected.
                if (player.buffTimer > 2) {
                    setMessageText("您的位价不够");
                } else {
                    menuState = 2;
                    counterB = 0;
                }
            } else if (hasFlag(262144)) {
                menuState = 0;
                selectedIndex = 0;
            }
        } else if (menuState == 2) {
            int slot = 0;
            if (hasFlag(8192)) {
                if (counterB == 1) {
                    counterB = 0;
                }
            } else if (hasFlag(16384)) {
                if (counterB == 0) {
                    counterB = 1;
                }
            } else if (!hasFlag(131072) && !hasFlag(65536)) {
                if (hasFlag(262144)) {
                    menuState = 1;
                }
            } else if (counterB == 0) {
                // the last entry (index 6) is sent as slot 0
                if (selectedIndex < 6) {
                    slot = selectedIndex + 1;
                }
                controller.sendSelect(slot);
                menuState = 0;
                selectedIndex = 0;
            } else if (counterB == 1) {
                menuState = 1;
            }
        }
    }

    private void drawUpgradeList(Graphics graphics) {
        int y = 50;
        fillFloor(graphics, 0, 0, 240, 320);
        if (action == 1) {
            panelAnim.setCurrent(35);
        } else {
            panelAnim.setCurrent(36);
        }
        panelAnim.draw(graphics, 120, 120, 0);
        graphics.setColor(149, 149, 149);
        graphics.drawLine(4, 44, 232, 44);
        graphics.setColor(16777215);
        boolean fits = true;
        if (action == 1) {
            for (int row = scrollOffset; row < 8; row++) {
                // Rows stop before one would pass y 310. fits then becomes false, which shows the
                // down arrow.
                if (y + GameUtil.fontHeight() > 310) {
                    fits = false;
                    break;
                }
                String label = GameStrings.skillNames[row];
                byte value = bangpaiData.skillCaps[row];
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(value), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        } else {
            for (int row = scrollOffset; row < 10; row++) {
                if (y + GameUtil.fontHeight() > 310) {
                    fits = false;
                    break;
                }
                String label = GameStrings.tradeNames[row];
                byte value = bangpaiData.attrCaps[row];
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(value), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        }
        if (scrollOffset > 0) {
            drawArrow(graphics, 1, 47, 65);
        }
        if (!fits) {
            drawArrow(graphics, 2, 47, 166);
        }
        // The cursor uses the same row pitch as the list, starting at y 50. For example, with
        // fontHeight 16, selectedIndex 7 and scrollOffset 2, it lands at 50 + 5 * 18 = 140.
        drawCursor(graphics, 10, 50 + (selectedIndex - scrollOffset) * (GameUtil.fontHeight() + 2));
    }

    private void drawCostList(Graphics graphics) {
        int y = 70;
        drawPanelBackground(graphics);
        if (action == 1) {
            panelAnim.setCurrent(14);
        } else {
            panelAnim.setCurrent(15);
        }
        panelAnim.draw(graphics, 120, 120, 0);
        // List rows are 0-based, but the player lookups take a 1-based id.
        int slot = selectedIndex + 1;
        int stock;
        int maxRows;
        if (action == 1) {
            costValue = player.getSkillExpRemaining(slot);
            stock = player.expPoints;
            maxRows = 8;
        } else {
            costValue = player.getSkillExpNeeded(slot);
            stock = player.honor;
            maxRows = 10;
        }
        // Same formula as gain in upgradeSkill. It is recomputed on every draw into the costValue
        // and amount fields, so those fields always match the row under the cursor.
        amount = costValue * 2 / player.getBaseDodge();
        graphics.setColor(16777215);
        if (action == 1) {
            // At most six rows are drawn from scrollOffset, and never past the last row of the
            // list.
            for (int row = scrollOffset; row < 6 + scrollOffset && row < 8; row++) {
                int id = row + 1;
                String label = GameStrings.skillNames[id - 1];
                int level = player.getSkillLevelOf(id);
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(level) + "/" + Integer.toString(bangpaiData.skillCaps[row]), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        } else {
            for (int row = scrollOffset; row < 6 + scrollOffset && row < 10; row++) {
                int id = row + 1;
                String label = GameStrings.tradeNames[id - 1];
                int attr = player.getSkillLevel(id);
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(attr) + "/" + Integer.toString(bangpaiData.attrCaps[row]), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        }
        if (scrollOffset > 0) {
            drawArrow(graphics, 1, 47, 65);
        }
        // The down arrow shows whenever rows remain below the six-row window.
        if (maxRows > 6 + scrollOffset) {
            drawArrow(graphics, 2, 47, 166);
        }
        drawCursor(graphics, 10, 70 + (selectedIndex - scrollOffset) * (GameUtil.fontHeight() + 2));
        drawSignedNumber(graphics, 1, 1, 98, 30, stock);
        drawSignedNumber(graphics, 1, 1, 166, 30, player.money);
        drawSignedNumber(graphics, 1, 1, 98, 174, costValue);
        drawSignedNumber(graphics, 1, 1, 166, 174, amount);
    }

    private void drawMainPanel(Graphics graphics) {
        fillFloor(graphics, 0, 0, 240, 320);
        if (menuState == 0) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawSignedNumber(graphics, 1, 0, 52, 34, bangpaiData.attrValues[0]);
            drawSignedNumber(graphics, 1, 0, 52, 52, bangpaiData.attrValues[1]);
            drawSignedNumber(graphics, 1, 0, 52, 70, bangpaiData.attrValues[2]);
            drawSignedNumber(graphics, 1, 0, 134, 35, bangpaiData.attrValues[3]);
            drawSignedNumber(graphics, 1, 0, 134, 52, bangpaiData.attrValues[4]);
            drawSignedNumber(graphics, 1, 0, 134, 70, bangpaiData.attrValues[5]);
            drawSignedNumber(graphics, 1, 0, 76, 108, bangpaiData.getAttackTotal());
            drawSignedNumber(graphics, 1, 0, 76, 126, bangpaiData.getDefenseTotal());
            drawSignedNumber(graphics, 1, 0, 76, 144, bangpaiData.getSpeedTotal());
            drawSignedNumber(graphics, 1, 0, 76, 162, bangpaiData.getLuckTotal());
            // The three entries of state 0 sit 64 px apart, at x 4, 68 and 132.
            drawCursor(graphics, 4 + selectedIndex * 64, 190);
            return;
        }
        if (menuState == 1) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawTallFrame(graphics, 49, 73, 142, 174);
            panelAnim.setCurrent(18);
            panelAnim.draw(graphics, 120, 120, 0);
            // Sprite frames 19 to 25 are headings for the seven entries, selectedIndex 0 to 6.
            panelAnim.setCurrent(19 + selectedIndex);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(24, 130, 192, 130);
            for (int i = 0; i < 6; i++) {
                drawSignedNumber(graphics, 1, 0, 92, 28 + i * 14, bangpaiData.attrValues[i]);
            }
            drawSignedNumber(graphics, 1, 0, 92, 112, bangpaiData.pendingAttr);
            // Beside each current value, a preview shows that value plus one. Entry 6 previews
            // pendingAttr instead of an attrValues slot.
            if (selectedIndex < 6) {
                drawSignedNumber(graphics, 1, 0, 130, 28 + selectedIndex * 14, bangpaiData.attrValues[selectedIndex] + 1);
            } else {
                drawSignedNumber(graphics, 1, 0, 130, 112, bangpaiData.pendingAttr + 1);
            }
            if (selectedIndex == 0) {
                int attackTotal = bangpaiData.getAttackTotal();
                int attackNext = bangpaiData.getBaseCost(bangpaiData.attrValues[0] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 144, attackTotal);
                drawSignedNumber(graphics, 1, 0, 94, 160, attackNext);
                return;
            }
            if (selectedIndex == 1) {
                int luckTotal = bangpaiData.getLuckTotal();
                int speedNext = bangpaiData.getSpeedCost(bangpaiData.attrValues[1] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, luckTotal);
                drawSignedNumber(graphics, 1, 0, 98, 161, speedNext);
                return;
            }
            if (selectedIndex == 2) {
                int lifeTotal = bangpaiData.getLifeTotal();
                int lifeNext = bangpaiData.getSpiritCost(bangpaiData.attrValues[2] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, lifeTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, lifeNext);
                return;
            }
            if (selectedIndex == 3) {
                int strengthTotal = bangpaiData.getStrengthTotal();
                int luckNext = bangpaiData.getLuckCost(bangpaiData.attrValues[3] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, strengthTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, luckNext);
                return;
            }
            if (selectedIndex == 4) {
                int defenseTotal = bangpaiData.getDefenseTotal();
                int defenseNext = bangpaiData.getBonusCost(bangpaiData.attrValues[4] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, defenseTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, defenseNext);
                return;
            }
            if (selectedIndex == 5) {
                int speedTotal = bangpaiData.getSpeedTotal();
                int attackNext = bangpaiData.getAttackCost(bangpaiData.attrValues[5] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 144, speedTotal);
                drawSignedNumber(graphics, 1, 0, 128, 144, attackNext);
                int spiritTotal = bangpaiData.getSpiritTotal();
                int defenseNext = bangpaiData.getDefenseCost(bangpaiData.attrValues[5] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 160, spiritTotal);
                drawSignedNumber(graphics, 1, 0, 128, 160, defenseNext);
                return;
            }
            if (selectedIndex == 6) {
                byte pendingAttr = bangpaiData.pendingAttr;
                int pendingNext = bangpaiData.pendingAttr + 1;
                drawSignedNumber(graphics, 1, 0, 62, 160, pendingAttr);
                drawSignedNumber(graphics, 1, 0, 100, 160, pendingNext);
                return;
            }
            return;
        }
        if (menuState == 2) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawTallFrame(graphics, 49, 73, 142, 174);
            panelAnim.setCurrent(18);
            panelAnim.draw(graphics, 120, 120, 0);
            panelAnim.setCurrent(19 + selectedIndex);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(24, 130, 192, 130);
            for (int i = 0; i < 6; i++) {
                drawSignedNumber(graphics, 1, 0, 92, 28 + i * 14, bangpaiData.attrValues[i]);
            }
            drawSignedNumber(graphics, 1, 0, 92, 112, bangpaiData.pendingAttr);
            if (selectedIndex < 6) {
                drawSignedNumber(graphics, 1, 0, 130, 28 + selectedIndex * 14, bangpaiData.attrValues[selectedIndex] + 1);
            } else {
                drawSignedNumber(graphics, 1, 0, 130, 112, bangpaiData.pendingAttr + 1);
            }
            drawTallFrame(graphics, 0, 238, 176, 82);
            panelAnim.setCurrent(26);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 188, 234, 188);
            int index;
            // Uses the same index mapping as the slot sent in handlePanelInput: entries 0 to 5
            // become 1 to 6, and entry 6 becomes 0.
            if (selectedIndex < 6) {
                index = selectedIndex + 1;
            } else {
                index = 0;
            }
            int lifeCost = bangpaiData.getLifeCost(index);
            int strengthCost = bangpaiData.getStrengthCost(index);
            int agilityCost = bangpaiData.getAgilityCost(index);
            int healthCost = bangpaiData.getHealthCost(index);
            drawSignedNumber(graphics, 1, 0, 94, 133, lifeCost);
            drawSignedNumber(graphics, 1, 0, 94, 147, strengthCost);
            drawSignedNumber(graphics, 1, 0, 94, 161, agilityCost);
            drawSignedNumber(graphics, 1, 0, 94, 175, healthCost);
            // The two confirmation choices sit 68 px apart, at x 34 and 102.
            drawCursor(graphics, 34 + counterB * 68, 192);
        }
    }

    private void drawItemList(Graphics graphics) {
        int cell = cellIndex;
        graphics.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            // Five slots are laid out as a left column of three and a right column of two, with
            // rows 20 px apart from y 230.
            if (i < 3) {
                if (i == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 20, 230 + 20 * i);
                }
                // A cell value of 0 means the slot is empty. Other values are 1-based indexes into
                // guildActions.
                if (cityMap2[cell][i] > 0) {
                    graphics.drawString(GameStrings.guildActions[cityMap2[cell][i] - 1], 40, 230 + 20 * i, 20);
                }
            } else {
                if (i == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 100, 230 + 20 * (i - 3));
                }
                if (cityMap2[cell][i] > 0) {
                    graphics.drawString(GameStrings.guildActions[cityMap2[cell][i] - 1], 120, 230 + 20 * (i - 3), 20);
                }
            }
        }
    }

    private void drawEquipList(Graphics graphics, int code) {
        // Each code from 111 upward owns five rows of cityMap2. For example, code 112 with
        // cellIndex 2 reads row 7.
        int row = (code - 111) * 5 + cellIndex;
        graphics.setColor(16777215);
        for (int col = 0; col < 8; col++) {
            // Eight slots are laid out as two columns of four.
            if (col < 4) {
                if (col == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 20, 230 + 20 * col);
                }
                if (cityMap2[row][col] > 0) {
                    // Here the cell value indexes taskTypes directly, without the minus one used
                    // for guildActions.
                    graphics.drawString(GameStrings.taskTypes[cityMap2[row][col]], 40, 230 + 20 * col, 20);
                }
            } else {
                if (col == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 100, 230 + 20 * (col - 4));
                }
                if (cityMap2[row][col] > 0) {
                    graphics.drawString(GameStrings.taskTypes[cityMap2[row][col]], 120, 230 + 20 * (col - 4), 20);
                }
            }
        }
    }

    public final void drawTiledBackground(Graphics graphics) {
        // 32 px tiles cover the 240 x 320 screen: 8 columns at x 0 to 224 and 10 rows at y 0 to
        // 288. Anchor 20 is TOP | LEFT.
        for (int x = 0; x < 240; x += 32) {
            for (int y = 0; y < 320; y += 32) {
                graphics.drawImage(background, x, y, 20);
            }
        }
    }

    private void drawCommandBar(Graphics graphics, int tab) {
        graphics.drawImage(backdrop, 0, 312, 20);
        // The icon strip is loaded on first use and kept for later calls.
        if (overlayImage == null) {
            overlayImage = GameUtil.loadImage("/res/pic/cmd_icon.png");
        }
        int pad = 0;
        GameUtil.drawClippedRegion(graphics, overlayImage, 0, 0, 205, 24, 6, 294);
        graphics.setColor(16776960);
        GameUtil.drawClippedRegion(graphics, overlayImage, 30 * tab, 24, 30, 24, 6 + tab * 30, 294);
        String[] tabNames = {"交流", "状态", "物品", "任务", "武功", "指令", "系统"};
        if (tab == -1) {
            return;
        }
        // Centres the text vertically in the 26 px frame. For example, fontHeight 16 gives 268 + 5
        // = 273.
        int textY = 268 + (26 - GameUtil.fontHeight()) / 2;
        // Tabs 0 and 6 are pinned to the screen edges so their 56 px label frames stay on screen.
        if (tab == 0) {
            drawFrame(graphics, 0, 268, 56, 26);
            graphics.setColor(16777215);
            graphics.drawString(tabNames[tab], 28, textY, 17);
            return;
        }
        if (tab == 6) {
            drawFrame(graphics, 184, 268, 56, 26);
            graphics.setColor(16777215);
            graphics.drawString(tabNames[tab], 212, textY, 17);
            return;
        }
        // Other tabs centre their frame on their icon. For example, tab 3 frames x 84 to 140, and
        // the text is centred at x 112 (anchor 17 is TOP | HCENTER).
        drawFrame(graphics, 31 * tab - 9, 268, 56, 26);
        graphics.setColor(16777215);
        graphics.drawString(tabNames[tab], 31 * tab - 9 + 28, textY, 17);
    }

    public final void drawPortrait(Graphics graphics, int x, int y) {
        // The image is chosen from player.female and player.cityId on the first call only. Later
        // changes to either field do not reload it.
        if (bannerImage == null) {
            if (player.female) {
                bannerImage = GameUtil.loadImage("/res/pic/boy" + player.cityId + ".png");
            } else {
                bannerImage = GameUtil.loadImage("/res/pic/girl" + player.cityId + ".png");
            }
        }
        GameUtil.drawClippedRegion(graphics, bannerImage, 0, 0, 31, 35, x, y);
    }

    public final void drawStatusBars(Graphics graphics, int y) {
        drawPortrait(graphics, 0, y + 2);
        GameUtil.drawClippedRegion(graphics, bloodImage, 0, 0, 30, 13, 1, y + 38);
        // Each gauge is scaled to 24 px and truncated. For example, 50 of 200 HP gives 6 px.
        int hpWidth = player.currentHp * 24 / player.calcMaxHp();
        GameUtil.drawClippedRegion(graphics, bloodImage, 31, 1, hpWidth, 3, 4, y + 39);
        int bloodWidth = player.currentBlood * 24 / player.calcMaxBlood();
        GameUtil.drawClippedRegion(graphics, bloodImage, 31, 5, bloodWidth, 3, 4, y + 43);
        int innerWidth = player.currentInner * 24 / player.maxInner;
        GameUtil.drawClippedRegion(graphics, bloodImage, 31, 9, innerWidth, 3, 4, y + 47);
    }

    private void drawStatBars(Graphics graphics) {
        int pad1 = 0;
        int pad2 = 0;
        GameUtil.drawClippedRegion(graphics, barImage, 0, 0, 79, 41, 25, 100);
        int hpBar;
        // Bars longer than 5 px are drawn as a body plus a 5 px end cap taken from source x 38.
        // For example, hpBar 30 draws 25 px of body and then the cap at x 81. Shorter bars are
        // drawn as a plain slice.
        if ((hpBar = player.currentHp * 43 / player.calcMaxHp()) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 51, hpBar - 5, 5, 56, 104);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 51, 5, 5, 56 + hpBar - 5, 104);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 51, hpBar, 5, 56, 104);
        }
        int bloodBar;
        if ((bloodBar = player.currentBlood * 43 / player.calcMaxBlood()) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 56, bloodBar - 5, 5, 56, 119);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 56, 5, 5, 56 + bloodBar - 5, 119);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 56, bloodBar, 5, 56, 119);
        }
        int innerBar;
        // This bar scales to 45 px, while the two bars above scale to 43.
        if ((innerBar = player.currentInner * 45 / player.maxInner) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 61, innerBar - 5, 5, 56, 134);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 61, 5, 5, 56 + innerBar - 5, 134);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 61, innerBar, 5, 56, 134);
        }
        drawValueWithSign(graphics, 66, 98, player.currentHp, player.calcMaxHp(), 1);
        drawValueWithSign(graphics, 66, 113, player.currentBlood, player.calcMaxBlood(), 1);
        drawValueWithSign(graphics, 66, 128, player.currentInner, player.maxInner, 1);
    }

    public final void drawProgressBar(Graphics graphics, int x, int y, int value, int max) {
        GameUtil.drawClippedRegion(graphics, barImage, 37, 42, 22, 4, x, y);
        // The fill scales to at most 20 px inside the 22 px frame when value does not exceed max.
        // For example, 30 of 60 gives 10 px.
        GameUtil.fillRectWithBorder(graphics, x + 1, 1 + y, value * 20 / max, 2, 16711680, 16711680);
    }

    private void drawCursorSprite(Graphics graphics) {
        int pad1 = 0;
        int pad2 = 0;
        // screen position: follows the tile near the map edges, stays centred otherwise
        int pixelY;
        // player.speed acts as the tile row and stunTimer as the pixel offset within it. Near the
        // top edge the sprite follows the row. For example, speed 5 with stunTimer 8 gives 16 * 6
        // + 8 - 2 = 102.
        if (player.speed < 9) {
            pixelY = 16 * (player.speed + 1) + player.stunTimer - 2 + 0;
        } else if (player.speed >= map.mapHeight - 9 - 2) {
            pixelY = 16 * (player.speed - (map.mapHeight - 20) + 1) + player.stunTimer - 2;
        } else {
            pixelY = 158;
        }
        int pixelX;
        // player.defense acts as the tile column and silenceTimer as the pixel offset. Near the
        // left edge, defense 3 with offset 0 gives x 56. In the middle of the map the sprite stays
        // at x 120.
        if (player.defense < 7) {
            pixelX = 16 * player.defense + player.silenceTimer + 8 + 0;
        } else if (player.defense >= map.mapWidth - 7 - 1) {
            pixelX = 16 * (player.defense - (map.mapWidth - 15)) + player.silenceTimer + 8;
        } else {
            pixelX = 120;
        }
        int frame = 4;
        // luck values 8, 4 and 6 pick frames 5, 6 and 7. Any other value uses frame 4.
        if (player.luck == 8) {
            frame = 5;
        } else if (player.luck == 4) {
            frame = 6;
        } else if (player.luck == 6) {
            frame = 7;
        }
        // While a move is in progress, the walk cycle advances one of eight frames per call
        // through player.mp. When idle, the still frame is frame - 4, which is 0 to 3.
        if (player.lastAction != 0) {
            mainMenu.drawFrame(graphics, frame, player.mp % 8, pixelX, pixelY, 0);
            player.mp++;
        } else {
            mainMenu.drawAt(graphics, frame - 4, pixelX, pixelY, true, 0);
        }
        if (player.rank == 1) {
            // The marker above the sprite cycles through five 9 px frames, changing every two
            // ticks of frameCounter.
            GameUtil.drawClippedRegion(graphics, borderImage2, 9 * (controller.frameCounter / 2 % 5), 45, 9, 15, pixelX - 4, pixelY - 53);
        }
    }

    // advances the in-between-tiles step offset by 8 pixels per call until a whole tile is crossed
    private void updateAnimation() {
        // The offsets only ever change by 8, and the checks only test for exactly 0 and 16. An
        // offset that is not a multiple of 8 would never finish the move.
        if (player.lastAction == 2) {
            if (player.stunTimer == 0) {
                player.lastAction = 0;
                animCounter++;
            } else {
                player.stunTimer -= 8;
            }
        } else if (player.lastAction == 8) {
            if (player.stunTimer == 0) {
                player.lastAction = 0;
                animCounter++;
            } else {
                // Forward moves count the offset up to 16, then reset it and step the row by one.
                // Every finished move bumps animCounter.
                player.stunTimer += 8;
                if (player.stunTimer == 16) {
                    player.stunTimer = 0;
                    player.speed++;
                }
            }
        } else if (player.lastAction == 4) {
            if (player.silenceTimer == 0) {
                player.lastAction = 0;
                animCounter++;
            } else {
                player.silenceTimer -= 8;
            }
        } else if (player.lastAction == 6) {
            if (player.silenceTimer == 0) {
                player.lastAction = 0;
                animCounter++;
            } else {
                player.silenceTimer += 8;
                if (player.silenceTimer == 16) {
                    player.silenceTimer = 0;
                    player.defense++;
                }
            }
        }
    }
}
