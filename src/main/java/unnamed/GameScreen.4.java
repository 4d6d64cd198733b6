package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private Animation mainMenu;
    private Animation itemMenu;
    private Animation goldPanel;
    private Animation popupMenu;
    private Animation listMenu;
    private Animation chatPanel;
    private short[][] menuOptions;
    public byte[][] tileData;
    public short[] shopItemIds = new short[40];
    private byte shopItemCount;
    public int[] itemCounts = new int[40];
    private byte menuIndexCount;
    public Image uiImage;
    private int menuState2;
    private int cursorY;
    private int cursorStep;
    public MainCanvas canvas;
    public MapScene map;
    public Player player;
    public byte level;
    public byte rowIndex;
    public byte colIndex;
    public TextTable world;
    private ItemTable itemData;
    private GameController controller;
    private int scrollTop;
    public short[][] eventTable;
    private int selectedIndex;
    private int gridCursor;
    private int digitCursor;
    private int firstRow;
    private byte scrollOffset;
    private int menuState = 0;
    private int popupCursor = 0;
    public int inputNumber;
    public int inputMax;
    // Bank state: 1 = deposit, 2 = withdraw
    private byte action;
    private int price;
    private String priceLabel;
    private boolean sellEnabled;
    private int secondaryValue;
    public short[][] skillTable;
    public short[][] itemTable;
    public short[] varTable = new short[100];
    public int actorCount = 0;
    public ChatScreen messageBox;
    private BagView bagView;
    private SubScreen subScreen;
    public int eventIndex = 0;
    private byte optionCount;
    private byte optionCursor;
    private Animation upgradePanel;
    public short[][] enemyTable;
    private boolean redrawNeeded;
    private String itemName;
    private String itemStats;
    private String itemExtraStats;
    private String itemDescription;
    private int currentPage = 0;
    private int nextPage = 0;

    // === 处理用户输入 ===
    // Key codes: 4096 up, 32768 down, 8192 left, 16384 right, 65536/131072 confirm, 262144 back
    private void handleInput() {
        // Dispatches on controller.state. Each branch acts on at most one key per call and
        // returns, so a single press never triggers two actions.
        switch (controller.state) {
            case 8:
                if (!isKeyPressed(65536) && !isKeyPressed(262144) && !isKeyPressed(131072)) {
                    break;
                }
                // A non-negative nextPage means another page follows, so confirm or back shows it.
                // Only after the last page does the state pop.
                if (nextPage >= 0) {
                    currentPage = nextPage;
                    return;
                }
                controller.popState();
                return;
            case 9:
            case 40:
            case 51:
                if (!isKeyPressed(65536) && !isKeyPressed(131072)) {
                    // Options are laid out in columns of three. Up and down step by one, left and
                    // right jump a whole column. Each move stays inside 0..optionCount-1.
                    if (isKeyPressed(4096)) {
                        if (optionCursor > 0) {
                            optionCursor--;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(32768)) {
                        if (optionCursor < optionCount - 1) {
                            optionCursor++;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(8192)) {
                        // The cursor moves left only when the column to the left exists, so it
                        // never goes negative.
                        if (optionCursor >= 3) {
                            optionCursor -= 3;
                            return;
                        }
                        break;
                    }
                    // The cursor moves right only if the target option exists. Example: with
                    // optionCount 7 and cursor 4, 4+3 = 7 is out of range and nothing moves.
                    if (isKeyPressed(16384) && optionCursor + 3 < optionCount) {
                        optionCursor += 3;
                    }
                    break;
                }
                controller.selectItem(optionCursor);
                return;
            case 13:
                {
                    if (isKeyPressed(262144)) {
                        resetItemMenu();
                        controller.popState();
                        return;
                    }
                    // The shop is a grid six items wide, so up and down move by six. A move that
                    // would leave the list keeps the cursor where it is. Every move also resets
                    // GameUtil.scrollOffset and requests a redraw.
                    if (isKeyPressed(4096)) {
                        if (selectedIndex >= 6) {
                            selectedIndex -= 6;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyPressed(32768)) {
                        if (selectedIndex < shopItemCount - 6) {
                            selectedIndex += 6;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyPressed(8192)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyPressed(16384)) {
                        if (selectedIndex < shopItemCount - 1) {
                            selectedIndex++;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (!isKeyPressed(65536) && !isKeyPressed(131072)) {
                        break;
                    }
                    ItemRecord item = getItemInfo(shopItemIds[selectedIndex]);
                    // A full bag is checked before money so that this message takes priority.
                    if (player.isBagFull()) {
                        showMessage("背包已满，无法购买！");
                        return;
                    }
                    if (!ItemRecord.isStackable(item)) {
                        price = item.price;
                        if (player.money < price) {
                            showMessage("你的钱不够！");
                            return;
                        }
                        showConfirmDialog("要购买吗？", "是", "否");
                        return;
                    }
                    // For stackable goods the count is capped by free bag room, by what the money
                    // buys, and by 99. Example: money 550, price 100, bag room 20 gives at most 5.
                    int index = 0;
                    price = item.price;
                    int affordable = player.money / price;
                    int maxCount = player.getAddableCount(item);
                    if (maxCount > affordable) {
                        maxCount = affordable;
                    }
                    if (maxCount > 99) {
                        maxCount = 99;
                    }
                    // This check runs after the cap is computed. When even one unit is
                    // unaffordable, the message is shown and the quantity prompt never opens.
                    if (player.money < price) {
                        showMessage("你的钱不够！");
                        return;
                    }
                    // The quantity prompt appears only when more than one unit is possible.
                    // Otherwise a single unit is confirmed directly.
                    if (maxCount > 1) {
                        startQuantityInput("请输入购买数量", price, maxCount);
                        return;
                    }
                    showConfirmDialog("要购买吗？", "是", "否");
                    return;
                }
            case 14:
                if (isConfirmPressed()) {
                    // With selling turned off, confirm simply closes the shop menu.
                    if (!sellEnabled) {
                        resetItemMenu();
                        controller.popState();
                        return;
                    }
                    int bagIndex = player.findBagIndex(0, selectedIndex);
                    ItemRecord item = getItemInfo(player.getBagItemId(bagIndex));
                    // Categories below 12 carry durability, and their sell price scales with it.
                    // For example, price 1000, durability 40 and maximum 100 give 1000*40/5/100 =
                    // 80. The result is floored at 10.
                    if (item.category < 12) {
                        price = item.price * player.getBagItemDurability(bagIndex) / 5 / item.maxDurability;
                        if (price < 10) {
                            price = 10;
                        }
                        showConfirmDialog("要卖出吗？", "是", "否");
                        return;
                    }
                    // Non-stackable items in other categories sell at their full listed price.
                    if (!ItemRecord.isStackable(item)) {
                        price = item.price;
                        showConfirmDialog("要卖出吗？", "是", "否");
                        return;
                    }
                    // Stackable items sell at a fifth of the price per unit. A quantity prompt
                    // appears only when more than one unit is held.
                    int amount = player.getItemAmount(0, selectedIndex);
                    if (amount > 1) {
                        startQuantityInput("请输入数量", item.price / 5, amount);
                        return;
                    }
                    price = item.price / 5;
                    showConfirmDialog("确认要卖出么？", "是", "否");
                    return;
                }
                break;
            case 16:
                if (!isKeyPressed(65536) && !isKeyPressed(262144) && !isKeyPressed(131072)) {
                    break;
                }
                controller.popState();
                return;
            case 17:
                if (!isKeyPressed(65536) && !isKeyPressed(131072)) {
                    if (isKeyPressed(4096)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(32768) && selectedIndex < optionCount - 1) {
                        selectedIndex++;
                        return;
                    }
                    break;
                }
                controller.selectItem(selectedIndex);
                return;
            case 25:
                if (!isKeyPressed(65536) && !isKeyPressed(131072)) {
                    // isKeyDown with true is used instead of isKeyPressed, so holding the key
                    // keeps the list moving.
                    if (isKeyDown(4096, true)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            // The window scrolls up once the selection moves above its first
                            // visible row.
                            if (scrollOffset > selectedIndex) {
                                scrollOffset--;
                            }
                            redrawNeeded = true;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(32768, true)) {
                        // number of rows that fit in the list area
                        int visibleRows = 104 / (GameUtil.fontHeight() + 2);
                        if (selectedIndex < shopItemCount - 1) {
                            selectedIndex++;
                            // The window scrolls down once the selection passes the last visible
                            // row.
                            if (scrollOffset + visibleRows <= selectedIndex) {
                                scrollOffset++;
                            }
                            redrawNeeded = true;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(262144)) {
                        upgradePanel = null;
                        controller.popState();
                        return;
                    }
                    break;
                }
                if (canUpgrade(selectedIndex)) {
                    // Upgrade entries occupy two slots each in shopItemIds, and the first slot of
                    // the pair is passed here.
                    if (!canAffordUpgrade(action, shopItemIds[2 * selectedIndex])) {
                        showMessage("经验金钱不足!");
                        return;
                    }
                    // The upgrade state is saved before the confirmation dialog opens.
                    player.saveUpgradeState();
                    showConfirmDialog("确认升级吗？", "是", "否");
                    return;
                }
                showMessage("条件不足,不能升级");
                return;
            case 37:
                subScreen.handleInput();
                return;
            case 38:
                if (isKeyPressed(65536)) {
                    // menuOptions row 0 is skipped, so selection 0 maps to row 1.
                    runMenuOption(menuOptions[selectedIndex + 1][1]);
                    return;
                }
                if (isKeyPressed(262144)) {
                    exitMenu();
                    return;
                }
                // The five entries (0..4) wrap around in both directions.
                if (isKeyPressed(4096)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 4;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(32768)) {
                    selectedIndex++;
                    if (selectedIndex > 4) {
                        selectedIndex = 0;
                        return;
                    }
                }
                break;
            case 39:
                if (!isKeyPressed(65536) && !isKeyPressed(262144) && !isKeyPressed(131072)) {
                    break;
                }
                if (nextPage >= 0) {
                    currentPage = nextPage;
                    return;
                }
                controller.popState();
                return;
            case 41:
            case 65:
                subScreen.handleInput();
                return;
            case 42:
                handleTeacherInput();
                return;
            case 45:
                // action picks the bank sub-screen: 1 is deposit, 2 is withdraw, and anything else
                // is the bank's own menu.
                if (action == 1) {
                    handleDepositInput();
                    return;
                }
                if (action == 2) {
                    handleWithdrawInput();
                    return;
                }
                handleBankMenuInput();
                return;
            case 54:
                handleEquipDetailInput();
                return;
            case 64:
                handleBindInput();
                return;
            default:
                break;
        }
    }

    // === 渲染屏幕 ===
    private void paintTradeDialog(Graphics graphics) {
        // Any action other than deposit or withdraw draws the price dialog. menuState then selects
        // which popup sits below it.
        if (action != 1 && action != 2) {
            drawTallFrame(graphics, 0, 67, 176, 65);
            popupMenu.setCurrent(28);
            popupMenu.draw(graphics, 120, 120, 0);
            drawSignedNumber(graphics, 1, 0, 90, 105, secondaryValue);
            graphics.setColor(16777215);
            if (priceLabel != null) {
                graphics.drawString(priceLabel, 80, 97 - GameUtil.fontHeight(), 20);
            } else if (price > 0) {
                graphics.drawString(Integer.toString(price), 80, 97 - GameUtil.fontHeight(), 20);
            }
            if (menuState == 0) {
                drawTallFrame(graphics, 38, 132, 98, 65);
                popupMenu.setCurrent(29);
                popupMenu.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 47, 142 + selectedIndex * 20);
            } else if (menuState == 1) {
                drawTallFrame(graphics, 38, 132, 98, 65);
                listMenu.setCurrent(52);
                listMenu.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 42, 138 + selectedIndex * 14);
            } else if (menuState == 2) {
                messageBox.paint(graphics);
            } else if (menuState == 3) {
                drawTallFrame(graphics, 38, 132, 98, 65);
                popupMenu.setCurrent(30);
                popupMenu.draw(graphics, 120, 120, 0);
                graphics.setColor(16777215);
                String text = new StringBuffer("(0~").append(player.money).append(")").toString();
                graphics.drawString(text, (240 - GameUtil.textWidth(text)) / 2, 156, 20);
                // The digit cursor moves 7 pixels per digit across the 8-digit field. Here
                // selectedIndex holds the digit position, not a list row.
                GameUtil.fillRectWithBorder(graphics, 54 + (8 - selectedIndex) * 7, 175, 6, 9, 16711680, 16711680);
                drawNumberPadded(graphics, 55, 175, inputNumber, 8);
            } else if (menuState == 4) {
                drawTallFrame(graphics, 38, 132, 98, 65);
                popupMenu.setCurrent(31);
                popupMenu.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 48, 150 + selectedIndex * 20);
            }
        } else if (menuState == 0) {
            if (action == 2) {
                // inputMax is refreshed on every paint. A withdrawal is therefore capped at
                // current savings and a deposit at current money.
                inputMax = player.savings;
                popupMenu.setCurrent(1);
                popupMenu.draw(graphics, 120, 120, 0);
            } else {
                inputMax = player.money;
                popupMenu.setCurrent(0);
                popupMenu.draw(graphics, 120, 120, 0);
            }
            drawSignedNumber(graphics, 1, 0, 74, 85, player.money);
            drawSignedNumber(graphics, 1, 0, 74, 101, player.savings);
            GameUtil.fillRectWithBorder(graphics, 54 + (8 - selectedIndex) * 7, 138, 6, 9, 16711680, 16711680);
            drawNumberPadded(graphics, 55, 138, inputNumber, 8);
        }
    }

    // Draws up to three rows of six items of the given type, starting at the given index
    private void paintItemGrid(Graphics graphics, int itemType, int first) {
        int sx = 0;
        int sy = 0;
        int count = player.countItemsByType(itemType);
        for (int i = first; i < count; i++) {
            if (i > first + 17) {
                return;
            }
            ItemRecord item = getItemInfo(player.getItemIdAt(itemType, i));
            graphics.drawImage(getImage(item.iconId), 11 + 26 * (i % 6), 127 + 26 * ((i - first) / 6), 20);
            if (ItemRecord.isStackable(item)) {
                int amount = player.getItemAmount(itemType, i);
                int offerIndex = bagView.indexOfItem(i);
                // Stackable counts leave out units already placed in the bag view's offer. What
                // remains is the amount still available.
                if (offerIndex >= 0) {
                    amount -= bagView.getOfferCount(offerIndex);
                }
                drawSignedNumber(graphics, 4, 1, 11 + 26 * (i % 6) + 22, 127 + 26 * ((i - first) / 6), amount);
            }
            // Bound items get a small marker near the icon's top-right corner.
            if (player.isItemBound(itemType, i)) {
                GameUtil.drawClippedRegion(graphics, uiImage, 26, 1, 5, 7, 11 + 26 * (i % 6) + 16, 127 + 26 * ((i - first) / 6));
            }
        }
    }

    public final void paintInventory(Graphics graphics) {
        int frame = canvas.frameCounter;
        fillWall(graphics, 0, 0, 240, 320);
        itemMenu.setCurrent(0);
        itemMenu.draw(graphics, 120, 120, 0);
        // selectedIndex 0..4 means tab browsing. 10..14 means the same tab with the grid cursor
        // active, and only then are item details and the cursor shown.
        if (selectedIndex >= 10) {
            drawItemInfo(graphics, 0, gridCursor);
        }
        if (selectedIndex >= 0 && selectedIndex < 10) {
            itemMenu.setCurrent(2 + selectedIndex);
        } else if (selectedIndex >= 10) {
            itemMenu.setCurrent(2 + selectedIndex - 10);
        }
        itemMenu.draw(graphics, 120, 120, 0);
        // Tabs 0 to 3 are icon grids. Tab 4 is drawn as a list.
        if (selectedIndex != 0 && selectedIndex != 10) {
            if (selectedIndex == 1 || selectedIndex == 11) {
                paintItemGrid(graphics, 1, scrollOffset);
            } else if (selectedIndex == 2 || selectedIndex == 12) {
                paintItemGrid(graphics, 2, scrollOffset);
            } else if (selectedIndex == 3 || selectedIndex == 13) {
                paintItemGrid(graphics, 3, scrollOffset);
            } else if (selectedIndex == 4 || selectedIndex == 14) {
                drawItemList(graphics, scrollOffset, 11, 127);
            }
        } else {
            paintItemGrid(graphics, 0, scrollOffset);
        }
        if (selectedIndex >= 10) {
            // The cursor alternates between two 28-pixel frames of uiImage each tick, which makes
            // it blink.
            GameUtil.drawClippedRegion(graphics, uiImage, 0, 24 + 28 * (frame % 2), 28, 28, 8 + gridCursor % 6 * 26, 124 + (gridCursor - scrollOffset) / 6 * 26);
        }
        if (menuState == 1) {
            bagView.drawPanel(graphics);
            String s;
            // An empty range is shown as 0-0 instead of 1 to 0.
            if (inputMax == 0) {
                s = "(0-0)";
            } else {
                s = new StringBuffer("(1~").append(inputMax).append(")").toString();
            }
            graphics.setColor(16777215);
            graphics.drawString(s, 120, 142, 17);
            GameUtil.fillRectWithBorder(graphics, 75 + (2 - digitCursor) * 7, 108, 6, 9, 16711680, 16711680);
            // The bag quantity field holds only two digits.
            drawNumberPadded(graphics, 76, 108, inputNumber, 2);
        }
    }

    private void paintGridPage(Graphics graphics) {
        int frame = canvas.frameCounter;
        fillWall(graphics, 0, 0, 240, 320);
        itemMenu.setCurrent(0);
        itemMenu.draw(graphics, 120, 120, 0);
        // Unlike paintInventory, the info shown here follows the current tab (selectedIndex % 10)
        // and not tab 0.
        if (selectedIndex >= 10) {
            drawItemInfo(graphics, selectedIndex % 10, gridCursor);
        }
        if (selectedIndex >= 0 && selectedIndex < 10) {
            itemMenu.setCurrent(2 + selectedIndex);
        } else if (selectedIndex >= 10) {
            itemMenu.setCurrent(2 + selectedIndex - 10);
        }
        itemMenu.draw(graphics, 120, 120, 0);
        if (selectedIndex != 0 && selectedIndex != 10) {
            if (selectedIndex == 1 || selectedIndex == 11) {
                drawItemGrid(graphics, 1, scrollOffset, 25, 200);
            } else if (selectedIndex == 2 || selectedIndex == 12) {
                drawItemGrid(graphics, 2, scrollOffset, 25, 200);
            } else if (selectedIndex == 3 || selectedIndex == 13) {
                drawItemGrid(graphics, 3, scrollOffset, 25, 200);
            } else if (selectedIndex == 4 || selectedIndex == 14) {
                drawItemList(graphics, scrollOffset, 25, 200);
            }
        } else {
            drawItemGrid(graphics, 0, scrollOffset, 25, 200);
        }
        if (selectedIndex >= 10) {
            GameUtil.drawClippedRegion(graphics, uiImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + gridCursor % 6 * 33, 198 + (gridCursor - scrollOffset) / 6 * 33);
        }
    }

    private void paintStorage(Graphics graphics) {
        paintGridPage(graphics);
        graphics.setColor(0);
        // The free-space figure is capacity minus stored items.
        int free = player.storageCapacity - player.storedCount;
        graphics.drawString(new StringBuffer("空间:").append(free).append("/").append(player.storageCapacity).toString(), 90, 10, 20);
        if (menuState == 1) {
            popupMenu.setCurrent(6);
            popupMenu.draw(graphics, 120, 120, 0);
            GameUtil.drawClippedRegion(graphics, uiImage, 33, 0, 20, 11, 60, 140 + 16 * popupCursor);
            drawSignedNumber(graphics, 1, 0, 122, 108, calcDeliveryFee(getItemInfo(player.getItemIdAt(selectedIndex % 10, gridCursor)), player.getItemAmount(selectedIndex % 10, gridCursor)));
            return;
        }
        if (menuState == 3) {
            popupMenu.setCurrent(5);
            popupMenu.draw(graphics, 120, 120, 0);
            String s = new StringBuffer(String.valueOf("")).append("(1~").append(inputMax).append(")").toString();
            graphics.setColor(16777215);
            graphics.drawString(s, 120, 142, 17);
            GameUtil.fillRectWithBorder(graphics, 29 + (8 - digitCursor) * 7, 109, 6, 9, 16711680, 16711680);
            drawNumberPadded(graphics, 72, 108, inputNumber, 2);
            ItemRecord item = getItemInfo(player.getItemIdAt(selectedIndex % 10, gridCursor));
            // The per-unit fee is shown first, then that fee times the entered quantity.
            drawSignedNumber(graphics, 1, 0, 44, 108, calcDeliveryFee(item, 1));
            drawSignedNumber(graphics, 1, 0, 102, 108, calcDeliveryFee(item, 1) * inputNumber);
        }
    }

    // Builds the name, two stat lines and description shown for an item
    private void buildItemText(ItemRecord item, int value, int affixType1, int affixValue1, int affixType2, int affixValue2) {
        Object text = null;
        int offset = 0;
        int affix2Shown = 0;
        itemName = null;
        itemStats = null;
        itemExtraStats = null;
        itemDescription = null;
        String desc = getText(item.textId);
        itemName = splitField(desc, 1);
        itemDescription = splitField(desc, 4);
        itemStats = "";
        // Categories below 12 are durability items. A first affix adds "+N" to the name and raises
        // a matching stat by stats*value/10. For example, stat 50 with value 3 shows +65.
        if (item.category < 12) {
            if (affixType1 > 0) {
                itemName = new StringBuffer(String.valueOf(itemName)).append("+").append(Integer.toString(affixValue1)).toString();
            }
            for (int i = 0; i < 2; i++) {
                if (item.attributes[i] != 0) {
                    itemStats = new StringBuffer(String.valueOf(itemStats)).append(attrNames[item.attributes[i]]).toString();
                    int bonus = 0;
                    if (item.attributes[i] == affixType1) {
                        bonus = 0 + item.stats[i] * affixValue1 / 10;
                    }
                    if (item.attributes[i] == affixType2) {
                        affix2Shown = 1;
                        bonus += item.attributes[i] * affixValue2 / 10;
                    }
                    // Negative base stats are printed as they are, without any affix bonus.
                    if (item.stats[i] > 0) {
                        int total = bonus + item.stats[i];
                        itemStats = new StringBuffer(String.valueOf(itemStats)).append("+").append(total).append(" ").toString();
                    } else {
                        itemStats = new StringBuffer(String.valueOf(itemStats)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            itemStats = new StringBuffer(String.valueOf(itemStats)).append(" 耐久").append(value).append("/").append(item.maxDurability).toString();
            itemExtraStats = "";
            for (int i = 2; i < 4; i++) {
                if (item.attributes[i] != 0) {
                    itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append(attrNames[item.attributes[i]]).toString();
                    int bonus = 0;
                    // On the second line a matching second affix adds its value directly, with no
                    // scaling.
                    if (item.attributes[i] == affixType2) {
                        affix2Shown = 1;
                        bonus = affixValue2;
                    }
                    int total = bonus + item.stats[i];
                    if (item.stats[i] > 0) {
                        itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append("+").append(total).append(" ").toString();
                    } else {
                        itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            // A second affix that matched no listed attribute is appended on its own, so it is
            // always shown.
            if (affix2Shown == 0 && affixType2 > 0) {
                itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append(attrNames[affixType2]).append("+").append(Integer.toString(affixValue2)).toString();
            }
        } else if (item.category == 16) {
            itemStats = new StringBuffer("宝石等级:").append(value).toString();
        } else if (item.category == 17) {
            // Category 17 text is produced only for these three ids. Any other id keeps an empty
            // stat line.
            if (item.id == 1133) {
                itemStats = new StringBuffer("可恢复精力").append(value).append("点").toString();
            } else if (item.id == 1134) {
                itemStats = new StringBuffer("可恢复气血").append(value).append("点").toString();
            } else if (item.id == 1135) {
                itemStats = new StringBuffer("可恢复内力").append(value).append("点").toString();
            }
        } else if (item.category == 12 || item.category == 13) {
            for (int i = 0; i < 2; i++) {
                if (item.attributes[i] != 0) {
                    itemStats = new StringBuffer(String.valueOf(itemStats)).append(attrNames[item.attributes[i]]).toString();
                    if (item.stats[i] > 0) {
                        itemStats = new StringBuffer(String.valueOf(itemStats)).append("+").append(item.stats[i]).append(" ").toString();
                    } else {
                        itemStats = new StringBuffer(String.valueOf(itemStats)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            itemExtraStats = "";
            for (int i = 2; i < 4; i++) {
                if (item.attributes[i] != 0) {
                    itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append(attrNames[item.attributes[i]]).toString();
                    if (item.stats[i] > 0) {
                        itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append("+").append(item.stats[i]).append(" ").toString();
                    } else {
                        itemExtraStats = new StringBuffer(String.valueOf(itemExtraStats)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
        } else {
            itemStats = splitField(desc, 2);
            itemExtraStats = splitField(desc, 3);
        }
    }

    private void paintWallet(Graphics graphics) {
        drawBackground(graphics);
        goldPanel.setCurrent(5);
        goldPanel.draw(graphics, 120, 120, 0);
        goldPanel.setCurrent(8);
        goldPanel.draw(graphics, 120, 120, 0);
        // Money is drawn in two parts: the value divided by 10000 and the remainder. For example,
        // 1234567 is drawn as 123 and 4567.
        drawSignedNumber(graphics, 1, 0, 105, 38, player.money / 10000);
        drawSignedNumber(graphics, 1, 0, 187, 37, player.money % 10000);
        int frame = canvas.frameCounter;
        int sx = 0;
        int sy = 0;
        // At most 18 stored slots are drawn, starting from scrollOffset.
        for (int slot = scrollOffset; slot < player.storedCount && slot <= scrollOffset + 17; slot++) {
            short itemId = (short) player.getStoredItemId(slot);
            graphics.drawImage(getImage(getItemInfo(itemId).iconId), 26 + 33 * (slot % 6), 73 + 33 * ((slot - scrollOffset) / 6), 20);
            // Amounts are shown only for stacks above one whose category is not tier 1.
            if (player.getStoredAmount(slot) > 1 && 1 != ItemRecord.tierOf(getItemInfo(itemId).category)) {
                drawSignedNumber(graphics, 4, 1, 26 + 33 * (slot % 6) + 22, 73 + 33 * ((slot - scrollOffset) / 6), player.getStoredAmount(slot));
            }
        }
        // A gridCursor of -1 means nothing is selected. The first slot is picked once anything is
        // stored.
        if (gridCursor == -1 && player.storedCount > 0) {
            gridCursor = 0;
            redrawNeeded = true;
        }
        if (gridCursor >= 0) {
            GameUtil.drawClippedRegion(graphics, uiImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + gridCursor % 6 * 33, 70 + (gridCursor - firstRow * 6) / 6 * 33);
            int affixType1 = player.getStoredAffixType(gridCursor, 0);
            int affixValue1 = player.getStoredAffixValue(gridCursor, 0);
            int affixType2 = player.getStoredAffixType(gridCursor, 1);
            int affixValue2 = player.getStoredAffixValue(gridCursor, 1);
            drawItemTooltip(graphics, player.getStoredItemId(gridCursor), player.getStoredAmount(gridCursor), affixType1, affixValue1, affixType2, affixValue2, 190, 16777215);
        }
        if (menuState != 0) {
            if (menuState == 1) {
                popupMenu.setCurrent(8);
                popupMenu.draw(graphics, 120, 120, 0);
                GameUtil.drawClippedRegion(graphics, uiImage, 33, 0, 20, 11, 60, 143 + 16 * popupCursor);
            } else if (menuState == 3) {
                popupMenu.setCurrent(9);
                popupMenu.draw(graphics, 120, 120, 0);
                String s = new StringBuffer(String.valueOf("")).append("(1~").append(inputMax).append(")").toString();
                graphics.setColor(16777215);
                graphics.drawString(s, 120, 142, 17);
                GameUtil.fillRectWithBorder(graphics, 34 + (8 - digitCursor) * 7, 109, 6, 9, 16711680, 16711680);
                drawNumberPadded(graphics, 76, 109, inputNumber, 2);
            }
        }
    }

    /**
     * This resets the shared GameUtil.scrollOffset as well, just like the shop's cursor moves.
     */
    public final void requestRedraw() {
        redrawNeeded = true;
        GameUtil.scrollOffset = 0;
    }

}
