package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import server.Seed;

/**
 * Issue 12: chat on the channels, private chat, friends and mail, through ChatScreen as
 * GameScreen opens it (main menu entry 0, or key 0 on the map), against the stand-in and its bot.
 */
public class ChatJobsTest extends SocialHarness {

    @Test
    public void channelMessageComesBackInTheChatRoomWhichScrollsAndFilters() {
        enterGame("chat01");
        press('0'); // quick chat: the compose row, cursor on send, world channel
        awaitChat(1, 1);
        press(UP, RIGHT, DOWN, FIRE); // channel 2 (附近), send: form 18 with that channel chosen
        type("hello near");
        await("the echo", () -> "hello near".equals(lastText()));
        assertEquals(2, num(lastMessage(), "channel"));
        assertEquals("chat01", get(lastMessage(), "senderName"));
        openChat(0); // 聊天
        press(DOWN, FIRE); // chat room
        await("the chat room", () -> (Boolean) get(chat(), "chatRoomActive"));
        int top = num(chat(), "viewStart");
        press(RIGHT, FIRE, UP); // scroll back one message
        assertEquals(top - 1, num(chat(), "viewStart"));
        press(SOFT_RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE); // filter grid: cell 1 switches channel 2 off
        assertFalse(((boolean[]) get(chat(), "channelEnabled"))[2]);
        final int n = count();
        press(SOFT_RIGHT, LEFT, LEFT, LEFT, FIRE, DOWN, FIRE); // compose in the room, channel 2 still chosen
        type("filtered");
        stays("a message on a filtered channel is dropped", () -> count() == n);
    }

    @Test
    public void eachChannelCheckRefusesWithItsMessage() {
        enterGame("chat02");
        press('0', FIRE); // world channel at level 1
        assertEquals("世界频道需要等级5级", shown());
        dismiss();
        press(UP, RIGHT, RIGHT, DOWN, FIRE); // private channel, no target yet
        assertEquals("私聊对象尚未设定", shown());
        dismiss();
        press(UP, RIGHT, RIGHT, DOWN, FIRE); // guild channel
        assertEquals("未加入帮派", shown());
        dismiss();
        press(UP, RIGHT, DOWN, FIRE); // team channel
        assertEquals("未加入队伍", shown());
        assertEquals("none of them opened the form", canvas, current());
    }

    @Test
    public void worldChannelWantsTwoMinutesBetweenMessages() {
        enterWith("chat03", "totalExp", 16000); // level 5
        press('0', FIRE);
        type("first");
        await("the world echo", () -> "first".equals(lastText()));
        press('0', FIRE);
        type("second");
        assertEquals("需要间隔2分钟", shown());
        stays("the second line is not sent", () -> "first".equals(lastText()));
    }

    @Test
    public void privateChatToAnOnlineFriendShowsLocallyAndTheBotAnswers() {
        enterGame("chat04");
        addBotAsFriend();
        openChat(0);
        press(FIRE); // compose
        press(RIGHT, RIGHT, DOWN, RIGHT, FIRE, FIRE); // private channel, target row, 在线好友
        await("the online friends", () -> num(chat(), "candidateCount") > 0);
        press(FIRE); // the bot
        assertEquals(1000, num(chat(), "chatTargetId"));
        press(FIRE); // send: form 19
        type("hi there");
        assertEquals("hi there", lastText());
        assertEquals(Boolean.TRUE, get(lastMessage(), "outgoing"));
        assertEquals("陪练", get(lastMessage(), "senderName"));
        await("the bot's answer", () -> !(Boolean) get(lastMessage(), "outgoing") && num(lastMessage(), "channel") == 3);
    }

    @Test
    public void privateTargetByNameByIdFromTheListAndFromRecent() {
        enterGame("chat05");
        openChat(0);
        press(FIRE); // compose, cursor on the channel
        press(RIGHT, RIGHT, DOWN, RIGHT, FIRE, RIGHT, FIRE, FIRE); // channel 3, target row, 更多, by name (form 25)
        type("nobody");
        await("not found", () -> "用户不存在或不在线".equals(shown()));
        dismiss();
        press(DOWN, RIGHT, FIRE, RIGHT, FIRE, FIRE); // again, by name
        type("陪练");
        await("found by name", () -> num(chat(), "chatTargetId") == 1000);
        setField(chat(), "chatTargetId", 0);
        press(DOWN, RIGHT, FIRE, RIGHT, FIRE, DOWN, FIRE); // by id (form 26)
        type("1000");
        await("found by id", () -> num(chat(), "chatTargetId") == 1000);
        setField(chat(), "chatTargetId", 0);
        press(RIGHT, FIRE, RIGHT, FIRE, DOWN, DOWN, FIRE); // the player list (33)
        await("the player list", () -> num(chat(), "candidateCount") > 0);
        press(FIRE);
        assertEquals(1000, num(chat(), "chatTargetId"));
        setField(chat(), "chatTargetId", 0);
        press(RIGHT, FIRE, DOWN, FIRE, FIRE); // 最近 → the first recent contact
        assertEquals(1000, num(chat(), "chatTargetId"));
    }

    @Test
    public void friendsAddAnswersListDeleteProfileAndNotices() throws Exception {
        Peer peer = new Peer(server.getPort(), "peer06");
        for (int i = 1; i <= 6; i++) {
            new Peer(server.getPort(), "peer06" + i); // eight online besides the player: two pages
        }
        enterGame("chat06");
        openChat(2); // 好友
        press(DOWN, FIRE, FIRE); // 添加 → by nickname (form 20)
        type("nobody");
        await("no such player", () -> "此人不存在!".equals(shown()));
        dismiss();
        press(DOWN, DOWN, FIRE); // the online list (33)
        await("the online list", () -> num(chat(), "candidateCount") == 7);
        repeat(DOWN, 6);
        press(RIGHT); // page 2, one player
        await("page 2", () -> num(chat(), "candidateCount") == 1);
        press(LEFT); // page 1 again, on its first row
        await("page 1", () -> num(chat(), "candidateCount") == 7);
        press(FIRE); // the bot, first in the list (6 by id)
        await("added", () -> "添加好友成功!".equals(shown()) && num(chat(), "friendCount") == 1);
        await("the bot adds back: 34", () -> "陪练加你为好友".equals(lastText()));
        dismiss();
        press(SOFT_RIGHT, UP, FIRE); // by id (form 21): the bot again
        type("1000");
        await("already a friend", () -> "此人已经是你好友!".equals(shown()));
        dismiss();
        press(FIRE); // by id again: the peer's id fits the form's 4 digits
        type(String.valueOf(peer.roleId));
        await("the peer added", () -> num(chat(), "friendCount") == 2);
        peer.send(6, new Peer.Frame().u8(1).str("chat06"));
        await("34 from the peer", () -> "peer06加你为好友".equals(lastText()));
        peer.close();
        await("74", () -> "peer06下线".equals(lastText()));
        peer = new Peer(server.getPort(), "peer06", false);
        await("35", () -> "peer06上线".equals(lastText()));
        peer.send(42, new Peer.Frame().str("峨眉派").str("一心向善")); // the peer founds a guild
        dismiss();
        press(SOFT_RIGHT, FIRE); // friends menu → 好友列表 (19 once)
        await("the list from the server", () -> !(Boolean) get("waitingReply"));
        assertEquals("each friend once", 2, num(chat(), "friendCount"));
        press(DOWN, FIRE, FIRE); // the peer → 信息查询 (61)
        await("the peer's profile", () -> num(chat(), "subState") == 5 && "peer06".equals(get(get(chat(), "profile"), "nickname")));
        assertEquals("峨眉派", get(get(chat(), "profile"), "guildName"));
        repeat(SOFT_RIGHT, 4); // back to the map: the chat screen lets its pictures go
        openChat(2);
        press(FIRE, FIRE, FIRE); // 好友列表 → the bot → 信息查询
        await("the bot's profile", () -> num(chat(), "subState") == 5 && "陪练".equals(get(get(chat(), "profile"), "nickname")));
        assertNull("the bot is in no guild", get(get(chat(), "profile"), "guildName"));
        assertTrue("its avatar, the peer's, loaded again", get(chat(), "avatarImage") != null);
        press(SOFT_RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE); // the bot → delete → confirm (7)
        assertEquals(1, num(chat(), "friendCount"));
        assertEquals("peer06", get(Array.get(get(chat(), "friends"), 0), "name"));
    }

    @Test
    public void mailIsSentAnsweredStoredAndStillThereAfterARestart() throws Exception {
        int[] ids = Seed.account(server, "chat07", "pass1", "chat07");
        Peer peer = new Peer(server.getPort(), "peer07");
        peer.send(18, new Peer.Frame().i32(ids[0]).str("stored").str("kept for you"));
        loginAndEnter("chat07");
        await("the stored mail (17)", () -> num(chat(), "mailCount") == 1);
        openChat(1); // 邮件
        press(FIRE); // compose
        press(FIRE, DOWN, FIRE); // recipient → nickname (form 27)
        type("陪练");
        press(FIRE); // edit (form 24)
        typeTwo("hello", "how are you");
        press(RIGHT, FIRE); // send: 60 by nickname
        await("the bot's answer (18)", () -> num(chat(), "mailCount") == 2);
        assertEquals("回复：hello", get(mail(1), "title"));
        restart();
        loginAndEnter("chat07");
        await("both mails are back from the record store", () -> num(chat(), "mailCount") == 2);
        openChat(1);
        press(DOWN, FIRE, DOWN, FIRE); // mailbox → the answer
        assertEquals(Boolean.TRUE, get(mail(1), "read"));
        press(FIRE, FIRE); // reply → edit
        typeTwo("again", "thanks");
        press(RIGHT, FIRE); // send by id (18)
        await("the bot answers the reply", () -> num(chat(), "mailCount") == 3);
        press(RIGHT, FIRE); // delete the open mail
        assertEquals(2, num(chat(), "mailCount"));
        assertEquals("the open answer went, not the first mail", "stored", get(mail(0), "title"));
        assertEquals("回复：again", get(mail(1), "title"));
        press(UP, FIRE); // the first mail, read now
        restart();
        loginAndEnter("chat07");
        await("the delete and the read kept", () -> num(chat(), "mailCount") == 2 && (Boolean) get(mail(0), "read"));
        for (int i = 0; i < 22; i++) { // full-length mails: more than 3200 bytes kept
            peer.send(18, new Peer.Frame().i32(ids[0]).str("title of sixteen").str("0123456789012345678901234567890123456789012345678" + i % 10));
        }
        await("all 24", () -> num(chat(), "mailCount") == 24);
        restart();
        loginAndEnter("chat07");
        await("all 24 are back", () -> num(chat(), "mailCount") == 24);
    }

    @Test
    public void theEleventhRoleOnThePhoneKeepsItsMailToo() throws Exception {
        for (int i = 0; i < 10; i++) { // ten roles enter on this phone: the mail index is full
            Seed.account(server, "chat09r" + i, "pass1", "r" + i);
            loginAndEnter("chat09r" + i);
            restart();
        }
        int id = Seed.account(server, "chat09", "pass1", "chat09")[0];
        Peer peer = new Peer(server.getPort(), "peer09");
        loginAndEnter("chat09");
        peer.send(18, new Peer.Frame().i32(id).str("eleventh").str("kept"));
        await("the mail", () -> num(chat(), "mailCount") == 1);
        restart();
        loginAndEnter("chat09");
        await("the mail is back from the record store", () -> num(chat(), "mailCount") == 1);
    }

    @Test
    public void mailToAFriendAndToAnId() throws Exception {
        int id = Seed.account(server, "chat08", "pass1", "chat08")[0];
        Peer peer = new Peer(server.getPort(), "peer08");
        loginAndEnter("chat08");
        openChat(2);
        press(DOWN, FIRE, FIRE); // the peer is the first friend
        type("peer08");
        await("the peer is a friend", () -> num(chat(), "friendCount") == 1);
        dismiss();
        press(FIRE); // the bot the second
        type("陪练");
        await("the bot is a friend", () -> num(chat(), "friendCount") == 2);
        press(FIRE, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        openChat(1); // 邮件
        press(FIRE, FIRE, FIRE); // compose → recipient → 好友 (19)
        await("the friends", () -> num(chat(), "friendCount") == 2);
        press(DOWN, FIRE, DOWN, FIRE); // the bot; edit
        typeTwo("to a friend", "hello");
        press(RIGHT, FIRE); // send by id (18)
        await("the bot's answer", () -> num(chat(), "mailCount") == 1);
        press(DOWN, FIRE, FIRE, RIGHT, FIRE); // mailbox → the answer → delete: none left
        assertEquals(0, num(chat(), "mailCount"));
        peer.send(18, new Peer.Frame().i32(id).str("while here").str("a new one"));
        await("a mail in the open mailbox", () -> num(chat(), "mailCount") == 1);
        press(FIRE); // open it
        assertEquals("while here", get(get(chat(), "draft"), "title"));
        press(SOFT_RIGHT, SOFT_RIGHT);
        press(FIRE, FIRE, DOWN, DOWN, FIRE); // compose → recipient → by id (form 28)
        type("1000");
        press(FIRE);
        typeTwo("by id", "hello again");
        press(RIGHT, FIRE);
        await("answered again", () -> num(chat(), "mailCount") == 2);
        assertEquals("回复：by id", get(mail(1), "title"));
    }
}
