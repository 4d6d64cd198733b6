/*
 * Exercises guild jobs by key presses against the seeded server, whose bot, with role id 1000,
 * founds, supports, applies and accepts. Most tests call enterGame and createGuild, then reach the
 * guild overlays from the town's place list or through orderGuildTab. Progress is read from game
 * fields: delay() gives the active overlay, eco() the guild data object with its state and count,
 * and the player holds guildId, guildState and guildRank. Some tests reach into the server's
 * guilds map to add applicants or members directly, or to check that money, contribution and
 * research choices were kept there. A Peer opens a second connection so that another role can
 * apply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.Seed;

/**
 * Issue 13: guilds, through the town's 帮派总部 place (its cevt script, op 63), GuildPanel's
 * overlays, the order menu's guild tab and the guild hall, against the stand-in (whose bot
 * founds a guild of its own, supports new guilds, applies to them and accepts applicants).
 */
public class GuildJobsTest extends SocialHarness {

    @Test
    public void createAGuildFromItsScriptAndFoundIt() {
        // Each test uses its own role name, so the accounts seeded by different tests stay apart.
        enterGame("guild01");
        createGuild("青龙会", "行侠仗义");
        // guildId is set as soon as the guild is created; state 1 and rank 1 only follow once the
        // bot's support has come in.
        assertTrue(num(player(), "guildId") > 0);
        await("established by the bot's support: leader of a member guild",
                () -> num(player(), "guildState") == 1 && num(player(), "guildRank") == 1);
    }

    @Test
    public void browseRespondDetailApplyAndAlreadyInAGuild() {
        enterGame("guild02");
        press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // 帮派总部 → guilds being founded (43 [0])
        await("the founding list", () -> delay() == 4 && num(eco(), "state") == 2);
        // The bot's guild is the first entry of the founding list.
        assertEquals("陪练帮", get(Array.get(get(eco(), "items"), 0), "name"));
        press(FIRE); // respond (44)
        await("responded", () -> "帮派已响应".equals(shown()));
        dismiss();
        press(UP, FIRE); // established guilds (43 [1])
        await("the established list", () -> delay() == 4 && num(eco(), "state") == 3);
        press(FIRE); // its detail (45)
        await("the detail", () -> num(eco(), "state") == 4);
        assertEquals("陪练帮", get(eco(), "title"));
        press(FIRE); // apply (47/6)
        await("the application went in", () -> "请求已经被接受".equals(shown()));
        dismiss();
        // Rank 5 is a plain member; the bot's acceptance gives the player a guild.
        await("accepted by the bot (73)", () -> num(player(), "guildId") > 0 && num(player(), "guildRank") == 5);
        // Now that guildId is set, applying again must be turned down.
        press(FIRE, FIRE, FIRE); // established list → detail → apply again
        await("told so", () -> "你已经有帮派了哦！".equals(shown()));
    }

    @Test
    public void guildInfoAndTheHall() {
        enterGame("guild03");
        createGuild("白虎堂", "天下无敌");
        await("established", () -> num(player(), "guildState") == 1);
        // Back out to the place list, then open the main menu.
        press(SOFT_RIGHT, SOFT_LEFT); // back to the place list, main menu
        orderGuildTab();
        press(FIRE); // cell 0: info (72)
        await("the info page", () -> delay() == 4 && num(eco(), "state") == 10);
        assertEquals("白虎堂", get(eco(), "title"));
        press(FIRE);
        await("closed", () -> delay() == 0);
        // At most four SOFT_RIGHT presses, stopping as soon as the town (mode 2, subState 1) is
        // back; the await then fails if it never is.
        for (int i = 0; i < 4 && !(num(game(), "mode") == 2 && num(game(), "subState") == 1); i++) {
            press(SOFT_RIGHT);
        }
        await("the town", () -> num(game(), "mode") == 2 && num(game(), "subState") == 1);
        press(UP, UP, UP, UP, DOWN, DOWN, FIRE, FIRE); // 帮派总部 → 帮派 hall (69)
        await("the guild hall", () -> num(game(), "mode") == 8);
        assertEquals("白虎堂", get(eco(), "title"));
    }

    @Test
    public void leaderTakesAnApplicantSetsItsRankAbdicatesAndQuits() {
        enterGame("guild04");
        createGuild("朱雀门", "同心协力");
        await("established", () -> num(player(), "guildState") == 1);
        // The server's guild record, keyed by guildId: members maps role id to rank and applicants
        // lists role ids; the test adds to both directly, and the next list request shows them.
        Object g = ((Map<?, ?>) get(get(server, "guilds"), "guilds")).get(num(player(), "guildId"));
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> members = (Map<Integer, Integer>) get(g, "members");
        @SuppressWarnings("unchecked")
        List<Integer> applicants = (List<Integer>) get(g, "applicants");
        // With the bot, this makes the 20 applicants awaited below.
        for (int i = 0; i < 19; i++) { // 19 more applicants after the bot
            applicants.add(Seed.account(server, "guild04a" + i, "pass1", "a" + i)[0]);
        }
        press(SOFT_RIGHT, SOFT_LEFT);
        orderGuildTab();
        repeat(RIGHT, 2);
        press(FIRE); // cell 2: applicants (47/1); the bot applied as the guild stood
        await("the applicants", () -> delay() == 4 && num(eco(), "state") == 5 && num(eco(), "count") == 20);
        // Nineteen DOWN presses reach the last entry and must scroll the list; nineteen UP presses
        // return to the bot at index 0.
        repeat(DOWN, 19);
        assertTrue("the list scrolls with the cursor", num(eco(), "scrollTop") > 0);
        repeat(UP, 19);
        press(FIRE, UP, UP, DOWN, FIRE); // the bot → 接受入帮 (47/2)
        await("taken off the list", () -> num(eco(), "state") == 5 && num(eco(), "count") == 19);
        await("the bot is a member", () -> members.containsKey(1000));
        // 20 added members, the leader and the bot make the 22 listed.
        for (int i = 0; i < 20; i++) { // and 20 plain members after it
            members.put(Seed.account(server, "guild04m" + i, "pass1", "m" + i)[0], 5);
        }
        press(SOFT_RIGHT, LEFT, FIRE); // close; cell 1: members (47/4)
        await("the members, 22", () -> delay() == 4 && num(eco(), "state") == 7 && num(eco(), "count") == 22);
        press(DOWN, FIRE, DOWN, DOWN, FIRE, FIRE); // the bot → 调整位价 → 副帮主 (47/5)
        // Entry 1 is the bot; its count turns to 2 once it is made 副帮主.
        await("its rank", () -> num(Array.get(get(eco(), "items"), 1), "count") == 2);
        press(SOFT_RIGHT, RIGHT, RIGHT, FIRE); // close; cell 3: abdicate, confirmed (47/8)
        await("the question", () -> "确认要传位给副帮主？".equals(question()));
        press(FIRE);
        // After abdicating, the player is a plain member with rank 5.
        await("no longer the leader (73)", () -> num(player(), "guildRank") == 5);
        press(RIGHT, FIRE); // cell 4: quit, confirmed (47/7)
        await("the question", () -> "是否真的要退出帮派？".equals(question()));
        press(FIRE);
        await("out of the guild", () -> "您已退出帮派".equals(shown()) && num(player(), "guildId") == 0);
    }

    @Test
    public void applicantRefusedAndMemberKicked() throws Exception {
        enterGame("guild05");
        createGuild("玄武宫", "守正出奇");
        await("established", () -> num(player(), "guildState") == 1);
        final int guild = num(player(), "guildId");
        Peer peer = new Peer(server.getPort(), "peer05");
        // The peer sends operation 47 with sub-code 6 and the guild id, the same request as
        // applying from the detail page.
        peer.send(47, new Peer.Frame().u8(6).i32(guild));
        await("the peer applied", () -> "peer05申请加入帮派".equals(lastText()));
        press(SOFT_RIGHT, SOFT_LEFT);
        orderGuildTab();
        repeat(RIGHT, 2);
        press(FIRE); // applicants: the bot, the peer
        // Two applicants: the bot and the peer.
        await("the applicants", () -> delay() == 4 && num(eco(), "state") == 5 && num(eco(), "count") == 2);
        press(FIRE, UP, UP, DOWN, DOWN, FIRE); // the bot → 拒绝接受 (47/2 .. 0)
        await("refused", () -> num(eco(), "count") == 1);
        press(FIRE, UP, UP, DOWN, FIRE); // the peer → 接受入帮
        await("none left", () -> num(eco(), "count") == 0);
        // With the list empty, OK must open no menu, so the state stays 5.
        press(FIRE); // OK on the empty list
        stays("no menu opens on it", () -> num(eco(), "state") == 5);
        press(SOFT_RIGHT, LEFT, FIRE); // members
        // The members are now the leader and the peer, who is entry 1.
        await("the members", () -> delay() == 4 && num(eco(), "state") == 7 && num(eco(), "count") == 2);
        assertEquals("peer05", get(Array.get(get(eco(), "items"), 1), "name"));
        press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE); // the peer → 逐出帮派 → confirm (47/3)
        await("kicked", () -> num(eco(), "count") == 1);
    }

    @Test
    public void inTheHallUpgradeLearnDonate() {
        // Seed.account returns the role ids; the large money, exp, honor and combo on that record
        // pay for every hall step below.
        int id = Seed.account(server, "guild06", "pass1", "guild06")[0];
        Object r = ((Map<?, ?>) get(server, "roles")).get(id);
        setField(r, "money", 100000);
        setField(r, "expPoints", 100000);
        setField(r, "honor", 100000);
        setField(r, "combo", 1000);
        loginAndEnter("guild06");
        createGuild("青城派", "青城山下");
        await("established", () -> num(player(), "guildState") == 1);
        press(UP, FIRE); // 帮派 hall (69)
        await("the hall", () -> num(game(), "mode") == 8 && num(game(), "subState") == 1);
        press(FIRE, DOWN, DOWN, DOWN, FIRE); // row 0 → 内政
        await("内政", () -> num(game(), "subState") == 5);
        press(FIRE, FIRE, FIRE); // 建筑 → the first building → confirm (47/11)
        await("upgrading", () -> "正在升级中".equals(shown()));
        dismiss();
        press(SOFT_RIGHT, DOWN, FIRE); // back to row 0 → 学习武功 (code 3)
        await("the skill list", () -> num(game(), "subState") == 6);
        // The server's combo is kept equal to the player's guildContribution, as the later await
        // checks.
        final int combo = num(player(), "guildContribution");
        // Snapshot of the first life skill level, to show that learning a 武功 leaves it unchanged.
        final byte life = ((byte[]) get(player(), "skillLevels"))[0];
        press(FIRE); // learn the first (47/12), a 武功
        await("contribution spent", () -> num(player(), "guildContribution") < combo);
        assertEquals("no life skill learned", life, ((byte[]) get(player(), "skillLevels"))[0]);
        await("the 武功 learned", () -> ((byte[]) get(r, "skills"))[2] == 2 && ((int[]) get(r, "lifeLevel"))[0] == 1);
        // Nine DOWN presses stop on index 7: the list has eight rows and the cursor does not wrap.
        repeat(DOWN, 9);
        assertEquals("the list's last of eight rows", 7, num(game(), "selectedIndex"));
        press(SOFT_RIGHT, DOWN, DOWN, FIRE, FIRE); // row 0 → 学习技能 (code 4): the first
        await("the stand-in keeps both and their cost", () -> ((int[]) get(r, "lifeLevel"))[0] == 2
                && ((byte[]) get(r, "skills"))[2] == 2 && num(r, "combo") == num(player(), "guildContribution")
                && num(r, "honor") == num(player(), "honor") && num(r, "expPoints") == num(player(), "expPoints")
                && num(r, "money") == num(player(), "money"));
        // Snapshots before the donation, which costs 100 money and adds 10 contribution on the
        // client and the server, and 100 to the guild's funds.
        final int money = num(player(), "money");
        final int before = num(player(), "guildContribution");
        final int kept = num(r, "money");
        press(SOFT_RIGHT, SOFT_RIGHT, RIGHT, FIRE, FIRE); // row 1 → code 6: donation (bevt.dat)
        await("donated", () -> num(player(), "money") == money - 100 && num(player(), "guildContribution") == before + 10);
        Object g = ((Map<?, ?>) get(get(server, "guilds"), "guilds")).get(num(player(), "guildId"));
        await("the stand-in keeps the donation", () -> num(g, "funds") == 100 && num(r, "combo") == before + 10
                && num(r, "money") == kept - 100);
    }

    @Test
    public void chooseTheResearchInTheHall() {
        enterGame("guild10");
        createGuild("昆仑派", "万里长空");
        await("established", () -> num(player(), "guildState") == 1);
        press(UP, FIRE);
        await("the hall", () -> num(game(), "mode") == 8 && num(game(), "subState") == 1);
        press(FIRE, FIRE); // row 0 → 聚义厅 (code 2): the research page
        await("the page", () -> String.valueOf(shown()).startsWith("帮派当前研究的是"));
        press(FIRE, FIRE, FIRE); // 设定帮派研究 → 基本武功: the list
        await("the 武功 list", () -> num(game(), "mode") == 8 && num(game(), "subState") == 7);
        press(DOWN, FIRE); // the second, 基本枪法 (57 [1][2])
        await("sent and closed", () -> num(game(), "subState") == 3);
        Object g = ((Map<?, ?>) get(get(server, "guilds"), "guilds")).get(num(player(), "guildId"));
        // Picking the second 武功 stores researchSkill 2 and researchTrade 1 on the server's guild.
        await("the guild keeps the 武功 chosen", () -> num(g, "researchSkill") == 2 && num(g, "researchTrade") == 1);
    }

    // ---- helpers

    Object player() {
        return get(game(), "player");
    }

    Object eco() {
        // States awaited in these tests: 1 create confirmation, 2 founding list, 3 established
        // list, 4 detail, 5 applicants, 7 members, 10 info.
        return get(game(), "bangpaiData");
    }

    int delay() {
        // 0 means no overlay; 4 is the guild overlay that eco() fills.
        return num(game(), "activeOverlay");
    }

    /** From the town's place list: 帮派总部 → create (op 63 kind 1) → form 29 → confirm (42). */
    void createGuild(String name, String slogan) {
        // Expects the town's place list with its cursor on the first place.
        press(DOWN, DOWN, FIRE, DOWN, FIRE);
        // typeTwo fills the form's name and slogan.
        typeTwo(name, slogan);
        await("the confirmation", () -> delay() == 4 && num(eco(), "state") == 1);
        press(FIRE);
        await("created", () -> "创建帮派成功".equals(shown()));
        dismiss();
    }

    /** Main menu (open) → 指令 → the guild tab's grid, on cell 0. */
    void orderGuildTab() {
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        await("the order menu", () -> num(game(), "mode") == 3 && num(game(), "subState") == 5);
        // FIRE opens the guild tab's grid with the cursor on cell 0.
        press(FIRE);
    }
}
