package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Handles the item menu input, item effects and the loading of game data
// from resource files.
public final class GameScreen {
    public MainCanvas controller;
    public Player player;
    public ChatScreen messageBox;

    public int[] itemCounts = new int[40];
    public MapScene map;
    public TextTable world;

    private EventScript eventScript;

    /**
     * First visible slot of the item list. Move mode copies lastDiff here on confirm.
     */
    private int firstRow;
    private int selectedIndex;

    /**
     * lastDiff and pendingSlot are the scroll start and cursor of move mode. They stay separate
     * from firstRow and counterB until the move is confirmed.
     */
    private int lastDiff;
    private int counterB;

    /**
     * Cursor into the action bar or the two-option dialogs.
     */
    private int fadeTimer = 0;
    private int pendingSlot = 0;
    private int lastTickMillis = 0;
    /**
     * Action codes of the bar; only the first barCount are used.
     */
    private byte[] barTypes = new byte[6];
    private byte barCount;
    private boolean canInput = true;
    private boolean redrawNeeded = false;
    private boolean dirty = false;

    /**
     * Toggled by flag 2048 in states 5, 6, 8 and 12. While set, a confirm press only clears it.
     */
    private boolean confirmPending = false;
    private boolean itemActionsEnabled;

    /**
     * 0 item list, 1 action bar, 4 move mode, 5 equip, 6 unequip, 7 discard, 8 and 12 use dialogs,
     * 9 and 10 after a use, 11 after equipping. Any other value ignores input.
     */
    private int menuState = 0;

    private static final String[] cityNames = {
            "\u957f \u5b89", "\u626c \u5dde", "\u5927 \u7406"
    };

    private byte[][] cityMap = new byte[5][7];
    private Image[] icons = new Image[4];

    private Animation firstAnimation;
    private Animation secondAnimation;
    public Image screenImage;
    public byte mode;
    public byte subMode;
    private int drawOffsetX;
    private int drawOffsetY;
    private long lastTime = 0L;
    public short[][] dataTable;
    public short[] bonusTimers = new short[20];

    private int eventIndex;
    private byte[] npcData = null;
    private short[][] menuTable;
    private short[][] charStats;
    public byte[][] tileData;
    private short[] flagValues;


    private ItemEntry[] itemEntries;
    public int actorCount = 0;
    public short[][] dropTable = new short[10][10];
    private int[] auxValues = new int[3];
    public short[][] skillTable;
    public short[][] itemTable;
    private byte[][] cityMap2;

    private class ItemEntry {
        public short first;
        public short second;
    }

    private void handleItemMenuInput() {
        switch (this.menuState) {
            case 0:
                if (isReady()) {
                    // With item actions disabled, confirm closes the menu and resets selectedIndex
                    // to 2.
                    if (!this.itemActionsEnabled) {
                        cleanItemMenu();
                        swapSceneState();
                        this.selectedIndex = 2;
                        break;
                    } else if (this.selectedIndex != 14) {
                        // In this method selectedIndex % 10 picks the bag type and counterB the
                        // slot within it. Index 14 opens no action bar.
                        ItemRecord item = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.counterB));
                        // barTypes lists barCount action codes: 1 move, 2 equip, 3 unequip, 4
                        // friend list, 5 discard, 6 use. Categories below 12 offer equip or
                        // unequip depending on the bound state, 12 to 14 offer use, and the rest
                        // only 1, 4 and 5.
                        if (item.category < 12) {
                            this.barCount = (byte) 4;
                            this.menuState = 1;
                            this.fadeTimer = 0;
                            if (!this.player.isItemBound(this.selectedIndex % 10, this.counterB)) {
                                this.barTypes[0] = (byte) 1;
                                this.barTypes[1] = (byte) 2;
                                this.barTypes[2] = (byte) 4;
                                this.barTypes[3] = (byte) 5;
                                break;
                            } else {
                                this.barTypes[0] = (byte) 1;
                                this.barTypes[1] = (byte) 3;
                                this.barTypes[2] = (byte) 4;
                                this.barTypes[3] = (byte) 5;
                                break;
                            }
                        } else if (item.category < 15) {
                            this.barTypes[0] = (byte) 1;
                            this.barTypes[1] = (byte) 6;
                            this.barTypes[2] = (byte) 4;
                            this.barTypes[3] = (byte) 5;
                            this.menuState = 1;
                            this.fadeTimer = 0;
                            this.barCount = (byte) 4;
                            break;
                        } else {
                            this.barTypes[0] = (byte) 1;
                            this.barTypes[1] = (byte) 4;
                            this.barTypes[2] = (byte) 5;
                            this.menuState = 1;
                            this.fadeTimer = 0;
                            this.barCount = (byte) 3;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                break;
            case 1:
                ItemRecord item2;
                if (hasFlag(4096)) {
                    if (this.fadeTimer > 0) {
                        this.fadeTimer--;
                    }
                } else if (hasFlag(32768)) {
                    if (this.fadeTimer < this.barCount - 1) {
                        this.fadeTimer++;
                    }
                } else if (hasFlag(65536) || hasFlag(131072)) {
                    // fadeTimer is the cursor into barTypes, kept within 0 to barCount - 1 by the
                    // keys above.
                    if (this.barTypes[this.fadeTimer] == 1) {
                        this.lastDiff = this.firstRow;
                        this.pendingSlot = this.counterB;
                        this.menuState = 4;
                    } else if (this.barTypes[this.fadeTimer] == 2) {
                        this.fadeTimer = 0;
                        this.confirmPending = false;
                        this.menuState = 5;
                    } else if (this.barTypes[this.fadeTimer] == 3) {
                        this.fadeTimer = 0;
                        this.confirmPending = false;
                        this.menuState = 6;
                    } else if (this.barTypes[this.fadeTimer] == 4) {
                        if (ItemRules.hasFlagTwo(item2 = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.counterB)))) {
                            this.messageBox.requestFriendList(2);
                        } else {
                            setMessageText("\u6b64\u7269\u54c1\u4e0d\u80fd\u8d60\u9001!");
                        }
                    } else if (this.barTypes[this.fadeTimer] == 5) {
                        if (ItemRules.hasFlagEight(item2 = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.counterB)))) {
                            this.fadeTimer = 0;
                            this.menuState = 7;
                        } else {
                            setMessageText("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!");
                        }
                    } else if (this.barTypes[this.fadeTimer] == 6) {
                        ItemRecord item3 = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.counterB));
                        // A true result means the effect used the item up. One unit is reported
                        // and removed, and the list comes back.
                        if (handleItemEffect(item3)) {
                            this.controller.sendMoney(this.player.getItemId(this.selectedIndex % 10, this.counterB));
                            this.player.dropItem(this.selectedIndex % 10, this.counterB, 1);
                            this.menuState = 0;
                            // Keeps the selection inside the shortened list. If the type is now
                            // empty, this gives -1.
                            if (this.counterB >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                                this.counterB = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                                return;
                            }
                            return;
                        } else if (item3.category == 14) {
                            cleanItemMenu();
                            swapSceneState();
                            resetBackState();
                            if (item3.attributes[0] == 12) {
                                startNumberedEvent(item3.stats[0]);
                            }
                            return;
                        } else if (item3.subCategory >= 99) {
                            this.fadeTimer = 0;
                            this.menuState = 8;
                        } else {
                            this.fadeTimer = 0;
                            this.menuState = 12;
                        }
                    }
                }
                // Checked apart from the chain above. Unless a use branch already returned, cancel
                // resets the state to 0, even if a confirm in the same call chose another state.
                if (hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                }
                return;
            case 4:
                if (hasFlag(8192)) {
                    if (this.pendingSlot > 0) {
                        this.pendingSlot--;
                        this.redrawNeeded = true;
                        Util.animationTick = 0;
                        if (this.lastDiff > this.pendingSlot) {
                            this.lastDiff--;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (hasFlag(16384)) {
                    // Single steps stop at the last slot of this bag type. The up and down keys
                    // below jump a whole row of 6.
                    if (this.pendingSlot < this.player.getBagItemAmount(this.selectedIndex % 10) - 1) {
                        this.redrawNeeded = true;
                        Util.animationTick = 0;
                        this.pendingSlot++;
                        // Keeps the 18-slot window, three rows of six, over the cursor. With
                        // pendingSlot 21 and lastDiff 3, 21 - 17 = 4 > 3, so the window starts at
                        // 4.
                        if (this.lastDiff < this.pendingSlot - 17) {
                            this.lastDiff++;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (hasFlag(4096)) {
                    // Only slots past the first row can move up: slot 8 goes to 2, slot 4 stays.
                    if (this.pendingSlot > 5) {
                        this.redrawNeeded = true;
                        Util.animationTick = 0;
                        this.pendingSlot -= 6;
                        if (this.lastDiff > this.pendingSlot) {
                            this.lastDiff -= 6;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (hasFlag(32768)) {
                    // Moves down only if the target slot exists. With 14 items, slot 7 goes to 13
                    // and slot 8 stays.
                    if (this.pendingSlot < this.player.getBagItemAmount(this.selectedIndex % 10) - 6) {
                        this.pendingSlot += 6;
                        this.redrawNeeded = true;
                        Util.animationTick = 0;
                        if (this.lastDiff < this.pendingSlot - 17) {
                            this.lastDiff += 6;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (hasFlag(65536) || hasFlag(131072)) {
                    // Swaps the moved item with the target slot. Then it commits the move-mode
                    // scroll and cursor as the list's own, so the moved item stays selected.
                    this.player.swapBagSlots(this.selectedIndex % 10, this.counterB, this.pendingSlot);
                    this.menuState = 0;
                    this.firstRow = this.lastDiff;
                    this.counterB = this.pendingSlot;
                    this.redrawNeeded = true;
                    Util.animationTick = 0;
                    this.dirty = true;
                    return;
                } else if (hasFlag(262144)) {
                    this.menuState = 0;
                    this.redrawNeeded = true;
                    Util.animationTick = 0;
                    return;
                }
                break;
            case 5:
            case 6:
                // Any key other than the toggle and the confirm keys clears a pending toggle. A
                // confirm press is therefore only swallowed right after a toggle.
                if (this.confirmPending && !hasFlag(2048) && !hasFlag(131072) && !hasFlag(65536) && this.controller.keyState != 0) {
                    this.confirmPending = false;
                }
                if (hasFlag(4096)) {
                    if (this.fadeTimer > 0) {
                        this.fadeTimer--;
                        return;
                    }
                    return;
                } else if (hasFlag(32768)) {
                    if (this.fadeTimer < 1) {
                        this.fadeTimer++;
                        return;
                    }
                    return;
                } else if (hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                } else if (hasFlag(131072) || hasFlag(65536)) {
                    // With a pending toggle, a confirm press only clears it and does nothing else.
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.fadeTimer == 0) {
                        if (this.menuState == 5) {
                            if (!this.player.canEquip(this.selectedIndex % 10, this.counterB)) {
                                setMessageText("\u4e0d\u80fd\u88c5\u5907!");
                                return;
                            }
                            this.player.setEquipSlot(this.selectedIndex % 10, this.counterB);
                            this.dirty = true;
                            this.menuState = 11;
                        } else if (this.menuState == 6) {
                            this.player.unequipBagItem(this.selectedIndex % 10, this.counterB);
                            this.dirty = true;
                            this.menuState = 0;
                        }
                        // Runs after both equip and unequip. A failed canEquip returns above and
                        // skips it.
                        this.player.refreshEquipment();
                        return;
                    } else if (this.fadeTimer == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (hasFlag(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            case 7:
                if (hasFlag(4096)) {
                    if (this.fadeTimer > 0) {
                        this.fadeTimer--;
                        return;
                    }
                    return;
                } else if (hasFlag(32768)) {
                    if (this.fadeTimer < 1) {
                        this.fadeTimer++;
                        return;
                    }
                    return;
                } else if (hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                } else if (hasFlag(131072) || hasFlag(65536)) {
                    if (this.fadeTimer == 0) {
                        ItemRecord item5 = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.counterB));
                        // Rechecked here, so nothing is dropped if the item can't be discarded.
                        // The dialog closes either way.
                        if (ItemRules.hasFlagEight(item5)) {
                            // The id is read before dropItem, so the notification carries the item
                            // that was in this slot.
                            int itemId = this.player.getItemId(this.selectedIndex % 10, this.counterB);
                            this.player.dropItem(this.selectedIndex % 10, this.counterB, 1);
                            notifyServer(5, itemId, 1);
                        }
                        this.menuState = 0;
                        return;
                    } else if (this.fadeTimer == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                if (this.confirmPending && !hasFlag(2048) && !hasFlag(131072) && !hasFlag(65536) && this.controller.keyState != 0) {
                    this.confirmPending = false;
                }
                if (hasFlag(4096)) {
                    if (this.fadeTimer > 0) {
                        this.fadeTimer--;
                        return;
                    }
                    return;
                } else if (hasFlag(32768)) {
                    if (this.fadeTimer < 1) {
                        this.fadeTimer++;
                        return;
                    }
                    return;
                } else if (hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                } else if (hasFlag(131072) || hasFlag(65536)) {
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.fadeTimer == 0) {
                        // This state 9 is always replaced below. The amount is checked before the
                        // use, so 1 means the last unit and the menu closes; otherwise it stays in
                        // state 8 for another use.
                        this.menuState = 9;
                        // lastTickMillis holds 9 or 12 here, a tag for which dialog led into state
                        // 9. Case 9 reads it back to decide where to return.
                        this.lastTickMillis = 9;
                        if (this.player.getItemAmount(this.selectedIndex % 10, this.counterB) == 1) {
                            this.menuState = 0;
                            this.redrawNeeded = true;
                        } else {
                            this.menuState = 8;
                        }
                        this.player.useItemBySlot(this.selectedIndex % 10, this.counterB);
                        if (this.counterB >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                            this.counterB = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                            this.redrawNeeded = true;
                            return;
                        }
                        return;
                    } else if (this.fadeTimer == 1) {
                        this.menuState = 10;
                        this.lastTickMillis = 10;
                        this.player.useBagItemByType(this.selectedIndex % 10, this.counterB);
                        return;
                    } else {
                        return;
                    }
                } else if (hasFlag(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            case 9:
            case 10:
                if (hasFlag(131072) || hasFlag(65536) || hasFlag(262144)) {
                    if (this.menuState == 9) {
                        if (this.lastTickMillis == 9) {
                            if (this.player.getItemAmount(this.selectedIndex % 10, this.counterB) == -1) {
                                this.menuState = 0;
                                return;
                            } else {
                                this.menuState = 8;
                                return;
                            }
                        } else if (this.lastTickMillis == 12) {
                            this.menuState = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (this.menuState == 10) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 11:
                if (hasFlag(131072) || hasFlag(65536) || hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                }
                return;
            case 12:
                if (this.confirmPending && !hasFlag(2048) && !hasFlag(131072) && !hasFlag(65536) && this.controller.keyState != 0) {
                    this.confirmPending = false;
                }
                if (hasFlag(4096)) {
                    if (this.fadeTimer > 0) {
                        this.fadeTimer--;
                        return;
                    }
                    return;
                } else if (hasFlag(32768)) {
                    if (this.fadeTimer < 1) {
                        this.fadeTimer++;
                        return;
                    }
                    return;
                } else if (hasFlag(262144)) {
                    this.menuState = 0;
                    return;
                } else if (hasFlag(131072) || hasFlag(65536)) {
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.fadeTimer == 0) {
                        this.menuState = 9;
                        this.lastTickMillis = 12;
                        this.player.useItemBySlot(this.selectedIndex % 10, this.counterB);
                        if (this.counterB >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                            this.counterB = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                            this.redrawNeeded = true;
                            return;
                        }
                        return;
                    } else if (this.fadeTimer == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (hasFlag(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Applies effects keyed by item.level. Returns true only when the effect uses the item up.
     * False sends the caller on to its category and subCategory checks, so a refused use keeps the
     * item.
     */
    private boolean handleItemEffect(ItemRecord item) {
        if (item.level == 1122) {
            this.player.buffType = 2;
            this.player.buffStartTime = System.currentTimeMillis();
            this.player.buffLastTime = this.player.buffStartTime;
            return true;
        } else if (item.level == 1123) {
            this.player.buffType = 1;
            this.player.buffStartTime = System.currentTimeMillis();
            this.player.buffLastTime = this.player.buffStartTime;
            return true;
        } else if (item.level == 1124) {
            if (this.player.buffType == 1) {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u9690\u79d8\u4e4b\u70df\u7684\u6548\u679c\u6d88\u5931\u4e86");
            } else if (this.player.buffType == 2) {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u62db\u6447\u6218\u9f13\u7684\u6548\u679c\u6d88\u5931\u4e86");
            } else {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u7948\u7977\u65c5\u9014\u5e73\u5b89");
            }
            // Cleared only after the message, because the message depends on the buff being
            // removed.
            this.player.buffType = 0;
            return true;
        } else if (item.level == 1136) {
            setMessageText("\u83b7\u5f97\u5408\u6210\u6210\u529f\u7387100\uff05\u7684\u6548\u679c");
            // Keeps only bit 4 of buffType and clears every other bit.
            this.player.buffType = this.player.buffType & 4;
            return true;
        } else if (item.level == 1137) {
            startIntro();
            return true;
        } else if (item.level == 1139) {
            // Adds 200 only while the count is below 800, so it never exceeds 999. 600 becomes
            // 800, and the next use is refused with false.
            if (this.bonusTimers[19] < 800) {
                short[] timers = this.bonusTimers;
                timers[19] = (short) (timers[19] + 200);
                setMessageText("\u53cc\u500d\u7ecf\u9a8c+200");
                return true;
            } else {
                setMessageText("\u53cc\u500d\u7ecf\u9a8c\u6b21\u6570\u5df2\u6ee1");
            }
        }
        return false;
    }

    public final void playEffect(int mapId, int x, int y, int mapType) {
        // Map type 0 is redirected to map mapId + 100 of type 2 at position 0,0. For example, map
        // 5 becomes 105.
        if (mapType == 0) {
            mapId += 100;
            mapType = 2;
            x = 0;
            y = 0;
        }
        changeScene(mapId, x, y, mapType);
    }

    private void sendGameEvent(int eventType) {
        this.map.triggerEvent(this.player.defense, this.player.speed, eventType);
    }

    public final boolean loadNpcData() {
        // Loaded once; later calls return at once. An IOException is only logged, and the method
        // still returns true.
        if (npcData != null) {
            return true;
        }
        InputStream is = null;
        byte[] temp = new byte[2];
        try {
            is = getClass().getResourceAsStream("/res/dat/npc.dat");
        } catch (Exception e) {
            System.out.println("Open npc data error!");
            return false;
        }
        try {
            is.read(temp, 0, 2);
            // A 2-byte count is followed by 10-byte records, so 30 records read 300 bytes.
            this.eventIndex = Util.readShort(temp, 0);
            this.npcData = new byte[this.eventIndex * 10];
            is.read(this.npcData, 0, this.eventIndex * 10);
            is.close();
        } catch (IOException e2) {
            System.out.println("read npc data error!");
        }
        return true;
    }

    private boolean loadDropGoods() {
        InputStream is = null;
        byte[] temp = new byte[1000];
        int idx = 0;
        try {
            is = getClass().getResourceAsStream("/res/dat/getgift.dat");
        } catch (Exception e) {
            System.out.println("LoadDropGoods error!");
            return false;
        }
        if (is == null) {
            System.out.println("LoadDropGoods no found!");
            return false;
        }
        try {
            // A big-endian 2-byte count, then records of 10 shorts (20 bytes). The 1000-byte
            // buffer holds at most 50 records.
            int recordCount = (is.read() * 256) + is.read();
            // Replaces the initial 10 by 10 table, so the row count follows the file.
            this.dropTable = new short[recordCount][10];
            is.read(temp, 0, recordCount * 20);

            for (int i = 0; i < recordCount; i++) {
                for (int j = 0; j < 10; j++) {
                    this.dropTable[i][j] = Util.readShort(temp, idx);
                    idx += 2;
                }
            }
        } catch (IOException e2) {
            System.out.println("Open evt data error!");
        }
        try {
            is.close();
        } catch (IOException e3) {
        }
        return true;
    }

    private boolean loadMissionData(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }
        if (is == null) {
            System.out.println(new StringBuffer(String.valueOf(path)).append("no found").toString());
            return false;
        }
        try {
            int recordCount = (is.read() * 256) + is.read();
            // The record size comes from the bytes left after the count. 20 records in 180 bytes
            // gives 9, matching the byte, three shorts, byte, byte read below.
            int totalRecordSize = is.available() / recordCount;
            // Row 0 stays zero; records are stored from index 1.
            this.charStats = new short[recordCount + 1][6];
            // All remaining bytes go into the 1000-byte buffer, so the file body must fit in it.
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.charStats[i + 1][0] = temp[(i * totalRecordSize) + 0];
                this.charStats[i + 1][1] = Util.readShort(temp, (i * totalRecordSize) + 1);
                this.charStats[i + 1][2] = Util.readShort(temp, (i * totalRecordSize) + 3);
                this.charStats[i + 1][3] = Util.readShort(temp, (i * totalRecordSize) + 5);
                this.charStats[i + 1][4] = temp[(i * totalRecordSize) + 7];
                this.charStats[i + 1][5] = temp[(i * totalRecordSize) + 8];
            }
        } catch (IOException e2) {
            System.out.println("Open evt data error!");
        }
        try {
            is.close();
        } catch (IOException e3) {
            System.out.println("Open evt data error!");
        }
        return true;
    }

    // loads tileData
    private boolean loadFlashData(String path) {
        InputStream is = null;
        byte[] temp = new byte[200];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open flash data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            // Same derived record size as loadMissionData. Only the first 4 bytes of each record
            // are kept, and the 200-byte buffer must hold the whole body.
            int totalRecordSize = is.available() / recordCount;
            // Rows start at 1 and row 0 stays zero.
            this.tileData = new byte[recordCount + 1][4];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.tileData[i + 1][0] = temp[(i * totalRecordSize) + 0];
                this.tileData[i + 1][1] = temp[(i * totalRecordSize) + 1];
                this.tileData[i + 1][2] = temp[(i * totalRecordSize) + 2];
                this.tileData[i + 1][3] = temp[(i * totalRecordSize) + 3];
            }

            is.close();
        } catch (IOException e2) {
            System.out.println("Open evt data error!");
        }
        return true;
    }

    // loads skillTable
    private boolean loadQuestData(String path) {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }

        try {
            int high  = is.read();
            int low   = is.read();
            if (high < 0) high += 256;
            if (low  < 0) low  += 256;
            int recordCount = high * 256 + low;

            // Fixed 15-byte record: shorts at 0 and 2, a byte at 4, then five shorts at 5 to 13.
            // 10 records read 150 bytes.
            int recordSize =  15;
            int dataSize = recordCount * recordSize;

            byte[] bytes = new byte[dataSize];
            // Rows start at 1 like the other tables.
            this.skillTable = new short[recordCount + 1][8];

            is.read(bytes, 0, dataSize);

            for(int i = 0; i < recordCount; i++) {
                this.skillTable[i + 1][0] = Util.readShort(bytes, 0 + i * recordSize);
                this.skillTable[i + 1][1] = Util.readShort(bytes, 2 + i * recordSize);
                this.skillTable[i + 1][2] = bytes[4 + i * recordSize];
                this.skillTable[i + 1][3] = Util.readShort(bytes, 5 + i * recordSize);
                this.skillTable[i + 1][4] = Util.readShort(bytes, 7 + i * recordSize);
                this.skillTable[i + 1][5] = Util.readShort(bytes, 9 + i * recordSize);
                this.skillTable[i + 1][6] = Util.readShort(bytes, 11 + i * recordSize);
                this.skillTable[i + 1][7] = Util.readShort(bytes, 13 + i * recordSize);
            }

            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadTradeData(String path) {
        InputStream is = null;
        byte[] temp = new byte[3000];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            // Uses 6 bytes of each record (short, byte, short, byte). The body must fit the
            // 3000-byte buffer.
            int totalRecordSize = is.available() / recordCount;

            this.itemTable = new short[recordCount + 1][4];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.itemTable[i + 1][0] = Util.readShort(temp, (i * totalRecordSize) + 0);
                this.itemTable[i + 1][1] = temp[(i * totalRecordSize) + 2];
                this.itemTable[i + 1][2] = Util.readShort(temp, (i * totalRecordSize) + 3);
                this.itemTable[i + 1][3] = temp[(i * totalRecordSize) + 5];
            }

            is.close();
        } catch (IOException e2) {
        }
        return true;
    }

    private boolean loadFlagValues(String path) {
        InputStream is = null;
        byte[] temp = new byte[218];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return false;
        }
        if (is == null) {
            return false;
        }

        // The file is a fixed 218 bytes: 2 skipped bytes, then 72 entries of 3 bytes, since 2 + 72
        // * 3 = 218.
        this.flagValues = new short[72];
        try {
            is.read(temp, 0, 218);

            int idx = 2;
            for (int i = 0; i < 72; i++) {
                // A leading byte above 0 marks a set value. Bytes are signed, so 128 to 255 count
                // as unset and give 0.
                if (temp[idx++] > 0) {
                    this.flagValues[i] = Util.readShort(temp, idx);
                } else {
                    this.flagValues[i] = 0;
                }
                idx += 2;
            }

            is.close();
        } catch (IOException e3) {
        }
        return true;
    }

    private boolean loadTriggerRecords(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            this.itemEntries = null;
            // Entry 0 is an empty record, so ids index from 1.
            this.itemEntries = new ItemEntry[recordCount + 1];
            is.read(temp, 0, recordCount * 9);
            this.itemEntries[0] = new ItemEntry();

            int idx = 0;
            for (int i = 0; i < recordCount; i++) {
                this.itemEntries[i + 1] = new ItemEntry();
                // Of each 9-byte record only the shorts at offsets 2 and 4 are kept. 1000 bytes
                // hold at most 111 records.
                this.itemEntries[i + 1].first = Util.readShort(temp, idx + 2);
                this.itemEntries[i + 1].second = Util.readShort(temp, idx + 4);
                idx += 9;
            }

            is.close();
        } catch (IOException e2) {
        }
        return true;
    }

    private boolean loadSellerData(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open Seller data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            int totalRecordSize = is.available() / recordCount;
            this.menuTable = null;
            // Unlike the other tables this one starts at 0. Each row has record size / 2 shorts,
            // so a 12-byte record gives 6 columns and an odd last byte is dropped.
            this.menuTable = new short[recordCount][totalRecordSize / 2];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                for (int j = 0; j < totalRecordSize / 2; j++) {
                    this.menuTable[i][j] = Util.readShort(temp, (i * totalRecordSize) + (j * 2));
                }
            }
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadTownData(int townId) {
        InputStream is  = null;
        byte[] temp     = new byte[1000];

        try {
            is= getClass().getResourceAsStream("/res/dat/town.dat");
        } catch(Exception e) {
            System.out.println("Open city data error!");
            return false;
        }

        try {
            // The first 105 bytes are three 35-byte 5 by 7 blocks, so townId must be 0 to 2. Town
            // 2 reads bytes 70 to 104.
            is.read(temp, 0, 105);
            int idx = townId * 35;
            for(int i = 0; i < 5; i++) {
                for(int j = 0; j < 7; j++) {
                    this.cityMap[i][j] = temp[idx++];
                }
            }

            // The next 194 bytes are 2 skipped bytes and a 24 by 8 block, read the same for every
            // town.
            is.read(temp, 0, 194);
            this.cityMap2 = null;
            this.cityMap2 = new byte[24][8];

            int idx2 = 2;
            for(int i = 0; i < 24; i++) {
                for(int j = 0; j < 8; j++) {
                    this.cityMap2[i][j] = temp[idx2++];
                }
            }
        } catch(IOException e) {
        }

        try {
            is.close();
        } catch(IOException e) {
        }
        return true;
    }
}
