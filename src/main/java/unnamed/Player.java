/*
 * Keeps one character's state and derives combat numbers from it. The state covers map position
 * and recent steps, base attributes, two skill records (the SkillSlot list and the twelve-entry
 * skillLevels/skillProgress arrays), the bag and storage arrays of BagSlot entries, money and
 * experience. Bag changes go through addItemStack or addBagEntry and removeBagSlot. removeBagSlot
 * packs entries down and rebuilds equipSlots from each entry's bound flag, and recalcEquipBonus
 * then turns the equipped items into attributeBonus, which the attribute getters and formulas
 * read. Item definitions come from game.getItemInfo and skill factors from rows of
 * game.wugongTable. Bag, equipment and attribute changes are reported through game.controller
 * requests, and player-facing notices go to game.messageBox.
 */
package unnamed;

public final class Player {

    /**
     * Cumulative experience thresholds with 79 entries. getLevelForExp returns i + 1 for the first
     * entry that totalExp is below, so 0-1919 is level 1, 1920-4679 is level 2, and anything at or
     * above the last entry is level 80.
     */
    public static final int[] expTable = {
            1920, 4680, 8960, 15000, 23040,     // Lv1-5
            33320, 46080, 61560, 80000, 101640, // Lv6-10
            126720, 155480, 188160, 225000, 266240,   // Lv11-15
            312120, 362880, 418760, 480000, 546840,  // Lv16-20
            619520, 698280, 783360, 875000, 973440,   // Lv21-25
            1078920, 1191680, 1311960, 1440000, 1576040, // Lv26-30
            1720320, 1873080, 2034560, 2205000, 2384640, // Lv31-35
            2573720, 2772480, 2981160, 3200000, 3429240, // Lv36-40
            3669120, 3919880, 4181760, 4455000, 4739840, // Lv41-45
            5036520, 5345280, 5666360, 6000000, 6346440, // Lv46-50
            6705920, 7078680, 7464960, 7865000, 8279040, // Lv51-55
            8707320, 9150080, 9607560, 10080000, 10567640, // Lv56-60
            11070720, 11589480, 12124160, 12675000, 13242240, // Lv61-65
            13826120, 14426880, 15044760, 15680000, 16332840, // Lv66-70
            17003520, 17692280, 18399360, 19125000, 19869440, // Lv71-75
            20632920, 21415680, 22217960, 23040000,            // Lv76-79
    };

    public byte currentMapId;
    public byte tileX;
    public byte tileY;
    public byte stepDirection;
    /**
     * Directions in the order startStep received them, recorded only while stepCount is below
     * MAX_RECENT_STEPS; clearSteps restarts the record.
     */
    public byte[] recentSteps = new byte[10];
    public byte stepCount = 0;
    /**
     * Set to 8 by startStep for the axis of movement; nothing in this class counts it back down.
     */
    public byte stepOffsetY;
    public byte stepOffsetX;
    public byte facing;
    /**
     * Entries 0-10 are created by initSkills with ids 1-11; entries from index 11 on are appended
     * by setSkill, and hasSkillType and getSkillIdsByType scan only that appended part. Live
     * entries are 0 to skillCount - 1.
     */
    public SkillSlot[] skills = new SkillSlot[44];
    public byte skillCount;
    /**
     * Holds skill ids, with 0 meaning unset. Indexes 0-4 belong to the five weapon types in
     * getActiveSkillId, 5 is read by recalcBattleSpeed, 6 by calcHitRate and calcDodgeRate, and 11
     * by calcDefense.
     */
    public byte[] skillHotkeys = new byte[12];
    public boolean defending = false;
    public byte weaponClass;
    public boolean inBattle = false;

    public int roleId;
    /** Walk-cycle frame counter of the guild-hall and sect walk (GameScreen). */
    public int walkFrame;
    /**
     * 0 marks an empty title entry.
     */
    public byte[] titles = new byte[10];
    public byte title;
    public byte[] birthday = new byte[2];
    public byte sect;
    public int guildId;
    public String guildName;
    public byte guildRank;
    public byte guildState;
    public short guildContribution;
    public byte teamRole;
    public byte prestige;
    public int money;
    public int storedCoins;
    public int savings;
    public int currentEnergy;
    public int currentBlood;
    public int currentInner;
    public int maxInner;
    public int bagCapacity;
    public int bonusHp;
    public int reputation;
    public int fame;
    public int karma;
    public byte level;
    public int honor;

    public int baseStrength;
    public int baseAptitude;
    public int baseFortune;
    public int baseAgility;
    public int baseComposure;
    public int baseConstitution;

    /**
     * Parallel to skillLevels and indexed by skill number minus 1; this record is separate from
     * the exp kept in the SkillSlot entries.
     */
    public int[] skillProgress = new int[12];

    /**
     * Read and written through getStat/setStat codes 30-41 and through the 1-based skill methods;
     * reset puts every entry back to DEFAULT_SKILL_LEVEL.
     */
    private byte[] skillLevels = new byte[12];

    /**
     * Filled by loadKnownSpells from the nonzero game.stateIds values; knownSpellCount marks how
     * many are live.
     */
    private int[] knownSpells = new int[15];

    public int knownSpellCount;

    /**
     * Recomputed by recalcBattleSpeed, which includes a random term, so two calls with the same
     * state can give different values.
     */
    public int battleSpeed;

    /**
     * Rebuilt from scratch by recalcEquipBonus each time; nothing else in this class writes it.
     */
    private short[] attributeBonus = new short[8];

    public byte battlePose;
    public byte pkValue;

    public byte avatar;

    public byte style;

    /**
     * totalExp sets the level and changes only through addExp and setExp. expPoints also drops
     * through loseExp, onDeath and onKilledBy without changing the level.
     */
    public int totalExp;
    public int expPoints;

    public String name;

    public long buffStartTime;
    public long buffNoticeTime;

    public boolean female;
    public boolean autoBattle;
    public boolean autoHeal;

    /**
     * Null until the first bag add, then created with the bagCapacity value of that moment.
     * Entries 0 to itemCount - 1 are live and packed with no gaps.
     */
    private BagSlot[] items;

    private byte itemCount;

    /**
     * Created on first use with MAX_STORED_COUNT entries; entries 0 to storedCount - 1 are live.
     */
    private BagSlot[] stored;

    public byte storedCount;

    /**
     * Each of the seven equip positions holds a bag index or -1. getEquipSlotOf maps item
     * categories to positions, and position 2 is the weapon read by getWeaponType.
     */
    public byte equipSlots[] = new byte[7];

    public int mapId;

    public boolean acted;

    public boolean protectedMode;

    public String killerName;

    public int deathCount;

    private GameScreen game;

    /**
     * Limits what getStorageRoom and canStoreItem report. appendStorageEntry is limited by
     * MAX_STORED_COUNT instead.
     */
    public byte storageCapacity;

    public int bunuhanCount;

    public int encounterBuff;

    private static final byte MAX_SKILL_LEVEL = 100;
    private static final byte DEFAULT_SKILL_LEVEL = 1;
    private static final int BAG_CAPACITY_BASE = 18;
    private static final int MAX_RECENT_STEPS = 10;
    // storageCapacity, the room the server gives, is a byte
    private static final short MAX_STORED_COUNT = 127;

    public boolean guildNameRequested = false;

    /**
     * Sets position, facing and experience, then calls reset. reset overwrites the remaining
     * defaults and rebuilds the base skills, so fields set here that reset also sets would not
     * survive.
     */
    public Player(GameScreen game) {
        this.game = game;
        this.tileX = 5;
        this.tileY = 6;
        this.facing = 8;
        this.stepDirection = 0;
        this.style = 1;
        this.expPoints = 1000;
        this.totalExp = 1000;
        this.female = false;
        this.deathCount = 0;
        this.items = null;
        this.itemCount = 0;
        reset();
    }

    /**
     * Restores character defaults, marks every equip position empty and recreates the eleven base
     * skills. It does not touch items, stored, titles or skillHotkeys. Setting skillCount back to
     * 11 in initSkills drops any appended skills from the live range.
     */
    public final void reset() {
        this.name = "";
        this.birthday[0] = 9;
        this.birthday[1] = 7;
        this.sect = 0;
        this.guildId = 0;
        this.money = 0;
        this.savings = 0;
        this.currentEnergy = 200;
        this.currentBlood = 400;
        this.currentInner = 5;
        this.maxInner = 5;
        this.bagCapacity = BAG_CAPACITY_BASE;
        this.bonusHp = 0;
        this.reputation = 0;
        this.fame = 16;
        this.karma = 17;
        this.level = 1;
        this.honor = 0;
        this.baseStrength = 20;
        this.baseAptitude = 20;
        this.baseFortune = 20;
        this.baseAgility = 20;
        this.baseComposure = 27;
        this.baseConstitution = 28;
        this.storageCapacity = 48;
        // Only the equipSlots indexes are cleared; the bound flags on bag entries keep their
        // values until rebuildEquipSlots runs.
        for (int i = 0; i < 7; i++) {
            this.equipSlots[i] = -1;
        }
        for (int i = 0; i < this.knownSpells.length; i++) {
            this.knownSpells[i] = 0;
        }
        for (int i = 0; i < 12; i++) {
            this.skillProgress[i] = 0;
            this.skillLevels[i] = DEFAULT_SKILL_LEVEL;
        }
        initSkills();
    }

    /**
     * Creates fresh SkillSlot objects for ids 1-11 at DEFAULT_SKILL_LEVEL with zero exp, replacing
     * any entries already in those positions.
     */
    private void initSkills() {
        for (int i = 0; i < 11; i++) {
            skills[i] = new SkillSlot();
            skills[i].skillId = (byte) (i + 1);
            skills[i].level = DEFAULT_SKILL_LEVEL;
            skills[i].exp = 0;
        }
        skillCount = 11;
    }

    /**
     * Each value is narrowed to a byte, so a map id or coordinate outside -128 to 127 wraps.
     */
    public final void setPosition(int mapId, int x, int y, int direction) {
        this.currentMapId = (byte) mapId;
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.facing = (byte) direction;
    }

    /**
     * Only the first 10 steps since clearSteps are recorded, but stepDirection always updates.
     */
    public final void startStep(int direction) {
        this.stepDirection = (byte) direction;
        if (this.stepCount < MAX_RECENT_STEPS) {
            this.recentSteps[this.stepCount++] = (byte) direction;
        }
        // Directions 2 and 4 move the tile before setting the offset, while 6 and 8 only set the
        // offset. Any other value changes only stepDirection and the recorded steps.
        switch (direction) {
            case 2:
                this.tileY--;
                this.stepOffsetY = 8;
                break;
            case 6:
                this.stepOffsetX = 8;
                break;
            case 4:
                this.tileX--;
                this.stepOffsetX = 8;
                break;
            case 8:
                this.stepOffsetY = 8;
                break;
        }
    }

    /**
     * Linear scan from the front, so the first stack of the id wins. Returns a bag index, or -1
     * when the id is absent or the bag was never created.
     */
    public final int findItemIndex(int itemId) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].itemId == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the bag indexes, not item ids, of entries whose definition has flag bit 0 set. ids
     * must hold up to itemCount values; the return value tells how many were written.
     */
    public final int collectUsableItems(short[] ids) {
        int count = 0;
        for (int i = 0; i < this.itemCount; i++) {
            if ((this.game.getItemInfo(this.items[i].itemId).flags & 1) == 1) {
                ids[count++] = (short) i;
            }
        }
        return count;
    }


    /**
     * No range check is made, so slot must be below storedCount for the value to be meaningful.
     */
    public final int getStoredItemId(int slot) {
        return this.stored[slot].itemId;
    }

    public final int getStoredAmount(int slot) {
        return this.stored[slot].count;
    }

    public final int getStoredAffixType(int slot, int index) {
        return this.stored[slot].affixTypes[index];
    }

    public final int getStoredAffixValue(int slot, int index) {
        return this.stored[slot].affixValues[index];
    }

    /**
     * Tier 1 and non-stackable items get one entry each, with their affixes. Other items merge
     * into existing stacks with the same id, up to def.maxCount each, then open new entries;
     * their affix arguments are dropped.
     */
    public final void addToStorage(int itemId, int count, int affixType1, int affixValue1, int affixType2, int affixValue2) {
        // Storage is allocated lazily, so this check lets a first add work on a fresh player.
        if (this.stored == null) {
            this.stored = new BagSlot[MAX_STORED_COUNT];
        }
        ItemRecord def;
        int tier;
        // Both non-merging branches call appendStorageEntry with the same arguments, so that
        // method's MAX_STORED_COUNT limit applies to them.
        if ((tier = ItemRecord.tierOf((def = this.game.getItemInfo(itemId)).category)) == 1) {
            appendStorageEntry(itemId, count, affixType1, affixValue1, affixType2, affixValue2);
        } else if (!ItemRecord.isStackable(def)) {
            appendStorageEntry(itemId, count, affixType1, affixValue1, affixType2, affixValue2);
        } else {
            // Tops up each matching entry in storage order. Example: maxCount 20, an entry of 15
            // and count 12 give 20 in that entry with 7 left over for the loop below.
            for (int j = 0; j < this.storedCount; j++) {
                if (this.stored[j].itemId == def.itemId) {
                    if (this.stored[j].count + count <= def.maxCount) {
                        this.stored[j].count += count;
                        count = 0;
                    } else {
                        count -= def.maxCount - this.stored[j].count;
                        this.stored[j].count = def.maxCount;
                    }
                    if (count == 0) {
                        break;
                    }
                }
            }
            // Each new entry gets at most def.maxCount. Example: 45 units with maxCount 20 open
            // entries of 20, 20 and 5.
            while (count > 0) {
                this.stored[this.storedCount] = new BagSlot();
                this.stored[this.storedCount].itemId = def.itemId;
                if (count > def.maxCount) {
                    this.stored[this.storedCount].count = def.maxCount;
                    count -= def.maxCount;
                } else {
                    this.stored[this.storedCount].count = count;
                    count = 0;
                }
                this.storedCount++;
            }
        }
    }

    /**
     * Only an exact zero removes the entry. Later entries are shifted down by value and
     * storedCount shrinks.
     */
    public final void removeFromStorage(int slot, int amount) {
        // A count that goes below zero is kept and the entry stays listed.
        this.stored[slot].count -= amount;
        if (this.stored[slot].count == 0) {
            // copyFrom copies values into the existing objects, so the object at the old last
            // index keeps its values but falls outside storedCount.
            for (int i = slot; i < this.storedCount - 1; i++) {
                this.stored[i].copyFrom(this.stored[i + 1]);
            }
            this.storedCount--;
        }
    }

    /**
     * Silently does nothing once MAX_STORED_COUNT entries exist. Arguments pair up as type/value,
     * as in addBagEntry.
     */
    public final void appendStorageEntry(int itemId, int count, int affixType1, int affixValue1, int affixType2, int affixValue2) {
        if (this.stored == null) {
            this.stored = new BagSlot[MAX_STORED_COUNT];
        }
        // When the cap is reached the item is not stored and no signal is returned.
        if (this.storedCount == MAX_STORED_COUNT) {
            return;
        }
        this.stored[this.storedCount] = new BagSlot();
        this.stored[this.storedCount].itemId = (short) itemId;
        this.stored[this.storedCount].count = count;
        this.stored[this.storedCount].affixTypes[0] = (byte) affixType1;
        this.stored[this.storedCount].affixValues[0] = (byte) affixValue1;
        this.stored[this.storedCount].affixTypes[1] = (byte) affixType2;
        this.stored[this.storedCount].affixValues[1] = (byte) affixValue2;
        this.storedCount++;
    }

    /**
     * For tiers 2 and 3 the result is in units: room left in matching stacks plus free entries
     * times the stack size. Example: storageCapacity 48, 40 entries used, maxCount 20 and one
     * matching stack of 15 give 5 + 8 * 20 = 165. Other tiers count free entries.
     */
    public final int getStorageRoom(ItemRecord def) {
        int remaining = 0;
        int tier;
        if ((tier = ItemRecord.tierOf(def.category)) == 2 || tier == 3) {
            for (int i = 0; i < this.storedCount; i++) {
                if (this.stored[i].itemId == def.itemId) {
                    remaining += def.maxCount - this.stored[i].count;
                }
            }
            return remaining + (this.storageCapacity - this.storedCount) * def.maxCount;
        }
        return this.storageCapacity - this.storedCount;
    }

    /**
     * Any free entry is enough. When none is free, tiers 2 and 3 can still take the item if a
     * matching stack is below def.maxCount.
     */
    public final boolean canStoreItem(ItemRecord def) {
        if (this.storedCount < this.storageCapacity) {
            return true;
        }
        int tier;
        if ((tier = ItemRecord.tierOf(def.category)) == 2 || tier == 3) {
            for (int i = 0; i < this.storedCount; i++) {
                if (this.stored[i].itemId == def.itemId && this.stored[i].count < def.maxCount) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Appends one raw entry with no stacking. Returns false only when itemCount already equals
     * bagCapacity.
     */
    public final boolean addBagEntry(int itemId, int count, int affixType1, int affixValue1, int affixType2, int affixValue2, boolean bound) {
        if (this.items == null) {
            this.items = new BagSlot[this.bagCapacity];
            this.itemCount = 0;
        }
        if (this.itemCount == this.bagCapacity) {
            return false;
        }
        this.items[this.itemCount] = new BagSlot();
        this.items[this.itemCount].itemId = (short) itemId;
        this.items[this.itemCount].count = count;
        this.items[this.itemCount].affixTypes[0] = (byte) affixType1;
        this.items[this.itemCount].affixValues[0] = (byte) affixValue1;
        this.items[this.itemCount].affixTypes[1] = (byte) affixType2;
        this.items[this.itemCount].affixValues[1] = (byte) affixValue2;
        this.items[this.itemCount].bound = bound;
        // The entry must be written before equipBagItem reads it. Tier 0 makes findBagIndex return
        // the index as given, so calling this before itemCount grows still finds it.
        if (bound) {
            equipBagItem(0, this.itemCount);
        }
        this.itemCount++;
        return true;
    }

    /**
     * Each iteration adds a separate stack of amount, and failed adds are ignored. Tier 1 items
     * start at def.maxCount.
     */
    public final void giveItem(int itemId, int times) {
        // Item ids 1133, 1134 and 1135 get stacks of 60000 each, other tier 1 items get
        // def.maxCount, and everything else gets 1.
        ItemRecord def = this.game.getItemInfo(itemId);

        int amount = 1;
        if (def.itemId == 1133 || def.itemId == 1134 || def.itemId == 1135) {
            amount = 60000;
        } else if (ItemRecord.tierOf(def.category) == 1) {
            amount = def.maxCount;
        }
        for (int i = 0; i < times; i++) {
            addItemStack(def, amount, 0, 0, 0, 0, false);
        }
    }

    public final void addItemWithAffix(int itemId, int count, int affixType1, int affixValue1, int affixType2, int affixValue2) {
        addItemStack(this.game.getItemInfo(itemId), count, affixType1, affixValue1, affixType2, affixValue2, false);
    }

    /**
     * The stored id and affixes are read and passed on before removeFromStorage, because removing
     * the entry can shift a later entry into this slot.
     */
    public final void takeFromStorage(int slot, int count) {
        addItemWithAffix(this.stored[slot].itemId, count, this.stored[slot].affixTypes[0], this.stored[slot].affixValues[0], this.stored[slot].affixTypes[1], this.stored[slot].affixValues[1]);
        removeFromStorage(slot, count);
    }

    public final boolean addItemById(int itemId, int count, boolean bound) {
        return addItemStack(this.game.getItemInfo(itemId), count, 0, 0, 0, 0, bound);
    }

    /**
     * Uses the category range directly: categories 12 and up, except 16, count units. Example:
     * bagCapacity 18, itemCount 10, maxCount 20 and one stack of 15 give 5 + 8 * 20 = 165. Other
     * categories count free slots.
     */
    public final int getFreeCapacity(ItemRecord def) {
        int total = 0;
        if (def.category != 16 && def.category >= 12) {
            // Stackable items - count remaining space in existing slots
            for (int i = 0; i < this.itemCount; i++) {
                if (this.items[i].itemId == def.itemId) {
                    total += def.maxCount - this.items[i].count;
                }
            }
            // Plus remaining empty bag slots
            return total + (this.bagCapacity - this.itemCount) * def.maxCount;
        }
        // Otherwise one slot each
        return this.bagCapacity - this.itemCount;
    }

    /**
     * Refills the slot to its definition's maxCount, whatever the current count is.
     */
    public final void resetItemCount(int slot) {
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);
        this.items[slot].count = def.maxCount;
    }

    /**
     * A stackable item is rejected whole when count exceeds getFreeCapacity, so there is never a
     * partial add. Matching stacks are topped up to def.maxCount before new slots open. Affix
     * arguments reach only the non-stackable path. def.itemId is the value stored as the item id.
     * Example: with maxCount 20, one stack of 15 and 12 added, the stack becomes 20 and a new
     * slot gets 7.
     */
    public final boolean addItemStack(ItemRecord def, int count, int affixType1, int affixValue1, int affixType2, int affixValue2, boolean bound) {
        // Lazy creation here means the array length comes from bagCapacity at the first add.
        if (this.items == null) {
            this.items = new BagSlot[this.bagCapacity];
            this.itemCount = 0;
        }

        if (ItemRecord.isStackable(def)) {
            // Stackable: fill existing stacks first, then open new slots
            if (count > getFreeCapacity(def)) {
                return false;
            }
            // The zero test runs after every slot, matching or not, so the scan stops as soon as
            // the whole count is placed.
            for (int k = 0; k < this.itemCount; k++) {
                if (this.items[k].itemId == def.itemId) {
                    if (this.items[k].count + count <= def.maxCount) {
                        this.items[k].count += count;
                        count = 0;
                    } else {
                        count -= def.maxCount - this.items[k].count;
                        this.items[k].count = def.maxCount;
                    }
                }
                if (count == 0) {
                    break;
                }
            }
            // The earlier getFreeCapacity check makes sure these new slots fit within bagCapacity.
            while (count > 0) {
                this.items[this.itemCount] = new BagSlot();
                this.items[this.itemCount].itemId = def.itemId;
                if (count > def.maxCount) {
                    this.items[this.itemCount].count = def.maxCount;
                    count -= def.maxCount;
                } else {
                    this.items[this.itemCount].count = count;
                    count = 0;
                }
                this.items[this.itemCount].bound = bound;
                this.itemCount++;
            }
        } else {
            // Not stackable: place 'count' directly into one BagSlot
            if (this.itemCount == this.bagCapacity) {
                return false;
            }
            this.items[this.itemCount] = new BagSlot();
            this.items[this.itemCount].itemId = def.itemId;
            this.items[this.itemCount].count = count;
            this.items[this.itemCount].bound = bound;
            this.items[this.itemCount].affixTypes[0] = (byte) affixType1;
            this.items[this.itemCount].affixValues[0] = (byte) affixValue1;
            this.items[this.itemCount].affixTypes[1] = (byte) affixType2;
            this.items[this.itemCount].affixValues[1] = (byte) affixValue2;
            if (bound) {
                equipBagItem(0, this.itemCount);
            }
            this.itemCount++;
        }
        // Runs after every successful add that leaves the bag exactly full. addSystemMessageOnce
        // is used for this notice, unlike the other notices in this class.
        if (this.itemCount == this.bagCapacity) {
            this.game.messageBox.addSystemMessageOnce("物品栏已满，请及时整理");
        }
        return true;
    }

    /**
     * Tier 1 items remove exactly one bag entry, whatever count is, and prefer an entry that is
     * not bound. Other items are taken from successive stacks until count is met.
     */
    public final boolean removeItemById(int itemId, int count) {

        System.out.println("DelItemByID:" + itemId + "," + count);

        ItemRecord def;

        if (ItemRecord.tierOf((def = this.game.getItemInfo(itemId)).category) == 1) {
            // Remove a non-equipped copy first, then any copy
            int index = -1;
            for (int k = 0; k < this.itemCount; k++) {
                if (this.items[k].itemId == itemId && !this.items[k].bound) {
                    index = k;
                    break;
                }
            }
            if (index >= 0) {
                removeBagSlot(index);
                return true;
            }
            int fallbackIndex = -1;
            for (int k = 0; k < this.itemCount; k++) {
                if (this.items[k].itemId == itemId) {
                    fallbackIndex = k;
                    break;
                }
            }
            if (fallbackIndex >= 0) {
                removeBagSlot(fallbackIndex);
                return true;
            }
            return false;
        } else {
            // Other items - decrement across stacks
            int slot;
            // findItemIndex restarts from the front each pass, which still works after
            // removeBagSlot shifts entries. Example: stacks of 5 and 8 with count 7 remove the
            // 5-stack, then take 2 from the 8-stack, leaving 6.
            while (count > 0 && (slot = findItemIndex(itemId)) != -1) {
                if (this.items[slot].count > count) {
                    this.items[slot].count -= count;
                    count = 0;
                } else {
                    count -= this.items[slot].count;
                    this.items[slot].count = 0;
                    removeBagSlot(slot);
                }
            }
            // A false result still leaves the amounts already taken removed.
            return count == 0;
        }
    }

    public final boolean isBagFull() {
        System.out.println("isBagFull:" + this.itemCount + "," + this.bagCapacity);

        if (this.itemCount == this.bagCapacity) {
            return true;
        }
        return false;
    }

    /**
     * Clamps amount to the stack and returns how much was actually removed. Example: count 3 and
     * amount 5 return 3 and delete the slot. A slot at or past itemCount changes nothing and
     * returns amount unchanged.
     */
    public final int reduceItemCount(int slot, int amount) {
        if (slot < this.itemCount) {
            if (this.items[slot].count <= amount) {
                amount = this.items[slot].count;
            }
            this.items[slot].count -= amount;
            if (this.items[slot].count <= 0) {
                removeBagSlot(slot);
            }
        }
        return amount;
    }

    // Remove 'count' from the item at 'index' (a bag index when category is 0)
    public final void dropItem(int category, int index, int count) {
        int slot;
        // A positive category is treated as a tier and converted with findBagIndex; zero or below
        // uses index as a bag index.
        if (category > 0) {
            slot = findBagIndex(category, index);
        } else {
            slot = index;
        }
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);
        System.out.println("<Debug>dropItem:" + def.category);
        // A non-stackable item loses its whole slot, whatever count is.
        if (!ItemRecord.isStackable(def)) {
            System.out.println("<Debug>dropItem:" + slot);
            removeBagSlot(slot);
        } else {
            this.items[slot].count -= count;
            if (this.items[slot].count <= 0) {
                removeBagSlot(slot);
            }
        }
    }

    /**
     * Later entries are copied down one place, and equipSlots is rebuilt because every bound item
     * after slot now has an index one lower. Bonuses are not recalculated here.
     */
    public final void removeBagSlot(int slot) {
        for (int i = slot; i < this.itemCount - 1; i++) {
            this.items[i].copyFrom(this.items[i + 1]);
        }
        this.itemCount--;
        rebuildEquipSlots();
    }

    /**
     * Both indexes are tier-relative and are converted to bag indexes before the request
     * (operation 6) and the local move, so both sides use the same bag positions.
     */
    public final void swapBagSlots(int tier, int indexA, int indexB) {
        int slotA = findBagIndex(tier, indexA);
        int slotB = findBagIndex(tier, indexB);
        this.game.controller.reqItemOperation(6, slotA, slotB);
        moveItem(slotA, slotB);
    }

    /**
     * True only for the same id in categories 12-15 when b still has room below maxCount.
     */
    private boolean canStackSlots(int a, int b) {
        ItemRecord def;

        if (this.items[a].itemId == this.items[b].itemId && (def = this.game.getItemInfo(this.items[a].itemId)).category >= 12 && def.category < 16 && this.items[b].count < def.maxCount) {
            return true;
        }
        return false;
    }

    /**
     * Equal or out-of-range indices are ignored. Stackable pairs merge into to, up to
     * def.maxCount, and an emptied from slot is removed, which shifts later indices. Other
     * pairs swap slot objects. equipSlots is rebuilt because bound items may have moved. Example:
     * with maxCount 20, to holding 15 and from holding 8, to becomes 20 and from keeps 3.
     */
    public final void moveItem(int from, int to) {
        if (from == to) {
            return;
        }
        if ((from < 0) || (to < 0) || (from >= this.itemCount) || (to >= this.itemCount)) {
            return;
        }
        if (canStackSlots(from, to)) {
            ItemRecord def;

            // room is how much the target stack can still take before reaching maxCount.
            int room = (def = this.game.getItemInfo(this.items[from].itemId)).maxCount - this.items[to].count;
            if (room >= this.items[from].count) {
                this.items[to].count += this.items[from].count;
                removeBagSlot(from);
            } else {
                this.items[to].count += room;
                this.items[from].count -= room;
            }
        } else {
            BagSlot temp = this.items[from];
            this.items[from] = this.items[to];
            this.items[to] = temp;
        }
        rebuildEquipSlots();
    }

    /**
     * Checks all ten entries. Since 0 marks an empty entry, hasTitle(0) is true whenever a free
     * entry exists.
     */
    public final boolean hasTitle(int id) {
        for (int i = 0; i < 10; i++) {
            if (this.titles[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first matching entry, shifts the rest left and puts 0 in the last place, so
     * the filled entries stay packed at the front.
     */
    public final boolean removeTitle(int id) {
        int index = -1;
        for (int i = 0; i < 10; i++) {
            if (this.titles[i] == id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            for (int i = index; i < 9; i++) {
                this.titles[i] = this.titles[i + 1];
            }
            this.titles[9] = 0;
            return true;
        }
        return false;
    }

    /**
     * Takes the first empty entry and returns false when all ten are used. It does not check for
     * duplicates, and id is narrowed to a byte.
     */
    public final boolean addTitle(int id) {
        for (int i = 0; i < 10; i++) {
            if (this.titles[i] == 0) {
                this.titles[i] = (byte) id;
                return true;
            }
        }
        return false;
    }

    /**
     * Category 1 means a tier-relative index; anything else is used directly as a bag index.
     * extra[0] of 1 excludes male characters and 2 excludes female ones. extra[1] is a minimum
     * level: a value of 30 rejects a level 29 player.
     */
    public final boolean canEquip(int category, int index) {
        System.out.println("canEquip:" + category + "," + index);

        int slot;
        if (category == 1) {
            slot = findBagIndex(1, index);
        } else {
            slot = index;
        }
        if (slot == -1) {
            return false;
        }
        ItemRecord def;
        if ((def = this.game.getItemInfo(this.items[slot].itemId)).extra[0] > 0) {
            if (def.extra[0] == 1 && !this.female) {
                return false;
            }
            if (def.extra[0] == 2 && this.female) {
                return false;
            }
        }
        if ((def.extra[1] > 0) && (this.level < def.extra[1])) {
            return false;
        }
        return true;
    }

    /**
     * Tier 0 returns index unchanged. Otherwise index counts only entries of that tier. Example:
     * bag tiers 1, 2, 1 and findBagIndex(1, 1) give bag index 2. Returns -1 when there are too
     * few.
     */
    public final int findBagIndex(int tier, int index) {
        int count = 0;
        if (tier == 0) {
            return index;
        }
        for (int i = 0; i < this.itemCount; i++) {
            ItemRecord def;

            if (ItemRecord.tierOf((def = this.game.getItemInfo(this.items[i].itemId)).category) == tier) {
                if (count == index) {
                    return i;
                }
                count++;
            }
        }
        return -1;
    }

    public final int getItemIdAt(int tier, int index) {
        int slot = findBagIndex(tier, index);
        return this.items[slot].itemId;
    }

    public final int getBagItemId(int slot) {
        return this.items[slot].itemId;
    }

    /**
     * Takes the stat of the first base attribute equal to attr, then applies only the first
     * matching affix. Example: base 50 with an attr 1 affix of 3 gives 50 + 50 * 3 / 10 = 65.
     */
    public final int getItemAttrValue(int slot, int attr) {
        int value = 0;
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);

        // Check base attributes
        for (int i = 0; i < 4; i++) {
            if (def.attributes[i] == attr) {
                value = def.stats[i];
                break;
            }
        }
        // Check affixes — percent-type attrs (1,2) scale: val += val * affixVal / 10
        // Non-percent attrs (all others): val += affixVal once
        for (int i = 0; i < 2; i++) {
            if (attr != this.items[slot].affixTypes[i]) continue;
            if (attr == 1 || attr == 2) {
                value += value * this.items[slot].affixValues[i] / 10;
            } else {
                value += this.items[slot].affixValues[i];
            }
            break;
        }
        return value;
    }

    /**
     * tier 0 or below takes index as a bag index; a positive tier converts it with findBagIndex
     * first.
     */
    public final int getItemType(int tier, int index) {
        int slot;
        if (tier > 0) {
            slot = findBagIndex(tier, index);
        } else {
            slot = index;
        }
        return ItemRecord.tierOf(this.game.getItemInfo(this.items[slot].itemId).category);
    }

    /**
     * Gives the same result as countItemsByType: tier 0 returns the whole bag count.
     */
    public final int countItemsOfType(int tier) {
        int count = 0;
        if (tier == 0) {
            return this.itemCount;
        }
        for (int i = 0; i < this.itemCount; i++) {
            if (ItemRecord.tierOf(this.game.getItemInfo(this.items[i].itemId).category) == tier) {
                count++;
            }
        }
        return count;
    }

    public final int getItemAmount(int tier, int index) {
        int slot;
        if (tier > 0) {
            slot = findBagIndex(tier, index);
        } else {
            slot = index;
        }
        return this.items[slot].count;
    }

    public final int getBagItemAmount(int slot) {
        return this.items[slot].count;
    }

    public final boolean isBagItemBound(int slot) {
        return this.items[slot].bound;
    }

    public final boolean isItemBound(int tier, int index) {
        int slot = findBagIndex(tier, index);
        return this.items[slot].bound;
    }

    // Look up the item in the given equip slot
    public final int getEquipItemIdBySlot(int slot) {
        // equipSlots[slot] must be 0 or more; an empty position holds -1.
        return this.items[this.equipSlots[slot]].itemId;
    }

    // Bind a bag item to its equip slot
    public final void equipBagItem(int tier, int index) {
        // clearEquipSlot unbinds whatever occupies the equip position for this item's category, so
        // one position never keeps two bound items. Bonuses are then recalculated, categories
        // below 6 (weapons) call game.closeLeader, and operation 3 is requested with the bag
        // index.
        int slot = findBagIndex(tier, index);
        clearEquipSlot(slot);
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);
        int equipSlot = getEquipSlotOf(def.category);
        this.equipSlots[equipSlot] = (byte) slot;
        this.items[slot].bound = true;
        recalcEquipBonus();
        if (def.category < 6) {
            this.game.closeLeader();
        }
        this.game.controller.reqItemOperation(3, slot, 0);
    }

    public final int countItemsByType(int tier) {
        int count = 0;
        if (tier == 0) {
            return this.itemCount;
        }
        for (int i = 0; i < this.itemCount; i++) {
            if (ItemRecord.tierOf(this.game.getItemInfo(this.items[i].itemId).category) == tier) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tier 1 items count bound-free entries, one each; other items add up stack counts across all
     * stacks. Example: stacks of 20 and 7 give 27.
     */
    public final int countItemById(int itemId) {
        int count = 0;
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].itemId == itemId) {
                if (ItemRecord.tierOf(this.game.getItemInfo(itemId).category) == 1) {
                    // Only count if not already equipped
                    if (!this.items[i].bound) {
                        count++;
                    }
                } else {
                    // Otherwise count total stack quantity
                    count += this.items[i].count;
                }
            }
        }
        return count;
    }

    /**
     * Categories below 6 go to position 2, 6 to 3, 7 to 0, 8 to 5, 9 to 1, 10 to 4, and every
     * other category to 6.
     */
    public final int getEquipSlotOf(int category) {
        if (category < 6) {
            return 2;
        }
        if (category == 6) {
            return 3;
        }
        if (category == 7) {
            return 0;
        }
        if (category == 8) {
            return 5;
        }
        if (category == 9) {
            return 1;
        }
        if (category == 10) {
            return 4;
        }
        return 6;
    }

    /**
     * Maps weapon categories 1-5 to the types 2, 0, 3, 4, 1 used as indexes into skills and hotkey
     * choices; any other category is returned unchanged.
     */
    private int weaponTypeOf(int category) {
        int mapped = category;
        if (category == 1) {
            mapped = 2;
        } else if (mapped == 2) {
            mapped = 0;
        } else if (mapped == 3) {
            mapped = 3;
        } else if (mapped == 4) {
            mapped = 4;
        } else if (mapped == 5) {
            mapped = 1;
        }
        return mapped;
    }

    /**
     * Clears the equip position of this item's category and requests operation 4. equipSlots and
     * bound flags change here, but recalcEquipBonus is not called.
     */
    public final void unequipBagItem(int tier, int index) {
        int slot = findBagIndex(tier, index);
        clearEquipSlot(slot);
        this.game.controller.reqItemOperation(4, slot, 0);
        this.game.closeLeader();
    }

    /**
     * slot is a bag index used only to find the category. The item unbound is the one currently
     * held in that equip position, which may be a different bag entry.
     */
    public final void clearEquipSlot(int slot) {
        int equipSlot = getEquipSlotOf(this.game.getItemInfo(this.items[slot].itemId).category);
        if (this.equipSlots[equipSlot] >= 0) {
            this.items[this.equipSlots[equipSlot]].bound = false;
            this.equipSlots[equipSlot] = -1;
        }
    }

    /**
     * Derives every position from the bound flags. If two bound entries map to one position, the
     * later bag index wins.
     */
    public final void rebuildEquipSlots() {
        for (int i = 0; i < 7; i++) {
            this.equipSlots[i] = -1;
        }
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].bound) {
                int equipSlot = getEquipSlotOf(this.game.getItemInfo(this.items[i].itemId).category);
                this.equipSlots[equipSlot] = (byte) i;
            }
        }
    }

    public final void useBagItemByType(int tier, int index) {
        int slot = findBagIndex(tier, index);
        useRestorativeItem(slot);
    }

    /**
     * Uses integer division. Example: calcMaxBlood 445 gives a limit of 44, so 43 counts as low.
     */
    public final boolean isHpLow() {
        if (this.currentBlood < calcMaxBlood() / 10) {
            return true;
        }
        return false;
    }

    public final boolean isDead() {
        if (this.currentBlood == 0) {
            return true;
        }
        return false;
    }

    /**
     * Computes how many uses would fill the largest gap among energy, blood and inner power,
     * capped at the stack size. Example: an energy effect of 50 and a gap of 120 give (119) / 50 +
     * 1 = 3 uses. No gap means no use.
     */
    public final void useRestorativeItem(int slot) {
        // Parse 3 recovery effect types from item attributes (types 9, 10, 11)
        int[] effects = new int[3];
        for (int i = 0; i < 3; i++) {
            effects[i] = 0;
        }
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);
        for (int i = 0; i < 4; i++) {
            if (def.attributes[i] == 9) {
                effects[0] = def.stats[i];
            } else if (def.attributes[i] == 10) {
                effects[1] = def.stats[i];
            } else if (def.attributes[i] == 11) {
                effects[2] = def.stats[i];
            }
        }
        // For each effect type, calculate uses needed to fill deficit (ceil division), take max
        int hpUses = 0;
        int bloodUses = 0;
        int innerUses = 0;
        if (effects[0] > 0) {
            int gap;
            if ((gap = calcMaxEnergy() - this.currentEnergy) > 0) {
                hpUses = (gap - 1) / effects[0] + 1;
            } else {
                hpUses = 0;
            }
        }
        if (effects[1] > 0) {
            int gap;
            if ((gap = calcMaxBlood() - this.currentBlood) > 0) {
                bloodUses = (gap - 1) / effects[1] + 1;
            } else {
                bloodUses = 0;
            }
        }
        if (effects[2] > 0) {
            int gap;
            if ((gap = this.maxInner - this.currentInner) > 0) {
                innerUses = (gap - 1) / effects[2] + 1;
            } else {
                innerUses = 0;
            }
        }
        if (hpUses < bloodUses) {
            hpUses = bloodUses;
        }
        if (hpUses < innerUses) {
            hpUses = innerUses;
        }
        if (hpUses == 0) {
            return;
        }
        // Capping at count makes the last applyItemEffects call consume the final unit, which
        // removes the slot and ends the loop on a valid index.
        if (hpUses > this.items[slot].count) {
            hpUses = this.items[slot].count;
        }
        for (int i = 0; i < hpUses; i++) {
            applyItemEffects(slot);
        }
    }

    /**
     * The cap is checked after adding, so a negative amount is applied with no floor.
     */
    public final void restoreHp(int amount) {
        this.currentBlood += amount;
        if (this.currentBlood > calcMaxBlood()) {
            this.currentBlood = calcMaxBlood();
        }
    }

    /**
     * Capped at maxInner, the stored maximum, not at calcMaxInner.
     */
    public final void restoreInnerPower(int amount) {
        this.currentInner += amount;
        if (this.currentInner > this.maxInner) {
            this.currentInner = this.maxInner;
        }
    }

    /**
     * Raises currentEnergy, capped at calcMaxEnergy().
     */
    public final void restoreEnergy(int amount) {
        this.currentEnergy += amount;
        if (this.currentEnergy > calcMaxEnergy()) {
            this.currentEnergy = calcMaxEnergy();
        }
    }

    public final void useItemBySlot(int tier, int index) {
        int slot = findBagIndex(tier, index);
        applyItemEffects(slot);
    }

    /**
     * Attribute codes 9, 10 and 11 are the same as setStat codes for currentEnergy, currentBlood and
     * currentInner. One unit is consumed after the effects.
     */
    private void applyItemEffects(int slot) {
        ItemRecord def = this.game.getItemInfo(this.items[slot].itemId);
        for (int i = 0; i < 4; i++) {
            if (def.attributes[i] == 9) {
                this.currentEnergy += def.stats[i];
                if (this.currentEnergy > calcMaxEnergy()) {
                    this.currentEnergy = calcMaxEnergy();
                }
            } else if (def.attributes[i] == 10) {
                System.out.println("useItemByIndex:" + def.stats[i]);
                this.currentBlood += def.stats[i];
                if (this.currentBlood > calcMaxBlood()) {
                    this.currentBlood = calcMaxBlood();
                }
            } else if (def.attributes[i] == 11) {
                this.currentInner += def.stats[i];
                if (this.currentInner > this.maxInner) {
                    this.currentInner = this.maxInner;
                }
            }
        }
        // The request (operation 1, one unit) uses the slot index even when reduceItemCount has
        // just removed that slot.
        reduceItemCount(slot, 1);
        this.game.controller.reqItemOperation(1, slot, 1);
    }

    public final int getLearnedSkillId(int index) {
        return this.skills[index].skillId;
    }

    // Type 11 matches any learned combo skill below type 5, other types match exactly
    public final boolean hasSkillType(int type) {
        if (type == 11) {
            // Skips the eleven base skills and compares column 0 minus 2; type 11 accepts any row
            // whose column 0 is below 7.
            for (int i = 11; i < this.skillCount; i++) {
                if (this.game.wugongTable[this.skills[i].skillId - 1][0] - 2 < 5) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 11; i < this.skillCount; i++) {
            if (this.game.wugongTable[this.skills[i].skillId - 1][0] - 2 == type) {
                return true;
            }
        }
        return false;
    }

    // Fill ids with the learned combo skills of a type (11 = types 0-4), return the count
    public final int getSkillIdsByType(int type, short[] ids) {
        int count = 0;
        if (type != 11) {
            for (int i = 11; i < this.skillCount; i++) {
                if (this.game.wugongTable[this.skills[i].skillId - 1][0] - 2 == type) {
                    ids[count++] = this.skills[i].skillId;
                }
            }
            return count;
        }
        // Type 11 accepts rows whose column 0 minus 2 is 0-4, that is, column 0 from 2 to 6.
        for (int i = 11; i < this.skillCount; i++) {
            if (this.game.wugongTable[this.skills[i].skillId - 1][0] - 2 >= 0 && this.game.wugongTable[this.skills[i].skillId - 1][0] - 2 <= 4) {
                ids[count++] = this.skills[i].skillId;
            }
        }
        return count;
    }

    /**
     * Copies the nonzero values among the first 100 of stateIds, keeping their order.
     */
    public final void loadKnownSpells() {
        this.knownSpellCount = 0;
        for (int i = 0; i < 100; i++) {
            if (this.game.stateIds[i] != 0) {
                this.knownSpells[knownSpellCount++] = this.game.stateIds[i];
            }
        }
    }

    public final int getKnownSpell(int index) {
        return this.knownSpells[index];
    }

    /**
     * index is 1-based, so skill 1 reads skillLevels[0].
     */
    public final int getSkillLevel(int index) {
        return this.skillLevels[index - 1];
    }

    /**
     * Maps attr codes 1-9 to skill numbers 6, 7, 8, 11, 10, 1, 5, 9, 12; any other code gives 1.
     */
    public final int mapAttrToSkillId(int attr) {
        int skillId = 1;
        if (attr == 1) {
            skillId = 6;
        } else if (attr == 2) {
            skillId = 7;
        } else if (attr == 3) {
            skillId = 8;
        } else if (attr == 4) {
            skillId = 11;
        } else if (attr == 5) {
            skillId = 10;
        } else if (attr == 6) {
            skillId = 1;
        } else if (attr == 7) {
            skillId = 5;
        } else if (attr == 8) {
            skillId = 9;
        } else if (attr == 9) {
            skillId = 12;
        }
        return skillId;
    }

    public final int getSkillLevelByAttr(int attr) {
        return getSkillLevel(mapAttrToSkillId(attr));
    }

    public final int getSkillExpByAttr(int attr) {
        return getSkillExp(mapAttrToSkillId(attr));
    }

    public final int getSkillExp(int skill) {
        return this.skillProgress[skill - 1];
    }

    public final void setProgress(int skill, int exp) {
        this.skillProgress[skill - 1] = exp;
    }

    public final void setSkillLevelAndExp(int skill, int level, int exp) {
        this.skillLevels[skill - 1] = (byte) level;
        this.skillProgress[skill - 1] = exp;
    }

    /**
     * Needs (level + 1)^2 * 10 + 100 minus current progress. Example: level 1 with progress 0
     * needs 4 * 10 + 100 = 140.
     */
    public final int getSkillExpNeeded(int skill) {
        return ((this.skillLevels[skill - 1] + 1) * (this.skillLevels[skill - 1] + 1) * 10 + 100) - this.skillProgress[skill - 1];
    }

    /**
     * Gains at most one level per call and carries the surplus into progress. Example: level 1,
     * progress 0 and 150 exp give level 2 with progress 10. At MAX_SKILL_LEVEL the level holds,
     * but progress still becomes the surplus.
     */
    public final void addSkillExp(int skill, int exp) {
        int needed = getSkillExpNeeded(skill);
        if (exp >= needed) {
            if (this.skillLevels[skill - 1] < MAX_SKILL_LEVEL) {
                this.skillLevels[skill - 1]++;
            }
            this.skillProgress[skill - 1] = exp - needed;
        } else {
            this.skillProgress[skill - 1] += exp;
        }
    }

    /**
     * Mode 0 subtracts with no floor; any other mode replaces the value.
     */
    public final void changeStoredCoins(int mode, int amount) {
        if (mode == 0) {
            this.storedCoins -= amount;
        } else {
            this.storedCoins = amount;
        }
    }

    /**
     * Mode 0 subtracts and floors at 0, mode 1 adds, mode 2 sets, and other modes do nothing. Mode
     * 1 keeps money above level^2 * 2000 + 10000 (210000 at level 10) and only posts a notice.
     */
    public final void changeMoney(int mode, int amount) {
        if (mode == 0) {
            this.money -= amount;
            if (this.money < 0) {
                this.money = 0;
            }
        } else if (mode == 1) {
            this.money += amount;
            if (this.money > this.level * this.level * 2000 + 10000) {
                this.game.messageBox.addSystemMessage("所持金钱超过人物的携带金钱上限，请及时处理");
            }
        } else if (mode == 2) {
            this.money = amount;
        }
    }

    /**
     * With no weapon in position 2 the result is 3, the same type that weapon category 3 maps to.
     */
    private int getWeaponType() {
        if (this.equipSlots[2] >= 0) {
            return weaponTypeOf(this.game.getItemInfo(this.items[this.equipSlots[2]].itemId).category);
        }
        return 3;
    }

    public final int getSkillHotkey(int slot) {
        return this.skillHotkeys[slot];
    }

    /**
     * The weapon type indexes the skills array directly, so types 0-4 read the base skills with
     * ids 1-5. Levels of 0 or below count as DEFAULT_SKILL_LEVEL.
     */
    public final int getWeaponSkillLevel() {
        int weaponSkill = getWeaponType();
        byte level;
        if ((level = this.skills[weaponSkill].level) <= 0) {
            level = DEFAULT_SKILL_LEVEL;
        }
        return level;
    }

    public final int getSkillExpOf(int skill) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skill)) != null) {
            return entry.exp;
        }
        return 0;
    }

    /**
     * Column 1 is read as unsigned by adding 256 to negative values. The formula is (L+1)^2 *
     * (L+61) * stat / 2000 + (stat - 35) * 20 * (L+1) minus current exp. Example: an unlearned
     * skill (L 0) with stat 40 gives 2440 / 2000 + 100 = 101.
     */
    public final int getSkillExpRemaining(int skill) {
        SkillSlot entry;
        byte entryLevel;
        int entryExp;
        if ((entry = findSkillEntry(skill)) != null) {
            entryLevel = entry.level;
            entryExp = entry.exp;
        } else {
            entryLevel = 0;
            entryExp = 0;
        }
        int stat;
        if ((stat = this.game.wugongTable[skill - 1][1]) < 0) {
            stat += 256;
        }
        return ((entryLevel + 1) * (entryLevel + 1) * (entryLevel + 1 + 60) * stat / 2000 + (stat - 35) * 20 * (entryLevel + 1)) - entryExp;
    }

    public final int getSkillLevelOf(int skill) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skill)) != null) {
            return entry.level;
        }
        return 0;
    }

    /**
     * Only ids that have a SkillSlot entry are stored; other ids leave the hotkey unchanged.
     */
    public final void setSkillHotkey(int slot, int skillId) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skillId)) == null) {
            return;
        }
        this.skillHotkeys[slot] = (byte) skillId;
    }

    /**
     * Updates an existing entry or appends a new one. Once 44 entries exist a new skill is dropped
     * without notice.
     */
    public final void setSkill(int skill, int level, int exp) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skill)) != null) {
            entry.level = (byte) level;
            entry.exp = exp;
        } else if (this.skillCount < 44) {
            this.skills[this.skillCount] = new SkillSlot();
            this.skills[this.skillCount].skillId = (byte) skill;
            this.skills[this.skillCount].level = (byte) level;
            this.skills[this.skillCount].exp = exp;
            this.skillCount++;
        }
    }

    public final int getDefaultSkillLevel() {
        byte skillLevel;
        // Relies on findSkillEntry finding the active skill: default ids 1-5 come from initSkills,
        // and setSkillHotkey only stores ids that have an entry.
        if ((skillLevel = findSkillEntry(getActiveSkillId()).level) <= 0) {
            skillLevel = DEFAULT_SKILL_LEVEL;
        }
        return skillLevel;
    }

    public final void recalcPower() {
        recalcBattleSpeed();
    }

    /**
     * Agility plus a quarter of skill 7's level plus the scaled factor term, plus
     * GameUtil.randomInt(11) - 5. Example: agility 20, both levels 1 and factor 10 give (1 + 1) /
     * 4 = 0, so 20 plus the random term. Only an exact 0 becomes 1.
     */
    private void recalcBattleSpeed() {
        int base = getAgility();

        byte baseLevel = this.skills[6].level;
        short factor;
        int slotItem;
        byte level;
        if ((slotItem = getSkillHotkey(5)) == 0) {
            level = baseLevel;
            factor = this.game.wugongTable[6][2];
        } else {
            level = findSkillEntry(slotItem).level;
            factor = this.game.wugongTable[slotItem - 1][2];
        }
        int result;
        if ((result = (base + (baseLevel + level * factor / 10) / 4) + (GameUtil.randomInt(11) - 5)) == 0) {
            result = 1;
        }
        this.battleSpeed = result;
    }

    // Skill id bound to the hotkey of the current weapon type, or that type's default skill
    public final int getActiveSkillId() {
        // Weapon types 0-4 read hotkeys 1, 4, 2, 0, 3 and fall back to skills 1-5 in that order.
        // Any other type returns 0.
        byte id = 0;

        switch (getWeaponType()) {
            case 0:
                if (this.skillHotkeys[1] == 0) {
                    id = 1;
                } else {
                    id = this.skillHotkeys[1];
                }
                break;
            case 1:
                if (this.skillHotkeys[4] == 0) {
                    id = 2;
                } else {
                    id = this.skillHotkeys[4];
                }
                break;
            case 2:
                if (this.skillHotkeys[2] == 0) {
                    id = 3;
                } else {
                    id = this.skillHotkeys[2];
                }
                break;
            case 3:
                if (this.skillHotkeys[0] == 0) {
                    id = 4;
                } else {
                    id = this.skillHotkeys[0];
                }
                break;
            case 4:
                if (this.skillHotkeys[3] == 0) {
                    id = 5;
                } else {
                    id = this.skillHotkeys[3];
                }
                break;
        }
        return id;
    }

    /**
     * Uses skill 6 (skills[5]) with its column-2 factor unless hotkey 6 is set. Results of 0 or
     * less become 1. Example with every skill level at 1 and factors f and g: 4 + (4f + 4g) / 10 +
     * level + getStrength().
     */
    public final int calcHitRate() {
        int weaponSkill = getWeaponSkillLevel();
        int defaultSkill = getDefaultSkillLevel();
        // The active skill contributes column 16 of its row, while the second term uses column 2.
        short activeSkillFactor = this.game.wugongTable[getActiveSkillId() - 1][16];
        int baseHit = getStrength();

        int slotItem;
        byte secondLevel;
        short secondFactor;
        if ((slotItem = getSkillHotkey(6)) == 0) {
            secondLevel = this.skills[5].level;
            secondFactor = this.game.wugongTable[5][2];
        } else {
            secondLevel = findSkillEntry(slotItem).level;
            secondFactor = this.game.wugongTable[slotItem - 1][2];
        }
        byte playerLevel = this.level;
        int result;
        if ((result = weaponSkill + 3 + ((defaultSkill + 3) * activeSkillFactor + (secondLevel + 3) * secondFactor) / 10 + playerLevel + baseHit) <= 0) {
            result = 1;
        }
        System.out.println("getmingzhong");
        return result;
    }

    /**
     * Adds fortune, agility, skills[7]'s level, the level of skill 6 or hotkey 6 times column 16
     * over 10, and player level. Example: both attributes 20, levels 1 and factor 10 give 20 + 20
     * + 1 + 1 + 1 = 43. Results of 0 or less become 1.
     */
    public final int calcDodgeRate() {
        int fortune = getFortune();
        int speedValue = getAgility();
        byte dodgeLevel = this.skills[7].level;

        int slotItem;
        byte baseSkillLevel;
        short skillFactor;
        if ((slotItem = getSkillHotkey(6)) == 0) {
            baseSkillLevel = this.skills[5].level;
            skillFactor = this.game.wugongTable[5][16];
        } else {
            baseSkillLevel = findSkillEntry(slotItem).level;
            skillFactor = this.game.wugongTable[slotItem - 1][16];
        }
        byte playerLevel = this.level;
        int result;
        if ((result = fortune + speedValue + dodgeLevel + baseSkillLevel * skillFactor / 10 + playerLevel) <= 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Linear search by id over live entries; returns null when the skill is not learned.
     */
    private SkillSlot findSkillEntry(int skillId) {
        for (int i = 0; i < this.skillCount; i++) {
            if (this.skills[i].skillId == skillId) {
                return this.skills[i];
            }
        }
        return null;
    }

    /**
     * Starts from entry 0, scans the rest, skips id 11 and keeps the earlier entry on ties.
     * Returns a skill id, not an index.
     */
    private int getStrongestSkill() {
        int best = 0;
        for (int i = 1; i < this.skillCount; i++) {
            if ((this.skills[i].skillId != 11) && (this.skills[best].level < this.skills[i].level)) {
                best = i;
            }
        }
        return this.skills[best].skillId;
    }

    /**
     * (w + 3)^3 * 10, where w is the weapon skill level. Example: w 1 gives 640.
     */
    public final int calcMaxStamina() {
        int weaponSkill = getWeaponSkillLevel();

        return (weaponSkill + 3) * (weaponSkill + 3) * (weaponSkill + 3) * 10;
    }

    /**
     * Example: weapon skill 1, skills[5] at level 1, no attack bonus and player level 1 give (200
     * + 2 + 1) * (10 + 0 + 1) = 2233.
     */
    public final int calcMaxQiPower() {
        return (200 + getWeaponSkillLevel() * 2 + this.skills[5].level) * (10 + getAttackBonus() + getLevelBonus());
    }

    /**
     * The cube of (default skill level + 3) is scaled by column 2 of the hotkeyed skill for the
     * weapon type; with no hotkey that part is 0. calcMaxStamina is then added. Example: level 1
     * and factor 10 give 64 * 10 + 640 = 1280.
     */
    public final int calcAttackDamage() {
        int damage = 0;
        int weaponType = getWeaponType();
        int defaultLevel;
        int baseValue = ((defaultLevel = getDefaultSkillLevel()) + 3) * (defaultLevel + 3) * (defaultLevel + 3);
        switch (weaponType) {
            case 0:
                if (this.skillHotkeys[1] != 0) {
                    damage = baseValue * this.game.wugongTable[this.skillHotkeys[1] - 1][2];
                }
                break;
            case 1:
                if (this.skillHotkeys[4] != 0) {
                    damage = baseValue * this.game.wugongTable[this.skillHotkeys[4] - 1][2];
                }
                break;
            case 2:
                if (this.skillHotkeys[2] != 0) {
                    damage = baseValue * this.game.wugongTable[this.skillHotkeys[2] - 1][2];
                }
                break;
            case 3:
                if (this.skillHotkeys[0] != 0) {
                    damage = baseValue * this.game.wugongTable[this.skillHotkeys[0] - 1][2];
                }
                break;
            case 4:
                if (this.skillHotkeys[3] != 0) {
                    damage = baseValue * this.game.wugongTable[this.skillHotkeys[3] - 1][2];
                }
                break;
        }
        return damage + calcMaxStamina();
    }

    public final int calcDefense() {
        int weaponSkill = getWeaponSkillLevel();

        // Uses the row numbered by weapon type (0-4), not by skill id. Example: weapon skill 1 and
        // column 3 of 5 give 16 * 5 = 80, plus a similar term for the skill on hotkey 11.
        int defenseValue = (weaponSkill + 3) * (weaponSkill + 3) * this.game.wugongTable[getWeaponType()][3];
        if (this.skillHotkeys[11] > 0) {
            int hotLevel = getSkillLevelOf(this.skillHotkeys[11]);
            defenseValue += (hotLevel + 3) * (hotLevel + 3) * this.game.wugongTable[this.skillHotkeys[11] - 1][3];
        }
        return defenseValue;
    }

    /**
     * Same shape as calcMaxQiPower, but uses skills[7] and the defense bonus. It is computed on
     * demand and does not update maxInner.
     */
    public final int calcMaxInner() {
        return (200 + this.skills[7].level * 2 + this.skills[5].level) * (10 + getDefenseBonus() + getLevelBonus());
    }

    /**
     * attributeBonus is indexed by attribute code - 1. Codes 3-8 feed these getters, and 1 and 2
     * feed getAttackBonus and getDefenseBonus.
     */
    public final int getStrength() {
        return this.baseStrength + this.attributeBonus[2];
    }

    public final int getAptitude() {
        return this.baseAptitude + this.attributeBonus[3];
    }

    public final int getFortune() {
        return this.baseFortune + this.attributeBonus[4];
    }

    public final int getAgility() {
        return this.baseAgility + this.attributeBonus[5];
    }

    public final int getComposure() {
        return this.baseComposure + this.attributeBonus[6];
    }

    public final int getConstitution() {
        return this.baseConstitution + this.attributeBonus[7];
    }

    /**
     * Returns 0 when no weapon is equipped.
     */
    public final int getEquippedWeaponId() {
        if (this.equipSlots[2] >= 0) {
            return this.items[this.equipSlots[2]].itemId;
        }
        return 0;
    }

    public final int getAttackBonus() {
        return this.attributeBonus[0];
    }

    public final int getDefenseBonus() {
        return this.attributeBonus[1];
    }

    // Tiered bonus: lv<30: +1/lv, 30-59: +2/lv, 60+: +3/lv
    private int getLevelBonus() {
        // Example: level 45 gives 15 * 2 + 30 = 60, and level 70 gives 10 * 3 + 90 = 120.
        int bonus;
        if (this.level < 30) {
            bonus = this.level;
        } else if (this.level < 60) {
            bonus = (this.level - 30) * 2 + 30;
        } else {
            bonus = (this.level - 60) * 3 + 90;
        }
        return bonus;
    }

    /**
     * Example: level 1 needs 1920, and level 2 needs 4680 - 1920 = 2760. Level 80, the last, has no
     * next level: it needs one more than it has, so the bar stays full.
     */
    public final int getExpForNextLevel() {
        if (this.level == 1) {
            return expTable[0];
        }
        if (this.level > expTable.length) {
            return getExpLeftInLevel() + 1;
        }
        return expTable[this.level - 1] - expTable[this.level - 2];
    }

    /**
     * Returns the exp earned since the current level's threshold. Example: level 2 with totalExp
     * 3000 gives 3000 - 1920 = 1080.
     */
    public final int getExpLeftInLevel() {
        if (this.level == 1) {
            return this.totalExp;
        }
        return this.totalExp - expTable[this.level - 2];
    }

    /**
     * Example: 1920 is not below expTable[0] but is below 4680, so the result is 2. A negative exp
     * gives 1.
     */
    private int getLevelForExp(int exp) {
        for (int i = 0; i < expTable.length; i++) {
            if (exp < expTable[i]) {
                return i + 1;
            }
        }
        return 80;
    }

    /**
     * Reads the value setStat writes under the same code; unhandled codes read 0.
     */
    public final int getStat(int stat) {
        switch (stat) {
            case 9:
                return this.currentEnergy;
            case 10:
                return this.currentBlood;
            case 11:
                return this.currentInner;
            case 12:
                return this.bagCapacity;
            case 13:
                return this.bonusHp;
            case 14:
                return this.reputation;
            case 15:
                return this.fame;
            case 16:
                return this.karma;
            case 17:
                return this.honor;
            case 20:
                return this.baseStrength;
            case 21:
                return this.baseAptitude;
            case 22:
                return this.baseFortune;
            case 23:
                return this.baseAgility;
            case 24:
                return this.baseComposure;
            case 25:
                return this.baseConstitution;
        }
        // Codes 30-41 read skillLevels[0] to skillLevels[11].
        if (stat >= 30 && stat <= 41) {
            return this.skillLevels[stat - 30];
        }
        return 0;
    }

    /**
     * Every call sends reqUpdateAttribute, including unlisted codes, which change nothing locally.
     * Values are not capped here, and codes 30-41 are narrowed to a byte.
     */
    public final void setStat(int stat, int value) {
        switch (stat) {
            case 9:
                this.currentEnergy = value;
                break;
            case 10:
                this.currentBlood = value;
                break;
            case 11:
                this.currentInner = value;
                break;
            case 12:
                this.bagCapacity = value;
                break;
            case 13:
                this.bonusHp = value;
                break;
            case 14:
                this.reputation = value;
                break;
            case 15:
                this.fame = value;
                break;
            case 16:
                this.karma = value;
                break;
            case 17:
                this.honor = value;
                break;
            case 20:
                this.baseStrength = value;
                break;
            case 21:
                this.baseAptitude = value;
                break;
            case 22:
                this.baseFortune = value;
                break;
            case 23:
                this.baseAgility = value;
                break;
            case 24:
                this.baseComposure = value;
                break;
            case 25:
                this.baseConstitution = value;
                break;
            case 30:
                this.skillLevels[0] = (byte) value;
                break;
            case 31:
                this.skillLevels[1] = (byte) value;
                break;
            case 32:
                this.skillLevels[2] = (byte) value;
                break;
            case 33:
                this.skillLevels[3] = (byte) value;
                break;
            case 34:
                this.skillLevels[4] = (byte) value;
                break;
            case 35:
                this.skillLevels[5] = (byte) value;
                break;
            case 36:
                this.skillLevels[6] = (byte) value;
                break;
            case 37:
                this.skillLevels[7] = (byte) value;
                break;
            case 38:
                this.skillLevels[8] = (byte) value;
                break;
            case 39:
                this.skillLevels[9] = (byte) value;
                break;
            case 40:
                this.skillLevels[10] = (byte) value;
                break;
            case 41:
                this.skillLevels[11] = (byte) value;
        }
        this.game.controller.reqUpdateAttribute(stat, value);
    }

    /**
     * attr is 1-based (1-8) and reads the same array that getAttackBonus and the attribute getters
     * read.
     */
    public final int getAttrBonus(int attr) {
        return this.attributeBonus[attr - 1];
    }

    /**
     * Zeroes all eight bonuses and then sums every equipped item. equipSlots must already be
     * current, which is why refreshEquipment rebuilds it first.
     */
    public final void recalcEquipBonus() {
        short primaryBonus = 0;
        short secondaryBonus = 0;
        for (int i = 0; i < 8; i++) {
            this.attributeBonus[i] = 0;
        }
        for (int i = 0; i < 7; i++) {
            if (this.equipSlots[i] >= 0) {
                ItemRecord def = this.game.getItemInfo(this.items[this.equipSlots[i]].itemId);
                primaryBonus = 0;
                secondaryBonus = 0;
                for (int j = 0; j < 4; j++) {
                    if (def.attributes[j] == 1) {
                        primaryBonus = def.stats[j];
                    }
                    if (def.attributes[j] == 2) {
                        secondaryBonus = def.stats[j];
                    }
                    // Every positive attribute code adds its stat at index code - 1, including
                    // codes 1 and 2, which were also saved above for affix scaling.
                    if (def.attributes[j] > 0) {
                        this.attributeBonus[def.attributes[j] - 1] += def.stats[j];
                    }
                }
                for (int j = 0; j < 2; j++) {
                    if (this.items[this.equipSlots[i]].affixTypes[j] > 0) {
                        // Types 1 and 2 scale their base value (primaryBonus / secondaryBonus) in tenths;
                        // other types add the affix value once
                        if (this.items[this.equipSlots[i]].affixTypes[j] == 1) {
                            // Example: an item with base attribute 1 worth 40 and an affix of type
                            // 1 value 5 adds 40 from the base and 40 * 5 / 10 = 20 from the affix.
                            this.attributeBonus[this.items[this.equipSlots[i]].affixTypes[j] - 1] += primaryBonus * this.items[this.equipSlots[i]].affixValues[j] / 10;
                        } else if (this.items[this.equipSlots[i]].affixTypes[j] == 2) {
                            this.attributeBonus[this.items[this.equipSlots[i]].affixTypes[j] - 1] += secondaryBonus * this.items[this.equipSlots[i]].affixValues[j] / 10;
                        } else {
                            this.attributeBonus[this.items[this.equipSlots[i]].affixTypes[j] - 1] += this.items[this.equipSlots[i]].affixValues[j];
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: the reset defaults of constitution 28 and aptitude 20 with no bonuses give 200 + 64
     * + 0 = 264.
     */
    public final int calcMaxEnergy() {
        return (200 + (getConstitution() - 20) * 8) + (getAptitude() - 20) * 10;
    }

    /**
     * Depends on maxInner rather than currentInner. Example: maxInner 5 and constitution 28 give
     * 200 + 40 + 96 = 336.
     */
    public final int calcMaxBlood() {
        return (200 + this.maxInner * 8) + (getConstitution() - 20) * 12;
    }

    /**
     * The order matters: bonuses are computed from the equipSlots indexes that the rebuild has
     * just derived.
     */
    public final void refreshEquipment() {
        rebuildEquipSlots();
        recalcEquipBonus();
    }

    /**
     * Returns 0 when no hotkey is set. weaponClass takes column 1 of the first flashTable row whose
     * column 0 equals the range, and stays unchanged when none match.
     */
    public final int getWeaponRange() {
        short range = 0;

        switch (getWeaponType()) {
            case 0:
                if (this.skillHotkeys[1] != 0) {
                    range = this.game.wugongTable[this.skillHotkeys[1] - 1][18];
                }
                break;
            case 1:
                if (this.skillHotkeys[4] != 0) {
                    range = this.game.wugongTable[this.skillHotkeys[4] - 1][18];
                }
                break;
            case 2:
                if (this.skillHotkeys[2] != 0) {
                    range = this.game.wugongTable[this.skillHotkeys[2] - 1][18];
                }
                break;
            case 3:
                if (this.skillHotkeys[0] != 0) {
                    range = this.game.wugongTable[this.skillHotkeys[0] - 1][18];
                }
                break;
            case 4:
                if (this.skillHotkeys[3] != 0) {
                    range = this.game.wugongTable[this.skillHotkeys[3] - 1][18];
                }
                break;
        }
        for (int i = 0; i < this.game.flashTable.length; i++) {
            if (this.game.flashTable[i][0] == range) {
                this.weaponClass = this.game.flashTable[i][1];
                break;
            }
        }
        return range;
    }

    /**
     * The recorded directions are not erased; they are overwritten as new steps arrive.
     */
    public final void clearSteps() {
        this.stepCount = 0;
    }

    /**
     * value is narrowed to a byte, which is why MAX_STORED_COUNT is 127.
     */
    public final void setStorageCapacity(int value) {
        this.storageCapacity = (byte) value;
    }

    // Wear down equipped items after a fight: each hit has a 20% chance to cost one durability point
    public final void applyDurabilityLoss(boolean heavy, int weaponHits, int armorHits) {
        // slotList holds the equip positions (not bag indexes) still able to take hits, and
        // slotHits counts pending hits per position.
        byte[] slotList = new byte[7];
        byte[] slotHits = new byte[7];
        int slotCount = 0;
        int brokenFlag = 0;
        int warnFlag = 0;

        // Collect occupied non-weapon slots
        for (int i = 0; i < 7; i++) {
            if (i != 2) { // slot 2 = weapon
                if (this.equipSlots[i] >= 0) {
                    slotList[slotCount++] = (byte) i;
                }
                slotHits[i] = 0;
            }
        }
        int weaponLost = 0;

        // Weapon durability (20% per hit)
        byte weaponIndex = this.equipSlots[2];
        // Each hit removes one unit at once. Breaking removes the bag entry, frees the position
        // and stops further weapon rolls.
        if (this.equipSlots[2] >= 0) {
            for (int i = 0; i < weaponHits; i++) {
                if (GameUtil.randomInt(100) < 20) {
                    weaponLost++;
                    this.items[this.equipSlots[2]].count--;
                    if (this.items[this.equipSlots[2]].count == 0) {
                        removeBagSlot(this.equipSlots[2]);
                        this.equipSlots[2] = -1;
                        brokenFlag = 1;
                        break;
                    }
                }
            }
        }
        if (weaponLost > 0) {
            // Reported with the weapon's index from before any removal and the total units lost.
            this.game.controller.reqItemOperation(1, weaponIndex, weaponLost);
        }

        // Armor durability (20% per hit, on a random occupied slot)
        for (int i = 0; i < armorHits && slotCount != 0; i++) {
            if (GameUtil.randomInt(100) < 20) {
                // A position drops out of slotList once its pending hits equal its count, so later
                // picks go only to items that can still lose a unit.
                int pick = GameUtil.randomInt(10) % slotCount;
                byte chosen = slotList[pick];
                slotHits[chosen]++;
                if (this.items[this.equipSlots[chosen]].count == slotHits[chosen]) {
                    for (int k = pick; k < slotCount - 1; k++) {
                        slotList[k] = slotList[k + 1];
                    }
                    slotCount--;
                }
            }
        }

        // equipSlots is re-read on every pass because removeBagSlot rebuilds it and shifts bag
        // indexes.
        for (int i = 0; i < 7; i++) {
            if (slotHits[i] > 0) {
                this.game.controller.reqItemOperation(1, this.equipSlots[i], slotHits[i]);
                this.items[this.equipSlots[i]].count -= slotHits[i];
                if (this.items[this.equipSlots[i]].count == 0) {
                    removeBagSlot(this.equipSlots[i]);
                    this.equipSlots[i] = -1;
                }
            }
        }
        // heavy takes 5 from every remaining equipped item, the weapon included, and removes any
        // that reach 0 or below.
        if (heavy) {
            for (int i = 0; i < 7; i++) {
                if (this.equipSlots[i] >= 0) {
                    this.items[this.equipSlots[i]].count -= 5;
                    if (this.items[this.equipSlots[i]].count <= 0) {
                        removeBagSlot(this.equipSlots[i]);
                        this.equipSlots[i] = -1;
                    }
                }
            }
        }

        for (int i = 0; i < 7; i++) {
            if (this.equipSlots[i] >= 0 && this.items[this.equipSlots[i]].count < 10) {
                warnFlag = 1;
                break;
            }
        }
        // The broken notice comes only from a weapon break; otherwise any equipped count below 10
        // gives the warning notice.
        if (brokenFlag != 0) {
            this.game.messageBox.addSystemMessage("装备已损坏");
        } else if (warnFlag != 0) {
            this.game.messageBox.addSystemMessage("装备即将损坏");
        }
    }

    // Set EXP and derive the level from it
    public final void setExp(int exp) {
        // Derives the level without a level-up notice and leaves expPoints unchanged.
        this.totalExp = exp;
        this.level = (byte) getLevelForExp(exp);
    }

    /**
     * Uses getSkillExpRemaining as the threshold. Example: a need of 101 and a gain of 150 raise
     * the skill one level with 49 exp left over. An unlearned skill is created at level 1 by
     * incrementSkill before its exp is set.
     */
    public final void addSkillExpWithLevelUp(int skill, int exp) {
        int needed = getSkillExpRemaining(skill);
        System.out.println("addWgExp:id=" + skill + " exp=" + exp + " need=" + needed);

        if (exp >= needed) {
            incrementSkill(skill);
            findSkillEntry(skill).exp = exp - needed;
        } else {
            SkillSlot entry = findSkillEntry(skill);
            entry.exp = entry.exp + exp;
        }
    }

    /**
     * Sends code 14, the code getStat and setStat use for reputation.
     */
    public final void addReputation(int amount) {
        this.reputation = this.reputation + amount;
        this.game.controller.reqUpdateAttribute(14, this.reputation);
    }

    // Add exp and level up when a threshold is crossed
    public final void addExp(int amount) {
        // expPoints and totalExp both grow, and the notice appears only when the derived level
        // differs. Example: 1900 + 100 gives 2000 and level 2.
        this.expPoints += amount;
        this.totalExp += amount;
        int newLevel;
        if (this.level != (newLevel = getLevelForExp(this.totalExp))) {
            this.game.messageBox.addSystemMessage("恭喜您,你升级了");
        }
        this.level = (byte) newLevel;
    }

    public final void loseExp(int amount) {
        this.expPoints -= amount;
    }

    /**
     * Raising goes through addExp, so totalExp and level rise by the same difference. Example:
     * 1000 to 1500 adds 500 to both. Lowering sets expPoints only.
     */
    public final void setExpPoints(int value) {
        if (value > this.expPoints) {
            addExp(value - this.expPoints);
        } else {
            this.expPoints = value;
        }
    }

    /**
     * Players at level 5 or below lose nothing. Above that, one item 1128 is consumed instead of
     * losses when present; otherwise a tenth of expPoints and money is taken (1234 loses 123).
     * Energy, blood and inner power are refilled at the end in every case.
     */
    public final void onDeath() {
        int expLoss = 0;
        int goldLoss = 0;
        if (this.level > 5) {
            if (findItemIndex(1128) >= 0) {
                removeItemById(1128, 1);
            } else {
                if (this.expPoints > 0) {
                    expLoss = this.expPoints / 10;
                    this.expPoints = this.expPoints - expLoss;
                }
                if (this.money > 0) {
                    goldLoss = this.money / 10;
                    this.money = this.money - goldLoss;
                }
                this.game.messageBox.addSystemMessage("死亡损失" + expLoss + "武学经验、" + goldLoss + "金钱");
            }
        } else {
            this.game.messageBox.addSystemMessage("5级以下为新手保护期，死亡无损失");
        }
        restoreAllToMax();
    }

    /**
     * protectedMode decides whether fame drops by 100 or by 10, floored at 0.
     */
    public final void onFlee() {
        if (this.protectedMode) {
            this.fame -= 100;
            if (this.fame < 0) {
                this.fame = 0;
            }
            this.game.messageBox.addSystemMessage("逃跑减少声望100");
        } else {
            this.fame -= 10;
            if (this.fame < 0) {
                this.fame = 0;
            }
            this.game.messageBox.addSystemMessage("逃跑减少声望10");
        }
    }

    /**
     * Without item 1128 the penalty is level * 1000 in protectedMode and level * 500 otherwise
     * (10000 at level 20). When expPoints cannot cover it, the strongest skill loses a level
     * instead and expPoints is untouched.
     */
    public final void onKilledBy() {
        if (findItemIndex(1128) >= 0) {
            removeItemById(1128, 1);
            String message = "被" + this.killerName + "杀死，在替身护符的庇护下逃过一劫";
            this.game.messageBox.addSystemMessage(message);
        } else {
            int penalty;
            if (this.protectedMode) {
                penalty = this.level * 1000;
            } else {
                penalty = this.level * 500;
            }
            if (this.expPoints >= penalty) {
                this.expPoints -= penalty;
                String message = "被" + this.killerName + "杀死，死亡损失经验" + penalty;
                this.game.messageBox.addSystemMessage(message);
            } else {
                int skillIndex = getStrongestSkill();
                decrementSkill(skillIndex);
                String message = "被" + this.killerName + "杀死，经验不足" + GameStrings.skillNames[skillIndex - 1] + "等级下降";
                this.game.messageBox.addSystemMessage(message);
            }
        }
        restoreAllToMax();
    }

    /**
     * Never lowers a level below DEFAULT_SKILL_LEVEL, but clears the skill's exp in every case.
     */
    private void decrementSkill(int skill) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skill)).level > DEFAULT_SKILL_LEVEL) {
            entry.level--;
        }
        entry.exp = 0;
    }

    /**
     * An unlearned skill is added at level 1. Skills 4, 6, 7, 8 and 11 raise one base attribute at
     * each level divisible by 10; for example skill 7 going from 9 to 10 adds 1 agility. Skill 6
     * also adds 5 maxInner on every level.
     */
    private void incrementSkill(int skill) {
        SkillSlot entry;
        if ((entry = findSkillEntry(skill)) == null) {
            setSkill(skill, DEFAULT_SKILL_LEVEL, 0);
            return;
        }
        entry.level++;
        if (skill == 4) {
            if (entry.level % 10 == 0) {
                this.baseStrength++;
            }
        } else if (skill == 6) {
            if (entry.level % 10 == 0) {
                this.baseConstitution++;
            }
            this.maxInner += 5;
        } else if (skill == 7) {
            if (entry.level % 10 == 0) {
                this.baseAgility++;
            }
        } else if (skill == 8) {
            if (entry.level % 10 == 0) {
                this.baseComposure++;
            }
        } else if (skill == 11) {
            if (entry.level % 10 == 0) {
                this.baseAptitude++;
            }
        }
    }

    private void restoreAllToMax() {
        this.currentEnergy = calcMaxEnergy();
        this.currentBlood = calcMaxBlood();
        this.currentInner = this.maxInner;
    }

    /**
     * Refills locally first, then sends sendRecover with 0; resetForRespawn sends 1.
     */
    public final void restoreAndSave() {
        restoreAllToMax();
        this.game.controller.sendRecover(0);
    }

    /**
     * Only currentEnergy is refilled, and 100 money is charged, floored at 0.
     */
    public final void resetForRespawn() {
        this.currentEnergy = calcMaxEnergy();
        this.game.controller.sendRecover(1);
        changeMoney(0, 100);
    }

    // Requests the guild name once; returns null until it has arrived
    public final String getGuildName() {
        // Nothing in this class clears guildName or guildNameRequested, so at most one query is
        // sent per player object.
        if (this.guildName == null) {
            if (!this.guildNameRequested) {
                this.game.controller.reqQueryBangpai(this.guildId, false);
                this.guildNameRequested = true;
            }
            return null;
        }
        return this.guildName;
    }

    public final int getBagAffixType(int slot, int index) {
        return this.items[slot].affixTypes[index];
    }

    public final int getBagAffixValue(int slot, int index) {
        return this.items[slot].affixValues[index];
    }

    /**
     * The material's first attribute code picks the target's affix: below 3 sets affix 0,
     * otherwise affix 1; the type is overwritten and the value rises by 1. Money drops by the
     * material's count times 1000, the material entry is removed, and reqCompose is sent with both
     * indexes.
     */
    public final void upgradeAffix(int target, int material) {
        ItemRecord def;
        if ((def = this.game.getItemInfo(this.items[material].itemId)).attributes[0] < 3) {
            this.items[target].affixTypes[0] = def.attributes[0];
            this.items[target].affixValues[0]++;
        } else {
            this.items[target].affixTypes[1] = def.attributes[0];
            this.items[target].affixValues[1]++;
        }
        this.money -= this.items[material].count * 1000;
        removeBagSlot(material);
        this.game.controller.reqCompose(1, target, material, false);
    }

    public final void incrementItemCount(int slot) {
        this.items[slot].count++;
    }

    public final boolean hasInnerPower() {
        if (this.currentInner > 0) {
            return true;
        }
        return false;
    }

    /**
     * Costs 2 plus a fifth of the active skill's level (level 12 costs 4), floored at 0.
     */
    public final void consumeInnerPowerOnAttack() {
        int cost = 2 + findSkillEntry(getActiveSkillId()).level / 5;
        this.currentInner -= cost;
        if (this.currentInner < 0) {
            this.currentInner = 0;
        }
    }

    // Auto-use the recovery stars (items 1133, 1134, 1135) for energy, blood and inner power
    public final void useRecoveryItems() {
        // Each star stack is a pool of points, one unit per point restored. Example: max energy
        // 264, current 200 and a stack of 60000 use 64 units and leave 59936.
        int hpSlot;
        if ((hpSlot = findItemIndex(1133)) >= 0 && this.currentEnergy < calcMaxEnergy()) {
            int amount;
            if ((amount = calcMaxEnergy() - this.currentEnergy) > this.items[hpSlot].count) {
                amount = this.items[hpSlot].count;
            }
            this.game.messageBox.addSystemMessage("使用精力之星回复精力" + amount + "点");
            this.currentEnergy += amount;
            this.items[hpSlot].count -= amount;
            if (this.items[hpSlot].count == 0) {
                this.game.messageBox.addSystemMessage("精力之星消失了");
                removeBagSlot(hpSlot);
            }
        }
        int bloodSlot;
        // Each star is looked up only after the previous one is handled, so a slot removed just
        // before cannot leave a stale index.
        if ((bloodSlot = findItemIndex(1134)) >= 0 && this.currentBlood < calcMaxBlood()) {
            int amount;
            if ((amount = calcMaxBlood() - this.currentBlood) > this.items[bloodSlot].count) {
                amount = this.items[bloodSlot].count;
            }
            this.game.messageBox.addSystemMessage("使用气血之星回复气血" + amount + "点");
            this.currentBlood += amount;
            this.items[bloodSlot].count -= amount;
            if (this.items[bloodSlot].count == 0) {
                this.game.messageBox.addSystemMessage("气血之星消失了");
                removeBagSlot(bloodSlot);
            }
        }
        int innerSlot;
        if ((innerSlot = findItemIndex(1135)) >= 0 && this.currentInner < this.maxInner) {
            int amount;
            if ((amount = this.maxInner - this.currentInner) > this.items[innerSlot].count) {
                amount = this.items[innerSlot].count;
            }
            this.game.messageBox.addSystemMessage("使用内力之星回复内力" + amount + "点");
            this.currentInner += amount;
            this.items[innerSlot].count -= amount;
            if (this.items[innerSlot].count == 0) {
                this.game.messageBox.addSystemMessage("内力之星消失了");
                removeBagSlot(innerSlot);
            }
        }
    }

    /**
     * Energy is floored at 0 before useRecoveryItems runs, so the stars refill from that reduced
     * value.
     */
    public final void penalizeAndRecover(int amount) {
        this.currentEnergy -= amount;
        if (this.currentEnergy < 0) {
            this.currentEnergy = 0;
        }
        useRecoveryItems();
    }

    /**
     * count is the stack size for stackable items and, for equipped items, the value
     * applyDurabilityLoss wears down.
     */
    public static final class BagSlot {
        public short itemId;
        public boolean bound;
        public int count;
        public byte[] affixTypes = new byte[2];
        public byte[] affixValues = new byte[2];

        /**
         * Copies into this slot's own affix arrays rather than sharing the other slot's arrays, so
         * later edits to either slot stay separate.
         */
        public final void copyFrom(BagSlot other) {
            itemId = other.itemId;
            bound = other.bound;
            count = other.count;
            affixTypes[0] = other.affixTypes[0];
            affixValues[0] = other.affixValues[0];
            affixTypes[1] = other.affixTypes[1];
            affixValues[1] = other.affixValues[1];
        }
    }

    /**
     * One learned skill: id, level and the exp toward its next level, as used by findSkillEntry
     * and the skill-based formulas.
     */
    public static final class SkillSlot {
        public short skillId;
        public byte level;
        public int exp;
    }
}
