/*
 * Drives the client through every town service against the in-process server: the shop, repair,
 * teacher training, the bank, remittance, item storage, delivery and the mall. Each test seeds
 * roles, money and items with JobSeed before enter(ROLE), so the client starts from those values.
 * It then presses keys through the inherited helpers and checks the client's player fields. Where
 * the server must also have changed, it awaits JobSeed reads instead of asserting them, because
 * the server applies the change after the client's reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.JobSeed;

/** Issue 11: NPC shop, repair, teacher training, bank, remittance, item storage, delivery and the mall. */
public class ServicesJobsTest extends TownJobs {
    /**
     * FRIEND is the second role, the receiver of remittances and the sender of the incoming
     * deliveries.
     */
    private static final String ROLE = "甲二", FRIEND = "乙二";

    /**
     * Asks the client's player object, by reflection, for how many items with this id it holds,
     * summed over the bag.
     */
    private int have(int itemId) {
        return ((Number) invoke(player(), "countItemById", itemId)).intValue();
    }

    /**
     * Number of entries in storage, read from the player field storedCount.
     */
    private int stored() {
        return pl("storedCount");
    }

    /** The digit amount (GameScreen.inputAmount): LEFT to the digit, UP n times. */
    private void amount(int digit, int n) {
        // LEFT moves the cursor to a digit and UP raises it. Deposit uses amount(2, 2) for 200 and
        // the friend remittance uses amount(1, 5) for 50. Withdrawal uses amount(2, 6), but with
        // 500 saved the field stops at 500.
        repeat(LEFT, digit);
        repeat(UP, n);
    }

    /** The service's yes/no prompt (what) answered with OK, and the message it leaves. */
    private void confirmPrompt(String what, String result) {
        // dialogState 2 is the yes/no prompt. The press and the expected message only make sense
        // once it is showing.
        await(what + " prompt", () -> gs("dialogState") == 2);
        press(FIRE);
        expectMessage(result);
    }

    @Test
    public void shopSellsOneOrSeveralAndBuysBack() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 1000);
        enter(ROLE);
        service(BUY);
        assertEquals(13, op());
        press(FIRE);
        // Buying the first good costs 100: money goes from 1000 to 900.
        confirmPrompt("buy", "购买成功!");
        assertEquals(900, pl("money"));
        assertEquals(1, have(1));
        // Two steps right is the third good. Its count prompt (dialogState 3) takes UP 3 for three
        // pieces, at 10 each: 900 becomes 870.
        repeat(RIGHT, 2);
        press(FIRE);
        await("count prompt", () -> gs("dialogState") == 3);
        repeat(UP, 3);
        press(FIRE);
        expectMessage("购买成功!");
        assertEquals(870, pl("money"));
        assertEquals(3, have(3));
        // The server stores the purchase later than the client shows it, so this is polled rather
        // than asserted.
        await("the stand-in has them (58)", () -> JobSeed.count(server, ROLE, 3) == 3);
        press(SOFT_RIGHT);
        service(SELL);
        press(FIRE);
        confirmPrompt("sell", "出售成功!");
        // Selling the one item 1 back returns 20: 870 becomes 890.
        assertEquals(890, pl("money"));
        assertEquals(0, have(1));
        await("the stand-in bought it whole (58, 59)", () -> JobSeed.get(server, ROLE, "money") == 890);
    }

    @Test
    public void shopRefusesAFullBagThenTooLittleMoney() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 50);
        JobSeed.set(server, ROLE, "bagCapacity", 1);
        JobSeed.item(server, ROLE, 4, 1, false);
        enter(ROLE);
        service(BUY);
        press(FIRE);
        // The bag capacity is 1 and it already holds item 4, so the buy is refused before money is
        // checked.
        expectMessage("背包已满，无法购买！");
        press(SOFT_RIGHT);
        service(SELL);
        press(FIRE);
        confirmPrompt("sell", "出售成功!");
        press(SOFT_RIGHT);
        service(BUY);
        press(FIRE);
        expectMessage("你的钱不够！");
        // Selling item 4 raised 50 to 51. That is still below the 100 the first good costs, so the
        // second buy is refused for money.
        assertEquals(51, pl("money"));
    }

    @Test
    public void repairRestoresDurabilityForItsPrice() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 100);
        JobSeed.item(server, ROLE, 1, 40, false);
        JobSeed.item(server, ROLE, 7, 50, false);
        enter(ROLE);
        service(REPAIR);
        assertEquals(54, op());
        press(FIRE);
        confirmPrompt("repair", "耐久度回复!");
        // (100 - 40) * value 100 * 5 / 100 / 10
        assertEquals(70, pl("money"));
        // Durability of bag slot 0 is back to its full 100.
        assertEquals(100, ((Number) invoke(player(), "getBagItemAmount", 0)).intValue());
        // The same item again now needs no repair. RIGHT then moves to item 7, which cannot be
        // repaired, and neither message charges anything.
        press(FIRE);
        expectMessage("此物品不需修理");
        press(RIGHT, FIRE);
        expectMessage("此物品不可修理");
        assertEquals(70, pl("money"));
    }

    @Test
    public void repairWithNothingToRepairDoesNothing() {
        seed(ROLE);
        enter(ROLE);
        service(REPAIR);
        // With an empty bag, OK has nothing to act on and the right soft key leads straight back
        // to town.
        press(FIRE, SOFT_RIGHT);
        town();
    }

    @Test
    public void teacherTrainingRaisesTheSkill() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 1000);
        JobSeed.set(server, ROLE, "expPoints", 1000);
        enter(ROLE);
        // Taken before training so the await can expect exactly one level more.
        int level = ((Number) invoke(player(), "getSkillLevelOf", 1)).intValue();
        service(TEACHER);
        assertEquals(25, op());
        press(FIRE);
        await("training prompt", () -> gs("dialogState") == 2);
        press(FIRE);
        await("trained", () -> ((Number) invoke(player(), "getSkillLevelOf", 1)).intValue() == level + 1);
        assertTrue(pl("expPoints") < 1000);
        assertTrue(pl("money") < 1000);
        // The server's values must match the client's own after training. Index 2 of its skill
        // array holds the level that was read through getSkillLevelOf(1).
        await("the stand-in keeps it (56)", () -> JobSeed.get(server, ROLE, "money") == pl("money")
                && JobSeed.get(server, ROLE, "expPoints") == pl("expPoints") && JobSeed.skills(server, ROLE)[2] == level + 1);
    }

    @Test
    public void bankDepositsAndWithdrawsNoMoreThanHeld() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 1000);
        JobSeed.set(server, ROLE, "savings", 300);
        enter(ROLE);
        service(DEPOSIT);
        // The service first loads the savings from the server, so the amounts below start from
        // 300.
        await("savings (8)", () -> pl("savings") == 300);
        amount(2, 2);
        press(FIRE);
        expectMessage("存入金钱200");
        assertEquals(800, pl("money"));
        // 300 saved plus 200 deposited gives 500 on the server.
        await("the stand-in keeps it (9)", () -> JobSeed.get(server, ROLE, "savings") == 500);
        service(WITHDRAW);
        await("savings (8)", () -> pl("savings") == 500);
        amount(2, 6);
        assertEquals(500, gs("inputAmount"));
        press(FIRE);
        // Withdrawing the 500 held gives 800 + 500 = 1300.
        expectMessage("取出金钱500");
        assertEquals(1300, pl("money"));
    }

    @Test
    public void remittanceToAFriendANicknameAnIdAndNoOne() throws Exception {
        seed(FRIEND);
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 1000);
        JobSeed.friend(server, ROLE, FRIEND);
        enter(ROLE);
        // to a friend picked from the friend list (19)
        service(REMIT);
        press(FIRE, FIRE);
        // Waits for the friend list to arrive before picking its only entry.
        await("friends (19)", () -> ((Number) get(get(game(), "messageBox"), "friendCount")).intValue() == 1);
        press(FIRE);
        // The chosen recipient's name lands in bgName.
        await("recipient", () -> gs("menuState") == 0 && FRIEND.equals(get(game(), "bgName")));
        press(DOWN, FIRE);
        amount(1, 5);
        press(FIRE, FIRE);
        expectMessage("汇款成功:50");
        // by nickname (form 30), by id (form 31), and to a nickname nobody has
        String id = Integer.toString(JobSeed.get(server, FRIEND, "id"));
        for (String to : new String[] {FRIEND, id, "无此人"}) {
            service(REMIT);
            press(FIRE);
            // The id form is one row below the nickname form, so it takes two DOWN presses instead
            // of one.
            repeat(DOWN, to.equals(id) ? 2 : 1);
            press(FIRE);
            type(to);
            press(SOFT_RIGHT);
            press(DOWN, FIRE);
            // menuState 3 is the amount entry; it opens only after the typed recipient was
            // accepted.
            await("amount", () -> gs("menuState") == 3);
            amount(2, 3);
            press(FIRE, FIRE);
            expectMessage(to.equals("无此人") ? "汇款失败" : "汇款成功:300");
        }
        // 1000 - 50 - 300 - 300 = 350. The unknown name costs nothing.
        assertEquals(350, pl("money"));
        // FRIEND ends with 50 + 300 + 300 = 650, which means it was seeded with no money.
        assertEquals(650, JobSeed.get(server, FRIEND, "money"));
    }

    @Test
    public void storageWithdrawsAndDeposits() throws Exception {
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 100);
        JobSeed.item(server, ROLE, 4, 10, true);
        // 30 entries stored; storage holds 48
        for (int i = 1; i < 30; i++) {
            JobSeed.item(server, ROLE, 9, 1, true);
        }
        JobSeed.item(server, ROLE, 3, 5, false);
        JobSeed.item(server, ROLE, 6, 1, false);
        enter(ROLE);
        service(STORE_OUT);
        // Together with item 4 x10, the loop above gives 30 stored entries. The first of them is
        // the stack of ten.
        await("stored list (13), the cursor on its first entry", () -> stored() == 30 && gs("subCursor") == 0);
        press(FIRE);
        await("count prompt", () -> gs("menuState") == 3);
        repeat(UP, 3);
        press(FIRE);
        expectMessage("物品已取出");
        // Three taken out of the stack of ten leaves 7 in storage slot 0.
        assertEquals(3, have(4));
        assertEquals(7, ((Number) invoke(player(), "getStoredAmount", 0)).intValue());
        press(SOFT_RIGHT);
        service(STORE_IN);
        // The first bag entry is item 3 x5. Storing two of them leaves 3 in the bag, adds a 31st
        // entry and costs 10 money.
        press(FIRE, FIRE);
        await("count prompt", () -> gs("menuState") == 3);
        repeat(UP, 2);
        press(FIRE);
        expectMessage("物品已存入");
        assertEquals(3, have(3));
        assertEquals(31, stored());
        assertEquals(90, pl("money"));
        // the letter may not be stored
        press(RIGHT, FIRE);
        // Bag slot 1 holds item 6. It is refused and the stored count stays 31.
        expectMessage("此物品不能存银行!");
        assertEquals(31, stored());
    }

    @Test
    public void deliverySendsAndAcceptsOrRefuses() throws Exception {
        seed(FRIEND);
        seed(ROLE);
        JobSeed.set(server, ROLE, "money", 100);
        JobSeed.item(server, ROLE, 3, 5, false);
        JobSeed.item(server, ROLE, 6, 1, false);
        // FRIEND sends ROLE two incoming deliveries, 8 x2 and 9 x1, for the deliveries list
        // further on.
        JobSeed.deliver(server, FRIEND, ROLE, 8, 2);
        JobSeed.deliver(server, FRIEND, ROLE, 9, 1);
        enter(ROLE);
        service(SEND);
        press(DOWN, FIRE);
        type(FRIEND);
        await("bag", () -> gs("menuState") == 2);
        press(FIRE, FIRE);
        // The whole stack of item 3 goes, for a fee of 10, and becomes one delivery waiting for
        // FRIEND.
        await("sent (50)", () -> have(3) == 0);
        assertEquals(90, pl("money"));
        assertEquals(1, JobSeed.deliveries(server, FRIEND));
        // the letter can't be sent
        press(FIRE);
        expectMessage("此物品不能托运!");
        press(SOFT_RIGHT, SOFT_RIGHT);
        service(DELIVERIES);
        await("incoming list (50)", () -> gs("deliveryCount") == 2);
        // Accepts the first incoming delivery: its 2 pieces of item 8 join the bag and one
        // delivery stays listed.
        press(FIRE, RIGHT, FIRE);
        await("accepted", () -> have(8) == 2);
        assertEquals(1, gs("deliveryCount"));
        // The remaining delivery is refused, so item 9 never reaches the bag and ROLE's server
        // queue ends empty.
        press(FIRE, FIRE);
        await("refused", () -> JobSeed.deliveries(server, ROLE) == 0);
        assertEquals(0, have(9));
    }

    @Test
    public void mallShowsGoodsAndRefusesWithoutTongbao() {
        seed(ROLE);
        enter(ROLE);
        mainMenu(5);
        repeat(RIGHT, 3);
        press(DOWN);
        repeat(RIGHT, 8);
        press(FIRE);
        // mode 9 is the mall screen, reached through main menu entry 5 and the cell picked by the
        // presses above.
        await("mall (76)", () -> gs("mode") == 9);
        assertTrue(gs("itemCount") > 0);
        assertTrue(((int[]) get(game(), "itemCounts"))[0] > 0);
        // The role has no stored coins, so buying the first good is refused.
        assertEquals(0, pl("storedCoins"));
        press(FIRE);
        expectMessage("你的通宝不够！");
    }
}
