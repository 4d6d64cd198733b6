package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Issue 13: guilds, through the town's 帮派总部 place (its cevt script, op 63), Economy's
 * overlays, the order menu's guild tab and the guild hall, against the stand-in (whose bot
 * founds a guild of its own, supports new guilds, applies to them and accepts applicants).
 */
public class GuildJobsTest extends SocialHarness {

    @Test
    public void createAGuildFromItsScriptAndFoundIt() {
        enterGame("guild01");
        createGuild("青龙会", "行侠仗义");
        assertTrue(num(player(), "questId") > 0);
        await("established by the bot's support: leader of a member guild",
                () -> num(player(), "debuffTimer") == 1 && num(player(), "buffTimer") == 1);
    }

    @Test
    public void browseRespondDetailApplyAndAlreadyInAGuild() {
        enterGame("guild02");
        press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // 帮派总部 → guilds being founded (43 [0])
        await("the founding list", () -> delay() == 4 && num(eco(), "state") == 2);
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
        await("accepted by the bot (73)", () -> num(player(), "questId") > 0 && num(player(), "buffTimer") == 5);
        press(FIRE, FIRE, FIRE); // established list → detail → apply again
        await("told so", () -> "你已经有帮派了哦！".equals(shown()));
    }

    @Test
    public void guildInfoAndTheHall() {
        enterGame("guild03");
        createGuild("白虎堂", "天下无敌");
        await("established", () -> num(player(), "debuffTimer") == 1);
        press(SOFT_RIGHT, SOFT_LEFT); // back to the place list, main menu
        orderGuildTab();
        press(FIRE); // cell 0: info (72)
        await("the info page", () -> delay() == 4 && num(eco(), "state") == 10);
        assertEquals("白虎堂", get(eco(), "title"));
        press(FIRE);
        await("closed", () -> delay() == 0);
        for (int i = 0; i < 4 && !(num(game(), "mode") == 2 && num(game(), "menuState2") == 1); i++) {
            press(SOFT_RIGHT);
        }
        await("the town", () -> num(game(), "mode") == 2 && num(game(), "menuState2") == 1);
        press(UP, UP, UP, UP, DOWN, DOWN, FIRE, FIRE); // 帮派总部 → 帮派 hall (69)
        await("the guild hall", () -> num(game(), "mode") == 8);
        assertEquals("白虎堂", get(eco(), "title"));
    }

    // ---- helpers

    Object player() {
        return get(game(), "player");
    }

    Object eco() {
        return get(game(), "bangpaiData");
    }

    int delay() {
        return num(game(), "delayTicks");
    }

    /** From the town's place list: 帮派总部 → create (op 63 kind 1) → form 29 → confirm (42). */
    void createGuild(String name, String slogan) {
        press(DOWN, DOWN, FIRE, DOWN, FIRE);
        typeTwo(name, slogan);
        await("the confirmation", () -> delay() == 4 && num(eco(), "state") == 1);
        press(FIRE);
        await("created", () -> "创建帮派成功".equals(shown()));
        dismiss();
    }

    /** Main menu (open) → 指令 → the guild tab's grid, on cell 0. */
    void orderGuildTab() {
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        await("the order menu", () -> num(game(), "mode") == 3 && num(game(), "menuState2") == 5);
        press(FIRE);
    }
}
