/*
 * Plays team, duel and trade flows against the server's bot. Where a second player is needed, a
 * Peer connection joins in. The tests mix key presses with direct changes to the server's objects:
 * the applicant list, role fields and items. They check the client's teamScreen, tradeSession and
 * activeOverlay, the server's team and role objects, and the frames the Peer receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.Seed;

/**
 * Issue 14: team (order menu, tab 1, and TeamScreen), duel (the invite overlay and the network
 * battle) and trade with the stand-in's bot (TradeSession), as GameScreen opens them.
 */
public class TeamTradeJobsTest extends SocialHarness {

    @Test
    public void leaderCreatesRefusesTakesAnApplicantKicksAndDismisses() throws Exception {
        enterGame("team01");
        teamCell(2); // create (48/1)
        // The client then shows the leader message and the player's teamRole becomes 1.
        await("leader", () -> "恭喜您现在是队长了".equals(shown()) && num(player(), "teamRole") == 1);
        dismiss();
        await("the bot applies (48 [12])", () -> "收到加入队伍请求。".equals(lastText()));
        // The Peer registers and enters as a second player. With code 48, subcommand 4 and the
        // leader's role id, it applies to the team.
        Peer peer = new Peer(server.getPort(), "peer01");
        peer.send(48, new Peer.Frame().u8(4).i32(num(player(), "roleId")));
        // Two applicants: the bot and the peer.
        await("the peer applied", () -> ((List<?>) get(myTeam(), "applicants")).size() == 2);
        @SuppressWarnings("unchecked")
        List<Integer> applicants = (List<Integer>) get(myTeam(), "applicants");
        // Ten more ids are added straight into the server's list, making 12 rows, so the applicant
        // list has to scroll.
        for (int i = 0; i < 10; i++) { // ten more after them
            applicants.add(Seed.account(server, "team01a" + i, "pass1", "a" + i)[0]);
        }
        press(RIGHT, RIGHT, FIRE); // cell 4: applicants (48/5)
        await("the applicants", () -> delay() == 5 && num(team(), "mode") == 2 && num(team(), "memberCount") == 12);
        // Eleven DOWN presses reach the last row. UP 10 then goes back to row 1, the peer, since
        // the bot is row 0.
        repeat(DOWN, 11);
        assertTrue("the list scrolls with the cursor", num(team(), "scrollTop") > 0);
        repeat(UP, 10);
        press(FIRE, DOWN, DOWN, FIRE); // the peer → 清出列表 (48/10)
        // Peer.await removes the first unread code-48 frame each time it is polled. Earlier frames
        // are used up until one starts with 9.
        await("refused (48 [9] to the peer)", () -> peer.await(48)[0] == 9);
        assertEquals(11, num(team(), "memberCount"));
        // UP goes back to the bot on row 0.
        press(UP, FIRE, UP, FIRE); // the bot → 接受入队 (48/9)
        await("the bot joins", () -> "陪练加入队伍".equals(lastText()));
        press(SOFT_RIGHT, RIGHT, FIRE); // close; cell 5: the team (48/6)
        // The team now has two members, the leader and the bot.
        await("the members", () -> delay() == 5 && num(team(), "mode") == 3 && num(team(), "memberCount") == 2);
        press(DOWN, FIRE, UP, UP, UP, DOWN, DOWN, FIRE); // the bot → 开除出队 (48/8)
        await("kicked", () -> "陪练已经离开了队伍。".equals(lastText()));
        assertEquals(1, num(team(), "memberCount"));
        press(SOFT_RIGHT, RIGHT, FIRE); // close; cell 6: dismiss, confirm (48/7)
        await("the confirmation", () -> "确定要解散队伍？".equals(question()));
        press(FIRE);
        await("dismissed (48 [11])", () -> "你的队伍解散了".equals(lastText()) && num(player(), "teamRole") == 0);
    }

    @Test
    public void memberFindsATeamAppliesIsTakenInAndLeaves() {
        enterGame("team02");
        teamCell(4);
        // The applicants cell is only for leaders; this player has no team.
        await("not a leader", () -> "你不是队长".equals(shown()));
        dismiss();
        press(LEFT, FIRE); // cell 3: find a team (48/3)
        await("the teams", () -> delay() == 5 && num(team(), "mode") == 1 && num(team(), "memberCount") == 1);
        // The only team listed is the bot's.
        assertEquals("陪练", get(Array.get(get(team(), "members"), 0), "name"));
        press(FIRE); // apply (48/4)
        await("applied", () -> delay() == 0 && "组队申请已提交，等待对方确认。".equals(lastText()));
        // The bot takes the applicant in without any further key press.
        await("taken in (48 [8])", () -> num(player(), "teamRole") == 2 && "你已成功加入队伍".equals(lastText()));
        openOrderTab(1);
        repeat(RIGHT, 6);
        press(FIRE); // cell 6: leave, confirm (48/7)
        await("the confirmation", () -> "确定要离开队伍？".equals(question()));
        press(FIRE);
        await("left (48 [7])", () -> num(player(), "teamRole") == 0 && "你已经离开了队伍".equals(lastText()));
    }

    @Test
    public void duelInvitedFromTheListStartsTheNetworkBattleOrIsRefused() {
        enterWith("duel01", "blood", 50); // the bot refuses while the player's battle HP is low
        teamCell(0); // duel: the online list (33)
        await("the list", () -> delay() == 1 && num(chat(), "candidateCount") > 0);
        press(FIRE); // the bot (63 [0])
        await("refused", () -> "对方不接受切磋".equals(shown()) && delay() == 0);
        dismiss();
        // Back at full battle HP, the bot's next answer is to start the battle.
        setField(role("duel01"), "blood", 336);
        teamCell(0);
        await("the list", () -> delay() == 1);
        press(FIRE);
        // Overlay 8 with matchState 0 shows the invitation waiting for an answer.
        await("waiting for the answer", () -> delay() == 8 && num(game(), "matchState") == 0);
        await("the network battle (64)", () -> num(game(), "mode") == 4 && get(game(), "battle") != null);
        assertEquals(4, num(get(game(), "battle"), "battleType"));
    }

    @Test
    public void duelInvitationFromTheBotIsDeclinedOrAccepted() {
        enterGame("duel02");
        privateToBot("切磋");
        // matchState 2 is the invitation received, with the bot's name in bgName.
        await("the invitation (63 [1])", () -> delay() == 8 && num(game(), "matchState") == 2);
        assertEquals("陪练", get(game(), "bgName"));
        press(DOWN, FIRE); // 取消
        await("declined", () -> delay() == 0);
        await("the bot's line", () -> "那下次再切磋。".equals(lastText()));
        privateToBot("切磋");
        await("the invitation again", () -> delay() == 8 && num(game(), "matchState") == 2);
        press(UP, FIRE); // 同意
        await("the network battle", () -> num(game(), "mode") == 4 && num(get(game(), "battle"), "battleType") == 4);
    }

    @Test
    public void tradeWithTheBotSwapsItemsAndMoney() {
        int id = Seed.account(server, "trade01", "pass1", "trade01")[0];
        Object r = ((Map<?, ?>) get(server, "roles")).get(id);
        // Money and items are set on the server's role before login, so the client's bag starts
        // with them.
        setField(r, "money", 500);
        call2(r, "addItem", 1, 1); // gear first: the ore is the bag's second slot and tab 3's first cell
        call2(r, "addItem", 4, 5); // 铁矿 ×5
        loginAndEnter("trade01");
        privateToBot("交易");
        await("the request (38 [1])", () -> delay() == 3 && num(trade(), "state") == 2);
        press(FIRE); // accept (38 [2][1])
        await("the window (38 [4]) and the bot's offer (38 [6])",
                () -> num(trade(), "state") == 4 && num(trade(), "partnerMoney") == 100);
        press(FIRE, FIRE); // 放置 → slot 0 → the bag
        await("the bag", () -> num(trade(), "state") == 7);
        repeat(RIGHT, 3);
        press(FIRE, FIRE); // materials → the ore
        repeat(UP, 2);
        press(FIRE); // the amount: 2
        await("offered (38 [6])", () -> num(trade(), "state") == 5 && ((int[]) get(trade(), "myOfferCounts"))[0] == 2);
        press(RIGHT, FIRE); // slot 1 → the bag
        await("the bag again", () -> num(trade(), "state") == 7);
        repeat(RIGHT, 3);
        press(FIRE, FIRE); // the ore again: 2 of its 5 are offered
        await("the amount prompt", () -> num(game(), "menuState") == 1);
        // The amount prompt offers 3, the 5 ores minus the 2 already offered.
        assertEquals("what is left to offer", 3, num(game(), "pickedAmount"));
        press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT); // the grid, the tabs, back to the offers
        await("the offers", () -> num(trade(), "state") == 5);
        // Read after backing out, so the final count check uses whatever is really offered.
        final int offered = ((int[]) get(trade(), "myOfferCounts"))[0];
        press(DOWN, FIRE); // money
        repeat(UP, 3);
        press(FIRE, SOFT_RIGHT); // 3, back to the bar
        assertEquals(3, num(trade(), "myMoney"));
        press(DOWN, FIRE); // ready (38 [7]) → the bot is ready → the final confirmation
        await("the final confirmation", () -> num(trade(), "state") == 8);
        press(FIRE); // yes (38 [8][1])
        await("done", () -> delay() == 0 && get(game(), "tradeSession") == null);
        // 500 minus the 3 given plus the bot's 100 is 597.
        assertEquals(500 - 3 + 100, num(player(), "money"));
        assertEquals(5 - offered, count(4));
        // The bot's goods include one of item 3.
        assertEquals(1, count(3));
    }

    @Test
    public void tradeRefusedOrCancelledByEitherSide() throws Exception {
        enterGame("trade02");
        privateToBot("交易");
        await("the request", () -> delay() == 3 && num(trade(), "state") == 2);
        press(DOWN, FIRE); // refuse (38 [2][0])
        await("closed", () -> delay() == 0 && get(game(), "tradeSession") == null);
        privateToBot("交易");
        await("the request again", () -> delay() == 3 && num(trade(), "state") == 2);
        press(FIRE);
        await("the window", () -> num(trade(), "state") == 4);
        press(RIGHT, DOWN, FIRE); // 取消交易 (38 [5])
        await("cancelled by me", () -> delay() == 0 && get(game(), "tradeSession") == null);
        Peer peer = new Peer(server.getPort(), "peer03");
        // With code 38, subcommand 1 and the player's role id, the peer asks to trade. Subcommand
        // 5 below cancels from its side.
        peer.send(38, new Peer.Frame().u8(1).i32(num(player(), "roleId")));
        await("the peer's request", () -> delay() == 3 && num(trade(), "state") == 2);
        press(FIRE);
        await("the window", () -> num(trade(), "state") == 4);
        peer.send(38, new Peer.Frame().u8(5));
        await("cancelled by the other side", () -> delay() == 0 && "交易结束".equals(lastText()));
    }

    /** How many of the item the bag holds. */
    int count(int itemId) {
        // Sums the counts of every slot holding this id among the first itemCount slots, so split
        // stacks add up.
        Object p = player();
        int n = 0;
        for (int i = 0; i < num(p, "itemCount"); i++) {
            Object it = Array.get(get(p, "items"), i);
            if (num(it, "itemId") == itemId) {
                n += num(it, "count");
            }
        }
        return n;
    }

    // ---- helpers

    Object player() {
        return get(game(), "player");
    }

    /** The stand-in's team that the player leads. */
    Object myTeam() {
        // Looks through the server's teams for one whose leader is this player's role id, and
        // gives null when there is none.
        for (Object t : ((Map<?, ?>) get(get(server, "teams"), "teams")).values()) {
            if (num(t, "leader") == num(player(), "roleId")) {
                return t;
            }
        }
        return null;
    }

    Object team() {
        return get(game(), "teamScreen");
    }

    Object trade() {
        return get(game(), "tradeSession");
    }

    /**
     * Reads activeOverlay as a number.
     */
    int delay() {
        return num(game(), "activeOverlay");
    }

    Object role(String name) {
        // Searches all server roles by name and throws when none matches.
        for (Object r : ((Map<?, ?>) get(server, "roles")).values()) {
            if (name.equals(get(r, "name"))) {
                return r;
            }
        }
        throw new AssertionError("no role " + name);
    }

    /** Main menu → 指令 → tab n's grid, on cell 0. */
    void openOrderTab(int tab) {
        press(SOFT_LEFT);
        // Main menu entry 5 is the order menu; tab picks its grid.
        repeat(RIGHT, 5);
        press(FIRE);
        await("the order menu", () -> num(game(), "mode") == 3 && num(game(), "subState") == 5);
        repeat(RIGHT, tab);
        press(FIRE);
    }

    /** From the town: the team tab's cell n, confirmed. */
    void teamCell(int cell) {
        openOrderTab(1);
        repeat(RIGHT, cell);
        press(FIRE);
    }

    /** A private line to the bot, by its name (37), from the key-0 quick chat. */
    void privateToBot(String text) {
        press('0');
        // Nothing needs setting when channel 3 and the bot's id 1000 are already chosen, as they
        // stay after a first call.
        if (num(chat(), "selectedChannel") != 3 || num(chat(), "chatTargetId") != 1000) {
            press(UP);
            // Seven channels wrap around; (10 - c) % 7 steps right from channel c land on 3. From
            // 0 that is 3 steps, from 5 it is 5 and from 3 none.
            repeat(RIGHT, (10 - num(chat(), "selectedChannel")) % 7);
            press(DOWN, RIGHT, FIRE, RIGHT, FIRE, FIRE); // target row → 更多 → by name (37)
            type("陪练");
            await("the target", () -> num(chat(), "chatTargetId") == 1000);
            press(DOWN);
        }
        press(FIRE);
        type(text);
    }

    static void call2(Object o, String method, int itemId, int count) {
        try {
            // Only looks at methods declared on the role's own class. It calls addItem(int, int,
            // byte[]) with a zeroed 4-byte array and turns any failure into an AssertionError.
            java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method, int.class, int.class, byte[].class);
            m.setAccessible(true);
            m.invoke(o, itemId, count, new byte[4]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
