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

        Item(int id, int count, byte[] affix) {
            this.id = id;
            this.count = count;
            this.affix = affix;
        }
    }

    void addItem(int itemId, int count, byte[] affix) {
        for (Item it : bag) {
            if (it.id == itemId && java.util.Arrays.equals(it.affix, affix)) {
                it.count += count;
                return;
            }
        }
        bag.add(new Item(itemId, count, affix));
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
