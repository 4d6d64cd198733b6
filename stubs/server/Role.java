// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One role as the stand-in keeps it: what create role (4) set, and what the client reported
 * since (22, 23, 24, 28, 46, 78, money and goods), returned by enter game (29) and the requests
 * after it. The starting values are the client's own defaults (Player.reset).
 */
final class Role {
    final int id;
    final Account account;
    String name;
    boolean male;
    int month, day, avatar, style;
    int map = GameServer.START_MAP, x = GameServer.START_X, y = GameServer.START_Y;
    int expPoints, totalExp, status, money, savings;
    /** Battle HP (attribute 10); the client's own maximum for a new role is 336. */
    int blood = 336;
    int currentHp = 200, currentInner = 5, bagCapacity = 18, bonusHp;
    int reputation, fame = 16, karma = 17, honor, maxInner = 5, mapId, combo;
    int[] base = {20, 20, 20, 20, 27, 28};
    int[] lifeLevel = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    int[] lifeExp = new int[12];
    int guildId, guildState, guildRank;
    boolean duelOn = true, tradeOn = true;
    /** The skill list and the 12 equipped skill ids last uploaded (28), replayed as 27. */
    byte[] skills;
    int title;
    final Map<Integer, short[]> signs = new HashMap<Integer, short[]>();
    final List<Item> bag = new ArrayList<Item>();
    final List<Item> storage = new ArrayList<Item>();
    final List<Integer> friends = new ArrayList<Integer>();
    /** Mail for this role while it was away, sent as 17 at the next enter. */
    final List<String[]> mail = new ArrayList<String[]>();
    /** Set by delete role (75 [0]); the role goes when its owner leaves, unless cancelled. */
    boolean deleting;
    long deleteAt;
    int team;
    /** Time online before this login, and how many gathering cycles went (39). */
    long onlineMillis;
    int gathered;
    /** Gem combines tried at level 3 and up (49): every other one fails. */
    int hardCombines;
    int guildApplied;

    Role(int id, Account account) {
        this.id = id;
        this.account = account;
    }

    /** An item stack as the client sends it: id, count and the four affix bytes. */
    static final class Item {
        final int id;
        int count;
        final byte[] affix;
        /** Worn: the client's bound flag (12), set by equip (11/3) and cleared by unequip (11/4). */
        boolean bound;

        Item(int id, int count, byte[] affix) {
            this.id = id;
            this.count = count;
            this.affix = affix;
        }
    }

    /**
     * Into the bag as the client puts it there: a stackable item (item.dat category 12 and up but
     * not 16/17, stack size byte 9 above 1) tops up its stacks to the stack size and then opens new
     * slots at the end; anything else takes a slot of its own.
     */
    void addItem(int itemId, int count, byte[] affix) {
        byte[] rec = Services.item(itemId);
        int max = rec == null ? Integer.MAX_VALUE : rec[9] & 0xff;
        if (!stacks(rec)) {
            bag.add(new Item(itemId, count, affix));
            return;
        }
        for (Item it : bag) {
            if (count > 0 && it.id == itemId && java.util.Arrays.equals(it.affix, affix) && it.count < max) {
                int n = Math.min(count, max - it.count);
                it.count += n;
                count -= n;
            }
        }
        while (count > 0) {
            int n = Math.min(count, max);
            bag.add(new Item(itemId, n, affix.clone()));
            count -= n;
        }
    }

    /** Equip slot of an item category, as Player.getEquipSlotOf: weapons (below 6) are slot 2. */
    static int equipSlot(int category) {
        int[] slots = {3, 0, 5, 1, 4};
        return category < 6 ? 2 : category <= 10 ? slots[category - 6] : 6;
    }

    /** Wears the item in the bag slot; whatever was worn in its equip slot comes off. */
    void equip(int slot) {
        byte[] rec = Services.item(bag.get(slot).id);
        for (Item it : bag) {
            byte[] other = Services.item(it.id);
            if (it.bound && rec != null && other != null && equipSlot(other[2]) == equipSlot(rec[2])) {
                it.bound = false;
            }
        }
        bag.get(slot).bound = true;
    }

    /** The item id of the worn weapon, 0 for none (shown to others: 20, 64). */
    int weapon() {
        for (Item it : bag) {
            byte[] rec = it.bound ? Services.item(it.id) : null;
            if (rec != null && rec[2] < 6) {
                return it.id;
            }
        }
        return 0;
    }

    /**
     * The 特技 the client uses (Player.getActiveSkillId): the equipped skill (28) of the slot for the
     * worn weapon's type (Player.weaponTypeOf, bare hands 3), else that type's default, type + 1.
     */
    int activeSkill() {
        int weapon = weapon();
        int type = weapon == 0 ? 3 : new int[] {0, 2, 0, 3, 4, 1}[Services.item(weapon)[2]];
        int id = skills == null ? 0 : skills[1 + skills[0] * 6 + new int[] {1, 4, 2, 0, 3}[type]];
        return id != 0 ? id : type + 1;
    }

    /** Player.calcMaxEnergy and calcMaxBlood: from will (base 5) and vitality (base 1) with what is worn. */
    int maxHp() {
        return 200 + (base[5] + worn(8) - 20) * 8 + (vitality() - 20) * 10;
    }

    int maxBlood() {
        return 200 + maxInner * 8 + (base[5] + worn(8) - 20) * 12;
    }

    /** Player.getAptitude: vitality (base 1) with what is worn. */
    int vitality() {
        return base[1] + worn(4);
    }

    /** What an item.dat record's four pairs give an attribute. */
    static int stat(byte[] rec, int attribute) {
        int n = 0;
        for (int j = 0; j < 4; j++) {
            n += rec[10 + 3 * j] == attribute ? (short) (rec[11 + 3 * j] & 0xff | rec[12 + 3 * j] << 8) : 0;
        }
        return n;
    }

    /** What the worn items add to an attribute (Player.recalcEquipBonus): item.dat's four pairs, the affixes. */
    int worn(int attribute) {
        int n = 0;
        for (Item it : bag) {
            byte[] rec = it.bound ? Services.item(it.id) : null;
            n += rec == null ? 0 : stat(rec, attribute);
            for (int j = 0; it.bound && j < 2; j++) {
                n += it.affix[2 * j] == attribute ? it.affix[2 * j + 1] : 0;
            }
        }
        return n;
    }

    /** Whether an item.dat record stacks (ItemRecord.isStackable); unknown items are taken to. */
    static boolean stacks(byte[] rec) {
        return rec == null || rec[2] >= 12 && rec[2] != 16 && rec[2] != 17 && (rec[9] & 0xff) != 1;
    }

    /** Discarded from the bag (14 kind 5): n of a stack, or the whole slot of anything else. */
    void discard(int itemId, int n) {
        if (stacks(Services.item(itemId))) {
            takeItem(itemId, n);
            return;
        }
        for (int i = 0; i < bag.size(); i++) {
            if (bag.get(i).id == itemId) {
                bag.remove(i);
                return;
            }
        }
    }

    /** Takes up to count of the item; returns what was taken. */
    int takeItem(int itemId, int count) {
        for (int i = 0; i < bag.size(); i++) {
            Item it = bag.get(i);
            if (it.id == itemId) {
                int n = Math.min(count, it.count);
                it.count -= n;
                if (it.count <= 0) {
                    bag.remove(i);
                }
                return n;
            }
        }
        return 0;
    }
}
