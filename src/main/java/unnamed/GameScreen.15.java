package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    private Image[] icons = new Image[4];

    private static final class Clock {

        public byte startYear;
        public byte startMonth;
        public byte startDay;
        public byte startHour;
        public short endYear;
        public byte endMonth;
        public byte endDay;
        public byte endHour;
        public byte endMinute;
        public int onlineMinutes;
    }

    private Animation goldPanel;
    public byte[][] tileData;
    public short[] itemIds = new short[40];
    private byte itemCount;
    public int[] itemCounts = new int[40];
    public Image background2;
    private Image overlayImage;
    private int mode;
    private int cursorX;
    private int menuState2;
    private int cursorY;
    public MainCanvas controller;
    public MapScene map;
    public Player player;
    public byte level;
    public byte rowIndex;
    public byte colIndex;
    public TextTable world;
    private ItemTable dialog;
    public ItemImageCache imageLoader;
    private EventScript activeMenu;
    private int activeGroup;
    private int animFrame;
    public short[][] enemies;
    private int selectedIndex;
    private int counterB;
    private int menuState = 0;
    private int fadeTimer = 0;
    private int pendingSlot = 0;
    private int lastDiff;
    private int keyHoldCount = 0;
    private boolean canInput = true;
    private byte delayTicks = 0;
    private byte inviteFlag;
    private byte pendingKey;
    private int focusIndex;
    public int gold;
    public int count;
    private byte dialogState;
    private int amount;
    private String bgName;
    public short[][] skillTable;
    public short[][] itemTable;
    public short[] itemIds2 = new short[100];
    public int bufferCount = 0;
    public short[] blockIds = new short[100];
    public MessageBox messageBox;
    public Battle battle;
    public Economy bangpaiData = null;
    private TeamScreen questView = null;
    private int[] counts = new int[3];
    private byte messageSlot;
    private boolean redrawNeeded;
    private Clock clock = new Clock();

    public final void adjustStat(int a, int b, int value) {
        if (a == 41) {
            if (b == 1) {
                player.addQuickSlot(value);
                return;
            } else {
                player.removeQuickSlot(value);
                return;
            }
        }
        if (a == 1) {
            setSide(b, value);
            return;
        }
        int val = getValue(a);
        if (b == 0) {
            val = value;
        } else if (b == 1) {
            val += value;
        } else if (b == 2) {
            val -= value;
        } else if (b == 3) {
            val *= value;
        } else if (b == 4) {
            val /= value;
        }
        setValue(a, val);
    }

    public final void showGuildPrompt(String key, String defaultValue) {
        delayTicks = 4;
        if (bangpaiData == null) {
            bangpaiData = new Economy(this);
            bangpaiData.initMenu();
            bangpaiData.showPrompt(key, defaultValue);
        }
    }

    public final synchronized void onGuildPacket(byte[] data, int from) {
        delayTicks = 4;
        if (bangpaiData == null) {
            bangpaiData = new Economy(this);
            bangpaiData.initMenu();
        }
        bangpaiData.loadPacket(data, from);
    }

    public final void onRespondGuild(byte[] resp, int from) {
        System.out.println("recvRespondBangpai:");
        GameUtil.printBytes(resp, from);
        if (resp[0] == 0) {
            setMessageText("帮派响应失败!");
        } else {
            setMessageText("帮派已响应");
        }
    }

    public final void onCreateGuild(int success, int guildId) {
        if (success == 0) {
            setMessageText("创建帮派失败");
            return;
        }
        player.questId = guildId;
        player.debuffTimer = 2;
        setMessageText("创建帮派成功");
    }

    public final void parseGuildInfo(byte[] buf, int offset) {
        int pos = 0;
        if (bangpaiData == null) {
            return;
        }
        Economy config = bangpaiData;
        pos++;
        config.level = buf[0];
        bangpaiData.funds = GameUtil.readIntLittle(buf, 1);
        pos += 4;
        bangpaiData.prosperity = GameUtil.readIntLittle(buf, 5);
        pos += 4;
        bangpaiData.memberCount = GameUtil.readShortLittle(buf, 9);
        pos += 2;
        bangpaiData.maxMembers = GameUtil.readShortLittle(buf, 11);
        pos += 2;
        Economy config2 = bangpaiData;
        pos++;
        config2.rank = buf[13];
        Economy config3 = bangpaiData;
        pos++;
        config3.stage = buf[14];
        Economy config4 = bangpaiData;
        pos++;
        config4.status = buf[15];
        bangpaiData.territory = GameUtil.readShortLittle(buf, 16);
        pos += 2;
        for (int j = 0; j < 6; j++) {
            bangpaiData.skills[j] = buf[pos++];
        }
        for (int k = 0; k < 8; k++) {
            bangpaiData.buildings[k] = buf[pos++];
        }
        for (int l = 0; l < 10; l++) {
            bangpaiData.facilities[l] = buf[pos++];
        }
    }

    public final synchronized void onGuildMessage(byte[] msg, int from) {
        if (msg[0] < 6) {
            delayTicks = 4;
            if (bangpaiData == null) {
                bangpaiData = new Economy(this);
                bangpaiData.initMenu();
            }
        }
        if (msg[0] == 1) {
            bangpaiData.loadMembers(msg, from);
            return;
        }
        if (msg[0] == 2) {
            bangpaiData.loadApplicants(msg, from);
            return;
        }
        if (msg[0] == 3) {
            bangpaiData.loadDetails(msg, from);
            return;
        }
        if (msg[0] == 4) {
            bangpaiData.loadNotices(msg, from);
            return;
        }
        if (msg[0] == 5) {
            bangpaiData.loadStorage(msg, from);
            return;
        }
        if (msg[0] == 6) {
            String resultMsg = "请求已经被接受";
            if (msg[1] == 1) {
                setMessageText(resultMsg);
                return;
            }
            return;
        }
        if (msg[0] == 7) {
            if (msg[1] == 1) {
                setMessageText("您已退出帮派");
                player.questId = 0;
                return;
            }
            return;
        }
        if (msg[0] == 11) {
            if (msg[1] == 0) {
                setMessageText("无法升级");
                return;
            } else {
                setMessageText("正在升级中");
                return;
            }
        }
        return;
    }

    public final synchronized void onTeamMessage(byte[] msg, int from) {
        if (msg[0] == 1) {
            if (msg[1] == 0) {
                setMessageText("创建队伍失败!");
                return;
            } else {
                setMessageText("恭喜您现在是队长了");
                player.rank = 1;
                return;
            }
        } else if (msg[0] == 2) {
            if (msg[1] == 0) {
                setMessageText("组队申请提交失败");
                return;
            }
            messageBox.addSystemMessage("组队申请已提交，等待对方确认。");
            return;
        } else if (msg[0] == 3) {
            delayTicks = 5;
            if (questView == null) {
                questView = new TeamScreen(this);
                questView.initMenu();
            }
            questView.loadJoinRequests(msg, from);
            return;
        } else if (msg[0] == 5) {
            delayTicks = 5;
            if (questView == null) {
                questView = new TeamScreen(this);
                questView.initMenu();
            }
            questView.loadInvitees(msg, from);
            return;
        } else if (msg[0] == 6) {
            delayTicks = 5;
            if (questView == null) {
                questView = new TeamScreen(this);
                questView.initMenu();
            }
            questView.loadTeamInfo(msg, from);
            return;
        } else if (msg[0] == 7) {
            int hp = GameUtil.readIntLittle(msg, 1);
            if (hp == player.hp) {
                player.rank = 0;
                messageBox.addSystemMessage("你已经离开了队伍");
                return;
            }
            short len = GameUtil.readShortLittle(msg, 5);
            String personName = GameUtil.readString16(msg, 7, len);
            messageBox.addSystemMessage(personName + "已经离开了队伍。");
            return;
        } else if (msg[0] == 8) {
            int hp = GameUtil.readIntLittle(msg, 1);
            if (hp == player.hp) {
                player.rank = 2;
                messageBox.addSystemMessage("你已成功加入队伍");
                return;
            }
            short len = GameUtil.readShortLittle(msg, 5);
            String personName = GameUtil.readString16(msg, 7, len);
            messageBox.addSystemMessage(personName + "加入队伍");
            return;
        } else if (msg[0] == 9) {
            messageBox.addSystemMessage("你的入队请求被拒绝，请选择其它队伍");
            return;
        } else if (msg[0] == 10) {
            int hp = GameUtil.readIntLittle(msg, 1);
            if (hp == player.hp) {
                player.rank = 0;
                messageBox.addSystemMessage("你已经被请离了队伍。");
                return;
            }
            short len = GameUtil.readShortLittle(msg, 5);
            String personName = GameUtil.readString16(msg, 7, len);
            messageBox.addSystemMessage(personName + "已经离开了队伍。");
            return;
        } else if (msg[0] == 11) {
            player.rank = 0;
            messageBox.addSystemMessage("你的队伍解散了");
            return;
        } else if (msg[0] == 12) {
            messageBox.addSystemMessage("收到加入队伍请求。");
            return;
        } else {
            return;
        }
    }

    public final void onComposeResult(byte[] msg, int from) {
        byte result = msg[0];
        if (msg[1] == 2) {
            player.changeMoney(0, player.getBagItemAmount(fadeTimer) * 1000);
            if (result == 1) {
                player.incrementItemCount(fadeTimer);
                setMessageText("合成成功");
            } else {
                setMessageText("合成失败");
            }
            player.removeBagSlot(pendingSlot);
            pendingSlot = -1;
        }
    }

    public final void onAckTime(byte[] msg, int from) {
        int pos = 0;
        clock.startYear = msg[pos++];
        clock.startMonth = msg[pos++];
        clock.startDay = msg[pos++];
        clock.startHour = msg[pos++];
        clock.endYear = GameUtil.readShortLittle(msg, pos);
        pos += 2;
        clock.endMonth = (byte) (msg[pos++] + 1);
        clock.endDay = msg[pos++];
        clock.endHour = msg[pos++];
        clock.endMinute = msg[pos++];
        clock.onlineMinutes = GameUtil.readIntLittle(msg, pos);
        pos += 4;
        menuState = 4;
        System.out.println("recvacktime");
    }

    public final void onRemitMoney(byte[] msg, int from) {
        System.out.println("recvRemitMoney");
        if (msg[0] == 0) {
            setMessageText("汇款失败");
            return;
        }
        int remaining = GameUtil.readIntLittle(msg, 1);
        setMessageText(new StringBuffer("汇款成功:").append(remaining).toString());
        player.changeMoney(0, remaining);
    }

    public final int calcUpgradeCost(int stat) {
        int base = 0;
        if (stat == 1) {
            byte lvl = player.level;
            base = 100 + lvl * 12 + (10 + lvl * 2) * getValue(22);
        } else if (stat == 2) {
            base = 40 + (player.level * 2 + 20) * getValue(22);
        } else if (stat == 3) {
            byte lvl = player.level;
            base = 40 + lvl * 6 + (lvl * 2 + 20) * getValue(22);
        }
        return base;
    }

    public final void onSetLevel(byte[] msg, int from) {
        player.prestige = msg[0];
    }

    public final void onPkReply(byte[] msg, int from) {
        boolean canPk = false;
        if (msg[0] == 1) {
            canPk = true;
        }
        messageBox.onProfileReceived(msg, from);
        if (delayTicks == 2) {
            if (canPk) {
                delayTicks = 7;
            } else {
                delayTicks = 0;
            }
        } else {
            messageBox.enterProfile(canPk);
        }
    }

    public final void onPkRefused(byte[] msg, int from) {
        messageBox.addSystemMessage("不能PK,等级低于10级或者对方PK已关");
    }

    public final void onInviteReply(byte[] msg, int from) {
        int charId;
        GameUtil.printBytes(msg, from);
        if (msg[0] == 0) {
            if (mode == 4) {
                return;
            }
            if (msg[1] == 0) {
                dialogState = 0;
                delayTicks = 8;
                pendingKey = 1;
            }
        } else if (msg[0] == 1) {
            delayTicks = 8;
            pendingKey = 2;
            inviteFlag = 0;
            charId = GameUtil.readIntLittle(msg, 1);
            short nameLen = GameUtil.readShortLittle(msg, 5);
            bgName = GameUtil.readString16(msg, 7, nameLen);
            focusIndex = charId;
        } else if (msg[0] == 2) {
            delayTicks = 0;
            setMessageText("对方取消切磋邀请");
        } else if (msg[0] == 3) {
            delayTicks = 0;
            setMessageText("对方取消切磋邀请");
        } else {
            return;
        }
    }

    private void resetInvite() {
        messageSlot = 0;
        dialogState = 0;
    }

    public final synchronized void onBattleData(byte[] msg, int from) {
        if (msg[0] == 0) {
            delayTicks = 0;
            int pos = 1;
            pos++;
            byte bgIndex = msg[1];
            battle = new Battle(this, bgIndex);
            battle.attachPlayer(player);
            pos++;
            byte count = msg[2];
            for (int j = 0; j < count; j++) {
                byte type = msg[pos++];
                int fighterId = GameUtil.readIntLittle(msg, pos);
                pos += 4;
                short nameLen = GameUtil.readShortLittle(msg, pos);
                pos += 2;
                String fighterName = GameUtil.readString16(msg, pos, nameLen);
                pos += nameLen;
                byte side = msg[pos++];
                boolean isBoss = true;
                if (msg[pos++] != 1) {
                    isBoss = false;
                }
                short max1 = GameUtil.readShortLittle(msg, pos);
                pos += 2;
                short max2 = GameUtil.readShortLittle(msg, pos);
                pos += 2;
                int level1 = GameUtil.readIntLittle(msg, pos);
                pos += 4;
                int level2 = GameUtil.readIntLittle(msg, pos);
                pos += 4;
                if (type == 1) {
                    player.killerName = fighterName;
                    int slot = battle.addNamedFighter(fighterId, fighterName);
                    battle.setFighterState(slot, side, isBoss);
                    battle.setFighterValue(slot, max1, max2);
                    battle.setFighterStat(slot, level1, level2);
                    System.out.println(new StringBuffer("recvbattle:").append(level1).append(",").append(level2).toString());
                }
            }
            int bgImage = 5;
            if (map != null) {
                bgImage = map.tilesetIndex + 1;
            }
            resetInvite();
            stopWild();
            battle.setBackgroundIndex(bgImage);
            setSceneState(4, 0, 0);
            return;
        } else if (msg[0] == 1) {
            battle.loadBattleState(msg, from);
            return;
        }
        int fighterId;
        byte result;
        if (msg[0] == 2) {
            fighterId = GameUtil.readIntLittle(msg, 1);
            result = msg[5];
            battle.onBattleOver(fighterId, result);
            return;
        } else if (msg[0] == 3) {
            fighterId = GameUtil.readIntLittle(msg, 1);
            result = msg[5];
            battle.onBattleQuit(fighterId, result);
            return;
        } else {
            return;
        }
    }

    public final void onRelay(byte[] msg, int from) {
        GameUtil.printBytes(msg, from);
        activeMenu.handlePacket(msg, from);
    }

    public final void onInformGuild(byte[] msg, int from) {
        if (msg[0] == 1) {
            player.questId = GameUtil.readIntLittle(msg, 1);
            player.debuffTimer = msg[5];
            player.buffTimer = msg[6];
            System.out.println(new StringBuffer("<Debug>recvInformBangpai:").append(player.debuffTimer).append(",").append(player.buffTimer).toString());
            return;
        }
        if (msg[0] == 2) {
            player.questId = 0;
            player.debuffTimer = 0;
            player.buffTimer = 0;
        }
    }

    public final synchronized void onEnterGuild(byte[] data, int offset) {
        System.out.println("recvEnterBangpai");
        GameUtil.printBytes(data, offset);
        if (data[0] == 1) {
            if (bangpaiData == null) {
                bangpaiData = new Economy(this);
            }
            short nameLen = GameUtil.readShortLittle(data, 1);
            bangpaiData.name = GameUtil.readString16(data, 3, nameLen);
            int off = 3 + nameLen;
            bangpaiData.level = data[off++];
            bangpaiData.funds = GameUtil.readIntLittle(data, off);
            off += 4;
            bangpaiData.prosperity = GameUtil.readIntLittle(data, off);
            off += 4;
            bangpaiData.memberCount = GameUtil.readShortLittle(data, off);
            off += 2;
            bangpaiData.maxMembers = GameUtil.readShortLittle(data, off);
            off += 2;
            bangpaiData.rank = data[off++];
            bangpaiData.stage = data[off++];
            bangpaiData.status = data[off++];
            bangpaiData.territory = GameUtil.readShortLittle(data, off);
            off += 2;
            for (int j = 0; j < 6; j++) {
                bangpaiData.skills[j] = data[off++];
            }
            for (int k = 0; k < 8; k++) {
                bangpaiData.buildings[k] = data[off++];
            }
            for (int l = 0; l < 10; l++) {
                bangpaiData.facilities[l] = data[off++];
            }
            enterGuildScreen();
            return;
        }
        String resultMsg = null;
        if (data[1] == 2) {
            resultMsg = "你目前还未属于任何帮派。";
        } else if (data[1] == 3) {
            resultMsg = "帮派尚未建立";
        }
        if (resultMsg != null) {
            setMessageText(resultMsg);
        }
    }

    public final synchronized void onEnterShop(byte[] msg, int from) {
        int pos = 0;
        int shopId = GameUtil.readIntLittle(msg, 0);
        System.out.println(new StringBuffer("<Debug>recvEnterShop:").append(shopId).toString());
        player.changeStoredCoins(2, shopId);
        pos += 4;
        pos++;
        itemCount = msg[4];
        if (itemCount < 0) {
            itemCount = 0;
        }
        if (itemCount > Math.min(itemIds.length, itemCounts.length)) {
            itemCount = (byte) Math.min(itemIds.length, itemCounts.length);
        }
        for (int j = 0; j < itemCount; j++) {
            itemIds[j] = GameUtil.readShortLittle(msg, pos);
            pos += 2;
            itemCounts[j] = GameUtil.readIntLittle(msg, pos);
            pos += 4;
        }
        redrawNeeded = true;
        GameUtil.scrollOffset = 0;
        goldPanel = new Animation();
        goldPanel.loadImage("menu2", "menu2");
        selectedIndex = 0;
        restoreSceneState();
        setSceneState(9, 0, 0);
        System.out.println(new StringBuffer("<Debug>recvEnterShop:").append(shopId).append(",").append(itemCount).toString());
    }

    public final void onDeleteRole(byte[] msg, int from) {
        if (msg[0] == 1) {
            menuState = 3;
            setMessageText("角色删除成功，返回标题");
            return;
        }
        int hours;
        if (msg[0] == 2) {
            hours = GameUtil.readIntLittle(msg, 1);
            setMessageText(new StringBuffer("角色将在").append(hours).append("小时后删除").toString());
            return;
        } else if (msg[0] == 3) {
            hours = GameUtil.readIntLittle(msg, 1);
            showTextPair(new StringBuffer("角色将在").append(hours).append("小时后删除").toString(), "取消删除", "离开");
            menuState = 2;
            return;
        } else if (msg[0] == 4) {
            player.deathCount = GameUtil.readIntLittle(msg, 1);
            messageBox.addSystemMessage(new StringBuffer("角色将在").append(player.deathCount).append("小时后删除").toString());
            return;
        } else {
            return;
        }
    }

    private void handleShopInput() {
        ItemRecord item;
        if (hasFlag(262144)) {
            cleanItemMenu();
            System.out.println(new StringBuffer("<Debug>handleShop:").append(mode).append(",").append(menuState2).toString());
            System.out.println(new StringBuffer("<Debug>handleShop:").append(cursorX).append(",").append(cursorY).toString());
            restoreSceneState();
            return;
        }
        if (hasFlag(4096)) {
            if (selectedIndex >= 6) {
                selectedIndex -= 6;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (hasFlag(32768)) {
            if (selectedIndex < itemCount - 6) {
                selectedIndex += 6;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (hasFlag(8192)) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (hasFlag(16384)) {
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (hasFlag(65536) || hasFlag(131072)) {
            if (selectedIndex >= itemCount) {
                return;
            }
            item = getItemInfo(itemIds[selectedIndex]);
            if (player.isBagFull()) {
                setMessageText("背包已满，无法购买！");
                return;
            }
            if (!ItemRecord.isEquippable(item)) {
                if (player.storedCoins < itemCounts[selectedIndex]) {
                    setMessageText("你的通宝不够！");
                    return;
                }
                showTwoLineMessage("要购买吗？", "是", "否");
                return;
            }
            amount = itemCounts[selectedIndex];
            int maxByCoins = player.storedCoins / amount;
            int maxByCapacity;
            if ((maxByCapacity = player.getFreeCapacity(item)) > maxByCoins) {
                maxByCapacity = maxByCoins;
            }
            if (maxByCapacity > 99) {
                maxByCapacity = 99;
            }
            if (player.storedCoins < itemCounts[selectedIndex]) {
                setMessageText("你的通宝不够！");
                return;
            } else if (maxByCapacity > 1) {
                startChoice("请输入购买数量", amount, maxByCapacity);
                return;
            } else {
                showTwoLineMessage("要购买吗？", "是", "否");
                return;
            }
        }
    }

    private void startIntro() {
        setSceneState(10, 0, 0);
        animFrame = 0;
    }

    private void drawIntro(Graphics g) {
        if (animFrame < 10) {
            GameUtil.fillRectWithBorder(g, 0, 0, 240, 320, 0, 0);
            int step = animFrame;
            g.setColor(155 + 20 * step, 155 + 20 * step, 155 + 20 * step);
            g.drawString("服下醉生梦死～", 120, 65, 17);
            g.drawString("恍恍惚惚，宛如隔世～", 120, 85, 17);
        } else {
            changeScene(28, 13, 9, 8);
        }
    }
}
