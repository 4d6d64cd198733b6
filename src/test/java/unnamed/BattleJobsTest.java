package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Issue 9: random encounters, the battle commands, win/lose/flee, and the duel with the bot (64). */
public class BattleJobsTest extends FieldJobs {

    /** Every random draw of the game (GameUtil.random) comes out as v % modulo. */
    void rig(final int v) {
        try {
            canvas.getClass().getClassLoader().loadClass("unnamed.GameUtil").getField("random").set(null, new Random() {
                public int nextInt() {
                    return v;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object battle() {
        return get(game(), "battle");
    }

    int bt(String field) {
        return num(battle(), field);
    }

    Object fighter(int i) {
        return ((Object[]) get(battle(), "fighters"))[i];
    }

    void awaitInput() {
        await("the battle menu", () -> gs("mode") == 4 && bt("phase") == 3 && bt("inputMode") == 1);
    }

    /** Battle menu: 0 特技, 1 attack, 3 defend, 4 item, 5 flee; LEFT steps within 1-3 and 4-6, UP/DOWN via 0. */
    void command(int index) {
        awaitInput();
        int sel = bt("selectedIndex");
        if (sel >= 1 && sel <= 3) {
            press(DOWN);
        } else if (sel >= 4) {
            press(UP);
        }
        if (index >= 1 && index <= 3) {
            press(UP);
            repeat(LEFT, index - 1);
        } else if (index >= 4) {
            press(DOWN);
            repeat(LEFT, index - 4);
        }
        assertEquals(index, bt("selectedIndex"));
        press(FIRE);
        if (bt("inputMode") == 2) {
            // several enemies: the first living one
            press(FIRE);
        }
    }

    /** On map 1 with the random draws rigged to v, steps until a fight starts; returns the steps. */
    int encounter(int v) {
        rig(v);
        int i = 0;
        while (i < 40 && gs("mode") != 4) {
            step(i++ % 2 == 0 ? RIGHT : LEFT);
        }
        await("a battle", () -> gs("mode") == 4 && battle() != null);
        return i;
    }

    /** The stand-in's bot draws min(v, bound - 1) from now on. */
    void rigBot(final int v) {
        set(get(server, "bot"), "random", new Random() {
            public int nextInt(int bound) {
                return Math.min(v, bound - 1);
            }
        });
    }

    /** Asks the bot for a duel in private chat, accepts its invitation: a network battle (type 4). */
    Object duel() {
        privateToBot("切磋");
        await("the invitation", () -> gs("activeOverlay") == 8);
        press(FIRE);
        await("the duel", () -> gs("mode") == 4 && battle() != null);
        assertEquals(4, bt("battleType"));
        assertEquals("陪练", get(fighter(0), "name"));
        return battle();
    }

    /** Waits until the battle is left and the map is back; its result: 0 lost, 1 fled, 2 won. */
    int result(Object b) {
        await("the battle ends", () -> battle() == null && gs("mode") == 1);
        return num(b, "battleResult");
    }

    int enemiesHp() {
        int hp = 0;
        for (int i = 0; i < bt("fighterCount"); i++) {
            hp += num(fighter(i), "hp");
        }
        return hp;
    }

    @Test
    public void encounterAttackWinExperienceAndDrop() throws Exception {
        enterGame("fight001");
        leaveTown();
        // with every draw 2 the 20th step meets 1 + 2 of map 1's region enemy (1), on background 1
        assertEquals(20, encounter(2));
        assertEquals(1, bt("battleType"));
        assertEquals(3, bt("fighterCount"));
        assertEquals(1, num(fighter(2), "id"));
        assertEquals(1, bt("battleBgId"));
        assertEquals(3, bt("dropItemId"));
        int exp = pl("expPoints");
        // the status bars' frames are drawn from char_info.png
        awaitInput();
        java.awt.image.BufferedImage bars = javax.imageio.ImageIO.read(getClass().getResource("/res/pic/char_info.png"));
        assertEquals(bars.getRGB(26, 3) & 0xffffff, screen()[12 * 240 + 46] & 0xffffff);
        // the first blow takes what BattleScene computed; the enemy answers
        final int hp = num(fighter(0), "hp"), blood = pl("currentBlood");
        command(1);
        await("the blow", () -> num(fighter(0), "hp") < hp);
        assertEquals(Math.max(0, hp - bt("damageValue")), num(fighter(0), "hp"));
        awaitInput();
        assertTrue("the enemy's turn", pl("currentBlood") < blood);
        while (enemiesHp() > 0) {
            command(1);
            await("the next round", () -> bt("phase") == 3 || enemiesHp() == 0);
        }
        await("win.dat", () -> gs("mode") == 5);
        assertEquals(exp + 3 * 20, pl("expPoints"));
        assertEquals(1, bagCount(3));
        pagesUntil(1);
        await("the drop at the server", () -> ((java.util.List<?>) get(role("fight001"), "bag")).size() == 1);
    }

    @Test
    public void skillDefendItemAndFlee() {
        Object r = seedRole("fight002");
        // 罗汉拳 (skill 12) learned and set for bare hands; two potions; hurt
        set(r, "skills", new byte[] {1, 12, 1, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        invoke(r, "addItem", 3, 2, new byte[4]);
        set(r, "blood", 200);
        loginAndEnter("fight002");
        leaveTown();
        encounter(2);
        assertEquals(3, bt("fighterCount"));
        // 特技: inner power spent, the skill's effect animation, a blow
        final int inner = pl("currentInner"), hp = enemiesHp();
        command(0);
        await("the skill", () -> (Boolean) get(battle(), "showSkillFlash"));
        assertTrue(pl("currentInner") < inner);
        awaitInput();
        assertTrue(enemiesHp() < hp);
        // 防御: the guard pose holds through the enemies' turns
        command(3);
        await("guarding", () -> (Boolean) get(player(), "defending"));
        assertEquals("获得防御效果", get(battle(), "message"));
        // 物品: the potion restores 100 blood
        awaitInput();
        final int blood = pl("currentBlood");
        command(4);
        assertEquals(1, bt("itemCount"));
        press(FIRE);
        final int healed = Math.min(((Number) invoke(player(), "calcMaxBlood")).intValue(), blood + 100);
        await("healed", () -> pl("currentBlood") == healed);
        assertEquals(1, bagCount(3));
        // 逃跑 with a low draw (below the escape rate): the battle ends, back on the map
        rig(0);
        command(5);
        await("fled", () -> gs("mode") == 1 && battle() == null);
    }

    @Test
    public void markedPlayerLosesRunsLoseDatAndRecovers() {
        Object r = seedRole("lose0001");
        // a negative status (state list kind 2, ids 5..9) makes encounters type 2; nearly dead
        invoke(get(r, "signs"), "put", 2, new short[] {5});
        set(r, "blood", 1);
        loginAndEnter("lose0001");
        leaveTown();
        rig(0);
        // a marked player meets enemies from the 60th step on
        set(game(), "encounterSteps", 59);
        step(RIGHT);
        await("a battle", () -> gs("mode") == 4 && battle() != null);
        assertEquals(2, bt("battleType"));
        command(3);
        await("lose.dat", () -> gs("mode") == 5);
        pagesUntil(1);
        assertEquals(((Number) invoke(player(), "calcMaxBlood")).intValue(), pl("currentBlood"));
        // the stand-in, told 0 blood during the battle (23), refills it too on the loss (54)
        await("the blood at the server", () -> num(r, "blood") == pl("currentBlood"));
    }

    @Test
    public void duelWithTheBotWinFleeAndLose() {
        Object r = seedRole("duel0001");
        ((int[]) get(r, "base"))[0] = 120;
        loginAndEnter("duel0001");
        leaveTown();
        rigBot(20);
        // declined: the invitation closes, no battle
        privateToBot("切磋");
        await("the invitation", () -> gs("activeOverlay") == 8);
        press(DOWN, FIRE);
        await("closed", () -> gs("activeOverlay") == 0);
        stays("no battle", () -> battle() == null && gs("mode") == 1);
        // a win: the blows the stand-in computed from the attacks are replayed; the first leaves
        // the bot below 40 blood, and it answers the guard with its 特技
        Object b = duel();
        command(1);
        command(3);
        awaitInput();
        assertEquals(2, num(fighter(0), "actionType"));
        command(1);
        await("the blow", () -> num(fighter(0), "hp") <= 0);
        assertEquals(2, result(b));
        // the 特技 blow (an effect to draw) was taken: the game and the stand-in keep the same blood
        assertEquals(num(r, "blood"), pl("currentBlood"));
        // a flight: the stand-in lets it succeed; the replayed record ends the battle
        b = duel();
        command(5);
        assertEquals(1, result(b));
        // a loss: ten blood left once the bot has invited (it invites none so hurt), guarding; the
        // bot's blow ends it before the game plays it, and the stand-in keeps the blood the game shows
        privateToBot("切磋");
        await("the invitation", () -> gs("activeOverlay") == 8);
        set(r, "blood", 10);
        set(player(), "currentBlood", 10);
        press(FIRE);
        await("the duel", () -> gs("mode") == 4 && battle() != null);
        b = battle();
        command(3);
        assertEquals(0, result(b));
        assertEquals(num(r, "blood"), pl("currentBlood"));
    }

    @Test
    public void duelWithASecondPlayerWhoAnswersWithHisSkill() throws Exception {
        // five blood: the second player's 特技 comes first and takes what is left, no more
        Object r = seedRole("duel0002");
        set(r, "blood", 5);
        loginAndEnter("duel0002");
        leaveTown();
        rigBot(0);
        Peer peer = new Peer(server.getPort(), "peer09");
        // the second player equips skill 12 (an effect) in the bare-hands slot (28), then invites
        Peer.Frame wg = new Peer.Frame().i32(0).u8(0).u8(12);
        wg.write(new byte[11], 0, 11);
        peer.send(28, wg);
        int id = num(role("duel0002"), "id");
        peer.send(63, new Peer.Frame().u8(0).i32(id));
        await("the invitation", () -> gs("activeOverlay") == 8);
        press(FIRE);
        await("the duel", () -> gs("mode") == 4 && battle() != null);
        assertEquals("peer09", get(fighter(0), "name"));
        Object b = battle();
        awaitInput();
        assertTrue(get(fighter(0), "flashName") != null);
        assertEquals(5, pl("currentBlood"));
        command(1);
        peer.send(64, new Peer.Frame().u8(1).u8(2).i32(id));
        peer.await(64);
        byte[] round = peer.await(64);
        assertEquals(5, Peer.i32(round, 12));
        assertEquals(0, result(b));
        assertEquals(0, pl("currentBlood"));
        assertEquals(0, num(r, "blood"));
        // at 0 blood no duel starts: the second player's invitation is refused as one to a busy
        // player, and the bot answers 切磋 as it answers one badly hurt
        peer.send(63, new Peer.Frame().u8(0).i32(id));
        assertEquals(0, peer.await(63)[0]);
        final Object chat = get(game(), "messageBox");
        privateToBot("切磋");
        await("the bot's answer", () -> "你伤得不轻，先去疗伤再来切磋。".equals(
                get(java.lang.reflect.Array.get(get(chat, "messages"), num(chat, "messageCount") - 1), "text")));
        stays("no invitation", () -> gs("activeOverlay") != 8);
        peer.close();
    }
}
