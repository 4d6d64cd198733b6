/*
 * Runs the whole client from one full-screen canvas. A thread started by start() calls
 * updateKeyEdges, updateState, drawScreen and flushGraphics about every 100 ms, and the byte
 * screenState picks which update and draw methods run. The connection reports link events to
 * onNetworkEvent and decoded messages to dispatchMessage, whose handlers parse little-endian
 * payloads into account, heroSlots and the GameScreen. Every outgoing request fills the shared
 * sendBuf and calls connection.send with a message code. Many requests set waitingReply, which
 * freezes updateState until a reply handler clears it. Text entry goes to an InputForm and comes
 * back through onFormResult or quitForm.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import src.mainMidlet;

/**
 * The loop thread and the network callbacks both change the same fields. Several reply handlers
 * and draw methods are synchronized on this canvas, so parsing a role list or role record never
 * overlaps drawing the role-select or game screen in another synchronized method.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Shared small system font. drawScreen sets it on the Graphics every frame, and initState
     * caches its height in fontHeight.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Set by start() and cleared by stop(). The loop itself watches only the running flag, not
     * this reference.
     */
    public Thread thread;
    /**
     * Checked once per frame by run(). When it turns false, the loop finishes its current frame
     * and then calls midlet.quit, so stop() ends the application rather than pausing it.
     */
    private boolean running = false;
    /**
     * Time of the most recent keyPressed. isKeyRepeating compares it with the clock to detect a
     * key held longer than 200 ms.
     */
    private long lastKeyTime;
    /**
     * Turned on when a login, public login or registration succeeds, and off when returning to the
     * main menu. While on, updateState sends message 79 once more than 60000 ms have passed since
     * lastHeartbeatTime.
     */
    private boolean heartbeatOn = false;
    private long lastHeartbeatTime = 0L;

    /**
     * Bitmask of keys currently held, written by keyPressed and keyReleased on the event thread.
     * The update code treats 0x20000 and 0x10000 as confirm, 0x40000 as back, and 0x1000, 0x8000,
     * 0x2000 and 0x4000 as up, down, left and right.
     */
    public int keyBits = 0x0000;
    /**
     * Copy of keyBits taken at the previous frame, so updateKeyEdges can tell which bits are new.
     */
    public int prevKeyBits = 0x0000;
    /**
     * Bits that went from released to held since the last frame. For example, prev 0x1000 and now
     * 0x11000 gives (0x1000 ^ 0x11000) & 0x11000 = 0x10000, so only the confirm bit fires once,
     * however long the keys stay down.
     */
    public int pressedKeyBits = 0x0000;

    public int fontHeight;
    /**
     * Increased by one in every drawScreen. frameCounter % 2 makes the menu arrows bob and
     * frameCounter % 8 steps the walk animation on role select.
     */
    public int frameCounter;
    /**
     * Selects the screen: 1 main menu, 2 help, 3 about, 30 web info, 4 register, 5 login, 6 role
     * creation, 10 role select, 12/14/16 connecting for register/login/public login, 25 in game,
     * 95 registration done.
     */
    private byte screenState;
    /**
     * Cursor whose meaning depends on the screen. On role select it is the hero slot 0..2, and on
     * the menu it runs 0..5. The code resets it to 0 on most screen changes.
     */
    private int menuIndex;
    /**
     * Toggles between 0 and 1 on role creation: the gender choice on row 1, and month versus day
     * on row 2.
     */
    private int subIndex;
    /**
     * Help page shown, kept between 1 and 2 by updateHelp.
     */
    private int pageIndex;
    /**
     * The menu-side images are loaded by loadImages and dropped by releaseImages before the game
     * starts. sectImage and avatarImage are instead loaded on demand by the loading and
     * role-creation screens.
     */
    private Image coverImage;
    private Image bgTileImage;
    private Image sectImage;
    private Image regImage;
    private Image darkCharImage;
    private Image arrowImage;
    private Image avatarImage;
    private Image bottomImage;
    private Image numberImage;
    /**
     * Walk animations cached by sprite number minus one. Sprites 1 and 2 are the male styles and 3
     * and 4 the female ones (2 + style), and each entry is built the first time it is drawn.
     */
    private Animation[] walkAnims = new Animation[4];
    /**
     * One 1024-byte buffer reused by every outgoing message, each written from offset 0. A request
     * must therefore be fully built and sent before the next one starts. Strings take two bytes
     * per character, so long text shrinks the room left.
     */
    private byte[] sendBuf;
    /**
     * While true, updateState returns at once, so input, screen logic and heartbeats pause until a
     * reply handler or dispatchMessage sets it back to false.
     */
    public boolean waitingReply;
    /**
     * Makes reqStorageList send message 13 only once per session. resetToMenu clears it for the
     * next login.
     */
    private boolean storageRequested = false;

    /**
     * Registration fields edited through InputForm modes 1 and 2 and checked by
     * isRegisterInputValid before sendRegister packs them.
     */
    private String nameInput;
    private String pwdInput;
    private String pwdConfirm;
    /**
     * Role-creation choices. updateRoleSelect sets the defaults (male, avatar 1, style 1, born
     * 1/1) and sendCreateRole sends them.
     */
    private boolean male;
    private byte birthMonth;
    private byte birthDay;
    private byte avatarIndex;
    private byte styleIndex;
    private String roleName;
    /**
     * Starts true and is toggled on the login screen. When set, a successful handleEnterGame
     * stores the typed name and password in mailStore.
     */
    private boolean rememberAccount;

    /**
     * Replaced by a fresh SocketClient on each login, public login or registration attempt, and
     * stopped on failure or on return to the menu.
     */
    private NetworkWorker connection;

    /**
     * The InputForm currently shown, or null. onFormResult reads its input, and in game its mode
     * value selects what the text is used for.
     */
    public InputForm activeForm;
    public mainMidlet midlet;
    /**
     * Created in loadAccount. It holds the saved account name and password, and once a role is
     * chosen it also stores that role's mail.
     */
    public MailStore mailStore;
    private GameScreen gameScreen;
    private AccountInfo account;
    /**
     * Width in pixels of the red loading bar. It grows by one each loading frame and wraps to 0 at
     * 174, the bar's full width.
     */
    private int progress;
    /**
     * 0 means no message. A positive value is shown as GameStrings.messages[errorIndex - 1], and
     * while set the confirm or back key on most screens only clears it.
     */
    private int errorIndex;
    /**
     * False while the socket is connecting and set true by link event 2. drawLoading uses it to
     * switch from the connecting text to the data-reading text.
     */
    private boolean loadingData = false;
    /**
     * Three role summaries from the server. A roleId of 0 or less marks an empty slot that offers
     * role creation.
     */
    private HeroSlot[] heroSlots = new HeroSlot[3];
    /**
     * Slot picked for a new role. It is sent as the first byte of message 4, and
     * handleRegisterResult stores the reply there.
     */
    private byte selectedSlot;
    /**
     * Set on any key press and cleared on any release, even if another key is still down.
     */
    public boolean keyHeld = false;
    /**
     * Scratch digits for drawPageNumber, least significant first. Ten entries hold every positive
     * int.
     */
    private byte[] digitBuf = new byte[10];

    /**
     * Scrolling hints. Entries 0-4 follow the register cursor, 5-10 the login cursor (menuIndex +
     * 5), and 11-17 the role-creation cursor (menuIndex + 11).
     */
    private static String[] hintTexts = {
            "请按确认或OK键设定您的用户名",
            "请按确认或OK键设定您的密码",
            "请再次输入密码，与之前设定的密码相同",
            "提交用户信息到服务器验证",
            "返回主选项界面",
            "请按确认或OK键输入您的用户名",
            "请按确认或OK键输入密码",
            "按键切换是否保存帐号密码；向右可选择公共帐号登录",
            "按键以公共帐号登录",
            "用户信息确认，提交服务器认证；",
            "返回主选项界面",
            "请按确认或OK键设定人物的姓名",
            "请按左右设定人物的性别，不同的性别都有数种头像和造型可供自由搭配",
            "请设定角色的生日，按左右键切换[月][日]；过生日的时候可以收到系统的礼物哦！",
            "请按左右键或确认切换选择喜欢的头像；",
            "请按左右键或确认切换选择喜欢的造型；",
            "按键提交人物信息",
            "返回"
    };

    /**
     * Login identity. userId comes from the server reply, name and password come from storage or
     * the login form, and chatText keeps the last chat line typed in game.
     */
    static final class AccountInfo {
        public int userId;
        public String userName;
        public String password;
        public String chatText;
    }

    /**
     * Role summary shown on role select. spriteIndex is 1 or 2, and isBoy chooses between the male
     * and female sprites. sectIndex 0 shows as none, otherwise it indexes
     * GameStrings.sectNames[sectIndex - 1].
     */
    static final class HeroSlot {
        public int roleId;
        public String name;
        public byte level;
        public byte sectIndex;
        public byte spriteIndex;
        public boolean isBoy;
    }

    /**
     * Passing false to the GameCanvas constructor keeps key events flowing to keyPressed and
     * keyReleased, which the key bitmask relies on. The loop thread does not run until start() is
     * called.
     */
    public MainCanvas(mainMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        menuIndex = 0;
        initState();
        loadImages();
    }

    /**
     * Prepares the main-menu state: caches the font height, loads any saved account, allocates the
     * send buffer and fills the three hero slots as empty.
     */
    private void initState() {
        fontHeight = font.getHeight();
        font.charWidth('中');
        account = new AccountInfo();
        // Must run after account is created, because it copies the stored name and password into
        // it.
        loadAccount();
        sendBuf = new byte[1024];
        screenState = 1;
        nameInput = "";
        pwdInput = "";
        pwdConfirm = "";
        roleName = "";
        for (int i = 0; i < 3; i++) {
            heroSlots[i] = new HeroSlot();
            heroSlots[i].roleId = 0;
        }
        rememberAccount = true;
    }

    /**
     * Each call creates a new thread over this Runnable. Calling it twice without stop() would
     * leave two loops drawing on the same canvas.
     */
    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only lowers the flag. The running loop notices at its next frame, then quits the midlet.
     */
    public synchronized final void stop() {
        running = false;
        thread = null;
    }

    /**
     * One Graphics object from getGraphics is reused for every frame. Each frame is padded to 100
     * ms: a frame that took 30 ms sleeps 70 ms, and one that took 120 ms does not sleep, so the
     * rate is at most about ten frames per second.
     */
    public final void run() {
        Graphics g = getGraphics();
        try {
            while (running) {
                long frameStart = currentTimeMillis();
                updateKeyEdges();
                updateState();
                drawScreen(g);
                flushGraphics();
                long elapsed = currentTimeMillis() - frameStart;
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                }
            }
            // Reached only when running turns false. An InterruptedException instead ends the
            // thread without calling quit.
            midlet.quit();
        } catch (InterruptedException ie) {
        }
    }

    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Used by the constructor and again by resetToMenu, because releaseImages drops these images
     * when a game starts.
     */
    private void loadImages() {
        coverImage = GameUtil.loadImage("/res/pic/cover.png");
        bgTileImage = GameUtil.loadImage("/res/pic/bg_tile.png");
        regImage = GameUtil.loadImage("/res/pic/reg.png");
        darkCharImage = GameUtil.loadImage("/res/pic/darkchar.png");
        arrowImage = GameUtil.loadImage("/res/pic/jiantou.png");
        bottomImage = GameUtil.loadImage("/res/pic/bot.png");
        numberImage = GameUtil.loadImage("/res/pic/number.png");
    }

    /**
     * Drops every menu-side image and cached walk animation so the game screen has the memory. The
     * gc call only asks the VM to collect.
     */
    private void releaseImages() {
        coverImage = null;
        sectImage = null;
        bgTileImage = null;
        regImage = null;
        darkCharImage = null;
        arrowImage = null;
        avatarImage = null;
        bottomImage = null;
        numberImage = null;
        walkAnims[0] = null;
        walkAnims[1] = null;
        walkAnims[2] = null;
        walkAnims[3] = null;
        System.gc();
    }

    /**
     * Builds a new GameScreen bound to the current account.userId. The reload argument is not
     * read.
     */
    private void resetGameModel(boolean reload) {
        gameScreen = new GameScreen(this, account.userId);
    }

    /**
     * Opens the record store and, if it holds a saved login, fills the account fields. Otherwise
     * name and password stay null until a form or reply sets them.
     */
    private void loadAccount() {
        mailStore = new MailStore("pvpjh", this);
        if (mailStore.loadAccount()) {
            account.userName = mailStore.account;
            account.password = mailStore.password;
        }
    }

    /**
     * Called when an input form is cancelled. For the listed screen states it drops the form and
     * shows the canvas again without applying any text. In any other state the form stays on
     * screen.
     */
    public final void quitForm() {
        if ((screenState == 0x04) || (screenState == 0x05) || (screenState == 0x06)) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x19) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x14) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x15) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x14) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x15) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (screenState == 0x18) {
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
    }

    /**
     * Applies the text from activeForm to the field the current screen and cursor point at, then
     * returns to the canvas. The three menu screens are handled first. The game screen then
     * dispatches on activeForm.mode, and other states return without closing the form.
     */
    public final void onFormResult() {

        if (screenState == 0x04) {
            // Register screen rows: 0 user name, 1 password, anything else the confirmation.
            if (menuIndex == 0) {
                nameInput = activeForm.getInput();
            } else if (menuIndex == 1) {
                pwdInput = activeForm.getInput();
            } else {
                pwdConfirm = activeForm.getInput();
            }
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        } else if (screenState == 0x05) {
            // Login screen: row 0 edits the user name and every other row the password.
            if (menuIndex == 0) {
                account.userName = activeForm.getInput();
            } else {
                account.password = activeForm.getInput();
            }
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        } else if (screenState == 0x06) {
            // Role creation: row 0 takes the name as text. Any other row reads a number into the
            // month when subIndex is 0, or the day, cast to a byte.
            if (menuIndex == 0) {
                roleName = activeForm.getInput();
            } else {
                int value = activeForm.getInputAsInt();
                if (subIndex == 0) {
                    birthMonth = (byte) value;
                } else {
                    birthDay = (byte) value;
                }
            }
            activeForm = null;
            Display.getDisplay(midlet).setCurrent(this);
            return;
        } else {
            // 0x19 is 25, the in-game state. Only there do the mode-based branches below run.
            if (screenState != 0x19) {
                return;
            }
        }

        // Public chat. The channel chosen in the form is recorded first, and the text is sent only
        // if the message box's cooldown check for that channel passes. The box closes either way,
        // unless it is inside a chat room.
        if (activeForm.mode == 0x12) {
            account.chatText = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            gameScreen.messageBox.selectedChannel = (byte) activeForm.getSelectedChannel();
            if (gameScreen.messageBox.checkCooldown(gameScreen.messageBox.selectedChannel)) {
                reqSendChat(gameScreen.messageBox.selectedChannel, 0, account.chatText);
            }
            gameScreen.messageBox.closeUnlessInChatRoom();
            return;
        }
        // Private message to the target already chosen in the message box. On channel 3 the line
        // is added locally before sending, so the sender sees it without waiting for an echo.
        if (activeForm.mode == 0x13) {
            account.chatText = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            int targetId = gameScreen.messageBox.chatTargetId;
            String targetName = gameScreen.messageBox.chatTargetName;
            if (gameScreen.messageBox.selectedChannel == 3) {
                gameScreen.messageBox.addMessage(3, targetId, targetName, account.chatText, true);
            }
            reqSendChat(gameScreen.messageBox.selectedChannel, targetId, account.chatText);
            gameScreen.messageBox.closeUnlessInChatRoom();
            return;
        }

        // Adds a friend by nickname only if its display width is 4..12 columns. For example, two
        // CJK characters count 4 and pass, while one counts 2 and is silently dropped.
        if (activeForm.mode == 0x14) {
            String input = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            int len;
            if (((len = displayWidth(input)) <= 12) && (len >= 4)) {
                reqAddHotByNick(input);
            }
            return;
        }

        // Friend by numeric id. The value from getInputAsInt goes straight to reqAddHot with no
        // range check here.
        if (activeForm.mode == 0x15) {
            int value = activeForm.getInputAsInt();
            Display.getDisplay(midlet).setCurrent(this);
            reqAddHot(value);
            return;
        }

        if (activeForm.mode == 0x16) {
            String input = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            reqQueryPlayerInfoByNick(input);
            return;
        }
        if (activeForm.mode == 0x17) {
            int value = activeForm.getInputAsInt();
            Display.getDisplay(midlet).setCurrent(this);
            reqQueryPlayerInfo(value, true);
            return;
        }

        // Mail draft: the first field becomes the title and the second the body. The canvas is
        // shown again only after the draft is stored.
        if (activeForm.mode == 0x18) {
            String input = activeForm.getInput();
            String input2 = activeForm.getSecondInput();
            gameScreen.messageBox.setDraftTitleBody(input, input2);
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        // Player search by name or id, and mail recipient by id or name. Empty names and ids of 0
        // or less fall through and send nothing.
        if (activeForm.mode == 0x19) {
            String input = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            if (input.length() > 0) {
                reqFindPlayerByName(input);
                return;
            }
        } else if (activeForm.mode == 0x1A) {
            int value = activeForm.getInputAsInt();
            Display.getDisplay(midlet).setCurrent(this);
            if (value > 0) {
                reqFindPlayerById(value);
                return;
            }
        } else if (activeForm.mode == 0x1C) {
            int value = activeForm.getInputAsInt();
            Display.getDisplay(midlet).setCurrent(this);
            if (value > 0) {
                gameScreen.messageBox.setDraftRecipientId(value);
                return;
            }
        } else if (activeForm.mode == 0x1B) {
            String input = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            if (input.length() > 0) {
                gameScreen.messageBox.setDraftRecipientName(input);
                return;
            }
        }

        // Guild prompt, name entry and amount entry are handed to GameScreen with true as their
        // first argument.
        if (activeForm.mode == 0x1D) {
            String input = activeForm.getInput();
            String input2 = activeForm.getSecondInput();
            gameScreen.showGuildPrompt(input, input2);
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (activeForm.mode == 0x1E) {
            String input = activeForm.getInput();
            Display.getDisplay(midlet).setCurrent(this);
            gameScreen.onNameInput(true, input);
            return;
        }

        if (activeForm.mode == 0x1F) {
            int value = activeForm.getInputAsInt();
            Display.getDisplay(midlet).setCurrent(this);
            gameScreen.onAmountInput(true, value);
            return;
        }
    }

    /**
     * Parses message 29, the full record of the role chosen with reqEnterGame, into
     * gameScreen.player, then requests the follow-up data. Byte 0 must be 1, otherwise nothing
     * happens. Fields are little-endian at fixed steps, so every skipped byte below must stay
     * skipped or all later fields shift.
     */
    private synchronized void handleRoleInfo(byte[] data, int length) {
        if (data[0] != 0x01) {
            return;
        }
        gameScreen.player.roleId = GameUtil.readIntLittle(data, 1);
        // Name length is a byte count, two per character as the senders in this class write them.
        // A 4-character name gives 8, so the avatar byte sits at 7 + 8 = 15.
        short nameLen = GameUtil.readShortLittle(data, 5);
        gameScreen.player.name = GameUtil.readString16(data, 7, nameLen);
        int pos = 7 + nameLen;
        gameScreen.player.avatar = data[pos++];
        gameScreen.player.style = data[pos++];
        // Byte 0 means male. Any other value sets female.
        if (data[pos] == 0) {
            gameScreen.player.female = false;
        } else {
            gameScreen.player.female = true;
        }
        pos++;
        gameScreen.player.birthday[0] = data[pos++];
        gameScreen.player.birthday[1] = data[pos++];
        // This byte is skipped, as are the ones after the exp fields, the 4 bytes after the sect
        // and the byte after those.
        pos++;
        gameScreen.currentMapId = data[pos++];
        gameScreen.startTileX = data[pos++];
        gameScreen.startTileY = data[pos++];
        gameScreen.player.expPoints = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.setExp(GameUtil.readIntLittle(data, pos));
        pos += 4;
        pos++;
        gameScreen.player.sect = data[pos];
        pos++;
        pos += 4;
        pos++;
        // Money goes through changeMoney with kind 2 instead of a plain field assignment.
        gameScreen.player.changeMoney(2, GameUtil.readIntLittle(data, pos));
        pos += 4;
        gameScreen.player.savings = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.currentEnergy = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.currentBlood = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.currentInner = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.bagCapacity = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.bonusHp = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.reputation = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.fame = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.karma = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.honor = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseStrength = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseAptitude = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseFortune = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseAgility = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseComposure = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.baseConstitution = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.maxInner = GameUtil.readIntLittle(data, pos);
        pos += 4;
        // Twelve skill records follow, each a 1-byte level and a 4-byte exp (5 bytes, 60 in all),
        // stored as skills 1..12.
        for (int i = 0; i < 12; i++) {
            byte level = data[pos];
            pos++;
            int exp = GameUtil.readIntLittle(data, pos);
            pos += 4;
            gameScreen.player.setSkillLevelAndExp(i + 1, level, exp);
        }
        gameScreen.player.guildId = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.guildState = data[pos++];
        gameScreen.player.guildRank = data[pos++];
        // These flags are only ever set to true here. A 0 byte leaves whatever value the player
        // object already had.
        if (data[pos++] == 1) {
            gameScreen.player.autoHeal = true;
        }
        if (data[pos++] == 1) {
            gameScreen.player.autoBattle = true;
        }
        gameScreen.player.mapId = GameUtil.readIntLittle(data, pos);
        pos += 4;
        gameScreen.player.guildContribution = GameUtil.readShortLittle(data, pos);
        // Opens mail storage for this role before asking for buffered mail, then requests skills,
        // items, mail, scene item kinds 1..5 and hotkeys, and finally tells the game screen to
        // start loading.
        mailStore.openUser(gameScreen.player.roleId);
        reqSkillList();
        reqItemList();
        reqBufferMail();
        for (byte phase = 1; phase < 6; phase++) {
            reqSceneItems(phase);
        }
        reqHotkeys();
        gameScreen.startLoading();
    }

    /**
     * Reply to sendLogin (message 1). On failure, byte 1 codes 1, 2 and 3 show errors 3, 4 and 5
     * on the login screen, and the socket is closed. Any other code closes the socket without
     * changing the screen. On success it saves the credentials if chosen and fills the three hero
     * slots.
     */
    private synchronized void handleEnterGame(byte[] data, int length) {
        if (data[0] == 0) {
            if (data[1] == 1) {
                screenState = 5;
                errorIndex = 3;
            }
            if (data[1] == 2) {
                screenState = 5;
                errorIndex = 4;
            }
            if (data[1] == 3) {
                screenState = 5;
                errorIndex = 5;
            }
            connection.stop();
            return;
        }
        if (rememberAccount) {
            mailStore.setAccount(account.userName, account.password);
        }
        int pos = 1;
        int userId = GameUtil.readIntLittle(data, 1);
        pos += 4;
        account.userId = userId;
        // Each slot starts with a 4-byte roleId. An empty slot (0 or less) takes only those 4
        // bytes. A filled one adds a 2-byte length, the name, then gender, sprite, level and sect
        // bytes: for a 2-character name that is 4 + 2 + 4 + 4 = 14 bytes.
        for (int i = 0; i < 3; i++) {
            heroSlots[i].roleId = GameUtil.readIntLittle(data, pos);
            pos += 4;
            if (heroSlots[i].roleId > 0) {
                short nameLen = GameUtil.readShortLittle(data, pos);
                pos += 2;
                heroSlots[i].name = GameUtil.readString16(data, pos, nameLen);
                pos += nameLen;
                if (data[pos++] == 1) {
                    heroSlots[i].isBoy = true;
                } else {
                    heroSlots[i].isBoy = false;
                }
                heroSlots[i].spriteIndex = data[pos++];
                heroSlots[i].level = data[pos++];
                heroSlots[i].sectIndex = data[pos++];
            }
        }
        // Goes to role select with the first slot highlighted and starts the 60-second heartbeat.
        screenState = 10;
        menuIndex = 0;
        heartbeatOn = true;
        lastHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * Reply to the public-account login (message 3). Its slot records have no gender byte, so
     * isBoy keeps whatever value the slot already held. Any failure shows error 3 on the login
     * screen and closes the socket.
     */
    private synchronized void handleCharacterReply(byte[] data, int length) {
        if (data[0] == 0) {
            screenState = 5;
            errorIndex = 3;
            connection.stop();
            return;
        }
        int pos = 1;
        int userId = GameUtil.readIntLittle(data, 1);
        pos += 4;
        account.userId = userId;
        for (int i = 0; i < 3; i++) {
            heroSlots[i].roleId = GameUtil.readIntLittle(data, pos);
            pos += 4;
            if (heroSlots[i].roleId > 0) {
                short nameLen = GameUtil.readShortLittle(data, pos);
                pos += 2;
                heroSlots[i].name = GameUtil.readString16(data, pos, nameLen);
                pos += nameLen;
                heroSlots[i].spriteIndex = data[pos++];
                heroSlots[i].level = data[pos++];
                heroSlots[i].sectIndex = data[pos++];
            }
        }
        screenState = 10;
        menuIndex = 0;
        heartbeatOn = true;
        lastHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * Reply to sendRegister (message 2). Failure code 1 shows error 2 and code 2 shows error 4 on
     * the register screen, and the socket closes. On success the new account has no roles, so all
     * slots are cleared before the registration-done screen.
     */
    private void handleLoginResult(byte[] data, int length) {
        if (data[0] == 0) {
            if (data[1] == 1) {
                screenState = 4;
                errorIndex = 2;
            } else if (data[1] == 2) {
                screenState = 4;
                errorIndex = 4;
            }
            connection.stop();
            return;
        }
        screenState = 95;
        for (int i = 0; i < 3; i++) {
            heroSlots[i].roleId = 0;
        }
        heartbeatOn = true;
        lastHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * Reply to sendCreateRole (message 4). On success the new role fills the slot chosen for
     * creation and the screen goes back to role select. Any other first byte sets error 6 and
     * stays on the creation screen.
     */
    public final synchronized void handleRegisterResult(byte[] data, int length) {
        if (data[0] == 1) {
            if (heroSlots[selectedSlot] == null) {
                heroSlots[selectedSlot] = new HeroSlot();
            }
            // The role id starts at offset 2, so byte 1 is skipped.
            heroSlots[selectedSlot].roleId = GameUtil.readIntLittle(data, 2);
            short nameLen = GameUtil.readShortLittle(data, 6);
            heroSlots[selectedSlot].name = GameUtil.readString16(data, 8, nameLen);
            int pos = 8 + nameLen;
            if (data[pos++] == 1) {
                heroSlots[selectedSlot].isBoy = true;
            } else {
                heroSlots[selectedSlot].isBoy = false;
            }
            heroSlots[selectedSlot].spriteIndex = data[pos++];
            heroSlots[selectedSlot].level = data[pos++];
            heroSlots[selectedSlot].sectIndex = data[pos];
            screenState = 10;
            menuIndex = 0;
            return;
        }
        errorIndex = 6;
    }

    /**
     * Incoming chat line: a kind byte, sender id, then the length-prefixed sender name and text.
     * It is added to the message box marked as not sent by this player.
     */
    public final void handleChatMessage(byte[] data, int length) {
        byte kind = data[0];
        int id = GameUtil.readIntLittle(data, 1);
        short nameLen = GameUtil.readShortLittle(data, 5);
        String name = GameUtil.readString16(data, 7, nameLen);
        int pos = 7 + nameLen;
        short textLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        String text = GameUtil.readString16(data, pos, textLen);
        gameScreen.messageBox.addMessage(kind, id, name, text, false);
    }

    public final void handleBankSavings(byte[] data, int length) {
        gameScreen.player.savings = GameUtil.readIntLittle(data, 0);
    }

    /**
     * Message 30: byte 0 is the current title and byte 1 the count. Count entries follow, and any
     * beyond the titles array's length are ignored.
     */
    private void handleHotkeys(byte[] data, int length) {
        gameScreen.player.title = data[0];
        byte count = data[1];
        for (int i = 0; i < count && i < gameScreen.player.titles.length; i++) {
            gameScreen.player.titles[i] = data[2 + i];
        }
    }

    /**
     * Message 27: a count, then count records of skill id, level and 4-byte exp (6 bytes each),
     * then twelve hotkey bytes. For count 2 the hotkeys start at offset 1 + 12 = 13. Hotkey bytes
     * of 0 or less leave the existing binding.
     */
    public final void handleSkillList(byte[] data, int length) {
        int pos = 1;
        byte count = data[0];
        for (int i = 0; i < count; i++) {
            byte skillId = data[pos++];
            byte level = data[pos++];
            int exp = GameUtil.readIntLittle(data, pos);
            pos += 4;
            gameScreen.player.setSkill(skillId, level, exp);
        }
        for (int i = 0; i < 12; i++) {
            byte slot;
            if ((slot = data[pos++]) > 0) {
                gameScreen.player.setSkillHotkey(i, slot);
            }
        }
    }

    /**
     * Message 12: count records of 11 bytes each (item id, amount, four affix bytes, bound flag).
     * Each is added to the bag, then equipment is refreshed once after all entries.
     */
    private synchronized void handleItemUpdates(byte[] data, int length) {
        byte count = data[0];
        int pos = 1;
        for (int i = 0; i < count; i++) {
            short itemId = GameUtil.readShortLittle(data, pos);
            pos += 2;
            int amount = GameUtil.readIntLittle(data, pos);
            pos += 4;
            byte affixType1 = data[pos++];
            byte affixType2 = data[pos++];
            byte affixType3 = data[pos++];
            byte affixType4 = data[pos++];
            boolean bound = false;
            if (data[pos] == 1) {
                bound = true;
            }
            pos++;
            gameScreen.player.addBagEntry(itemId, amount, affixType1, affixType2, affixType3, affixType4, bound);
        }
        gameScreen.player.refreshEquipment();
    }

    /**
     * Message 13: capacity byte, count, then 10-byte records like the bag ones but without a bound
     * flag. Clears waitingReply set by reqStorageList.
     */
    public final void handleStorageList(byte[] data, int length) {
        gameScreen.player.setStorageCapacity(data[0]);
        byte count = data[1];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            short itemId = GameUtil.readShortLittle(data, pos);
            pos += 2;
            int amount = GameUtil.readIntLittle(data, pos);
            pos += 4;
            byte affixType1 = data[pos++];
            byte affixType2 = data[pos++];
            byte affixType3 = data[pos++];
            byte affixType4 = data[pos++];
            gameScreen.player.appendStorageEntry(itemId, amount, affixType1, affixType2, affixType3, affixType4);
        }
        waitingReply = false;
    }

    /**
     * A friend came online. The name is parsed past but not used, and only the id is marked.
     */
    public final void handleHotOnline(byte[] data, int length) {
        int id = GameUtil.readIntLittle(data, 0);
        GameUtil.readString16(data, 6, GameUtil.readShortLittle(data, 4));
        System.out.println("<Debug>recvHotOnline:" + id);
        gameScreen.messageBox.markOnline(id);
    }

    public final void handleHotOffline(byte[] data, int length) {
        int id = GameUtil.readIntLittle(data, 0);
        System.out.println("<Debug>recvHotOnline:" + id);
        gameScreen.messageBox.markOffline(id);
    }

    /**
     * Length-prefixed text starting at offset 2, shown as a system line in the message box.
     */
    public final void handleSystemMsg(byte[] data, int length) {
        System.out.println("recvSystemMsg");
        String text = GameUtil.readString16(data, 2, GameUtil.readShortLittle(data, 0));
        gameScreen.messageBox.addSystemMessage(text);
    }

    private void forwardToGame(byte[] data, int length) {
        gameScreen.handlePacket(data, length);
    }

    /**
     * Only kind 1 carries a 2-byte value. Every other kind is passed to the game screen with 0.
     */
    private void handleStatusUpdate(byte[] data, int length) {
        byte kind = data[0];
        short value = 0;
        if (kind == 1) {
            value = GameUtil.readShortLittle(data, 1);
        }
        gameScreen.forwardToTask(kind, value);
    }

    /**
     * Reply to an add-friend request. waitingReply is cleared before parsing, so any reply
     * unblocks the screen. Kind 0 with sub 0 or 1 shows a not-found or already-a-friend notice,
     * and other sub codes show nothing. Kind 1 adds the friend with its online flag.
     */
    public final void handleAddHotResult(byte[] data, int length) {
        waitingReply = false;
        System.out.println("recvAddHot:");
        byte kind;
        if ((kind = data[0]) == 0) {
            byte sub;
            if ((sub = data[1]) == 0) {
                gameScreen.setMessageText("此人不存在!");
                return;
            }
            if (sub == 1) {
                gameScreen.setMessageText("此人已经是你好友!");
                return;
            }
        } else if (kind == 1) {
            gameScreen.setMessageText("添加好友成功!");
            int id = GameUtil.readIntLittle(data, 1);
            short nameLen = GameUtil.readShortLittle(data, 5);
            String name = GameUtil.readString16(data, 7, nameLen);
            int pos = 7 + nameLen;
            boolean online = false;
            if (data[pos] == 1) {
                online = true;
            }
            gameScreen.showChoice(id, name, online);
        }
    }

    public final void handleAddFriendNotice(byte[] data, int length) {
        String name = GameUtil.readString16(data, 2, GameUtil.readShortLittle(data, 0));
        gameScreen.messageBox.addSystemMessage(name + "加你为好友");
    }

    /**
     * Message 19: count records of id, length-prefixed name and an online byte (1 means online).
     * Each is offered through showChoice, then clearPrompt runs and waitingReply is cleared.
     */
    public final void handleFriendList(byte[] data, int length) {
        byte count = data[0];
        int pos = 1;
        for (int i = 0; i < count; i++) {
            int id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            short nameLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            String name = GameUtil.readString16(data, pos, nameLen);
            pos += nameLen;
            boolean online = false;
            if (data[pos] == 1) {
                online = true;
            }
            gameScreen.showChoice(id, name, online);
            pos++;
        }
        gameScreen.clearPrompt();
        waitingReply = false;
    }

    /**
     * Message 33: like the friend list but with no online byte. startPrompt runs once after every
     * entry is queued.
     */
    private void handleFriendRequests(byte[] data, int length) {
        int pos = 1;
        byte count = data[0];
        for (int i = 0; i < count; i++) {
            int id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            short nameLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            String name = GameUtil.readString16(data, pos, nameLen);
            pos += nameLen;
            gameScreen.showPrompt(id, name);
        }
        waitingReply = false;
        gameScreen.startPrompt();
    }

    /**
     * Kind 0 reports not found with id 0 and a null name. Kind 1 carries id at offset 1 and the
     * name length at 5. waitingReply is cleared in every case.
     */
    private void handleQueryResult(byte[] data, int length) {
        byte kind;
        if ((kind = data[0]) == 0) {
            gameScreen.showText(0, 0, null);
        } else if (kind == 1) {
            int id = GameUtil.readIntLittle(data, 1);
            String name = GameUtil.readString16(data, 7, GameUtil.readShortLittle(data, 5));
            gameScreen.showText(1, id, name);
        }
        waitingReply = false;
    }

    /**
     * Kind 0 means no data and only clears the wait. Kind 1 carries id, name, the female and style
     * bytes, a 2-byte weapon id and a flags byte, which together update a nearby player.
     */
    private void handlePlayerInfo(byte[] data, int length) {
        System.out.println("recvQueryPlayerInfo:" + data[0]);
        byte kind;
        if ((kind = data[0]) == 0) {
            waitingReply = false;
            return;
        }
        if (kind == 1) {
            int id = GameUtil.readIntLittle(data, 1);
            short nameLen = GameUtil.readShortLittle(data, 5);
            String name = GameUtil.readString16(data, 7, nameLen);
            int pos = 7 + nameLen;
            byte female = data[pos++];
            byte style = data[pos++];
            short weaponId = GameUtil.readShortLittle(data, pos);
            pos += 2;
            byte flags = data[pos];
            gameScreen.setNearPlayer(id, name, style, female, weaponId, flags);
        }
        waitingReply = false;
    }

    /**
     * Fixed 7-byte layout: 4-byte player id, 2-byte weapon id and a flags byte.
     */
    private void handleWeaponChange(byte[] data, int length) {
        int id = GameUtil.readIntLittle(data, 0);
        short weaponId = GameUtil.readShortLittle(data, 4);
        byte flags = data[6];
        gameScreen.updateNearPlayer(id, weaponId, flags);
    }

    /**
     * Message 18: a live mail with id, sender, title and body, each string length-prefixed. The
     * whole mail list is written to storage right away.
     */
    private void handleMail(byte[] data, int length) {
        System.out.println("recvMail:");
        int id = GameUtil.readIntLittle(data, 0);
        short nameLen = GameUtil.readShortLittle(data, 4);
        String sender = GameUtil.readString16(data, 6, nameLen);
        int pos = 6 + nameLen;
        short titleLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        String title = GameUtil.readString16(data, pos, titleLen);
        pos += titleLen;
        short bodyLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        String body = GameUtil.readString16(data, pos, bodyLen);
        gameScreen.messageBox.receiveMail(id, sender, title, body);
        mailStore.saveMails(gameScreen.messageBox.mails, gameScreen.messageBox.mailCount);
    }

    /**
     * Message 17 arrives once per stored mail after reqBufferMail. Each record only adds to the
     * message box, and a record whose id is 0 ends the series and saves the list once. For
     * example, two mails then a 0 record gives two adds and one save.
     */
    private void handleBufferMail(byte[] data, int length) {
        System.out.println("recvBufferMail:");
        int id;
        if ((id = GameUtil.readIntLittle(data, 0)) == 0) {
            mailStore.saveMails(gameScreen.messageBox.mails, gameScreen.messageBox.mailCount);
            return;
        }
        short nameLen = GameUtil.readShortLittle(data, 4);
        String sender = GameUtil.readString16(data, 6, nameLen);
        int pos = 6 + nameLen;
        short titleLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        String title = GameUtil.readString16(data, pos, titleLen);
        pos += titleLen;
        short bodyLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        String body = GameUtil.readString16(data, pos, bodyLen);
        gameScreen.messageBox.receiveMail(id, sender, title, body);
    }

    /**
     * Only kind 0 is handled. Byte 1 is the count, then each record holds a 2-byte id, name, tile
     * x and y, facing, and 2-byte image and frame-set ids for setNpcInfo.
     */
    private void handleFriendSearch(byte[] data, int length) {
        int pos = 1;
        byte kind;
        if ((kind = data[0]) == 0) {
            pos++;
            byte count = data[1];
            for (int i = 0; i < count; i++) {
                short id = GameUtil.readShortLittle(data, pos);
                pos += 2;
                short nameLen = GameUtil.readShortLittle(data, pos);
                pos += 2;
                String name = GameUtil.readString16(data, pos, nameLen);
                pos += nameLen;
                byte tileX = data[pos++];
                byte tileY = data[pos++];
                byte facing = data[pos++];
                short imageId = GameUtil.readShortLittle(data, pos);
                pos += 2;
                short frameSetId = GameUtil.readShortLittle(data, pos);
                pos += 2;
                gameScreen.setNpcInfo(id, name, tileX, tileY, facing, imageId, frameSetId);
            }
            return;
        }
    }

    /**
     * Message 66: a 2-byte count, then 7-byte records (id, map, x, y). Only other players on the
     * current map update a position.
     */
    private void handleScenePlayers(byte[] data, int length) {
        short count = GameUtil.readShortLittle(data, 0);
        int pos = 2;
        for (int i = 0; i < count; i++) {
            int id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            byte mapId = data[pos++];
            byte x = data[pos++];
            byte y = data[pos++];
            System.out.println("recvScenePlayer:" + id + "," + mapId);
            if (id != gameScreen.player.roleId && mapId == gameScreen.currentMapId) {
                gameScreen.updateNearPlayerPos(id, x, y);
            }
        }
    }

    /**
     * Movement of another player on the current map. The packed path length in byte 8 must be
     * 0..10, matching the fresh 10-byte array, or the message is dropped before copying.
     */
    private void handleMovePath(byte[] data, int length) {
        byte[] path = new byte[10];
        int id = GameUtil.readIntLittle(data, 0);
        byte mapId = data[4];
        byte x = data[5];
        byte y = data[6];
        if (id == gameScreen.player.roleId) {
            return;
        }
        if (mapId != gameScreen.currentMapId) {
            return;
        }
        byte steps = data[7];
        int pathLen = data[8];
        if (pathLen < 0 || pathLen > path.length) {
            return;
        }
        System.arraycopy(data, 9, path, 0, pathLen);
        gameScreen.updateNearPlayerData(id, x, y, path, steps);
    }

    /**
     * A flag byte of 1 leaves the player in place. Only flag 0 removes them, and only for ids
     * other than the local player.
     */
    private void handleSceneLeave(byte[] data, int length) {
        int id = GameUtil.readIntLittle(data, 0);
        int flag = 0;
        if (data[4] == 1) {
            flag = 1;
        }
        if (id == gameScreen.player.roleId) {
            return;
        }
        byte mapId = data[5];
        if (flag == 0) {
            gameScreen.removeNearPlayer(id, mapId);
        }
    }

    /**
     * Message 25, requested in kinds 1..5 by handleRoleInfo. Each kind replaces one list on the
     * game screen: 1 state ids, 2 script flags, 3 quest markers, 4 special items, 5 bonus timers.
     * Kind 1 rejects counts larger than its array, and kind 5 caps the count at the array length.
     */
    public final void handleSceneItems(byte[] data, int length) {
        byte kind = data[0];
        byte count = data[1];
        int pos = 2;
        if (kind == 1) {
            if (count < 0 || count > gameScreen.stateIds.length) {
                return;
            }
            gameScreen.stateCount = count;
            for (int i = 0; i < count; i++) {
                gameScreen.stateIds[i] = GameUtil.readShortLittle(data, pos);
                pos += 2;
            }
            return;
        }
        if (kind == 2) {
            gameScreen.scriptFlagCount = 0;
            for (int i = 0; i < count; i++) {
                short id = GameUtil.readShortLittle(data, pos);
                gameScreen.setFlag(id, true);
                pos += 2;
            }
            return;
        }
        if (kind == 3) {
            gameScreen.questMarkerCount = 0;
            for (int i = 0; i < gameScreen.stateIds.length; i++) {
                gameScreen.questMarkerIds[i] = 0;
            }
            for (int i = 0; i < count; i++) {
                short id = GameUtil.readShortLittle(data, pos);
                gameScreen.setQuestMarker(id, true);
                pos += 2;
            }
            return;
        }
        if (kind == 4) {
            gameScreen.clearSpecialItems();
            for (int i = 0; i < count; i++) {
                short id = GameUtil.readShortLittle(data, pos);
                gameScreen.setSpecialItem(id, true);
                pos += 2;
            }
            return;
        }
        if (kind == 5) {
            for (int i = 0; i < gameScreen.bonusTimers.length; i++) {
                gameScreen.bonusTimers[i] = 0;
            }
            for (int i = 0; i < count && i < gameScreen.bonusTimers.length; i++) {
                gameScreen.bonusTimers[i] = GameUtil.readShortLittle(data, pos);
                pos += 2;
            }
            return;
        }
    }

    /**
     * Routes each incoming message code to its parser or to GameScreen. Unknown codes are ignored.
     * Where a case clears waitingReply itself, it does so after the GameScreen call, so the screen
     * stays frozen until the data is applied.
     */
    public final void dispatchMessage(int msgType, byte[] data, int length) {
        switch (msgType) {
            case 1:
                handleEnterGame(data, length);
                return;
            case 2:
                handleLoginResult(data, length);
                return;
            case 3:
                handleCharacterReply(data, length);
                return;
            case 4:
                handleRegisterResult(data, length);
                return;
            case 5:
                handleChatMessage(data, length);
                return;
            case 6:
                handleAddHotResult(data, length);
                return;
            case 8:
                handleBankSavings(data, length);
                return;
            case 12:
                handleItemUpdates(data, length);
                return;
            case 13:
                handleStorageList(data, length);
                return;
            case 17:
                handleBufferMail(data, length);
                return;
            case 18:
                handleMail(data, length);
                return;
            case 19:
                handleFriendList(data, length);
                return;
            case 20:
                handlePlayerInfo(data, length);
                return;
            case 21:
                handleSceneLeave(data, length);
                return;
            case 22:
                handleMovePath(data, length);
                return;
            case 25:
                handleSceneItems(data, length);
                return;
            case 27:
                handleSkillList(data, length);
                return;
            case 29:
                handleRoleInfo(data, length);
                return;
            case 30:
                handleHotkeys(data, length);
                return;
            case 33:
                handleFriendRequests(data, length);
                return;
            case 34:
                handleAddFriendNotice(data, length);
                return;
            case 35:
                handleHotOnline(data, length);
                return;
            case 36:
                handleSystemMsg(data, length);
                return;
            case 37:
                handleQueryResult(data, length);
                return;
            case 38:
                forwardToGame(data, length);
                return;
            case 39:
                handleStatusUpdate(data, length);
                return;
            case 42:
                handleCreateBangpaiReply(data, length);
                return;
            case 43:
                gameScreen.onGuildPacket(data, length);
                waitingReply = false;
                return;
            case 44:
                gameScreen.onRespondGuild(data, length);
                return;
            case 45:
                handleBangpaiQuery(data, length);
                return;
            case 47:
                gameScreen.onGuildMessage(data, length);
                waitingReply = false;
                return;
            case 48:
                gameScreen.onTeamMessage(data, length);
                waitingReply = false;
                return;
            case 49:
                gameScreen.onComposeResult(data, length);
                waitingReply = false;
                return;
            case 50:
                gameScreen.onServerPacket(data, length);
                waitingReply = false;
                return;
            case 51:
                gameScreen.onAckTime(data, length);
                waitingReply = false;
                return;
            case 52:
                gameScreen.onRemitMoney(data, length);
                waitingReply = false;
                return;
            case 53:
                gameScreen.onSetLevel(data, length);
                return;
            case 61:
                gameScreen.onPkReply(data, length);
                waitingReply = false;
                return;
            case 63:
                gameScreen.onInviteReply(data, length);
                return;
            case 64:
                gameScreen.onBattleData(data, length);
                return;
            case 65:
                gameScreen.onPkRefused(data, length);
                return;
            case 66:
                handleScenePlayers(data, length);
                return;
            case 67:
                gameScreen.onRelay(data, length);
                waitingReply = false;
                return;
            case 68:
                handleFriendSearch(data, length);
                return;
            case 69:
                gameScreen.onEnterGuild(data, length);
                waitingReply = false;
                return;
            case 71:
                gameScreen.parseGuildInfo(data, length);
                return;
            case 72:
                handleBangpaiInfoList(data, length);
                return;
            case 73:
                gameScreen.onInformGuild(data, length);
                return;
            case 74:
                handleHotOffline(data, length);
                return;
            case 75:
                gameScreen.onDeleteRole(data, length);
                waitingReply = false;
                return;
            case 76:
                gameScreen.onEnterShop(data, length);
                waitingReply = false;
                break;
            case 80:
                handleWeaponChange(data, length);
                return;
            default:
                break;
        }
    }

    /**
     * Link events from the connection. Event 2 (connected) sends the request the current
     * connecting state is waiting for. Event 3 returns the register and login states to the menu,
     * but not the public-login state 16. Event 0 shows error 7 on the menu, event 100 stores 100
     * in errorIndex, and event 4 shows error 8 and tears the session down.
     */
    public final void onNetworkEvent(int event) {
        if (event == 2) {
            loadingData = true;
            if (screenState == 12) {
                sendRegister();
                return;
            }
            if (screenState == 14) {
                sendLogin();
                return;
            }
            if (screenState == 16) {
                sendPublicLogin();
                return;
            }
        } else if (event == 3) {
            if (screenState == 12) {
                screenState = 1;
                return;
            }
            if (screenState == 14) {
                screenState = 1;
                return;
            }
        } else {
            if (event == 0) {
                errorIndex = 7;
                screenState = 1;
                menuIndex = 0;
                return;
            }
            if (event == 100) {
                errorIndex = 100;
                return;
            }
            if (event == 4) {
                errorIndex = 8;
                resetToMenu();
            }
        }
    }

    /**
     * Accepts only 0-9, A-Z and a-z by ruling out the gaps between those ranges. For example '_'
     * (0x5F) falls between 'Z' and 'a' and fails. An empty string passes, so callers check length
     * separately.
     */
    private boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch;
            if ((ch = s.charAt(i)) > 'z') {
                return false;
            }
            if (ch < '0') {
                return false;
            }
            if (ch > '9' && ch < 'A') {
                return false;
            }
            if (ch > 'Z' && ch < 'a') {
                return false;
            }
        }
        return true;
    }

    /**
     * A role name must be 4..12 display columns wide, the month 1..12 and the day 1..30, so day 31
     * is rejected.
     */
    private boolean isRoleInfoValid() {
        int len;
        if ((len = displayWidth(roleName)) <= 12 && len >= 4) {
            if (birthMonth >= 1 && birthMonth <= 12) {
                if (birthDay >= 1 && birthDay <= 30) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // CJK characters count as two columns
    private int displayWidth(String s) {
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = s.charAt(i)) <= '\u9fa5' && ch >= '\u4e00') {
                width += 2;
            } else {
                width++;
            }
        }
        return width;
    }

    /**
     * Both fields must be non-empty and alphanumeric. There is no length limit here, unlike
     * registration.
     */
    private boolean isLoginInputValid() {
        if (account.password.length() != 0 && account.userName.length() != 0) {
            if (isAlphanumeric(account.password) && isAlphanumeric(account.userName)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Name, password and confirmation must each be 4..16 alphanumeric characters, and the two
     * passwords must match exactly.
     */
    private boolean isRegisterInputValid() {
        if (pwdInput.length() >= 4 && pwdInput.length() <= 16) {
            if (!isAlphanumeric(pwdInput)) {
                return false;
            }
            if (pwdConfirm.length() >= 4 && pwdConfirm.length() <= 16) {
                if (!isAlphanumeric(pwdConfirm)) {
                    return false;
                }
                if (nameInput.length() >= 4 && nameInput.length() <= 16) {
                    if (!isAlphanumeric(nameInput)) {
                        return false;
                    }
                    if (pwdInput.compareTo(pwdConfirm) != 0) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Message 2 payload: three length-prefixed strings (name, password, confirmation), each length
     * being characters × 2, then the bytes 0 and 90. For name "abcd" the length is 8 and the
     * password length field starts at offset 10.
     */
    private void sendRegister() {
        int nameLen = nameInput.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 0, nameLen);
        GameUtil.writeChars(sendBuf, 2, nameInput);
        int pos = 2 + nameLen;
        int pwdLen = pwdInput.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, pwdLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, pwdInput);
        pos += pwdLen;
        int confirmLen = pwdConfirm.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, confirmLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, pwdConfirm);
        pos += confirmLen;
        sendBuf[pos++] = 0;
        sendBuf[pos++] = 90;
        connection.send(2, sendBuf, pos);
    }

    /**
     * The notice length is always written, but its characters only when non-empty. The sent length
     * 2 + nameLen + 2 + noticeLen covers both cases.
     */
    public final void reqCreateBangpai(String name, String notice) {
        int nameLen = name.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 0, nameLen);
        GameUtil.writeChars(sendBuf, 2, name);
        int pos = 2 + nameLen;
        int noticeLen = notice.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, noticeLen);
        pos += 2;
        if (noticeLen > 0) {
            GameUtil.writeChars(sendBuf, pos, notice);
        }
        waitingReply = true;
        connection.send(42, sendBuf, pos + noticeLen);
        System.out.println("reqCreateBangpai");
    }

    private void handleCreateBangpaiReply(byte[] data, int length) {
        int id = 0;
        if (data[0] == 1) {
            id = GameUtil.readIntLittle(data, 1);
        }
        gameScreen.onCreateGuild(data[0], id);
        waitingReply = false;
    }

    /**
     * Guild commands share message 47 with a sub-code in byte 0: 1 apply list, 2 answer an
     * application, 3 kick, 4 member list, 5 set position, 6 apply, 7 quit, 8 abdicate, 9 + kind
     * donate, 11 info page, 12 skill.
     */
    public final void reqBangpaiSetPosition(int position, int playerId) {
        sendBuf[0] = 5;
        sendBuf[1] = (byte) position;
        GameUtil.writeIntLittle(sendBuf, 2, playerId);
        waitingReply = true;
        connection.send(47, sendBuf, 6);
    }

    public final void reqQuitBangpai() {
        sendBuf[0] = 7;
        waitingReply = true;
        connection.send(47, sendBuf, 1);
    }

    public final void reqAbdicateBangpai() {
        System.out.println("<Debug>reqAbdicateBangpai");
        sendBuf[0] = 8;
        waitingReply = true;
        connection.send(47, sendBuf, 1);
    }

    /**
     * Message 57 sub-code 0 asks for a category and 1 for an item, each followed by a 2-byte id.
     */
    public final void reqStoreCategory(int id) {
        sendBuf[0] = 0;
        GameUtil.writeShortLittle(sendBuf, 1, id);
        connection.send(57, sendBuf, 3);
    }

    public final void reqStoreItemInfo(int id) {
        sendBuf[0] = 1;
        GameUtil.writeShortLittle(sendBuf, 1, id);
        connection.send(57, sendBuf, 3);
    }

    public final void reqBangpaiMemberList(int page) {
        sendBuf[0] = 4;
        sendBuf[1] = (byte) page;
        waitingReply = true;
        connection.send(47, sendBuf, 2);
    }

    public final void reqBangpaiReplyApply(int playerId, int accept) {
        sendBuf[0] = 2;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        sendBuf[5] = (byte) accept;
        waitingReply = true;
        connection.send(47, sendBuf, 6);
    }

    public final void reqBangpaiApplyList(int page) {
        sendBuf[0] = 1;
        sendBuf[1] = (byte) page;
        waitingReply = true;
        connection.send(47, sendBuf, 2);
    }

    public final void reqBangpaiKick(int playerId) {
        sendBuf[0] = 3;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        waitingReply = true;
        connection.send(47, sendBuf, 5);
    }

    public final void reqBangpaiInfoPage(int page) {
        sendBuf[0] = 11;
        sendBuf[1] = (byte) page;
        waitingReply = true;
        connection.send(47, sendBuf, 2);
    }

    /**
     * Message 64 with sub-code 1: an action byte and a 4-byte target.
     */
    public final void reqBattleAction(int action, int target) {
        sendBuf[0] = 1;
        sendBuf[1] = (byte) action;
        GameUtil.writeIntLittle(sendBuf, 2, target);
        connection.send(64, sendBuf, 6);
    }

    public final void reqSceneAction(int kind, int option, int x, int y) {
        sendBuf[0] = (byte) kind;
        sendBuf[1] = (byte) option;
        GameUtil.writeShortLittle(sendBuf, 2, x);
        GameUtil.writeShortLittle(sendBuf, 4, y);
        connection.send(54, sendBuf, 6);
    }

    public final void reqApplyBangpai(int bangpaiId) {
        sendBuf[0] = 6;
        GameUtil.writeIntLittle(sendBuf, 1, bangpaiId);
        waitingReply = true;
        connection.send(47, sendBuf, 5);
        System.out.println("reqApplyBangpai:" + bangpaiId);
    }

    /**
     * Zero-length payload. sendBuf is passed but none of it is sent.
     */
    public final void reqTime() {
        waitingReply = true;
        connection.send(51, sendBuf, 0);
    }

    public final void reqEnterShop() {
        waitingReply = true;
        connection.send(76, sendBuf, 0);
    }

    /**
     * Message 63 has three forms told apart only by length: 1 byte kind, 5 bytes kind plus player,
     * 6 bytes kind, answer and player.
     */
    public final void reqInvite(int kind) {
        sendBuf[0] = (byte) kind;
        connection.send(63, sendBuf, 1);
    }

    public final void reqInviteReply(int kind, int answer, int playerId) {
        sendBuf[0] = (byte) kind;
        sendBuf[1] = (byte) answer;
        GameUtil.writeIntLittle(sendBuf, 2, playerId);
        connection.send(63, sendBuf, 6);
    }

    public final void reqInviteTarget(int kind, int playerId) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(63, sendBuf, 5);
    }

    public final void reqRefusePk(int playerId) {
        GameUtil.writeIntLittle(sendBuf, 0, playerId);
        connection.send(65, sendBuf, 5);
    }

    public final void reqBangpaiInfo() {
        waitingReply = true;
        connection.send(72, sendBuf, 0);
    }

    /**
     * The caller decides whether to block input until handleBangpaiQuery clears waitingReply.
     */
    public final void reqQueryBangpai(int bangpaiId, boolean wait) {
        GameUtil.writeIntLittle(sendBuf, 0, bangpaiId);
        this.waitingReply = wait;
        connection.send(45, sendBuf, 4);
        System.out.println("reqQueryBangpai:" + bangpaiId);
    }

    /**
     * Kind 1 carries id, name, slogan, a level byte and the leader name, with each string
     * length-prefixed. Any other kind only clears the wait.
     */
    private void handleBangpaiQuery(byte[] data, int length) {
        if (data[0] == 1) {
            int id = GameUtil.readIntLittle(data, 1);
            short nameLen = GameUtil.readShortLittle(data, 5);
            String name = GameUtil.readString16(data, 7, nameLen);
            int pos = 7 + nameLen;
            short sloganLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            String slogan = GameUtil.readString16(data, pos, sloganLen);
            pos += sloganLen;
            byte level = data[pos++];
            short leaderLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            String leaderName = GameUtil.readString16(data, pos, leaderLen);
            gameScreen.onBangpaiResult(id, name, slogan, level, leaderName);
        }
        waitingReply = false;
    }

    private void handleBangpaiInfoList(byte[] data, int length) {
        if (data[0] == 1) {
            gameScreen.handleBangpaiPacket(data, length);
        }
        waitingReply = false;
    }

    /**
     * Message 4 payload: slot byte, length-prefixed name, gender (1 male, 0 female), month, day,
     * avatar and style bytes. The reply is parsed by handleRegisterResult.
     */
    private void sendCreateRole(String name, boolean isMale, int month, int day, int avatar, int style) {
        sendBuf[0] = selectedSlot;
        int len = name.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 1, len);
        GameUtil.writeChars(sendBuf, 3, name);
        int pos = 3 + len;
        if (isMale) {
            sendBuf[pos++] = 1;
        } else {
            sendBuf[pos++] = 0;
        }
        sendBuf[pos++] = (byte) month;
        sendBuf[pos++] = (byte) day;
        sendBuf[pos++] = (byte) avatar;
        sendBuf[pos++] = (byte) style;
        connection.send(4, sendBuf, pos);
    }

    /**
     * Public-account login has no credentials, only the same two trailing bytes that sendLogin and
     * sendRegister append.
     */
    private void sendPublicLogin() {
        sendBuf[0] = 0;
        sendBuf[1] = 90;
        connection.send(3, sendBuf, 2);
    }

    /**
     * Message 43: a kind byte and a 2-byte value. It blocks input until case 43 in dispatchMessage
     * clears waitingReply.
     */
    public final void reqGuildPacket(int kind, int value) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeShortLittle(sendBuf, 1, value);
        waitingReply = true;
        connection.send(43, sendBuf, 3);
    }

    /**
     * Message 1 payload: length-prefixed user name and password followed by bytes 0 and 90. The
     * reply is handled by handleEnterGame.
     */
    private void sendLogin() {
        int accountLen = account.userName.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 0, accountLen);
        GameUtil.writeChars(sendBuf, 2, account.userName);
        int pos = 2 + accountLen;
        int pwdLen = account.password.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, pwdLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, account.password);
        pos += pwdLen;
        sendBuf[pos++] = 0;
        sendBuf[pos++] = 90;
        connection.send(1, sendBuf, pos);
    }

    public final void reqRelay(int id) {
        GameUtil.writeIntLittle(sendBuf, 0, id);
        waitingReply = true;
        connection.send(67, sendBuf, 4);
    }

    /**
     * Message 5: kind byte, 4-byte target id, then the length-prefixed text. For public channels
     * the caller passes target 0.
     */
    public final void reqSendChat(byte kind, int targetId, String text) {
        sendBuf[0] = kind;
        GameUtil.writeIntLittle(sendBuf, 1, targetId);
        int len = text.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 5, len);
        GameUtil.writeChars(sendBuf, 7, text);
        int pos = 7 + len;
        System.out.println("reqSendChat:" + kind + " ID:" + targetId);
        connection.send(5, sendBuf, pos);
    }

    public final void reqGetBank() {
        System.out.println("reqGetBank()");
        connection.send(8, sendBuf, 0);
    }

    /**
     * Message 38 with sub-code 2, a zero byte and a 4-byte id. Replies with code 38 go straight to
     * GameScreen.handlePacket.
     */
    public final void reqGameData(int id) {
        sendBuf[0] = 2;
        sendBuf[1] = 0;
        GameUtil.writeIntLittle(sendBuf, 2, id);
        connection.send(38, sendBuf, 6);
    }

    public final void reqChangeBank(byte kind, int amount) {
        sendBuf[0] = kind;
        GameUtil.writeIntLittle(sendBuf, 1, amount);
        System.out.println("reqChangeBank:" + amount);
        connection.send(9, sendBuf, 5);
    }

    public final void reqSetOption(int option) {
        sendBuf[0] = (byte) option;
        connection.send(78, sendBuf, 1);
    }

    public final void reqItemList() {
        connection.send(12, sendBuf, 0);
    }

    /**
     * Sends a payload the caller built itself, which can be sendBuf or any other array.
     */
    public final void sendPacket(int msgType, byte[] data, int length) {
        connection.send(msgType, data, length);
    }

    public final void reqSetShortcut(int slot, int value) {
        sendBuf[0] = (byte) slot;
        sendBuf[1] = (byte) value;
        connection.send(46, sendBuf, 2);
    }

    public final void reqHotkeys() {
        connection.send(30, sendBuf, 0);
    }

    public final void reqEmote(int emote) {
        sendBuf[0] = (byte) emote;
        connection.send(41, sendBuf, 1);
    }

    public final void reqLearnSkill(int skillId) {
        sendBuf[0] = 0;
        GameUtil.writeShortLittle(sendBuf, 1, skillId);
        connection.send(55, sendBuf, 3);
    }

    public final void reqSkillList() {
        connection.send(27, sendBuf, 0);
    }

    /**
     * Layout depends on op. Ops 0 and 2 add a 2-byte arg1 and a byte arg2 (4 bytes total). Ops 1,
     * 5 and 6 add two bytes (3 total). Ops 3 and 4 add one byte (2 total). Any other op sends the
     * op byte alone.
     */
    public final void reqItemOperation(int op, int arg1, int arg2) {
        int pos = 0;
        sendBuf[pos++] = (byte) op;
        if (op == 0) {
            GameUtil.writeShortLittle(sendBuf, 1, arg1);
            pos += 2;
            sendBuf[pos++] = (byte) arg2;
        } else if (op != 1 && op != 5 && op != 6) {
            if (op == 2) {
                GameUtil.writeShortLittle(sendBuf, 1, arg1);
                pos += 2;
                sendBuf[pos++] = (byte) arg2;
            } else if (op == 3 || op == 4) {
                sendBuf[pos++] = (byte) arg1;
            }
        } else {
            sendBuf[pos++] = (byte) arg1;
            sendBuf[pos++] = (byte) arg2;
        }
        connection.send(11, sendBuf, pos);
    }

    /**
     * Message 56 is fixed at 7 bytes: sub-code, 2-byte task id, 4-byte value. Sub 0 queries with
     * value 0 and sub 1 submits.
     */
    public final void reqTaskInfo(int taskId) {
        sendBuf[0] = 0;
        GameUtil.writeShortLittle(sendBuf, 1, taskId);
        GameUtil.writeIntLittle(sendBuf, 3, 0);
        connection.send(56, sendBuf, 7);
    }

    public final void reqTaskSubmit(int taskId, int value) {
        sendBuf[0] = 1;
        GameUtil.writeShortLittle(sendBuf, 1, taskId);
        GameUtil.writeIntLittle(sendBuf, 3, value);
        connection.send(56, sendBuf, 7);
    }

    /**
     * Mode 1 targets a player id and mode 2 a length-prefixed name, then the 4-byte amount
     * follows. For name "ab" the length is 4, the amount goes at offset 7 and 11 bytes are sent.
     */
    public final void reqRemitMoney(int playerId, String name, int amount) {
        int pos = 0;
        if (playerId > 0) {
            sendBuf[pos++] = 1;
            GameUtil.writeIntLittle(sendBuf, 1, playerId);
            pos += 4;
        } else {
            sendBuf[0] = 2;
            int len = name.length() * 2;
            GameUtil.writeShortLittle(sendBuf, 1, len);
            GameUtil.writeChars(sendBuf, 3, name);
            pos = 3 + len;
        }
        GameUtil.writeIntLittle(sendBuf, pos, amount);
        pos += 4;
        connection.send(52, sendBuf, pos);
    }

    public final void reqStorage(int kind, int value) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeIntLittle(sendBuf, 1, value);
        connection.send(10, sendBuf, 5);
    }

    /**
     * Message 28 mirrors the skill-list layout with an exp prefix: 4-byte expPoints, skill count,
     * 6 bytes per skill, then twelve hotkey bytes. Three skills give 4 + 1 + 18 + 12 = 35 bytes.
     */
    public final void reqUploadwg() {
        int pos = 0;
        GameUtil.writeIntLittle(sendBuf, 0, gameScreen.player.expPoints);
        pos += 4;
        sendBuf[pos++] = gameScreen.player.skillCount;
        for (int i = 0; i < gameScreen.player.skillCount; i++) {
            sendBuf[pos++] = (byte) gameScreen.player.skills[i].skillId;
            sendBuf[pos++] = gameScreen.player.skills[i].level;
            GameUtil.writeIntLittle(sendBuf, pos, gameScreen.player.skills[i].exp);
            pos += 4;
        }
        for (int i = 0; i < 12; i++) {
            System.out.println("reqUploadwg:" + gameScreen.player.getSkillHotkey(i));
            sendBuf[pos++] = (byte) gameScreen.player.getSkillHotkey(i);
        }
        System.out.println("reqUploadwg");
        connection.send(28, sendBuf, pos);
    }

    public final void reqUseItem(int kind, int itemId, int value) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeShortLittle(sendBuf, 1, itemId);
        GameUtil.writeIntLittle(sendBuf, 3, value);
        connection.send(14, sendBuf, 7);
    }

    public final void reqDropItem(int kind, int value) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeIntLittle(sendBuf, 1, value);
        connection.send(15, sendBuf, 5);
    }

    public final void reqFriendRequests(int kind) {
        waitingReply = true;
        sendBuf[0] = (byte) kind;
        connection.send(33, sendBuf, 1);
    }

    /**
     * Asks for the full role record. The reply arrives as message 29 and is parsed by
     * handleRoleInfo.
     */
    public final void reqEnterGame(int roleId) {
        GameUtil.writeIntLittle(sendBuf, 0, roleId);
        connection.send(29, sendBuf, 4);
    }

    public final void reqSellOption(int kind, int value) {
        sendBuf[0] = (byte) kind;
        sendBuf[1] = (byte) value;
        connection.send(59, sendBuf, 2);
    }

    public final void reqBuyItem(int itemId, int count) {
        System.out.println("reqBuyItem:" + itemId + "," + count);
        GameUtil.writeShortLittle(sendBuf, 0, itemId);
        sendBuf[2] = (byte) count;
        connection.send(58, sendBuf, 3);
    }

    public final void reqSellItem(int itemId, int count) {
        GameUtil.writeShortLittle(sendBuf, 0, itemId);
        sendBuf[2] = (byte) count;
        connection.send(77, sendBuf, 3);
    }

    public final void reqItemDetail(int itemId) {
        GameUtil.writeShortLittle(sendBuf, 0, itemId);
        connection.send(62, sendBuf, 2);
    }

    /**
     * Sends only once until resetToMenu clears storageRequested. Later calls return without
     * blocking input.
     */
    public final void reqStorageList() {
        if (storageRequested) {
            return;
        }
        storageRequested = true;
        waitingReply = true;
        connection.send(13, sendBuf, 0);
    }

    /**
     * Message 6 sub-code 0 adds by id and sub-code 1 by length-prefixed nickname.
     * handleAddHotResult clears the wait.
     */
    public final void reqAddHot(int id) {
        sendBuf[0] = 0;
        GameUtil.writeIntLittle(sendBuf, 1, id);
        System.out.println("reqAddHot id=" + id);
        waitingReply = true;
        connection.send(6, sendBuf, 5);
    }

    public final void reqAddHotByNick(String nick) {
        sendBuf[0] = 1;
        int len = nick.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 1, len);
        GameUtil.writeChars(sendBuf, 3, nick);
        int pos = 3 + len;
        System.out.println("reqAddHot:nick:");
        waitingReply = true;
        connection.send(6, sendBuf, pos);
    }

    /**
     * The caller decides whether to block until case 49 in dispatchMessage clears waitingReply.
     */
    public final void reqCompose(int kind, int first, int second, boolean wait) {
        sendBuf[0] = (byte) kind;
        sendBuf[1] = (byte) first;
        sendBuf[2] = (byte) second;
        this.waitingReply = wait;
        connection.send(49, sendBuf, 3);
    }

    public final void reqEnterBangpai() {
        System.out.println("reqEnterBangpai");
        waitingReply = true;
        connection.send(69, sendBuf, 0);
    }

    /**
     * Message 53 carries the target scene and coordinates as 2-byte values plus the player's
     * current tile as two bytes.
     */
    public final void reqSceneMove(int kind, int sceneId, int x, int y) {
        sendBuf[0] = (byte) kind;
        GameUtil.writeShortLittle(sendBuf, 1, sceneId);
        GameUtil.writeShortLittle(sendBuf, 3, x);
        GameUtil.writeShortLittle(sendBuf, 5, y);
        sendBuf[7] = gameScreen.player.tileX;
        sendBuf[8] = gameScreen.player.tileY;
        connection.send(53, sendBuf, 9);
    }

    public final void reqDelHot(int id) {
        GameUtil.writeIntLittle(sendBuf, 0, id);
        System.out.println("reqDelHot:id=" + id);
        connection.send(7, sendBuf, 4);
    }

    /**
     * Op 1 sends id and count (6 bytes), op 2 a length-prefixed name and count, ops 4 and 5 the id
     * only (5 bytes). Any other op sends just the op byte.
     */
    public final void reqTrade(int op, int playerId, String name, int count) {
        int pos = 0;
        sendBuf[pos++] = (byte) op;
        if (op == 1) {
            GameUtil.writeIntLittle(sendBuf, 1, playerId);
            pos += 4;
            sendBuf[pos++] = (byte) count;
        } else if (op == 2) {
            int len = name.length() * 2;
            GameUtil.writeShortLittle(sendBuf, 1, len);
            GameUtil.writeChars(sendBuf, 3, name);
            pos = 3 + len;
            sendBuf[pos++] = (byte) count;
        } else if (op == 4 || op == 5) {
            GameUtil.writeIntLittle(sendBuf, 1, playerId);
            pos += 4;
        }
        connection.send(50, sendBuf, pos);
    }

    /**
     * Message 20 sub-code 0 looks up by id and sub-code 1 by nickname. handlePlayerInfo clears the
     * wait in every case.
     */
    public final void reqQueryPlayerInfo(int id, boolean wait) {
        sendBuf[0] = 0;
        GameUtil.writeIntLittle(sendBuf, 1, id);
        System.out.println("reqQueryPlayerInfo id=" + id);
        this.waitingReply = wait;
        connection.send(20, sendBuf, 5);
    }

    public final void reqQueryPlayerInfoByNick(String nick) {
        sendBuf[0] = 1;
        int len = nick.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 1, len);
        GameUtil.writeChars(sendBuf, 3, nick);
        int pos = 3 + len;
        System.out.println("reqQueryPlayerInfo:nick:");
        waitingReply = true;
        connection.send(20, sendBuf, pos);
    }

    public final void reqGuildRespond(int id) {
        GameUtil.writeIntLittle(sendBuf, 0, id);
        connection.send(44, sendBuf, 4);
    }

    /**
     * The sub-code is 9 + kind, so kind 0 gives 9 and kind 1 gives 10, followed by a 2-byte
     * amount.
     */
    public final void reqBangpaiDonate(int kind, int amount) {
        sendBuf[0] = (byte) (9 + kind);
        GameUtil.writeShortLittle(sendBuf, 1, amount);
        connection.send(47, sendBuf, 3);
    }

    public final void reqBangpaiSkill(int kind, int value) {
        sendBuf[0] = 12;
        sendBuf[1] = (byte) kind;
        GameUtil.writeShortLittle(sendBuf, 2, value);
        connection.send(47, sendBuf, 4);
    }

    /**
     * Message 37 sub-code 0 finds by id and sub-code 1 by name. Replies go to handleQueryResult.
     */
    public final void reqFindPlayerById(int id) {
        sendBuf[0] = 0;
        GameUtil.writeIntLittle(sendBuf, 1, id);
        waitingReply = true;
        connection.send(37, sendBuf, 5);
    }

    public final void reqFindPlayerByName(String name) {
        sendBuf[0] = 1;
        int len = name.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 1, len);
        GameUtil.writeChars(sendBuf, 3, name);
        waitingReply = true;
        connection.send(37, sendBuf, 3 + len);
    }

    public final void reqPk(int id) {
        GameUtil.writeIntLittle(sendBuf, 0, id);
        waitingReply = true;
        connection.send(61, sendBuf, 4);
    }

    public final void reqFriendList() {
        waitingReply = true;
        connection.send(19, sendBuf, 0);
    }

    /**
     * Message 18: 4-byte recipient id, then the length-prefixed title and body.
     */
    public final void reqSendMail(int targetId, String title, String body) {
        GameUtil.writeIntLittle(sendBuf, 0, targetId);
        int titleLen = title.length() * 2;
        GameUtil.writeShortLittle(sendBuf, 4, titleLen);
        GameUtil.writeChars(sendBuf, 6, title);
        int pos = 6 + titleLen;
        int bodyLen = body.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, bodyLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, body);
        pos += bodyLen;
        System.out.println("reqSendMail:");
        connection.send(18, sendBuf, pos);
    }

    /**
     * Packs three strings back to back for message 60. The sent length ends after the third
     * string's characters.
     */
    public final void reqSubmitText(String first, String second, String third) {
        int firstLen = first.length() * 2;
        GameUtil.writeIntLittle(sendBuf, 0, firstLen);
        GameUtil.writeChars(sendBuf, 2, first);
        int pos = 2 + firstLen;
        int secondLen = second.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, secondLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, second);
        pos += secondLen;
        int thirdLen = third.length() * 2;
        GameUtil.writeShortLittle(sendBuf, pos, thirdLen);
        pos += 2;
        GameUtil.writeChars(sendBuf, pos, third);
        connection.send(60, sendBuf, pos + thirdLen);
    }

    /**
     * Replies come back as a series of message 17 records ending with an id of 0.
     */
    public final void reqBufferMail() {
        connection.send(17, sendBuf, 0);
    }

    // Each path step is packed as a 2-bit direction, four steps per byte
    public final void reqMovePath(byte mapId, byte x, byte y, byte direction, byte[] steps, int count) {
        // Header is map, x, y, facing, step count and packed byte count. A step value v becomes v
        // / 2 - 1, so 2, 4, 6 and 8 map to 0..3. For count 5, packedCount = (5 - 1) / 4 + 1 = 2.
        // The loop fills one full byte, and the last byte gets only step 4 in its top two bits.
        int pos = 0;
        sendBuf[pos++] = mapId;
        sendBuf[pos++] = x;
        sendBuf[pos++] = y;
        sendBuf[pos++] = direction;
        // With no steps, both counts are sent as zero and no packed bytes follow.
        if (count != 0) {
            int packedCount = (count - 1) / 4 + 1;
            sendBuf[pos++] = (byte) count;
            sendBuf[pos++] = (byte) packedCount;
            for (int i = 0; i < packedCount - 1; i++) {
                int packed = (steps[i * 4] / 2 - 1 << 6) | (steps[i * 4 + 1] / 2 - 1 << 4)
                        | (steps[i * 4 + 2] / 2 - 1 << 2) | (steps[i * 4 + 3] / 2 - 1);
                sendBuf[pos++] = (byte) packed;
            }
            // The last byte may hold only one to four steps. Each lower pair is filled only if
            // that step exists, so missing steps stay 0. For count 4, packedCount is 1, the loop
            // is skipped and all three checks pass.
            int last = packedCount - 1;
            int packed = steps[last * 4] / 2 - 1 << 6;
            if (last * 4 + 1 < count) {
                packed |= steps[last * 4 + 1] / 2 - 1 << 4;
            }
            if (last * 4 + 2 < count) {
                packed |= steps[last * 4 + 2] / 2 - 1 << 2;
            }
            if (last * 4 + 3 < count) {
                packed |= steps[last * 4 + 3] / 2 - 1;
            }
            sendBuf[pos++] = (byte) packed;
        } else {
            sendBuf[pos++] = 0;
            sendBuf[pos++] = 0;
        }
        connection.send(22, sendBuf, pos);
    }

    /**
     * Message 23: 2-byte attribute id and 4-byte value.
     */
    public final void reqUpdateAttribute(int attribute, int value) {
        GameUtil.writeShortLittle(sendBuf, 0, attribute);
        GameUtil.writeIntLittle(sendBuf, 2, value);
        System.out.println("reqUpdateAttribute");
        connection.send(23, sendBuf, 6);
    }

    /**
     * Message 24: kind, count, then count 2-byte values. The caller must supply at least count
     * entries.
     */
    public final void reqUpdateSign(int kind, int count, short[] signs) {
        int pos = 0;
        sendBuf[0] = (byte) kind;
        pos++;
        sendBuf[1] = (byte) count;
        pos++;
        for (int i = 0; i < count; i++) {
            GameUtil.writeShortLittle(sendBuf, pos, signs[i]);
            pos += 2;
        }
        System.out.println("reqUpdateSign:" + kind);
        connection.send(24, sendBuf, pos);
    }

    /**
     * kind 0: fully restored, 1: respawned (the 100 money is charged locally). Code 16 is otherwise
     * unused; the client has already applied the change, so the server may ignore it.
     */
    public final void sendRecover(int kind) {
        sendBuf[0] = (byte) kind;
        connection.send(16, sendBuf, 1);
    }

    /**
     * An NPC repaired the bag slot (durability back to full, paid locally). Code 21 is otherwise
     * unused; the server may ignore it.
     */
    public final void sendRepair(int slot) {
        sendBuf[0] = (byte) slot;
        connection.send(21, sendBuf, 1);
    }

    public final void reqSceneList() {
        connection.send(40, sendBuf, 0);
    }

    /**
     * Message 75 sub-code 0 requests deletion and waits for the reply. Sub-code 1 cancels without
     * waiting.
     */
    public final void reqDeleteRole() {
        sendBuf[0] = 0;
        waitingReply = true;
        connection.send(75, sendBuf, 1);
    }

    public final void reqCancelDeleteRole() {
        sendBuf[0] = 1;
        connection.send(75, sendBuf, 1);
    }

    /**
     * Team commands share message 48: 1 list, 2 invite, 3 select, 4 join, 5 set leader, 6 leave, 7
     * dismiss, 8 kick, 9 accept, 10 refuse. Only select, set leader and leave block input until
     * the reply.
     */
    public final void reqTeamList() {
        sendBuf[0] = 1;
        connection.send(48, sendBuf, 1);
    }

    public final void reqTeamSelect(int index) {
        sendBuf[0] = 3;
        sendBuf[1] = (byte) index;
        waitingReply = true;
        connection.send(48, sendBuf, 2);
    }

    public final void reqTeamInvite(int playerId) {
        sendBuf[0] = 2;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(48, sendBuf, 5);
    }

    public final void reqTeamJoin(int playerId) {
        sendBuf[0] = 4;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(48, sendBuf, 5);
    }

    public final void reqTeamSetLeader(int index) {
        sendBuf[0] = 5;
        sendBuf[1] = (byte) index;
        waitingReply = true;
        connection.send(48, sendBuf, 2);
    }

    public final void reqTeamLeave() {
        sendBuf[0] = 6;
        waitingReply = true;
        connection.send(48, sendBuf, 1);
    }

    public final void reqTeamDismiss() {
        sendBuf[0] = 7;
        connection.send(48, sendBuf, 1);
    }

    public final void kickMember(int playerId) {
        sendBuf[0] = 8;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(48, sendBuf, 5);
    }

    public final void reqTeamAccept(int playerId) {
        sendBuf[0] = 9;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(48, sendBuf, 5);
    }

    public final void reqTeamRefuse(int playerId) {
        sendBuf[0] = 10;
        GameUtil.writeIntLittle(sendBuf, 1, playerId);
        connection.send(48, sendBuf, 5);
    }

    /**
     * Message 39: kind, option and a 2-byte value. Replies return as message 39 to
     * handleStatusUpdate.
     */
    public final void reqStatus(int kind, int option, int value) {
        sendBuf[0] = (byte) kind;
        sendBuf[1] = (byte) option;
        GameUtil.writeShortLittle(sendBuf, 2, value);
        connection.send(39, sendBuf, 4);
    }

    /**
     * Called for kinds 1..5 after the role record arrives. Each reply is parsed by
     * handleSceneItems.
     */
    public final void reqSceneItems(byte kind) {
        sendBuf[0] = kind;
        connection.send(25, sendBuf, 1);
    }

    /**
     * A new socket per attempt. State 14 shows the loading screen, and when the link reports event
     * 2, onNetworkEvent sends the login.
     */
    private void startLogin() {
        loadingData = false;
        connection = new SocketClient(this);
        screenState = 14;
        Display.getDisplay(midlet).setCurrent(this);
        connection.start();
    }

    private void startPublicLogin() {
        loadingData = false;
        connection = new SocketClient(this);
        screenState = 16;
        Display.getDisplay(midlet).setCurrent(this);
        connection.start();
    }

    /**
     * Same pattern with state 12. Registration is sent on event 2, and the reply is message 2.
     */
    private void startRegister() {
        loadingData = false;
        connection = new SocketClient(this);
        activeForm = null;
        screenState = 12;
        connection.start();
    }

    /**
     * Must run once at the start of each frame, before any update reads pressedKeyBits, or a press
     * would be seen twice or missed.
     */
    public final void updateKeyEdges() {
        pressedKeyBits = (prevKeyBits ^ keyBits) & keyBits;
        prevKeyBits = keyBits;
    }

    /**
     * Keypad keys and the codes -5, -6 and -7 add their bit to the mask. Codes -1 to -4 replace
     * the whole mask with a single direction bit, dropping any other held key. Codes
     * -1/-2/-3/-4/-5 share bits with keypad 2/8/4/6/5.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyTime = currentTimeMillis();
        if (keyCode == KEY_NUM0) {
            keyBits |= 0x1;
            return;
        }
        if (keyCode == KEY_NUM1) {
            keyBits |= 0x2;
            return;
        }
        if (keyCode == KEY_NUM2) {
            keyBits |= 0x1000;
            return;
        }
        if (keyCode == KEY_NUM3) {
            keyBits |= 0x8;
            return;
        }
        if (keyCode == KEY_NUM4) {
            keyBits |= 0x2000;
            return;
        }
        if (keyCode == KEY_NUM5) {
            keyBits |= 0x10000;
            return;
        }
        if (keyCode == KEY_NUM6) {
            keyBits |= 0x4000;
            return;
        }
        if (keyCode == KEY_NUM7) {
            keyBits |= 0x80;
            return;
        }
        if (keyCode == KEY_NUM8) {
            keyBits |= 0x8000;
            return;
        }
        if (keyCode == KEY_NUM9) {
            keyBits |= 0x200;
            return;
        }
        if (keyCode == KEY_STAR) {
            keyBits |= 0x400;
            return;
        }
        if (keyCode == KEY_POUND) {
            keyBits |= 0x800;
            return;
        }
        if (keyCode == -1) {
            keyBits = 0x1000;
            return;
        }
        if (keyCode == -2) {
            keyBits = 0x8000;
            return;
        }
        if (keyCode == -3) {
            keyBits = 0x2000;
            return;
        }
        if (keyCode == -4) {
            keyBits = 0x4000;
            return;
        }
        if (keyCode == -6) {
            keyBits |= 0x20000;
            return;
        }
        if (keyCode == -7) {
            keyBits |= 0x40000;
            return;
        }
        if (keyCode == -5) {
            keyBits |= 0x10000;
        }
    }

    /**
     * Clears the same bit keyPressed set. Because codes -1 to -4 replaced the mask on press,
     * releasing them just clears their own bit.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        if (keyCode == KEY_NUM0) {
            keyBits &= ~0x1;
            return;
        }
        if (keyCode == KEY_NUM1) {
            keyBits &= ~0x2;
            return;
        }
        if (keyCode == KEY_NUM2) {
            keyBits &= ~0x1000;
            return;
        }
        if (keyCode == KEY_NUM3) {
            keyBits &= ~0x8;
            return;
        }
        if (keyCode == KEY_NUM4) {
            keyBits &= ~0x2000;
            return;
        }
        if (keyCode == KEY_NUM5) {
            keyBits &= ~0x10000;
            return;
        }
        if (keyCode == KEY_NUM6) {
            keyBits &= ~0x4000;
            return;
        }
        if (keyCode == KEY_NUM7) {
            keyBits &= ~0x80;
            return;
        }
        if (keyCode == KEY_NUM8) {
            keyBits &= ~0x8000;
            return;
        }
        if (keyCode == KEY_NUM9) {
            keyBits &= ~0x200;
            return;
        }
        if (keyCode == KEY_STAR) {
            keyBits &= ~0x400;
            return;
        }
        if (keyCode == KEY_POUND) {
            keyBits &= ~0x800;
            return;
        }
        if (keyCode == -1) {
            keyBits &= ~0x1000;
            return;
        }
        if (keyCode == -2) {
            keyBits &= ~0x8000;
            return;
        }
        if (keyCode == -3) {
            keyBits &= ~0x2000;
            return;
        }
        if (keyCode == -4) {
            keyBits &= ~0x4000;
            return;
        }
        if (keyCode == -6) {
            keyBits &= ~0x20000;
            return;
        }
        if (keyCode == -7) {
            keyBits &= ~0x40000;
            return;
        }
        if (keyCode == -5) {
            keyBits &= ~0x10000;
        }
    }

    /**
     * True once any key has been down for more than 200 ms since its last press event.
     */
    public final boolean isKeyRepeating() {
        if (currentTimeMillis() - lastKeyTime > 200L && keyHeld) {
            return true;
        }
        return false;
    }

    /**
     * Left or up moves the cursor back and right or down moves it forward, wrapping between 0 and
     * 5. Confirm opens item 0 login (with saved credentials), 1 register, 2 web info, 3 help, 4
     * about, 5 quit. While an error shows, movement is ignored and confirm only clears it.
     */
    private void updateMainMenu() {
        if ((pressedKeyBits & 0x2000) == 0 && (pressedKeyBits & 0x1000) == 0) {
            if ((pressedKeyBits & 0x4000) == 0 && (pressedKeyBits & 0x8000) == 0) {
                if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                    if (errorIndex > 0) {
                        errorIndex = 0;
                        return;
                    }
                    switch (menuIndex) {
                        case 0:
                            screenState = 5;
                            account.userName = mailStore.account;
                            account.password = mailStore.password;
                            return;
                        case 1:
                            screenState = 4;
                            menuIndex = 0;
                            return;
                        case 2:
                            screenState = 30;
                            return;
                        case 3:
                            screenState = 2;
                            pageIndex = 1;
                            return;
                        case 4:
                            screenState = 3;
                            return;
                        case 5:
                            // Lowers the loop flag, so the current frame finishes and the midlet
                            // quits.
                            stop();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            if (errorIndex > 0) {
                return;
            }
            if (menuIndex < 5) {
                menuIndex++;
                return;
            }
            menuIndex = 0;
            return;
        }
        if (errorIndex > 0) {
            return;
        }
        if (menuIndex > 0) {
            menuIndex--;
            return;
        }
        menuIndex = 5;
    }

    /**
     * Confirm or back returns to the menu. Left and right step between pages 1 and 2 without
     * wrapping.
     */
    private void updateHelp() {
        if ((pressedKeyBits & 0x20000) == 0 && (pressedKeyBits & 0x10000) == 0) {
            if ((pressedKeyBits & 0x40000) != 0) {
                screenState = 1;
                return;
            }
            if ((pressedKeyBits & 0x2000) != 0) {
                if (pageIndex > 1) {
                    pageIndex--;
                    return;
                }
            } else if ((pressedKeyBits & 0x4000) != 0 && pageIndex < 2) {
                pageIndex++;
            }
            return;
        }
        screenState = 1;
    }

    private void updateAbout() {
        if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0 || (pressedKeyBits & 0x40000) != 0) {
            screenState = 1;
        }
    }

    /**
     * Registration left the socket open, so confirm goes straight to role select with the first
     * slot highlighted.
     */
    private void updateRegisterDone() {
        if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
            screenState = 10;
            menuIndex = 0;
        }
    }

    private void updateGame() {
        gameScreen.update();
    }

    /**
     * An empty message 79 that keeps the link alive. It also resets the 60-second timer.
     */
    private void sendHeartbeat() {
        connection.send(79, sendBuf, 0);
        lastHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * The wait check comes first, so no heartbeat is sent while a reply is pending. The connecting
     * states 12, 14 and 16 have no case, so keys do nothing while connecting.
     */
    public final void updateState() {
        if (waitingReply) {
            return;
        }
        if (heartbeatOn && System.currentTimeMillis() - lastHeartbeatTime > 60000L) {
            sendHeartbeat();
        }
        switch (screenState) {
            case 1:
                updateMainMenu();
                return;
            case 2:
                updateHelp();
                return;
            case 3:
            case 30:
                updateAbout();
                return;
            case 4:
                updateRegister();
                return;
            case 5:
                updateLogin();
                return;
            case 6:
                updateCreateRole();
                return;
            case 10:
                updateRoleSelect();
                return;
            case 25:
                updateGame();
                break;
            case 95:
                updateRegisterDone();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current screen and logs any frame that took 500 ms or more to draw.
     */
    private void drawScreen(Graphics g) {
        long start = System.currentTimeMillis();
        frameCounter++;
        g.setFont(font);
        switch (screenState) {
            case 1:
                drawMainMenu(g);
                break;
            case 2:
                drawHelp(g);
                break;
            case 3:
                drawAbout(g);
                break;
            case 4:
                drawRegister(g);
                break;
            case 5:
                drawLogin(g);
                break;
            case 6:
                drawCreateRole(g);
                break;
            case 10:
                drawRoleSelect(g);
                break;
            case 12:
            case 14:
            case 16:
                drawLoading(g);
                break;
            case 25:
                drawGame(g);
                break;
            case 30:
                drawWebInfo(g);
                break;
            case 95:
                drawRegisterDone(g);
                break;
            default:
                break;
        }
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - start) >= 500L) {
            System.out.println("Draw Time:" + elapsed + "ms");
        }
    }

    /**
     * The top 240×320 of coverImage is the backdrop, and the 62×15 strips below it are the
     * highlighted menu labels. The two arrows move 3 px apart and back on alternate frames: the
     * left one sits at x 78 on even frames and 75 on odd.
     */
    private void drawMainMenu(Graphics g) {
        GameUtil.drawImageRegion(g, coverImage, 0, 0, 240, 320, 0, 0);
        if (menuIndex == 0) {
            GameUtil.drawImageRegion(g, coverImage, 0, 320, 62, 15, 89, 236);
        } else if (menuIndex == 1) {
            GameUtil.drawImageRegion(g, coverImage, 0, 335, 62, 15, 89, 236);
        } else if (menuIndex == 2) {
            GameUtil.drawImageRegion(g, coverImage, 154, 320, 62, 15, 89, 236);
        } else if (menuIndex == 3) {
            GameUtil.drawImageRegion(g, coverImage, 61, 335, 62, 15, 89, 236);
        } else if (menuIndex == 4) {
            GameUtil.drawImageRegion(g, coverImage, 122, 320, 62, 15, 89, 236);
        } else {
            GameUtil.drawImageRegion(g, coverImage, 122, 335, 62, 15, 89, 236);
        }
        GameUtil.drawImageRegion(g, coverImage, 217, 321, 10, 9, 78 - frameCounter % 2 * 3, 239);
        GameUtil.drawImageRegion(g, coverImage, 228, 321, 10, 9, 152 + frameCounter % 2 * 3, 239);
        g.setColor(0);
        g.drawString("JH", 240 - font.stringWidth("JH"), 320 - fontHeight, 20);
        if (errorIndex > 0) {
            drawError(g);
        }
    }

    /**
     * Page 1 and page 2 each show part of the connection-help text, with the page number drawn at
     * y 190.
     */
    private void drawHelp(Graphics g) {
        drawBackground(g);
        g.setColor(255, 255, 255);
        if (pageIndex == 1) {
            g.drawString("Q:不能登陆游戏怎么办？", 10, 10, 20);
            int y = GameUtil.drawWrappedText(g, "A:不能登陆游戏怎么办？解决的方法有以下几个：",
                    10, 10 + (GameUtil.fontHeight() + 2), 220, 16777215, 0);
            y = GameUtil.drawWrappedText(g, "1、检查您是否下载了最新版本的江湖客户端",
                    10, y + (GameUtil.fontHeight() + 2), 220, 16777215, 0);
            GameUtil.drawWrappedText(g, "2、检查您下载的版本是不是您手机的专用版本",
                    10, y + (GameUtil.fontHeight() + 2), 220, 16777215, 0);
            GameUtil.fontHeight();
        } else {
            int y = GameUtil.drawWrappedText(g,
                    "3、可能是手机所在地的当地网络问题，无法连入网络，这个问题暂时较难解决，如果您周围的朋友也无法登录，一般都是这个问题。",
                    10, 10, 220, 16777215, 0);
            y = GameUtil.drawWrappedText(g,
                    "4、诺基亚系列手机请确保手机设置了接入点，具体设置方法请至game.example查询",
                    10, y + (GameUtil.fontHeight() + 2), 220, 16777215, 0);
            g.drawString("更多信息请至game.example查询", 10, y + (GameUtil.fontHeight() + 2), 20);
        }
        drawPageNumber(g, 1, 190, pageIndex);
    }

    /**
     * Digits are taken least significant first, then drawn in reverse between two marks taken from
     * x 72 of numberImage. For 12 the count is 2 and x = (240 - 12 - 20) / 2 = 104: marks at 104
     * and 130, digits at 114 and 120. A number of 0 or less draws only the marks.
     */
    public final void drawPageNumber(Graphics g, int row, int y, int number) {
        int count = 0;
        // Each row of numberImage is 10 px tall, so row 1 starts at y 0.
        int srcY = 10 * (row - 1);
        for (; number > 0; number /= 10) {
            digitBuf[count++] = (byte) (number % 10);
        }
        int x = (240 - count * 6 - 20) / 2;
        GameUtil.drawImageRegion(g, numberImage, 72, srcY, 6, 10, x, y);
        x += 10;
        for (int i = count - 1; i >= 0; i--) {
            GameUtil.drawImageRegion(g, numberImage, digitBuf[i] * 6, srcY, 6, 10, x, y);
            x += 6;
        }
        x += 4;
        GameUtil.drawImageRegion(g, numberImage, 72, srcY, 6, 10, x, y);
    }

    private void drawWebInfo(Graphics g) {
        drawBackground(g);
        GameUtil.drawWrappedText(g, "请登录game.example查询各种资料或下载游戏。更多资料添加中～",
                10, 10, 220, 16777215, 0);
    }

    private void drawAbout(Graphics g) {
        drawBackground(g);
        g.setColor(255, 255, 255);
        g.drawString("开发公司：示例游戏工作室", 0, 20, 20);
        g.drawString("官方网站：game.example", 0, 40, 20);
        g.drawString("客服电话：000-00000000", 0, 60, 20);
        g.drawString("短信客服：00000000000", 0, 80, 20);
        g.drawString("客服工作时间：9:00-18:00", 0, 100, 20);
    }

    private synchronized void drawGame(Graphics g) {
        gameScreen.render(g);
    }

    /**
     * Only draws in the three connecting states. The sect picture is chosen once at random and
     * kept, and the red bar grows one pixel per frame across the 174-px track, then starts over.
     */
    private synchronized void drawLoading(Graphics g) {
        if (screenState != 12 && screenState != 14 && screenState != 16) {
            return;
        }
        drawBackground(g);
        g.drawImage(bottomImage, 0, 0, 20);
        g.drawImage(bottomImage, 0, 312, 20);
        if (sectImage == null) {
            sectImage = GameUtil.loadImage("/res/pic/menpai0" + (GameUtil.randomInt(7) + 1) + ".png");
        }
        GameUtil.drawImageRegion(g, sectImage, 0, 0, 240, 116, 0, 96);
        progress++;
        if (progress == 174) {
            progress = 0;
        }
        g.setColor(255, 255, 255);
        g.fillRect(33, 242, 174, 5);
        g.setColor(255, 0, 0);
        g.fillRect(33, 242, progress, 5);
        g.setColor(255, 255, 0);
        if (!loadingData) {
            g.drawString("连接中...", 0, 10, 20);
            return;
        }
        g.drawString("数据读取中...", 0, 10, 20);
    }

    /**
     * Same striped backdrop and border as drawFrame, then the new user name and password for the
     * player to note down.
     */
    private void drawRegisterDone(Graphics g) {
        for (int x = 0; x < 240; x += 16) {
            GameUtil.drawImageRegion(g, regImage, 0, 0, 16, 160, x, 0);
            GameUtil.drawImageRegion(g, regImage, 16, 0, 16, 160, x, 160);
        }
        g.setColor(155, 107, 5);
        g.drawRect(1, 1, 238, 318);
        g.setColor(255, 255, 255);
        g.drawString("注册成功!", (240 - GameUtil.textWidth("注册成功!")) / 2, 20, 20);
        g.drawString("欢迎进入江湖世界", 10, 40, 20);
        g.drawString("您的信息如下:", 10, 60, 20);
        g.drawString("用户名:" + nameInput, 10, 80, 20);
        g.drawString("密码:" + pwdInput, 10, 100, 20);
        GameUtil.drawWrappedText(g,
                "请记住您的用户信息以供下次登录,并妥善保存您的密码,不要轻易向陌生人透露,接下来,请生成角色...",
                10, 140, 220, 16777215, 0);
    }

    /**
     * Tiles the 32×32 background over the 240×320 screen.
     */
    private void drawBackground(Graphics g) {
        for (int x = 0; x < 240; x += 32) {
            for (int y = 0; y < 320; y += 32) {
                g.drawImage(bgTileImage, x, y, 20);
            }
        }
    }

    /**
     * Slots sit at x 40, 104 and 168. Only the highlighted filled slot is animated, with female
     * sprites offset by 2 in walkAnims. Others use a static 22-px-wide cell of darkCharImage:
     * males at (sprite - 1) × 22, females 44 px further. A female with sprite 2 starts at x 66.
     * Below, a filled slot shows name, id, level and sect, and an empty one a create-role panel.
     */
    private synchronized void drawRoleSelect(Graphics g) {
        if (screenState != 10) {
            return;
        }
        drawFrame(g);
        GameUtil.drawImageRegion(g, regImage, 85, 0, 89, 22, 101, 13);
        for (int i = 0; i < 3; i++) {
            int x = 40 + 64 * i;
            if (i == menuIndex) {
                GameUtil.drawImageRegion(g, regImage, 45, 78, 33, 11, x, 88);
            } else {
                GameUtil.drawImageRegion(g, regImage, 45, 89, 33, 11, x, 88);
            }
            if (heroSlots[i].roleId > 0) {
                if (i == menuIndex) {
                    int sprite = heroSlots[i].spriteIndex;
                    if (!heroSlots[i].isBoy) {
                        sprite = heroSlots[i].spriteIndex + 2;
                    }
                    if (walkAnims[sprite - 1] == null) {
                        walkAnims[sprite - 1] = new Animation();
                        walkAnims[sprite - 1].loadImage("walk" + Integer.toString(sprite),
                                "walk" + Integer.toString(sprite) + Integer.toString(3));
                    }
                    walkAnims[sprite - 1].drawFrame(g, 5, frameCounter % 8, x + 15, 94, 0);
                } else if (heroSlots[i].isBoy) {
                    GameUtil.drawImageRegion(g, darkCharImage, (heroSlots[i].spriteIndex - 1) * 22, 0, 22, 40, x + 6, 54);
                } else {
                    GameUtil.drawImageRegion(g, darkCharImage, (heroSlots[i].spriteIndex - 1) * 22 + 44, 0, 22, 40, x + 6, 54);
                }
            }
        }
        if (heroSlots[menuIndex].roleId > 0) {
            GameUtil.drawImageRegion(g, regImage, 54, 100, 29, 11, 38, 136);
            drawInputBox(g, 81, 127, 122, 26);
            g.setColor(0);
            g.drawString(heroSlots[menuIndex].name, 84, 127 + (26 - GameUtil.fontHeight()) / 2, 20);
            GameUtil.drawImageRegion(g, regImage, 87, 144, 29, 11, 38, 173);
            drawInputBox(g, 81, 164, 122, 26);
            g.setColor(0);
            g.drawString(Integer.toString(heroSlots[menuIndex].roleId), 84, 164 + (26 - GameUtil.fontHeight()) / 2, 20);
            GameUtil.drawImageRegion(g, regImage, 163, 144, 29, 11, 38, 210);
            drawInputBox(g, 81, 201, 122, 26);
            g.setColor(0);
            g.drawString(Integer.toString(heroSlots[menuIndex].level), 84, 201 + (26 - GameUtil.fontHeight()) / 2, 20);
            GameUtil.drawImageRegion(g, regImage, 163, 155, 29, 11, 38, 247);
            drawInputBox(g, 81, 238, 122, 26);
            g.setColor(0);
            if (heroSlots[menuIndex].sectIndex > 0) {
                g.drawString(GameStrings.sectNames[heroSlots[menuIndex].sectIndex - 1], 84,
                        238 + (26 - GameUtil.fontHeight()) / 2, 20);
            } else {
                g.drawString("无", 84, 238 + (26 - GameUtil.fontHeight()) / 2, 20);
            }
            GameUtil.drawImageRegion(g, regImage, 85, 90, 40, 16, 12, 284);
            GameUtil.drawImageRegion(g, regImage, 85, 107, 40, 16, 188, 284);
            return;
        }
        drawPanel(g, 2, 128, 236, 128);
        g.setColor(255, 255, 255);
        g.drawString("创建新角色", 5, 140, 20);
        int y = 140 + (GameUtil.fontHeight() + 2);
        g.drawString("您可以自由设定名字、", 5, y, 20);
        y += GameUtil.fontHeight() + 2;
        g.drawString("性别、造型及头像。", 5, y, 20);
        g.drawString("按键进入设定界面", 5, y + (GameUtil.fontHeight() + 2), 20);
        GameUtil.drawImageRegion(g, regImage, 85, 124, 40, 18, 12, 284);
        GameUtil.drawImageRegion(g, regImage, 36, 15, 40, 18, 188, 284);
    }

    /**
     * Rows are 0 name, 1 gender, 2 birthday, 3 avatar, 4 style, 5 submit, 6 back. Left and right
     * change subIndex, the avatar (1..4, no wrap) or the style (1..2). Confirm opens a form,
     * applies the gender, cycles the avatar 4→1 or flips the style. While an error shows, only
     * confirm clears it.
     */
    private void updateCreateRole() {
        if (errorIndex > 0) {
            if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                errorIndex = 0;
            }
            return;
        }
        if ((pressedKeyBits & 0x2000) != 0) {
            if (menuIndex == 1) {
                subIndex = 1 - subIndex;
                return;
            }
            if (menuIndex == 2) {
                subIndex = 1 - subIndex;
                return;
            }
            if (menuIndex == 3) {
                if (avatarIndex > 1) {
                    avatarIndex--;
                    if (male) {
                        avatarImage = GameUtil.loadImage("/res/pic/boy" + avatarIndex + ".png");
                        return;
                    }
                    avatarImage = GameUtil.loadImage("/res/pic/girl" + avatarIndex + ".png");
                    return;
                }
            } else if (menuIndex == 4 && styleIndex == 2) {
                styleIndex = 1;
                return;
            }
        } else if ((pressedKeyBits & 0x4000) != 0) {
            if (menuIndex == 1) {
                subIndex = 1 - subIndex;
                return;
            }
            if (menuIndex == 2) {
                subIndex = 1 - subIndex;
                return;
            }
            if (menuIndex == 3) {
                if (avatarIndex < 4) {
                    avatarIndex++;
                    if (male) {
                        avatarImage = GameUtil.loadImage("/res/pic/boy" + avatarIndex + ".png");
                        return;
                    }
                    avatarImage = GameUtil.loadImage("/res/pic/girl" + avatarIndex + ".png");
                    return;
                }
            } else if (menuIndex == 4 && styleIndex == 1) {
                styleIndex = 2;
                return;
            }
        } else if ((pressedKeyBits & 0x1000) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x8000) != 0) {
            if (menuIndex < 6) {
                menuIndex++;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x20000) == 0 && (pressedKeyBits & 0x10000) == 0) {
            // The back key returns to role select with the cursor on the slot being created.
            if ((pressedKeyBits & 0x40000) != 0) {
                screenState = 10;
                menuIndex = selectedSlot;
            }
        } else {
            if (menuIndex == 0) {
                activeForm = new InputForm(this, 5);
                activeForm.setInput(roleName);
                Display.getDisplay(midlet).setCurrent(activeForm);
                return;
            }
            // Gender changes only on confirm, using subIndex chosen with left and right, and the
            // avatar picture is reloaded for the same index.
            if (menuIndex == 1) {
                if (subIndex == 0) {
                    male = true;
                } else {
                    male = false;
                }
                if (male) {
                    avatarImage = GameUtil.loadImage("/res/pic/boy" + avatarIndex + ".png");
                    return;
                }
                avatarImage = GameUtil.loadImage("/res/pic/girl" + avatarIndex + ".png");
                return;
            }
            if (menuIndex == 2) {
                if (subIndex == 0) {
                    activeForm = new InputForm(this, 6);
                    activeForm.setInput(Integer.toString(birthMonth));
                    Display.getDisplay(midlet).setCurrent(activeForm);
                    return;
                }
                activeForm = new InputForm(this, 7);
                activeForm.setInput(Integer.toString(birthDay));
                Display.getDisplay(midlet).setCurrent(activeForm);
                return;
            }
            if (menuIndex == 3) {
                if (avatarIndex < 4) {
                    avatarIndex++;
                } else {
                    avatarIndex = 1;
                }
                if (male) {
                    avatarImage = GameUtil.loadImage("/res/pic/boy" + avatarIndex + ".png");
                    return;
                }
                avatarImage = GameUtil.loadImage("/res/pic/girl" + avatarIndex + ".png");
                return;
            }
            if (menuIndex == 4) {
                if (styleIndex == 1) {
                    styleIndex = 2;
                    return;
                }
                styleIndex = 1;
                return;
            }
            // Invalid role data sends nothing and shows no error, so the screen simply stays.
            if (menuIndex == 5) {
                if (isRoleInfoValid()) {
                    sendCreateRole(roleName, male, birthMonth, birthDay, avatarIndex, styleIndex);
                    return;
                }
            } else if (menuIndex == 6) {
                screenState = 10;
                menuIndex = selectedSlot;
                return;
            }
        }
    }

    /**
     * Frees menu art, builds a new GameScreen, switches to the in-game state and asks for the
     * highlighted slot's role. The reply is message 29, parsed by handleRoleInfo.
     */
    private void enterGame(int roleId) {
        releaseImages();
        resetGameModel(false);
        gameScreen.initGame(false);
        screenState = 25;
        reqEnterGame(heroSlots[menuIndex].roleId);
    }

    /**
     * Left and right move over slots 0..2. Confirm enters the game on a filled slot, or starts
     * role creation with default choices on an empty one. Back closes the socket, stops heartbeats
     * and returns to the menu.
     */
    private void updateRoleSelect() {
        if ((pressedKeyBits & 0x2000) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
                return;
            }
        } else if ((pressedKeyBits & 0x4000) != 0) {
            if (menuIndex < 2) {
                menuIndex++;
                return;
            }
        } else {
            if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                if (heroSlots[menuIndex].roleId > 0) {
                    enterGame(heroSlots[menuIndex].roleId);
                    return;
                }
                selectedSlot = (byte) menuIndex;
                screenState = 6;
                menuIndex = 0;
                avatarIndex = 1;
                styleIndex = 1;
                male = true;
                avatarImage = GameUtil.loadImage("/res/pic/boy1.png");
                birthMonth = 1;
                birthDay = 1;
                return;
            }
            if ((pressedKeyBits & 0x40000) != 0) {
                connection.stop();
                screenState = 1;
                heartbeatOn = false;
                menuIndex = 0;
            }
        }
    }

    /**
     * Leaves the game or any session: closes the socket, drops the GameScreen, allows a new
     * storage request and reloads the menu images that releaseImages freed.
     */
    public final void resetToMenu() {
        connection.stop();
        screenState = 1;
        heartbeatOn = false;
        menuIndex = 0;
        gameScreen = null;
        storageRequested = false;
        System.gc();
        loadImages();
    }

    /**
     * Rows are 0 name, 1 password, then 2 remember and 3 public login on one row, then 4 submit
     * and 5 back on the next. Up from 2 or 3 goes to 1 and from 4 or 5 to 2. Down from 2 or 3 goes
     * to 4. Left and right only move within the shared rows.
     */
    private void updateLogin() {
        if ((pressedKeyBits & 0x1000) != 0) {
            if (menuIndex == 2 || menuIndex == 3) {
                menuIndex = 1;
                GameUtil.scrollOffset = 0;
                return;
            }
            if (menuIndex == 4 || menuIndex == 5) {
                menuIndex = 2;
                GameUtil.scrollOffset = 0;
                return;
            }
            if (menuIndex > 0) {
                menuIndex--;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x8000) != 0) {
            if (menuIndex == 2 || menuIndex == 3) {
                menuIndex = 4;
                GameUtil.scrollOffset = 0;
                return;
            }
            if (menuIndex < 4) {
                menuIndex++;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else {
            // The back key first clears a shown error. Only a second press leaves for the menu.
            if ((pressedKeyBits & 0x40000) != 0) {
                if (errorIndex > 0) {
                    errorIndex = 0;
                    return;
                }
                screenState = 1;
                menuIndex = 0;
                return;
            }
            if ((pressedKeyBits & 0x4000) != 0) {
                if (menuIndex == 2) {
                    menuIndex = 3;
                    GameUtil.scrollOffset = 0;
                    return;
                }
                if (menuIndex == 4) {
                    menuIndex = 5;
                    GameUtil.scrollOffset = 0;
                    return;
                }
            } else if ((pressedKeyBits & 0x2000) != 0) {
                if (menuIndex == 3) {
                    menuIndex = 2;
                    GameUtil.scrollOffset = 0;
                    return;
                }
                if (menuIndex == 5) {
                    menuIndex = 4;
                    GameUtil.scrollOffset = 0;
                    return;
                }
            } else if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                if (errorIndex > 0) {
                    errorIndex = 0;
                    return;
                }
                if (menuIndex == 0) {
                    activeForm = new InputForm(this, 3);
                    activeForm.setInput(account.userName);
                    Display.getDisplay(midlet).setCurrent(activeForm);
                    return;
                }
                if (menuIndex == 1) {
                    activeForm = new InputForm(this, 4);
                    activeForm.setInput(account.password);
                    Display.getDisplay(midlet).setCurrent(activeForm);
                    return;
                }
                if (menuIndex == 2) {
                    rememberAccount = !rememberAccount;
                    return;
                }
                if (menuIndex == 3) {
                    startPublicLogin();
                    return;
                }
                if (menuIndex == 4) {
                    if (isLoginInputValid()) {
                        startLogin();
                        return;
                    }
                    errorIndex = 1;
                    return;
                }
                // Reached by confirm on row 5, the on-screen back button.
                screenState = 1;
                menuIndex = 0;
            }
        }
    }

    /**
     * Rows are 0 name, 1 password, 2 confirmation, then 3 submit and 4 back side by side. While an
     * error shows, every key except confirm is ignored, and confirm only clears it.
     */
    private void updateRegister() {
        if (errorIndex > 0) {
            if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                errorIndex = 0;
            }
            return;
        }
        if ((pressedKeyBits & 0x1000) != 0) {
            if (menuIndex == 3 || menuIndex == 4) {
                menuIndex = 2;
                GameUtil.scrollOffset = 0;
                return;
            }
            if (menuIndex > 0) {
                menuIndex--;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x8000) != 0) {
            if (menuIndex < 3) {
                menuIndex++;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x4000) != 0) {
            if (menuIndex == 3) {
                menuIndex = 4;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else if ((pressedKeyBits & 0x2000) != 0) {
            if (menuIndex == 4) {
                menuIndex = 3;
                GameUtil.scrollOffset = 0;
                return;
            }
        } else {
            if ((pressedKeyBits & 0x40000) != 0) {
                screenState = 1;
                menuIndex = 0;
                return;
            }
            if ((pressedKeyBits & 0x20000) != 0 || (pressedKeyBits & 0x10000) != 0) {
                if (menuIndex < 3) {
                    if (menuIndex == 0) {
                        activeForm = new InputForm(this, 1);
                        activeForm.setInput(nameInput);
                    } else if (menuIndex == 1) {
                        activeForm = new InputForm(this, 2);
                        activeForm.setInput(pwdInput);
                    } else {
                        // The confirmation uses the same form mode as the password. onFormResult
                        // tells them apart by menuIndex.
                        activeForm = new InputForm(this, 2);
                        activeForm.setInput(pwdConfirm);
                    }
                    Display.getDisplay(midlet).setCurrent(activeForm);
                    return;
                }
                if (menuIndex == 3) {
                    if (isRegisterInputValid()) {
                        startRegister();
                        return;
                    }
                    errorIndex = 1;
                    return;
                }
                screenState = 1;
                menuIndex = 0;
            }
        }
    }

    /**
     * Shared striped backdrop for the account screens: two 16-px texture strips across the width,
     * a gold border, header and footer bars and corner ornaments.
     */
    private void drawFrame(Graphics g) {
        for (int x = 0; x < 240; x += 16) {
            GameUtil.drawImageRegion(g, regImage, 0, 0, 16, 160, x, 0);
            GameUtil.drawImageRegion(g, regImage, 16, 0, 16, 160, x, 160);
        }
        g.setColor(155, 107, 5);
        g.drawRect(1, 1, 238, 318);
        GameUtil.drawImageRegion(g, regImage, 0, 167, 240, 15, 0, 25);
        GameUtil.drawImageRegion(g, regImage, 0, 182, 240, 15, 0, 289);
        GameUtil.drawImageRegion(g, regImage, 32, 0, 53, 78, 0, 0);
        GameUtil.drawImageRegion(g, regImage, 32, 78, 13, 45, 227, 275);
    }

    /**
     * Fills the area with background tiles in rows of up to 32 px. Height 84 gives rows of 32, 32
     * and 20. Columns step by 32 from left until they cover width, so the last column can run past
     * the right edge. Two grey lines mark the top and bottom.
     */
    private void drawPanel(Graphics g, int left, int top, int width, int height) {
        int y = top;
        int rowHeight;
        for (int remaining = height; remaining > 0; remaining -= rowHeight) {
            int x = left;
            if (remaining >= 32) {
                rowHeight = 32;
            } else {
                rowHeight = remaining;
            }
            for (int col = left; col < left + width; col += 32) {
                GameUtil.drawImageRegion(g, bgTileImage, 0, 0, 32, rowHeight, x, y);
                x += 32;
            }
            y += rowHeight;
        }
        g.setColor(77, 87, 89);
        g.drawLine(left, top + 1, left + width, top + 1);
        g.drawLine(left, top + height - 1, left + width, top + height - 1);
    }

    /**
     * The message panel shown on the menu and login screens. Register and role creation draw a
     * narrower panel of their own.
     */
    private void drawError(Graphics g) {
        drawPanel(g, 2, 143, 236, 84);
        GameUtil.drawWrappedText(g, GameStrings.messages[errorIndex - 1], 5, 150, 230, 16776960, 0);
    }

    /**
     * Arrow positions follow the login rows: y 82 and 136 for name and password, x 107 and 160 at
     * y 191 for remember and public login, and x 18 or 194 at y 289 for submit (4) and back (5),
     * since 8 + 176 × 1 + 10 = 194.
     */
    private void drawLogin(Graphics g) {
        drawFrame(g);
        GameUtil.drawImageRegion(g, regImage, 85, 90, 40, 16, 12, 284);
        GameUtil.drawImageRegion(g, regImage, 85, 107, 40, 16, 188, 284);
        GameUtil.drawImageRegion(g, regImage, 85, 45, 93, 22, 100, 13);
        GameUtil.drawImageRegion(g, regImage, 125, 88, 58, 11, 26, 76);
        drawInputBox(g, 100, 69, 122, 26);
        g.setColor(0);
        if (account.userName != null) {
            g.drawString(account.userName, 103, 69 + (26 - GameUtil.fontHeight()) / 2, 20);
        }
        GameUtil.drawImageRegion(g, regImage, 125, 99, 58, 11, 26, 130);
        drawInputBox(g, 100, 123, 122, 26);
        g.setColor(0);
        if (account.password != null) {
            g.drawString(account.password, 103, 123 + (26 - GameUtil.fontHeight()) / 2, 20);
        }
        GameUtil.drawImageRegion(g, regImage, 125, 122, 58, 11, 26, 184);
        if (rememberAccount) {
            GameUtil.drawImageRegion(g, regImage, 32, 123, 14, 14, 100, 184);
        } else {
            GameUtil.drawImageRegion(g, regImage, 32, 137, 14, 14, 100, 184);
        }
        GameUtil.drawImageRegion(g, regImage, 136, 133, 47, 11, 130, 184);
        GameUtil.drawImageRegion(g, regImage, 127, 145, 13, 9, 194, 185);
        drawPanel(g, 2, 240, 238, 32);
        GameUtil.scrollTextLeft(g, hintTexts[menuIndex + 5], 4, 240 + (32 - GameUtil.fontHeight()) / 2, 238, 5, 16776960);
        if (menuIndex < 2) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 155, 82 + menuIndex * 54);
        } else if (menuIndex == 2) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 107, 191);
        } else if (menuIndex == 3) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 160, 191);
        } else {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 8 + 176 * (menuIndex - 4) + 10, 289);
        }
        if (errorIndex > 0) {
            drawError(g);
        }
    }

    /**
     * When an error shows, its panel replaces the hint bar and arrow. Otherwise arrows sit by the
     * three fields or on the submit and back buttons at x 22 or 198.
     */
    private void drawRegister(Graphics g) {
        drawFrame(g);
        GameUtil.drawImageRegion(g, regImage, 85, 90, 40, 16, 12, 284);
        GameUtil.drawImageRegion(g, regImage, 85, 107, 40, 16, 188, 284);
        GameUtil.drawImageRegion(g, regImage, 85, 66, 93, 22, 99, 13);
        GameUtil.drawImageRegion(g, regImage, 125, 88, 58, 11, 26, 76);
        drawInputBox(g, 100, 67, 122, 26);
        g.setColor(0);
        g.drawString(nameInput, 103, 67 + (26 - GameUtil.fontHeight()) / 2, 20);
        GameUtil.drawImageRegion(g, regImage, 125, 99, 58, 11, 26, 130);
        drawInputBox(g, 100, 121, 122, 26);
        g.setColor(0);
        g.drawString(pwdInput, 103, 121 + (26 - GameUtil.fontHeight()) / 2, 20);
        GameUtil.drawImageRegion(g, regImage, 125, 110, 58, 11, 26, 184);
        drawInputBox(g, 100, 175, 122, 26);
        g.setColor(0);
        g.drawString(pwdConfirm, 103, 175 + (26 - GameUtil.fontHeight()) / 2, 20);
        if (errorIndex > 0) {
            drawPanel(g, 2, 93, 172, 84);
            GameUtil.drawWrappedText(g, GameStrings.messages[errorIndex - 1], 5, 95, 170, 16776960, 0);
            return;
        }
        drawPanel(g, 2, 240, 236, 32);
        GameUtil.scrollTextLeft(g, hintTexts[menuIndex], 4, 242, 236, 5, 16776960);
        if (menuIndex < 3) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 155, 82 + menuIndex * 54);
            return;
        }
        GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 12 + 176 * (menuIndex - 3) + 10, 289);
    }

    /**
     * The preview sprite follows the same numbering as walkAnims: style for males, 2 + style for
     * females. The avatar and style numbers are drawn from 12-px rows of regImage at (index - 1) ×
     * 12. The arrow goes on the active row, shifted by subIndex for the gender and birthday
     * choices.
     */
    private void drawCreateRole(Graphics g) {
        drawFrame(g);
        GameUtil.drawImageRegion(g, regImage, 85, 22, 91, 21, 96, 13);
        GameUtil.drawImageRegion(g, regImage, 85, 90, 40, 16, 12, 284);
        GameUtil.drawImageRegion(g, regImage, 85, 107, 40, 16, 188, 284);
        GameUtil.drawImageRegion(g, regImage, 56, 100, 29, 11, 65, 60);
        drawInputBox(g, 103, 54, 122, 26);
        if (roleName != null) {
            g.setColor(0);
            g.drawString(roleName, 106, 54 + (26 - GameUtil.fontHeight()) / 2, 20);
        }
        GameUtil.drawImageRegion(g, regImage, 56, 111, 29, 11, 65, 90);
        GameUtil.drawImageRegion(g, regImage, 140, 144, 11, 11, 122, 90);
        GameUtil.drawImageRegion(g, regImage, 151, 144, 11, 11, 175, 90);
        if (male) {
            GameUtil.drawImageRegion(g, regImage, 32, 123, 14, 14, 135, 89);
            GameUtil.drawImageRegion(g, regImage, 32, 137, 14, 14, 189, 89);
        } else {
            GameUtil.drawImageRegion(g, regImage, 32, 123, 14, 14, 189, 89);
            GameUtil.drawImageRegion(g, regImage, 32, 137, 14, 14, 135, 89);
        }
        GameUtil.drawImageRegion(g, regImage, 56, 122, 29, 11, 65, 116);
        drawInputBox(g, 103, 109, 36, 26);
        g.setColor(0);
        g.drawString(Integer.toString(birthMonth), 106, 109 + (26 - GameUtil.fontHeight()) / 2, 20);
        GameUtil.drawImageRegion(g, regImage, 141, 156, 11, 11, 149, 116);
        drawInputBox(g, 169, 109, 36, 26);
        g.setColor(0);
        g.drawString(Integer.toString(birthDay), 172, 109 + (26 - GameUtil.fontHeight()) / 2, 20);
        GameUtil.drawImageRegion(g, regImage, 153, 156, 11, 11, 217, 116);
        GameUtil.drawImageRegion(g, avatarImage, 0, 0, 31, 35, 23, 58);
        GameUtil.drawImageRegion(g, regImage, 56, 133, 29, 11, 18, 178);
        drawInputBox(g, 74, 169, 84, 26);
        if (male) {
            GameUtil.drawImageRegion(g, regImage, 176, 0, 18, 12, 100, 178);
        } else {
            GameUtil.drawImageRegion(g, regImage, 176, 12, 18, 12, 100, 178);
        }
        GameUtil.drawImageRegion(g, regImage, 194, (avatarIndex - 1) * 12, 13, 12, 120, 178);
        if (menuIndex == 3) {
            GameUtil.drawImageRegion(g, regImage, 184, 59, 10, 9, 59, 178);
            GameUtil.drawImageRegion(g, regImage, 194, 59, 10, 9, 163, 178);
        } else if (menuIndex == 4) {
            GameUtil.drawImageRegion(g, regImage, 184, 59, 10, 9, 59, 208);
            GameUtil.drawImageRegion(g, regImage, 194, 59, 10, 9, 163, 208);
        }
        GameUtil.drawImageRegion(g, regImage, 56, 144, 29, 11, 18, 208);
        drawInputBox(g, 74, 199, 84, 26);
        GameUtil.drawImageRegion(g, regImage, 45, 78, 33, 11, 190, 200);
        int sprite;
        if (!male) {
            sprite = 2 + styleIndex;
        } else {
            sprite = styleIndex;
        }
        if (walkAnims[sprite - 1] == null) {
            walkAnims[sprite - 1] = new Animation();
            walkAnims[sprite - 1].loadImage("walk" + Integer.toString(sprite),
                    "walk" + Integer.toString(sprite) + Integer.toString(3));
        }
        walkAnims[sprite - 1].drawAt(g, 1, 205, 200, true, 0);
        if (male) {
            GameUtil.drawImageRegion(g, regImage, 176, 0, 18, 12, 100, 208);
        } else {
            GameUtil.drawImageRegion(g, regImage, 176, 12, 18, 12, 100, 208);
        }
        GameUtil.drawImageRegion(g, regImage, 194, (styleIndex - 1) * 12, 13, 12, 120, 208);
        if (errorIndex > 0) {
            drawPanel(g, 2, 93, 172, 84);
            GameUtil.drawWrappedText(g, GameStrings.messages[errorIndex - 1], 5, 95, 170, 16776960, 0);
            return;
        }
        drawPanel(g, 2, 240, 238, 32);
        GameUtil.scrollTextLeft(g, hintTexts[menuIndex + 11], 4, 240 + (32 - GameUtil.fontHeight()) / 2, 238, 5, 16776960);
        if (menuIndex == 0) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 146, 64);
            return;
        }
        if (menuIndex == 1) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 142 + subIndex * 54, 93);
            return;
        }
        if (menuIndex == 2) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 100 + subIndex * 64, 120);
            return;
        }
        if (menuIndex != 3 && menuIndex != 4) {
            GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 12 + 176 * (menuIndex - 5) + 10, 289);
            return;
        }
        GameUtil.drawImageRegion(g, arrowImage, 0, 0, 17, 15, 90, 178 + (menuIndex - 3) * 30);
    }

    /**
     * Sunken box: dark top and left edges, white bottom and right edges, and a light grey fill
     * inside.
     */
    private void drawInputBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(36, 38, 36);
        g.drawLine(x, y, width + x, y);
        g.drawLine(x, y, x, y + height);
        g.setColor(255, 255, 255);
        g.drawLine(x + 1, y + height, x + width, y + height);
        g.drawLine(x + width, y + height, x + width, y + 1);
        g.setColor(217, 215, 215);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    /**
     * Lets other classes add a stored mail to the running game's message box. A game screen must
     * exist when it is called.
     */
    public final void addMail(int id, String sender, String title, String body, boolean read) {
        gameScreen.messageBox.addMail(id, sender, title, body, read);
    }
}
