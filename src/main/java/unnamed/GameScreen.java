package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	private static final String[] cityNames = new String[] { "\u957F \u5B89", "\u626C \u5DDE", "\u5927 \u7406" };

	private Image[] serifCache = new Image[4];
	/**
	 * Index 0 is empty so attribute codes can index this array from 1.
	 */
	public static final String[] attrNames = new String[] { "",
			"\u653B\u51FB", "\u9632\u5FA1", "\u529B\u91CF", "\u8D44\u8D28",
			"\u798F\u7F18", "\u654F\u6377", "\u5B9A\u529B", "\u4F53\u8D28",
			"\u56DE\u590D\u7CBE\u529B", "\u56DE\u590D\u6C14\u8840",
			"\u56DE\u590D\u5185\u529B", "\u590D\u6D3B",
			"\u89E3\u6BD2", "\u89E3\u5F3A\u6BD2",
			"\u89E3\u731B\u6BD2", "\u89E3\u60C5\u82b1\u6BD2",
			"\u89E3\u8FFD\u98CE\u593A\u547D\u6BD2", "\u89E3\u89C1\u8840\u5C01\u5589\u6BD2",
			"\u5916\u4f24", "\u5185\u4f24", "\u8d85\u7ea7\u89e3\u6bd2" };

	private DelivItem[] tasks = new DelivItem[10];

	private byte delivCount;

	private Animation statusMenu;
	private Animation mainMenu;
	private Animation itemMenu;
	private Animation bankMenu;
	private Animation skillMenu;
	private Animation systemMenu;
	private Animation chatPanel;
	private Animation shopMenu;

	private short[][] charStats;
	public byte[][] tileData;

	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];

	private byte menuIndexCount;

	private Image background;
	public Image background2;

	private Image bgTileImage;
	private Image frameImage;
	private Image barImage;
	private Image bannerImage;
	private Image overlayImage;

	private Image townBgImage;
	private Image buttonImage;
	private Image placeIconImage;
	private Image borderImage;
	private Image arrowImage;
	private Image boxBarImage;
	private Image numberImage;
	private Image mapIconImage;

	private Image arrowImage2;
	private Image bloodImage;
	private Image serifImage;
	private Image bottomImage;
	private Image[] backgroundImages = new Image[5];

	private int mode;
	private int prevMode;
	private int savedMode;
	private int subState;
	private int prevSubState;
	private int savedSubState;
	public MainCanvas controller;
	public MapScene map;
	public Player player;
	public byte currentMap;
	public byte currentX;
	public byte currentY;
	public ResourcePack resourcePack;
	private ItemTable itemTable;
	public ItemImageCache imageLoader;
	private ShopPanel shopPanel;
	private int scrollX;
	private int scrollY;
	private int animFrame;
	private int closeStep = 0;
	private int scrollTop;
	private int animCounter;
	private int frameCounter;
	private long lastTime = 0L;
	private byte[][] slotFlags = new byte[5][7];
	public short[][] eventTable;
	private short eventCount;
	private short[][] npcTable;
	private byte[][] cityMap2;
	private int cursor;
	private int firstRow;
	private int lastRow;
	private int prevCursor;
	private int savedCursor;
	private int scrollIndex;
	private int menuIndex;
	private int pageSize;
	private byte dialogStep;
	private byte dialogPage;
	private int selectedIndex = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int tickCount;
	private int waitTime = 0;
	private boolean showHint = true;
	private byte fadeLevel = 0;
	private byte fadeStep;
	private byte fadeMode;
	private int targetX;
	private int targetY;
	private int targetId;
	public int selectedItem;
	public int selectedCount;
	private byte dialogState;
	private byte dialogLine;
	private int dialogTimer;
	private String bgName;
	private boolean showPopup;
	private int popupTimer;
	private boolean paused = false;
	private short[] questIds;
	public short[][] shopItems;
	public short[][] shopPrices;
	public short[] learnedSkills = new short[100];
	public int learnedSkillCount = 0;
	public short[] finishedEvents = new short[100];
	public int finishedEventCount = 0;
	public short[] visitedMaps = new short[100];
	private int visitedMapCount = 0;
	public short[] pendingItems = new short[100];
	private int pendingItemCount = 0;
	public short[] recentItems = new short[20];
	private boolean eventRunning = false;
	public MessageBox messageBox;
	public BattleScene battle;
	private TaskList taskList;
	private SkillPanel skillPanel;
	public Guild guild = null;
	private TradeSession tradeSession = null;
	private int[] counts = new int[3];
	public NpcEntry[] npcs = new NpcEntry[20];
	public int npcCount = 0;
	private byte npcIndex = 0;
	private int questId;
	private String questTitle;
	private int questTarget;
	private int questProgress;
	private String questText;
	public short[][] questFlags = new short[10][10];
	private byte[] saveBuffer = null;
	private int saveSize;
	private Goods[] goods = new Goods[20];
	private byte goodsCount;
	private String shopName;
	private String messageText;
	private DialogLine[] dialogQueue = new DialogLine[6];
	private byte messageSlot;
	private byte[] optionFlags = new byte[6];
	private byte optionIndex;
	private byte optionCount;
	private short eventX;
	private short eventY;
	private int[] timers = new int[20];
	private Animation menuAnimation;
	public short[][] effectTable;
	private TriggerRecord[] triggers;
	private short[][] fwEventTable;
	private int[] selection = new int[2];
	private int selectX;
	private int selectY;
	private boolean confirmVisible;
	private boolean inputActive;
	private String titleText;
	private String infoText;
	private String tipText;
	private String statusText;
	private TextBox topTextBox;
	private TextBox bottomTextBox;
	private int textScroll = 0;
	private int textLine = 0;
	private boolean isLoading;
	private FlashState flashState = new FlashState();
	private FwEvent[] fwEvents;
	private byte fwEventCount;
	private boolean fwEventActive;
	private boolean flashPlaying = false;
	private byte flashIndex;
	private HitRegion[] hitRegions;
	private short nodeCount;
	private byte[] menuFlags = new byte[10];
	public boolean wildEntered;
	public Image backgroundImage;
	private short[] statBase = new short[7];
	private short[] statBonus = new short[7];

	/** A line of dialog text with its answer options. */
	static final class DialogLine {
		public byte state;
		public String text;
		public String[] options = new String[6];
		public byte optionCount;

		/**
		 * Only the first optionCount option references are copied; entries beyond that keep their
		 * old values.
		 */
		public final void copyFrom(DialogLine other) {
			state = other.state;
			text = other.text;
			optionCount = other.optionCount;
			for (int i = 0; i < optionCount; i++)
				options[i] = other.options[i];
		}
	}

	/** An entry of the world map read from world.dat. */
	static final class HitRegion {
		public short id;
		public short x;
		public short y;
		public short width;
		public short height;
		public short targetMap;
		public short entryX;
		public short entryY;
	}

	static final class FlashState {
		public byte type;
		public byte step;
		public byte frame;
		public byte repeat;
		public short resourceId;
		public byte posX;
		public byte posY;
		public byte speed;
		public byte delay;
		public int timer;
	}

	public GameScreen(MainCanvas controller, int variant) {
		this.controller = controller;
		player = new Player(this);
		animFrame = 0;
		cursor = 0;
		isLoading = false;
	}

	public final void initGame(boolean flag) {
		mode = 0;
		messageBox = new MessageBox(this);
		isLoading = false;
		itemTable = new ItemTable("/res/dat/item.dat");
	}

	private void drawStatus(Graphics g) {
		drawPopupMessage(g, bgName);
		drawLoading(g);
	}

	private void drawLoading2(Graphics g) {
		if (mode != 0)
			return;
		if (bgTileImage == null)
			bgTileImage = GameUtil.loadImage("/res/pic/bg_tile.png");
		drawBackground(g);
		if (bottomImage == null)
			bottomImage = GameUtil.loadImage("/res/pic/bot.png");
		// Anchor 20 is TOP | LEFT. The bottom strip is drawn at y 0 and again at y 312.
		g.drawImage(bottomImage, 0, 0, 20);
		g.drawImage(bottomImage, 0, 312, 20);
		// One random picture from menpai01..menpai07 is chosen and kept until the last load step
		// clears it.
		if (bloodImage == null)
			bloodImage = GameUtil
					.loadImage("/res/pic/menpai0"
							+ (GameUtil.randomInt(7) + 1) + ".png");
		GameUtil.drawClippedRegion(g, bloodImage, 0, 0, 240, 116, 0, 96);
		// progress bar
		g.setColor(206, 206, 206);
		g.fillRect(33, 242, 174, 5);
		g.setColor(0, 255, 0);
		g.fillRect(33, 242, animFrame % 174, 5);
		g.setColor(255, 255, 0);
		g.drawString("\u52A0\u8F7D\u4E2D:" + animFrame, 0, 10, 20);
	}

	public final void startLoading() {
		isLoading = true;
		closeStep = 0;
	}

	// Loads one part of the game data per call.
	private void loadStep() {
		// This counts every call, even when not loading; drawLoading2 draws the bar as animFrame %
		// 174 wide, so it wraps every 174 calls.
		animFrame++;
		if (!isLoading)
			return;
		// The steps must run in order. Step 4 needs messageBox from initGame, and steps 5 to 8
		// need imageLoader from step 3.
		closeStep++;
		if (closeStep == 1) {
			resourcePack = new ResourcePack("/res/dat/res.lzp");
			resourcePack.loadIndex();
			return;
		}
		// Step 2 matches no load branch and falls through; it only uses up one call.
		if (closeStep == 2) {
			// nothing is loaded in this step
		} else if (closeStep == 3) {
			imageLoader = new ItemImageCache();
			imageLoader.loadIndex();
			return;
		} else if (closeStep == 4) {
			chatPanel = new Animation();
			chatPanel.loadNamed("chat", "chat");
			messageBox.uiRenderer = chatPanel;
			return;
		} else if (closeStep < 9) {
			loadImagesStep();
			return;
		} else if (closeStep < 13) {
			loadDataStep();
			return;
		} else {
			// The last step frees the loading picture, enters the start map and runs the opening
			// event file. It then sets closeStep back to 0.
			bloodImage = null;
			changeScene(currentMap, currentX, currentY, 8);
			startEventFile("wevt1.dat");
			closeStep = 0;
			animFrame = 1;
		}
	}

	private void loadImagesStep() {
		if (closeStep == 5) {
			this.background = GameUtil.loadImage("/res/pic/mask.png");
			background2 = imageLoader.getNamedImage("/res/pic/flag.png");
			return;
		}
		if (closeStep == 6) {
			this.serifImage = GameUtil.loadImage("/res/pic/qixue.png");
			return;
		}
		if (closeStep == 7) {
			this.barImage = GameUtil.loadImage("/res/pic/char_info.png");
			this.frameImage = GameUtil.loadImage("/res/pic/diag.png");
			return;
		} else {
			this.numberImage = GameUtil.loadImage("/res/pic/number.png");
			mapIconImage = GameUtil.loadImage("/res/map/icon.png");

			// Emptying the walk-image cache makes loadWalkSprite read each walk image again on
			// first use.
			for (int i = 0; i < 4; i++) {
				serifCache[i] = null;
			}

			return;
		}

	}

	private void loadDataStep() {
		if (closeStep == 9) {
			loadWugongData("/res/dat/wugong.dat");
			loadEnemyData("/res/dat/enemy.dat");
			return;
		} else if (closeStep == 10) {
			loadSellerData("/res/dat/seller.dat");
			return;
		} else if (closeStep == 11) {
			loadTradeData("/res/dat/sign3.dat");
			loadMissionData("/res/dat/biaoju_quest.dat");
			this.loadDropGoods();
			return;
		} else {
			loadTriggerRecords("/res/dat/spitem.dat");
			loadFwEvents("/res/dat/fw_event.dat");
			loadFlashData("/res/dat/flash.dat");
			return;
		}
	}

	private void enterTown(int townId) {
		// Town ids 101..103 give city index 0..2 and city picture city1..city3.
		selectCity(townId - 101);
		this.setSceneState(2, 0, 0);
		cursor = 0;
		firstRow = 0;
		scrollIndex = 0;
		menuIndex = 0;
		animFrame = 1;
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		placeIconImage = GameUtil.loadImage("/res/pic/place_icon.png");
		borderImage = GameUtil.loadImage("/res/pic/town_word1.png");
		arrowImage = GameUtil.loadImage("/res/pic/town_word2.png");
		boxBarImage = GameUtil.loadImage("/res/pic/submenu_word.png");
		buttonImage = GameUtil
				.loadImage("/res/pic/city" + (townId - 100) + ".png");
		this.loadWalkSprite();
	}

	private void releaseWildMap() {
		map = null;
	}

	private void clearTownImages() {
		// Called only from loadStep, after step 3 has created imageLoader, which step 5 uses.
		// Steps 5, 6 and 7 are matched exactly; any other value, which loadStep keeps at 8, takes
		// the last branch.
		townBgImage = null;
		placeIconImage = null;
		borderImage = null;
		arrowImage = null;
		boxBarImage = null;
		buttonImage = null;
		mainMenu = null;
		cityMap2 = null;
		menuAnimation = null;
	}

	private void loadWalkSprite() {
		// Cached until a scene clears mainMenu. leaveWild, clearTownImages and clearMenpai all
		// null it so the next scene rebuilds it.
		if (mainMenu != null)
			return;
		mainMenu = new Animation();
		int i;
		// Walk sheets are numbered 1..4 and cached at index i-1, so i must stay in that range.
		// Males use 2 + sectId and females use sectId.
		if (!player.female)
			i = 2 + player.sectId;
		else
			i = player.sectId;
		short s;
		int j;
		// With no weapon equipped, category 3 is used. For example, i = 3 and s = 3 give the
		// animation name "walk33".
		if ((j = player.getEquippedWeaponId()) == 0) {
			s = 3;
		} else {
			ItemRecord r;
			s = (r = this.getItemInfo(j)).category;
		}
		if (this.serifCache[i - 1] == null)
			this.serifCache[i - 1] = GameUtil
					.loadImage("/res/pic/walk" + Integer.toString(i) + ".png");
		mainMenu.loadImage(this.serifCache[i - 1], "walk" + Integer.toString(i)
				+ Integer.toString(s));
	}

	private void loadWorldmap() {
		InputStream resourceAsStream;
		try {
			resourceAsStream = getClass().getResourceAsStream(
					"/res/dat/world.dat");
		} catch (Exception e) {
			System.out.println("Open open file:" + "/res/dat/world.dat");
			return;
		}
		byte[] buffer;
		try {

			// The header holds the region count, high byte first. For bytes 0x01 0x02 that is 258
			// regions and a 3612-byte body, 14 bytes per region.
			int i = (resourceAsStream.read() * 256 + resourceAsStream.read());
			hitRegions = new HitRegion[i];

			buffer = new byte[14 * i];
			resourceAsStream.read(buffer, 0, 14 * i);
			int k = 0;
			for (int j = 0; j < i; j++) {
				hitRegions[j] = new HitRegion();

				// Record layout: 0-1 id, 2 x, 3 y, 4-5 width, 6-7 height, 8-9 entryX, 10-11
				// entryY, 12-13 targetMap. The shorts are read with readShortLittle.
				hitRegions[j].id = GameUtil.readShortLittle(buffer, k);

				// coordinates are stored as unsigned bytes
				hitRegions[j].x = buffer[k + 2];
				hitRegions[j].y = buffer[k + 3];
				// A stored byte of 200 reads back as -56; adding 256 gives 200 again, so x and y
				// range 0..255.
				if (hitRegions[j].x < 0)
					hitRegions[j].x += 256;
				if (hitRegions[j].y < 0)
					hitRegions[j].y += 256;

				hitRegions[j].width = GameUtil.readShortLittle(buffer, k + 4);

				hitRegions[j].height = GameUtil.readShortLittle(buffer, k + 6);

				hitRegions[j].entryX = GameUtil.readShortLittle(buffer, k + 8);

				hitRegions[j].entryY = GameUtil.readShortLittle(buffer, k + 10);

				hitRegions[j].targetMap = GameUtil.readShortLittle(buffer, k + 12);
				k += 14;

			}
			nodeCount = (short) i;
			resourceAsStream.close();
		} catch (IOException ex) {
		}
		backgroundImages[0] = GameUtil.loadImage("/res/pic/world.png");
		bankMenu = new Animation();
		bankMenu.loadNamed("menu2", "menu2");
		int i = findMapIndex(player.attack);
		System.out.println("loadWorldmap:" + player.attack + " " + i);
	}

	private void enterWild(int childid, int x, int y, int dir) {
		player.setStats(childid, x, y, dir);
		if (map == null)
			map = new MapScene(this, player);
		map.setMap(childid);
		wildEntered = true;

		backgroundImage = null;
		this.loadWalkSprite();
		animFrame = 1;
		animCounter = 0;
		this.initNpcs(childid);
		this.map.centerCamera(player.defense, player.speed);
		this.setSceneState(1, 0, 0);
		System.out.println("enterwild ok:" + this.mode + "," + this.subState);
	}

	private void enterBangpai() {
		if (player.attack < 101)
			releaseWildMap();
		else if (player.attack < 104)
			clearTownImages();
		else
			clearMenpai();
		System.gc();
		int s = 0;

		setSceneState(8, 0, 0);
		cursor = 0;
		firstRow = 0;
		scrollIndex = 0;
		menuIndex = 0;

		animFrame = 1;
		arrowImage2 = GameUtil.loadImage("/res/pic/bangpai_icon.png");
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		if(guild.level<3){
		backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}else if(guild.level<5){
			backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}else{
			backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}

		// Each row lists its cell codes and then a 1; cells after it stay 0.
		cityMap2 = new byte[5][5];
		cityMap2[0][0] = (byte) 2;
		cityMap2[0][1] = (byte) 3;
		cityMap2[0][2] = (byte) 4;
		cityMap2[0][3] = (byte) 5;
		cityMap2[0][4] = (byte) 1;

		cityMap2[1][0] = (byte) 6;
		cityMap2[1][1] = (byte) 7;
		cityMap2[1][2] = (byte) 8;
		cityMap2[1][3] = (byte) 1;

		cityMap2[2][0] = (byte) 9;
		cityMap2[2][1] = (byte) 10;
		cityMap2[2][2] = (byte) 11;
		cityMap2[2][3] = (byte) 12;
		cityMap2[2][4] = (byte) 1;

		cityMap2[3][0] = (byte) 13;
		cityMap2[3][1] = (byte) 14;
		cityMap2[3][2] = (byte) 15;
		cityMap2[3][3] = (byte) 16;
		cityMap2[3][4] = (byte) 1;

		cityMap2[4][0] = (byte) 17;
		cityMap2[4][1] = (byte) 18;
		cityMap2[4][2] = (byte) 19;
		cityMap2[4][3] = (byte) 1;

		// The guild hall sets map id 120 directly, without going through changeScene.
		player.attack = 120;
		this.loadWalkSprite();
	}

	private void enterMenpai(int menpaiId) {
		int i = 0;

		// Sub-state 1 marks a return to the sect the player is already in. For example,
		// afterBattle re-enters through here.
		if (player.attack == menpaiId)
			i = 1;
		setSceneState(6, i, 0);
		cursor = 0;
		firstRow = 0;
		scrollIndex = 0;
		menuIndex = 0;

		animFrame = 1;

		this.loadCityData("/res/dat/menpaixuanxiang.dat");

		arrowImage2 = GameUtil.loadImage("/res/pic/menpai_icon.png");
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		// Sect id 111 loads menpai01.png, and so on up to 117.
		backgroundImages[1] = GameUtil.loadImage("/res/pic/menpai0"
				+ (menpaiId - 110) + ".png");

		this.loadWalkSprite();
	}

	private void clearMenpai() {
		townBgImage = null;
		backgroundImages[1] = null;
		mainMenu = null;
		arrowImage2 = null;
		System.gc();
	}

	private void startFightByMap() {
		int mapId;
		int x;
		int y;
		int dir;
		if (this.player.attack == 111) {
			mapId = 16;
			x = 15;
			y = 6;
			dir = 8;
		} else if (this.player.attack == 112) {
			mapId = 19;
			x = 22;
			y = 6;
			dir = 8;
		} else if (this.player.attack == 113) {
			mapId = 12;
			x = 3;
			y = 6;
			dir = 8;
		} else if (this.player.attack == 114) {
			mapId = 14;
			x = 14;
			y = 6;
			dir = 8;
		} else if (this.player.attack == 115) {
			mapId = 6;
			x = 15;
			y = 6;
			dir = 8;
		} else if (this.player.attack == 116) {
			mapId = 20;
			x = 5;
			y = 4;
			dir = 8;
		} else {
			mapId = 8;
			x = 2;
			y = 23;
			dir = 6;

		}
		this.changeScene(mapId, x, y, dir);

	}

	private void resetToHome() {
		int mapId = 0;
		int x = 0;
		int y = 0;
		int dir = 0;
		arrowImage2 = null;
		townBgImage = null;
		backgroundImages[1] = null;
		cityMap2 = null;
		guild = null;
		changeScene(1, 15, 14, 8);
		return;
	}

	private void leaveWild(int mapId) {
		map = null;
		mainMenu = null;
		clearPendingItems();
		clearNearPlayers();
		return;
	}

	/**
	 * player.attack holds the current map id: below 101 is wild, 101..103 a town, and higher ids a
	 * sect or guild hall. The old scene's images are freed by that range before the new scene
	 * loads.
	 */
	public final void changeScene(int mapId, int x, int y, int dir) {

		if (player.attack != mapId) {

			if (player.attack > 0) {
				if (player.attack < 101)
					leaveWild(mapId);
				else if (player.attack < 104)
					clearTownImages();
				else
					clearMenpai();
				System.gc();
			}
		}

		if (mapId >= 101 && mapId <= 103)
			enterTown(mapId);
		else if (mapId >= 111 && mapId <= 117)
			this.enterMenpai(mapId);

		else

		if (mapId <= 100)
			enterWild(mapId, x, y, dir);
		// Stored as a byte, so map ids must fit in -128..127. The bangpai id 120 and the sect ids
		// 111..117 do.
		player.attack = (byte) mapId;
		currentMap = player.attack;
		player.resetTimer();
		controller.onSceneChanged((byte) mapId, (byte) x, (byte) y, (byte) dir,
				player.recentActions, player.actionCount);
	}

	public final void startBattle(int enemy1, int enemy2, int enemy3) {
		// Battle background 5 is used when there is no wild map; otherwise it is the tileset index
		// plus 1.
		int i = 5;

		if (map != null)
			i = map.tilesetIndex + 1;

		// Only wild maps own map images to free. This runs before the battle scene is built and
		// loads its own.
		releaseMap();
		battle = new BattleScene(this, 3);
		if (enemy1 > 0)
			battle.addFighter(enemy1);
		if (enemy2 > 0)
			battle.addFighter(enemy2);
		if (enemy3 > 0)
			battle.addFighter(enemy3);
		
		battle.setBackgroundIndex(i);
		battle.attachPlayer(player);
		this.setSceneState(4, 0, 0);
		controller.onBattleStart(3, enemy1, enemy2, enemy3);
	}

	private void releaseMap() {
		if (player.attack < 101)
			map.releaseImages();
	}

	public final boolean hasTeamMember(int id) {
		for (int i = 0; i < 3; i++) {
			if (counts[i] == id)
				return true;
		}
		return false;
	}

	public final void startTeamBattle(int battleType, int enemy1, int enemy2, int enemy3, int dropItem,
			int hitTurn) {
		int i = 5;
		if (map != null)
			i = map.tilesetIndex + 1;
		releaseMap();
		battle = new BattleScene(this, battleType);
		if (enemy1 > 0)
			battle.addFighter(enemy1);
		if (enemy2 > 0)
			battle.addFighter(enemy2);
		if (enemy3 > 0)
			battle.addFighter(enemy3);
		// Kept after the battle is built so that hasTeamMember can check these enemy ids.
		counts[0] = enemy1;
		counts[1] = enemy2;
		counts[2] = enemy3;

		battle.setBackgroundIndex(i);

		battle.setDropAndHitTurn(dropItem, hitTurn);
		battle.attachPlayer(player);
		this.setSceneState(4, 0, 0);
		controller.onBattleStart(battleType, enemy1, enemy2, enemy3);

	}

	private void enterBattle(int bk) {
		scrollTop = 0;
		animCounter = 0;
		System.out.println("enterbattle");
		int c1 = 0;
		short c2 = 0;
		short c3 = 0;
		int c4 = 0;
		byte mapchance = 0;
		int count = 0;
		// With a negative status only the targeted enemy fights, with no drop roll and a chance of
		// 0. Otherwise 1..3 enemies are drawn from the first four region entries.
		if (this.hasNegativeStatus()) {
			c1 = findTargetEnemy();

		} else {

			count = 1 + GameUtil.randomInt(3);
			if (0 < count)
				c1 = map.regionParams[GameUtil.randomInt(4)];
			if (1 < count)
				c2 = map.regionParams[GameUtil.randomInt(4)];
			if (2 < count)
				c3 = map.regionParams[GameUtil.randomInt(4)];
			c4 = map.rollEncounter();

			mapchance = map.encounterChance;
		}

		startTeamBattle(bk, c1, c2, c3, c4, mapchance);

	}

	private void afterBattle(int battleType, int result) {
		int cur_mapchid = player.attack;

		int juben_mapchid = cur_mapchid;

		int juben_x = player.defense;
		int juben_y = player.speed;
		int juben_dir = player.luck;
		// Result 0 in battle types 1, 2 and 5 moves the player to a fixed respawn point. It is map
		// 28 if flag 1 is held, else map 1.
		if (result == 0 && (battleType == 1 || battleType == 2 || battleType == 5)) {
			if (this.containsFlag(1)) {
				juben_mapchid = 28;
				juben_x = 13;
				juben_y = 9;
				juben_dir = 8;
			} else {
				juben_mapchid = 1;
				juben_x = 15;
				juben_y = 14;
				juben_dir = 8;
			}
		}
		// When staying on the same map, only the mode is restored: 1 wild, 2 town, 6 sect, 8 guild
		// hall.
		if (player.attack == juben_mapchid) {
			if (juben_mapchid < 100) {
				map.reset();
				setSceneState(1, 1, 0);
			} else if (juben_mapchid < 104)
				setSceneState(2, 0, 0);
			else if (juben_mapchid < 120)
				setSceneState(6, 0, 0);
			else if (juben_mapchid == 120)
				this.setSceneState(8, 1, 0);
		} else
			changeScene(juben_mapchid, juben_x, juben_y, juben_dir);
	}

	private void handleBattleResult(int battleType, int result, int exp, int dropItem, int fighterCount) {
		int unusedValue = 0;

		if (battleType == 1) {
			if (result == 0)
				player.incrementItemCount();
			else if (result == 2)
				startEventFile("win.dat");
			controller.onBattleResult(battleType, result, exp, dropItem);
			return;
		} else if (battleType == 2) {
			if (result == 0 || result == 1)
				startEventFile("lose.dat");
			else
				startEventFile("win.dat");
			if (result == 0)
				player.incrementItemCount();
			controller.onBattleResult(battleType, result, 0, 0);
			return;
		} else if (battleType == 3) {
			setSceneState(5, 1, 0);

			if (result == 2) {
				recordDuelResult(0);
			} else {
				recordDuelResult(1);
			}
			controller.onBattleResult(battleType, result, 0, 0);
			return;
		} else {
			if (battleType == 4) {
				if (result == 0) {
					player.restCounter = 10;
					return;
				}
			} else if (battleType == 5) {
				if (result == 0 || result == 1)
					startEventFile("lose.dat");
				// PK losses lower factionId but never below 0. A PK win (result 2) raises it by 1
				// and costs 100 bonusHp.
				if (result == 0) {
					if (player.factionId > 0)
						player.factionId -= 1;
					player.onPkDefeated();
					return;
				} else if (result == 1) {
					player.onPkEscaped();
					return;
				} else if (result == 2) {
					player.factionId += 1;
					player.bonusHp -= 100;
					messageBox.addSystemMessage("\u6740\u6b7b\u5bf9\u624b,pk\u503c\u52a01");
				}
			}
			return;

		}
	}

	public final void leaveBattle() {
		// Read out before battle is set to null, as the steps below no longer have the battle.
		byte result = battle.battleResult;
		byte battleType = battle.battleType;

		int exp = 0;
		if (result == 2 && battleType == 1) {
			exp = battle.calcExperience(player.level);
		}
		short dropItem = battle.dropItem;
		byte fighterCount = battle.fighterCount;
		System.out.println("leavebattle:" + battleType + "," + result);

		player.applyDurabilityLoss(false, battle.hitCount,
				battle.extraTurns);

		battle = null;
		// The scene is restored first, so any event file started by handleBattleResult runs in the
		// new scene.
		afterBattle(battleType, result);
		handleBattleResult(battleType, result, exp, dropItem, fighterCount);
		player.useRecoveryItems();
	}

	/**
	 * Mode 0 means keep the current mode. Only one previous state is kept for restoreSceneState,
	 * so a second call overwrites the first.
	 */
	private void setSceneState(int newMode, int newSubState, int newCursor) {
		if (newMode == 0)
			newMode = mode;
		this.prevMode = mode;

		this.prevSubState = subState;

		this.prevCursor = cursor;

		mode = newMode;
		subState = newSubState;
		cursor = newCursor;

		selectedIndex = 0;
	}

	/**
	 * This uses the separate saved slot that swapSceneState reads. With mode 0, savedMode is kept,
	 * but the sub-state and cursor are still saved.
	 */
	public final void initScene(int newMode, int newSubState, int newCursor) {
		if (newMode == 0)
			newMode = mode;
		else
			savedMode = mode;
		savedSubState = subState;
		this.savedCursor = cursor;
		mode = newMode;
		subState = newSubState;
		cursor = newCursor;
		selectedIndex = 0;
	}

	/**
	 * This swaps current and previous, so calling it twice returns to where it started. A previous
	 * sub-state of 0 leaves the current one in place.
	 */
	public final void restoreSceneState() {
		int oldMode = mode;
		int oldSubState = subState;
		int oldCursor = cursor;
		mode = prevMode;
		if (prevSubState != 0 && prevSubState != 0)
			subState = prevSubState;
		cursor = prevCursor;
		this.prevMode = oldMode;
		prevSubState = oldSubState;
		prevCursor = oldCursor;
		animFrame = 0;
	}

	public final void revertSceneState() {
		mode = prevMode;
		subState = 1;
	}

	private void resetBackState() {
		System.out.println("BackInit");
		if (mode == 1)
			subState = 1;

		if (mode == 2)
			subState = 1;

		if (mode == 6)
			subState = 1;
		cursor = 0;
	}

	private void swapSceneState() {
		int oldMode = mode;
		int oldSubState = subState;
		int oldCursor = cursor;
		mode = savedMode;
		subState = savedSubState;
		cursor = savedCursor;
		savedMode = oldMode;
		savedSubState = oldSubState;
		savedCursor = oldCursor;
		animFrame = 0;
		// Sprites may have been released during a battle, so the walk sprite is rebuilt before
		// leaving this scene.
		if (player.inBattle) {
			this.loadWalkSprite();
			player.inBattle = false;
		}
	}

	/**
	 * This starts a new queue holding only this line; later addMessage calls append after it.
	 */
	public final void setMessageText(String s) {
		messageText = s;
		dialogState = 1;
		if (dialogQueue[0] == null)
			dialogQueue[0] = new DialogLine();
		dialogQueue[0].text = s;
		dialogQueue[0].state = 1;
		messageSlot = 1;
	}

	public final void addMessage(String s) {
		// The queue holds 6 lines, and further messages are dropped without notice.
		if (messageSlot >= 6) {
			return;
		} else {
			if (dialogQueue[messageSlot] == null)
				dialogQueue[messageSlot] = new DialogLine();

			dialogQueue[messageSlot].text = s;
			dialogQueue[messageSlot].state = 1;
			messageSlot++;
			// dialogState always follows the first line's state.
			dialogState = dialogQueue[0].state;

			return;
		}
	}

}
