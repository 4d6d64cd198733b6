package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Key handling for the item, bank and trade selection, the settings menu, the order menu and
// the skill hotkey menu.
public final class GameScreen {
    private Animation itemMenu;
    private Animation subMenu;
    public byte[][] tileData;
    public short[] itemIds = new short[40];
    private byte itemCount;
    public int[] itemCounts = new int[40];
    private byte menuIndexCount;
    public Image background2;
    private Image bannerImage;
    private Image barImage;
    private Image bgTileImage;
    private Image overlayImage;
    private int cursorY;
    private int cursorStep;
    public MainCanvas controller;
    public Player player;
    public byte level;
    public byte rowIndex;
    public byte colIndex;
    public TextTable world;
    private ItemTable dialog;
    public ItemImageCache imageLoader;
    private EventScript activeMenu;
    private int activeGroup;
    private int currentPlace;
    private int animFrame;
    private int closeStep = 0;
    private int animCounter;
    private int scrollTop;
    private int selectedIndex;
    private int counterB;
    private int counterC;
    private int counterD;
    private int counterF;
    private int firstRow;
    private byte scrollOffset;
    private byte firstVisibleWeapon;
    private int menuState = 0;
    /**
     * In the yes/no dialogs this holds the choice, where 0 confirms and 1 cancels.
     */
    private int fadeTimer = 0;
    /**
     * The amount to move in the pending deposit or withdrawal, or the amount still offerable in
     * trade.
     */
    private int focusPage;
    /**
     * The bag index of the chosen item; in the withdraw menu, the stored entry index.
     */
    private int focusCount;
    /**
     * The amount chosen in a quantity prompt. In the bank and withdraw menus, zero cancels.
     */
    public int gold;
    /**
     * The upper limit of the current quantity prompt.
     */
    public int count;
    /**
     * The order number from 1 to 72 picked in the order menu.
     */
    private int amount;
    private boolean canStore;
    public short[][] skillTable;
    public short[][] itemTable;
    public short[] itemIds2 = new short[100];
    private int flagCount = 0;
    /**
     * Set when hotkeys or the stance change; cleared when the hotkeys are sent on leaving the
     * skill hotkey menu.
     */
    private boolean dirty = false;
    public ChatScreen messageBox;
    private TradeSession bagView;
    private boolean redrawNeeded;

    private void handleBankMenu() {
        if (menuState == 0) {
            if (handleItemSelect()) {
                // canStore false means back was pressed on the tab row, so the deposit menu
                // closes.
                if (!canStore) {
                    releaseDepositMenu();
                    restoreSceneState();
                    return;
                }
                // The fifth tab can be browsed, but its items are never deposited.
                if ((selectedIndex % 10) == 4) {
                    return;
                }
                ItemRecord item;
                if (!ItemTable.hasFlagFour(item = getItemInfo(player.getItemIdAt(selectedIndex % 10, counterB)))) {
                    setMessageText("此物品不能存银行!");
                    return;
                }
                if (!player.canAddItem(item)) {
                    setMessageText("银行空间已满!");
                    return;
                }
                // Categories below 12 move one at a time and are refused while bound. Categories
                // 12..15 ask for an amount when stacked. The rest move one at a time.
                if (item.category < 12) {
                    if (!player.isItemBound(selectedIndex % 10, counterB)) {
                        menuState = 1;
                        fadeTimer = 0;
                        focusPage = 1;
                        focusCount = player.findBagIndex(selectedIndex % 10, counterB);
                        return;
                    } else {
                        setMessageText("装备中");
                        return;
                    }
                } else if (item.category < 16) {
                    if (player.getItemAmount(selectedIndex % 10, counterB) > 1) {
                        // stacked item: ask how many to deposit
                        menuState = 3;
                        fadeTimer = 0;
                        focusPage = player.getItemAmount(selectedIndex % 10, counterB);
                        focusCount = player.findBagIndex(selectedIndex % 10, counterB);
                        count = player.getRemainingCapacity(item);
                        // The prompt's upper limit is the smaller of the stack and the bank room
                        // left for this item. For example, 7 owned with room for 5 gives 5.
                        if (count > focusPage) {
                            count = focusPage;
                        }
                        counterC = 0;
                        gold = 0;
                        return;
                    } else {
                        menuState = 1;
                        fadeTimer = 0;
                        focusPage = 1;
                        focusCount = player.findBagIndex(selectedIndex % 10, counterB);
                        return;
                    }
                } else {
                    menuState = 1;
                    fadeTimer = 0;
                    focusPage = 1;
                    focusCount = player.findBagIndex(selectedIndex % 10, counterB);
                    return;
                }
            }
        } else if (menuState == 1) {
            // fadeTimer is this dialog's yes/no cursor: 0 deposits and 1 returns to the list. The
            // two row keys set it directly.
            if (hasFlag(65536) || hasFlag(131072)) {
                if (fadeTimer == 0) {
                    depositItem(focusCount, focusPage);
                    return;
                } else if (fadeTimer == 1) {
                    menuState = 0;
                    return;
                }
            } else if (hasFlag(4096)) {
                fadeTimer = 0;
                return;
            } else if (hasFlag(32768)) {
                fadeTimer = 1;
                return;
            }
        } else if (menuState == 3) {
            if (hasFlag(262144)) {
                menuState = 0;
            } else if (hasFlag(65536) || hasFlag(131072)) {
                // A zero amount closes the prompt without depositing.
                if (gold == 0) {
                    menuState = 0;
                } else {
                    depositItem(focusCount, gold);
                }
            }
            // This runs on every pass in state 3, including the pass that just left the state
            // through back or confirm.
            counterC = adjustCursorAndAmount(2, counterC);
        }
    }

    /**
     * Images held for other screens are dropped. The menu animation loads only once and is kept
     * until closeItemMenu.
     */
    public final void enterItemMenu() {
        bgTileImage = null;
        barImage = null;
        overlayImage = null;
        if (itemMenu == null) {
            itemMenu = new Animation();
            itemMenu.loadImage("itemmenu", "itemmenu");
        }
        selectedIndex = 0;
        menuState = 0;
        scrollOffset = 0;
        counterB = 0;
    }

    public final void closeItemMenu() {
        // Clearing this makes the next enterItemMenu load the image again.
        itemMenu = null;
    }

    public final void handleTradeInput() {
        if (menuState == 0) {
            if (handleItemSelect()) {
                // canStore false means back was pressed on the tab row, so the view returns to the
                // offers.
                if (!canStore) {
                    closeItemMenu();
                    bagView.backToOffers();
                    return;
                }
                ItemRecord item;
                if (!ItemTable.hasFlagTwo(item = getItemInfo(player.getItemIdAt(selectedIndex % 10, counterB)))) {
                    setMessageText("此物品不能交易!");
                    return;
                }
                // Type 1 items are offered whole unless bound. Items that isEquippable rejects are
                // offered whole. The rest go through an amount prompt.
                if (1 == player.getItemType(selectedIndex % 10, counterB)) {
                    if (!player.isItemBound(selectedIndex % 10, counterB)) {
                        int index = player.findBagIndex(selectedIndex % 10, counterB);
                        bagView.setOffer(index, player.getItemAmount(selectedIndex % 10, counterB));
                        bagView.backToOffers();
                        return;
                    } else {
                        setMessageText("此物品不能交易!");
                        return;
                    }
                } else if (!ItemRecord.isEquippable(item)) {
                    int index = player.findBagIndex(selectedIndex % 10, counterB);
                    bagView.setOffer(index, player.getItemAmount(selectedIndex % 10, counterB));
                    bagView.backToOffers();
                    return;
                } else {
                    // amount still available = amount owned minus amount already offered
                    menuState = 1;
                    fadeTimer = 0;
                    // A negative index means the item is not offered yet, so nothing is
                    // subtracted. With 10 owned and 4 already offered, the prompt allows up to 6.
                    int idx = bagView.indexOfItem(counterB);
                    focusPage = player.getItemAmount(selectedIndex % 10, counterB);
                    if (idx >= 0) {
                        focusPage -= bagView.getOfferCount(idx);
                    }
                    focusCount = player.findBagIndex(selectedIndex % 10, counterB);
                    count = focusPage;
                    counterC = 0;
                    gold = 0;
                    return;
                }
            }
        } else if (menuState == 1) {
            if (hasFlag(262144)) {
                menuState = 0;
            } else if (hasFlag(65536) || hasFlag(131072)) {
                bagView.addOffer(focusCount, gold);
                bagView.backToOffers();
            }
            counterC = adjustCursorAndAmount(2, counterC);
        }
    }

    private boolean handleListScroll(int count, int visibleRows) {
        if (hasFlag(8192)) {
            if (counterB > 0) {
                redrawNeeded = true;
                counterB--;
                if (scrollOffset > counterB) {
                    scrollOffset -= 6;
                }
            }
            // Each direction key is consumed even when the cursor cannot move, so the caller
            // returns without checking other keys.
            return true;
        }
        if (hasFlag(16384)) {
            if (counterB < count - 1) {
                redrawNeeded = true;
                counterB++;
                // visibleRows is a cell count. With 18 cells (three rows of six) and scrollOffset
                // 0, moving to cell 18 shifts the view by one row, to cells 6..23.
                if (scrollOffset + visibleRows - 1 < counterB) {
                    scrollOffset += 6;
                }
            }
            return true;
        }
        if (hasFlag(4096)) {
            // Moves up a row only when one exists above, that is from cell 6 on.
            if (counterB > 5) {
                redrawNeeded = true;
                counterB -= 6;
                if (scrollOffset > counterB) {
                    scrollOffset -= 6;
                }
            }
            return true;
        }
        if (hasFlag(32768)) {
            // Moves down a row only when the cell six further is inside count. For example, with
            // count 14, cell 7 moves to 13 but cell 8 stays.
            if (counterB < count - 6) {
                redrawNeeded = true;
                counterB += 6;
                if (scrollOffset + visibleRows - 1 < counterB) {
                    scrollOffset += 6;
                }
            }
            return true;
        }
        return false;
    }

    private void handleItemKeys() {
        // Only state 0 scrolls the withdraw list. In the other states these keys fall through to
        // the yes/no and amount handling.
        if (menuState == 0 && handleListScroll(player.equippedCount, 18)) {
            return;
        }
        if (menuState == 3) {
            // Here the amount adjustment runs before the key checks, whereas the bank menu runs it
            // after them.
            counterC = adjustCursorAndAmount(2, counterC);
        }
        if (hasFlag(262144)) {
            if (menuState == 0) {
                if (menuState == 0) {
                    releaseWithdrawMenu();
                    restoreSceneState();
                    return;
                }
            } else if (menuState == 3) {
                menuState = 0;
                return;
            }
        } else if (hasFlag(4096)) {
            if (menuState == 1) {
                fadeTimer = 0;
                return;
            }
        } else if (hasFlag(32768)) {
            if (menuState == 1) {
                fadeTimer = 1;
                return;
            }
        } else if (hasFlag(65536) || hasFlag(131072)) {
            if (menuState == 0) {
                if (counterB != -1 && counterB < player.equippedCount) {
                    ItemRecord item = getItemInfo(player.getEquipItemId(counterB));
                    // The bag-full check comes first, so nothing is withdrawn or prompted while
                    // the bag is full.
                    if (player.isBagFull()) {
                        setMessageText("背包已经满了!");
                        return;
                    }
                    // Items that isEquippable rejects are withdrawn whole after a yes/no. The rest
                    // ask for an amount only when more than one is stored.
                    if (!ItemRecord.isEquippable(item)) {
                        menuState = 1;
                        fadeTimer = 0;
                        focusPage = player.getEquipAmount(counterB);
                        focusCount = counterB;
                        return;
                    }
                    focusPage = player.getEquipAmount(counterB);
                    focusCount = counterB;
                    if (focusPage == 1) {
                        menuState = 1;
                        fadeTimer = 0;
                        return;
                    } else {
                        menuState = 3;
                        fadeTimer = 0;
                        count = focusPage;
                        counterC = 0;
                        gold = 0;
                        return;
                    }
                } else {
                    return;
                }
            } else if (menuState == 1) {
                if (fadeTimer == 0) {
                    withdrawItem(focusCount, focusPage);
                    return;
                } else if (fadeTimer == 1) {
                    menuState = 0;
                    return;
                }
            } else if (menuState == 3) {
                // A zero amount closes the prompt without withdrawing.
                if (gold == 0) {
                    menuState = 0;
                    return;
                } else {
                    focusPage = gold;
                    withdrawItem(focusCount, focusPage);
                }
            }
        }
    }

    private void handleTopMenuInput() {
        if (hasFlag(8192)) {
            // Six entries that wrap within 0..5.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 5;
                return;
            }
        } else if (hasFlag(16384)) {
            selectedIndex++;
            if (selectedIndex > 5) {
                selectedIndex = 0;
                return;
            }
        } else if (hasFlag(65536) || hasFlag(131072)) {
            // confirm keys do nothing in this menu
        } else if (hasFlag(262144)) {
            releaseStateMenu();
            restoreSceneState();
        }
    }

    public final int getCurOrder() {
        System.out.println("getCurOder:" + amount);
        return amount;
    }

    private void drawSettingsMenu(Graphics graphics) {
        int rowA = 0;
        int rowB = 0;
        drawFrame(graphics, 40, 60, 160, 130);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(44, 84, 192, 84);
        graphics.setColor(0xffffff);
        String title = "系统设定";
        // The title is centred on a 240-pixel width. Each string is drawn at its row line minus
        // the font height, so y1, y2 and y3 are row bottoms spaced fontHeight + 2 apart.
        graphics.drawString(title,
                            (240 - GameUtil.textWidth(title)) / 2, 84 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("继续游戏", 72, 102 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        String tradeText;
        // The 交易请求 row shows player.autoBattle and the 切磋请求 row shows player.autoHeal.
        // handleSettingsInput toggles these same fields for indices 1 and 2.
        if (player.autoBattle) {
            tradeText = "交易请求    开";
        } else {
            tradeText = "交易请求    关";
        }
        int y1 = 102 + (GameUtil.fontHeight() + 2);
        graphics.drawString(tradeText, 72, y1 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        String helpText;
        if (player.autoHeal) {
            helpText = "切磋请求    开";
        } else {
            helpText = "切磋请求    关";
        }
        int y2 = y1 + (GameUtil.fontHeight() + 2);
        graphics.drawString(helpText, 72, y2 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        int y3 = y2 + (GameUtil.fontHeight() + 2);
        graphics.drawString("返回标题", 72, y3 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("离开游戏", 72, y3 + (GameUtil.fontHeight() + 2) - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        // The cursor uses the same step, so selectedIndex 0..4 lines up with the five rows in the
        // order handleSettingsInput acts on them.
        drawCursor(graphics, 47, 92 + selectedIndex * (GameUtil.fontHeight() + 2));
    }

    private void handleSettingsInput() {
        if (hasFlag(4096)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                return;
            }
        } else if (hasFlag(32768)) {
            if (selectedIndex < 4) {
                selectedIndex++;
                return;
            }
        } else if (hasFlag(65536) || hasFlag(131072)) {
            if (selectedIndex == 0) {
                restoreSceneState();
                return;
            }
            if (selectedIndex == 1) {
                // The toggle is sent to the controller before the local flag flips.
                controller.sendSettingToggle(1);
                player.autoBattle = !player.autoBattle;
                return;
            }
            if (selectedIndex == 2) {
                controller.sendSettingToggle(2);
                player.autoHeal = !player.autoHeal;
                return;
            }
            if (selectedIndex == 3) {
                controller.resetToMenu();
                return;
            }
            if (selectedIndex == 4) {
                controller.stop();
                return;
            }
        } else if (hasFlag(262144)) {
            restoreSceneState();
        }
    }

    private void handleOrderMenu() {
        int handled = 0;
        if (menuState == 0) {
            if (hasFlag(262144)) {
                // Back from a grid returns to its tab, and back from the tabs closes the menu.
                if (selectedIndex >= 10) {
                    selectedIndex -= 10;
                    return;
                }
                releaseOrderMenu();
                restoreSceneState();
                return;
            }
            // Single steps move between tabs 0..3, or between cells 0..17 inside a grid.
            if (hasFlag(8192)) {
                if (selectedIndex < 10) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                } else if (selectedIndex >= 10) {
                    if (counterB > 0) {
                        counterB--;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (hasFlag(16384)) {
                if (selectedIndex < 10) {
                    if (selectedIndex < 3) {
                        selectedIndex++;
                    }
                } else if (selectedIndex >= 10) {
                    if (counterB < 17) {
                        counterB++;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (hasFlag(4096)) {
                // From the top row of a grid the row-up key returns to the tab. From lower rows it
                // moves up by six.
                if (selectedIndex >= 10) {
                    if (selectedIndex >= 10) {
                        if (counterB < 6) {
                            selectedIndex -= 10;
                        } else if (counterB >= 6) {
                            counterB -= 6;
                        }
                    }
                }
                redrawNeeded = true;
                return;
            }
            // Row-down from a tab opens that tab's grid at cell 0. Inside the grid it stops at the
            // last row, cells 12..17.
            if (hasFlag(32768)) {
                if (selectedIndex < 10) {
                    selectedIndex += 10;
                    counterB = 0;
                } else if (selectedIndex >= 10) {
                    if (counterB < 12) {
                        counterB += 6;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (hasFlag(65536) || hasFlag(131072)) {
                redrawNeeded = true;
                if (selectedIndex < 10) {
                    selectedIndex += 10;
                    counterB = 0;
                    return;
                }
                if (selectedIndex == 10) {
                    // guild commands
                    handled = 1;
                    // Membership needs a nonzero guildId and debuffTimer equal to 1. buffTimer 1
                    // marks the leader, who must hand the post over before leaving.
                    if (player.guildId == 0 || player.debuffTimer != 1) {
                        setMessageText("你还未加入任何帮派");
                        return;
                    }
                    if (counterB == 0) {
                        controller.requestGuildInfo();
                        handled = 1;
                    } else if (counterB == 1) {
                        controller.sendRequest(1);
                        handled = 1;
                    } else if (counterB == 2) {
                        controller.sendDisband(1);
                        handled = 1;
                    } else if (counterB == 3) {
                        if (player.buffTimer != 1) {
                            setMessageText("您好像不是帮主哦！");
                        } else {
                            showTwoLineMessage("确认要传位给副帮主？", "确认", "取消");
                        }
                        handled = 1;
                    } else if (counterB == 4) {
                        if (player.buffTimer == 1) {
                            setMessageText("请先进行帮主传位!");
                        } else {
                            showTwoLineMessage("是否真的要退出帮派？", "确认", "取消");
                        }
                        handled = 1;
                    }
                } else if (selectedIndex == 11) {
                    // friend and team commands
                    if (counterB == 0) {
                        messageBox.requestFriendList(3);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (counterB == 1) {
                        messageBox.requestFriendList(4);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (counterB == 2) {
                        // Per the messages here, rank 0 means no team and rank 1 means team
                        // leader.
                        if (player.rank > 0) {
                            setMessageText("您已经有队伍了");
                        } else {
                            controller.sendQuery();
                        }
                        handled = 1;
                    } else if (counterB == 3) {
                        controller.sendRefuse(1);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (counterB == 4) {
                        if (player.rank != 1) {
                            setMessageText("你不是队长");
                        } else {
                            controller.sendAccept(1);
                        }
                        handled = 1;
                    } else if (counterB == 5) {
                        controller.sendPing();
                        handled = 1;
                    } else if (counterB == 6) {
                        if (player.rank == 0) {
                            setMessageText("你没有加入任何队伍");
                        } else if (player.rank == 1) {
                            showTwoLineMessage("确定要解散队伍？", "确定", "取消");
                        } else {
                            showTwoLineMessage("确定要离开队伍？", "确定", "取消");
                        }
                        handled = 1;
                    }
                } else if (selectedIndex == 13) {
                    if (counterB == 0) {
                        // Opens the stance list (state 1) over the ten hotkey entries.
                        menuState = 1;
                        counterC = 0;
                        scrollOffset = 0;
                        handled = 1;
                    }
                    if (counterB == 5) {
                        controller.requestCharacterInfo();
                        handled = 1;
                    }
                    if (counterB == 7) {
                        showTwoLineMessage("确定要删除此角色？", "确定", "取消");
                        handled = 1;
                    }
                    if (counterB == 8) {
                        controller.requestCharacterOptions();
                        handled = 1;
                    }
                }
                // Reached by all of column 12, by column 11 cells 7..17 and by column 13 cells
                // other than 0, 5, 7 and 8.
                if (handled == 0) {
                    // other entries run the order script
                    amount = (selectedIndex - 10) * 18 + counterB + 1;
                    releaseOrderMenu();
                    restoreSceneState();
                    resetBackState();
                    startEventFile("order.dat");
                    return;
                }
            }
        } else if (menuState == 1) {
            if (hasFlag(262144)) {
                menuState = 0;
                // Leaving the stance list always sends the current stance, changed or not.
                controller.sendTeam(2, player.stance);
                return;
            } else if (hasFlag(4096)) {
                if (counterC > 0) {
                    counterC--;
                    if (scrollOffset > counterC) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (hasFlag(32768)) {
                if (counterC < 9) {
                    counterC++;
                    // Counts the rows that fit in 120 pixels. With a font height of 12 that is 120
                    // / 14 = 8.
                    int visible = 120 / (GameUtil.fontHeight() + 2);
                    if (scrollOffset + visible <= counterC) {
                        scrollOffset++;
                        return;
                    }
                }
            } else if ((hasFlag(65536)) || (hasFlag(131072))) {
                // Only positive entries that differ from the current stance are taken.
                if (0 < player.hotkeys[counterC]) {
                    if (player.hotkeys[counterC] != player.stance) {
                        player.stance = player.hotkeys[counterC];
                        dirty = true;
                        return;
                    }
                }
            }
        } else if (menuState == 2) {
            if (hasFlag(262144)) {
                menuState = 0;
                return;
            } else if (hasFlag(4096)) {
                if (counterC > 0) {
                    counterC--;
                    return;
                }
            } else if (hasFlag(32768)) {
                if (counterC == 0) {
                    counterC++;
                    return;
                }
            } else if (hasFlag(65536) || hasFlag(131072)) {
                // counterC 0 is the confirm choice. Either choice closes the dialog.
                if (counterC == 0) {
                    controller.confirmPendingAction();
                }
                menuState = 0;
                return;
            }
        } else if (menuState == 4) {
            if (hasFlag(65536) || hasFlag(131072)) {
                menuState = 0;
            }
        }
    }

    private void handleSubListInput() {
        if (menuState == 0) {
            if (hasFlag(262144)) {
                releaseMenus();
                restoreSceneState();
                return;
            } else if (hasFlag(131072)
                       || hasFlag(65536)) {
                // The detail view opens only for an index inside knownSpellCount.
                if (selectedIndex < player.knownSpellCount) {
                    menuState = 1;
                    return;
                }
            } else if (hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (hasFlag(32768)) {
                if (selectedIndex < (player.knownSpellCount - 1)) {
                    selectedIndex++;
                    // Eight rows are visible.
                    if (scrollOffset + 8 <= selectedIndex) {
                        scrollOffset++;
                        return;
                    }
                }
            }
        } else if (menuState == 1) {
            // States 1 and 2 are two detail pages. Confirm or the single-step keys flip between
            // them, and back returns to the list.
            if (hasFlag(131072)
                    || hasFlag(65536)
                    || hasFlag(8192)
                    || hasFlag(16384)) {
                menuState = 2;
                return;
            } else if (hasFlag(262144)) {
                menuState = 0;
                return;
            }
        } else if (menuState == 2) {
            if (hasFlag(131072)
                    || hasFlag(65536)
                    || hasFlag(8192)
                    || hasFlag(16384)) {
                menuState = 1;
                return;
            } else if (hasFlag(262144)) {
                menuState = 0;
            }
        }
    }

    private void handleWgSetInput() {
        if (menuState == 0) {
            if (hasFlag(8192)) {
                selectedIndex = 0;
                return;
            } else if (hasFlag(16384)) {
                selectedIndex = 1;
                return;
            } else if (hasFlag(65536) || hasFlag(131072)) {
                if (selectedIndex != 0) {
                    menuState = 2;
                    scrollOffset = 0;
                    itemCount = 0;
                    // Only learned skills from index 11 up are listed. itemIds holds 40 entries.
                    for (int index = 11; index < player.skillCount; index++) {
                        itemIds[itemCount++] = (short) player.getLearnedSkillId(index);
                    }
                } else {
                    menuState = 1;
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                // This overrides the state chosen just above with the same value: selectedIndex 0
                // gives 1 and 1 gives 2. The branches only matter for their other fields, such as
                // the skill list filled for state 2. selectedIndex is then reset for the new list.
                menuState = selectedIndex + 1;
                selectedIndex = 0;
                firstRow = 0;
                return;
            } else if (hasFlag(262144)) {
                // send the hotkey settings if they were changed
                if (dirty) {
                    // dirty is also set by stance changes in handleOrderMenu, so those changes are
                    // sent from here as well.
                    dirty = false;
                    controller.sendSkillHotkeys();
                }
                releaseMap();
                restoreSceneState();
                return;
            }
        } else if (menuState == 1) {
            if (hasFlag(262144)) {
                menuState = 0;
                selectedIndex = 0;
                return;
            } else if (hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (hasFlag(32768)) {
                if (selectedIndex < (menuIndexCount - 1)) {
                    selectedIndex++;
                    // Six rows are visible.
                    if (scrollOffset + 6 <= selectedIndex) {
                        scrollOffset++;
                        return;
                    }
                }
            } else if (hasFlag(131072) || hasFlag(65536)) {
                menuState = 3;
                itemCount = (byte) player.getSkillIdsByType(
                        itemCounts[selectedIndex], itemIds);
                // The trailing 0 is an extra choice at the end of the list. Picking it writes 0
                // into the hotkey slot.
                itemIds[itemCount++] = 0;
                counterB = 0;
                System.out.println("handlesyswgset:" + itemCount);
                return;
            }
        } else if (menuState == 2) {
            if (hasFlag(262144)) {
                menuState = 0;
                selectedIndex = 1;
                return;
            } else if (hasFlag(8192)) {
                if (scrollOffset > 0) {
                    // State 2 pages through the list eight entries at a time.
                    scrollOffset -= 8;
                    return;
                }
            } else if (hasFlag(16384)) {
                if ((scrollOffset + 8) < (itemCount - 1)) {
                    scrollOffset += 8;
                    return;
                }
            }
        } else if (menuState == 3) {
            if (hasFlag(262144)) {
                menuState = 1;
                return;
            } else if (hasFlag(4096)) {
                if (counterB > 0) {
                    counterB--;
                    if (firstVisibleWeapon > counterB) {
                        firstVisibleWeapon--;
                        return;
                    }
                }
            } else if (hasFlag(32768)) {
                if (counterB < (itemCount - 1)) {
                    counterB++;
                    // Three rows are visible in the choice list.
                    if (firstVisibleWeapon + 3 <= counterB) {
                        firstVisibleWeapon++;
                        return;
                    }
                }
            } else if (hasFlag(65536) || hasFlag(131072)) {
                // itemCounts[selectedIndex] is the hotkey slot of the row chosen in state 1. dirty
                // makes the back key in state 0 send the hotkeys.
                player.skillHotkeys[itemCounts[selectedIndex]] = (byte) itemIds[counterB];
                menuState = 1;
                dirty = true;
            }
        }
    }

    // selectedIndex below 10 is a category tab, 10 and above means the item grid of
    // category selectedIndex % 10 is focused; returns true when an item is picked or the menu is left
    private boolean handleItemSelect() {
        if (hasFlag(8192)) {
            if (selectedIndex < 10) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 4;
                }
            } else if (selectedIndex >= 10) {
                if (counterB > 0) {
                    redrawNeeded = true;
                    counterB--;
                    if (scrollOffset > counterB) {
                        scrollOffset -= 6;
                    }
                }
            }
        } else if (hasFlag(16384)) {
            if (selectedIndex < 10) {
                selectedIndex++;
                // The five tabs 0..4 wrap in both directions.
                if (selectedIndex == 5) {
                    selectedIndex = 0;
                }
            } else if (selectedIndex >= 10) {
                int count = 0;
                // Grids of tabs 0..3 count items by type, while tab 4 (selectedIndex 14) uses
                // flagCount.
                if (selectedIndex < 14) {
                    count = player.countItemsByType(selectedIndex % 10);
                } else {
                    count = flagCount;
                }
                if (counterB < count - 1) {
                    redrawNeeded = true;
                    counterB++;
                    // scrollOffset + 17 keeps 18 cells visible, matching handleListScroll called
                    // with 18.
                    if (scrollOffset + 17 < counterB) {
                        scrollOffset += 6;
                    }
                }
            }
        } else if (hasFlag(4096)) {
            if (selectedIndex >= 10) {
                // In the top row of the grid, the row-up key leaves the grid for the tab row.
                if (counterB < 6) {
                    selectedIndex -= 10;
                    firstRow = 0;
                } else if (counterB >= 6) {
                    redrawNeeded = true;
                    counterB -= 6;
                    if (scrollOffset > counterB) {
                        scrollOffset -= 6;
                    }
                }
            }
        } else if (hasFlag(32768)) {
            if (selectedIndex < 10) {
                // Tab 4 opens only when flagCount is positive. Other tabs open only when they hold
                // items.
                if (selectedIndex == 4) {
                    if (flagCount > 0) {
                        selectedIndex += 10;
                        counterB = 0;
                        firstRow = 0;
                        redrawNeeded = true;
                    }
                } else if (player.countItemsByType(selectedIndex % 10) > 0) {
                    selectedIndex += 10;
                    counterB = 0;
                    firstRow = 0;
                    redrawNeeded = true;
                }
            } else if (selectedIndex >= 10) {
                if (counterB < player.countItemsByType(selectedIndex % 10)
                        - 6) {
                    redrawNeeded = true;
                    counterB += 6;
                    if (scrollOffset + 17 < counterB) {
                        scrollOffset += 6;
                    }
                }
            }
        } else if (hasFlag(65536) || hasFlag(131072)) {
            if (selectedIndex >= 10) {
                canStore = true;
                return true;
            } else if (selectedIndex < 10) {
                if (selectedIndex == 4) {
                    if (flagCount > 0) {
                        selectedIndex += 10;
                        counterB = 0;
                        firstRow = 0;
                        redrawNeeded = true;
                    }
                } else if (player.countItemsByType(selectedIndex) > 0) {
                    selectedIndex += 10;
                    counterB = 0;
                    firstRow = 0;
                    redrawNeeded = true;
                }
            }
        } else if (hasFlag(262144)) {
            // Back on the tab row reports leaving with canStore false. Back in the grid only
            // returns to its tab.
            if (selectedIndex < 10) {
                canStore = false;
                return true;
            } else if (selectedIndex >= 10) {
                selectedIndex -= 10;
            }
        }
        return false;
    }

    private boolean handleListSelect() {
        if (hasFlag(8192)) {
            if (selectedIndex > 0) {
                redrawNeeded = true;
                selectedIndex--;
                if (scrollOffset > selectedIndex) {
                    scrollOffset -= 6;
                }
            }
        } else if (hasFlag(16384)) {
            int count = player.countItemsByType(0);
            if (selectedIndex < count - 1) {
                redrawNeeded = true;
                selectedIndex++;
                if (scrollOffset + 17 < selectedIndex) {
                    scrollOffset += 6;
                }
            }
        } else if (hasFlag(4096)) {
            if (selectedIndex >= 6) {
                redrawNeeded = true;
                selectedIndex -= 6;
                if (scrollOffset > selectedIndex) {
                    scrollOffset -= 6;
                }
            }
        } else if (hasFlag(32768)) {
            if (selectedIndex < player.countItemsByType(0)
                    - 6) {
                redrawNeeded = true;
                selectedIndex += 6;
                if (scrollOffset + 17 < selectedIndex) {
                    scrollOffset += 6;
                }
            }
        } else if (hasFlag(65536) || hasFlag(131072)) {
            // Confirm reports a pick whenever selectedIndex is not negative, and back reports
            // leaving. Callers tell the two apart by canStore.
            if (selectedIndex >= 0) {
                canStore = true;
                return true;
            }
        } else if (hasFlag(262144)) {
            canStore = false;
            return true;
        }
        return false;
    }

    public final void refreshItemCount(int type, int amount) {
        int index = player.findBagIndex(selectedIndex % 10, counterB);
        int taken = 0;
        // take from the selected bag slot first, the rest by item id
        if (index >= 0 && player.getBagItemId(index) == type) {
            if (!ItemRecord.isEquippable(getItemInfo(type))) {
                // For items that isEquippable rejects, the whole slot is taken regardless of the
                // requested amount.
                amount = player.getBagItemAmount(index);
            }
            taken = player.reduceItemCount(index, amount);
            setValueForBag(1, index, amount);
        }
        // For example, an amount of 5 with 3 taken from the slot leaves 2 to remove by id.
        // setValueForBag gets a slot index in mode 1 and an item id in mode 2.
        if (amount > taken) {
            player.removeItemById(type, (amount - taken));
            setValueForBag(2, type, amount - taken);
        }
    }

    /**
     * selectedIndex % 10 gives the tab whether or not its grid is focused.
     */
    public final int getSelectedItemId() {
        return player.getItemIdAt(selectedIndex % 10, counterB);
    }
}
