/*
 * Shared steps for the chat, guild, team and trade tests. They read the client's message box and
 * GameScreen fields by reflection and move through menus by key presses. They also fill two-field
 * forms and enter the game after changing a field of the server's role. setField walks up the
 * class chain, so fields declared in a superclass can be set too.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import server.Seed;

/** Steps the chat, guild, team and trade job tests share (issues 12 to 14). */
abstract class SocialHarness extends Harness {

    Object chat() {
        return get(game(), "messageBox");
    }

    int count() {
        return num(chat(), "messageCount");
    }

    Object lastMessage() {
        // Takes the element at messageCount - 1, so this fails on an empty chat; lastText checks
        // for that first.
        return Array.get(get(chat(), "messages"), count() - 1);
    }

    String lastText() {
        return count() == 0 ? null : (String) get(lastMessage(), "text");
    }

    Object mail(int i) {
        return Array.get(get(chat(), "mails"), i);
    }

    /** The question of the yes/no dialog on screen (GameScreen.showTwoLineMessage), or null. */
    String question() {
        // dialogState 2 is the yes/no dialog, and its question is the title of the queue's first
        // entry.
        return num(game(), "dialogState") == 2 ? (String) get(Array.get(get(game(), "dialogQueue"), 0), "title") : null;
    }

    /** The text of the message dialog on screen (GameScreen.setMessageText). */
    String shown() {
        return get(game(), "messageText");
    }

    /** Closes the message dialog on screen with OK. */
    void dismiss() {
        // The 300 ms pause lets the dialog take keys before the first press.
        await("a message", () -> num(game(), "dialogState") > 0);
        sleep(300);
        final String text = shown();
        // Up to three OK presses, each given one second to close the dialog. The loop also stops
        // when a different message replaces this one, and leaves that message open.
        for (int i = 0; i < 3 && num(game(), "dialogState") > 0 && text.equals(shown()); i++) {
            press(FIRE);
            for (long end = System.currentTimeMillis() + 1000; num(game(), "dialogState") > 0
                    && System.currentTimeMillis() < end; ) {
                sleep(20);
            }
        }
        if (num(game(), "dialogState") != 0) {
            // Frame numbers a second apart show whether the client is still drawing while the
            // dialog stays open. The error lists the state that could hold it open.
            int f0 = frame();
            sleep(1000);
            throw new AssertionError("frames " + f0 + " → " + frame() + "; the message stays: " + shown() + " dlg " + num(game(), "dialogState") + " slot "
                    + num(game(), "messageSlot") + " mode " + num(game(), "mode") + "/" + num(game(), "subState")
                    + " delay " + num(game(), "activeOverlay") + " shown " + current().getClass().getSimpleName()
                    + " keyBits " + get("keyBits") + " prev " + get("prevKeyBits") + " waiting " + get("waitingReply"));
        }
    }

    static int num(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    void awaitChat(final int screen, final int sub) {
        await("chat screen " + screen + "/" + sub,
                () -> num(chat(), "screenState") == screen && num(chat(), "subState") == sub);
    }

    /** Main menu (left soft key) → entry 0 → row 0 聊天, 1 邮件 or 2 好友. */
    void openChat(int row) {
        press(SOFT_LEFT, FIRE);
        // Chat screenState 0 is the chat menu, where the row is chosen.
        await("the chat menu", () -> num(chat(), "screenState") == 0);
        repeat(DOWN, row);
        press(FIRE);
    }

    void addBotAsFriend() {
        openChat(2);
        // These presses reach the add-by-name field on the friends screen. The bot's name is typed
        // there, and the soft keys close the chat afterwards.
        press(DOWN, FIRE, FIRE);
        type("陪练");
        await("the bot is a friend", () -> num(chat(), "friendCount") == 1);
        press(FIRE, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
    }

    /** Fills both fields of the two-field form (24 mail, 29 guild) and confirms it. */
    void typeTwo(String first, String second) {
        // The form is a Displayable other than the canvas. It is recognised by having a second
        // input field.
        await("a two-field form", () -> current() != canvas && get(current(), "secondInputField") != null);
        Displayable form = current();
        ((TextField) get(form, "inputField")).setString(first);
        ((TextField) get(form, "secondInputField")).setString(second);
        // Sends the form's confirm command through the display, as pressing it would.
        display().commandAction((Command) get(form, "confirmCommand"), form);
        await("the form closes", () -> current() != form);
    }

    /** enterGame, with one field of the stand-in's role set first. */
    void enterWith(String role, String field, int value) {
        // Element 0 of Seed.account's result is the key of the role in the server's roles map. The
        // field is set there before login.
        int id = Seed.account(server, role, "pass1", role)[0];
        setField(((Map<?, ?>) get(server, "roles")).get(id), field, value);
        loginAndEnter(role);
    }

    void loginAndEnter(String role) {
        menu(0);
        login(role, "pass1");
        awaitState(10);
        press(FIRE);
        awaitState(25);
        // Entering is complete when the game is in mode 2 with subState 1.
        await("the game loads", () -> game() != null && (Integer) get(game(), "mode") == 2 && (Integer) get(game(), "subState") == 1);
    }

    static void setField(Object o, String name, Object value) {
        try {
            // Starts at the object's own class and moves one superclass up for each
            // NoSuchFieldException. If no class in the chain declares the field, it throws.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(o, value);
                    return;
                } catch (NoSuchFieldException e) {
                    // superclass
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }
}
