package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {


	private static final String[] cityNames = new String[] { "\u957F \u5B89", "\u626C \u5DDE", "\u5927 \u7406" };

	private Image[] walkImages = new Image[4];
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
	private Animation walkSprite;
	private Animation itemMenu;
	private Animation goldPanel;
	private Animation chatPanel;

	private short[][] missionTable;
	public byte[][] flashTable;

	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];

	private byte menuIndexCount;

	private Image maskImage;
	public Image flagImage;

	private Image bgTileImage;
	private Image frameImage;
	private Image barImage;
	private Image portraitImage;
	private Image commandIconImage;

	private Image townBgImage;
	private Image cityImage;
	private Image placeIconImage;
	private Image tabNameImage;
	private Image tabListImage;
	private Image menuWordImage;
	private Image numberImage;
	private Image mapIconImage;

	private Image hallIconImage;
	private Image loadingImage;
	private Image statusBarImage;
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
	public byte currentMapId;
	public byte startTileX;
	public byte startTileY;
	public TextTable texts;
	private ItemTable itemData;
	public ItemImageCache imageLoader;
	private int animFrame;
	private int closeStep = 0;
	private int stepCount;
	private int encounterSteps;
	public short[][] eventTable;
	private byte[][] placeMenus;
	private int selectedIndex;
	private int firstRow;
	private int prevCursor;
	private int savedCursor;
	private int cityRow;
	private int cellIndex;
	private byte dialogState;
	private String bgName;
	public ChatScreen messageBox;
	public BattleScene battle;
	public GuildPanel bangpaiData = null;
	private int[] teamEnemyIds = new int[3];
	private String messageText;
	private DialogEntry[] dialogQueue = new DialogEntry[6];
	private byte messageSlot;
	private Animation panelAnim;
	private int textScroll = 0;
	private boolean isLoading;
	private HitRegion[] hitRegions;
	private short regionCount;
	public boolean minimapDirty;
	public Image minimapImage;
	private Animation stateMenu;
	private Animation bankMenu;
	private EventScript activeMenu;
	public short[][] enemies;
	private int subCursor;
	private int popupCursor;
	private byte scrollOffset;
	private int menuState = 0;
	public int count;
	private byte action;
	private int amount;
	public short[][] questMarkerTable;
	public short[] stateIds = new short[100];
	public int stateCount = 0;
	public short[] scriptFlags = new short[100];
	public int scriptFlagCount = 0;
	public short[] questMarkerIds = new short[100];
	public int questMarkerCount = 0;
	public short[] specialItemIds = new short[100];
	private int specialItemCount = 0;
	public short[] bonusTimers = new short[20];
	public ControlState[] actors = new ControlState[20];
	public int actorCount = 0;
	public short[][] dropTable = new short[10][10];
	private EventRecord[] eventList = new EventRecord[10];
	private byte eventCount;
	private byte[] npcData = null;
	public int npcRecordCount;
	private Npc[] npcList = new Npc[20];
	private byte npcCount;
	private String dialogTitle;
	private byte choiceCount;
	private byte optionCursor;
	private short popupX;
	private short popupY;
	private Animation popupAnim;
	public short[][] wugongTable;
	private short[][] sellerTable;
	private int[] countDigits = new int[2];
	private int maxQuantity;
	private int unitPrice;
	private boolean redrawNeeded;
	private ColoredText infoText;
	private DeliveryItem[] deliveryItems;
	private byte deliveryCount;
	private boolean hideInfo;
	private int choiceIndex = 0;
	private int pendingSlot = 0;
	private boolean canStore;
	private int costValue;
	private FarmScreen composer;
    public int inputAmount;
    public short[][] skillTable;
    private TradeSession tradeSession;
    private String nameLine;
    private String statLine;
    private String bonusLine;
    private String descText;
    private int nextPageStart = 0;
	private boolean descScrolls;
  private Animation waitSprite;
  private int activeGroup;
  /**
   * Rows are indexed by cityRow (0..4) and columns by cellIndex (0..6).
   */
  private byte[][] cityMap = new byte[5][7];

  private ColoredText itemTooltip;

  private boolean isBusy = false;

  /**
   * Ten cells hold every digit of a positive int.
   */
  private byte[] numberBuffer = new byte[10];

	public static final int HALF_WIDTH = 120;

	private static final int ITEMS_PER_ROW = 6;
	private int slotFirstRow;
	private boolean minimapShown = true;
	private boolean confirmPending = false;
	private byte[] itemActions = new byte[6];
	private ItemEntry[] specialItems;

	// screen positions of the equipment slots on the stats page
	private short[] slotXs = new short[7];
	/**
	 * These are the y coordinates paired with the x coordinates in slotXs, one per equipment
	 * slot 0 to 6.
	 */
	private short[] slotYs = new short[7];
	private int currentPlace;
	private int lastRolledSteps;
	private byte firstVisibleWeapon;

	private byte activeOverlay = 0;


	private short[] flagValues;

	private TimeInfo clock = new TimeInfo();
	private long lastTickMillis = 0L;
	private short enemyCount;
	private int pickedAmount;
	private int pickedSlot;
	private byte nameDisplay = 0;
    /**
     * Set when hotkeys or the title change; cleared when the hotkeys are sent on leaving the
     * skill hotkey menu.
     */
    private boolean dirty = false;
    private int dialogTag = 0;
    private int[]           localVars = new int[20];
    private byte            itemLoadKind;
  private static final int NAME_DISPLAY_ALL = 0;

  /**
   * -1 marks an actor whose details have not arrived.
   */
  private static final byte MODE_NONE = -1;
  private static final byte MODE_ITEM = 1;
  private static final byte MODE_GOLD = 2;
  private static final byte MODE_DEPOSIT = 3;
  private byte inviteChoice;
  private byte matchState;
  private int inviterId;
  private TeamScreen teamScreen = null;
  private int unreadScrollStep;
  private String unreadLine;
  private int unreadScrollSpeed;
  private int channelScrollStep;
  private String channelLine;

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

	static final class EventRecord
	{
		public short npcId;
		public byte mapId;
		public byte tileX;
		public byte tileY;
		public byte facing;
	}

	static final class DialogEntry
	{
		public byte kind;
		public String title;
		public String[] options = new String[6];
		public byte optionCount;

		/**
		 * Only the first optionCount options are copied, so later slots keep whatever this entry
		 * held before.
		 */
		public final void copyFrom(DialogEntry other)
		{
			kind = other.kind;
			title = other.title;
			optionCount = other.optionCount;
			for (int i = 0; i < optionCount; i++)
			{
				options[i] = other.options[i];
			}
		}
	}
	/**
	 * One incoming delivery, filled from packet type 3; month is stored one-based.
	 */
	private static class DeliveryItem
	{
		public int id = 0;
		public String name = null;
		public short code = 0;
		public byte quality = 0;
		public byte level = 0;
		public byte stack = 0;
		public byte bound = 0;
		public byte slot = 0;
		public short year = 0;
		public byte month = 0;
		public byte day = 0;
		
		public DeliveryItem()
		{
			
		}
	}

	/// Date and time values shown on the time query page.
	private static final class TimeInfo {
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

    private class ItemEntry {
        public short imageId;
        public short textId;
    }

	public GameScreen(MainCanvas controller, int variant) {
		this.controller = controller;
		player = new Player(this);
		animFrame = 0;
		selectedIndex = 0;
		isLoading = false;
	}

	public final void initGame(boolean flag) {
		mode = 0;
		messageBox = new ChatScreen(this);
		isLoading = false;
		itemData = new ItemTable("/res/dat/item.dat");
	}

	private void drawStatus(Graphics g) {
		drawPopupMessage(g, bgName);
		drawLoading(g);
	}

	private void drawLoadingScreen(Graphics g) {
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
		if (loadingImage == null)
			loadingImage = GameUtil
					.loadImage("/res/pic/menpai0"
							+ (GameUtil.randomInt(7) + 1) + ".png");
		GameUtil.drawClippedRegion(g, loadingImage, 0, 0, 240, 116, 0, 96);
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
		// This counts every call, even when not loading; drawLoadingScreen draws the bar as animFrame %
		// 174 wide, so it wraps every 174 calls.
		animFrame++;
		if (!isLoading)
			return;
		// The steps must run in order. Step 4 needs messageBox from initGame, and steps 5 to 8
		// need imageLoader from step 3.
		closeStep++;
		if (closeStep == 1) {
			texts = new TextTable("/res/dat/res.lzp");
			texts.loadIndex();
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
			chatPanel.loadImage("chat", "chat");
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
			loadingImage = null;
			changeScene(currentMapId, startTileX, startTileY, 8);
			startEventFile("wevt1.dat");
			closeStep = 0;
			animFrame = 1;
		}
	}

	private void loadImagesStep() {
		if (closeStep == 5) {
			this.maskImage = GameUtil.loadImage("/res/pic/mask.png");
			flagImage = imageLoader.getNamedImage("/res/pic/flag.png");
			return;
		}
		if (closeStep == 6) {
			this.statusBarImage = GameUtil.loadImage("/res/pic/qixue.png");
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
				walkImages[i] = null;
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
			loadQuestMarkers("/res/dat/sign3.dat");
			loadMissionData("/res/dat/biaoju_quest.dat");
			this.loadDropGoods();
			return;
		} else {
			loadSpecialItems("/res/dat/spitem.dat");
			loadFwEvents("/res/dat/fw_event.dat");
			loadFlashData("/res/dat/flash.dat");
			return;
		}
	}

	private void enterTown(int townId) {
		// Town ids 101..103 give city index 0..2 and city picture city1..city3.
		loadTownData(townId - 101);
		this.setSceneState(2, 0, 0);
		selectedIndex = 0;
		firstRow = 0;
		cityRow = 0;
		cellIndex = 0;
		animFrame = 1;
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		placeIconImage = GameUtil.loadImage("/res/pic/place_icon.png");
		tabNameImage = GameUtil.loadImage("/res/pic/town_word1.png");
		tabListImage = GameUtil.loadImage("/res/pic/town_word2.png");
		menuWordImage = GameUtil.loadImage("/res/pic/submenu_word.png");
		cityImage = GameUtil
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
		tabNameImage = null;
		tabListImage = null;
		menuWordImage = null;
		cityImage = null;
		walkSprite = null;
		placeMenus = null;
		panelAnim = null;
	}

	private void loadWalkSprite() {
		// Cached until a scene clears walkSprite. leaveWild, clearTownImages and clearMenpai all
		// null it so the next scene rebuilds it.
		if (walkSprite != null)
			return;
		walkSprite = new Animation();
		int sheet;
		// Walk sheets are numbered 1..4 and cached at index sheet-1, so sheet must stay in that range.
		// Males use 2 + style and females use style.
		if (!player.female)
			sheet = 2 + player.style;
		else
			sheet = player.style;
		short category;
		int weaponId;
		// With no weapon equipped, category 3 is used. For example, sheet = 3 and category = 3 give the
		// animation name "walk33".
		if ((weaponId = player.getEquippedWeaponId()) == 0) {
			category = 3;
		} else {
			category = this.getItemInfo(weaponId).category;
		}
		if (this.walkImages[sheet - 1] == null)
			this.walkImages[sheet - 1] = GameUtil
					.loadImage("/res/pic/walk" + Integer.toString(sheet) + ".png");
		walkSprite.initAnimation(this.walkImages[sheet - 1], "walk" + Integer.toString(sheet)
				+ Integer.toString(category));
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
			int recordCount = (resourceAsStream.read() * 256 + resourceAsStream.read());
			hitRegions = new HitRegion[recordCount];

			buffer = new byte[14 * recordCount];
			new DataInputStream(resourceAsStream).readFully(buffer, 0, 14 * recordCount);
			int offset = 0;
			for (int j = 0; j < recordCount; j++) {
				hitRegions[j] = new HitRegion();

				// Record layout: 0-1 id, 2 x, 3 y, 4-5 width, 6-7 height, 8-9 entryX, 10-11
				// entryY, 12-13 targetMap. The shorts are read with readShortLittle.
				hitRegions[j].id = GameUtil.readShortLittle(buffer, offset);

				// coordinates are stored as unsigned bytes
				hitRegions[j].x = buffer[offset + 2];
				hitRegions[j].y = buffer[offset + 3];
				// A stored byte of 200 reads back as -56; adding 256 gives 200 again, so x and y
				// range 0..255.
				if (hitRegions[j].x < 0)
					hitRegions[j].x += 256;
				if (hitRegions[j].y < 0)
					hitRegions[j].y += 256;

				hitRegions[j].width = GameUtil.readShortLittle(buffer, offset + 4);

				hitRegions[j].height = GameUtil.readShortLittle(buffer, offset + 6);

				hitRegions[j].entryX = GameUtil.readShortLittle(buffer, offset + 8);

				hitRegions[j].entryY = GameUtil.readShortLittle(buffer, offset + 10);

				hitRegions[j].targetMap = GameUtil.readShortLittle(buffer, offset + 12);
				offset += 14;

			}
			regionCount = (short) recordCount;
			resourceAsStream.close();
		} catch (IOException ex) {
		}
		backgroundImages[0] = GameUtil.loadImage("/res/pic/world.png");
		goldPanel = new Animation();
		goldPanel.loadImage("menu2", "menu2");
		int mapIndex = findMapIndex(player.currentMapId);
		System.out.println("loadWorldmap:" + player.currentMapId + " " + mapIndex);
	}

	private void enterWild(int mapId, int x, int y, int dir) {
		player.setPosition(mapId, x, y, dir);
		if (map == null)
			map = new MapScene(this, player);
		map.setMap(mapId);
		minimapDirty = true;

		minimapImage = null;
		this.loadWalkSprite();
		animFrame = 1;
		encounterSteps = 0;
		this.initNpcs(mapId);
		this.map.centerCamera(player.tileX, player.tileY);
		this.setSceneState(1, 0, 0);
		System.out.println("enterwild ok:" + this.mode + "," + this.subState);
	}

	private void enterBangpai() {
		if (player.currentMapId < 101)
			releaseWildMap();
		else if (player.currentMapId < 104)
			clearTownImages();
		else
			clearMenpai();
		System.gc();

		setSceneState(8, 0, 0);
		selectedIndex = 0;
		firstRow = 0;
		cityRow = 0;
		cellIndex = 0;

		animFrame = 1;
		hallIconImage = GameUtil.loadImage("/res/pic/bangpai_icon.png");
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		if(bangpaiData.tier<3){
		backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}else if(bangpaiData.tier<5){
			backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}else{
			backgroundImages[1] = GameUtil.loadImage("/res/pic/bangpai01.png");
		}

		// Each row lists its cell codes and then a 1; cells after it stay 0.
		placeMenus = new byte[5][5];
		placeMenus[0][0] = (byte) 2;
		placeMenus[0][1] = (byte) 3;
		placeMenus[0][2] = (byte) 4;
		placeMenus[0][3] = (byte) 5;
		placeMenus[0][4] = (byte) 1;

		placeMenus[1][0] = (byte) 6;
		placeMenus[1][1] = (byte) 7;
		placeMenus[1][2] = (byte) 8;
		placeMenus[1][3] = (byte) 1;

		placeMenus[2][0] = (byte) 9;
		placeMenus[2][1] = (byte) 10;
		placeMenus[2][2] = (byte) 11;
		placeMenus[2][3] = (byte) 12;
		placeMenus[2][4] = (byte) 1;

		placeMenus[3][0] = (byte) 13;
		placeMenus[3][1] = (byte) 14;
		placeMenus[3][2] = (byte) 15;
		placeMenus[3][3] = (byte) 16;
		placeMenus[3][4] = (byte) 1;

		placeMenus[4][0] = (byte) 17;
		placeMenus[4][1] = (byte) 18;
		placeMenus[4][2] = (byte) 19;
		placeMenus[4][3] = (byte) 1;

		// The guild hall sets map id 120 directly, without going through changeScene.
		player.currentMapId = 120;
		this.loadWalkSprite();
	}

	private void enterMenpai(int menpaiId) {
		int i = 0;

		// Sub-state 1 marks a return to the sect the player is already in. For example,
		// afterBattle re-enters through here.
		if (player.currentMapId == menpaiId)
			i = 1;
		setSceneState(6, i, 0);
		selectedIndex = 0;
		firstRow = 0;
		cityRow = 0;
		cellIndex = 0;

		animFrame = 1;

		this.loadCityData("/res/dat/menpaixuanxiang.dat");

		hallIconImage = GameUtil.loadImage("/res/pic/menpai_icon.png");
		townBgImage = GameUtil.loadImage("/res/pic/townbg.png");
		// Sect id 111 loads menpai01.png, and so on up to 117.
		backgroundImages[1] = GameUtil.loadImage("/res/pic/menpai0"
				+ (menpaiId - 110) + ".png");

		this.loadWalkSprite();
	}

	private void clearMenpai() {
		townBgImage = null;
		backgroundImages[1] = null;
		walkSprite = null;
		hallIconImage = null;
		System.gc();
	}

	private void leaveSect() {
		int mapId;
		int x;
		int y;
		int dir;
		if (this.player.currentMapId == 111) {
			mapId = 16;
			x = 15;
			y = 6;
			dir = 8;
		} else if (this.player.currentMapId == 112) {
			mapId = 19;
			x = 22;
			y = 6;
			dir = 8;
		} else if (this.player.currentMapId == 113) {
			mapId = 12;
			x = 3;
			y = 6;
			dir = 8;
		} else if (this.player.currentMapId == 114) {
			mapId = 14;
			x = 14;
			y = 6;
			dir = 8;
		} else if (this.player.currentMapId == 115) {
			mapId = 6;
			x = 15;
			y = 6;
			dir = 8;
		} else if (this.player.currentMapId == 116) {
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

	private void leaveHall() {
		hallIconImage = null;
		townBgImage = null;
		backgroundImages[1] = null;
		placeMenus = null;
		bangpaiData = null;
		changeScene(1, 15, 14, 8);
		return;
	}

	private void leaveWild(int mapId) {
		map = null;
		walkSprite = null;
		clearPendingItems();
		clearNearPlayers();
		return;
	}

	/**
	 * player.currentMapId holds the current map id: below 101 is wild, 101..103 a town, and higher ids a
	 * sect or guild hall. The old scene's images are freed by that range before the new scene
	 * loads.
	 */
	public final void changeScene(int mapId, int x, int y, int dir) {

		if (player.currentMapId != mapId) {

			if (player.currentMapId > 0) {
				if (player.currentMapId < 101)
					leaveWild(mapId);
				else if (player.currentMapId < 104)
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
		player.currentMapId = (byte) mapId;
		currentMapId = player.currentMapId;
		player.clearSteps();
		controller.reqMovePath((byte) mapId, (byte) x, (byte) y, (byte) dir,
				player.recentSteps, player.stepCount);
	}

	public final void startBattle(int enemy1, int enemy2, int enemy3) {
		// Battle background 5 is used when there is no wild map; otherwise it is the tileset index
		// plus 1.
		int backgroundIndex = 5;

		if (map != null)
			backgroundIndex = map.tilesetIndex + 1;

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
		
		battle.setBackgroundIndex(backgroundIndex);
		battle.attachPlayer(player);
		this.setSceneState(4, 0, 0);
		controller.reqSceneMove(3, enemy1, enemy2, enemy3);
	}

	private void releaseMap() {
		if (player.currentMapId < 101)
			map.releaseImages();
	}

	public final boolean hasTeamMember(int id) {
		for (int i = 0; i < 3; i++) {
			if (teamEnemyIds[i] == id)
				return true;
		}
		return false;
	}

	public final void startTeamBattle(int battleType, int enemy1, int enemy2, int enemy3, int dropItem,
			int enemyLevel) {
		int backgroundIndex = 5;
		if (map != null)
			backgroundIndex = map.tilesetIndex + 1;
		releaseMap();
		battle = new BattleScene(this, battleType);
		if (enemy1 > 0)
			battle.addFighter(enemy1);
		if (enemy2 > 0)
			battle.addFighter(enemy2);
		if (enemy3 > 0)
			battle.addFighter(enemy3);
		// Kept after the battle is built so that hasTeamMember can check these enemy ids.
		teamEnemyIds[0] = enemy1;
		teamEnemyIds[1] = enemy2;
		teamEnemyIds[2] = enemy3;

		battle.setBackgroundIndex(backgroundIndex);

		battle.setDropAndLevel(dropItem, enemyLevel);
		battle.attachPlayer(player);
		this.setSceneState(4, 0, 0);
		controller.reqSceneMove(battleType, enemy1, enemy2, enemy3);

	}

	private void enterBattle(int battleType) {
		stepCount = 0;
		encounterSteps = 0;
		System.out.println("enterbattle");
		int enemy1 = 0;
		short enemy2 = 0;
		short enemy3 = 0;
		int dropItem = 0;
		byte enemyLevel = 0;
		int count = 0;
		// With a negative status only the targeted enemy fights, with no drop roll and a chance of
		// 0. Otherwise 1..3 enemies are drawn from the first four region entries.
		if (this.hasNegativeStatus()) {
			enemy1 = findTargetEnemy();

		} else {

			count = 1 + GameUtil.randomInt(3);
			if (0 < count)
				enemy1 = map.regionParams[GameUtil.randomInt(4)];
			if (1 < count)
				enemy2 = map.regionParams[GameUtil.randomInt(4)];
			if (2 < count)
				enemy3 = map.regionParams[GameUtil.randomInt(4)];
			dropItem = map.rollEncounter();

			enemyLevel = map.enemyLevel;
		}

		startTeamBattle(battleType, enemy1, enemy2, enemy3, dropItem, enemyLevel);

	}

	private void afterBattle(int battleType, int result) {
		int targetMap = player.currentMapId;

		int targetX = player.tileX;
		int targetY = player.tileY;
		int targetDir = player.facing;
		// Result 0 in battle types 1, 2 and 5 moves the player to a fixed respawn point. It is map
		// 28 if flag 1 is held, else map 1.
		if (result == 0 && (battleType == 1 || battleType == 2 || battleType == 5)) {
			if (this.containsFlag(1)) {
				targetMap = 28;
				targetX = 13;
				targetY = 9;
				targetDir = 8;
			} else {
				targetMap = 1;
				targetX = 15;
				targetY = 14;
				targetDir = 8;
			}
		}
		// When staying on the same map, only the mode is restored: 1 wild, 2 town, 6 sect, 8 guild
		// hall.
		if (player.currentMapId == targetMap) {
			if (targetMap < 101) {
				map.reset();
				setSceneState(1, 1, 0);
			} else if (targetMap < 104)
				setSceneState(2, 0, 0);
			else if (targetMap < 120)
				setSceneState(6, 0, 0);
			else if (targetMap == 120)
				this.setSceneState(8, 1, 0);
		} else
			changeScene(targetMap, targetX, targetY, targetDir);
	}

	private void handleBattleResult(int battleType, int result, int exp, int dropItem, int fighterCount) {
		if (battleType == 1) {
			if (result == 0)
				player.onDeath();
			else if (result == 2)
				startEventFile("win.dat");
			controller.reqSceneAction(battleType, result, exp, dropItem);
			return;
		} else if (battleType == 2) {
			if (result == 0 || result == 1)
				startEventFile("lose.dat");
			else
				startEventFile("win.dat");
			if (result == 0)
				player.onDeath();
			controller.reqSceneAction(battleType, result, 0, 0);
			return;
		} else if (battleType == 3) {
			setSceneState(5, 1, 0);

			if (result == 2) {
				activeMenu.selectOption(0);
			} else {
				activeMenu.selectOption(1);
			}
			controller.reqSceneAction(battleType, result, 0, 0);
			return;
		} else {
			if (battleType == 4) {
				if (result == 0) {
					return;
				}
			} else if (battleType == 5) {
				if (result == 0 || result == 1)
					startEventFile("lose.dat");
				// PK losses lower pkValue but never below 0. A PK win (result 2) raises it by 1
				// and costs 100 bonusHp.
				if (result == 0) {
					if (player.pkValue > 0)
						player.pkValue -= 1;
					player.onKilledBy();
					return;
				} else if (result == 1) {
					player.onFlee();
					return;
				} else if (result == 2) {
					player.pkValue += 1;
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
		short dropItem = battle.dropItemId;
		byte fighterCount = battle.fighterCount;
		System.out.println("leavebattle:" + battleType + "," + result);

		player.applyDurabilityLoss(false, battle.playerHitCount,
				battle.enemyHitCount);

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

		this.prevCursor = selectedIndex;

		mode = newMode;
		subState = newSubState;
		selectedIndex = newCursor;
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
		this.savedCursor = selectedIndex;
		mode = newMode;
		subState = newSubState;
		selectedIndex = newCursor;
	}

	/**
	 * This swaps current and previous, so calling it twice returns to where it started. A previous
	 * sub-state of 0 leaves the current one in place.
	 */
	public final void restoreSceneState() {
		int oldMode = mode;
		int oldSubState = subState;
		int oldCursor = selectedIndex;
		mode = prevMode;
		if (prevSubState != 0 && prevSubState != 0)
			subState = prevSubState;
		selectedIndex = prevCursor;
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
		selectedIndex = 0;
	}

	private void swapSceneState() {
		int oldMode = mode;
		int oldSubState = subState;
		int oldCursor = selectedIndex;
		mode = savedMode;
		subState = savedSubState;
		selectedIndex = savedCursor;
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
		if (dialogQueue[0] == null)
			dialogQueue[0] = new DialogEntry();
		dialogQueue[0].title = s;
		dialogQueue[0].kind = 1;
		messageSlot = 1;
		dialogState = 1;
	}

	public final void addMessage(String s) {
		// The queue holds 6 lines, and further messages are dropped without notice.
		if (messageSlot >= 6) {
			return;
		} else {
			if (dialogQueue[messageSlot] == null)
				dialogQueue[messageSlot] = new DialogEntry();

			dialogQueue[messageSlot].title = s;
			dialogQueue[messageSlot].kind = 1;
			messageSlot++;
			// dialogState always follows the first line's state.
			dialogState = dialogQueue[0].kind;

			return;
		}
	}

	public final void showTwoLineMessage(String title, String line1, String line2)
	{
		popupCursor = 0;
		dialogState = 2;
		if (dialogQueue[0] == null)
			dialogQueue[0] = new DialogEntry(); 
		dialogQueue[0].title = title;
		dialogQueue[0].options[0] = line1;
		dialogQueue[0].options[1] = line2;
		dialogQueue[0].optionCount = 2;
		dialogQueue[0].kind = 2;
		messageSlot = 1;
	}

	private void startChoice(String title, int unitPrice, int maxQuantity)
	{
		popupCursor = 1;
		dialogState = 3;
		if (dialogQueue[0] == null)
			dialogQueue[0] = new DialogEntry(); 
		dialogQueue[0].title = title;
		dialogQueue[0].kind = 3;
		messageSlot = 1;
		messageText = title;
		this.maxQuantity = maxQuantity;
		this.unitPrice = unitPrice;
		// Both digits of the quantity entry start at zero for each new choice.
		countDigits[1] = 0;
		countDigits[0] = 0;
	}

	public final void setNpcInfo(int id, String name, int x, int y, int dir, int imageId, int frameSet)
	{
		int slot;
		if ((slot = this.insertNpc(id, x, y, dir)) == -1)
		{
			return;
		}
		// The NPC was just inserted with spriteLoaded false, so these values are picked up when
		// the sprite is first loaded while drawing.
		this.npcList[slot].kind = 1;
		this.npcList[slot].name = name;
		this.npcList[slot].imageId = (short)imageId;
		this.npcList[slot].frameSetId = (short)frameSet;
	}

	// Keeps the list sorted by tile row so that NPCs are drawn back to front.
	public final int insertNpc(int id, int x, int y, int dir)
	{
		// The limit of 20 is the length of npcList. Callers must handle the -1 result.
		if (this.npcCount >= 20)
		{
			System.out.println("AddCNPC:npc number over size");
			return -1;
		}
		int slot = this.npcCount;
		// Ties go before existing NPCs on the same row, because the test is <=. The slot defaults
		// to the end when no row is lower or equal.
		for (int i = 0; i < this.npcCount; i++)
		{
			if (y <= this.npcList[i].tileY)
			{
				slot = i;
				break;
			}
		}
		// The shift runs from the end downward so that no entry is overwritten before it has
		// moved.
		for (int j = this.npcCount; j > slot; j--)
		{
			this.npcList[j] = this.npcList[j - 1];
		}
		this.npcList[slot] = new Npc();
		this.npcList[slot].id = (short)id;
		this.npcList[slot].tileX = (byte)x;
		this.npcList[slot].tileY = (byte)y;
		this.npcList[slot].facing = (byte)dir;
		this.npcList[slot].spriteLoaded = false;
		this.npcCount++;
		return slot;
	}

	public final void removeNpc(int id, int x, int y)
	{
		int found = -1;
		for (int i = 0; i < this.npcCount; i++)
		{
			// A match needs the id and both tile coordinates, and only the first match is removed.
			if (this.npcList[i].id == id && this.npcList[i].tileX == x && y == this.npcList[i].tileY)
			{
				found = i;
				break;
			}
		}
		if (found == -1)
		{
			return;
		}
		for (int i = found; i < this.npcCount - 1; i++)
		{
			this.npcList[i] = this.npcList[i + 1];
		}
		// The freed tail slot is cleared so the list holds no stale reference past npcCount.
		this.npcList[this.npcCount - 1] = null;
		this.npcCount--;
	}

	public final void addSpawn(int id, int mapId, int x, int y, int dir)
	{
		System.out.println(new StringBuffer("AddTNPC:").append(id).toString());
		if (this.eventCount >= 10)
		{
			System.out.println("AddNPC:npc number over size");
			return;
		}
		// Record objects are created once per slot and then reused. removeSpawn relies on this.
		if (this.eventList[this.eventCount] == null)
		{
			this.eventList[this.eventCount] = new EventRecord();
		}
		this.eventList[this.eventCount].npcId = (short)id;
		this.eventList[this.eventCount].mapId = (byte)mapId;
		this.eventList[this.eventCount].tileX = (byte)x;
		this.eventList[this.eventCount].tileY = (byte)y;
		this.eventList[this.eventCount].facing = (byte)dir;
		this.eventCount++;
		int slot;
		// Only spawns whose mapId equals player.currentMapId go into the drawn list straight away.
		// Spawns for other maps wait in eventList until initNpcs runs for that map.
		if (mapId == this.player.currentMapId)
		{
			if ((slot = this.insertNpc(id, x, y, dir)) >= 0)
			{
				this.loadNpcSprite(this.npcList[slot]);
			}
		}
	}

	public final void removeSpawn(int id, int mapId, int x, int y)
	{
		int found = -1;
		for (int i = 0; i < this.eventCount; i++)
		{
			if (this.eventList[i].npcId == id && this.eventList[i].mapId == mapId && this.eventList[i].tileX == x
					&& this.eventList[i].tileY == y)
			{
				found = i;
				break;
			}
		}
		if (found == -1)
		{
			return;
		}
		// Fields are copied rather than references shifted, because addSpawn reuses the record
		// objects. Shifting references would leave the last two slots pointing at one object, and
		// the next addSpawn would overwrite the earlier entry through it.
		for (int i = found; i < this.eventCount - 1; i++)
		{
			this.eventList[i].npcId = this.eventList[i + 1].npcId;
			this.eventList[i].mapId = this.eventList[i + 1].mapId;
			this.eventList[i].tileX = this.eventList[i + 1].tileX;
			this.eventList[i].tileY = this.eventList[i + 1].tileY;
			this.eventList[i].facing = this.eventList[i + 1].facing;
		}
		this.eventCount--;
		if (mapId == this.player.currentMapId)
		{
			this.removeNpc(id, x, y);
		}
	}

	// Each record: id, sprite type, name text id, image id, frame set id, data value (12 bytes).
	private void loadNpcData(Npc npc)
	{
		this.loadNpcData();
		int offset = 0;
		// npcRecordCount is the record count. Each record takes 10 bytes as read here: 2 for the id,
		// then 8 more that are either read on a match or skipped. If no id matches, the NPC keeps
		// its current fields.
		for (int i = 0; i < this.npcRecordCount; i++)
		{
			short id = GameUtil.readShortLittle(this.npcData, offset);
			offset += 2;
			if (id == npc.id)
			{
				npc.spriteType = (byte)GameUtil.readShortLittle(this.npcData, offset);
				offset += 2;
				npc.nameTextId = GameUtil.readShortLittle(this.npcData, offset);
				offset += 2;
				npc.imageId = this.npcData[offset++];
				npc.frameSetId = this.npcData[offset++];
				npc.eventId = GameUtil.readShortLittle(this.npcData, offset);
				return;
			}
			offset += 8;
		}
	}

	private void loadNpcSprite(Npc npc)
	{
		// Marking the tile impassable happens on every load, including the lazy load during
		// drawing.
		this.map.walkable[npc.tileX][npc.tileY] = false;
		// NPCs added through setNpcInfo have kind 1, so their name, image and frame set are
		// not overwritten from the table.
		if (npc.kind == 0)
		{
			this.loadNpcData(npc);
			npc.name = this.getText(npc.nameTextId);
		}
		String imageName;
		// Ids below 10 get a leading zero: imageId 7 gives "npc07.png" and 12 gives "npc12.png".
		// The frame set name is the same stem without ".png".
		if (npc.imageId < 10)
		{
			imageName = new StringBuffer("npc0").append(npc.imageId).append(".png").toString();
		}
		else
		{
			imageName = new StringBuffer("npc").append(npc.imageId).append(".png").toString();
		}
		String frameSetName;
		if (npc.frameSetId < 10)
		{
			frameSetName = new StringBuffer("npc0").append(npc.frameSetId).toString();
		}
		else
		{
			frameSetName = new StringBuffer("npc").append(npc.frameSetId).toString();
		}
		Image image = this.imageLoader.getNamedImage(new StringBuffer("/res/pic/").append(imageName).toString());
		npc.sprite = new Animation();
		npc.sprite.initAnimation(image, frameSetName);
		npc.spriteLoaded = true;
	}

	private void initNpcs(int mapId)
	{
		for (int i = 0; i < this.eventCount; i++)
		{
			if (mapId == this.eventList[i].mapId)
			{
				this.insertNpc(this.eventList[i].npcId, this.eventList[i].tileX, this.eventList[i].tileY,
						this.eventList[i].facing);
			}
		}
		// This loads sprites for every entry in the list, not only the spawns inserted above.
		for (int i = 0; i < this.npcCount; i++)
		{
			this.loadNpcSprite(this.npcList[i]);
		}
		System.out.println(new StringBuffer("initnpc:").append(this.npcCount).toString());
	}

	/**
	 * This matches on tile only, so it returns the first NPC at that tile whatever its id.
	 */
	public final Npc findNpc(int x, int y)
	{
		for (int i = 0; i < this.npcCount; i++)
		{
			if (this.npcList[i].tileX == x && this.npcList[i].tileY == y)
			{
				return this.npcList[i];
			}
		}
		return null;
	}

	private void drawNpcsReverse(Graphics graphics)
	{
		for (int i = this.npcCount - 1; i >= 0; i--)
		{
			Npc npc;
			// This is the mirror of the drawNpcs stop test: walking from the end, the first NPC
			// above the player.tileY row means every remaining one is above it too.
			if ((npc = this.npcList[i]).tileY < this.player.tileY)
			{
				return;
			}
			if (this.map.isInView(npc.tileX, npc.tileY))
			{
				int px = 16 * (npc.tileX - this.map.cameraX) + 8 + 0;
				int py = 16 * (npc.tileY - this.map.cameraY + 1) - 2 + 0;
				int dirIndex = 0;
				if (npc.facing == 8)
				{
					dirIndex = 1;
				}
				else if (npc.facing == 2)
				{
					dirIndex = 0;
				}
				else if (npc.facing == 4)
				{
					dirIndex = 2;
				}
				else if (npc.facing == 6)
				{
					dirIndex = 3;
				}
				int screenY = py - this.map.offsetY;
				int screenX = px - this.map.offsetX;
				if (!npc.spriteLoaded)
				{
					this.loadNpcSprite(npc);
				}
				if (npc.spriteType == 0 || npc.spriteType == 1)
				{
					npc.sprite.drawAt(graphics, dirIndex, screenX, screenY, true, 0);
				}
				else if (npc.spriteType == 4)
				{
					npc.sprite.drawAt(graphics, dirIndex + 4, screenX, screenY, true, 0);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(npc.name, screenX - GameUtil.textWidth(npc.name) / 2, screenY, 20);
				int frame = this.controller.frameCounter;
				for (int j = 0; j < this.questMarkerCount; j++)
				{
					if (this.questMarkerTable[this.questMarkerIds[j]][2] == npc.id)
					{
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 3)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 30, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 2)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 15, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 1)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 0, 9, 15,
									screenX - 4, screenY - 53);
						}
					}
				}
			}
		}
	}

	public final void drawNpcs(Graphics graphics)
	{
		for (int i = 0; i < this.npcCount; i++)
		{
			Npc npc = this.npcList[i];
			// The list is sorted by tileY, so the first NPC on or below the player.tileY row ends
			// this pass. drawNpcsReverse draws the rest from the far end, and the two passes
			// together draw each NPC once.
			if (this.player.tileY <= npc.tileY)
			{
				return;
			}
			if (this.map.isInView(npc.tileX, npc.tileY))
			{
				// Tiles are 16 pixels. The x value is the tile centre and the y value is 2 pixels
				// above the tile bottom, for example tileX 5 with cameraX 2 gives 16*3+8 = 56.
				int px = 16 * (npc.tileX - this.map.cameraX) + 8 + 0;
				int py = 16 * (npc.tileY - this.map.cameraY + 1) - 2 + 0;
				// Facing 8, 2, 4 and 6 map to frames 1, 0, 2 and 3. Any other value falls back to
				// frame 0.
				int dirIndex = 0;
				if (npc.facing == 8)
				{
					dirIndex = 1;
				}
				else if (npc.facing == 2)
				{
					dirIndex = 0;
				}
				else if (npc.facing == 4)
				{
					dirIndex = 2;
				}
				else if (npc.facing == 6)
				{
					dirIndex = 3;
				}
				int screenY = py - this.map.offsetY;
				int screenX = px - this.map.offsetX;
				if (!npc.spriteLoaded)
				{
					this.loadNpcSprite(npc);
				}
				// Sprite type 4 uses the second set of four direction frames. Other types draw no
				// sprite, but the name is still drawn.
				if (npc.spriteType == 0 || npc.spriteType == 1)
				{
					npc.sprite.drawAt(graphics, dirIndex, screenX, screenY, true, 0);
				}
				else if (npc.spriteType == 4)
				{
					npc.sprite.drawAt(graphics, dirIndex + 4, screenX, screenY, true, 0);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(npc.name, screenX - GameUtil.textWidth(npc.name) / 2, screenY, 20);
				// The marker cells are 9x15. The column cycles through 5 cells, each held for 2
				// frames: frame 7 gives 7/2%5 = 3, so x = 27. Marker value 1, 2 or 3 in column 3
				// selects row y 0, 15 or 30.
				int frame = this.controller.frameCounter;
				for (int j = 0; j < this.questMarkerCount; j++)
				{
					if (this.questMarkerTable[this.questMarkerIds[j]][2] == npc.id)
					{
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 3)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 30, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 2)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 15, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.questMarkerTable[this.questMarkerIds[j]][3] == 1)
						{
							GameUtil.drawClippedRegion(graphics, this.mapIconImage, 9 * (frame / 2 % 5), 0, 9, 15,
									screenX - 4, screenY - 53);
						}
					}
				}
			}
		}
	}

	private boolean startEventFile(String name)
	{
		if (this.activeMenu == null)
		{
			this.activeMenu = new EventScript(this);
		}
		if (this.activeMenu.loadEvents(new StringBuffer("/res/evt/").append(name).toString()))
		{
			System.out.println(new StringBuffer("EvtStart:").append(name).toString());
			// The scene state is set before advance, so the first event step runs in mode 5.
			this.setSceneState(5, this.subState, 0);
			this.activeMenu.advance();
			return true;
		}
		return false;
	}

	private boolean startNumberedEvent(int index)
	{
		if (this.activeMenu == null)
		{
			this.activeMenu = new EventScript(this);
		}
		if (this.activeMenu.loadEvents(new StringBuffer("/res/evt/event").append(index).append(".dat").toString()))
		{
			System.out.println(
							new StringBuffer("EvtStart:").append(index).append(" ").append(this.subState).toString());
			this.setSceneState(5, this.subState, 0);
			this.activeMenu.advance();
			return true;
		}
		return false;
	}

	private void runEventWithArg(int arg)
	{
		if (this.activeMenu == null)
		{
			this.activeMenu = new EventScript(this);
		}
		this.activeMenu.setState(1);
		this.activeMenu.setSubState(arg);
		this.setSceneState(5, this.subState, 0);
		this.activeMenu.advance();
	}

	private void runMenuEvent()
	{
		if (this.activeMenu == null)
		{
			this.activeMenu = new EventScript(this);
		}
		this.activeMenu.setState(2);
		this.setSceneState(5, this.subState, 0);
		this.activeMenu.advance();
	}

	public final void openWuguanMenu(int index, int shifuId)
	{
		this.popupAnim = null;
		this.popupAnim = new Animation();
		this.popupAnim.loadImage("menu", "menu");
		this.itemCount = 0;
		this.action = (byte)index;
		this.loadShifuData(shifuId);
		hideInfo = true;
		this.scrollOffset = 0;
		this.selectedIndex = 0;
		redrawNeeded = true;
		System.out.println(new StringBuffer("enterwuguan:").append(index).toString());
	}

	public final void openBuyList(int index)
	{
		redrawNeeded = true;
		GameUtil.scrollOffset = 0;
		goldPanel = new Animation();
		goldPanel.loadImage("menu2", "menu2");
		itemCount = 0;
		// The index is 1-based, so index 1 reads sellerTable[0]. Only positive ids are listed.
		for (int i = 0; i < sellerTable[index - 1].length; i++)
		{
			if (sellerTable[index - 1][i] > 0)
			{
				itemIds[itemCount] = sellerTable[index - 1][i];
				itemCount++;
			}
		}
		hideInfo = true;
	}

	public final void openSellList()
	{
		redrawNeeded = true;
		GameUtil.scrollOffset = 0;
		goldPanel = null;
		goldPanel = new Animation();
		goldPanel.loadImage("menu2", "menu2");
		countDigits[1] = 0;
		countDigits[0] = 0;
		hideInfo = true;
		// -1 means there is nothing to select when the player holds no type-0 items.
		selectedIndex = -1;
		scrollOffset = 0;
		if (player.countItemsByType(0) > 0)
		{
			selectedIndex = 0;
		}
	}

	public final void requestMapAction()
	{
		closeStep = 1;
		player.restoreAndSave();
	}

	public final void syncItemLists(short sendStates, short sendFlags, short sendQuestMarkers, short sendSpecialItems, short sendTimers)
	{
		if (sendStates == 1)
		{
			this.controller.reqUpdateSign(1, this.stateCount, this.stateIds);
		}
		if (sendFlags == 1)
		{
			this.controller.reqUpdateSign(2, this.scriptFlagCount, this.scriptFlags);
		}
		if (sendQuestMarkers == 1)
		{
			this.controller.reqUpdateSign(3, this.questMarkerCount, this.questMarkerIds);
		}
		if (sendSpecialItems == 1)
		{
			this.controller.reqUpdateSign(4, this.specialItemCount, this.specialItemIds);
		}
		if (sendTimers == 1)
		{
			// The bonus timers are always sent in full, all 20 entries.
			this.controller.reqUpdateSign(5, 20, this.bonusTimers);
		}
	}

	public final void showTextById(int id)
	{
		this.messageText = this.getText(id);
		infoText = ColoredText.parseColoredText(messageText, 240);
		hideInfo = false;
	}

	public final void showTextPair(String title, String line1, String line2)
	{
		if (this.dialogQueue[0] == null)
		{
			this.dialogQueue[0] = new DialogEntry();
		}
		this.dialogQueue[0].title = title;
		this.dialogQueue[0].optionCount = 2;
		this.dialogQueue[0].options[0] = line1;
		this.dialogQueue[0].options[1] = line2;
	}

	public final void showChoices(int id, int opt1, int opt2, int opt3, int opt4, int opt5)
	{
		this.messageText = this.getText(id);
		if (this.dialogQueue[0] == null)
		{
			this.dialogQueue[0] = new DialogEntry();
		}
		this.dialogQueue[0].title = this.messageText;
		this.dialogQueue[0].optionCount = 2;
		this.dialogQueue[0].options[0] = this.getText(opt1);
		this.dialogQueue[0].options[1] = this.getText(opt2);
		// The first two options are always present. Options 3 to 5 are added only when their text
		// id is positive, and choiceCount follows the final count.
		if (opt3 > 0)
		{
			this.dialogQueue[0].optionCount++;
			this.dialogQueue[0].options[2] = this.getText(opt3);
		}
		if (opt4 > 0)
		{
			this.dialogQueue[0].optionCount++;
			this.dialogQueue[0].options[3] = this.getText(opt4);
		}
		if (opt5 > 0)
		{
			this.dialogQueue[0].optionCount++;
			this.dialogQueue[0].options[4] = this.getText(opt5);
		}
		this.choiceCount = this.dialogQueue[0].optionCount;
		this.selectedIndex = 0;
		hideInfo = false;
	}

	public final void openPopup(int textA, int textB, int lines, int x, int y)
	{
		this.popupAnim = null;
		this.popupAnim = new Animation();
		this.popupAnim.loadImage(this.getText(textA), this.getText(textB));
		this.popupAnim.setCurrent(lines);
		this.popupX = (short)x;
		this.popupY = (short)y;
	}

	public final void openMissionList(short missionRow0, short missionRow1, short missionRow2, short missionRow3, short missionRow4)
	{
		this.itemIds[0] = missionRow0;
		this.itemIds[1] = missionRow1;
		this.itemIds[2] = missionRow2;
		this.itemIds[3] = missionRow3;
		this.itemIds[4] = missionRow4;
		this.setSceneState(2, 31, 0);
		this.panelAnim = new Animation();
		this.panelAnim.loadImage("menu", "menu");
	}

	public final void setPageText(String pageTitle, String pageText)
	{
		this.dialogTitle = pageTitle;
		this.messageText = pageText;
		this.textScroll = 0;
		infoText = ColoredText.parseColoredText(messageText, 224);
		hideInfo = false;
	}

	public final void setNamedText(int nameId, int textId)
	{
		if (nameId > 0)
		{
			this.dialogTitle = this.getText(nameId);
		}
		else
		{
			this.dialogTitle = "";
		}
		this.messageText = this.getText(textId);
		this.textScroll = 0;
		infoText = ColoredText.parseColoredText(messageText, 224);
		hideInfo = false;
	}

	public final void setTextFromShorts(short[] ids, int count)
	{
		// The texts are preloaded before the getText loop. count may not exceed 6, the size of the
		// options array.
		this.texts.preloadTexts(ids, count);
		if (this.dialogQueue[0] == null)
		{
			this.dialogQueue[0] = new DialogEntry();
		}
		for (int i = 0; i < count; i++)
		{
			this.dialogQueue[0].options[i] = this.getText(ids[i]);
		}
		this.optionCursor = 0;
		this.dialogQueue[0].optionCount = (byte)count;
		this.choiceCount = (byte)count;
		hideInfo = false;
	}

	public final void setTextLines(String[] lines, int count)
	{
		if (this.dialogQueue[0] == null)
		{
			this.dialogQueue[0] = new DialogEntry();
		}
		for (int i = 0; i < count; i++)
		{
			this.dialogQueue[0].options[i] = lines[i];
		}
		this.optionCursor = 0;
		this.dialogQueue[0].optionCount = (byte)count;
		this.choiceCount = (byte)count;
		hideInfo = false;
	}

	public final void receiveTextMail(int nameId, int titleId, int bodyId)
	{
		short[] ids = new short[3];
		ids[0] = (short)nameId;
		ids[1] = (short)titleId;
		ids[2] = (short)bodyId;
		// All three ids are preloaded before lookup. After the mail is added, the whole mail list
		// is stored again.
		this.texts.preloadTexts(ids, 3);
		this.messageBox.receiveMail(0, this.getText(nameId), this.getText(titleId), this.getText(bodyId));
		this.controller.mailStore.saveMails(this.messageBox.mails, this.messageBox.mailCount);
	}

	private void drawTextBox(Graphics graphics)
	{
		// A positive dialogState assumes dialogQueue[0] exists. showTwoLineMessage and startChoice
		// both create it before setting the state.
		if (dialogState > 0)
		{
			if (dialogQueue[0].kind == 2)
			{
				this.drawMenuDialog(graphics, popupCursor);
			}
			else if (dialogQueue[0].kind == 1)
			{
				this.drawPopupMessage(graphics, dialogQueue[0].title);
			}
			else if (dialogQueue[0].kind == 3)
			{
				this.drawConfirmBox(graphics, messageText);
			}
			else if (dialogQueue[0].kind == 4)
			{
				this.drawDialogText(graphics, dialogTitle, textScroll);
			}
		}
	}

	private void drawScreenMode(Graphics graphics)
	{
		if (menuState == 0)
		{
			String question = "\u8bf7\u95ee\u8981\u6258\u8fd0\u7ed9\u8c01?";
			int textW = GameUtil.textWidth(question);
			// The question frame ends exactly at y 132, where the list frame below starts. Anchor
			// 17 is TOP|HCENTER, so x 120 centres the text on the 240-wide screen.
			int top = 132 - GameUtil.fontHeight() - 10;
			this.drawFrame(graphics, (240 - textW - 28) / 2, top, textW + 28, GameUtil.fontHeight() + 10);
			graphics.setColor(0xffffff);
			graphics.drawString(question, 120, top + 5, 17);
			this.drawFrame(graphics, 38, 132, 98, 65);
			this.chatPanel.setCurrent(52);
			this.chatPanel.draw(graphics, 120, 120, 0);
			this.drawCursor(graphics, 42, 138 + selectedIndex * 14);
		}
		else if (menuState == 1)
		{
			this.messageBox.paint(graphics);
		}
		else if (menuState == 2)
		{
			this.paintGridPage(graphics);
		}
		else if (menuState == 3)
		{
			this.drawBackground(graphics);
			this.bankMenu.setCurrent(32);
			this.bankMenu.draw(graphics, 120, 120, 0);
			this.bankMenu.setCurrent(35);
			this.bankMenu.draw(graphics, 120, 120, 0);
			int row = scrollOffset;
			// Rows are fontHeight+2 apart from y 45, and drawing stops before a row would pass y
			// 300.
			for (int y = 45; row < deliveryCount && y + GameUtil.fontHeight() <= 300;
					y += GameUtil.fontHeight() + 2, row++)
			{
				graphics.drawString(deliveryItems[row].name, 30, y, 20);
				int year;
				String yearText;
				// The year is printed as two digits after 2000, so 2009, month 3, day 14 gives
				// "09/03/14".
				if ((year = deliveryItems[row].year - 2000) < 10)
				{
					yearText = new StringBuffer("0").append(Integer.toString(year)).toString();
				}
				else
				{
					yearText = Integer.toString(year);
				}
				String monthText;
				if (deliveryItems[row].month < 10)
				{
					monthText = new StringBuffer(yearText).append("/0")
							.append(Integer.toString(deliveryItems[row].month)).toString();
				}
				else
				{
					monthText = new StringBuffer(yearText).append("/")
							.append(Integer.toString(deliveryItems[row].month)).toString();
				}
				String dateText;
				if (deliveryItems[row].day < 10)
				{
					dateText = new StringBuffer(monthText).append("/0")
							.append(Integer.toString(deliveryItems[row].day)).toString();
				}
				else
				{
					dateText = new StringBuffer(monthText).append("/")
							.append(Integer.toString(deliveryItems[row].day)).toString();
				}
				graphics.drawString(dateText, 125, y, 20);
			}
			// The cursor row is taken relative to scrollOffset, using the same step as the list
			// rows.
			this.drawCursor(graphics, 10, 48 + (selectedIndex - scrollOffset) * (GameUtil.fontHeight() + 2));
		}
		else if (menuState == 4)
		{
			this.drawBackground(graphics);
			this.bankMenu.setCurrent(32);
			this.bankMenu.draw(graphics, 120, 120, 0);
			this.bankMenu.setCurrent(36);
			this.bankMenu.draw(graphics, 120, 120, 0);
			graphics.drawString(deliveryItems[selectedIndex].name, 55, 45 - GameUtil.fontHeight(), 20);
			ItemRecord item = this.getItemInfo(deliveryItems[selectedIndex].code);
			graphics.drawImage(this.getImage(item.imageId), 14, 54, 20);
			if (ItemRecord.tierOf(item.category) > 1 && item.category != 16 && deliveryItems[selectedIndex].quality > 1)
			{
				this.drawSignedNumber(graphics, 4, 0, 14, 54, deliveryItems[selectedIndex].quality);
			}
			this.drawItemCard(graphics, deliveryItems[selectedIndex].code, deliveryItems[selectedIndex].quality,
					deliveryItems[selectedIndex].level, deliveryItems[selectedIndex].stack,
					deliveryItems[selectedIndex].bound, deliveryItems[selectedIndex].slot, 94, 0xffffff);
			this.drawCursor(graphics, 20 + subCursor * 88, 192);
		}
	}

	public final void handleEventResult(boolean open, int value, String name)
	{
		// Results are handled only while the scene is in mode 5, the state that the event starters
		// set.
		if (this.mode == 5)
		{
			if (this.activeMenu.opType == 45)
			{
				if (open)
				{
					this.amount = value;
					this.menuState = 2;
					this.selectedIndex = 0;
					this.subCursor = 0;
				}
				else
				{
					this.menuState = 0;
				}
			}
			else if (this.activeMenu.opType == 42)
			{
				this.menuState = 0;
				this.amount = value;
				this.bgName = name;
			}
		}
	}

	private void removeSaveSlot(int index)
	{
		for (int i = index; i < deliveryCount - 1; i++)
		{
			deliveryItems[i] = deliveryItems[i + 1];
		}
		deliveryCount--;
		// The selection is clamped after removal. Removing the last slot leaves selectedIndex at
		// -1.
		if (selectedIndex >= deliveryCount)
		{
			selectedIndex = deliveryCount - 1;
		}
	}
		
	public final void onNameInput(boolean flag, String name)
	{
		bgName = name;
		if(mode == 5){
			if (activeMenu.opType == 67)
			{
				if (bgName.length() == 0)
				{
					setMessageText("请输入昵称");
				} else {
					menuState = 2;
				}
			}
			if(activeMenu.opType == 42 && flag && bgName.length() > 0)
			{
				// Entering a nickname clears amount, so the send uses the name.
				amount = 0;
				bgName = name;
			}
			// For this operation a nickname also resets both cursors before moving to the send
			// step.
			if(activeMenu.opType == 45)
			{
				if (bgName.length() == 0)
				{
					setMessageText("请输入昵称");
				} else {
					menuState = 2;
					bgName = name;
					amount = 0;
					selectedIndex = 0;
					subCursor = 0;
				}
			}
		}
	}

	public final synchronized void onServerPacket(byte data[], int length)
	{
		int end = Math.min(length, data.length);
		if(end < 2)
		{
			return;
		}
		if(data[0] == 1 || data[0] == 2)
		{
			if(data[1] == 1 && end >= 3)
			{			
				byte item = data[2];
				// The fee is taken before the bag slot is removed, because the item record is
				// looked up through that slot.
				int price = calcDeliveryFee(getItemInfo(player.getBagItemId(item)), player.getBagItemAmount(item));
				player.removeBagSlot(data[2]);
				// Money is deducted only here, when the server confirms the send; the check before
				// sending does not deduct it.
				player.changeMoney(0, price);
			} else
			{
				setMessageText("无法托运物品!");
			}
		} else
		if(data[0] == 3)
		{
			if(deliveryItems	!=	null)
			{
				deliveryItems = null;				
			}
			
			// deliveryCount is a signed byte, so a count of 0 or a negative count leaves
			// deliveryItems null and skips the loop.
			deliveryCount = data[1];		
			if(deliveryCount > 0)
			{
				deliveryItems = new DeliveryItem[deliveryCount];
			}
			
			int pos = 2;
			for(int i = 0; i < deliveryCount; i++)
			{
				// The 10 bytes checked here are the id, the skipped bytes and the length. On a
				// short packet, deliveryCount is cut to the records already read, so later loops
				// never reach an unfilled slot.
				if(pos + 10 > end)
				{
					deliveryCount = (byte) i;
					break;
				}
				deliveryItems[i] = new DeliveryItem();
				deliveryItems[i].id = GameUtil.readIntLittle(data, pos);
				pos += 4;
				
				pos += 4;
				
				short strLen = GameUtil.readShortLittle(data, pos);
				pos += 2;
				
				// Each record is a 4-byte id, 4 skipped bytes, a 2-byte name length, the name
				// bytes, then 11 fixed bytes: code 2, five single bytes, year 2, month 1, day 1.
				// With strLen 6, the record needs 10 + 6 + 11 = 27 bytes.
				if(strLen < 0 || pos + strLen + 11 > end)
				{
					deliveryCount = (byte) i;
					break;
				}
											
				deliveryItems[i].name = GameUtil.readString16(data, pos, strLen);
				pos += strLen;
				
				deliveryItems[i].code = GameUtil.readShortLittle(data, pos);
				pos += 2;
				
				deliveryItems[i].quality = data[pos++];
				deliveryItems[i].level = data[pos++];
				deliveryItems[i].stack = data[pos++];
				deliveryItems[i].bound = data[pos++];
				deliveryItems[i].slot = data[pos++];
				deliveryItems[i].year = GameUtil.readShortLittle(data, pos);
				pos += 2;
				// The packet carries a zero-based month; the stored month is one-based.
				deliveryItems[i].month = (byte) (data[pos++] + 1);
				deliveryItems[i].day = data[pos++];
				System.out.println("recvDeliveryItem:year="+deliveryItems[i].year+" month="+deliveryItems[i].month+" day="+deliveryItems[i].day);
			}
			
		
		} else
		if(data[0] == 4)
		{
			// The item fields sit at offsets 6 to 12, so success needs at least 13 bytes; bytes 2
			// to 5 are not read.
			if(data[1] == 1 && end >= 13)
			{
				int pos = 0;
				// 接到物品成功
				short itemID = GameUtil.readShortLittle(data, 6);
				byte level = data[8];
				byte hole = data[9];
				byte gem2 = data[10];
				byte gem4 = data[11];
				byte gem6 = data[12];
				// 加到inventory
				player.addItemWithAffix(itemID, level, hole, gem2, gem4, gem6);
				// This removes the row at selectedIndex, so the cursor must still be on the
				// delivery that was accepted when this reply arrives.
				removeSaveSlot(selectedIndex);
				System.out.println("recvDeliveryItem:"+itemID+" "+level+" "+hole+" "+gem2+" "+gem4+ " "+gem6);
			}

		}
	}
	 /**
	  * Fee is a twentieth of the item value, multiplied by the amount only for categories 12 to
	  * 15, with a minimum of 10. For example, value 150, category 13 and amount 3 gives 7 * 3 =
	  * 21; value 100 in any other category gives 5, raised to 10.
	  */
	 private int calcDeliveryFee(ItemRecord itemRecord, int item) {
		int i = itemRecord.value / 20;
		 if (itemRecord.category > 11 && itemRecord.category < 16) {
			i *= item;
		 }
		// 保底为10
		if (i < 10)
			i = 10;
		return i;
	}

	 /**
	  * Price is a fifth of the value. For categories below 12 it is scaled by amount /
	  * maxCount, which must be nonzero there. For example, value 500, amount 3 and maxCount
	  * 2 gives 100 * 3 / 2 = 150.
	  */
	 private int calcSellPrice(ItemRecord itemRecord, int item)
	 {
		 int i = itemRecord.value/5;
		 if (itemRecord.category < 12){
			i =  (i * item) / itemRecord.maxCount;
		 }
		 return i;
	 }

    private void handleBankMenuInput()
    {
    	// State 0 is a four-row menu; row 3 and flag 262144 both release the bank before restoring
    	// the scene.
    	if (menuState == 0)
        {
            if (isKeyDown(262144))
            {
            	releaseBank();
                restoreSceneState();
                return;
            }
            if (isKeyDown(4096))
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    return;
                }
            } else
            if (isKeyDown(32768))
            {
                if (selectedIndex < 3)
                {
                    selectedIndex++;
                    return;
                }
            } else
            if (isKeyDown(65536) || isKeyDown(131072))
            {
                if (selectedIndex == 0)
                {
                	messageBox.loadResources();
                    menuState = 1;
                    return;
                }
                if (selectedIndex == 1)
                {
                	showDialog(30, null, null);
                	return;
                }
                if (selectedIndex == 2)
                {
                	showDialog(31, null, null);
                	return;
                }
                releaseBank();
                restoreSceneState();
                return;
            }
        }  else
        if(menuState == 1)
        {
        	messageBox.handleScreenKey();
        } else
        if(menuState == 2)
        {
        	// Here subCursor selects the bag group and selectedIndex - 10 the row in it; row 14 is
        	// refused outright.
        	if (handleItemSelect())
        	{
	        	if (canStore)
	        	{
	                if(selectedIndex == 14)
	                {
                        setMessageText("此物品不能托运!");
	                } else {
	                	int index = player.findBagIndex(selectedIndex-10, subCursor);
	                	ItemRecord itemInfo = getItemInfo(player.getBagItemId(index));
	                	if(!ItemTable.isTradable(itemInfo))
	                	{
                        	setMessageText("此物品不能托运!");
	                	} else {
		                	// Tier 1 items cannot be sent while they are bound.
		                	if(1 == ItemRecord.tierOf(itemInfo.category))
		                	{
		                		if(player.isBagItemBound(index))
		                		{
		                			setMessageText("装备中，不能托运!");	
		                			return;
		                		}
		                	}
		                	int price = calcDeliveryFee(itemInfo, player.getBagItemAmount(index));
		                	// Money is only checked here; it is deducted when the server confirms.
		                	if (player.money < price)
		                    {
		                        setMessageText("金钱不足!");
		                        return;
		                    }
		                    
		                    // A positive amount means the recipient was entered by ID, otherwise
		                    // by nickname. The input handlers keep only one of the two set.
		                    if(amount > 0)
		                    {	                        
		                		// amount为接收方ID
		                		controller.reqTrade(1, amount, null, index);
		                    } else
		                    {
		                    	// bgName为接收方昵称
		                    	controller.reqTrade(2, 0, bgName, index);
		                    }	                		
	                	}
	                }
	        	} else {
	        		releaseBank();
	            	restoreSceneState();
	            	return;
	        	}
        	}
        } else
        if(menuState == 3)
        {
            if (isKeyDown(262144))
            {
                restoreSceneState();
                return;
            }
            if (isKeyDown(4096))
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    return;
                }
            } else
            if (isKeyDown(32768))
            {
                if (selectedIndex < deliveryCount-1)
                {
                    selectedIndex++;
                    return;
                }
            } else
            if (isKeyDown(65536) || isKeyDown(131072))
            {            	
            	// The check keeps an empty list (deliveryCount 0) from opening the detail view.
            	if(selectedIndex<deliveryCount)
            	{
	            	menuState = 4;
            		subCursor = 0;
	                requestRedraw();
	                return;
            	}
            }
        } else
        if(menuState == 4)
        {
            if (isKeyDown(262144))
            {
            	menuState = 3;
            	return;
            }
            
            if(isKeyDown(8192))
            {
            	subCursor = 0;
            	return;
            } else
            if(isKeyDown(16384))
            {
            	subCursor = 1;
            	return;
            } else
            if(isKeyDown(65536) || isKeyDown(131072))
            {
	            // subCursor 0 refuses the delivery with operation 4; 1 accepts it with operation 5;
	            // the row goes when the server confirms (reply 50 [4][1]).
	            if(subCursor == 0)
	            {
	            	// 取消接收
	            	controller.reqTrade(4, deliveryItems[selectedIndex].id, null, 0);
	            } else
	            {
	            	// 同意接收
	            	controller.reqTrade(5, deliveryItems[selectedIndex].id, null, 0);
	            }
	            menuState = 3;
	            return;
            }
        }
    }

    public final void onAmountInput(boolean flag, int value)
    {
    	amount = value;     
        if(mode == 5)
        {
            if (activeMenu.opType == 67)
            {
            	if (value == 0)
	            {
	                setMessageText("请输入ID号");
	                return;
	            }
            	
            	menuState = 2;
            }
            if(activeMenu.opType == 42 && flag)
            {

                if(value>0)
                {
                	amount = value;
                    // Entering an ID clears the nickname, so the send uses the ID.
                    bgName = null;
                }
            }
            if(activeMenu.opType == 45 && flag)
            {

                if(value>0)
                {
                	menuState = 2;
                    bgName = null;
                    amount = value;
                    selectedIndex = 0;
                    subCursor = 0;
                }
            }
        }
    }

	private void paintPanel(Graphics g) {
        boolean flag = false;
        if (activeMenu.opType == 37 
         || activeMenu.opType == 41 
         || activeMenu.opType == 65) {
            flag = composer.redraw;
        }
		// The panel behind is skipped only when hideInfo is set and the composer reports a redraw;
		// that can only happen for operations 37, 41 and 65.
		if(!hideInfo || !flag)
		{
            if(prevMode == 1)
            {
                drawFrame(g);
                drawStatusBars(g, 10);
            } else{
                if(prevMode == 2){
                    drawTownScene(g);
                } else{
                    if(prevMode == 6){
                    	drawSectScene(g);
                    } else {
                		if(prevMode == 8)
                		{
                        drawHallScene(g);
                		} else if(prevMode == 3){
                			if(prevSubState == 2){
                			drawMenuScreen(g);
                			}
                		}
                	}
                }
            } 	
		}
        switch (activeMenu.opType) {
        case 8:
            drawDialogText(g, dialogTitle, textScroll);
            break;

        case 9:
            drawMenuItems(g, dialogQueue[0].options, dialogQueue[0].optionCount, optionCursor);
            break;

        case 12:
            drawFade(g, 3);
            break;

       case 13:
    	    drawBuyList(g, selectedIndex);
    	   break;
       case 14:
    		drawSellList(g, selectedIndex);
    	   break;
        case 16:
            drawNoticeBox(g, messageText);
            break;

        case 17:
            drawChoiceDialog(g, selectedIndex);
            break;

        case 24:
            popupAnim.draw(g, popupX, popupY, 0);
            break;

        case 25:
            drawUnitList(g, selectedIndex);
            break;

        case 37:
            composer.draw(g);
            break;

        case 39:
            drawTextLines(g, dialogTitle, messageText, textScroll);
            break;

        case 40:
            drawTabs(g, dialogQueue[0].options, optionCursor);
            break;

        case 41:
            composer.draw(g);
            break;

        case 42:
            paintTradeDialog(g);
            break;

        case 45:
	        if(action == 1)
	        {
	        	 paintStorage(g);	        		 
	        } else
	        if(action == 2)
	        {
	        	paintWallet(g);	        		
	        } else {
				drawScreenMode(g);					
			}
            break;

        case 51:
            drawMenuItems(g, dialogQueue[0].options, dialogQueue[0].optionCount, optionCursor);
            break;

        case 54:
            drawRepairPanel(g);
            break;

        case 64:
            drawMain(g);
            break;

        case 65:
            composer.draw(g);
            break;
        }
    }

    private boolean handleDialogInput() {
        if (dialogState == 2)
        {
            if (isKeyDown(65536) || isKeyDown(131072))
            {
                // The front message is dropped by shifting the queue left first, so a message the
                // chosen action shows stays up. dialogState then follows the new front entry, or 0
                // when the queue is empty.
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i] = dialogQueue[i + 1];
                }
                messageSlot--;

                if(messageSlot == 0)
                {
                    dialogState = 0;
                } else
                {
                    dialogState = dialogQueue[0].kind;
                }
            	// popupCursor 0 is the first choice, set by flag 4096; flag 32768 selects 1, which
            	// closes the dialog without acting.
            	if(popupCursor==0)
            	{
            		if(mode == 5)
            		{
		            	if(activeMenu.opType == 25)
		            	{
		            		if(action==1)
		            		{
		            			player.loseExp(costValue);
		            			// For this operation itemIds holds pairs, so entry 2 *
		            			// selectedIndex belongs to row selectedIndex.
		            			player.addSkillExpWithLevelUp(itemIds[2*selectedIndex], costValue);
		            			controller.reqTaskInfo(itemIds[2*selectedIndex]);
		            		} else
		            		{
		            			player.honor -= costValue;
		            			player.addSkillExp(itemIds[2*selectedIndex], costValue);
		            			controller.reqTaskSubmit(itemIds[2*selectedIndex], costValue);
		            		}
		            		player.changeMoney(0, amount);
		            		dialogState = 0;
		            	} else
		            	if(activeMenu.opType == 13)
		                {
		                	player.changeMoney(0, amount);
		                	player.giveItem(itemIds[selectedIndex], 1);
		                	setMessageText("购买成功!");
		                	controller.reqBuyItem(itemIds[selectedIndex], 1);
		                } else
		                if(activeMenu.opType == 14)
		                {
		                	player.changeMoney(1, amount);
		                	player.dropItem(0, selectedIndex, 1);
		                	controller.reqSellOption(selectedIndex, 1);
		                	setMessageText("出售成功!");
		                	// Selling can empty the last row, so the cursor is pulled back to the
		                	// new last item, or to -1 when nothing is left.
		                	if(selectedIndex>=player.countItemsByType(0))
		                	{
		                		selectedIndex = player.countItemsByType(0)-1;
		                	}
		                	requestRedraw();
		                } else
		                if(activeMenu.opType == 54)
		                {
		                	if(amount>player.money)
		                	{
		                		setMessageText("金钱不足!");
		                	} else
		                	{
			                	player.changeMoney(0, amount);
			                	player.resetItemCount(itemIds[selectedIndex]);
			                	controller.sendRepair(itemIds[selectedIndex]);
			                	setMessageText("耐久度回复!");
		                		requestRedraw();
		                	}
		                }
            		} else
            			if(mode == 9) {
                    	player.changeStoredCoins(0, itemCounts[selectedIndex]);
                    	player.giveItem(itemIds[selectedIndex], 1);
                    	addMessage("购买成功!");
                    	controller.reqSellItem(itemIds[selectedIndex], 1);
            		}
            		else
                	if(mode == 3)
                	{
                    	if(subState==5)
                    	{
	            		if(menuState==0 && selectedIndex==10 && subCursor == 3)
	            		{
	            			dialogState = 0;
		            		controller.reqAbdicateBangpai();
		            	}
	            		
	            		if(menuState==0 && selectedIndex==10 && subCursor == 4)
	            		{
	            			dialogState = 0;	            				            			
		            		controller.reqQuitBangpai();
	            		}
	            		
	            		if(menuState==0 && selectedIndex==11 && subCursor == 6)
	            		{
	            			dialogState = 0;
	            			controller.reqTeamDismiss();
	            		}
	            		
	            		if(menuState==0 && selectedIndex==13 && subCursor == 7)
	            		{	            			
	            			controller.reqDeleteRole();
	            		}
                    	}
                	}
            	} 	

                // Op 53 asks a yes/no question; the answer picks the script branch.
                if(mode == 5 && activeMenu.opType == 53)
                {
                    activeMenu.selectOption(popupCursor);
                }
                return true;
            }
            if(isKeyDown(4096))
            {
                popupCursor = 0;
            } else
            if(isKeyDown(32768))
            {
                popupCursor = 1;
            }
            return true;
        }
        if(dialogState == 1)
        {
            if(isKeyDown(65536) || isKeyDown(131072))
            {
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i].copyFrom(dialogQueue[i + 1]);
                }

                messageSlot--;
                if(messageSlot == 0)
                {
                    dialogState = 0;
                } else
                {
                    dialogState = dialogQueue[0].kind;
                }
                if(mode == 3 && subState == 5)
                {
                	if(menuState == 3)
                		controller.resetToMenu();
                }
                return true;
            }
            return true;
        }
        if(dialogState == 4)
        {
            if(isKeyDown(65536) || isKeyDown(131072))
            {
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i].copyFrom(dialogQueue[i + 1]);
                }

                messageSlot--;
                if(messageSlot == 0)
                {
                    dialogState = 0;
                } else
                {
                    dialogState = dialogQueue[0].kind;
                }
                return true;
            }
            return true;
        }
        if(dialogState == 3)
        {
            // Flag 262144 discards the whole queue, not just the front entry.
            if(isKeyDown(262144))
            {
                dialogState = 0;
                messageSlot = 0;
            } else
            if(isKeyDown(65536) || isKeyDown(131072))
            {
                // The prompt closes first, so the purchase or sale message stays up.
                dialogState = 0;
                messageSlot = 0;
            	if(mode == 5)
            	{
	            	if(activeMenu.opType == 13)
		            {
		            	// The purchase happens only if money covers amount; the dialog closes
		            	// either way.
		            	if (player.money >= amount)
		                {
		                	player.changeMoney(0, amount);
		                	byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
		                	player.giveItem(itemIds[selectedIndex], quantity);
		                	setMessageText("购买成功!");
		                	controller.reqBuyItem(itemIds[selectedIndex], quantity);
		                }
		            } else
					if(activeMenu.opType == 14)
		            {
						byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
		            	player.changeMoney(1, amount);
		            	player.dropItem(0, selectedIndex, quantity);
		            	controller.reqSellOption(selectedIndex, quantity);
		            	setMessageText("出售完成!");
		            	if(selectedIndex>=player.countItemsByType(0))
		            	{
		            		selectedIndex = player.countItemsByType(0)-1;
		            	}
		            	requestRedraw();
		            }
            	}
            	if(mode == 9)
            	{
            		if(player.storedCoins >= amount)
            		{
                    	player.changeStoredCoins(0, amount);
                    	byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
                    	player.giveItem(itemIds[selectedIndex], quantity);
                    	setMessageText("购买成功!");                    	
                    	controller.reqSellItem(itemIds[selectedIndex], quantity);
            		}            		
            	}
            } else
            if(isKeyDown(4096))
            {
                // The two digits form the quantity, countDigits[0] as tens and countDigits[1] as
                // units, so the quantity is 0 to 99 and fits the byte casts. A step that would
                // exceed maxQuantity puts the digit back. With maxQuantity 20, going from 15 to 25 on
                // the tens digit is undone.
                int oldDigit = countDigits[popupCursor];
                // Increment wraps 9 to 0; the decrement branch wraps 0 to 9.
                countDigits[popupCursor] = (countDigits[popupCursor] + 1) % 10;
                amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
                if(countDigits[0] * 10 + countDigits[1] > maxQuantity)
                {
                    countDigits[popupCursor] = oldDigit;
                }
            } else
            if(isKeyDown(32768))
            {
                int oldDigit = countDigits[popupCursor];
                if(countDigits[popupCursor] > 0)
                {
                    countDigits[popupCursor] = countDigits[popupCursor] - 1;
                } else
                {
                    countDigits[popupCursor] = 9;
                }
                amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
                if(countDigits[0] * 10 + countDigits[1] > maxQuantity)
                {
                    countDigits[popupCursor] = oldDigit;
                }
            } else
            if(isKeyDown(8192))
            {
                popupCursor = 0;
            } else
            if(isKeyDown(16384))
            {
                popupCursor = 1;
            }
            return true;
        }
        return false;
    }

    private boolean strengthenItem(int itemSlot, int gem) {
        // 检查金钱
    	ItemRecord gemTemplate = getItemInfo(player.getBagItemId(gem));
        // The gem's bag amount acts as its level. Strengthening costs 1000 per level, so a level 3
        // gem costs 3000.
        if (1000 * player.getBagItemAmount(gem) > player.money) {
        	setMessageText("金钱不足");
            return false;
        }
        ItemRecord itemTemplate = getItemInfo(player.getBagItemId(itemSlot));
        // Gem types below 3 raise affix slot 0; other types raise slot 1. In both cases the
        // current affix value must be exactly one below the gem level, and it cannot go past the
        // item grade.
        if (gemTemplate.attributes[0] < 3) {
            if (player.getBagAffixValue(itemSlot, 0) == itemTemplate.grade) {
            	setMessageText("已达强化上限");
                return false;
            }
            if (player.getBagAffixValue(itemSlot, 0) != player.getBagItemAmount(gem) - 1 ) {
            	setMessageText("装备和宝石不匹配。");
            	return false;
            }
            // Type 1 gems fit only categories up to 5; type 2 gems fit only categories 6 and up.
            if (gemTemplate.attributes[0] == 1 && itemTemplate.category > 5) {
            	setMessageText("装备和宝石不匹配。");
            	return false;
            }
            if (gemTemplate.attributes[0] == 2 && itemTemplate.category < 6) {
            	setMessageText("装备和宝石不匹配。");
            	return false;
            }
            player.upgradeAffix(itemSlot, gem);
        } else {
            // Slot 1 accepts the gem only when the slot is empty (type 0) or already has the gem's
            // type.
            if (player.getBagAffixType(itemSlot, 1) > 0 && player.getBagAffixType(itemSlot, 1) != gemTemplate.attributes[0]) {
            	setMessageText("装备和宝石不匹配。");
                return false;
            }
            if (player.getBagAffixValue(itemSlot, 1) != player.getBagItemAmount(gem) - 1) {
            	setMessageText("装备和宝石不匹配。");
                return false;
            }
            if (player.getBagAffixValue(itemSlot, 1) == itemTemplate.grade) {
            	setMessageText("已达强化上限");
                return false;
            }
            player.upgradeAffix(itemSlot, gem);
        }
        setMessageText("强化成功！");
        return true;
    }
    private boolean combineGems(int gemIdx1, int gemIdx2) {
        // 检查两颗宝石类型是否一致
        int gemTypeId1 = player.getBagItemId(gemIdx1);
        int gemTypeId2 = player.getBagItemId(gemIdx2);
        
        int gemLevel1 = player.getBagItemAmount(gemIdx1);
        int gemLevel2 = player.getBagItemAmount(gemIdx2);
        // Both gems must have the same id and level, and level 10 cannot be combined further. The
        // cost is 1000 per level.
        if (gemTypeId1 != gemTypeId2 || gemLevel1 != gemLevel2 || gemLevel1 == 10) {
        	setMessageText("宝石不匹配");
            return false;
        }
        // 检查金钱
        if (1000 * player.getBagItemAmount(gemIdx2) > player.money) {
        	setMessageText("金钱不足");
            return false;
        }
        // The combine itself is done by the server; nothing changes locally here, and true only
        // means the request was sent.
        controller.reqCompose(2, gemIdx1, gemIdx2, true);
		return true;
	}
	private void handleMenuInput() {
        // State 0 is a 2 x 2 grid of options 0 to 3. Flags 8192 and 16384 move by one, and 4096
        // and 32768 move by a row of two.
        if (menuState == 0) {
        	if (isKeyDown(8192)) {
                if (selectedIndex > 0)
                    selectedIndex--;

                requestRedraw();
                return;
            }
                
            if (isKeyDown(16384)) {
                if (selectedIndex < 3)
                    selectedIndex++;

                requestRedraw();
                return;
            }

            if (isKeyDown(4096)) {
                if (selectedIndex > 1)
                    selectedIndex -=  2;

                requestRedraw();
                return;
            }

            if (isKeyDown(32768)) {
                if (selectedIndex < 2)
                    selectedIndex +=  2;

                requestRedraw();
                return;
            }

            if (isKeyDown(65536) || isKeyDown(131072)) {
                if (selectedIndex == 0) {
                	// 选择装备或第一颗宝石
                    scrollOffset = 0;
                    itemCount = 0;
                    // amount 1 selects strengthening, which lists items of type 1; otherwise gems
                    // (category 16) are listed for combining. itemIds receives bag indices, not
                    // item ids.
                    if (amount == 1) {
                        for (int i = 0; i < player.countItemsByType(0); i++) {
                            if (player.getItemType(0, i) == 1)
                                itemIds[itemCount++] = (short)i;
                        }

                    } else {
                        for (int i = 0; i < player.countItemsByType(0); i++) {
                            ItemRecord itemTemplate = getItemInfo(player.getBagItemId(i));
                            if (itemTemplate.category ==  16)
                                itemIds[itemCount++] = (short)i;
                        }

                    }
                    // An empty list leaves the cursor at -1, so a confirm in the list does
                    // nothing.
                    selectedIndex = -1;
                    if (itemCount > 0)
                        selectedIndex = 0;
                    redrawNeeded = true;
                    menuState = 1;
                    return;
                }
                if (selectedIndex == 1) {
                	//选择宝石
                	menuState = 2;
                    scrollOffset = 0;
                    itemCount = 0;
                    for (int i = 0; i < player.countItemsByType(0); i++) {
                        ItemRecord itemTemplate = getItemInfo(player.getBagItemId(i));
                        if (itemTemplate.category ==  16)
                            itemIds[itemCount++] = (short)i;
                    }

                    selectedIndex = -1;
                    if (itemCount > 0)
                        selectedIndex = 0;
                    redrawNeeded = true;
                    return;
                }
                if (selectedIndex == 2) {
                	// 装备强化或宝石合成
                	if(amount == 1)
                	{                		
                		if(choiceIndex == -1 || pendingSlot == -1)
                		{
                			setMessageText("请选择装备和宝石");
                			return;
                		}
                		
                		if(strengthenItem(choiceIndex, pendingSlot))
                		{
                			// The gem choice is cleared after a successful strengthen, so another
                			// gem must be picked before the next one.
                			pendingSlot = -1;
                		}	
                	} else
                 	{
                		if(choiceIndex == -1 || pendingSlot == -1 || choiceIndex == pendingSlot)
                		{
                			setMessageText("请选择宝石");
                			return;
                		}
                		combineGems(choiceIndex, pendingSlot);                			
                	}
                    return;                    
                }
                if (selectedIndex == 3) {
                	restoreSceneState();
                    return;
                }
            } else if (isKeyDown(262144)) {
                restoreSceneState();
                return;
            }
           
        } else if ((menuState == 1) || (menuState == 2)) {
            // The list is a grid six wide showing 18 cells from scrollOffset, so scrolling moves a
            // whole row of 6.
            if (isKeyDown(4096)) {
                if (selectedIndex > 5) {
                    selectedIndex -=  6;
                    if (scrollOffset > selectedIndex)
                        scrollOffset -=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (isKeyDown(16384)) {
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    if (selectedIndex > scrollOffset + 17)
                        scrollOffset +=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (isKeyDown(32768)) {
                if (selectedIndex < itemCount - 6) {
                    selectedIndex +=  6;
                    if (selectedIndex > scrollOffset + 17)
                    	 scrollOffset +=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (isKeyDown(8192)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex)
                    	scrollOffset -=  6;
                    redrawNeeded = true;
                }
                return;
            }

            if (isKeyDown(65536) || isKeyDown(131072)) {
                if (selectedIndex >= 0)
                {     
                	// 选择完装备或者宝石
                	if(menuState == 1)
                	{
                		// choiceIndex and pendingSlot hold bag indices; for combining, both are
                		// gems and must be different indices.
                		choiceIndex = itemIds[selectedIndex];
                	} else
                	{
                		pendingSlot = itemIds[selectedIndex];
                	}
                    // The cursor goes back to the option that opened the list: 0 for items, 1 for
                    // gems.
                    selectedIndex = 0;
                    if(menuState == 2)
                    	selectedIndex = 1;
                    menuState = 0;
                    requestRedraw();
                } 
                return;
            }

            if (isKeyDown(262144)) {
            	// 回到合成选项
                selectedIndex = 0;
                if (menuState == 2)
                    selectedIndex = 1;
                menuState = 0;
            }
        }
        return;
    }

    // === 处理用户输入 ===
    // Key codes: 4096 up, 32768 down, 8192 left, 16384 right, 65536/131072 confirm, 262144 back
    private void handleInput() {
        // Dispatches on activeMenu.opType. Each branch acts on at most one key per call and
        // returns, so a single press never triggers two actions.
        switch (activeMenu.opType) {
            case 8:
                if (!isKeyDown(65536) && !isKeyDown(262144) && !isKeyDown(131072)) {
                    break;
                }
                // A non-negative nextPageStart means another page follows, so confirm or back shows it.
                // Only after the last page does the state pop.
                if (nextPageStart >= 0) {
                    textScroll = nextPageStart;
                    return;
                }
                activeMenu.advance();
                return;
            case 9:
            case 40:
            case 51:
                if (!isKeyDown(65536) && !isKeyDown(131072)) {
                    // Options are laid out in columns of three. Up and down step by one, left and
                    // right jump a whole column. Each move stays inside 0..optionCount-1.
                    if (isKeyDown(4096)) {
                        if (optionCursor > 0) {
                            optionCursor--;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(32768)) {
                        if (optionCursor < choiceCount - 1) {
                            optionCursor++;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(8192)) {
                        // The cursor moves left only when the column to the left exists, so it
                        // never goes negative.
                        if (optionCursor >= 3) {
                            optionCursor -= 3;
                            return;
                        }
                        break;
                    }
                    // The cursor moves right only if the target option exists. Example: with
                    // optionCount 7 and cursor 4, 4+3 = 7 is out of range and nothing moves.
                    if (isKeyDown(16384) && optionCursor + 3 < choiceCount) {
                        optionCursor += 3;
                    }
                    break;
                }
                activeMenu.selectOption(optionCursor);
                return;
            case 13:
                {
                    if (isKeyDown(262144)) {
                        cleanItemMenu();
                        activeMenu.advance();
                        return;
                    }
                    // The shop is a grid six items wide, so up and down move by six. A move that
                    // would leave the list keeps the cursor where it is. Every move also resets
                    // GameUtil.scrollOffset and requests a redraw.
                    if (isKeyDown(4096)) {
                        if (selectedIndex >= 6) {
                            selectedIndex -= 6;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyDown(32768)) {
                        if (selectedIndex < itemCount - 6) {
                            selectedIndex += 6;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyDown(8192)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (isKeyDown(16384)) {
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;
                        }
                        redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        return;
                    }
                    if (!isKeyDown(65536) && !isKeyDown(131072)) {
                        break;
                    }
                    ItemRecord item = getItemInfo(itemIds[selectedIndex]);
                    // A full bag is checked before money so that this message takes priority.
                    if (player.isBagFull()) {
                        setMessageText("背包已满，无法购买！");
                        return;
                    }
                    if (!ItemRecord.isStackable(item)) {
                        this.amount = item.value;
                        if (player.money < this.amount) {
                            setMessageText("你的钱不够！");
                            return;
                        }
                        showTwoLineMessage("要购买吗？", "是", "否");
                        return;
                    }
                    // For stackable goods the count is capped by free bag room, by what the money
                    // buys, and by 99. Example: money 550, price 100, bag room 20 gives at most 5.
                    int index = 0;
                    this.amount = item.value;
                    int affordable = player.money / this.amount;
                    int maxCount = player.getFreeCapacity(item);
                    if (maxCount > affordable) {
                        maxCount = affordable;
                    }
                    if (maxCount > 99) {
                        maxCount = 99;
                    }
                    // This check runs after the cap is computed. When even one unit is
                    // unaffordable, the message is shown and the quantity prompt never opens.
                    if (player.money < this.amount) {
                        setMessageText("你的钱不够！");
                        return;
                    }
                    // The quantity prompt appears only when more than one unit is possible.
                    // Otherwise a single unit is confirmed directly.
                    if (maxCount > 1) {
                        startChoice("请输入购买数量", this.amount, maxCount);
                        return;
                    }
                    showTwoLineMessage("要购买吗？", "是", "否");
                    return;
                }
            case 14:
                if (handleListSelect()) {
                    // With selling turned off, confirm simply closes the shop menu.
                    if (!canStore) {
                        cleanItemMenu();
                        activeMenu.advance();
                        return;
                    }
                    int bagIndex = player.findBagIndex(0, selectedIndex);
                    ItemRecord item = getItemInfo(player.getBagItemId(bagIndex));
                    // Categories below 12 carry durability, and their sell price scales with it.
                    // For example, price 1000, durability 40 and maximum 100 give 1000*40/5/100 =
                    // 80. The result is floored at 10.
                    if (item.category < 12) {
                        this.amount = item.value * player.getBagItemAmount(bagIndex) / 5 / item.maxCount;
                        if (this.amount < 10) {
                            this.amount = 10;
                        }
                        showTwoLineMessage("要卖出吗？", "是", "否");
                        return;
                    }
                    // Non-stackable items in other categories sell at their full listed price.
                    if (!ItemRecord.isStackable(item)) {
                        this.amount = item.value;
                        showTwoLineMessage("要卖出吗？", "是", "否");
                        return;
                    }
                    // Stackable items sell at a fifth of the price per unit. A quantity prompt
                    // appears only when more than one unit is held.
                    int amount = player.getItemAmount(0, selectedIndex);
                    if (amount > 1) {
                        startChoice("请输入数量", item.value / 5, amount);
                        return;
                    }
                    this.amount = item.value / 5;
                    showTwoLineMessage("确认要卖出么？", "是", "否");
                    return;
                }
                break;
            case 16:
                if (!isKeyDown(65536) && !isKeyDown(262144) && !isKeyDown(131072)) {
                    break;
                }
                activeMenu.advance();
                return;
            case 17:
                if (!isKeyDown(65536) && !isKeyDown(131072)) {
                    if (isKeyDown(4096)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(32768) && selectedIndex < choiceCount - 1) {
                        selectedIndex++;
                        return;
                    }
                    break;
                }
                activeMenu.selectOption(selectedIndex);
                return;
            case 25:
                if (!isKeyDown(65536) && !isKeyDown(131072)) {
                    // isKeyHeld with true is used instead of isKeyDown, so holding the key
                    // keeps the list moving.
                    if (isKeyHeld(4096, true)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            // The window scrolls up once the selection moves above its first
                            // visible row.
                            if (scrollOffset > selectedIndex) {
                                scrollOffset--;
                            }
                            redrawNeeded = true;
                            return;
                        }
                        break;
                    }
                    if (isKeyHeld(32768, true)) {
                        // number of rows that fit in the list area
                        int visibleRows = 104 / (GameUtil.fontHeight() + 2);
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;
                            // The window scrolls down once the selection passes the last visible
                            // row.
                            if (scrollOffset + visibleRows <= selectedIndex) {
                                scrollOffset++;
                            }
                            redrawNeeded = true;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(262144)) {
                        popupAnim = null;
                        activeMenu.advance();
                        return;
                    }
                    break;
                }
                if (meetsConditions(selectedIndex)) {
                    // Upgrade entries occupy two slots each in itemIds, and the first slot of
                    // the pair is passed here.
                    if (!canAfford(action, itemIds[2 * selectedIndex])) {
                        setMessageText("经验金钱不足!");
                        return;
                    }
                    showTwoLineMessage("确认升级吗？", "是", "否");
                    return;
                }
                setMessageText("条件不足,不能升级");
                return;
            case 37:
                composer.update();
                return;
            case 38:
                if (isKeyDown(65536)) {
                    // missionTable row 0 is skipped, so selection 0 maps to row 1.
                    startNumberedEvent(missionTable[selectedIndex + 1][1]);
                    return;
                }
                if (isKeyDown(262144)) {
                    restoreSceneState();
                    return;
                }
                // The five entries (0..4) wrap around in both directions.
                if (isKeyDown(4096)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 4;
                        return;
                    }
                    break;
                }
                if (isKeyDown(32768)) {
                    selectedIndex++;
                    if (selectedIndex > 4) {
                        selectedIndex = 0;
                        return;
                    }
                }
                break;
            case 39:
                if (!isKeyDown(65536) && !isKeyDown(262144) && !isKeyDown(131072)) {
                    break;
                }
                if (nextPageStart >= 0) {
                    textScroll = nextPageStart;
                    return;
                }
                activeMenu.advance();
                return;
            case 41:
            case 65:
                composer.update();
                return;
            case 42:
                handleBankInput();
                return;
            case 45:
                // action picks the bank sub-screen: 1 is deposit, 2 is withdraw, and anything else
                // is the bank's own menu.
                if (action == 1) {
                    handleBankMenu();
                    return;
                }
                if (action == 2) {
                    handleItemKeys();
                    return;
                }
                handleBankMenuInput();
                return;
            case 54:
                handleRepairMenu();
                return;
            case 64:
                handleMenuInput();
                return;
            default:
                break;
        }
    }

    // === 渲染屏幕 ===
    private void paintTradeDialog(Graphics graphics) {
        // Any action other than deposit or withdraw draws the price dialog. menuState then selects
        // which popup sits below it.
        if (action != 1 && action != 2) {
            drawFrame(graphics, 0, 67, 176, 65);
            bankMenu.setCurrent(28);
            bankMenu.draw(graphics, 120, 120, 0);
            drawSignedNumber(graphics, 1, 0, 90, 105, costValue);
            graphics.setColor(16777215);
            if (bgName != null) {
                graphics.drawString(bgName, 80, 97 - GameUtil.fontHeight(), 20);
            } else if (amount > 0) {
                graphics.drawString(Integer.toString(amount), 80, 97 - GameUtil.fontHeight(), 20);
            }
            if (menuState == 0) {
                drawFrame(graphics, 38, 132, 98, 65);
                bankMenu.setCurrent(29);
                bankMenu.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 47, 142 + selectedIndex * 20);
            } else if (menuState == 1) {
                drawFrame(graphics, 38, 132, 98, 65);
                chatPanel.setCurrent(52);
                chatPanel.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 42, 138 + selectedIndex * 14);
            } else if (menuState == 2) {
                messageBox.paint(graphics);
            } else if (menuState == 3) {
                drawFrame(graphics, 38, 132, 98, 65);
                bankMenu.setCurrent(30);
                bankMenu.draw(graphics, 120, 120, 0);
                graphics.setColor(16777215);
                String text = new StringBuffer("(0~").append(player.money).append(")").toString();
                graphics.drawString(text, (240 - GameUtil.textWidth(text)) / 2, 156, 20);
                // The digit cursor moves 7 pixels per digit across the 8-digit field. Here
                // selectedIndex holds the digit position, not a list row.
                GameUtil.fillRectWithBorder(graphics, 54 + (8 - selectedIndex) * 7, 175, 6, 9, 16711680, 16711680);
                drawNumberPadded(graphics, 55, 175, inputAmount, 8);
            } else if (menuState == 4) {
                drawFrame(graphics, 38, 132, 98, 65);
                bankMenu.setCurrent(31);
                bankMenu.draw(graphics, 120, 120, 0);
                drawCursor(graphics, 48, 150 + selectedIndex * 20);
            }
        } else if (menuState == 0) {
            if (action == 2) {
                // count is refreshed on every paint. A withdrawal is therefore capped at
                // current savings and a deposit at current money.
                count = player.savings;
                bankMenu.setCurrent(1);
                bankMenu.draw(graphics, 120, 120, 0);
            } else {
                count = player.money;
                bankMenu.setCurrent(0);
                bankMenu.draw(graphics, 120, 120, 0);
            }
            drawSignedNumber(graphics, 1, 0, 74, 85, player.money);
            drawSignedNumber(graphics, 1, 0, 74, 101, player.savings);
            GameUtil.fillRectWithBorder(graphics, 54 + (8 - selectedIndex) * 7, 138, 6, 9, 16711680, 16711680);
            drawNumberPadded(graphics, 55, 138, inputAmount, 8);
        }
    }

    // Draws up to three rows of six items of the given type, starting at the given index
    private void paintItemGrid(Graphics graphics, int itemType, int first) {
        int sx = 0;
        int sy = 0;
        int count = player.countItemsByType(itemType);
        for (int i = first; i < count; i++) {
            if (i > first + 17) {
                return;
            }
            ItemRecord item = getItemInfo(player.getItemIdAt(itemType, i));
            graphics.drawImage(getImage(item.imageId), 11 + 26 * (i % 6), 127 + 26 * ((i - first) / 6), 20);
            if (ItemRecord.isStackable(item)) {
                int amount = player.getItemAmount(itemType, i);
                int offerIndex = tradeSession.indexOfItem(i);
                // Stackable counts leave out units already placed in the trade's offer. What
                // remains is the amount still available.
                if (offerIndex >= 0) {
                    amount -= tradeSession.getOfferCount(offerIndex);
                }
                drawSignedNumber(graphics, 4, 1, 11 + 26 * (i % 6) + 22, 127 + 26 * ((i - first) / 6), amount);
            }
            // Bound items get a small marker near the icon's top-right corner.
            if (player.isItemBound(itemType, i)) {
                GameUtil.drawClippedRegion(graphics, flagImage, 26, 1, 5, 7, 11 + 26 * (i % 6) + 16, 127 + 26 * ((i - first) / 6));
            }
        }
    }

    public final void paintInventory(Graphics graphics) {
        int frame = controller.frameCounter;
        fillWall(graphics, 0, 0, 240, 320);
        itemMenu.setCurrent(0);
        itemMenu.draw(graphics, 120, 120, 0);
        // selectedIndex 0..4 means tab browsing. 10..14 means the same tab with the grid cursor
        // active, and only then are item details and the cursor shown.
        if (selectedIndex >= 10) {
            drawItemInfo(graphics, 0, subCursor);
        }
        if (selectedIndex >= 0 && selectedIndex < 10) {
            itemMenu.setCurrent(2 + selectedIndex);
        } else if (selectedIndex >= 10) {
            itemMenu.setCurrent(2 + selectedIndex - 10);
        }
        itemMenu.draw(graphics, 120, 120, 0);
        // Tabs 0 to 3 are icon grids. Tab 4 is drawn as a list.
        if (selectedIndex != 0 && selectedIndex != 10) {
            if (selectedIndex == 1 || selectedIndex == 11) {
                paintItemGrid(graphics, 1, scrollOffset);
            } else if (selectedIndex == 2 || selectedIndex == 12) {
                paintItemGrid(graphics, 2, scrollOffset);
            } else if (selectedIndex == 3 || selectedIndex == 13) {
                paintItemGrid(graphics, 3, scrollOffset);
            } else if (selectedIndex == 4 || selectedIndex == 14) {
                drawItemList(graphics, scrollOffset, 11, 127);
            }
        } else {
            paintItemGrid(graphics, 0, scrollOffset);
        }
        if (selectedIndex >= 10) {
            // The cursor alternates between two 28-pixel frames of flagImage each tick, which makes
            // it blink.
            GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 8 + subCursor % 6 * 26, 124 + (subCursor - scrollOffset) / 6 * 26);
        }
        if (menuState == 1) {
            tradeSession.drawPanel(graphics);
            String s;
            // An empty range is shown as 0-0 instead of 1 to 0.
            if (count == 0) {
                s = "(0-0)";
            } else {
                s = new StringBuffer("(1~").append(count).append(")").toString();
            }
            graphics.setColor(16777215);
            graphics.drawString(s, 120, 142, 17);
            GameUtil.fillRectWithBorder(graphics, 75 + (2 - popupCursor) * 7, 108, 6, 9, 16711680, 16711680);
            // The bag quantity field holds only two digits.
            drawNumberPadded(graphics, 76, 108, inputAmount, 2);
        }
    }

    private void paintGridPage(Graphics graphics) {
        int frame = controller.frameCounter;
        fillWall(graphics, 0, 0, 240, 320);
        itemMenu.setCurrent(0);
        itemMenu.draw(graphics, 120, 120, 0);
        // Unlike paintInventory, the info shown here follows the current tab (selectedIndex % 10)
        // and not tab 0.
        if (selectedIndex >= 10) {
            drawItemInfo(graphics, selectedIndex % 10, subCursor);
        }
        if (selectedIndex >= 0 && selectedIndex < 10) {
            itemMenu.setCurrent(2 + selectedIndex);
        } else if (selectedIndex >= 10) {
            itemMenu.setCurrent(2 + selectedIndex - 10);
        }
        itemMenu.draw(graphics, 120, 120, 0);
        if (selectedIndex != 0 && selectedIndex != 10) {
            if (selectedIndex == 1 || selectedIndex == 11) {
                drawItemGrid(graphics, 1, scrollOffset, 25, 200);
            } else if (selectedIndex == 2 || selectedIndex == 12) {
                drawItemGrid(graphics, 2, scrollOffset, 25, 200);
            } else if (selectedIndex == 3 || selectedIndex == 13) {
                drawItemGrid(graphics, 3, scrollOffset, 25, 200);
            } else if (selectedIndex == 4 || selectedIndex == 14) {
                drawItemList(graphics, scrollOffset, 25, 200);
            }
        } else {
            drawItemGrid(graphics, 0, scrollOffset, 25, 200);
        }
        if (selectedIndex >= 10) {
            GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + subCursor % 6 * 33, 198 + (subCursor - scrollOffset) / 6 * 33);
        }
    }

    private void paintStorage(Graphics graphics) {
        paintGridPage(graphics);
        graphics.setColor(0);
        // The free-space figure is capacity minus stored items.
        int free = player.storageCapacity - player.storedCount;
        graphics.drawString(new StringBuffer("空间:").append(free).append("/").append(player.storageCapacity).toString(), 90, 10, 20);
        if (menuState == 1) {
            bankMenu.setCurrent(6);
            bankMenu.draw(graphics, 120, 120, 0);
            GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 60, 140 + 16 * choiceIndex);
            drawSignedNumber(graphics, 1, 0, 122, 108, calcDeliveryFee(getItemInfo(player.getItemIdAt(selectedIndex % 10, subCursor)), player.getItemAmount(selectedIndex % 10, subCursor)));
            return;
        }
        if (menuState == 3) {
            bankMenu.setCurrent(5);
            bankMenu.draw(graphics, 120, 120, 0);
            String s = new StringBuffer(String.valueOf("")).append("(1~").append(count).append(")").toString();
            graphics.setColor(16777215);
            graphics.drawString(s, 120, 142, 17);
            GameUtil.fillRectWithBorder(graphics, 29 + (8 - popupCursor) * 7, 109, 6, 9, 16711680, 16711680);
            drawNumberPadded(graphics, 72, 108, inputAmount, 2);
            ItemRecord item = getItemInfo(player.getItemIdAt(selectedIndex % 10, subCursor));
            // The per-unit fee is shown first, then that fee times the entered quantity.
            drawSignedNumber(graphics, 1, 0, 44, 108, calcDeliveryFee(item, 1));
            drawSignedNumber(graphics, 1, 0, 102, 108, calcDeliveryFee(item, 1) * inputAmount);
        }
    }

    // Builds the name, two stat lines and description shown for an item
    private void buildItemText(ItemRecord item, int value, int affixType1, int affixValue1, int affixType2, int affixValue2) {
        Object text = null;
        int offset = 0;
        int affix2Shown = 0;
        nameLine = null;
        statLine = null;
        bonusLine = null;
        descText = null;
        String desc = getText(item.textId);
        nameLine = splitField(desc, 1);
        descText = splitField(desc, 4);
        statLine = "";
        // Categories below 12 are durability items. A first affix adds "+N" to the name and raises
        // a matching stat by stats*value/10. For example, stat 50 with value 3 shows +65.
        if (item.category < 12) {
            if (affixType1 > 0) {
                nameLine = new StringBuffer(String.valueOf(nameLine)).append("+").append(Integer.toString(affixValue1)).toString();
            }
            for (int i = 0; i < 2; i++) {
                if (item.attributes[i] != 0) {
                    statLine = new StringBuffer(String.valueOf(statLine)).append(attrNames[item.attributes[i]]).toString();
                    int bonus = 0;
                    if (item.attributes[i] == affixType1) {
                        bonus = 0 + item.stats[i] * affixValue1 / 10;
                    }
                    if (item.attributes[i] == affixType2) {
                        affix2Shown = 1;
                        bonus += item.stats[i] * affixValue2 / 10;
                    }
                    // Negative base stats are printed as they are, without any affix bonus.
                    if (item.stats[i] > 0) {
                        int total = bonus + item.stats[i];
                        statLine = new StringBuffer(String.valueOf(statLine)).append("+").append(total).append(" ").toString();
                    } else {
                        statLine = new StringBuffer(String.valueOf(statLine)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            statLine = new StringBuffer(String.valueOf(statLine)).append(" 耐久").append(value).append("/").append(item.maxCount).toString();
            bonusLine = "";
            for (int i = 2; i < 4; i++) {
                if (item.attributes[i] != 0) {
                    bonusLine = new StringBuffer(String.valueOf(bonusLine)).append(attrNames[item.attributes[i]]).toString();
                    int bonus = 0;
                    // On the second line a matching second affix adds its value directly, with no
                    // scaling.
                    if (item.attributes[i] == affixType2) {
                        affix2Shown = 1;
                        bonus = affixValue2;
                    }
                    int total = bonus + item.stats[i];
                    if (item.stats[i] > 0) {
                        bonusLine = new StringBuffer(String.valueOf(bonusLine)).append("+").append(total).append(" ").toString();
                    } else {
                        bonusLine = new StringBuffer(String.valueOf(bonusLine)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            // A second affix that matched no listed attribute is appended on its own, so it is
            // always shown.
            if (affix2Shown == 0 && affixType2 > 0) {
                bonusLine = new StringBuffer(String.valueOf(bonusLine)).append(attrNames[affixType2]).append("+").append(Integer.toString(affixValue2)).toString();
            }
        } else if (item.category == 16) {
            statLine = new StringBuffer("宝石等级:").append(value).toString();
        } else if (item.category == 17) {
            // Category 17 text is produced only for these three ids. Any other id keeps an empty
            // stat line.
            if (item.itemId == 1133) {
                statLine = new StringBuffer("可恢复精力").append(value).append("点").toString();
            } else if (item.itemId == 1134) {
                statLine = new StringBuffer("可恢复气血").append(value).append("点").toString();
            } else if (item.itemId == 1135) {
                statLine = new StringBuffer("可恢复内力").append(value).append("点").toString();
            }
        } else if (item.category == 12 || item.category == 13) {
            for (int i = 0; i < 2; i++) {
                if (item.attributes[i] != 0) {
                    statLine = new StringBuffer(String.valueOf(statLine)).append(attrNames[item.attributes[i]]).toString();
                    if (item.stats[i] > 0) {
                        statLine = new StringBuffer(String.valueOf(statLine)).append("+").append(item.stats[i]).append(" ").toString();
                    } else {
                        statLine = new StringBuffer(String.valueOf(statLine)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
            bonusLine = "";
            for (int i = 2; i < 4; i++) {
                if (item.attributes[i] != 0) {
                    bonusLine = new StringBuffer(String.valueOf(bonusLine)).append(attrNames[item.attributes[i]]).toString();
                    if (item.stats[i] > 0) {
                        bonusLine = new StringBuffer(String.valueOf(bonusLine)).append("+").append(item.stats[i]).append(" ").toString();
                    } else {
                        bonusLine = new StringBuffer(String.valueOf(bonusLine)).append(item.stats[i]).append(" ").toString();
                    }
                }
            }
        } else {
            statLine = splitField(desc, 2);
            bonusLine = splitField(desc, 3);
        }
    }

    private void paintWallet(Graphics graphics) {
        drawBackground(graphics);
        goldPanel.setCurrent(5);
        goldPanel.draw(graphics, 120, 120, 0);
        goldPanel.setCurrent(8);
        goldPanel.draw(graphics, 120, 120, 0);
        // Money is drawn in two parts: the value divided by 10000 and the remainder. For example,
        // 1234567 is drawn as 123 and 4567.
        drawSignedNumber(graphics, 1, 0, 105, 38, player.money / 10000);
        drawSignedNumber(graphics, 1, 0, 187, 37, player.money % 10000);
        int frame = controller.frameCounter;
        int sx = 0;
        int sy = 0;
        // At most 18 stored slots are drawn, starting from scrollOffset.
        for (int slot = scrollOffset; slot < player.storedCount && slot <= scrollOffset + 17; slot++) {
            short itemId = (short) player.getStoredItemId(slot);
            graphics.drawImage(getImage(getItemInfo(itemId).imageId), 26 + 33 * (slot % 6), 73 + 33 * ((slot - scrollOffset) / 6), 20);
            // Amounts are shown only for stacks above one whose category is not tier 1.
            if (player.getStoredAmount(slot) > 1 && 1 != ItemRecord.tierOf(getItemInfo(itemId).category)) {
                drawSignedNumber(graphics, 4, 1, 26 + 33 * (slot % 6) + 22, 73 + 33 * ((slot - scrollOffset) / 6), player.getStoredAmount(slot));
            }
        }
        // A subCursor of -1 means nothing is selected. The first slot is picked once anything is
        // stored.
        if (subCursor == -1 && player.storedCount > 0) {
            subCursor = 0;
            redrawNeeded = true;
        }
        if (subCursor >= 0) {
            GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + subCursor % 6 * 33, 70 + (subCursor - firstRow * 6) / 6 * 33);
            int affixType1 = player.getStoredAffixType(subCursor, 0);
            int affixValue1 = player.getStoredAffixValue(subCursor, 0);
            int affixType2 = player.getStoredAffixType(subCursor, 1);
            int affixValue2 = player.getStoredAffixValue(subCursor, 1);
            drawItemCard(graphics, player.getStoredItemId(subCursor), player.getStoredAmount(subCursor), affixType1, affixValue1, affixType2, affixValue2, 190, 16777215);
        }
        if (menuState != 0) {
            if (menuState == 1) {
                bankMenu.setCurrent(8);
                bankMenu.draw(graphics, 120, 120, 0);
                GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 60, 143 + 16 * choiceIndex);
            } else if (menuState == 3) {
                bankMenu.setCurrent(9);
                bankMenu.draw(graphics, 120, 120, 0);
                String s = new StringBuffer(String.valueOf("")).append("(1~").append(count).append(")").toString();
                graphics.setColor(16777215);
                graphics.drawString(s, 120, 142, 17);
                GameUtil.fillRectWithBorder(graphics, 34 + (8 - popupCursor) * 7, 109, 6, 9, 16711680, 16711680);
                drawNumberPadded(graphics, 76, 109, inputAmount, 2);
            }
        }
    }

    /**
     * This resets the shared GameUtil.scrollOffset as well, just like the shop's cursor moves.
     */
    public final void requestRedraw() {
        redrawNeeded = true;
        GameUtil.scrollOffset = 0;
    }

	/**
	 * Item text is rebuilt only while redrawNeeded is set, then cached until it is set again.
	 * Description text wider than 230 px scrolls instead of being drawn, starting at scroll offset
	 * 46.
	 */
	public final void drawItemCard(Graphics g, int id, int grade, int attr1, int attr1Value, int attr2, int attr2Value, int y, int textColor) {
		if (redrawNeeded) {
			ItemRecord item = getItemInfo(id);
			buildItemText(item, grade, attr1, attr1Value, attr2, attr2Value);
			descScrolls = false;
			if (descText != null) {
				if (GameUtil.textWidth(descText) > 230) {
					descScrolls = true;
					GameUtil.scrollOffset = 46;
				}
			}
			redrawNeeded = false;
		}
		g.setColor(textColor);
		if (statLine != null) {
			g.drawString(statLine, 5, 30 + y + 24 - GameUtil.fontHeight(), 20);
		}
		g.setColor(16777215);
		if (bonusLine != null) {
			g.drawString(bonusLine, 5, 30 + y + 48 - GameUtil.fontHeight(), 20);
		}
		// The name line is 255 (blue) when the first affix is set, 65280 (green) when only the
		// second is set, and textColor otherwise.
		if (attr1 > 0)
			g.setColor(255);
		else if (attr2 > 0)
			g.setColor(65280);
		else
			g.setColor(textColor);
		// Rows are 24 px apart: name at y, then y+24, y+48 and y+72, each lifted by the font
		// height so the text sits above its row line.
		g.drawString(nameLine, 5, 30 + y - GameUtil.fontHeight(), 20);
		if (descText != null) {
			if (descScrolls) {
				GameUtil.scrollTextLeft(g, descText, 5, 30 + y + 72 - GameUtil.fontHeight(), 230, 6, textColor);
			} else
				g.drawString(descText, 5, 30 + y + 72 - GameUtil.fontHeight(), 20);
		}
	}

	private void drawShop(Graphics g) {
		int frame = controller.frameCounter;
		drawBackground(g);
		goldPanel.setCurrent(10);
		goldPanel.draw(g, 120, 120, 0);
		drawSignedNumber(g, 0x1 | 0x0, 0, 130, 38, player.storedCoins);
		for (int i = 0; i < itemCount; i++) {
			// Six-column grid with 33-px cells; the item icon index comes from the record's
			// imageId field.
			g.drawImage(getImage(getItemInfo(itemIds[i]).imageId), 26 + 33 * (i % 6), 73 + 33 * (i / 6), 0x4 | 0x10);
		}
		if (selectedIndex < itemCount) {
			ItemRecord record = getItemInfo(itemIds[selectedIndex]);
			// The cursor alternates between two 28-px strips at source y 24 and 52 on odd and even
			// frames.
			GameUtil.drawClippedRegion(g, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + selectedIndex % 6 * 33, 70 + selectedIndex / 6 * 33);
			int price;
			// Items 1133, 1134 and 1135 are passed a fixed grade of 60000; all other items pass
			// their maxCount.
			if (itemIds[selectedIndex] == 1133 || itemIds[selectedIndex] == 1134 || itemIds[selectedIndex] == 1135) {
				price = 60000;
			} else
				price = record.maxCount;
			drawItemCard(g, itemIds[selectedIndex], price, 0, 0, 0, 0, 190, 16777215);
			g.setColor(16777215);
			g.drawString(String.valueOf(itemCounts[selectedIndex]) + "通宝", 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
		}
	}

	private void drawBuyList(Graphics g, int selected) {
		int frame = controller.frameCounter;
		String priceText = "";
		drawBackground(g);
		goldPanel.setCurrent(5);
		goldPanel.draw(g, 120, 120, 0);
		goldPanel.setCurrent(6);
		goldPanel.draw(g, 120, 120, 0);
		// Money is shown in two fields: 1234567 shows as 123 and 4567.
		drawSignedNumber(g, 0x1 | 0x0, 0, 105, 38, player.money / 10000);
		drawSignedNumber(g, 0x1 | 0x0, 0, 187, 38, player.money % 10000);
		for (int k = 0; k < itemCount; k++) {
			g.drawImage(getImage(getItemInfo(itemIds[k]).imageId), 26 + 33 * (k % 6), 73 + 33 * (k / 6), 0x4 | 0x10);

		}
		ItemRecord item = getItemInfo(itemIds[selected]);
		GameUtil.drawClippedRegion(g, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + selectedIndex % 6 * 33, 70 + selectedIndex / 6 * 33);
		drawItemCard(g, itemIds[selected], item.maxCount, 0, 0, 0, 0, 190, 16777215);
		g.setColor(16777215);
		priceText = String.valueOf(item.value) + "两";
		g.drawString(priceText, 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
	}

	private void drawSellList(Graphics g, int selected) {
		int frame = controller.frameCounter;
		String priceText = "";
		drawBackground(g);
		goldPanel.setCurrent(5);
		goldPanel.draw(g, 120, 120, 0);
		goldPanel.setCurrent(7);
		goldPanel.draw(g, 120, 120, 0);
		drawSignedNumber(g, 0x1 | 0x0, 0, 105, 38, player.money / 10000);
		drawSignedNumber(g, 0x1 | 0x0, 0, 187, 38, player.money % 10000);
		drawItemGrid(g, 0, scrollOffset, 25, 72);
		if (selectedIndex >= 0) {
			// The column ignores scrolling, but the row is taken relative to scrollOffset.
			GameUtil.drawClippedRegion(g, flagImage, 0, 24 + 28 * (frame % 2), 28, 28, 23 + selectedIndex % 6 * 33, 70 + (selectedIndex - scrollOffset) / 6 * 33);
			// selectedIndex is a position among bag items of type 0, mapped here to the actual bag
			// slot.
			int itemIndex = player.findBagIndex(0, selectedIndex);
			int affixType = player.getBagAffixType(itemIndex, 0);
			int affixValue = player.getBagAffixValue(itemIndex, 0);
			int affixType2 = player.getBagAffixType(itemIndex, 1);
			int affixValue2 = player.getBagAffixValue(itemIndex, 1);
			drawItemCard(g, player.getBagItemId(itemIndex), player.getBagItemAmount(itemIndex), affixType, affixValue, affixType2, affixValue2, 190, 16777215);
			ItemRecord item = getItemInfo(player.getBagItemId(itemIndex));
			priceText = String.valueOf(calcSellPrice(item, player.getBagItemAmount(itemIndex))) + "两";
			g.drawString(priceText, 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
		}
	}

	public final void drawArrow(Graphics g, int direction, int x, int y) {
		if (direction == 1)
			GameUtil.drawClippedRegion(g, flagImage, 37, 19, 5, 4, x, y);
		else
			GameUtil.drawClippedRegion(g, flagImage, 37, 38, 5, 4, x, y);
	}

	private void drawUnitList(Graphics g, int selected) {
		String s = "";
		int y = 70;
		String label = "";
		int level;
		drawBackground(g);
		if (action == 1)
			popupAnim.setCurrent(14);
		else
			popupAnim.setCurrent(15);
		popupAnim.draw(g, 120, 120, 0);
		// itemIds holds pairs here: an entry id at 2*n and the number shown after "/" at 2*n+1.
		// itemCount counts pairs. Ids are 1-based, hence the -1 when indexing name tables.
		short skillId = itemIds[2 * selected];
		int bookPoints;
		if (action == 1) {
			costValue = player.getSkillExpRemaining(skillId);
			bookPoints = player.expPoints;
		} else {
			costValue = player.getSkillExpNeeded(skillId);
			bookPoints = player.honor;
		}
		// costValue 300 with aptitude 4 gives 150. An aptitude of 0 would throw
		// ArithmeticException.
		amount = costValue * 2 / player.getAptitude();
		// Visible rows fit in 104 px; a 16-px font gives 104/18 = 5 rows.
		int rows = 104 / (GameUtil.fontHeight() + 2);
		g.setColor(16777215);
		for (int l = scrollOffset; l < rows + scrollOffset && l < itemCount; l++) {
			short entryId = itemIds[2 * l];
			if (action == 1) {
				label = GameStrings.skillNames[entryId - 1];
				level = player.getSkillLevelOf(entryId);
			} else {
				label = GameStrings.tradeNames[entryId - 1];
				level = player.getSkillLevel(entryId);
			}
			// Red when conditions are unmet, grey when they are met but unaffordable, white
			// otherwise.
			if (meetsConditions(l)) {
				if (canAfford(action, entryId))
					g.setColor(16777215);
				else
					g.setColor(8355711);
			} else {
				g.setColor(16711680);
			}
			g.drawString(label, 30, y, 0x4 | 0x10);
			label = Integer.toString(level);
			s = Integer.toString(itemIds[2 * l + 1]);
			label = String.valueOf(label) + "/";
			s = String.valueOf(label) + s;
			g.drawString(s, 140, y, 0x4 | 0x10);
			y += GameUtil.fontHeight() + 2;
		}

		// Arrow 1 marks rows above the scroll position, the other marks rows below.
		if (scrollOffset > 0)
			drawArrow(g, 1, 47, 65);
		if (itemCount > rows + scrollOffset)
			drawArrow(g, 2, 47, 166);
		drawCursor(g, 10, 70 + (selected - scrollOffset) * (GameUtil.fontHeight() + 2));
		drawSignedNumber(g, 0x1 | 0x0, 1, 98, 30, bookPoints);
		drawSignedNumber(g, 0x1 | 0x0, 1, 166, 30, player.money);
		drawSignedNumber(g, 0x1 | 0x0, 1, 98, 174, costValue);
		drawSignedNumber(g, 0x1 | 0x0, 1, 166, 174, amount);
		g.setColor(16777215);
		// From here selected is the selected entry id, not the row.
		selected = itemIds[2 * selected];
		if (action == 1)
			s = getText(wugongTable[selected - 1][4]);
		else
			s = GameStrings.tradeNames[selected - 1];
		// The description scroll restarts at offset 28 once per redraw request.
		if (redrawNeeded) {
			GameUtil.scrollOffset = 28;
			redrawNeeded = false;
		}
		GameUtil.scrollTextLeft(g, s, 16, 182 + (24 - GameUtil.fontHeight()) / 2, 140, 5, 16777215);
	}

	private void drawDialogText(Graphics g, String s, int startIndex) {
		int y = 218;
		int line = 1;
		g.drawImage(frameImage, 0, 208, 0x4 | 0x10);
		int lineH = GameUtil.fontHeight() + 2;
		int width;
		nextPageStart = -1;
		// Segments whose breaks flag is set start a new line; widths give each segment's x offset
		// within its line. Stops at the break that would start a fourth line.
		for (int k = startIndex; k < infoText.count; k++) {
			if (line == 3) {
				if (infoText.breaks[k]) {
					// nextPageStart holds the first undrawn segment, where the next page starts. It
					// stays -1 when everything fit.
					nextPageStart = k;
					break;

				}
			}
			if (infoText.colors[k] == -1)
				g.setColor(16777215);
			else
				g.setColor(infoText.colors[k]);
			int x;
			if (k > startIndex && infoText.breaks[k]) {
				x = 8;
				y += lineH;
				line++;
			} else
				x = 8 + infoText.xOffsets[k];
			g.drawString(infoText.segments[k], x, y, 0x4 | 0x10);

		}
		if (s != "") {
			width = GameUtil.textWidth(s);
			drawFrame(g, 0, 176, width + 28, 32);
			g.setColor(16777215);
			g.drawString(s, 14, 176 + (32 - GameUtil.fontHeight()) / 2, 0x4 | 0x10);
		}
	}

	private void drawTextLines(Graphics g, String title, String text, int startIndex) {
		// Uses the system face, plain style, small size font for the line height, not
		// GameUtil.fontHeight().
		Font font = Font.getFont(0, 0, 8);
		int lineH = font.getHeight();
		int y = 263;
		int x = 8;
		int line = 0;
		nextPageStart = -1;
		// At most three line breaks are followed. The segment reached after the third is stored in
		// nextPageStart and not drawn.
		for (int i = startIndex; i < infoText.count; i++) {
			if (line == 3) {
				nextPageStart = i;
				break;
			}
			if (infoText.colors[i] == -1)
				g.setColor(16777215);
			else
				g.setColor(infoText.colors[i]);
			if (infoText.breaks[i]) {
				x = 8;
				y += lineH;
				line++;
			} else
				x = 8 + infoText.xOffsets[i];
			g.drawString(infoText.segments[i], x, y, 0x4 | 0x10);

		}

	}

	private void drawPopupMessage(Graphics g, String s) {
		int w = GameUtil.textWidth(s);
		int h = 0;
		if (w < 0)
			w = 0;
		int boxW;
		// Boxes are at least 100 px wide. Text 50 px wide gives a 100-px box at x 70; text 120 px
		// wide gives a 140-px box at x 50.
		if (w < 80)
			boxW = 100;
		else
			boxW = w + 20;
		h = GameUtil.fontHeight() + 20;
		int x = (240 - boxW) / 2;
		int y = 150;
		drawFrame(g, x, y, boxW, h);
		g.setColor(16777215);
		g.drawString(s, (240 - w) / 2, y + 8, 0x4 | 0x10);
	}

	private void drawNoticeBox(Graphics g, String s) {
		// Box width is taken from the end of the last segment, its offset plus its own width.
		// infoText must hold at least one segment, and all segments share one line.
		int textWidth = GameUtil.textWidth(infoText.segments[infoText.count - 1]) + infoText.xOffsets[infoText.count - 1];
		int x = (240 - textWidth - 28) / 2;
		int y = 150;
		drawFrame(g, x, y, textWidth + 28, GameUtil.fontHeight() + 8);
		g.setColor(16777215);
		int textX = (240 - textWidth) / 2;
		for (int k = 0; k < infoText.count; k++) {

			if (infoText.colors[k] == -1)
				g.setColor(16777215);
			else
				g.setColor(infoText.colors[k]);
			g.drawString(infoText.segments[k], textX + infoText.xOffsets[k], y + 4, 0x4 | 0x10);
		}

	}

	private void drawConfirmBox(Graphics g, String prompt) {
		int width = GameUtil.textWidth(prompt);
		drawFrame(g, (240 - width - 28) / 2, 150, width + 28, GameUtil.fontHeight() * 2 + 34);
		g.setColor(16777215);
		g.drawString(prompt, 120, 154, 0x1 | 0x10);
		// The "(0-n)" range hint appears only when more than one unit can be chosen.
		if (maxQuantity > 1) {
			String rangeHint = "";
			rangeHint = String.valueOf(rangeHint) + "(0-";
			rangeHint = String.valueOf(rangeHint) + maxQuantity;
			rangeHint = String.valueOf(rangeHint) + ")";
			g.drawString(rangeHint, 116, 155 + GameUtil.fontHeight(), 0x1 | 0x10);
		}
		drawSignedNumber(g, 0x1 | 0x0, 0, 116, 160 + GameUtil.fontHeight() * 2, countDigits[0]);
		drawSignedNumber(g, 0x1 | 0x0, 0, 124, 160 + GameUtil.fontHeight() * 2, countDigits[1]);
		// The digit cursor blinks every two frames; popupCursor 0 or 1 picks the digit column at x
		// 116 or 124.
		GameUtil.drawClippedRegion(g, flagImage, 28 + 8 * (controller.frameCounter / 2 % 2), 18, 6, 24, 116 + 8 * popupCursor, 153 + GameUtil.fontHeight() * 2);
		drawSignedNumber(g, 0x1 | 0x0, 1, 108, 160 + GameUtil.fontHeight() * 2, unitPrice);
		// The quantity is two decimal digits, so 0..99. It is recomputed on every draw so amount
		// always matches the digits shown: unitPrice 25 with digits 1,2 gives 300.
		amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
		drawSignedNumber(g, 0x1 | 0x0, 0, 140, 160 + GameUtil.fontHeight() * 2, amount);
		GameUtil.drawClippedRegion(g, numberImage, 90, 0, 6, 10, 109, 160 + GameUtil.fontHeight() * 2);
		GameUtil.drawClippedRegion(g, numberImage, 96, 0, 6, 10, 131, 160 + GameUtil.fontHeight() * 2);
	}

	private void drawMenuItems(Graphics g, String[] labels, int count, int cursor) {
		int lineH = GameUtil.fontHeight() + 2;
		g.drawImage(frameImage, 0, 255, 0x4 | 0x10);
		g.setColor(16711680);
		for (int k = 0; k < count; k++) {
			int x;
			int y;
			// Options 0..2 fill the left column and options 3 and up the right column at x 148.
			if (k < 3) {
				x = 28;
				y = 263 + lineH * k;
			} else {
				x = 148;
				y = 263 + lineH * (k - 3);
			}
			int markX = x - 3;
			int markY = y + (lineH - 2 - 9) / 2;
			if (k == cursor) {
				GameUtil.drawClippedRegion(g, flagImage, 33, 0, 20, 11, markX - 15, markY - 1);
			}
			g.drawString(labels[k], x, y, 0x4 | 0x10);

		}

	}

	private void drawTabs(Graphics g, String labels[], int cursor) {
		g.setColor(16777215);
		// Always draws three tabs, so labels needs at least three entries.
		for (int j = 0; j < 3; j++) {
			if (j == cursor) {
				GameUtil.drawClippedRegion(g, flagImage, 33, 0, 20, 11, 10, 255 - 8 + (GameUtil.fontHeight() - 2) * j);
			}
			g.drawString(labels[j], 28, 243 + (GameUtil.fontHeight() - 2) * j, 0x4 | 0x10);
		}

	}

	private void drawChoiceDialog(Graphics g, int cursor) {
		int optionCount = 0;
		int x = 0;
		int startY = 134;
		optionCount = dialogQueue[0].optionCount;
		int width = GameUtil.textWidth(dialogQueue[0].title);
		x = (240 - width - 28) / 2;
		if (x < 0)
			x = 0;
		drawFrame(g, x, 130, width + 28, GameUtil.fontHeight() + 8);
		g.setColor(16777215);
		g.drawString(dialogQueue[0].title, 120, 134, 0x1 | 0x10);
		startY += GameUtil.fontHeight() + 4;
		// The option frame is sized from the first option's width only.
		int optionX = (240 - (width = GameUtil.textWidth(dialogQueue[0].options[0])) - 28) / 2;
		drawFrame(g, optionX, startY, width + 28, optionCount * GameUtil.fontHeight() + 8);
		for (int j = 0; j < optionCount; j++) {
			if (j == cursor) {
				GameUtil.drawClippedRegion(g, flagImage, 33, 0, 20, 11, optionX + 4, startY + 4);
			}
			g.drawString(dialogQueue[0].options[j], 120, startY, 0x1 | 0x10);
			startY += GameUtil.fontHeight();
		}

	}

	public final void drawConfirmPrompt(Graphics g, String s, int cursor) {
		int w = GameUtil.textWidth(s) + 28;
		int x = (240 - w) / 2;
		int y = 134;
		int h = GameUtil.fontHeight() * 3 + 16;
		drawFrame(g, x, 130, w, h);
		g.setColor(16777215);
		g.drawString(s, 120, y, 0x1 | 0x10);
		y += GameUtil.fontHeight() + 4;
		// cursor is 0 for confirm and 1 for cancel.
		GameUtil.drawClippedRegion(g, flagImage, 33, 0, 20, 11, 85, y + cursor * (GameUtil.fontHeight() + 4) + 4);
		s = "确认";
		g.drawString(s, 120, y, 0x1 | 0x10);
		y += GameUtil.fontHeight() + 4;
		s = "取消";
		g.drawString(s, 120, y, 0x1 | 0x10);

	}

	private void drawMenuDialog(Graphics g, int cursor) {
		int x = 0;
		int startY = 134;
		byte optionCount = dialogQueue[0].optionCount;
		int width = GameUtil.textWidth(dialogQueue[0].title) + 28;
		x = (240 - width) / 2;
		drawFrame(g, x, 130, width, (optionCount + 1) * GameUtil.fontHeight() + 16);
		g.setColor(16777215);
		g.drawString(dialogQueue[0].title, 120, 134, 0x1 | 0x10);
		startY += GameUtil.fontHeight() + 4;
		for (int j = 0; j < optionCount; j++) {
			if (j == cursor) {
				GameUtil.drawClippedRegion(g, flagImage, 33, 0, 20, 11, 85, startY + 4);
			}
			g.drawString(dialogQueue[0].options[j], 120, startY, 0x1 | 0x10);
			startY += GameUtil.fontHeight() + 4;
		}

	}

	/**
	 * frameImage is cut into a body, a 13-row bottom edge at source y 99 and a 14-px right edge at
	 * source x 226. For 100x40 the body is 86x27 and the bottom strip 86x13 at y+27.
	 */
	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		int previousY = y;
		if (height > 112) {
			drawTallFrame(g, x, y, width, height);
			return;
		}
		GameUtil.drawClippedRegion(g, frameImage, 0, 0, width - 14, height - 13, x, y);
		GameUtil.drawClippedRegion(g, frameImage, 0, 99, width - 14, 13, x, (y += height) - 13);
		GameUtil.drawClippedRegion(g, frameImage, 226, 0, 14, height - 13, x + width - 14, previousY);
		GameUtil.drawClippedRegion(g, frameImage, 226, 99, 14, 13, x + width - 14, y - 13);
	}

	/**
	 * Frames taller than the 112-row source image: the top 99 rows are drawn, the middle is
	 * repeated from source rows 13..98, and the 13-row bottom edge is drawn last.
	 */
	public final void drawTallFrame(Graphics g, int x, int y, int width, int height) {
		int previousY = y;
		int rowsLeft = height - 112;
		GameUtil.drawClippedRegion(g, frameImage, 0, 0, width - 14, 99, x, y);
		y += 99;
		// Draws 86-row middle strips while more than 86 rows remain; the inner loop body runs once
		// per pass. For height 300: 188 left, then 102, then 16. So the frame is 99 + 86 + 86 + 16
		// + 13 = 300 rows.
		for (; rowsLeft > 86; y += 86)
			while (true) {
				GameUtil.drawClippedRegion(g, frameImage, 0, 13, width - 14, 86, x, y);
				GameUtil.drawClippedRegion(g, frameImage, 226, 13, 14, 86, x + width - 14, y);
				rowsLeft -= 86;
				break;
			}
		GameUtil.drawClippedRegion(g, frameImage, 0, 13, width - 14, rowsLeft, x, y);
		GameUtil.drawClippedRegion(g, frameImage, 226, 13, 14, rowsLeft, x + width - 14, y);
		GameUtil.drawClippedRegion(g, frameImage, 0, 99, width - 14, 13, x, y + rowsLeft);
		GameUtil.drawClippedRegion(g, frameImage, 226, 0, 14, 99, x + width - 14, previousY);
		GameUtil.drawClippedRegion(g, frameImage, 226, 99, 14, 13, x + width - 14, y + rowsLeft);
	}

	private void drawFade(Graphics g, int effect) {
		if (effect == 2) {
			// animFrame 0 means no wipe is running. Each step widens the black bar by 24 px, so it
			// covers the screen by step 10; after step 15 the scene is restored.
			if (animFrame == 0) {
				return;
			}
			g.setColor(0);
			drawTiledBackground(g);
			if (animFrame <= 15) {
				int offset = animFrame * 240 / 10;
				g.fillRect(0, 0, offset, 320);
				animFrame++;
			} else {
				g.fillRect(0, 0, 240, 320);
				restoreSceneState();
				animFrame = 0;
			}
		} else if (effect == 3) {
			if (closeStep == 0)
				return;
			int centerX = HALF_WIDTH;
			int centerY = 320 / 2;
			int radius = 150;
			g.setColor(0);
			drawTiledBackground(g);
			// Each of ten steps turns the sector by a further -36 degrees, one full turn, before
			// the script goes on.
			if (closeStep <= 10) {
				GameUtil.fillArcSector(g, centerX, centerY, radius, 90, 0 - (closeStep - 1) * 36);
				closeStep++;
			} else {
				g.fillRect(0, 0, 240, 320);
				activeMenu.advance();
				closeStep = 0;
			}
		}
	}

	public final void drawMain(Graphics g) {
		int x = 0,
		y = 0;
		if (menuState == 0) {
			fillFloor(g, x, y, 240, 320);
			bankMenu.setCurrent(32);
			bankMenu.draw(g, 120, 120, 0);
			// bankMenu frames start at 33 for amount 1, so amount must be at least 1 here.
			bankMenu.setCurrent(33 + amount - 1);
			bankMenu.draw(g, 120, 120, 0);
			// selectedIndex 0 and 1 are the two slots on the top row; 2 and up are the buttons on
			// the lower row.
			if (selectedIndex < 2) {
				drawCursor(g, selectedIndex * 80 + 11, 176);
				GameUtil.drawClippedRegion(g, flagImage, 0, 24 + 28 * (controller.frameCounter % 2), 28, 28, 11 + selectedIndex * 36, 31);
			} else
				drawCursor(g, (selectedIndex - 2) * 80 + 11, 192);
			int cost = 0;
			// choiceIndex and pendingSlot are bag slots for the two input slots; a negative value
			// means the slot is empty.
			if (choiceIndex >= 0) {
				int itemID = player.getBagItemId(choiceIndex);
				g.drawImage(getImage(getItemInfo(itemID).imageId), 14, 34, 0x4 | 0x10);
				if (selectedIndex == 0) {
					int attr1 = player.getBagAffixType(choiceIndex, 0);
					int attr1Value = player.getBagAffixValue(choiceIndex, 0);
					int attr2 = player.getBagAffixType(choiceIndex, 1);
					int attr2Value = player.getBagAffixValue(choiceIndex, 1);
					drawItemCard(g, itemID, player.getBagItemAmount(choiceIndex), attr1, attr1Value, attr2, attr2Value, 80, 16777215);
				}
			}
			if (pendingSlot >= 0) {
				int itemID = player.getBagItemId(pendingSlot);
				g.drawImage(getImage(getItemInfo(itemID).imageId), 50, 34, 0x4 | 0x10);
				// The second slot is valued at 1000 per unit of its amount.
				cost = player.getBagItemAmount(pendingSlot) * 1000;
				if (selectedIndex == 1)
					drawItemCard(g, itemID, player.getBagItemAmount(pendingSlot), 0, 0, 0, 0, 80, 16777215);

			}
			drawSignedNumber(g, 0x1 | 0x0, 0, 139, 34, player.money);
			drawSignedNumber(g, 0x1 | 0x0, 0, 139, 48, cost);
		} else if (menuState == 1 || menuState == 2) {
			fillWall(g, x, y, 240, 320);
			itemMenu.draw(g, 120, 120, 0);
			drawFrame(g, 0, 100, 240, 26);
			// Up to 18 icons, three rows of six, are drawn from scrollOffset. In this mode itemIds
			// holds bag slots.
			for (int i = scrollOffset; i < scrollOffset + 18 && i != itemCount; i++) {
				g.drawImage(getImage(getItemInfo(player.getBagItemId(itemIds[i])).imageId),
						11 + 26 * (i % 6), 127 + 26 * ((i - scrollOffset) / 6), 0x4 | 0x10);
			}
			if (selectedIndex >= 0) {
				GameUtil.drawClippedRegion(g, flagImage, 0,
						24 + 28 * (controller.frameCounter % 2), 28, 28, 8 + selectedIndex % 6 * 26, 124 + (selectedIndex - scrollOffset) / 6 * 26);
				int affixType0 = player.getBagAffixType(itemIds[selectedIndex], 0);
				int affixValue0 = player.getBagAffixValue(itemIds[selectedIndex], 0);
				int affixType1 = player.getBagAffixType(itemIds[selectedIndex], 1);
				int affixValue1 = player.getBagAffixValue(itemIds[selectedIndex], 1);
				drawItemCard(g, player.getBagItemId(itemIds[selectedIndex]), player.getBagItemAmount(itemIds[selectedIndex]), affixType0, affixValue0, affixType1, affixValue1, 10, 0);

			}
		}
	}

	private void drawTownScene(Graphics g) {

		// States without a case draw nothing this frame.
		switch (subState) {
			case 2:
				drawTiledBackground(g);
				g.setColor(16777215);
				g.drawString("要离开城镇吗？", 120, 70, 0x1 | 0x10);
				g.drawString("OK键确认  右软键取消", 120, 90, 0x1 | 0x10);
				break;
			case 1:
				drawHeader(g);
				drawTabPanel(g, true);
				drawStatusBars(g, 0);
				drawCommandBar(g, -1);
				drawNoticeFadeIn(g);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawChannelScrollingText(g);
				break;
			case 4:
				drawHeader(g);
				drawTabPanel(g, false);
				drawStatusBars(g, 0);
				drawCommandBar(g, selectedIndex);
				break;
			case 0:
				drawTitleFade(g);
				break;
			case 3:
				drawHeader(g);
				drawTownPlaceMenu(g);
				drawNoticeFadeIn(g);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawChannelScrollingText(g);
				break;
			case 31:
				drawMissionList(g);
				break;
		}
	}

	private void drawHallScene(Graphics g) {
		switch (subState) {
			case 0:
				// bangpaiData starts null and must be set before this state is drawn.
				drawFadeMessage(g, bangpaiData.title);
				break;
			case 1:
				drawPanelBackground(g, false);
				drawHallPlaces(g);
				drawStatusBars(g, 0);
				drawCommandBar(g, -1);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawChannelScrollingText(g);
				break;
			case 2:
				drawTiledBackground(g);
				g.setColor(16777215);
				g.drawString("要离开吗？", 120, 70, 0x1 | 0x10);
				g.drawString("OK键确认  右软键取消", 120, 90, 0x1 | 0x10);
				break;
			case 3:
				drawPanelBackground(g, true);
				drawHallPlaceMenu(g);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawChannelScrollingText(g);
				break;
			case 4:
				drawPanelBackground(g, false);
				drawHallPlaces(g);
				drawStatusBars(g, 0);
				drawCommandBar(g, selectedIndex);
				break;
			case 5:
				drawMainPanel(g);
				break;
			case 6:
				drawCostList(g);
				break;
			case 7:
				drawUpgradeList(g);
				break;
		}
	}

  private void drawSectScene(Graphics graphics) {
    switch(subState) {
      case 1:
          drawPanelBackground(graphics, false);
          drawSectPlaces(graphics, this.player.currentMapId);
          this.drawStatusBars(graphics, 0);
          this.drawScrollingText(graphics, 208 - GameUtil.fontHeight());
          this.drawChannelScrollingText(graphics);
          break;
      case 2:
          this.drawTiledBackground(graphics);
          graphics.setColor(16777215);
          graphics.drawString("要离开吗？", 120, 70, 17);
          graphics.drawString("OK键确认  右软键取消", 120, 90, 17);
          break;
      case 3:
          this.drawPanelBackground(graphics, true);
          this.drawSectPlaceMenu(graphics, this.player.currentMapId);
          this.drawScrollingText(graphics, 208 - GameUtil.fontHeight());
          this.drawChannelScrollingText(graphics);
          break;
      case 4:
          this.drawPanelBackground(graphics, false);
          this.drawSectPlaces(graphics, this.player.currentMapId);
          this.drawStatusBars(graphics, 0);
          this.drawCommandBar(graphics, this.selectedIndex);
          break;
      case 5:
      case 6:
      default:
          break;
      case 0:
          // Sub-state 0 plays the fade for sect name currentMapId - 111. drawFadeMessage moves this
          // screen on to sub-state 1 once it finishes.
          this.drawFadeMessage(graphics, GameStrings.sectNames[this.player.currentMapId - 111]);
    }

  }

  public final synchronized void render(Graphics graphics) {
    switch(this.mode) {
        case 0:
            // While loading, each paint performs one load step, so loading progresses at the frame
            // rate.
            loadStep();
            this.drawLoadingScreen(graphics);
            break;
        case 1:
          switch(subState) {
              case 1:
                  this.drawFrame(graphics);
                  this.drawScrollingText(graphics, 320 - GameUtil.fontHeight() - 2);
                  this.drawChannelScrollingText(graphics);
                  break;
              case 2:
                  this.drawFrame(graphics);
                  this.drawStatusBars(graphics, 10);
                  this.drawCommandBar(graphics, this.selectedIndex);
                  break;
              case 3:
                  this.drawFrame(graphics);
                  this.drawStatusBars(graphics, 10);
                  this.drawCommandBar(graphics, -1);
                  // This case falls through to the shared break below, so nothing more is drawn
                  // for it.
                  this.drawSystemMenu(graphics);
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
              default:
                  break;
              case 0:
                  this.drawNoticeFadeIn(graphics);
          }
          break;
      case 2:
          this.drawTownScene(graphics);
          break;
      case 3:
          switch(subState) {
            case 3:
            default:
                    break;
            case 2:
                    this.drawMenuScreen(graphics);
                    break;
            case 4:
                    this.drawBackground(graphics);
                    this.drawWeaponScreen(graphics);
                    break;
            case 5:
                    this.drawBackground(graphics);
                    this.drawTitleTimeMenu(graphics);
                    break;
            case 6:
                    this.drawBackground(graphics);
                    this.drawListScreen(graphics);
                    break;
            case 7:
                // The screen under the chat room is redrawn only while the chat is inactive. The
                // chosen layout depends on the state the chat returns to.
                if (!messageBox.chatRoomActive) {
                  if (this.prevMode == 1) {
                      this.drawFrame(graphics);
                      this.drawStatusBars(graphics, 10);
                      this.drawCommandBar(graphics, -1);
                  } else if (this.prevMode == 2) {
                      // The page transition is cleared so the underlying screen shows no fade
                      // while the chat covers it.
                      this.animFrame = 0;
                      this.drawHeader(graphics);
                      this.drawTabPanel(graphics, false);
                      this.drawStatusBars(graphics, 0);
                      this.drawCommandBar(graphics, -1);
                  } else if (this.prevMode == 6) {
                      this.animFrame = 0;
                      this.drawPanelBackground(graphics, false);
                      this.drawSectPlaces(graphics, this.player.currentMapId);
                      this.drawStatusBars(graphics, 0);
                      this.drawCommandBar(graphics, -1);
                  }
                }

                // The chat room is painted after the underlying screen, so it always lands on top.
                messageBox.paint(graphics);
                break;
            case 8:
                    this.drawSettingsMenu(graphics);
                    break;
            case 1:
                  this.drawBackground(graphics);
                  // Frame 6 is drawn as a base, and then the selected frame is drawn over it at
                  // the same position.
                  this.stateMenu.setCurrent(6);
                  this.stateMenu.draw(graphics, 120, 120, 0);
                  this.stateMenu.setCurrent(this.selectedIndex);
                  this.stateMenu.draw(graphics, 120, 120, 0);
                  this.drawPage(graphics, this.selectedIndex);
          }
          break;
      case 4:
          this.battle.paint(graphics);
          break;
      case 5:
          this.paintPanel(graphics);
          break;
      case 9:
          this.drawShop(graphics);
          break;
      default:
          break;
      case 6:
          this.drawSectScene(graphics);
          break;
      case 7:
          this.drawHitRegions(graphics);
          break;
      case 8:
          this.drawHallScene(graphics);
          break;
      case 10:
          this.drawIntro(graphics);
    }

    // These overlays come after the state-specific drawing so they cover it. The waiting and busy
    // indicators are drawn last of all.
    this.drawOverlay(graphics);
    this.drawTextBox(graphics);
    if (this.controller.waitingReply) {
        this.drawLoading(graphics);
    }

    if (this.isBusy) {
        this.drawStatus(graphics);
    }

  }

  public final void drawLoading(Graphics graphics) {
    this.chatPanel.setCurrent(38);
    this.chatPanel.draw(graphics, 120, 120, 0);
    // The wait sprite is created the first time the loading overlay is shown, then reused.
    if (this.waitSprite == null) {
        this.waitSprite = new Animation();
        this.waitSprite.loadImage("wait", "load");
    }

    this.waitSprite.draw(graphics, 180, 218, 0);
  }

  private void drawHitRegions(Graphics g) {
    this.drawBackground(g);
    this.goldPanel.setCurrent(9);
    this.goldPanel.draw(g, 120, 120, 0);
    g.drawImage(this.backgroundImages[0], 0, 80, 20);
    int idx = this.findMapIndex(this.player.currentMapId);
    g.setColor(0, 255, 255);
    // A negative index means the current map has no hotspot, so no position marker is drawn.
    if (idx >= 0) {
        g.fillRect(this.hitRegions[idx].x + 2, this.hitRegions[idx].y + 2, 4, 4);
    }

    if (this.selectedIndex >= 0) {
        g.drawRect(this.hitRegions[this.selectedIndex].x, this.hitRegions[this.selectedIndex].y, 8, 8);
        g.setColor(255, 255, 255);
        String name = getText(this.hitRegions[this.selectedIndex].targetMap);
        g.drawString(name, (240 - GameUtil.textWidth(name)) / 2, 260, 20);
    }

  }

  private void drawRepairPanel(Graphics graphics) {
    this.drawBackground(graphics);
    this.itemMenu.draw(graphics, 120, 120, 0);
    this.drawFrame(graphics, 0, 160, 240, 33);

    // At most 18 items are shown, in three rows of six starting at page. The loop stops early at
    // itemCount.
    for(int j = this.scrollOffset; j < this.scrollOffset + 18 && j != this.itemCount; ++j) {
        graphics.drawImage(this.getImage((this.getItemInfo(this.player.getBagItemId(this.itemIds[j]))).imageId), 26 + 33 * (j % 6), 201 + 33 * ((j - this.scrollOffset) / 6), 20);
    }

    if (this.selectedIndex >= 0) {
        // frameCounter % 2 alternates between two cursor frames 28 px apart, giving a blink.
        GameUtil.drawClippedRegion(graphics, this.flagImage, 0, 24 + 28 * (this.controller.frameCounter % 2), 28, 28, 23 + this.selectedIndex % 6 * 33, 198 + this.selectedIndex / 6 * 33);
        int affixType0 = this.player.getBagAffixType(this.itemIds[this.selectedIndex], 0);
        int affixValue0 = this.player.getBagAffixValue(this.itemIds[this.selectedIndex], 0);
        int affixType1 = this.player.getBagAffixType(this.itemIds[this.selectedIndex], 1);
        int affixValue1 = this.player.getBagAffixValue(this.itemIds[this.selectedIndex], 1);
        this.drawItemCard(graphics, this.player.getBagItemId(this.itemIds[this.selectedIndex]), this.player.getBagItemAmount(this.itemIds[this.selectedIndex]), affixType0, affixValue0, affixType1, affixValue1, 10, 16777215);
        ItemRecord item;
        String message;
        if (!ItemTable.isRepairable(item = this.getItemInfo(this.player.getBagItemId(this.itemIds[this.selectedIndex])))) {
            message = "物品不可修理";
        } else if (item.maxCount == this.player.getBagItemAmount(this.itemIds[this.selectedIndex])) {
            message = "物品无需修理";
        } else {
            int missing = item.maxCount - this.player.getBagItemAmount(this.itemIds[this.selectedIndex]);
            // Repair costs 80% of the item value, scaled by the missing fraction of maxCount.
            // Integer division truncates after each step. Example: maxCount 100, amount 40,
            // value 500 gives missing 60, then 60*500*8 = 240000, /10 = 24000, /100 = 240.
            int cost = missing * item.value * 8 / 10 / item.maxCount;
            message = new StringBuffer("物品修理花费").append(cost).toString();
        }

        graphics.setColor(16777215);
        // This centres the message vertically in the 26 px band that starts at y 160.
        graphics.drawString(message, (240 - GameUtil.textWidth(message)) / 2, 160 + (26 - GameUtil.fontHeight()) / 2, 20);
    }

  }

  private void drawMissionList(Graphics graphics) {
    this.drawBackground(graphics);
    this.panelAnim.setCurrent(33);
    this.panelAnim.draw(graphics, 120, 120, 0);
    // The description text is left out in state 5.
    if (this.mode != 5) {
        this.itemTooltip = ColoredText.parseColoredText(getText(this.missionTable[this.itemIds[this.selectedIndex]][2]), 230);
        GameUtil.drawSegments(graphics, this.itemTooltip, 8, 134, 230, 16777215);
    }

    // itemIds holds row indices into missionTable. Columns 3, 4 and 5 of the first five rows are
    // shown.
    for(int i = 0; i < 5; ++i) {
        this.drawSignedNumber(graphics, 1, 0, 75, 35 + i * 16, this.missionTable[this.itemIds[i]][3]);
        this.drawSignedNumber(graphics, 1, 0, 126, 35 + i * 16, this.missionTable[this.itemIds[i]][4]);
        this.drawSignedNumber(graphics, 1, 0, 154, 35 + i * 16, this.missionTable[this.itemIds[i]][5]);
    }

    if (this.mode == 2) {
        this.drawCursor(graphics, 2, 36 + 16 * this.selectedIndex);
    }

  }

  private void drawNoticeFadeIn(Graphics graphics) {
    // The fade runs only after pageTransition has been set above zero, and each paint advances it
    // by one. Frames up to 4 brighten the text and widen the rule by 6 px per side. At 5 the rule
    // reaches 90..150, and frames 5-9 hold it there. Frames 10-11 dim, and frame 12 switches to
    // sub-state 1 and resets the counter.
    if (this.animFrame > 0) {
        ++this.animFrame;

        int v;
        String name = getText(this.map.spawnId);
        if (this.animFrame < 5) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          v = this.animFrame;
          // The grey stays in range. 0x9B is 155, so v from 2 to 4 gives 195 to 235.
          graphics.setColor(0x9B + 20 * v, 0x9B + 20 * v, 0x9B + 20 * v);
          graphics.drawString(name, 120, 65, 17);
          graphics.setColor(16777215);
          graphics.drawLine(120 - 6 * v, 86, 120 + 6 * v, 86);
          graphics.setColor(160, 160, 160);
          graphics.drawLine(120 - 6 * v + 1, 87, 120 + 6 * v - 1, 87);
        } else if (this.animFrame < 10) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          graphics.setColor(16777215);
          graphics.drawString(name, 120, 65, 17);
          graphics.setColor(16777215);
          graphics.drawLine(90, 86, 150, 86);
          graphics.setColor(160, 160, 160);
          graphics.drawLine(91, 87, 149, 87);
        } else if (this.animFrame < 12) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          v = this.animFrame - 10;
          graphics.setColor(255 - 20 * v, 255 - 20 * v, 255 - 20 * v);
          graphics.drawString(name, 120, 65, 17);
          graphics.drawLine(90, 86, 150, 86);
          graphics.setColor(160 - 20 * v, 160 - 20 * v, 160 - 20 * v);
          graphics.drawLine(91, 87, 149, 87);
        } else {
          this.subState = 1;
          this.animFrame = 0;
        }
    }

  }

  private void drawTitleFade(Graphics graphics) {
    // This counter is incremented before it is tested, so a fade starting from 0 shows fadeInStep = 1 on
    // its first frame. The fade-out runs to frame 18. There fadeOutStep reaches 8, so the rule colour falls
    // to exactly 0 and the text colour to 95.
    ++this.animFrame;
    // currentMapId must lie in 101..103 to index cityNames.
    String name = cityNames[this.player.currentMapId - 101];

    if (this.animFrame < 5) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int fadeInStep = this.animFrame;
        graphics.setColor(0x9B + 20 * fadeInStep, 0x9B + 20 * fadeInStep, 0x9B + 20 * fadeInStep);
        graphics.drawString(name, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(120 - 6 * fadeInStep, 86, 120 + 6 * fadeInStep, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(120 - 6 * fadeInStep + 1, 87, 120 + 6 * fadeInStep - 1, 87);
    } else if (this.animFrame < 10) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(name, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(91, 87, 149, 87);
    } else if (this.animFrame < 19) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int fadeOutStep = this.animFrame - 10;
        graphics.setColor(255 - 20 * fadeOutStep, 255 - 20 * fadeOutStep, 255 - 20 * fadeOutStep);
        graphics.drawString(name, 120, 65, 17);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160 - 20 * fadeOutStep, 160 - 20 * fadeOutStep, 160 - 20 * fadeOutStep);
        graphics.drawLine(91, 87, 149, 87);
    } else {
        this.animFrame = 0;
        this.subState = 1;
    }

  }

  private void drawHeader(Graphics graphics) {
    this.fillFloor(graphics, 0, 0, 240, 208);
    graphics.drawImage(this.cityImage, 0, 62, 20);
  }

  private void drawFadeMessage(Graphics graphics, String text) {
    ++this.animFrame;

    if (this.animFrame < 5) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int fadeInStep = this.animFrame;
        graphics.setColor(0x9B + 20 * fadeInStep, 0x9B + 20 * fadeInStep, 0x9B + 20 * fadeInStep);
        graphics.drawString(text, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(120 - 6 * fadeInStep, 86, 120 + 6 * fadeInStep, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(120 - 6 * fadeInStep + 1, 87, 120 + 6 * fadeInStep - 1, 87);
    } else if (this.animFrame < 10) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(text, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(91, 87, 149, 87);
    } else if (this.animFrame < 19) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int fadeOutStep = this.animFrame - 10;
        graphics.setColor(255 - 20 * fadeOutStep, 255 - 20 * fadeOutStep, 255 - 20 * fadeOutStep);
        graphics.drawString(text, 120, 65, 17);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160 - 20 * fadeOutStep, 160 - 20 * fadeOutStep, 160 - 20 * fadeOutStep);
        graphics.drawLine(91, 87, 149, 87);
    } else {
        // The panel background is drawn on the hand-off frame, so that frame is not left with only
        // the black fill.
        this.animFrame = 0;
        this.subState = 1;
        this.drawPanelBackground(graphics, false);
    }

  }

  private void drawPanelBackground(Graphics graphics, boolean plain) {
    // The plain flag selects a different 16 px tile column, and without it the 154x24 label strip
    // is added.
    int end = 14;
    if (plain) {
        end = 30;
    }

    this.fillFloor(graphics, 0, 0, 240, 208);
    graphics.drawImage(this.backgroundImages[1], 0, 62, 20);

    int i;
    for(i = 0; i < 240; i += 16) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, end, 34, 16, 112, i, 208);
    }

    this.drawPanelFrame(graphics);
    if (!plain) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 104, 154, 24, 43, 256);
    }

  }

  /**
   * This draws a fixed-width number, right-aligned, with leading zeros on a 7 px pitch. It draws
   * the lowest digit first. Digits beyond places are dropped. Example: places 3, value 42 draws 0
   * at x+7, 4 at x+14 and 2 at x+21.
   */
  public final void drawNumberPadded(Graphics graphics, int x, int y, int value, int places) {
    x += places * 7;

    for(int i = 0; i < places; ++i) {
        int v = value % 10;
        GameUtil.drawClippedRegion(graphics, this.numberImage, v * 6, 0, 6, 10, x, y);
        value /= 10;
        x -= 7;
    }

  }

  /**
   * The glyph at source x 72 is drawn before and after the digits. index picks a 10 px row of the
   * font. A value of 0 draws only the two glyphs. Example: 123 gives x = (240-18-20)/2 = 101,
   * digits at 111, 117 and 123, and the closing glyph at 133.
   */
  public final void drawNumberCentered(Graphics graphics, int index, int y, int value) {
    int v = value;
    int start = 0;
    int row = 10 * (index - 1);

    for(; v > 0; v /= 10) {
        int digit = v % 10;
        this.numberBuffer[start++] = (byte)digit;
    }

    int x = (240 - start * 6 - 20) / 2;
    GameUtil.drawClippedRegion(graphics, this.numberImage, 72, row, 6, 10, x, y);
    x += 10;

    for(int i = start - 1; i >= 0; --i) {
        GameUtil.drawClippedRegion(graphics, this.numberImage, this.numberBuffer[i] * 6, row, 6, 10, x, y);
        x += 6;
    }

    x += 4;
    GameUtil.drawClippedRegion(graphics, this.numberImage, 72, row, 6, 10, x, y);
  }

  /**
   * Alignment 0 treats x as the left edge, 1 as the right edge and 2 as the centre. When the
   * amount is negative, the glyph at source x 72 serves as the sign and counts as one extra cell.
   * Example: -45 with align 1 and x 100 starts at 82 and ends at 100.
   */
  public final void drawSignedNumber(Graphics graphics, int index, int align, int x, int y, int amount) {
    int v = amount;
    int len = 0;

    index = (index - 1) * 10;
    if (v < 0) {
      v = -v;
    }

    while (v > 0) {
      int digit = v % 10;
      this.numberBuffer[len++] = (byte)digit;
      v /= 10;
    }

    // A zero amount would leave no digits after the loop, so a single 0 is forced.
    if (amount == 0) {
      len = 1;
      this.numberBuffer[0] = 0;
    }

    if (amount < 0) {
      if (align == 1) {
        x -= (len + 1) * 6;
      } else if (align == 2) {
        x -= (len + 1) * 3;
      }
    } else {
      if (align == 1) {
        x -= len * 6;
      } else if (align == 2) {
        x -= len * 3;
      }
    }

    if (amount < 0) {
      GameUtil.drawClippedRegion(graphics, this.numberImage, 72, index, 6, 10, x, y);
      x += 6;
    }

    for(int i = len - 1; i >= 0; --i) {
      GameUtil.drawClippedRegion(graphics, this.numberImage, this.numberBuffer[i] * 6, index, 6, 10, x, y);
      x += 6;
    }

  }

  private void drawLabeledValue(Graphics graphics, int index, int x, int y, int first, int second) {
    int srcY = (index - 1) * 10;
    this.drawSignedNumber(graphics, index, 0, x, y, first);
    // The separator glyph at source x 60 goes immediately after first's digits, and second starts
    // one cell later.
    GameUtil.drawClippedRegion(graphics, this.numberImage, 60, srcY, 6, 10, x + GameUtil.countDigits(first) * 6, y);
    this.drawSignedNumber(graphics, index, 0, x + GameUtil.countDigits(first) * 6 + 6, y, second);
  }

  /**
   * layout picks the arrangement. With 0, a separator is drawn at x, current sits to its left and max at x+6.
   * With 1, current, separator and max run left to right. With 2, current and max are drawn without a separator.
   * Any other value draws nothing.
   */
  public final void drawValueWithSign(Graphics graphics, int x, int y, int current, int max, int layout) {
    if (layout == 0) {
        this.drawSignedDigits(graphics, x, y, -1);
        this.drawSignedDigits(graphics, x - GameUtil.countDigits(current) * 4, y, current);
        this.drawSignedDigits(graphics, x + 6, y, max);
    } else if (layout == 1) {
        this.drawSignedDigits(graphics, x, y, current);
        this.drawSignedDigits(graphics, x + GameUtil.countDigits(current) * 4, y, -1);
        this.drawSignedDigits(graphics, GameUtil.countDigits(current) * 4 + x + 4, y, max);
    } else if (layout == 2) {
        this.drawSignedDigits(graphics, x, y, current);
        this.drawSignedDigits(graphics, GameUtil.countDigits(current) * 4 + x + 4, y, max);
    }
  }

  /**
   * 绘制小号数字，值为 -1 时绘制分隔符
   */
  private void drawSignedDigits(Graphics graphics, int x, int y,  int value) {
    int idx = value;
    int length = 0;
    if (idx == -1) {
        GameUtil.drawClippedRegion(graphics, this.flagImage, 30, 11, 3, 5, x, y);
    } else if (idx == 0) {
        GameUtil.drawClippedRegion(graphics, this.flagImage, 0, 11, 3, 5, x, y);
    } else {
        while(idx > 0) {
            int digit = idx % 10;
            this.numberBuffer[length++] = (byte)digit;
            idx /= 10;
        }

        for(int i = length - 1; i >= 0; --i) {
            GameUtil.drawClippedRegion(graphics, this.flagImage, this.numberBuffer[i] * 3, 11, 3, 5, x, y);
            x += 4;
        }
    }
  }

  /**
   * 绘制底部面板的边框
   */
  private void drawPanelFrame(Graphics graphics) {
    int srcX = 0;
    int srcY = 0;
    // These pieces frame the bottom panel: left edge, top-left corner, top strip, bottom strip
    // ending at y 320, and right edge.
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 0, 0, 14, 135, 0, 185);

    GameUtil.drawClippedRegion(graphics, this.townBgImage, 14, 0, 40, 28, 14, 185);
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 53, 23, 162, 5, 53, 208);
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 14, 28, 201, 5, 14, 315);
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 215, 23, 25, 112, 215, 208);
  }

  private void drawTabPanel(Graphics graphics, boolean isSelected) {
    int cX;
    for(cX = 0; cX < 240; cX += 16) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 14, 34, 16, 112, cX, 208);
    }

    GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 104, 154, 24, 71, 256);
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 46, 34, 44, 18, 16, 221);
    GameUtil.drawClippedRegion(graphics, this.tabNameImage, 0, 15 * this.cityRow, 32, 16, 22, 222);

    // Up to two following tabs are listed under the current one, stopping after tab 4.
    for(cX = this.cityRow + 1; cX < this.cityRow + 3 && cX != 5; ++cX) {
      GameUtil.drawClippedRegion(graphics, this.tabListImage, 0, 11 * cX, 23, 11, 26, 245 + (cX - this.cityRow - 1) * 17);
    }

    // The up arrow shows only when a tab exists above, and the down arrow below only when one
    // exists after it (cityRow under 4).
    if (this.cityRow > 0) {
      GameUtil.drawClippedRegion(graphics, this.flagImage, 16, 0, 7, 4, 34, 214);
    }

    if (this.cityRow < 4) {
      GameUtil.drawClippedRegion(graphics, this.flagImage, 16, 5, 7, 4, 34, 281);
    }

    this.drawPanelFrame(graphics);
    cX = 0;
    // Only five of the row's seven cells fit on screen. The window scrolls so the selected cell
    // stays visible. Example: cellIndex 6 gives cX 2, so cells 2..6 are shown and the selection
    // sits in slot 4.
    if (this.cellIndex > 4) {
        cX = this.cellIndex - 4;
    }

    int slot;
    // A zero cell ends the row early. Non-zero values pick icon column value - 1, so the selected
    // cell must be non-zero for the name lookup below.
    for(slot = 0; slot < 5 && this.cityMap[this.cityRow][cX + slot] != 0; ++slot) {
      GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 76, 26, 26, 71 + slot * 32, 221);
      if (slot != this.cellIndex - cX) {
        GameUtil.drawClippedRegion(graphics, this.placeIconImage, (this.cityMap[this.cityRow][cX + slot] - 1) * 22, 0, 22, 22, 71 + slot * 32 + 2, 223);
      } else {
        if (isSelected) {
          // frameCounter / 2 % 2 toggles the highlight frame every two frames, between source x 78
          // and 110.
          int frameX = 78 + this.controller.frameCounter / 2 % 2 * 32;
          GameUtil.drawClippedRegion(graphics, this.townBgImage, frameX, 74, 32, 30, 71 + slot * 32 - 3, 219);
        }

        GameUtil.drawClippedRegion(graphics, this.placeIconImage, (this.cityMap[this.cityRow][cX + slot] - 1) * 22, 0, 22, 22, 71 + slot * 32 + 2, 223);
      }
    }

    graphics.setColor(16777215);
    String name = GameStrings.locationNames[this.cityMap[this.cityRow][this.cellIndex] - 1];
    graphics.drawString(name, 71 + (154 - GameUtil.textWidth(name)) / 2, 256 + (24 - GameUtil.fontHeight()) / 2, 20);
    // This call has a side effect: it stores the selected cell's value in activeGroup.
    // drawTownPlaceMenu indexes locationNames and placeMenus with activeGroup - 1, so it shows
    // whatever group this panel selected most recently.
    this.activeGroup = this.cityMap[this.cityRow][this.cellIndex];
  }

  private void drawHallPlaces(Graphics graphics) {
    int x = 36;

    int v;
    for(v = 0; v < 5; ++v) {
      if (v == this.cellIndex) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 76, 26, 26, x, 220);
        GameUtil.drawClippedRegion(graphics, this.hallIconImage, v * 22, 0, 22, 22, x + 2, 222);
        int frameX = 78 + this.controller.frameCounter / 2 % 2 * 32;
        GameUtil.drawClippedRegion(graphics, this.townBgImage, frameX, 74, 32, 30, x - 3, 218);
      } else {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 76, 26, 26, x, 227);
        GameUtil.drawClippedRegion(graphics, this.hallIconImage, v * 22, 0, 22, 22, x + 2, 229);
      }

      x += 36;
    }

    graphics.setColor(16777215);
    v = GameUtil.fontHeight();
    graphics.drawString(GameStrings.guildNames[this.cellIndex], 120, 256 + (24 - v) / 2, 17);
  }

  private void drawSectPlaces(Graphics graphics, int index) {
    index -= 111;
    int x = 36;

    int slot;
    for(slot = 0; slot < 5; ++slot) {
      // The selected button is drawn 7 px higher than the others and gets the blinking frame.
      if (slot == this.cellIndex) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 76, 26, 26, x, 220);
        // Each group owns five consecutive icons, so the column is (group * 5 + slot) * 22.
        GameUtil.drawClippedRegion(graphics, this.hallIconImage, (index * 5 + slot) * 22, 0, 22, 22, x + 2, 222);
        int frameX = 78 + this.controller.frameCounter / 2 % 2 * 32;
        GameUtil.drawClippedRegion(graphics, this.townBgImage, frameX, 74, 32, 30, x - 3, 218);
      } else {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 48, 76, 26, 26, x, 227);
        GameUtil.drawClippedRegion(graphics, this.hallIconImage, (index * 5 + slot) * 22, 0, 22, 22, x + 2, 229);
      }

      x += 36;
    }

    graphics.setColor(16777215);
    slot = GameUtil.fontHeight();
    graphics.drawString(GameStrings.mapNames[index][this.cellIndex], 120, 256 + (24 - slot) / 2, 17);
  }

  private void drawTownPlaceMenu(Graphics graphics) {
    for(int ix = 0; ix < 240; ix += 16) {
        GameUtil.drawClippedRegion(graphics, this.townBgImage, 30, 34, 16, 112, ix, 208);
    }

    this.drawPanelFrame(graphics);
    GameUtil.drawClippedRegion(graphics, this.townBgImage, 46, 52, 64, 21, 88, 200);
    if (this.mode == 2) {
        // Selections 0-3 fall in the left column and 4-7 in the right, in rows 20 px apart.
        if (this.selectedIndex < 4) {
            GameUtil.drawClippedRegion(graphics, this.flagImage, 33, 0, 20, 11, 20, 230 + 20 * this.selectedIndex);
        } else {
            GameUtil.drawClippedRegion(graphics, this.flagImage, 33, 0, 20, 11, 100, 230 + 20 * (this.selectedIndex - 4));
        }
    }

    graphics.setColor(16777215);
    String v = GameStrings.locationNames[this.activeGroup - 1];
    graphics.drawString(v, (240 - GameUtil.textWidth(v)) / 2, 200 + (21 - GameUtil.fontHeight()) / 2, 20);
    graphics.setColor(16777215);

    for(int i = 0; i < 8; ++i) {
      if (i < 4) {
        // Entries of 0 or less leave the slot blank. A positive value v uses bankImage row v - 1.
        if (this.placeMenus[this.activeGroup - 1][i] > 0) {
                GameUtil.drawClippedRegion(graphics, this.menuWordImage, 0, 12 * (this.placeMenus[this.activeGroup - 1][i] - 1), 48, 12, 40, 230 + 20 * i);
        }
      } else if (this.placeMenus[this.activeGroup - 1][i] > 0) {
        GameUtil.drawClippedRegion(graphics, this.menuWordImage, 0, 12 * (this.placeMenus[this.activeGroup - 1][i] - 1), 48, 12, 120, 230 + 20 * (i - 4));
        }
    }

  }

    private void upgradeSkill(int kind, int skillId) {
        // Every check runs before any field is changed. A refused upgrade only shows a message and
        // leaves the player and bangpaiData as they were.
        if (!canAfford(kind, skillId)) {
            setMessageText("经验金钱不足!");
            return;
        }
        int level;
        int exp;
        if (kind == 1) {
            level = player.getSkillLevelOf(skillId);
            exp = player.getSkillExpRemaining(skillId);
            // skillId is 1-based, so the cap arrays are read at skillId - 1.
            if (level >= bangpaiData.skillCaps[skillId - 1]) {
                setMessageText("等级不足");
                return;
            }
        } else {
            level = player.getSkillLevel(skillId);
            exp = player.getSkillExpNeeded(skillId);
            if (level >= bangpaiData.tradeCaps[skillId - 1]) {
                setMessageText("等级不足");
                return;
            }
        }
        // Uses integer division, so the result drops any remainder. For example, exp 300 with
        // getAptitude() 20 gives a gain of 30, and exp 19 with 20 gives 0.
        int gain = exp * 2 / player.getAptitude();
        // The contribution check needs 5 * (level + 1), but the deduction below takes only level + 1.
        if (player.guildContribution < 5 * (level + 1)) {
            setMessageText("帮贡不足");
            return;
        }
        // The material cost is (level + 1) / 5 with integer division. Levels 0 to 3 need no
        // materials, levels 4 to 8 need 1, and so on. The same amount is subtracted below.
        if (bangpaiData.materials < (level + 1) / 5) {
            setMessageText("资材不足");
            return;
        }
        player.guildContribution -= level + 1;
        if (kind == 1) {
            player.loseExp(exp);
            player.addSkillExpWithLevelUp(skillId, exp);
        } else {
            player.honor -= exp;
            player.addSkillExp(skillId, exp);
        }
        player.changeMoney(0, gain);
        bangpaiData.points += gain;
        bangpaiData.materials -= (level + 1) / 5;
        controller.reqBangpaiSkill(kind, skillId);
    }

    private void handleStoreMenuInput() {
        if (isKeyHeld(4096, true)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                // Moving the selection above the first visible row pulls the window back by one
                // row.
                if (scrollOffset > selectedIndex) {
                    scrollOffset--;
                }
            }
        } else if (isKeyHeld(32768, true)) {
            int limit = 8;
            if (action == 0) {
                limit = 10;
            }
            if (selectedIndex < limit - 1) {
                selectedIndex++;
                // Scrolls one row once the selection moves past the sixth visible row. For
                // example, with scrollOffset 0, moving to index 6 makes the offset 1.
                if (scrollOffset + 6 <= selectedIndex) {
                    scrollOffset++;
                }
            }
        } else if (isKeyDown(131072) || isKeyDown(65536)) {
            // Sends the 1-based id of the selected row, then closes the panel the same way the
            // cancel flag below does.
            if (action == 0)
                controller.reqStoreCategory(selectedIndex + 1);
            else
                controller.reqStoreItemInfo(selectedIndex + 1);
            panelAnim = null;
            subState = 3;
            selectedIndex = 0;
        } else if (isKeyDown(262144)) {
            panelAnim = null;
            subState = 3;
            selectedIndex = 0;
        }
    }

    private void handleStateInput() {
        if (menuState == 0) {
            if (isKeyDown(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                    }
                }
            } else if (isKeyDown(32768)) {
                int limit = 10;
                if (action == 1) {
                    limit = 8;
                }
                if (selectedIndex < limit - 1) {
                    selectedIndex++;
                    if (scrollOffset + 6 <= selectedIndex) {
                        scrollOffset++;
                    }
                }
            } else if (isKeyDown(131072) || isKeyDown(65536)) {
                upgradeSkill(action, selectedIndex + 1);
            } else if (isKeyDown(262144)) {
                panelAnim = null;
                subState = 3;
                selectedIndex = 0;
            }
        } else if (menuState == 1) {
            if (isKeyDown(4096)) {
                if (subCursor == 1) {
                    subCursor = 0;
                }
            } else if (isKeyDown(32768) && subCursor == 0) {
                subCursor = 1;
            }
        }
    }

    private void handlePanelInput() {
        if (menuState == 0) {
            if (isKeyDown(8192)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (isKeyDown(16384)) {
                if (selectedIndex < 2) {
                    selectedIndex++;
                }
            } else if (isKeyDown(131072) || isKeyDown(65536)) {
                if (selectedIndex == 0) {
                    menuState = 1;
                } else if (selectedIndex == 1) {
                    // Entry 1 only shows a refusal message when guildRank is above 2. Otherwise it
                    // does nothing.
                    if (player.guildRank > 2) {
                        setMessageText("您的位价不够");
                    }
                } else {
                    subState = 3;
                    selectedIndex = 0;
                }
            } else if (isKeyDown(262144)) {
                subState = 3;
                selectedIndex = 0;
            }
        } else if (menuState == 1) {
            if (isKeyDown(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
            } else if (isKeyDown(32768)) {
                if (selectedIndex < 6) {
                    selectedIndex++;
                }
            } else if (isKeyDown(131072) || isKeyDown(65536)) {
                // The same guildRank limit guards the step into the confirmation state (menuState
                // 2). subCursor is reset so that the first choice starts selected.
                if (player.guildRank > 2) {
                    setMessageText("您的位价不够");
                } else {
                    menuState = 2;
                    subCursor = 0;
                }
            } else if (isKeyDown(262144)) {
                menuState = 0;
                selectedIndex = 0;
            }
        } else if (menuState == 2) {
            int slot = 0;
            if (isKeyDown(8192)) {
                if (subCursor == 1) {
                    subCursor = 0;
                }
            } else if (isKeyDown(16384)) {
                if (subCursor == 0) {
                    subCursor = 1;
                }
            } else if (!isKeyDown(131072) && !isKeyDown(65536)) {
                if (isKeyDown(262144)) {
                    menuState = 1;
                }
            } else if (subCursor == 0) {
                // the last entry (index 6) is sent as slot 0
                if (selectedIndex < 6) {
                    slot = selectedIndex + 1;
                }
                controller.reqBangpaiInfoPage(slot);
                menuState = 0;
                selectedIndex = 0;
            } else if (subCursor == 1) {
                menuState = 1;
            }
        }
    }

    private void drawUpgradeList(Graphics graphics) {
        int y = 50;
        fillFloor(graphics, 0, 0, 240, 320);
        if (action == 1) {
            panelAnim.setCurrent(35);
        } else {
            panelAnim.setCurrent(36);
        }
        panelAnim.draw(graphics, 120, 120, 0);
        graphics.setColor(149, 149, 149);
        graphics.drawLine(4, 44, 232, 44);
        graphics.setColor(16777215);
        boolean fits = true;
        if (action == 1) {
            for (int row = scrollOffset; row < 8; row++) {
                // Rows stop before one would pass y 310. fits then becomes false, which shows the
                // down arrow.
                if (y + GameUtil.fontHeight() > 310) {
                    fits = false;
                    break;
                }
                String label = GameStrings.skillNames[row];
                byte value = bangpaiData.skillCaps[row];
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(value), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        } else {
            for (int row = scrollOffset; row < 10; row++) {
                if (y + GameUtil.fontHeight() > 310) {
                    fits = false;
                    break;
                }
                String label = GameStrings.tradeNames[row];
                byte value = bangpaiData.tradeCaps[row];
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(value), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        }
        if (scrollOffset > 0) {
            drawArrow(graphics, 1, 47, 65);
        }
        if (!fits) {
            drawArrow(graphics, 2, 47, 166);
        }
        // The cursor uses the same row pitch as the list, starting at y 50. For example, with
        // fontHeight 16, selectedIndex 7 and scrollOffset 2, it lands at 50 + 5 * 18 = 140.
        drawCursor(graphics, 10, 50 + (selectedIndex - scrollOffset) * (GameUtil.fontHeight() + 2));
    }

    private void drawCostList(Graphics graphics) {
        int y = 70;
        drawPanelBackground(graphics, false);
        if (action == 1) {
            panelAnim.setCurrent(14);
        } else {
            panelAnim.setCurrent(15);
        }
        panelAnim.draw(graphics, 120, 120, 0);
        // List rows are 0-based, but the player lookups take a 1-based id.
        int slot = selectedIndex + 1;
        int stock;
        int maxRows;
        if (action == 1) {
            costValue = player.getSkillExpRemaining(slot);
            stock = player.expPoints;
            maxRows = 8;
        } else {
            costValue = player.getSkillExpNeeded(slot);
            stock = player.honor;
            maxRows = 10;
        }
        // Same formula as gain in upgradeSkill. It is recomputed on every draw into the costValue
        // and amount fields, so those fields always match the row under the cursor.
        amount = costValue * 2 / player.getAptitude();
        graphics.setColor(16777215);
        if (action == 1) {
            // At most six rows are drawn from scrollOffset, and never past the last row of the
            // list.
            for (int row = scrollOffset; row < 6 + scrollOffset && row < 8; row++) {
                int id = row + 1;
                String label = GameStrings.skillNames[id - 1];
                int level = player.getSkillLevelOf(id);
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(level) + "/" + Integer.toString(bangpaiData.skillCaps[row]), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        } else {
            for (int row = scrollOffset; row < 6 + scrollOffset && row < 10; row++) {
                int id = row + 1;
                String label = GameStrings.tradeNames[id - 1];
                int attr = player.getSkillLevel(id);
                graphics.drawString(label, 30, y, 20);
                graphics.drawString(Integer.toString(attr) + "/" + Integer.toString(bangpaiData.tradeCaps[row]), 140, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
        }
        if (scrollOffset > 0) {
            drawArrow(graphics, 1, 47, 65);
        }
        // The down arrow shows whenever rows remain below the six-row window.
        if (maxRows > 6 + scrollOffset) {
            drawArrow(graphics, 2, 47, 166);
        }
        drawCursor(graphics, 10, 70 + (selectedIndex - scrollOffset) * (GameUtil.fontHeight() + 2));
        drawSignedNumber(graphics, 1, 1, 98, 30, stock);
        drawSignedNumber(graphics, 1, 1, 166, 30, player.money);
        drawSignedNumber(graphics, 1, 1, 98, 174, costValue);
        drawSignedNumber(graphics, 1, 1, 166, 174, amount);
    }

    private void drawMainPanel(Graphics graphics) {
        fillFloor(graphics, 0, 0, 240, 320);
        if (menuState == 0) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawSignedNumber(graphics, 1, 0, 52, 34, bangpaiData.levels[0]);
            drawSignedNumber(graphics, 1, 0, 52, 52, bangpaiData.levels[1]);
            drawSignedNumber(graphics, 1, 0, 52, 70, bangpaiData.levels[2]);
            drawSignedNumber(graphics, 1, 0, 134, 35, bangpaiData.levels[3]);
            drawSignedNumber(graphics, 1, 0, 134, 52, bangpaiData.levels[4]);
            drawSignedNumber(graphics, 1, 0, 134, 70, bangpaiData.levels[5]);
            drawSignedNumber(graphics, 1, 0, 76, 108, bangpaiData.calcCostA());
            drawSignedNumber(graphics, 1, 0, 76, 126, bangpaiData.calcCostB());
            drawSignedNumber(graphics, 1, 0, 76, 144, bangpaiData.calcCostC());
            drawSignedNumber(graphics, 1, 0, 76, 162, bangpaiData.calcCostE());
            // The three entries of state 0 sit 64 px apart, at x 4, 68 and 132.
            drawCursor(graphics, 4 + selectedIndex * 64, 190);
            return;
        }
        if (menuState == 1) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawTallFrame(graphics, 49, 73, 142, 174);
            panelAnim.setCurrent(18);
            panelAnim.draw(graphics, 120, 120, 0);
            // Sprite frames 19 to 25 are headings for the seven entries, selectedIndex 0 to 6.
            panelAnim.setCurrent(19 + selectedIndex);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(24, 130, 192, 130);
            for (int i = 0; i < 6; i++) {
                drawSignedNumber(graphics, 1, 0, 92, 28 + i * 14, bangpaiData.levels[i]);
            }
            drawSignedNumber(graphics, 1, 0, 92, 112, bangpaiData.tier);
            // Beside each current value, a preview shows that value plus one. Entry 6 previews
            // pendingAttr instead of an attrValues slot.
            if (selectedIndex < 6) {
                drawSignedNumber(graphics, 1, 0, 130, 28 + selectedIndex * 14, bangpaiData.levels[selectedIndex] + 1);
            } else {
                drawSignedNumber(graphics, 1, 0, 130, 112, bangpaiData.tier + 1);
            }
            if (selectedIndex == 0) {
                int attackTotal = bangpaiData.calcCostA();
                int attackNext = bangpaiData.costA(bangpaiData.levels[0] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 144, attackTotal);
                drawSignedNumber(graphics, 1, 0, 94, 160, attackNext);
                return;
            }
            if (selectedIndex == 1) {
                int luckTotal = bangpaiData.calcCostE();
                int speedNext = bangpaiData.costE(bangpaiData.levels[1] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, luckTotal);
                drawSignedNumber(graphics, 1, 0, 98, 161, speedNext);
                return;
            }
            if (selectedIndex == 2) {
                int lifeTotal = bangpaiData.calcCostF();
                int lifeNext = bangpaiData.costF(bangpaiData.levels[2] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, lifeTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, lifeNext);
                return;
            }
            if (selectedIndex == 3) {
                int strengthTotal = bangpaiData.calcCostG();
                int luckNext = bangpaiData.costG(bangpaiData.levels[3] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, strengthTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, luckNext);
                return;
            }
            if (selectedIndex == 4) {
                int defenseTotal = bangpaiData.calcCostB();
                int defenseNext = bangpaiData.costB(bangpaiData.levels[4] + 1);
                drawSignedNumber(graphics, 1, 0, 50, 161, defenseTotal);
                drawSignedNumber(graphics, 1, 0, 100, 161, defenseNext);
                return;
            }
            if (selectedIndex == 5) {
                int speedTotal = bangpaiData.calcCostC();
                int attackNext = bangpaiData.costC(bangpaiData.levels[5] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 144, speedTotal);
                drawSignedNumber(graphics, 1, 0, 128, 144, attackNext);
                int spiritTotal = bangpaiData.calcCostD();
                int defenseNext = bangpaiData.costD(bangpaiData.levels[5] + 1);
                drawSignedNumber(graphics, 1, 0, 94, 160, spiritTotal);
                drawSignedNumber(graphics, 1, 0, 128, 160, defenseNext);
                return;
            }
            if (selectedIndex == 6) {
                byte pendingAttr = bangpaiData.tier;
                int pendingNext = bangpaiData.tier + 1;
                drawSignedNumber(graphics, 1, 0, 62, 160, pendingAttr);
                drawSignedNumber(graphics, 1, 0, 100, 160, pendingNext);
                return;
            }
            return;
        }
        if (menuState == 2) {
            panelAnim.setCurrent(17);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 27, 232, 27);
            graphics.drawLine(4, 184, 232, 184);
            drawTallFrame(graphics, 49, 73, 142, 174);
            panelAnim.setCurrent(18);
            panelAnim.draw(graphics, 120, 120, 0);
            panelAnim.setCurrent(19 + selectedIndex);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(24, 130, 192, 130);
            for (int i = 0; i < 6; i++) {
                drawSignedNumber(graphics, 1, 0, 92, 28 + i * 14, bangpaiData.levels[i]);
            }
            drawSignedNumber(graphics, 1, 0, 92, 112, bangpaiData.tier);
            if (selectedIndex < 6) {
                drawSignedNumber(graphics, 1, 0, 130, 28 + selectedIndex * 14, bangpaiData.levels[selectedIndex] + 1);
            } else {
                drawSignedNumber(graphics, 1, 0, 130, 112, bangpaiData.tier + 1);
            }
            drawFrame(graphics, 0, 238, 176, 82);
            panelAnim.setCurrent(26);
            panelAnim.draw(graphics, 120, 120, 0);
            graphics.setColor(149, 149, 149);
            graphics.drawLine(4, 188, 234, 188);
            int index;
            // Uses the same index mapping as the slot sent in handlePanelInput: entries 0 to 5
            // become 1 to 6, and entry 6 becomes 0.
            if (selectedIndex < 6) {
                index = selectedIndex + 1;
            } else {
                index = 0;
            }
            int lifeCost = bangpaiData.costH(index);
            int strengthCost = bangpaiData.costI(index);
            int agilityCost = bangpaiData.costJ(index);
            int healthCost = bangpaiData.costK(index);
            drawSignedNumber(graphics, 1, 0, 94, 133, lifeCost);
            drawSignedNumber(graphics, 1, 0, 94, 147, strengthCost);
            drawSignedNumber(graphics, 1, 0, 94, 161, agilityCost);
            drawSignedNumber(graphics, 1, 0, 94, 175, healthCost);
            // The two confirmation choices sit 68 px apart, at x 34 and 102.
            drawCursor(graphics, 34 + subCursor * 68, 192);
        }
    }

    private void drawHallPlaceMenu(Graphics graphics) {
        int cell = cellIndex;
        graphics.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            // Five slots are laid out as a left column of three and a right column of two, with
            // rows 20 px apart from y 230.
            if (i < 3) {
                if (i == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 20, 230 + 20 * i);
                }
                // A cell value of 0 means the slot is empty. Other values are 1-based indexes into
                // guildActions.
                if (placeMenus[cell][i] > 0) {
                    graphics.drawString(GameStrings.guildActions[placeMenus[cell][i] - 1], 40, 230 + 20 * i, 20);
                }
            } else {
                if (i == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 100, 230 + 20 * (i - 3));
                }
                if (placeMenus[cell][i] > 0) {
                    graphics.drawString(GameStrings.guildActions[placeMenus[cell][i] - 1], 120, 230 + 20 * (i - 3), 20);
                }
            }
        }
    }

    private void drawSectPlaceMenu(Graphics graphics, int code) {
        // Each code from 111 upward owns five rows of placeMenus. For example, code 112 with
        // cellIndex 2 reads row 7.
        int row = (code - 111) * 5 + cellIndex;
        graphics.setColor(16777215);
        for (int col = 0; col < 8; col++) {
            // Eight slots are laid out as two columns of four.
            if (col < 4) {
                if (col == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 20, 230 + 20 * col);
                }
                if (placeMenus[row][col] > 0) {
                    // Here the cell value indexes taskTypes directly, without the minus one used
                    // for guildActions.
                    graphics.drawString(GameStrings.taskTypes[placeMenus[row][col]], 40, 230 + 20 * col, 20);
                }
            } else {
                if (col == selectedIndex) {
                    GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 100, 230 + 20 * (col - 4));
                }
                if (placeMenus[row][col] > 0) {
                    graphics.drawString(GameStrings.taskTypes[placeMenus[row][col]], 120, 230 + 20 * (col - 4), 20);
                }
            }
        }
    }

    public final void drawTiledBackground(Graphics graphics) {
        // 32 px tiles cover the 240 x 320 screen: 8 columns at x 0 to 224 and 10 rows at y 0 to
        // 288. Anchor 20 is TOP | LEFT.
        for (int x = 0; x < 240; x += 32) {
            for (int y = 0; y < 320; y += 32) {
                graphics.drawImage(maskImage, x, y, 20);
            }
        }
    }

    private void drawCommandBar(Graphics graphics, int tab) {
        graphics.drawImage(statusBarImage, 0, 312, 20);
        // The icon strip is loaded on first use and kept for later calls.
        if (commandIconImage == null) {
            commandIconImage = GameUtil.loadImage("/res/pic/cmd_icon.png");
        }
        GameUtil.drawClippedRegion(graphics, commandIconImage, 0, 0, 205, 24, 6, 294);
        graphics.setColor(16776960);
        GameUtil.drawClippedRegion(graphics, commandIconImage, 30 * tab, 24, 30, 24, 6 + tab * 30, 294);
        String[] tabNames = {"交流", "状态", "物品", "任务", "武功", "指令", "系统"};
        if (tab == -1) {
            return;
        }
        // Centres the text vertically in the 26 px frame. For example, fontHeight 16 gives 268 + 5
        // = 273.
        int textY = 268 + (26 - GameUtil.fontHeight()) / 2;
        // Tabs 0 and 6 are pinned to the screen edges so their 56 px label frames stay on screen.
        if (tab == 0) {
            drawFrame(graphics, 0, 268, 56, 26);
            graphics.setColor(16777215);
            graphics.drawString(tabNames[tab], 28, textY, 17);
            return;
        }
        if (tab == 6) {
            drawFrame(graphics, 184, 268, 56, 26);
            graphics.setColor(16777215);
            graphics.drawString(tabNames[tab], 212, textY, 17);
            return;
        }
        // Other tabs centre their frame on their icon. For example, tab 3 frames x 84 to 140, and
        // the text is centred at x 112 (anchor 17 is TOP | HCENTER).
        drawFrame(graphics, 31 * tab - 9, 268, 56, 26);
        graphics.setColor(16777215);
        graphics.drawString(tabNames[tab], 31 * tab - 9 + 28, textY, 17);
    }

    public final void drawPortrait(Graphics graphics, int x, int y) {
        // The image is chosen from player.female and player.avatar on the first call only. Later
        // changes to either field do not reload it.
        if (portraitImage == null) {
            if (player.female) {
                portraitImage = GameUtil.loadImage("/res/pic/girl" + player.avatar + ".png");
            } else {
                portraitImage = GameUtil.loadImage("/res/pic/boy" + player.avatar + ".png");
            }
        }
        GameUtil.drawClippedRegion(graphics, portraitImage, 0, 0, 31, 35, x, y);
    }

    public final void drawStatusBars(Graphics graphics, int y) {
        drawPortrait(graphics, 0, y + 2);
        GameUtil.drawClippedRegion(graphics, loadingImage, 0, 0, 30, 13, 1, y + 38);
        // Each gauge is scaled to 24 px and truncated. For example, 50 of 200 HP gives 6 px.
        int hpWidth = player.currentEnergy * 24 / player.calcMaxEnergy();
        GameUtil.drawClippedRegion(graphics, loadingImage, 31, 1, hpWidth, 3, 4, y + 39);
        int bloodWidth = player.currentBlood * 24 / player.calcMaxBlood();
        GameUtil.drawClippedRegion(graphics, loadingImage, 31, 5, bloodWidth, 3, 4, y + 43);
        int innerWidth = player.currentInner * 24 / player.maxInner;
        GameUtil.drawClippedRegion(graphics, loadingImage, 31, 9, innerWidth, 3, 4, y + 47);
    }

    private void drawStatBars(Graphics graphics) {
        GameUtil.drawClippedRegion(graphics, barImage, 0, 0, 79, 41, 25, 100);
        int hpBar;
        // Bars longer than 5 px are drawn as a body plus a 5 px end cap taken from source x 38.
        // For example, hpBar 30 draws 25 px of body and then the cap at x 81. Shorter bars are
        // drawn as a plain slice.
        if ((hpBar = player.currentEnergy * 43 / player.calcMaxEnergy()) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 51, hpBar - 5, 5, 56, 104);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 51, 5, 5, 56 + hpBar - 5, 104);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 51, hpBar, 5, 56, 104);
        }
        int bloodBar;
        if ((bloodBar = player.currentBlood * 43 / player.calcMaxBlood()) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 56, bloodBar - 5, 5, 56, 119);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 56, 5, 5, 56 + bloodBar - 5, 119);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 56, bloodBar, 5, 56, 119);
        }
        int innerBar;
        // This bar scales to 45 px, while the two bars above scale to 43.
        if ((innerBar = player.currentInner * 45 / player.maxInner) > 5) {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 61, innerBar - 5, 5, 56, 134);
            GameUtil.drawClippedRegion(graphics, barImage, 38, 61, 5, 5, 56 + innerBar - 5, 134);
        } else {
            GameUtil.drawClippedRegion(graphics, barImage, 0, 61, innerBar, 5, 56, 134);
        }
        drawValueWithSign(graphics, 66, 98, player.currentEnergy, player.calcMaxEnergy(), 1);
        drawValueWithSign(graphics, 66, 113, player.currentBlood, player.calcMaxBlood(), 1);
        drawValueWithSign(graphics, 66, 128, player.currentInner, player.maxInner, 1);
    }

    public final void drawProgressBar(Graphics graphics, int x, int y, int value, int max) {
        GameUtil.drawClippedRegion(graphics, barImage, 37, 42, 22, 4, x, y);
        // The fill scales to at most 20 px inside the 22 px frame when value does not exceed max.
        // For example, 30 of 60 gives 10 px.
        GameUtil.fillRectWithBorder(graphics, x + 1, 1 + y, value * 20 / max, 2, 16711680, 16711680);
    }

    private void drawCursorSprite(Graphics graphics) {
        // screen position: follows the tile near the map edges, stays centred otherwise
        int pixelY;
        // player.tileY acts as the tile row and stepOffsetY as the pixel offset within it. Near the
        // top edge the sprite follows the row. For example, tileY 5 with stepOffsetY 8 gives 16 * 6
        // + 8 - 2 = 102.
        if (player.tileY < 9) {
            pixelY = 16 * (player.tileY + 1) + player.stepOffsetY - 2 + 0;
        } else if (player.tileY >= map.mapHeight - 9 - 2) {
            pixelY = 16 * (player.tileY - (map.mapHeight - 20) + 1) + player.stepOffsetY - 2;
        } else {
            pixelY = 158;
        }
        int pixelX;
        // player.tileX acts as the tile column and stepOffsetX as the pixel offset. Near the
        // left edge, tileX 3 with offset 0 gives x 56. In the middle of the map the sprite stays
        // at x 120.
        if (player.tileX < 7) {
            pixelX = 16 * player.tileX + player.stepOffsetX + 8 + 0;
        } else if (player.tileX >= map.mapWidth - 7 - 1) {
            pixelX = 16 * (player.tileX - (map.mapWidth - 15)) + player.stepOffsetX + 8;
        } else {
            pixelX = 120;
        }
        int frame = 4;
        // facing values 8, 4 and 6 pick frames 5, 6 and 7. Any other value uses frame 4.
        if (player.facing == 8) {
            frame = 5;
        } else if (player.facing == 4) {
            frame = 6;
        } else if (player.facing == 6) {
            frame = 7;
        }
        // While a move is in progress, the walk cycle advances one of eight frames per call
        // through player.walkFrame. When idle, the still frame is frame - 4, which is 0 to 3.
        if (player.stepDirection != 0) {
            walkSprite.drawFrame(graphics, frame, player.walkFrame % 8, pixelX, pixelY, 0);
            player.walkFrame++;
        } else {
            walkSprite.drawAt(graphics, frame - 4, pixelX, pixelY, true, 0);
        }
        if (player.teamRole == 1) {
            // The marker above the sprite cycles through five 9 px frames, changing every two
            // ticks of frameCounter.
            GameUtil.drawClippedRegion(graphics, mapIconImage, 9 * (controller.frameCounter / 2 % 5), 45, 9, 15, pixelX - 4, pixelY - 53);
        }
    }

    // advances the in-between-tiles step offset by 8 pixels per call until a whole tile is crossed
    private void updateAnimation() {
        // The offsets only ever change by 8, and the checks only test for exactly 0 and 16. An
        // offset that is not a multiple of 8 would never finish the move.
        if (player.stepDirection == 2) {
            if (player.stepOffsetY == 0) {
                player.stepDirection = 0;
                encounterSteps++;
            } else {
                player.stepOffsetY -= 8;
            }
        } else if (player.stepDirection == 8) {
            if (player.stepOffsetY == 0) {
                player.stepDirection = 0;
                encounterSteps++;
            } else {
                // Forward moves count the offset up to 16, then reset it and step the row by one.
                // Every finished move bumps encounterSteps.
                player.stepOffsetY += 8;
                if (player.stepOffsetY == 16) {
                    player.stepOffsetY = 0;
                    player.tileY++;
                }
            }
        } else if (player.stepDirection == 4) {
            if (player.stepOffsetX == 0) {
                player.stepDirection = 0;
                encounterSteps++;
            } else {
                player.stepOffsetX -= 8;
            }
        } else if (player.stepDirection == 6) {
            if (player.stepOffsetX == 0) {
                player.stepDirection = 0;
                encounterSteps++;
            } else {
                player.stepOffsetX += 8;
                if (player.stepOffsetX == 16) {
                    player.stepOffsetX = 0;
                    player.tileX++;
                }
            }
        }
    }

	/**
	 * The experience bar is 200 pixels wide, purple for curExp's share of maxExp and grey for the
	 * rest. With curExp 30 of maxExp 120, the purple part is 50 pixels and the grey 150.
	 */
	private void drawHealthBar(Graphics graphics) {
		graphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameUtil.drawClippedRegion(graphics, flagImage, 0, 82, 16, 5, 3, 1);
		int maxExp = player.getExpForNextLevel();
		int curExp = player.getExpLeftInLevel();
		graphics.setColor(209, 2, 228);
		int barWidth = 200 * curExp / maxExp;
		graphics.fillRect(21, 3, barWidth, 2);
		graphics.setColor(168, 173, 168);
		graphics.fillRect(21 + barWidth, 3, 200 - barWidth, 2);
	}

	/**
	 * Calls run in draw order: map base, characters, then the map's upper layer over them, then
	 * name, minimap and experience bar on top. The minimap is shown only while minimapShown is set.
	 */
	private void drawFrame(Graphics graphics) {
		map.paint(graphics);
		drawNpcs(graphics);
		drawCursorSprite(graphics);
		drawNpcsReverse(graphics);
		drawNearPlayers(graphics);
		map.paintUpper(graphics);
		drawLabel(graphics, player.name);
		updateAnimation();
		if (minimapShown)
			drawMinimap(graphics);
		drawHealthBar(graphics);
	}

	/**
	 * The cached image is redrawn only while minimapDirty is set, and the flag is cleared afterwards,
	 * so callers set minimapDirty whenever the map or the marked entries change. A 1 pixel border
	 * means map cell (c, r) is pixel (c + 1, r + 1).
	 */
	private void drawMinimap(Graphics graphics) {
		int mapWidth = map.mapWidth;
		int mapHeight = map.mapHeight;
		if (minimapImage == null) {
			minimapImage = Image.createImage(mapWidth + 2, mapHeight + 2);
		}
		if (minimapDirty) {
			Graphics mapGraphics = minimapImage.getGraphics();
			mapGraphics.setColor(128, 127, 127);
			mapGraphics.drawRect(0, 0, mapWidth + 1, mapHeight + 1);
			mapGraphics.setColor(0x000000);
			mapGraphics.fillRect(1, 1, mapWidth, mapHeight);
			map.paintMinimap(mapGraphics, 1, 1);

			mapGraphics.setColor(0xff0000);
			// Each of the first npcCount entries of npcList gets a red cross, with its tileX
			// and tileY fields used as column and row.
			for (int idx = 0; idx < npcCount; idx++) {
				Npc entry = npcList[idx];
				int px = 1 + entry.tileX;
				int py = 1 + entry.tileY;
				mapGraphics.drawLine(px - 1, py, px + 1, py);
				mapGraphics.drawLine(px, py - 1, px, py + 1);
			}
			minimapDirty = false;
		}
		// The minimap is right-aligned on the 240 pixel screen. The green cross uses tileX and
		// tileY as the player's column and row. With mapWidth 40 and tileX 5, the image starts
		// at x 198 and the cross centre is at 198 + 1 + 5 = 204; y is 12 + 1 + tileY.
		graphics.drawImage(minimapImage, 240 - map.mapWidth - 2, 12, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x00ff00);
		int x = 240 - map.mapWidth - 1 + player.tileX;
		int y = player.tileY + 3 + 10;
		graphics.drawLine(x, y - 1, x, y + 1);
		graphics.drawLine(x - 1, y, x + 1, y);
	}

	/**
	 * Places the player's name over the player. Near the top or left edge it follows the player's
	 * tile. Near the bottom or right it counts from the last 20 rows or last 15 columns. stepOffsetY
	 * and stepOffsetX add the pixel offset within the tile.
	 */
	private void drawLabel(Graphics graphics, String text) {
		int spareX = 0;
		int spareY = 0;
		int labelY;
		if (player.tileY < 9) {
			labelY = 16 * (player.tileY + 1) + player.stepOffsetY - 2 + spareY;
		} else if (player.tileY >= map.mapHeight - 9 - 1) {
			// With mapHeight 30 and tileY 25 this gives 16 * (25 - 10 + 1) - 2 = 254, plus
			// stepOffsetY.
			labelY = 16 * (player.tileY - (map.mapHeight - 20) + 1) + player.stepOffsetY - 2;
		} else {
			// Away from the edges the label is fixed. 158 equals the top-edge formula at row 9
			// with no offset: 16 * 10 - 2. Likewise 120 is 16 * 7 + 8 for column 7.
			labelY = HALF_WIDTH + 38;
		}
		int labelX;
		if (player.tileX < 7) {
			labelX = 16 * player.tileX + player.stepOffsetX + 8 + spareX;
		} else if (player.tileX >= map.mapWidth - 7 - 1) {
			labelX = 16 * (player.tileX - (map.mapWidth - 15)) + player.stepOffsetX + 8;
		} else {
			labelX = HALF_WIDTH;
		}
		int textX = labelX - GameUtil.textWidth(text) / 2;
		// Black first, then yellow one pixel to the right, leaving a dark edge behind the name.
		graphics.setColor(0);
		graphics.drawString(text, textX, labelY, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffff00);
		graphics.drawString(text, textX + 1, labelY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawCenteredText(Graphics graphics, int x, int y, String text) {
		graphics.setColor(0xffff00);
		graphics.drawString(text, x - GameUtil.textWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Slots 0 to 3 show the bag item at index; other slots show the special item at that position in
	 * specialItemIds.
	 */
	private void drawItemInfo(Graphics graphics, int slot, int index) {
		if (slot < 4) {
			int bagIndex = player.findBagIndex(slot, index);
			drawItemCard(graphics, player.getBagItemId(bagIndex), player.getBagItemAmount(bagIndex),
					player.getBagAffixType(bagIndex, 0), player.getBagAffixValue(bagIndex, 0),
					player.getBagAffixType(bagIndex, 1), player.getBagAffixValue(bagIndex, 1), 10, 0xffffff);
			return;
		}
		if (index < specialItemCount) {
			// The text is split into its four fields only when redrawNeeded is set. A change of
			// selection must set it, or the previous fields stay on screen.
			if (redrawNeeded) {
				String s = getText(specialItems[specialItemIds[index]].textId);
				nameLine = splitField(s, 1);
				statLine = splitField(s, 2);
				bonusLine = splitField(s, 3);
				descText = splitField(s, 4);
				redrawNeeded = false;
			}
			graphics.setColor(0);
			if (nameLine != null)
				graphics.drawString(nameLine, 5, 10, Graphics.TOP | Graphics.LEFT);
			if (statLine != null)
				graphics.drawString(statLine, 5, 10 + GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
			if (bonusLine != null)
				graphics.drawString(bonusLine, 5, 10 + 2 * GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
			if (descText != null)
				GameUtil.scrollTextLeft(graphics, descText, 5, 65, 230, 6, 0xffffff);
		}
	}

	/**
	 * Stat page: equipped icons, seven attribute values and, while menuState is 5 or 6, the change
	 * the selected bag item would bring over what is in its slot.
	 */
	private void drawStatsPage(Graphics graphics) {
		int frame = controller.frameCounter;
		itemMenu.setCurrent(1);
		itemMenu.draw(graphics, HALF_WIDTH, HALF_WIDTH, 0);

		int sprite = 0;
		// Cycles walkSprite frames 4, 7, 5, 6, holding each for 20 frames. frameCounter 45 gives 45
		// / 20 = 2, so frame 5.
		if ((frame / 20) % 4 == 0) {
			sprite = 4;
		} else if ((frame / 20) % 4 == 1) {
			sprite = 7;
		} else if ((frame / 20) % 4 == 2) {
			sprite = 5;
		} else if ((frame / 20) % 4 == 3) {
			sprite = 6;
		}
		walkSprite.setCurrent(sprite);
		walkSprite.draw(graphics, 170, 96, 0);

		slotXs[0] = 127;
		slotYs[0] = 32;
		slotXs[1] = 199;
		slotYs[1] = 32;
		slotXs[2] = 127;
		slotYs[2] = 74;
		slotXs[3] = 199;
		slotYs[3] = 74;
		slotXs[4] = 127;
		slotYs[4] = 116;
		slotXs[5] = 163;
		slotYs[5] = 116;
		slotXs[6] = 199;
		slotYs[6] = 116;

		for (int slot = 0; slot < 7; slot++) {
			// A negative entry in equipSlots means the slot is empty.
			if (player.equipSlots[slot] >= 0) {
				graphics.drawImage(getImage(getItemInfo(player.getEquipItemIdBySlot(slot)).imageId),
						slotXs[slot], slotYs[slot], Graphics.TOP | Graphics.LEFT);
			}
		}

		// Attributes 1 and 2 show the bonus alone; 3 to 7 add the base value. Rows are 19 pixels
		// apart.
		drawSignedNumber(graphics, 1, 1, 80, 22, player.getAttrBonus(1));
		drawSignedNumber(graphics, 1, 1, 80, 41, player.getAttrBonus(2));
		drawSignedNumber(graphics, 1, 1, 80, 60, player.baseStrength + player.getAttrBonus(3));
		drawSignedNumber(graphics, 1, 1, 80, 79, player.baseAptitude + player.getAttrBonus(4));
		drawSignedNumber(graphics, 1, 1, 80, 98, player.baseFortune + player.getAttrBonus(5));
		drawSignedNumber(graphics, 1, 1, 80, 117, player.baseAgility + player.getAttrBonus(6));
		drawSignedNumber(graphics, 1, 1, 80, 136, player.baseComposure + player.getAttrBonus(7));

		if (menuState == 5 || menuState == 6) {
			int bag = player.findBagIndex(selectedIndex % 10, subCursor);
			for (int i = 0; i < 7; i++) {
				// itemIds serves here as scratch for seven attribute values; only its first seven
				// entries change.
				itemIds[i] = (short) player.getItemAttrValue(bag, i + 1);
			}
			int targetSlot = player.getEquipSlotOf(getItemInfo(player.getBagItemId(bag)).category);
			// Highlights the slot the item would go into. frameCounter parity switches between two
			// sheet rows, so the frame blinks.
			GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28,
					slotXs[targetSlot] - 3, slotYs[targetSlot] - 2);
			// With the slot occupied, the equipped item's values are subtracted, so the figures
			// show gain or loss. An empty slot shows the new item's full values.
			if (player.equipSlots[targetSlot] >= 0) {
				byte equipped = player.equipSlots[targetSlot];
				for (int i = 0; i < 7; i++) {
					itemIds[i] -= player.getItemAttrValue(equipped, i + 1);
				}
			}
			// Positive differences get one marker and number style 5. Negative ones get another
			// marker and style 6 with the sign dropped. Zero draws nothing. A candidate of 12
			// against 15 equipped shows 3 in style 6.
			for (int i = 0; i < 7; i++) {
				if (itemIds[i] > 0) {
					GameUtil.drawClippedRegion(graphics, numberImage, 66, 40, 6, 10, 54, 9 + 13 * i);
					drawSignedNumber(graphics, 5, 0, 60, 9 + 13 * i, itemIds[i]);
				} else if (itemIds[i] < 0) {
					GameUtil.drawClippedRegion(graphics, numberImage, 72, 50, 6, 10, 54, 9 + 13 * i);
					drawSignedNumber(graphics, 6, 0, 60, 9 + 13 * i, 0 - itemIds[i]);
				}
			}
		}
	}

	/**
	 * selectedIndex 0 to 9 picks a tab with the stat page shown; 10 and up is tab selectedIndex %
	 * 10 with the cursor in the item grid. menuState decides which popup, if any, is drawn last.
	 */
	private void drawMenuScreen(Graphics graphics) {
		int frame = controller.frameCounter;
		drawBackground(graphics);
		itemMenu.setCurrent(0);
		itemMenu.draw(graphics, HALF_WIDTH, HALF_WIDTH, 0);

		if (selectedIndex < 10) {
			drawStatsPage(graphics);
		} else if (selectedIndex >= 10) {
			if (menuState != 5 && menuState != 6 && menuState != 8 && menuState != 9
					&& menuState != 10 && menuState != 11 && menuState != 12) {
				if (menuState == 4) {
					drawItemInfo(graphics, selectedIndex % 10, pendingSlot);
				} else {
					drawItemInfo(graphics, selectedIndex % 10, subCursor);
				}
			} else if (confirmPending) {
				drawItemInfo(graphics, selectedIndex % 10, subCursor);
			} else if (menuState != 5 && menuState != 6 && menuState != 11) {
				if (menuState == 8 || menuState == 9 || menuState == 10 || menuState == 12) {
					itemMenu.setCurrent(7);
					itemMenu.draw(graphics, HALF_WIDTH, HALF_WIDTH, 0);
					drawPortrait(graphics, 24, 48);
					drawStatBars(graphics);
					graphics.setColor(0xffffff);
					graphics.drawString(player.name,
							90, 62 - GameUtil.fontHeight(),
							Graphics.TOP | Graphics.LEFT);
					if (player.title > 0) {
						graphics.drawString(GameStrings.rankNames[player.title - 1],
								90, 81 - GameUtil.fontHeight(),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				drawStatsPage(graphics);
			}
		}

		int rowY = 201;
		if (selectedIndex >= 0 && selectedIndex < 10) {
			itemMenu.setCurrent(2 + selectedIndex);
		} else if (selectedIndex >= 10) {
			itemMenu.setCurrent(2 + selectedIndex - 10);
		}
		itemMenu.draw(graphics, HALF_WIDTH, HALF_WIDTH, 0);

		if (menuState != 4 && menuState != 9 && menuState != 10 && menuState != 11) {
			// Tab 4 lists special items instead of bag items.
			if (selectedIndex != 4 && selectedIndex != 14) {
				drawItemGrid(graphics, selectedIndex % 10, scrollOffset, 26, 201);
			} else {
				drawItemList(graphics, scrollOffset, 26, 201);
			}
			if (selectedIndex >= 10) {
				// The grid cursor sits at column subCursor % 6, with its row counted from
				// scrollOffset, so scrollOffset is an item index.
				GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28,
						24 + (subCursor % 6) * 33,
						199 + ((subCursor - scrollOffset) / 6) * 33);
			}
		} else if (menuState == 4) {
			int slotIndex;
			if ((slotIndex = selectedIndex % 10) < 4) {
				drawItemGrid(graphics, slotIndex, slotFirstRow * 6, 26, 201);
			} else {
				drawItemList(graphics, firstRow, 26, 201);
			}
			if (selectedIndex >= 10) {
				GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28,
						24 + (pendingSlot % 6) * 33,
						199 + ((pendingSlot - slotFirstRow * 6) / 6) * 33);
				// The cursor at subCursor is drawn only while it falls in the three visible rows; with
				// slotFirstRow 2 that is items 12 to 29.
				if (subCursor >= slotFirstRow * 6 && subCursor < slotFirstRow * 6 + 18) {
					GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (frame % 2), 28, 28,
							24 + (subCursor % 6) * 33,
							199 + ((subCursor - slotFirstRow * 6) / 6) * 33);
				}
			}
		} else if (menuState == 9 || menuState == 10 || menuState == 11 || menuState == 12) {
			int slotIndex;
			if ((slotIndex = selectedIndex % 10) < 4) {
				drawItemGrid(graphics, slotIndex, scrollOffset, 26, 201);
			} else {
				drawItemList(graphics, scrollOffset, 26, 201);
			}
		}

		// rowY becomes 164. menuState 1 adds 31, putting the first option at 195, then 15 per
		// option.
		rowY -= 37;
		if (menuState == 0) {
			return;
		}
		if (menuState == 1) {
			drawFrame(graphics, 34, 163, 168, 26);
			drawFrame(graphics, 78, 188, 80, choiceCount * 15 + 10);
			if (itemActions[choiceIndex] == 1) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 48, 95, 11, 72, 171);
			} else if (itemActions[choiceIndex] == 2) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
			} else if (itemActions[choiceIndex] == 3) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
			} else if (itemActions[choiceIndex] == 4) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 95, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 119, 171);
			} else if (itemActions[choiceIndex] == 5) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 95, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
			} else if (itemActions[choiceIndex] == 6) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 96, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 120, 171);
			}
			GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 86, 196 + 14 * choiceIndex);
			rowY += 31;
			for (int i = 0; i < choiceCount; i++) {
				if (itemActions[i] == 1) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 0, 23, 11, 107, rowY);
				} else if (itemActions[i] == 2) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 107, rowY);
				} else if (itemActions[i] == 3) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 0, 23, 11, 107, rowY);
				} else if (itemActions[i] == 4) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 12, 23, 11, 107, rowY);
				} else if (itemActions[i] == 5) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 107, rowY);
				} else {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 107, rowY);
				}
				rowY += 15;
			}
			return;
		}
		if (menuState == 4) {
			drawFrame(graphics, 72, 193, 168, 26);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 60, 83, 11, 85, 201);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 48, 59, 11, 169, 201);
			return;
		}
		if (menuState != 5 && menuState != 6) {
			if (menuState == 7) {
				drawFrame(graphics, 34, 163, 168, 26);
				drawFrame(graphics, 78, 188, 80, 70);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 60, 23, 11, 75, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 23, 48, 12, 11, 98, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 135, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 72, 11, 11, 157, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 111, 171);
				GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 88, 208 + 20 * choiceIndex);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 72, 11, 11, 113, 206);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 72, 11, 11, 113, 227);
				return;
			}
			if (menuState == 8) {
				if (confirmPending) {
					drawFrame(graphics, 34, 99, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
					return;
				}
				drawFrame(graphics, 34, 163, 168, 26);
				drawFrame(graphics, 78, 188, 76, 68);
				drawFrame(graphics, 130, 188, 76, 68);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
				GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 135, 226 + 15 * choiceIndex);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 0, 23, 11, 107, 195);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 12, 23, 11, 107, 225);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 107, 240);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 22, 11, 107, 210);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 13, 84, 22, 11, 158, 226);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 84, 35, 11, 154, 241);
				graphics.setColor(7223562);
				graphics.drawRect(157, 197, 24, 24);
				graphics.setColor(16772);
				graphics.drawRect(156, 196, 24, 24);
				graphics.setColor(13671439);
				graphics.drawRect(156, 196, 24, 24);
				int itemId;
				if ((itemId = player.getItemIdAt(selectedIndex % 10, subCursor)) != -1) {
					graphics.drawImage(getImage(getItemInfo(itemId).imageId), 158, 198, Graphics.TOP | Graphics.LEFT);
					int amount;
					if ((amount = player.getItemAmount(selectedIndex % 10, subCursor)) > 1) {
						drawSignedNumber(graphics, 4, 1, 180, 199, amount);
					}
				}
			} else {
				if (menuState == 9) {
					drawFrame(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 13, 84, 22, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 84, 23, 11, 120, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 10) {
					drawFrame(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 84, 23, 11, 126, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 84, 35, 11, 89, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 11) {
					drawFrame(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 60, 84, 23, 11, 120, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 12) {
					if (!confirmPending) {
						drawFrame(graphics, 34, 163, 168, 26);
						drawFrame(graphics, 78, 188, 80, 70);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
						GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 81, 207 + 30 * choiceIndex);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 237);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 107, 206);
						return;
					}
					drawFrame(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
				}
			}
			return;
		}
		if (!confirmPending) {
			drawFrame(graphics, 34, 163, 168, 26);
			drawFrame(graphics, 78, 188, 80, 70);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
			GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, 81, 207 + 20 * choiceIndex);
			if (menuState == 5) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 107, 206);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 227);
				return;
			}
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 0, 23, 11, 107, 206);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 227);
			return;
		}
		drawFrame(graphics, 34, 163, 168, 26);
		GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
		GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
	}

	/**
	 * Draws at most 18 items from startIndex on, in three rows of six with a 33 pixel pitch.
	 * Columns come from idx % 6 but rows from idx - startIndex, so cells line up only when
	 * startIndex is a multiple of 6. With startIndex 6, item 13 lands in column 1, row 1.
	 */
	private void drawItemGrid(Graphics graphics, int slot, int startIndex, int originX, int originY) {
		int count = player.countItemsByType(slot);
		for (int idx = startIndex; idx < count; idx++) {
			// The first index past the third visible row ends the loop, since every later index
			// would sit further down.
			if (idx <= startIndex + 17) {
				ItemRecord item = getItemInfo(player.getItemIdAt(slot, idx));
				graphics.drawImage(getImage(item.imageId),
						originX + 33 * (idx % ITEMS_PER_ROW),
						originY + 33 * ((idx - startIndex) / ITEMS_PER_ROW),
						Graphics.TOP | Graphics.LEFT);
				int amount;
				// The count badge appears only for items that pass isStackable and hold more than
				// one.
				if (ItemRecord.isStackable(item)
						&& (amount = player.getItemAmount(slot, idx)) > 1) {
					drawSignedNumber(graphics, 4, 1,
							originX + 33 * (idx % ITEMS_PER_ROW) + 22,
							originY + 33 * ((idx - startIndex) / ITEMS_PER_ROW), amount);
				}
				if (player.isItemBound(slot, idx)) {
					GameUtil.drawClippedRegion(graphics, flagImage, 26, 1, 5, 7,
							originX + 33 * (idx % ITEMS_PER_ROW) + 16,
							originY + 33 * ((idx - startIndex) / ITEMS_PER_ROW));
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Lays out special items in the same six-column grid as drawItemGrid. An entry whose id is 0 is
	 * skipped but keeps its cell, so it leaves a gap instead of shifting later icons.
	 */
	private void drawItemList(Graphics graphics, int first, int x, int y) {
		for (int idx = 0; idx < specialItemCount; idx++) {
			if (specialItemIds[idx] != 0) {
				// Only cells first through first + 17 are drawn. first needs to be a multiple of 6
				// for the same reason as in drawItemGrid.
				if (idx >= first && idx <= first + 3 * ITEMS_PER_ROW - 1) {
					graphics.drawImage(getImage(specialItems[specialItemIds[idx]].imageId),
							x + 33 * (idx % ITEMS_PER_ROW),
							y + 33 * ((idx - first) / ITEMS_PER_ROW),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Covers the 240 by 320 screen with 32 pixel tiles. The last column starts at 224 and runs
	 * past the edge.
	 */
	public final void drawBackground(Graphics graphics) {
		for (int x = 0; x < 240; x += 32) {
			for (int y = 0; y < 320; y += 32) {
				GameUtil.drawClippedRegion(graphics, bgTileImage, 0, 0, 32, 32, x, y);
			}
		}
	}

	/**
	 * Only whole 32 pixel tiles are drawn, so the filled area rounds up to the next multiple of 32
	 * each way. fillWall does the same with the tile at x 32 of the sheet.
	 */
	public final void fillFloor(Graphics graphics, int x, int y, int width, int height) {
		for (int px = x; px < x + width; px += 32) {
			for (int py = y; py < y + height; py += 32) {
				GameUtil.drawClippedRegion(graphics, bgTileImage, 0, 0, 32, 32, px, py);
			}
		}
	}

	public final void fillWall(Graphics graphics, int x, int y, int width, int height) {
		for (int px = x; px < x + width; px += 32) {
			for (int py = y; py < y + height; py += 32) {
				GameUtil.drawClippedRegion(graphics, bgTileImage, 32, 0, 32, 32, px, py);
			}
		}
	}

	public final void drawCursor(Graphics graphics, int x, int y) {
		GameUtil.drawClippedRegion(graphics, flagImage, 33, 0, 20, 11, x, y);
	}

	public final void drawArrow(Graphics graphics, int x, int y, boolean flip) {
		if (flip) {
			GameUtil.drawClippedRegion(graphics, flagImage, 0, 90, 13, 17, x, y);
		} else {
			GameUtil.drawClippedRegion(graphics, flagImage, 14, 90, 17, 17, x, y);
		}
	}

	public final void drawSelector(Graphics graphics, int x, int y) {
		// The -3, -2 offset matches the equipment slot highlight on the stats page.
		GameUtil.drawClippedRegion(graphics, flagImage, 0, 24 + 28 * (controller.frameCounter % 2), 28, 28, x - 3, y - 2);
	}

	/**
	 * Four 8 by 8 corners are cut from the 28 pixel selector frame; 28 - 8 = 20 is the far corner
	 * offset. A width or height below 16 makes the corners overlap.
	 */
	public final void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
		int sheetY = 24 + 28 * (controller.frameCounter % 2);
		GameUtil.drawClippedRegion(graphics, flagImage, 0, sheetY, 8, 8, x, y);
		GameUtil.drawClippedRegion(graphics, flagImage, 0, sheetY + 20, 8, 8, x, y + height - 8);
		GameUtil.drawClippedRegion(graphics, flagImage, 20, sheetY, 8, 8, x + width - 8, y);
		GameUtil.drawClippedRegion(graphics, flagImage, 20, sheetY + 20, 8, 8, x + width - 8, y + height - 8);
	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		GameUtil.drawClippedRegion(graphics, flagImage, 39, 0, 11, 11, x, y);
	}

    private void drawPage(Graphics graphics,int selectedIndex){

		graphics.setColor(0x0fffff);

		graphics.drawString(player.name, 90, 62-GameUtil.fontHeight(), 20);
		drawPortrait(graphics, 12, 48);
		if(selectedIndex==0){
			drawStatBars(graphics);

			// A title of 0 means no rank. rankNames is indexed from title 1.
			if (player.title > 0)
				graphics.drawString(GameStrings.rankNames[player.title - 1], 90, 81-GameUtil.fontHeight(),20);
			// Money is split into two fields of at most four low digits each. For example, 1234567
			// shows 123 and 4567.
			drawSignedNumber(graphics,1, 0, 180, 146, player.money/10000);
			drawSignedNumber(graphics,1, 0, 180, 122, player.money%10000);
			drawSignedNumber(graphics,1, 0, 66, 170,  player.bagCapacity);
			drawSignedNumber(graphics,1, 0, 180, 170, player.fame);
			drawSignedNumber(graphics,1, 0, 66, 194,  player.bonusHp);
			drawSignedNumber(graphics,1, 0, 180, 194, player.karma);
			drawSignedNumber(graphics,1, 0, 66, 218,  player.reputation);

	        drawLabeledValue(graphics,1, 96, 242, player.expPoints,
					player.totalExp);
            drawSignedNumber(graphics,1,0,180, 98,  player.level);
            drawSignedNumber(graphics,1,0,96, 266,  player.honor);
		}
		if(selectedIndex==1){
			drawSignedNumber(graphics,1,2,100,70,player.birthday[0]);
			drawSignedNumber(graphics,1,2,154,70,player.birthday[1]);
			drawSignedNumber(graphics, 1, 2, 80, 98, player.getStrength());
			drawSignedNumber(graphics, 1, 2, 80, 122, player.getAptitude());

			drawSignedNumber(graphics,1, 2, 80, 146, player.getFortune());
			drawSignedNumber(graphics, 1, 2, 80, 170, player.getAgility());
			drawSignedNumber(graphics,1, 2, 80, 194, player.getComposure());
			drawSignedNumber(graphics,1,2,80,218,player.getConstitution());
			drawSignedNumber(graphics, 1, 2, 190, 194, player.getAttackBonus());
			drawSignedNumber(graphics, 1, 2, 190, 218, player.getDefenseBonus());

		}
		if(selectedIndex==2){
			if (player.title > 0)
				graphics.drawString(GameStrings.rankNames[player.title - 1], 90, 81-GameUtil.fontHeight(),20);
			drawSignedNumber(graphics,1,0, 88, 98, player.skills[3].level);
            drawSignedNumber(graphics,1,0,88,122,player.skills[0].level);
            drawSignedNumber(graphics,1, 0, 88, 146,player.skills[2].level);
            drawSignedNumber(graphics,1,0, 88, 170,player.skills[4].level);
            drawSignedNumber(graphics, 1,0,88, 194,player.skills[1].level);
			drawSignedNumber(graphics,1,0, 88, 218,player.skills[5].level);
            drawSignedNumber(graphics, 1,0, 196, 122,player.skills[7].level);
            drawSignedNumber(graphics, 1,0, 196, 98,player.skills[6].level);
            drawSignedNumber(graphics,1, 0, 196, 146,player.skills[8].level);
            drawSignedNumber(graphics,1, 0, 196, 170,player.skills[9].level);
            drawSignedNumber(graphics, 1,0,196, 194,player.skills[10].level);
		}

		if(selectedIndex==3){
			if (player.title > 0)
				graphics.drawString(GameStrings.rankNames[player.title - 1], 90, 81-GameUtil.fontHeight(),20);
            int y = 98;
            // i = 1..5 fills the left column and i + 5 (6..10) fills the right, 24 pixels apart,
            // from y 98 to 194.
            for (int i = 1; i < 6; i++) {
                drawSignedNumber(graphics,1, 0, 88, y, player.getSkillLevel(i));
                drawSignedNumber(graphics,1, 0, 196, y, player.getSkillLevel(i + 5));
                y += 24;
            }
		}

		if(selectedIndex==4){
			if (player.title > 0)
             graphics.drawString(GameStrings.rankNames[player.title - 1], 90, 81-GameUtil.fontHeight(),20);
		}
		if(selectedIndex==5){
			if (player.title > 0)
				graphics.drawString(GameStrings.rankNames[player.title - 1],90, 81-GameUtil.fontHeight(),20);
			if (player.sect > 0)
		         graphics.drawString(GameStrings.sectNames[player.sect - 1], 64, 108-GameUtil.fontHeight(),20);
	        drawSignedNumber(graphics,1, 0, 80, 122, player.mapId);
	        if (player.guildId > 0) {
	            String nickname;
	            if ((nickname = player.getGuildName()) != null) {
	                graphics.drawString(nickname, 64, 156-GameUtil.fontHeight(),20);
	            }
	            drawSignedNumber(graphics,1, 0, 80, 170, player.guildContribution);
	        }
		}
	}
	private void drawItemGrid(Graphics graphics){

		goldPanel.setCurrent(0);
		goldPanel.draw(graphics,120,120,0);

		// selectedIndex % 10 picks a page of 18 slots in flagValues. For example, page 2 covers
		// slots 36..53, labelled 37..54. Page 9 reaches slot 179, so flagValues needs at least 180
		// entries.
		goldPanel.setCurrent(selectedIndex % 10+1);
		goldPanel.draw(graphics, 120, 120, 0);

		int col = 0;
		int row = 0;
		int x = 0;
		int y = 0;
		int iconSize = 22;
		int firstSlot=selectedIndex%10*18;
		// Six columns by three rows on a 33-pixel pitch. Only slots with a positive value get an
		// icon and number.
		for (int i = 0; i < 18; i++) {
		 x = 26 + col * 33;
		 y = 73 + row*33;
			if(flagValues[i + firstSlot] > 0){
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 0, iconSize, iconSize, x, y);
				drawSignedNumber(graphics,5,2, x+11, y+5,  i + firstSlot+1);
			}

			col++;
			if (col == 6) {
				row++;
				col = 0;
			}
		}

		 int frame = controller.frameCounter;

		// selectedIndex of 10 or more means slot selection is active, with subCursor as the slot on
		// the page. The cursor frame alternates with frameCounter parity.
		if(selectedIndex>=10){
			GameUtil.drawClippedRegion(graphics, flagImage, 0, 24+28*(frame%2), 28, 28,
					23+subCursor%6*33, 70+subCursor/6*33);
			int index=selectedIndex%10*18+subCursor;
			short itemId = flagValues[index];
			// The tooltip is rewrapped only when redrawNeeded is set. Otherwise the cached wrap is
			// reused, and it is null for an empty slot.
			if(redrawNeeded){
				if(itemId>0){
				itemTooltip = ColoredText.parseColoredText(getText(itemId), 230);
				}
				else{
					itemTooltip=null;
				}
				redrawNeeded=false;
			}
			if(itemTooltip!=null){
				graphics.setColor(0);
			    GameUtil.drawSegments(graphics, itemTooltip,5, 180+GameUtil.fontHeight()-2, 230,0xffffff);
			}
		}

	}
	private void drawTitleTimeMenu( Graphics graphics){

		drawItemGrid( graphics);


		if(menuState==1){
			drawItemGrid( graphics);
			 drawTallFrame(graphics,24, 32, 128,  150);
			 graphics.setColor(0x00ffff);
				String title = "称号设定";
				int titleWidth = GameUtil.textWidth(title);
				graphics.drawString(title, 24 + (128 - titleWidth) / 2, 38, 20);

				graphics.setColor(0xffffff);

				graphics.drawLine(28, 54, 146, 54);
				int y=60;
				drawCursor(graphics,30, y + 2 + (popupCursor - scrollOffset) * (GameUtil.fontHeight() + 2));
		// Lists hotkey slots from scrollOffset up to 9 and stops before a row would pass y 180.
		// The slot equal to the current title is drawn in cyan, and 0 shows dashes.
		for(int i=scrollOffset;i<10;i++){
			if(y+GameUtil.fontHeight()>180){
				break;
			}
			if(player.title>0&&player.titles[i]==player.title){
			graphics.setColor(0x00ffff);
			}
			else{
	         graphics.setColor(0xffffff);
			}
		 if(player.titles[i]==0){
			 graphics.drawString("------",50,y,20);
		      }
		 else{
			 graphics.drawString(GameStrings.rankNames[player.titles[i]-1],50,y,20);
		        }

		 y+=GameUtil.fontHeight()+2;

		 }
		}
		else if(menuState==2){

			 drawMenuDialog(graphics,popupCursor);

		 }
		 else if(menuState==4){
			 drawFrame(graphics,8, 38, 160, 130);
			 graphics.setColor(0xa0,0xa0,0xa0);
		 graphics.drawLine(12, 65, 162, 65);
		 graphics.setColor(0x00ffffff);
		 String title = "时间查询";
	        int titleWidth = GameUtil.textWidth(title);
	        graphics.drawString(title, (240 - titleWidth) / 2, 58-GameUtil.fontHeight(), 20);


	        graphics.drawString(clock.startYear + "年" + clock.startMonth + "月"
	                + clock.startDay + "日 " + clock.startHour + "时", 40, 82-GameUtil.fontHeight(), 20);

	        graphics.drawString(clock.endYear + "年" + clock.endMonth + "月"
	                + clock.endDay + "日 " + clock.endHour + ":" + clock.endMinute, 40, 100-GameUtil.fontHeight(), 20);


	        // Online minutes are split into hours and minutes. For example, 135 gives 2 hours 15
	        // minutes.
	        graphics.drawString("累计在线"+clock.onlineMinutes / 60 + "小时" +
	        		clock.onlineMinutes % 60 + "分钟", 40, 118-GameUtil.fontHeight(), 20);
		 }
}
	private void drawListScreen(Graphics graphics) {
	
		// index follows selectedIndex. States 1 and 2 show that entry's details.
		int index=player.getKnownSpell(selectedIndex);
		int y = 44;
		
		if(menuState==0){
			
            panelAnim.setCurrent(30);
            panelAnim.draw(graphics,120,120,0);
            GameUtil.drawClippedRegion(graphics, flagImage,33,0,20,11,
            		2,44+(selectedIndex-scrollOffset)*(GameUtil.fontHeight()+2));
			graphics.setColor(0x00ffffff);
			for(int i=scrollOffset;i<scrollOffset+8;i++){
				 if(i>=player.knownSpellCount){
					 break;
				 }
            int skillId = player.getKnownSpell(i);
            graphics.drawString(getText(skillTable[skillId][1]),58, y,
                    20);
			y+=GameUtil.fontHeight()+2;
			}

		}
		else if(menuState==1){
            panelAnim.setCurrent(32);
            panelAnim.draw(graphics,120,120,0);
			graphics.setColor(0x00ffffff);
			int i=0;
			graphics.drawString(getText(skillTable[index][1]), 120, 6, 17);

			// Column 2 is a 1-based index into bonusTimers. A value of 0 shows no count line.
			if((i=skillTable[index][2])>0){
			graphics.drawString("进行第"+bonusTimers[i-1]+"次", 10, 114, 20);
			}
			 infoText = ColoredText.parseColoredText(getText(skillTable[index][5]), 220);
	        GameUtil.drawSegments(graphics, infoText, 10, 52, 220,0x00ffffff);

			  infoText  = ColoredText.parseColoredText(getText(skillTable[index][6]), 220);
		        GameUtil.drawSegments(graphics, infoText , 10, 100, 220,0x00ffffff );

		        infoText = ColoredText.parseColoredText(getText(skillTable[index][7]), 220);
		        GameUtil.drawSegments(graphics, infoText, 10, 150, 220,0x00ffffff);

		}
		else if(menuState==2){
            panelAnim.setCurrent(31);
            panelAnim.draw(graphics,120,120,0);
			graphics.setColor(0x00ffffff);
			graphics.drawString(getText(skillTable[index][1]), 120, 6, 17);
			infoText  = ColoredText.parseColoredText(getText(skillTable[index][3]), 220);
	        GameUtil.drawSegments(graphics, infoText , 10, 52, 220,0x00ffffff);
	        GameUtil.drawWrappedText(graphics, getText(skillTable[index][4]), 74,130, 220,0x00ffffff,20);
		}

	}
	private void drawEquipList(Graphics graphics){
		int y = 70;
		graphics.setColor(0x00ffffff);
		// At most six rows from scrollOffset, bounded by menuIndexCount. itemCounts holds slot
		// indices, and a skillHotkeys value of 0 means the slot is empty; otherwise it is a
		// 1-based skillNames index.
		for(int i=scrollOffset;i<scrollOffset+6;i++){
			 if(i>=menuIndexCount){
				 break;
			 }
		 graphics.drawString(GameStrings.shortNames[itemCounts[i]], 16,
						y, 20);

		 if(player.skillHotkeys[itemCounts[i]]==0){
			 graphics.drawString("未装备", 56, y, 20);
		 }
		 else {
		 byte id=player.skillHotkeys[itemCounts[i]];
		graphics.drawString(GameStrings.skillNames[id-1], 56, y, 20);
		 drawSignedNumber(graphics,2, 1, 140, y, player.getSkillLevelOf(id));
		 }
		 y+=18;

		}
	}

	private void drawWeaponScreen(Graphics graphics) {
		if (menuState == 0) {
	            panelAnim.setCurrent(27);
	            panelAnim.draw(graphics,120,120,0);
	            panelAnim.setCurrent(28);
	            panelAnim.draw(graphics,120,120,0);
				graphics.setColor(0x00ffffff);
				graphics.drawString(player.name, 80, 24-GameUtil.fontHeight(), 20);
				drawPortrait(graphics, 12, 12);

				 if (player.title > 0)
					 graphics.drawString(GameStrings.rankNames[player.title - 1], 80, 44-GameUtil.fontHeight(),20);
					GameUtil.drawClippedRegion(graphics, flagImage,33,0,20,11,
							5+120*selectedIndex,190);

					drawEquipList(graphics);
		}
		 else if(menuState==1){
	            panelAnim.setCurrent(27);
	            panelAnim.draw(graphics,120,120,0);
				graphics.setColor(0x00ffffff);
				graphics.drawString(player.name, 80,24-GameUtil.fontHeight(), 20);
				drawPortrait(graphics, 12, 12);

				 if (player.title > 0)
					 graphics.drawString(GameStrings.rankNames[player.title - 1], 80, 44-GameUtil.fontHeight(),20);

					drawCursor(graphics,0, 70 + (selectedIndex - scrollOffset) * 18 );

					drawEquipList(graphics);

					graphics.setColor(0x00ffffff);
			graphics.drawString("请选择要装备的武功", 120, 190, 17);

		}
		else if(menuState==2){
            panelAnim.setCurrent(29);
            panelAnim.draw(graphics,120,120,0);
			graphics.setColor(0x00ffffff);
			int y=44;
			// Up to eight entries from scrollOffset, stopping at itemCount or before a row would
			// pass y 300. Each row shows level/exp.
			for (int i =scrollOffset;  i< scrollOffset + 8; i++) {
				if(i==itemCount){
					break;
				}
				if (y + GameUtil.fontHeight() + 4 > 300) {
		            break;
		        }
				graphics.drawString(GameStrings.skillNames[itemIds[i]-1], 28, y, 20);

				graphics.drawString(new StringBuffer(String.valueOf(
		        		Integer.toString(player.getSkillLevelOf(itemIds[i])))).append(
		        		"/").append(Integer.toString(player.getSkillExpOf(itemIds[i]))).toString(), 136, y,
		                20);
				y+=GameUtil.fontHeight()+4;
			}

		}

		else if (menuState == 3) {
	            panelAnim.setCurrent(27);
	            panelAnim.draw(graphics,120,120,0);
				graphics.setColor(0x00ffffff);
				graphics.drawString(player.name, 80, 24-GameUtil.fontHeight(), 20);
				drawPortrait(graphics, 12, 12);

				 if (player.title > 0)
					 graphics.drawString(GameStrings.rankNames[player.title - 1], 80,  44-GameUtil.fontHeight(),20);
					drawEquipList(graphics);

					graphics.setColor(0x00ffffff);
			graphics.drawString("请选择要装备的武功", 120, 190, 17);



			drawFrame(graphics,30, 60, 210, (GameUtil.fontHeight()+2)*3+10);

			int y=65;
			// Popup of three rows starting at firstVisibleWeapon. An id of 0 is shown as dashes.
			// The cursor row is subCursor minus firstVisibleWeapon.
			for (int i = firstVisibleWeapon; i < firstVisibleWeapon + 3
					&& i < itemCount; i++) {
				if(itemIds[i]==0){
					 graphics.drawString("------",50,y,20);
				}
				else {
				graphics.drawString(GameStrings.skillNames[itemIds[i]-1], 50,
						 y, 20);
				}
				 y+=GameUtil.fontHeight()+2;
			}

			  drawCursor(graphics,34, 65 +(subCursor - firstVisibleWeapon)*(GameUtil.fontHeight()+2));

		}

	}

	/**
	 * Checks run in priority order: input lock, then a pending delay, then the busy item list, and
	 * only then the per-mode handler. Each earlier one returns, so a later handler never sees the
	 * same tick.
	 */
	public final void update() {

        if (handleDialogInput()) {
            return;
        }

        if (activeOverlay > 0) {
            handleOverlayInput();
            return;
        }

        if (isBusy) {
            updateItemList();
            return;
        }

        switch (mode) {
            case 1: {
                handleWildInput();
                break;
            }
            case 2:{
                handleTownInput();
                break;
                }
            case 3: {
            	// Mode 3 dispatches on subState. Values without a case (0, 3 and others) do
            	// nothing this tick.
            	switch(subState){
            	case 1:{
            		 handleTopMenuInput();
            	break;}          
            	case 2:
                	handleItemMenuInput();
                	break;
            	case 4:
                	handleWgSetInput();
                	break;
            	case 5:
                	handleOrderMenu();
                	break;
            	case 6:
                	handleSubListInput();
                	break;
            	case 7:
                	messageBox.handleScreenKey();
                	break;
            	case 8:
                	handleSettingsInput();
            	break;
            	case 100:
            		handleInput();
            	break;
            	}
                break;
            }
            case 4:
                battle.update();
                break;
            case 5:
                handleInput();
                break;
            case 6:
            	 handleSectInput();
                break;
            case 7:
                moveWorldmapSelection();
                break;
            case 8:
            	  handleHallInput();
                break;
            case 9:
                handleShopInput();
                break;
        }
    }

	/**
	 * State 0 has three entries and states 1 and 2 have two, each 15 pixels apart.
	 */
	private void drawSystemMenu(Graphics graphics) {
		if(menuState==0){

		     chatPanel.setCurrent(47);
		     chatPanel.draw(graphics,120,120,0);
		     chatPanel.setCurrent(51);
		     chatPanel.draw(graphics,120,120,0);
		     drawCursor(graphics,78,138+selectedIndex*15);

		}
		else if(menuState==1){

		     chatPanel.setCurrent(48);
		     chatPanel.draw(graphics,120,120,0);
		     chatPanel.setCurrent(49);
		     chatPanel.draw(graphics,120,120,0);
		     drawCursor(graphics,90,154+selectedIndex*15);


		}
		else if(menuState==2){

		     chatPanel.setCurrent(48);
		     chatPanel.draw(graphics,120,120,0);
		     chatPanel.setCurrent(50);
		     chatPanel.draw(graphics,120,120,0);
		     drawCursor(graphics,90,164+selectedIndex*15);



		}
	}
	/**
	 * 4096 decrements and 32768 increments the selection, and 131072 or 65536 confirm. The else-if
	 * chain acts on only one key per tick. State 0 has three entries, and the back key (262144) is
	 * handled only there.
	 */
	private void handleSelectInput(){
		if(menuState==0){

				if(isKeyDown(4096)){
					if(selectedIndex>0)selectedIndex--; 
				}
				else if(isKeyDown(32768)){
					if(selectedIndex<2)selectedIndex++;
				}


				else if(isKeyDown(131072)||isKeyDown(65536)){
					if(selectedIndex==0)	restoreSceneState();
					else if(selectedIndex==1){

						menuState=1;
						selectedIndex=0;
					}
					else if(selectedIndex==2){

						menuState=2;
						selectedIndex=0;
					}

				}

				else if(isKeyDown(262144)){
					restoreSceneState();
				}
		}
		else if(menuState==1){

			if(isKeyDown(4096)){
				if(selectedIndex>0)selectedIndex--;
			}
			else if(isKeyDown(32768)){
				if(selectedIndex==0)selectedIndex++;
			}


			else if(isKeyDown(131072)||isKeyDown(65536)){
				// Two-entry confirmation: entry 0 carries out the action and entry 1 returns to
				// the scene.
				if(selectedIndex==0)	controller.resetToMenu();
				else{
				restoreSceneState();
				}
			}

		}
		else if(menuState==2){

			if(isKeyDown(4096)){
				if(selectedIndex>0)selectedIndex--;
			}
			else if(isKeyDown(32768)){
				if(selectedIndex==0)selectedIndex++;
			}


			else if(isKeyDown(131072)||isKeyDown(65536)){
				if(selectedIndex==0)	controller.stop();
				else{
				restoreSceneState();
				}
			}

		}

	}


	private void handleWildInput() {

		switch (subState) {
			case 1:
				// The wild encounter check runs only while animFrame is 0.
				if (animFrame == 0) {

					checkWildEncounter();
				}
				break;
			case 2:
				// Either key clears the overlay and leaves the screen, returning before navigation
				// can also run on the same tick.
				if (isKeyDown(262144)) {
					commandIconImage = null;

					setSceneState(0, 1, 0);
					return;
				}

				if (isKeyDown(1024)) {
					commandIconImage = null;

					setSceneState(0, 1, 0);
					return;
				}

				navigateMainMenu();
				break;

			case 3:
				handleSelectInput();
				break;

		}
	}
    private boolean hasNegativeStatus() {
        // Only the first scriptFlagCount entries of scriptFlags count. Ids 5 through 9 mark the status.
        for (int i = 0; i < scriptFlagCount; i++) {
            if (scriptFlags[i] == 5 || scriptFlags[i] == 6 || scriptFlags[i] == 7
                    || scriptFlags[i] == 8 || scriptFlags[i] == 9) {
                return true;
            }
        }
        return false;
    }
    /**
     * One roll per distinct step count: a call where lastRolledSteps already equals encounterSteps
     * returns false without rolling, so repeated calls on the same count cannot stack chances. A
     * hit resets both counters to 0.
     */
    private boolean checkRandomEvent() {

        // While any status from hasNegativeStatus is present, rolls begin only at a count of 60,
        // with a chance of 10 plus one percent per step past 60. For example, count 75 gives 25%.
        if (hasNegativeStatus()) {
            if (lastRolledSteps == encounterSteps) {
                return false;
            }
            lastRolledSteps = encounterSteps;

            if (encounterSteps < 60) {
                return false;
            }
            if (GameUtil.randomInt(100) < (10 + (encounterSteps - 60))) {
                encounterSteps = 0;
                lastRolledSteps = 0;
                return true;
            }
            return false;
        }

        // With encounterBuff 0, rolls begin at a count of 20, and the chance in percent equals the count.
        // For example, count 35 gives 35%. A hit still resets the counters when regionParams[0] is
        // not positive, but then no encounter is reported.
        if (player.encounterBuff == 0) {
            if (lastRolledSteps == encounterSteps) {
                return false;
            }
            lastRolledSteps = encounterSteps;

            if (encounterSteps < 20) {
                return false;
            }

            if (GameUtil.randomInt(100) < encounterSteps) {
                encounterSteps = 0;
                lastRolledSteps = 0;

                if (map.regionParams[0] > 0) {
                    return true;
                }
            }

        } else if (player.encounterBuff == 1) {
            if ((System.currentTimeMillis() - player.buffStartTime) > 30 * 60 * 1000) {
                player.encounterBuff = 0;
                messageBox.addSystemMessage("隐秘之烟的效果消失了");
            } else {
                if ((System.currentTimeMillis() - player.buffNoticeTime) > 300 * 1000) {
                    int leftMin = (int) ((30 * 60 * 1000 - (System
                            .currentTimeMillis() - player.buffStartTime)) / (60 * 1000));
                    messageBox.addSystemMessage("隐秘之烟的效果还有" + leftMin
                            + "分钟");
                    player.buffNoticeTime = System.currentTimeMillis();
                }
            }
        } else if (player.encounterBuff == 2) {
            if ((System.currentTimeMillis() - player.buffStartTime) > 30 * 60 * 1000) {
                player.encounterBuff = 0;
                messageBox.addSystemMessage("招摇战鼓的效果消失了");
            } else {
                if ((System.currentTimeMillis() - player.buffNoticeTime) > 300 * 1000) {
                    int leftMin = (int) ((30 * 60 * 1000 - (System
                            .currentTimeMillis() - player.buffStartTime)) / (60 * 1000));
                    messageBox.addSystemMessage("招摇战鼓的效果还有" + leftMin
                            + "分钟");
                    player.buffNoticeTime = System.currentTimeMillis();
                }
                // With encounterBuff 2, any nonzero count forces an encounter at once (region
                // permitting), instead of a random roll.
                if (encounterSteps > 0) {
                    encounterSteps = 0;
                    lastRolledSteps = encounterSteps;

                    if (map.regionParams[0] > 0) {
                        return true;
                    }
                }
        }
        }
        return false;
    }

    /**
     * Returns the first row whose column 0 equals player.currentMapId and whose inclusive box holds the
     * position: tileX in [col 1, col 3] and tileY in [col 2, col 4]. Returns -1 when no row
     * matches, so table order decides overlaps.
     */
    private int findEventIndex() {

		System.out.println(new StringBuffer(
                "CheckEvent:").append(player.currentMapId).append(" ").append(
                player.tileX).append(" ").append(player.tileY)
                .toString());
		for (int i = 0; i < eventTable.length; i++) {
			if (player.currentMapId == eventTable[i][0]
					&& player.tileX >= eventTable[i][1]
					&& player.tileY >= eventTable[i][2]
					&& player.tileX <= eventTable[i][3]
					&& player.tileY <= eventTable[i][4]) {
				return i;
			}
		}
		return -1;
	}

    /**
     * player.tileX serves as the column and player.tileY as the row. Facing (2/4/6/8) is
     * set before the walk test, so a blocked move still turns the player. The direction then goes
     * to sendGameEvent. Only successful steps bump stepCount.
     */
    private void moveLeft() {

        player.facing = 4;
        if (player.tileX > 0 && map.isWalkable(player.tileX - 1, player.tileY)) {
            player.startStep(4);
            stepCount++;

        } else {
            sendGameEvent(4);
        }

    }

    private void moveRight() {

        player.facing= 6;
        if (player.tileX < (map.mapWidth-1)
                && map.isWalkable(player.tileX + 1, player.tileY)) {
            player.startStep(6);
            stepCount++;
        } else {
            sendGameEvent(6);
        }

    }

    private void moveUp() {

        player.facing = 2;
		System.out.println(new StringBuffer("moveUp:").append(player.tileY).toString());

        if (player.tileY > 0 && map.isWalkable(player.tileX, player.tileY - 1)) {
            player.startStep(2);

            stepCount++;
        } else {
            sendGameEvent(2);
        }

    }
	private void moveDown() {

        player.facing = 8;
        if (player.tileY < (map.mapHeight-1)
                && map.isWalkable(player.tileX, player.tileY + 1)) {
            player.startStep(8);
            stepCount++;

        } else {
            sendGameEvent(8);
        }

    }

    /**
     * Looks at the tile next to the player in the current facing (2 up, 4 left, 6 right, 8 down).
     * Any other facing checks the player's own tile.
     */
    private void interactNpc() {

        int col = player.tileX;
        int row = player.tileY;

        if (player.facing == 2) {
        	--row;
        } else if (player.facing == 4) {
            --col;
        } else if (player.facing == 6) {
            ++col;
        } else if (player.facing == 8) {
            ++row;
        }
        Npc npc;
        if ((npc = findNpc(col, row)) != null) {
            System.out.println(new StringBuffer("donpc:").append(npc.id).toString());

            // Kind 1 hands the player's position and facing to the controller, then resets the
            // timer and runs the menu event. Such an npc is never turned.
            if (npc.kind == 1) {

                controller.reqMovePath(player.currentMapId, player.tileX,
                        player.tileY, player.facing, null, 0);


                player.clearSteps();
                runMenuEvent();
                return;
            }

            // The npc turns to face the player only when its event started and its mode is not 1.
            if (startNumberedEvent(npc.eventId) && npc.spriteType != 1) {
                npc.facing = GameUtil.mapDirection(player.facing);
            }
        }

    }

	private void checkWildEncounter() {
		if (this.checkRandomEvent()) {
			if (this.hasNegativeStatus()) {
				this.enterBattle(2);
				return;
			}
			this.enterBattle(1);
			return;
		}
		// Input is handled between periodic reports of the player's state
		if (this.stepCount < 8 && System.currentTimeMillis() - this.lastTickMillis <= 5000L) {
			// While stepDirection is positive, no input is handled during this tick.
			if (this.player.stepDirection > 0) {
				return;
			}
			// Each direction accepts two bits, tested through both isKeyHeld and isKeyDown. The
			// nesting means the first match wins, in the order up, left, right, down.
			if (!this.isKeyHeld(0x1000, true) && !this.isKeyDown(0x1000) && !this.isKeyHeld(0x4, true) && !this.isKeyDown(0x4)) {
				if (!this.isKeyHeld(0x2000, true) && !this.isKeyDown(0x2000) && !this.isKeyHeld(0x10, true) && !this.isKeyDown(0x10)) {
					if (!this.isKeyHeld(0x4000, true) && !this.isKeyDown(0x4000) && !this.isKeyHeld(0x40, true) && !this.isKeyDown(0x40)) {
						if (!this.isKeyHeld(0x8000, true) && !this.isKeyDown(0x8000) && !this.isKeyHeld(0x100, true) && !this.isKeyDown(0x100)) {
							if (this.isKeyDown(0x20000)) {
								this.setSceneState(0, 2, 0);
								return;
							}
							if (this.isKeyDown(0x40000)) {
								System.out.println(new StringBuffer("handleWildMove:").append(this.mode).append(",").append(this.subState)
										.toString());
								this.setSceneState(0, 3, 0);
								return;
							}
							// Confirm starts the event at the player's cell if one exists, and
							// otherwise talks to an NPC.
							if (!this.isKeyDown(0x10000) && !this.isKeyDown(0x20)) {
								if (this.isKeyDown(0x1)) {
									this.setSceneState(3, 7, 0);
									this.messageBox.loadResources();
									this.messageBox.openMainChat();
									return;
								}
								if (this.isKeyDown(0x8)) {
									this.minimapShown = !this.minimapShown;
									return;
								}
								if (this.isKeyDown(0x80)) {
									if (this.nameDisplay < 2) {
										this.nameDisplay++;
										return;
									}
									this.nameDisplay = 0;
									return;
								}
								if (this.isKeyDown(0x200)) {
									this.loadWorldmap();
									this.setSceneState(7, 0, 0);
									// The world-map cursor starts on the region whose id equals
									// the player's place id.
									this.selectedIndex = this.findMapIndex(this.player.currentMapId);
								}
								return;
							}
							int eventIndex;
							if ((eventIndex = this.findEventIndex()) >= 0) {
								this.startNumberedEvent(this.eventTable[eventIndex][5]);
								return;
							}
							this.interactNpc();
							return;
						}
						this.moveDown();
						return;
					}
					this.moveRight();
					return;
				}
				this.moveLeft();
				return;
			}
			this.moveUp();
			return;
		}
		// Reached once the 5000 ms window has passed or stepCount reaches 8. State is sent only if
		// actions were recorded, then the window restarts.
		if (this.player.stepCount > 0) {
			this.controller.reqMovePath(this.player.currentMapId, this.player.tileX, this.player.tileY, this.player.facing,
					this.player.recentSteps, this.player.stepCount);
			this.player.clearSteps();
		}

		this.stepCount = 0;
		this.lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * Only the first regionCount regions are searched, and the first match wins. Returns -1 when
	 * none matches.
	 */
	private int findMapIndex(int id) {
		for (int i = 0; i < this.regionCount; i++) {
			if (this.hitRegions[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	private void clearMapData() {
		this.hitRegions = null;
		this.goldPanel = null;
		this.backgroundImages[0] = null;
	}

	/**
	 * Neighbour links hold region ids, not indices, so they are converted with findMapIndex. A
	 * link of 0 or less means no neighbour, and the selection stays put.
	 */
	private void moveWorldmapSelection() {
		if (!this.isKeyHeld(0x1000, true) && !this.isKeyDown(0x1000)) {
			if (!this.isKeyHeld(0x2000, true) && !this.isKeyDown(0x2000)) {
				if (!this.isKeyHeld(0x4000, true) && !this.isKeyDown(0x4000)) {
					if (!this.isKeyHeld(0x8000, true) && !this.isKeyDown(0x8000)) {
						if (this.isKeyDown(0x40000)) {
							// World-map assets are dropped before the previous scene is restored.
							this.clearMapData();
							this.restoreSceneState();
						}
					} else if (this.hitRegions[this.selectedIndex].height > 0) {
						this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].height);
						System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
						return;
					}
				} else if (this.hitRegions[this.selectedIndex].entryY > 0) {
					this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].entryY);
					System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
					return;
				}
			} else if (this.hitRegions[this.selectedIndex].entryX > 0) {
				this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].entryX);
				System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
				return;
			}
		} else if (this.hitRegions[this.selectedIndex].width > 0) {
			this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].width);
			System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
			return;
		}
	}

	/**
	 * The seven entries, 0 to 6, wrap in both directions. Entry 6 also resets the cursor to 0 for
	 * the scene it opens.
	 */
	private void navigateMainMenu() {
		if(this.isKeyDown(8192)) {
			--this.selectedIndex;
			if(this.selectedIndex < 0) {
				this.selectedIndex = 6;
			}
		}
		else if(this.isKeyDown(16384)) {
			++this.selectedIndex;
			if(this.selectedIndex > 6) {
				this.selectedIndex = 0;
			}
		}
		else {
			if(!this.isKeyDown(65536)) {
				return;
			}

			if(this.selectedIndex == 0) {
				this.setSceneState(3, 7, 0);
				this.messageBox.loadResources();
				return;
			}

			if(this.selectedIndex == 1) {
				this.setSceneState(3, 1, 0);
				this.initStateMenu();
				return;
			}

			if(this.selectedIndex == 2) {
				this.startReadItems();
				return;
			}

			if(this.selectedIndex == 3) {
				this.setSceneState(3, 6, 0);
				this.initSignMenu();
				return;
			}

			if(this.selectedIndex == 4) {
				this.setSceneState(3, 4, 0);
				this.initMenu();
				return;
			}

			if(this.selectedIndex == 5) {
				this.setSceneState(3, 5, 0);
				this.initOrderMenu();
				return;
			}

			if(this.selectedIndex != 6) {
				return;
			}

			this.setSceneState(3, 8, 0);
			this.selectedIndex = 0;
		}
	}

	private void handleTownInput() {
		switch (this.subState) {
		case 1:
			// No input is taken while animFrame is nonzero.
			if (this.animFrame != 0) {
				return;
			}
			if (this.isKeyDown(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(16384)) {
				// cellIndex stays within the 7 columns of cityMap, and moves right only onto a
				// cell greater than 0. cityRow selects one of the 5 rows.
				if (this.cellIndex < 6 && this.cityMap[this.cityRow][this.cellIndex + 1] > 0) {
					++this.cellIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x1000)) {
				this.cellIndex = 0;
				if (this.cityRow > 0) {
					--this.cityRow;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x8000)) {
				this.cellIndex = 0;
				if (this.cityRow < 4) {
					++this.cityRow;
					return;
				}
				break;
			}
			// Confirming on the last row (cityRow 4) goes to scene 0/2 instead of 0/3.
			if (this.isKeyDown(0x10000)) {
				if (this.cityRow < 4) {
					this.setSceneState(0, 3, 0);
					return;
				}
				this.setSceneState(0, 2, 0);
				return;
			}
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 2, 0);
				return;
			}
			if (this.isKeyDown(0x20000)) {
				this.setSceneState(0, 4, 0);
				return;
			}
			if (this.isKeyDown(1)) {
				this.setSceneState(3, 7, 0);
				this.messageBox.loadResources();
				this.messageBox.openMainChat();
				return;
			}
			break;
		case 2: {
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.isKeyDown(0x10000) && !this.isKeyDown(0x20000)) {
				break;
			}
			int mapId;
			int startX;
			int startY;
			int direction;
			// Places 101 and 102 have their own entry map, position and direction. Any other place
			// id enters map 10.
			if (this.player.currentMapId == 101) {
				mapId = 1;
				startX = 14;
				startY = 7;
				direction = 8;
			} else if (this.player.currentMapId == 102) {
				mapId = 18;
				startX = 27;
				startY = 18;
				direction = 4;
			} else {
				mapId = 10;
				startX = 14;
				startY = 26;
				direction = 2;
			}
			this.changeScene(mapId, startX, startY, direction);
			return;
		}
		case 3:
			if (this.isKeyDown(0x10000)) {
				// Rows of placeMenus are indexed by activeGroup - 1, so activeGroup must be at least
				// 1 here. Cells 0 to 7 form two rows of four: left and right step by 1, up and
				// down step by 4. A zero cell blocks movement.
				this.currentPlace = this.placeMenus[this.activeGroup - 1][this.selectedIndex];
				switch (this.placeMenus[this.activeGroup - 1][this.selectedIndex]) {
				case 1:
					this.setSceneState(0, 1, 0);
					return;
				case 59:
					// Place 59 needs a nonzero guildId. Otherwise only a message is shown and
					// nothing is sent.
					if (this.player.guildId == 0) {
						this.setMessageText("\u4f60\u8fd8\u672a\u52a0\u5165\u4efb\u4f55\u5e2e\u6d3e");
						return;
					}
					this.controller.reqEnterBangpai();
					return;
				default:
					// The event file is numbered from the place id. For example, currentMapId 101 loads
					// "cevt1.dat".
					this.startEventFile(new StringBuffer("cevt").append(Integer.toString(this.player.currentMapId - 100)).append(".dat").toString());
					return;
				}
			}
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.isKeyDown(0x1000)) {
				if (this.selectedIndex > 0 && this.placeMenus[this.activeGroup - 1][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x8000)) {
				if (this.selectedIndex < 7 && this.placeMenus[this.activeGroup - 1][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x2000)) {
				if (this.selectedIndex > 3 && this.placeMenus[this.activeGroup - 1][this.selectedIndex - 4] != 0) {
					this.selectedIndex -= 4;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x4000) && this.selectedIndex < 4 && this.placeMenus[this.activeGroup - 1][this.selectedIndex + 4] != 0) {
				this.selectedIndex += 4;
				return;
			}
			break;
		case 4: {
			if(this.isKeyDown(0x400) || this.isKeyDown(0x40000)) {
				this.setSceneState(2, 1, 0);
				this.commandIconImage = null;
				return;
			}

			this.navigateMainMenu();
			return;
		}
		case 31: {
			if(this.isKeyDown(0x10000)) {
				// missionTable row 0 is never used here; entries 0 to 4 map to rows 1 to 5.
				this.startNumberedEvent(this.missionTable[this.selectedIndex + 1][1]);
				return;
			}

			if(this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}

			if(this.isKeyDown(0x1000)) {
				--this.selectedIndex;
				if(this.selectedIndex >= 0) {
					return;
				}

				this.selectedIndex = 4;
				return;
			}

			if(!this.isKeyDown(0x8000)) {
				return;
			}

			++this.selectedIndex;
			if(this.selectedIndex <= 4) {
				return;
			}

			this.selectedIndex = 0;
			return;
		}
		default:
			break;
		}
	}

	private void handleSectInput() {
		switch (this.subState) {
		case 1:
			if (this.animFrame != 0) {
				return;
			}
			if (this.isKeyDown(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(16384)) {
				if (this.cellIndex < 4) {
					++this.cellIndex;
					return;
				}
				break;
			}
			// Up and down are swallowed here without any action.
			if (!this.isKeyDown(4096) && !this.isKeyDown(0x8000)) {
				if (this.isKeyDown(0x10000)) {
					this.setSceneState(0, 3, 0);
					return;
				}
				if (this.isKeyDown(0x40000)) {
					this.setSceneState(0, 2, 0);
					return;
				}
				if (this.isKeyDown(0x20000)) {
					this.setSceneState(0, 4, 0);
					return;
				}
				if (this.isKeyDown(1)) {
					this.setSceneState(3, 7, 0);
					this.messageBox.loadResources();
					this.messageBox.openMainChat();
					return;
				}
			}
			break;
		case 2:
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.isKeyDown(0x10000) && !this.isKeyDown(0x20000)) {
				break;
			}
			this.leaveSect();
			return;
		case 3: {
			// The row is derived from the player's place id. For example, currentMapId 112 with
			// cellIndex 2 gives row 7 and activeGroup 8. This runs on every call before any key
			// test, so activeGroup and currentPlace are refreshed even when no key is pressed.
			int row = this.cellIndex + (this.player.currentMapId - 111) * 5;
			this.activeGroup = row + 1;
			this.currentPlace = this.placeMenus[row][this.selectedIndex];
			if (this.isKeyDown(0x10000)) {
				if (this.placeMenus[row][this.selectedIndex] == 2) {
					this.setSceneState(0, 1, 0);
				} else {
					// The event file is numbered from the place id. For example, currentMapId 111 loads
					// "mevt1.dat".
					this.startEventFile(new StringBuffer("mevt").append(Integer.toString(this.player.currentMapId - 110)).append(".dat").toString());
				}
				return;
			}
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.isKeyDown(4096)) {
				if (this.selectedIndex > 0 && this.placeMenus[row][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x8000)) {
				if (this.selectedIndex < 7 && this.placeMenus[row][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x2000)) {
				if (this.selectedIndex > 3 && this.placeMenus[row][this.selectedIndex - 4] != 0) {
					this.selectedIndex -= 4;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x4000) && this.selectedIndex < 4 && this.placeMenus[row][this.selectedIndex + 4] != 0) {
				this.selectedIndex += 4;
				return;
			}
			break;
		}
		case 4:
			if (!this.isKeyDown(0x400) && !this.isKeyDown(0x40000)) {
				this.navigateMainMenu();
				break;
			}
			this.setSceneState(6, 1, 0);
			this.commandIconImage = null;
			return;
		default:
			break;
		}
	}

	private void openMainMenu() {
		this.panelAnim = new Animation();
		this.panelAnim.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
	}

	/**
	 * Each open reloads the menu animation and resets the cursor. The type is kept in action, and
	 * subState 6 routes input to handleStateInput.
	 */
	private void openItemMenu(int type) {
		this.panelAnim = new Animation();
		this.panelAnim.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.action = (byte) type;
		this.subState = 6;
	}


	/**
	 * subState 7 routes input to handleStoreMenuInput through handleHallInput.
	 */
	public final void openStoreMenu(int type) {
		this.panelAnim = new Animation();
		this.panelAnim.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.action = (byte) type;
		this.subState = 7;
	}

	private void handleHallInput() {
		switch (this.subState) {
		case 1:
			if (this.isKeyDown(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(16384)) {
				if (this.cellIndex < 4) {
					++this.cellIndex;
					return;
				}
				break;
			}
			if (!this.isKeyDown(4096) && !this.isKeyDown(0x8000)) {
				if (this.isKeyDown(0x10000)) {
					this.setSceneState(0, 3, 0);
					return;
				}
				if (this.isKeyDown(0x40000)) {
					this.setSceneState(0, 2, 0);
					return;
				}
				if (this.isKeyDown(0x20000)) {
					this.setSceneState(0, 4, 0);
					return;
				}
				if (this.isKeyDown(1)) {
					this.setSceneState(3, 7, 0);
					this.messageBox.loadResources();
					this.messageBox.openMainChat();
					return;
				}
			}
			break;
		case 2:
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.isKeyDown(0x10000) && !this.isKeyDown(0x20000)) {
				break;
			}
			this.leaveHall();
			return;
		case 3: {
			// This grid has cells 0 to 4 in rows of three: up and down step by 3.
			int cell = this.cellIndex;
			if (this.isKeyDown(0x10000)) {
				this.activeGroup = cell + 1;
				this.currentPlace = this.placeMenus[cell][this.selectedIndex];
				if (this.placeMenus[cell][this.selectedIndex] == 1) {
					this.setSceneState(0, 1, 0);
				} else if (this.placeMenus[cell][this.selectedIndex] == 2) {
					System.out.println("pevtstart");
					this.runEventWithArg(1);
				} else if (this.placeMenus[cell][this.selectedIndex] == 3) {
					this.openItemMenu(1);
				} else if (this.placeMenus[cell][this.selectedIndex] == 4) {
					this.openItemMenu(0);
				} else if (this.placeMenus[cell][this.selectedIndex] == 5) {
					// subState 5 routes later input to handlePanelInput through case 5 below.
					this.subState = 5;
					this.openMainMenu();
				} else if (this.placeMenus[cell][this.selectedIndex] == 19) {
					this.setSceneState(0, 2, 0);
				} else {
					this.startEventFile("bevt.dat");
				}
				return;
			}
			if (this.isKeyDown(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.isKeyDown(0x1000)) {
				if (this.selectedIndex > 0 && this.placeMenus[cell][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x8000)) {
				if (this.selectedIndex < 4 && this.placeMenus[cell][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.isKeyDown(0x2000)) {
				if (this.selectedIndex > 2 && this.placeMenus[cell][this.selectedIndex - 3] != 0) {
					this.selectedIndex -= 3;
					return;
				}
				break;
			}
			if (this.isKeyDown(16384) && this.selectedIndex < 2 && this.placeMenus[cell][this.selectedIndex + 3] != 0) {
				this.selectedIndex += 3;
				return;
			}
			break;
		}
		case 4:
			if (!this.isKeyDown(0x400) && !this.isKeyDown(0x40000)) {
				if (this.isKeyDown(8192)) {
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 6;
						return;
					}
					break;
				}
				if (this.isKeyDown(16384)) {
					++this.selectedIndex;
					if (this.selectedIndex > 6) {
						this.selectedIndex = 0;
						return;
					}
					break;
				}
				if (this.isKeyDown(65536)) {
					if (this.selectedIndex == 0) {
						this.setSceneState(3, 7, 0);
						this.messageBox.loadResources();
						return;
					}
					if (this.selectedIndex == 1) {
						this.setSceneState(3, 1, 0);
						this.initStateMenu();
						return;
					}
					if (this.selectedIndex == 2) {
						this.startReadItems();
						return;
					}
					if (this.selectedIndex == 3) {
						this.setSceneState(3, 6, 0);
						this.initSignMenu();
						return;
					}
					if (this.selectedIndex == 4) {
						this.setSceneState(3, 4, 0);
						this.initMenu();
						return;
					}
					if (this.selectedIndex == 5) {
						this.setSceneState(3, 5, 0);
						this.initOrderMenu();
					}
				}
				break;
			}
			// Backing out returns to scene 8, whereas handleTownInput returns to 2 and
			// handleSectInput returns to 6.
			this.setSceneState(8, 1, 0);
			this.commandIconImage = null;
			return;
		case 5: {
			this.handlePanelInput();
			return;
		}
		case 6: {
			this.handleStateInput();
			return;
		}
		case 7: {
			this.handleStoreMenuInput();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Edits this.inputAmount one decimal digit at a time. The cursor is the digit position, from 0 to max
	 * - 1, and step is GameUtil.powerOfTen(cursor). Moving up past a 9 subtracts 9 * step, so the
	 * digit wraps to 0. Moving down from 0 adds 9 * step. Any change that would leave inputAmount above
	 * this.count is dropped, so count is the ceiling. Returns the new cursor; inputAmount is changed in
	 * place.
	 */
	public final int adjustCursorAndAmount(int max, int cursor) {
		if (this.isKeyDown(8192)) {
			if (cursor < max - 1) {
				++cursor;
			}
		} else if (this.isKeyDown(16384)) {
			if (cursor > 0) {
				--cursor;
			}
		} else if (this.isKeyDown(4096)) {
			int step = GameUtil.powerOfTen(cursor);
			if (GameUtil.digitAt(this.inputAmount, cursor) < 9) {
				if (this.inputAmount + step <= this.count) {
					this.inputAmount += step;
				}
			} else if (this.inputAmount - 9 * step <= this.count) {
				this.inputAmount -= 9 * step;
			}
		} else if (this.isKeyDown(32768)) {
			int step = GameUtil.powerOfTen(cursor);
			if (GameUtil.digitAt(this.inputAmount, cursor) > 0) {
				if (this.inputAmount - step <= this.count) {
					this.inputAmount -= step;
				}
			} else if (this.inputAmount + 9 * step <= this.count) {
				this.inputAmount += 9 * step;
			}
		}

		return cursor;
	}

	/**
	 * Actions 1 and 2 use a single amount screen. Every other action walks menuState 0 (three
	 * entries), then 1 (four entries), then 2 (text input), then 3 (amount), then 4 (yes/no
	 * confirm) before money is sent.
	 */
	private void handleBankInput() {
		if (this.action != 1 && this.action != 2) {
			if (this.menuState == 0) {
				if (this.isKeyDown(4096)) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
						return;
					}
				} else if (this.isKeyDown(32768)) {
					if (this.selectedIndex < 2) {
						++this.selectedIndex;
						return;
					}
				} else {
					if (this.isKeyDown(262144)) {
						this.releaseBank();
						this.restoreSceneState();
						return;
					}
					if (this.isKeyDown(65536) || this.isKeyDown(131072)) {
						if (this.selectedIndex == 0) {
							this.menuState = 1;
							return;
						}
						if (this.selectedIndex == 1) {
							// The sum entered in menuState 3 is capped at the player's current
							// money.
							this.count = this.player.money;
							this.menuState = 3;
							this.selectedIndex = 0;
							return;
						}
						this.releaseBank();
						this.restoreSceneState();
						return;
					}
				}
			} else if (this.menuState == 1) {
				if (this.isKeyDown(4096)) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
						return;
					}
				} else if (this.isKeyDown(32768)) {
					if (this.selectedIndex < 3) {
						++this.selectedIndex;
						return;
					}
				} else {
					if (this.isKeyDown(262144)) {
						this.menuState = 0;
						this.selectedIndex = 0;
						return;
					}
					if (this.isKeyDown(65536) || this.isKeyDown(131072)) {
						if (this.selectedIndex == 0) {
							this.messageBox.loadResources();
							this.messageBox.openFriendPicker();
							this.menuState = 2;
							return;
						}
						if (this.selectedIndex == 1) {
							this.showDialog(30, null, null);
							return;
						}
						if (this.selectedIndex == 2) {
							this.showDialog(31, null, null);
							return;
						}
						this.menuState = 0;
						this.selectedIndex = 0;
						return;
					}
				}
			} else {
				if (this.menuState == 2) {
					this.messageBox.handleScreenKey();
					return;
				}
				if (this.menuState == 3) {
					this.selectedIndex = this.adjustCursorAndAmount(8, this.selectedIndex);
					if (this.isKeyDown(0x40000)) {
						this.menuState = 0;
						return;
					}
					if (this.isKeyDown(0x10000) || this.isKeyDown(0x20000)) {
						// A transfer needs a positive sum and either a nonzero amount or a
						// non-null bgName. Otherwise it falls back to the top menu.
						if (this.inputAmount > 0 && (this.amount > 0 || this.bgName != null)) {
							this.menuState = 4;
							// The sum is captured when entering the confirm step, so the value
							// sent is the one shown for confirmation.
							this.costValue = this.inputAmount;
						} else {
							this.menuState = 0;
						}
						this.selectedIndex = 0;
						return;
					}
				} else if (this.menuState == 4) {
					if (this.isKeyDown(0x40000)) {
						this.menuState = 0;
						return;
					}
					if (this.isKeyDown(4096)) {
						this.selectedIndex = 0;
						return;
					}
					if (this.isKeyDown(0x8000)) {
						this.selectedIndex = 1;
						return;
					}
					if (this.isKeyDown(65536) || this.isKeyDown(131072)) {
						if (this.selectedIndex == 0) {
							this.controller.reqRemitMoney(this.amount, this.bgName, this.costValue);
							this.releaseBank();
							this.restoreSceneState();
							return;
						}
						this.menuState = 0;
					}
				}
			}
		} else {
			if (this.menuState == 0) {
				this.selectedIndex = this.adjustCursorAndAmount(8, this.selectedIndex);
			}

			// menuState 1 is reached only after a completed deposit or withdrawal. It closes the
			// bank on the next call, before any key is looked at.
			if (this.menuState == 1) {
				this.releaseBank();
				this.restoreSceneState();
			}

			if (this.isKeyDown(262144)) {
				if (this.menuState == 0) {
					this.releaseBank();
					this.restoreSceneState();
					return;
				}
			} else if ((this.isKeyDown(65536) || this.isKeyDown(131072)) && this.menuState == 0) {
				// The server is told first, then the local balance is updated. Action 2 withdraws
				// with changeMoney mode 1; any other action here deposits with mode 0.
				this.controller.reqChangeBank(this.action, this.inputAmount);
				if (this.action == 2) {
					this.player.changeMoney(1, this.inputAmount);
					this.menuState = 1;
					this.setMessageText(new StringBuffer("取出金钱").append(this.inputAmount).toString());
					return;
				}

				this.player.changeMoney(0, this.inputAmount);
				this.menuState = 1;
				this.setMessageText(new StringBuffer("存入金钱").append(this.inputAmount).toString());
				return;
			}
		}
	}

	/**
	 * After removal, subCursor is clamped to the last stored entry. It becomes -1 when nothing is
	 * left stored.
	 */
	private void withdrawItem(int slot, int count) {
		this.controller.reqStorage(this.pickedSlot, this.pickedAmount);
		this.player.takeFromStorage(slot, count);
		this.menuState = 0;
		this.setMessageText("物品已取出");
		if(this.subCursor >= this.player.storedCount) {
			this.subCursor = this.player.storedCount - 1;
		}

		this.redrawNeeded = true;
	}

	private void depositItem(int slot, int amount) {
		ItemRecord item = this.getItemInfo(this.player.getBagItemId(slot));
		int fee = this.calcDeliveryFee(item, amount);
		// The delivery fee is checked before anything is sent or removed. If it cannot be paid,
		// nothing changes except the message.
		if(this.player.money >= fee) {
			int itemId = this.player.getBagItemId(slot);
			int count = amount;
			// Non-stackable items are always deposited as the whole stack, whatever amount was
			// requested.
			if(!ItemRecord.isStackable(item)) {
				count = this.player.getBagItemAmount(slot);
			}

			// Affixes are read before reduceItemCount, because the slot may be emptied by the
			// reduction and could no longer report them.
			int affixType = this.player.getBagAffixType(slot, 0);
			int affixType2 = this.player.getBagAffixType(slot, 1);
			int affixValue = this.player.getBagAffixValue(slot, 0);
			int affixValue2 = this.player.getBagAffixValue(slot, 1);
			this.controller.reqItemOperation(5, slot, count);
			this.player.reduceItemCount(slot, count);
			this.menuState = 0;
			// The fee is charged with changeMoney mode 0, the same mode used for a money deposit.
			this.player.changeMoney(0, fee);
			this.setMessageText("物品已存入");
			this.player.addToStorage(itemId, count, affixType, affixValue, affixType2, affixValue2);
			this.redrawNeeded = true;
			if(this.subCursor >= this.player.countItemsByType(this.selectedIndex % 10)) {
				this.subCursor = this.player.countItemsByType(this.selectedIndex % 10) - 1;
			}

			// When the category is emptied, subCursor is -1. Subtracting 10 keeps selectedIndex %
			// 10 the same.
			if(this.subCursor == -1) {
				this.selectedIndex -= 10;
			}
		}
		else {
			this.menuState = 0;
			this.setMessageText("金钱不够存此物品");
		}
	}

	/**
	 * Items are laid out six per row, and 18 are visible from scrollOffset. scrollOffset always
	 * moves by a whole row of 6.
	 */
	private void handleRepairMenu() {
		if (this.menuState == 0) {
			if (this.isKeyDown(4096)) {
				// Indices 0 to 5 are the top row and cannot move up.
				if (this.selectedIndex <= 5) {
					return;
				}

				this.selectedIndex -= 6;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset -= 6;
				}

				this.redrawNeeded = true;
			} else if (this.isKeyDown(16384)) {
				if (this.selectedIndex >= this.itemCount - 1) {
					return;
				}

				this.selectedIndex += 1;
				if (this.selectedIndex > this.scrollOffset + 17) {
					this.scrollOffset += 6;
				}

				this.redrawNeeded = true;
			} else if (this.isKeyDown(32768)) {
				if (this.selectedIndex >= this.itemCount - 6) {
					return;
				}

				this.selectedIndex += 6;
				if (this.selectedIndex > this.scrollOffset + 17) {
					this.scrollOffset += 6;
				}

				this.redrawNeeded = true;
			} else if (this.isKeyDown(8192)) {
				if (this.selectedIndex <= 0) {
					return;
				}

				this.selectedIndex -= 1;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset -= 6;
				}

				this.redrawNeeded = true;
			} else if (this.isKeyDown(262144)) {
				this.releaseItemMenu();
				this.restoreSceneState();
			} else if ((this.isKeyDown(65536) || this.isKeyDown(131072)) && this.selectedIndex >= 0) {
				// itemIds holds bag slots, so the item id is looked up through the player's bag.
				ItemRecord item = this.getItemInfo(this.player.getBagItemId(this.itemIds[this.selectedIndex]));
				if (!ItemTable.isRepairable(item)) {
					this.setMessageText("此物品不可修理");
				} else if (item.maxCount == this.player.getBagItemAmount(this.itemIds[this.selectedIndex])) {
					this.setMessageText("此物品不需修理");
				} else {
					// Repair cost is half the item's value, scaled by the missing share of
					// durability, with integer division at each step. For example, with
					// maxCount 100, current amount 40 and value 200: 60 * 200 * 5 = 60000, then
					// / 100 = 600, then / 10 = 60.
					this.amount = (item.maxCount - this.player.getBagItemAmount(this.itemIds[this.selectedIndex])) * item.value * 5 / item.maxCount / 10;
					if (this.amount > this.player.money) {
						this.setMessageText("金钱不足!");
					} else {
						this.showTwoLineMessage(new StringBuffer("修理需要").append(this.amount).toString(), "是", "否");
					}
				}
			}
		}
	}

    private void handleBankMenu() {
        if (menuState == 0) {
            if (handleItemSelect()) {
                // canStore false means back was pressed on the tab row, so the deposit menu
                // closes.
                if (!canStore) {
                    releaseItemAndBankMenus();
                    restoreSceneState();
                    return;
                }
                // The fifth tab can be browsed, but its items are never deposited.
                if ((selectedIndex % 10) == 4) {
                    return;
                }
                ItemRecord item;
                if (!ItemTable.isBankable(item = getItemInfo(player.getItemIdAt(selectedIndex % 10, subCursor)))) {
                    setMessageText("此物品不能存银行!");
                    return;
                }
                if (!player.canStoreItem(item)) {
                    setMessageText("银行空间已满!");
                    return;
                }
                // Categories below 12 move one at a time and are refused while bound. Categories
                // 12..15 ask for an amount when stacked. The rest move one at a time.
                if (item.category < 12) {
                    if (!player.isItemBound(selectedIndex % 10, subCursor)) {
                        menuState = 1;
                        choiceIndex = 0;
                        pickedAmount = 1;
                        pickedSlot = player.findBagIndex(selectedIndex % 10, subCursor);
                        return;
                    } else {
                        setMessageText("装备中");
                        return;
                    }
                } else if (item.category < 16) {
                    if (player.getItemAmount(selectedIndex % 10, subCursor) > 1) {
                        // stacked item: ask how many to deposit
                        menuState = 3;
                        choiceIndex = 0;
                        pickedAmount = player.getItemAmount(selectedIndex % 10, subCursor);
                        pickedSlot = player.findBagIndex(selectedIndex % 10, subCursor);
                        count = player.getStorageRoom(item);
                        // The prompt's upper limit is the smaller of the stack and the bank room
                        // left for this item. For example, 7 owned with room for 5 gives 5.
                        if (count > pickedAmount) {
                            count = pickedAmount;
                        }
                        popupCursor = 0;
                        inputAmount = 0;
                        return;
                    } else {
                        menuState = 1;
                        choiceIndex = 0;
                        pickedAmount = 1;
                        pickedSlot = player.findBagIndex(selectedIndex % 10, subCursor);
                        return;
                    }
                } else {
                    menuState = 1;
                    choiceIndex = 0;
                    pickedAmount = 1;
                    pickedSlot = player.findBagIndex(selectedIndex % 10, subCursor);
                    return;
                }
            }
        } else if (menuState == 1) {
            // choiceIndex is this dialog's yes/no cursor: 0 deposits and 1 returns to the list. The
            // two row keys set it directly.
            if (isKeyDown(65536) || isKeyDown(131072)) {
                if (choiceIndex == 0) {
                    depositItem(pickedSlot, pickedAmount);
                    return;
                } else if (choiceIndex == 1) {
                    menuState = 0;
                    return;
                }
            } else if (isKeyDown(4096)) {
                choiceIndex = 0;
                return;
            } else if (isKeyDown(32768)) {
                choiceIndex = 1;
                return;
            }
        } else if (menuState == 3) {
            if (isKeyDown(262144)) {
                menuState = 0;
            } else if (isKeyDown(65536) || isKeyDown(131072)) {
                // A zero amount closes the prompt without depositing.
                if (inputAmount == 0) {
                    menuState = 0;
                } else {
                    depositItem(pickedSlot, inputAmount);
                }
            }
            // This runs on every pass in state 3, including the pass that just left the state
            // through back or confirm.
            popupCursor = adjustCursorAndAmount(2, popupCursor);
        }
    }

    /**
     * Images held for other screens are dropped. The menu animation loads only once and is kept
     * until closeItemMenu.
     */
    public final void enterItemMenu() {
        bgTileImage = null;
        barImage = null;
        commandIconImage = null;
        if (itemMenu == null) {
            itemMenu = new Animation();
            itemMenu.loadImage("itemmenu", "itemmenu");
        }
        selectedIndex = 0;
        menuState = 0;
        scrollOffset = 0;
        subCursor = 0;
    }

    public final void closeItemMenu() {
        // Clearing this makes the next enterItemMenu load the image again.
        itemMenu = null;
    }

    public final void refreshSelection() {
        if (menuState == 0) {
            if (handleItemSelect()) {
                // canStore false means back was pressed on the tab row, so the view returns to the
                // offers.
                if (!canStore) {
                    closeItemMenu();
                    tradeSession.backToOffers();
                    return;
                }
                ItemRecord item;
                if (!ItemTable.isTradable(item = getItemInfo(player.getItemIdAt(selectedIndex % 10, subCursor)))) {
                    setMessageText("此物品不能交易!");
                    return;
                }
                // Type 1 items are offered whole unless bound. Items that isStackable rejects are
                // offered whole. The rest go through an amount prompt.
                if (1 == player.getItemType(selectedIndex % 10, subCursor)) {
                    if (!player.isItemBound(selectedIndex % 10, subCursor)) {
                        int index = player.findBagIndex(selectedIndex % 10, subCursor);
                        tradeSession.setOffer(index, player.getItemAmount(selectedIndex % 10, subCursor));
                        tradeSession.backToOffers();
                        return;
                    } else {
                        setMessageText("此物品不能交易!");
                        return;
                    }
                } else if (!ItemRecord.isStackable(item)) {
                    int index = player.findBagIndex(selectedIndex % 10, subCursor);
                    tradeSession.setOffer(index, player.getItemAmount(selectedIndex % 10, subCursor));
                    tradeSession.backToOffers();
                    return;
                } else {
                    // amount still available = amount owned minus amount already offered
                    menuState = 1;
                    choiceIndex = 0;
                    // A negative index means the item is not offered yet, so nothing is
                    // subtracted. With 10 owned and 4 already offered, the prompt allows up to 6.
                    int idx = tradeSession.indexOfItem(player.findBagIndex(selectedIndex % 10, subCursor));
                    pickedAmount = player.getItemAmount(selectedIndex % 10, subCursor);
                    if (idx >= 0) {
                        pickedAmount -= tradeSession.getOfferCount(idx);
                    }
                    pickedSlot = player.findBagIndex(selectedIndex % 10, subCursor);
                    count = pickedAmount;
                    popupCursor = 0;
                    inputAmount = 0;
                    return;
                }
            }
        } else if (menuState == 1) {
            if (isKeyDown(262144)) {
                menuState = 0;
            } else if (isKeyDown(65536) || isKeyDown(131072)) {
                tradeSession.addOffer(pickedSlot, inputAmount);
                tradeSession.backToOffers();
            }
            popupCursor = adjustCursorAndAmount(2, popupCursor);
        }
    }

    private boolean handleListScroll(int count, int visibleRows) {
        if (isKeyDown(8192)) {
            if (subCursor > 0) {
                redrawNeeded = true;
                subCursor--;
                if (scrollOffset > subCursor) {
                    scrollOffset -= 6;
                }
            }
            // Each direction key is consumed even when the cursor cannot move, so the caller
            // returns without checking other keys.
            return true;
        }
        if (isKeyDown(16384)) {
            if (subCursor < count - 1) {
                redrawNeeded = true;
                subCursor++;
                // visibleRows is a cell count. With 18 cells (three rows of six) and scrollOffset
                // 0, moving to cell 18 shifts the view by one row, to cells 6..23.
                if (scrollOffset + visibleRows - 1 < subCursor) {
                    scrollOffset += 6;
                }
            }
            return true;
        }
        if (isKeyDown(4096)) {
            // Moves up a row only when one exists above, that is from cell 6 on.
            if (subCursor > 5) {
                redrawNeeded = true;
                subCursor -= 6;
                if (scrollOffset > subCursor) {
                    scrollOffset -= 6;
                }
            }
            return true;
        }
        if (isKeyDown(32768)) {
            // Moves down a row only when the cell six further is inside count. For example, with
            // count 14, cell 7 moves to 13 but cell 8 stays.
            if (subCursor < count - 6) {
                redrawNeeded = true;
                subCursor += 6;
                if (scrollOffset + visibleRows - 1 < subCursor) {
                    scrollOffset += 6;
                }
            }
            return true;
        }
        return false;
    }

    private void handleItemKeys() {
        // Only state 0 scrolls the withdraw list. In the other states these keys fall through to
        // the yes/no and amount handling.
        if (menuState == 0 && handleListScroll(player.storedCount, 18)) {
            return;
        }
        if (menuState == 3) {
            // Here the amount adjustment runs before the key checks, whereas the bank menu runs it
            // after them.
            popupCursor = adjustCursorAndAmount(2, popupCursor);
        }
        if (isKeyDown(262144)) {
            if (menuState == 0) {
                if (menuState == 0) {
                    releaseGoldAndBankMenus();
                    restoreSceneState();
                    return;
                }
            } else if (menuState == 3) {
                menuState = 0;
                return;
            }
        } else if (isKeyDown(4096)) {
            if (menuState == 1) {
                choiceIndex = 0;
                return;
            }
        } else if (isKeyDown(32768)) {
            if (menuState == 1) {
                choiceIndex = 1;
                return;
            }
        } else if (isKeyDown(65536) || isKeyDown(131072)) {
            if (menuState == 0) {
                if (subCursor != -1 && subCursor < player.storedCount) {
                    ItemRecord item = getItemInfo(player.getStoredItemId(subCursor));
                    // The bag-full check comes first, so nothing is withdrawn or prompted while
                    // the bag is full.
                    if (player.isBagFull()) {
                        setMessageText("背包已经满了!");
                        return;
                    }
                    // Items that isStackable rejects are withdrawn whole after a yes/no. The rest
                    // ask for an amount only when more than one is stored.
                    if (!ItemRecord.isStackable(item)) {
                        menuState = 1;
                        choiceIndex = 0;
                        pickedAmount = player.getStoredAmount(subCursor);
                        pickedSlot = subCursor;
                        return;
                    }
                    pickedAmount = player.getStoredAmount(subCursor);
                    pickedSlot = subCursor;
                    if (pickedAmount == 1) {
                        menuState = 1;
                        choiceIndex = 0;
                        return;
                    } else {
                        menuState = 3;
                        choiceIndex = 0;
                        count = pickedAmount;
                        popupCursor = 0;
                        inputAmount = 0;
                        return;
                    }
                } else {
                    return;
                }
            } else if (menuState == 1) {
                if (choiceIndex == 0) {
                    withdrawItem(pickedSlot, pickedAmount);
                    return;
                } else if (choiceIndex == 1) {
                    menuState = 0;
                    return;
                }
            } else if (menuState == 3) {
                // A zero amount closes the prompt without withdrawing.
                if (inputAmount == 0) {
                    menuState = 0;
                    return;
                } else {
                    pickedAmount = inputAmount;
                    withdrawItem(pickedSlot, pickedAmount);
                }
            }
        }
    }

    private void handleTopMenuInput() {
        if (isKeyDown(8192)) {
            // Six entries that wrap within 0..5.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 5;
                return;
            }
        } else if (isKeyDown(16384)) {
            selectedIndex++;
            if (selectedIndex > 5) {
                selectedIndex = 0;
                return;
            }
        } else if (isKeyDown(65536) || isKeyDown(131072)) {
            // confirm keys do nothing in this menu
        } else if (isKeyDown(262144)) {
            releaseStateMenu();
            restoreSceneState();
        }
    }

    public final int getCurOrder() {
        System.out.println("getCurOder:" + amount);
        return amount;
    }

    private void drawSettingsMenu(Graphics graphics) {
        drawFrame(graphics, 40, 60, 160, 130);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(44, 84, 192, 84);
        graphics.setColor(0xffffff);
        String title = "系统设定";
        // The title is centred on a 240-pixel width. Each string is drawn at its row line minus
        // the font height, so y1, y2 and y3 are row bottoms spaced fontHeight + 2 apart.
        graphics.drawString(title,
                            (240 - GameUtil.textWidth(title)) / 2, 84 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("继续游戏", 72, 102 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        String tradeText;
        // The 交易请求 row shows player.autoBattle and the 切磋请求 row shows player.autoHeal.
        // handleSettingsInput toggles these same fields for indices 1 and 2.
        if (player.autoBattle) {
            tradeText = "交易请求    开";
        } else {
            tradeText = "交易请求    关";
        }
        int y1 = 102 + (GameUtil.fontHeight() + 2);
        graphics.drawString(tradeText, 72, y1 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        String helpText;
        if (player.autoHeal) {
            helpText = "切磋请求    开";
        } else {
            helpText = "切磋请求    关";
        }
        int y2 = y1 + (GameUtil.fontHeight() + 2);
        graphics.drawString(helpText, 72, y2 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        int y3 = y2 + (GameUtil.fontHeight() + 2);
        graphics.drawString("返回标题", 72, y3 - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString("离开游戏", 72, y3 + (GameUtil.fontHeight() + 2) - GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
        // The cursor uses the same step, so selectedIndex 0..4 lines up with the five rows in the
        // order handleSettingsInput acts on them.
        drawCursor(graphics, 47, 92 + selectedIndex * (GameUtil.fontHeight() + 2));
    }

    private void handleSettingsInput() {
        if (isKeyDown(4096)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                return;
            }
        } else if (isKeyDown(32768)) {
            if (selectedIndex < 4) {
                selectedIndex++;
                return;
            }
        } else if (isKeyDown(65536) || isKeyDown(131072)) {
            if (selectedIndex == 0) {
                restoreSceneState();
                return;
            }
            if (selectedIndex == 1) {
                // The toggle is sent to the controller before the local flag flips.
                controller.reqSetOption(1);
                player.autoBattle = !player.autoBattle;
                return;
            }
            if (selectedIndex == 2) {
                controller.reqSetOption(2);
                player.autoHeal = !player.autoHeal;
                return;
            }
            if (selectedIndex == 3) {
                controller.resetToMenu();
                return;
            }
            if (selectedIndex == 4) {
                controller.stop();
                return;
            }
        } else if (isKeyDown(262144)) {
            restoreSceneState();
        }
    }

    private void handleOrderMenu() {
        int handled = 0;
        if (menuState == 0) {
            if (isKeyDown(262144)) {
                // Back from a grid returns to its tab, and back from the tabs closes the menu.
                if (selectedIndex >= 10) {
                    selectedIndex -= 10;
                    return;
                }
                releaseOrderMenu();
                restoreSceneState();
                return;
            }
            // Single steps move between tabs 0..3, or between cells 0..17 inside a grid.
            if (isKeyDown(8192)) {
                if (selectedIndex < 10) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                } else if (selectedIndex >= 10) {
                    if (subCursor > 0) {
                        subCursor--;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (isKeyDown(16384)) {
                if (selectedIndex < 10) {
                    if (selectedIndex < 3) {
                        selectedIndex++;
                    }
                } else if (selectedIndex >= 10) {
                    if (subCursor < 17) {
                        subCursor++;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (isKeyDown(4096)) {
                // From the top row of a grid the row-up key returns to the tab. From lower rows it
                // moves up by six.
                if (selectedIndex >= 10) {
                    if (selectedIndex >= 10) {
                        if (subCursor < 6) {
                            selectedIndex -= 10;
                        } else if (subCursor >= 6) {
                            subCursor -= 6;
                        }
                    }
                }
                redrawNeeded = true;
                return;
            }
            // Row-down from a tab opens that tab's grid at cell 0. Inside the grid it stops at the
            // last row, cells 12..17.
            if (isKeyDown(32768)) {
                if (selectedIndex < 10) {
                    selectedIndex += 10;
                    subCursor = 0;
                } else if (selectedIndex >= 10) {
                    if (subCursor < 12) {
                        subCursor += 6;
                    }
                }
                redrawNeeded = true;
                return;
            }
            if (isKeyDown(65536) || isKeyDown(131072)) {
                redrawNeeded = true;
                if (selectedIndex < 10) {
                    selectedIndex += 10;
                    subCursor = 0;
                    return;
                }
                if (selectedIndex == 10) {
                    // guild commands
                    handled = 1;
                    // Membership needs a nonzero guildId and guildState equal to 1. guildRank 1
                    // marks the leader, who must hand the post over before leaving.
                    if (player.guildId == 0 || player.guildState != 1) {
                        setMessageText("你还未加入任何帮派");
                        return;
                    }
                    if (subCursor == 0) {
                        controller.reqBangpaiInfo();
                        handled = 1;
                    } else if (subCursor == 1) {
                        controller.reqBangpaiMemberList(1);
                        handled = 1;
                    } else if (subCursor == 2) {
                        controller.reqBangpaiApplyList(1);
                        handled = 1;
                    } else if (subCursor == 3) {
                        if (player.guildRank != 1) {
                            setMessageText("您好像不是帮主哦！");
                        } else {
                            showTwoLineMessage("确认要传位给副帮主？", "确认", "取消");
                        }
                        handled = 1;
                    } else if (subCursor == 4) {
                        if (player.guildRank == 1) {
                            setMessageText("请先进行帮主传位!");
                        } else {
                            showTwoLineMessage("是否真的要退出帮派？", "确认", "取消");
                        }
                        handled = 1;
                    }
                } else if (selectedIndex == 11) {
                    // friend and team commands
                    if (subCursor == 0) {
                        messageBox.requestFriendList(3);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (subCursor == 1) {
                        messageBox.requestFriendList(4);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (subCursor == 2) {
                        // Per the messages here, rank 0 means no team and rank 1 means team
                        // leader.
                        if (player.teamRole > 0) {
                            setMessageText("您已经有队伍了");
                        } else {
                            controller.reqTeamList();
                        }
                        handled = 1;
                    } else if (subCursor == 3) {
                        controller.reqTeamSelect(1);
                        handled = 1;
                        restoreSceneState();
                        resetBackState();
                    } else if (subCursor == 4) {
                        if (player.teamRole != 1) {
                            setMessageText("你不是队长");
                        } else {
                            controller.reqTeamSetLeader(1);
                        }
                        handled = 1;
                    } else if (subCursor == 5) {
                        controller.reqTeamLeave();
                        handled = 1;
                    } else if (subCursor == 6) {
                        if (player.teamRole == 0) {
                            setMessageText("你没有加入任何队伍");
                        } else if (player.teamRole == 1) {
                            showTwoLineMessage("确定要解散队伍？", "确定", "取消");
                        } else {
                            showTwoLineMessage("确定要离开队伍？", "确定", "取消");
                        }
                        handled = 1;
                    }
                } else if (selectedIndex == 13) {
                    if (subCursor == 0) {
                        // Opens the title list (state 1) over the ten title entries.
                        menuState = 1;
                        popupCursor = 0;
                        scrollOffset = 0;
                        handled = 1;
                    }
                    if (subCursor == 5) {
                        controller.reqTime();
                        handled = 1;
                    }
                    if (subCursor == 7) {
                        showTwoLineMessage("确定要删除此角色？", "确定", "取消");
                        handled = 1;
                    }
                    if (subCursor == 8) {
                        controller.reqEnterShop();
                        handled = 1;
                    }
                }
                // Reached by all of column 12, by column 11 cells 7..17 and by column 13 cells
                // other than 0, 5, 7 and 8.
                if (handled == 0) {
                    // other entries run the order script
                    amount = (selectedIndex - 10) * 18 + subCursor + 1;
                    releaseOrderMenu();
                    restoreSceneState();
                    resetBackState();
                    startEventFile("order.dat");
                    return;
                }
            }
        } else if (menuState == 1) {
            if (isKeyDown(262144)) {
                menuState = 0;
                // Leaving the title list always sends the current title, changed or not.
                controller.reqSetShortcut(2, player.title);
                return;
            } else if (isKeyDown(4096)) {
                if (popupCursor > 0) {
                    popupCursor--;
                    if (scrollOffset > popupCursor) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (isKeyDown(32768)) {
                if (popupCursor < 9) {
                    popupCursor++;
                    // Counts the rows that fit in 120 pixels. With a font height of 12 that is 120
                    // / 14 = 8.
                    int visible = 120 / (GameUtil.fontHeight() + 2);
                    if (scrollOffset + visible <= popupCursor) {
                        scrollOffset++;
                        return;
                    }
                }
            } else if ((isKeyDown(65536)) || (isKeyDown(131072))) {
                // Only positive entries that differ from the current title are taken.
                if (0 < player.titles[popupCursor]) {
                    if (player.titles[popupCursor] != player.title) {
                        player.title = player.titles[popupCursor];
                        dirty = true;
                        return;
                    }
                }
            }
        } else if (menuState == 2) {
            if (isKeyDown(262144)) {
                menuState = 0;
                return;
            } else if (isKeyDown(4096)) {
                if (popupCursor > 0) {
                    popupCursor--;
                    return;
                }
            } else if (isKeyDown(32768)) {
                if (popupCursor == 0) {
                    popupCursor++;
                    return;
                }
            } else if (isKeyDown(65536) || isKeyDown(131072)) {
                // popupCursor 0 is the confirm choice. Either choice closes the dialog.
                if (popupCursor == 0) {
                    controller.reqCancelDeleteRole();
                }
                menuState = 0;
                return;
            }
        } else if (menuState == 4) {
            if (isKeyDown(65536) || isKeyDown(131072)) {
                menuState = 0;
            }
        }
    }

    private void handleSubListInput() {
        if (menuState == 0) {
            if (isKeyDown(262144)) {
                releaseMenus();
                restoreSceneState();
                return;
            } else if (isKeyDown(131072)
                       || isKeyDown(65536)) {
                // The detail view opens only for an index inside knownSpellCount.
                if (selectedIndex < player.knownSpellCount) {
                    menuState = 1;
                    return;
                }
            } else if (isKeyDown(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (isKeyDown(32768)) {
                if (selectedIndex < (player.knownSpellCount - 1)) {
                    selectedIndex++;
                    // Eight rows are visible.
                    if (scrollOffset + 8 <= selectedIndex) {
                        scrollOffset++;
                        return;
                    }
                }
            }
        } else if (menuState == 1) {
            // States 1 and 2 are two detail pages. Confirm or the single-step keys flip between
            // them, and back returns to the list.
            if (isKeyDown(131072)
                    || isKeyDown(65536)
                    || isKeyDown(8192)
                    || isKeyDown(16384)) {
                menuState = 2;
                return;
            } else if (isKeyDown(262144)) {
                menuState = 0;
                return;
            }
        } else if (menuState == 2) {
            if (isKeyDown(131072)
                    || isKeyDown(65536)
                    || isKeyDown(8192)
                    || isKeyDown(16384)) {
                menuState = 1;
                return;
            } else if (isKeyDown(262144)) {
                menuState = 0;
            }
        }
    }

    private void handleWgSetInput() {
        if (menuState == 0) {
            if (isKeyDown(8192)) {
                selectedIndex = 0;
                return;
            } else if (isKeyDown(16384)) {
                selectedIndex = 1;
                return;
            } else if (isKeyDown(65536) || isKeyDown(131072)) {
                if (selectedIndex != 0) {
                    menuState = 2;
                    scrollOffset = 0;
                    itemCount = 0;
                    // Only learned skills from index 11 up are listed. itemIds holds 40 entries.
                    for (int index = 11; index < player.skillCount; index++) {
                        itemIds[itemCount++] = (short) player.getLearnedSkillId(index);
                    }
                } else {
                    menuState = 1;
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
                // This overrides the state chosen just above with the same value: selectedIndex 0
                // gives 1 and 1 gives 2. The branches only matter for their other fields, such as
                // the skill list filled for state 2. selectedIndex is then reset for the new list.
                menuState = selectedIndex + 1;
                selectedIndex = 0;
                firstRow = 0;
                return;
            } else if (isKeyDown(262144)) {
                // send the hotkey settings if they were changed
                if (dirty) {
                    // dirty is also set by title changes in handleOrderMenu, so those changes are
                    // sent from here as well.
                    dirty = false;
                    controller.reqUploadwg();
                }
                releaseWgMenu();
                restoreSceneState();
                return;
            }
        } else if (menuState == 1) {
            if (isKeyDown(262144)) {
                menuState = 0;
                selectedIndex = 0;
                return;
            } else if (isKeyDown(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (isKeyDown(32768)) {
                if (selectedIndex < (menuIndexCount - 1)) {
                    selectedIndex++;
                    // Six rows are visible.
                    if (scrollOffset + 6 <= selectedIndex) {
                        scrollOffset++;
                        return;
                    }
                }
            } else if (isKeyDown(131072) || isKeyDown(65536)) {
                menuState = 3;
                itemCount = (byte) player.getSkillIdsByType(
                        itemCounts[selectedIndex], itemIds);
                // The trailing 0 is an extra choice at the end of the list. Picking it writes 0
                // into the hotkey slot.
                itemIds[itemCount++] = 0;
                subCursor = 0;
                firstVisibleWeapon = 0;
                System.out.println("handlesyswgset:" + itemCount);
                return;
            }
        } else if (menuState == 2) {
            if (isKeyDown(262144)) {
                menuState = 0;
                selectedIndex = 1;
                return;
            } else if (isKeyDown(8192)) {
                if (scrollOffset > 0) {
                    // State 2 pages through the list eight entries at a time.
                    scrollOffset -= 8;
                    return;
                }
            } else if (isKeyDown(16384)) {
                if ((scrollOffset + 8) < itemCount) {
                    scrollOffset += 8;
                    return;
                }
            }
        } else if (menuState == 3) {
            if (isKeyDown(262144)) {
                menuState = 1;
                return;
            } else if (isKeyDown(4096)) {
                if (subCursor > 0) {
                    subCursor--;
                    if (firstVisibleWeapon > subCursor) {
                        firstVisibleWeapon--;
                        return;
                    }
                }
            } else if (isKeyDown(32768)) {
                if (subCursor < (itemCount - 1)) {
                    subCursor++;
                    // Three rows are visible in the choice list.
                    if (firstVisibleWeapon + 3 <= subCursor) {
                        firstVisibleWeapon++;
                        return;
                    }
                }
            } else if (isKeyDown(65536) || isKeyDown(131072)) {
                // itemCounts[selectedIndex] is the hotkey slot of the row chosen in state 1. dirty
                // makes the back key in state 0 send the hotkeys.
                player.skillHotkeys[itemCounts[selectedIndex]] = (byte) itemIds[subCursor];
                menuState = 1;
                dirty = true;
            }
        }
    }

    // selectedIndex below 10 is a category tab, 10 and above means the item grid of
    // category selectedIndex % 10 is focused; returns true when an item is picked or the menu is left
    private boolean handleItemSelect() {
        if (isKeyDown(8192)) {
            if (selectedIndex < 10) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 4;
                }
            } else if (selectedIndex >= 10) {
                if (subCursor > 0) {
                    redrawNeeded = true;
                    subCursor--;
                    if (scrollOffset > subCursor) {
                        scrollOffset -= 6;
                    }
                }
            }
        } else if (isKeyDown(16384)) {
            if (selectedIndex < 10) {
                selectedIndex++;
                // The five tabs 0..4 wrap in both directions.
                if (selectedIndex == 5) {
                    selectedIndex = 0;
                }
            } else if (selectedIndex >= 10) {
                int count = 0;
                // Grids of tabs 0..3 count items by type, while tab 4 (selectedIndex 14) uses
                // specialItemCount.
                if (selectedIndex < 14) {
                    count = player.countItemsByType(selectedIndex % 10);
                } else {
                    count = specialItemCount;
                }
                if (subCursor < count - 1) {
                    redrawNeeded = true;
                    subCursor++;
                    // scrollOffset + 17 keeps 18 cells visible, matching handleListScroll called
                    // with 18.
                    if (scrollOffset + 17 < subCursor) {
                        scrollOffset += 6;
                    }
                }
            }
        } else if (isKeyDown(4096)) {
            if (selectedIndex >= 10) {
                // In the top row of the grid, the row-up key leaves the grid for the tab row.
                if (subCursor < 6) {
                    selectedIndex -= 10;
                    firstRow = 0;
                } else if (subCursor >= 6) {
                    redrawNeeded = true;
                    subCursor -= 6;
                    if (scrollOffset > subCursor) {
                        scrollOffset -= 6;
                    }
                }
            }
        } else if (isKeyDown(32768)) {
            if (selectedIndex < 10) {
                // Tab 4 opens only when specialItemCount is positive. Other tabs open only when they hold
                // items.
                if (selectedIndex == 4) {
                    if (specialItemCount > 0) {
                        selectedIndex += 10;
                        subCursor = 0;
                        firstRow = 0;
                        redrawNeeded = true;
                    }
                } else if (player.countItemsByType(selectedIndex % 10) > 0) {
                    selectedIndex += 10;
                    subCursor = 0;
                    firstRow = 0;
                    redrawNeeded = true;
                }
            } else if (selectedIndex >= 10) {
                if (subCursor < (selectedIndex < 14 ? player.countItemsByType(selectedIndex % 10) : specialItemCount)
                        - 6) {
                    redrawNeeded = true;
                    subCursor += 6;
                    if (scrollOffset + 17 < subCursor) {
                        scrollOffset += 6;
                    }
                }
            }
        } else if (isKeyDown(65536) || isKeyDown(131072)) {
            if (selectedIndex >= 10) {
                canStore = true;
                return true;
            } else if (selectedIndex < 10) {
                if (selectedIndex == 4) {
                    if (specialItemCount > 0) {
                        selectedIndex += 10;
                        subCursor = 0;
                        firstRow = 0;
                        redrawNeeded = true;
                    }
                } else if (player.countItemsByType(selectedIndex) > 0) {
                    selectedIndex += 10;
                    subCursor = 0;
                    firstRow = 0;
                    redrawNeeded = true;
                }
            }
        } else if (isKeyDown(262144)) {
            // Back on the tab row reports leaving with canStore false. Back in the grid only
            // returns to its tab.
            if (selectedIndex < 10) {
                canStore = false;
                return true;
            } else if (selectedIndex >= 10) {
                selectedIndex -= 10;
            }
        }
        return false;
    }

    private boolean handleListSelect() {
        if (isKeyDown(8192)) {
            if (selectedIndex > 0) {
                redrawNeeded = true;
                selectedIndex--;
                if (scrollOffset > selectedIndex) {
                    scrollOffset -= 6;
                }
            }
        } else if (isKeyDown(16384)) {
            int count = player.countItemsByType(0);
            if (selectedIndex < count - 1) {
                redrawNeeded = true;
                selectedIndex++;
                if (scrollOffset + 17 < selectedIndex) {
                    scrollOffset += 6;
                }
            }
        } else if (isKeyDown(4096)) {
            if (selectedIndex >= 6) {
                redrawNeeded = true;
                selectedIndex -= 6;
                if (scrollOffset > selectedIndex) {
                    scrollOffset -= 6;
                }
            }
        } else if (isKeyDown(32768)) {
            if (selectedIndex < player.countItemsByType(0)
                    - 6) {
                redrawNeeded = true;
                selectedIndex += 6;
                if (scrollOffset + 17 < selectedIndex) {
                    scrollOffset += 6;
                }
            }
        } else if (isKeyDown(65536) || isKeyDown(131072)) {
            // Confirm reports a pick whenever selectedIndex is not negative, and back reports
            // leaving. Callers tell the two apart by canStore.
            if (selectedIndex >= 0) {
                canStore = true;
                return true;
            }
        } else if (isKeyDown(262144)) {
            canStore = false;
            return true;
        }
        return false;
    }

    public final void refreshItemCount(int type, int amount) {
        int index = player.findBagIndex(selectedIndex % 10, subCursor);
        int taken = 0;
        // take from the selected bag slot first, the rest by item id
        if (index >= 0 && player.getBagItemId(index) == type) {
            if (!ItemRecord.isStackable(getItemInfo(type))) {
                // For items that isStackable rejects, the whole slot is taken regardless of the
                // requested amount.
                amount = player.getBagItemAmount(index);
            }
            taken = player.reduceItemCount(index, amount);
            notifyServer(1, index, taken);
        }
        // For example, an amount of 5 with 3 taken from the slot leaves 2 to remove by id.
        // setValueForBag gets a slot index in mode 1 and an item id in mode 2.
        if (amount > taken) {
            player.removeItemById(type, (amount - taken));
            notifyServer(2, type, amount - taken);
        }
    }

    /**
     * selectedIndex % 10 gives the tab whether or not its grid is focused.
     */
    public final int getSelectedItemId() {
        return player.getItemIdAt(selectedIndex % 10, subCursor);
    }

    private void handleItemMenuInput() {
        switch (this.menuState) {
            case 0:
                if (handleItemSelect()) {
                    // With item actions disabled, confirm closes the menu and resets selectedIndex
                    // to 2.
                    if (!this.canStore) {
                        cleanItemMenu();
                        swapSceneState();
                        this.selectedIndex = 2;
                        break;
                    } else if (this.selectedIndex != 14) {
                        // In this method selectedIndex % 10 picks the bag type and subCursor the
                        // slot within it. Index 14 opens no action bar.
                        ItemRecord item = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor));
                        // itemActions lists choiceCount action codes: 1 move, 2 equip, 3 unequip, 4
                        // friend list, 5 discard, 6 use. Categories below 12 offer equip or
                        // unequip depending on the bound state, 12 to 14 offer use, and the rest
                        // only 1, 4 and 5.
                        if (item.category < 12) {
                            this.choiceCount = (byte) 4;
                            this.menuState = 1;
                            this.choiceIndex = 0;
                            if (!this.player.isItemBound(this.selectedIndex % 10, this.subCursor)) {
                                this.itemActions[0] = (byte) 1;
                                this.itemActions[1] = (byte) 2;
                                this.itemActions[2] = (byte) 4;
                                this.itemActions[3] = (byte) 5;
                                break;
                            } else {
                                this.itemActions[0] = (byte) 1;
                                this.itemActions[1] = (byte) 3;
                                this.itemActions[2] = (byte) 4;
                                this.itemActions[3] = (byte) 5;
                                break;
                            }
                        } else if (item.category < 15) {
                            this.itemActions[0] = (byte) 1;
                            this.itemActions[1] = (byte) 6;
                            this.itemActions[2] = (byte) 4;
                            this.itemActions[3] = (byte) 5;
                            this.menuState = 1;
                            this.choiceIndex = 0;
                            this.choiceCount = (byte) 4;
                            break;
                        } else {
                            this.itemActions[0] = (byte) 1;
                            this.itemActions[1] = (byte) 4;
                            this.itemActions[2] = (byte) 5;
                            this.menuState = 1;
                            this.choiceIndex = 0;
                            this.choiceCount = (byte) 3;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                break;
            case 1:
                if (isKeyDown(4096)) {
                    if (this.choiceIndex > 0) {
                        this.choiceIndex--;
                    }
                } else if (isKeyDown(32768)) {
                    if (this.choiceIndex < this.choiceCount - 1) {
                        this.choiceIndex++;
                    }
                } else if (isKeyDown(65536) || isKeyDown(131072)) {
                    // choiceIndex is the cursor into itemActions, kept within 0 to choiceCount - 1 by the
                    // keys above.
                    if (this.itemActions[this.choiceIndex] == 1) {
                        this.slotFirstRow = this.scrollOffset / 6;
                        this.pendingSlot = this.subCursor;
                        this.menuState = 4;
                    } else if (this.itemActions[this.choiceIndex] == 2) {
                        this.choiceIndex = 0;
                        this.confirmPending = false;
                        this.menuState = 5;
                    } else if (this.itemActions[this.choiceIndex] == 3) {
                        this.choiceIndex = 0;
                        this.confirmPending = false;
                        this.menuState = 6;
                    } else if (this.itemActions[this.choiceIndex] == 4) {
                        if (ItemTable.isTradable(getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor)))) {
                            this.messageBox.requestFriendList(2);
                        } else {
                            setMessageText("\u6b64\u7269\u54c1\u4e0d\u80fd\u8d60\u9001!");
                        }
                    } else if (this.itemActions[this.choiceIndex] == 5) {
                        if (ItemTable.isDroppable(getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor)))) {
                            this.choiceIndex = 0;
                            this.menuState = 7;
                        } else {
                            setMessageText("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!");
                        }
                    } else if (this.itemActions[this.choiceIndex] == 6) {
                        ItemRecord item = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor));
                        // A true result means the effect used the item up. One unit is reported
                        // and removed, and the list comes back.
                        if (handleItemEffect(item)) {
                            this.controller.reqItemDetail(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor));
                            this.player.dropItem(this.selectedIndex % 10, this.subCursor, 1);
                            this.menuState = 0;
                            // Keeps the selection inside the shortened list. If the type is now
                            // empty, this gives -1.
                            if (this.subCursor >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                                this.subCursor = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                                return;
                            }
                            return;
                        } else if (item.category == 14) {
                            cleanItemMenu();
                            swapSceneState();
                            resetBackState();
                            if (item.attributes[0] == 12) {
                                startNumberedEvent(item.stats[0]);
                            }
                            return;
                        } else if (item.maxCount >= 99) {
                            this.choiceIndex = 0;
                            this.menuState = 8;
                        } else {
                            this.choiceIndex = 0;
                            this.menuState = 12;
                        }
                    }
                }
                // Checked apart from the chain above. Unless a use branch already returned, cancel
                // resets the state to 0, even if a confirm in the same call chose another state.
                if (isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                }
                return;
            case 4:
                if (isKeyDown(8192)) {
                    if (this.pendingSlot > 0) {
                        this.pendingSlot--;
                        this.redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        if (this.slotFirstRow * 6 > this.pendingSlot) {
                            this.slotFirstRow--;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (isKeyDown(16384)) {
                    // Single steps stop at the last slot of this bag type. The up and down keys
                    // below jump a whole row of 6.
                    if (this.pendingSlot < this.player.countItemsOfType(this.selectedIndex % 10) - 1) {
                        this.redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        this.pendingSlot++;
                        // Keeps the 18-slot window, three rows of six, over the cursor. With
                        // pendingSlot 18 and slotFirstRow 0, 0 < 18 - 17 = 1, so the window starts at
                        // row 1.
                        if (this.slotFirstRow * 6 < this.pendingSlot - 17) {
                            this.slotFirstRow++;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (isKeyDown(4096)) {
                    // Only slots past the first row can move up: slot 8 goes to 2, slot 4 stays.
                    if (this.pendingSlot > 5) {
                        this.redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        this.pendingSlot -= 6;
                        if (this.slotFirstRow * 6 > this.pendingSlot) {
                            this.slotFirstRow--;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (isKeyDown(32768)) {
                    // Moves down only if the target slot exists. With 14 items, slot 7 goes to 13
                    // and slot 8 stays.
                    if (this.pendingSlot < this.player.countItemsOfType(this.selectedIndex % 10) - 6) {
                        this.pendingSlot += 6;
                        this.redrawNeeded = true;
                        GameUtil.scrollOffset = 0;
                        if (this.slotFirstRow * 6 < this.pendingSlot - 17) {
                            this.slotFirstRow++;
                            break;
                        } else {
                            return;
                        }
                    }
                } else if (isKeyDown(65536) || isKeyDown(131072)) {
                    // Swaps the moved item with the target slot. Then it commits the move-mode
                    // scroll and cursor as the list's own, so the moved item stays selected.
                    this.player.swapBagSlots(this.selectedIndex % 10, this.subCursor, this.pendingSlot);
                    this.menuState = 0;
                    this.scrollOffset = (byte) (this.slotFirstRow * 6);
                    this.subCursor = this.pendingSlot;
                    this.redrawNeeded = true;
                    GameUtil.scrollOffset = 0;
                    this.dirty = true;
                    return;
                } else if (isKeyDown(262144)) {
                    this.menuState = 0;
                    this.redrawNeeded = true;
                    GameUtil.scrollOffset = 0;
                    return;
                }
                break;
            case 5:
            case 6:
                // Any key other than the toggle and the confirm keys clears a pending toggle. A
                // confirm press is therefore only swallowed right after a toggle.
                if (this.confirmPending && !isKeyDown(2048) && !isKeyDown(131072) && !isKeyDown(65536) && this.controller.pressedKeyBits != 0) {
                    this.confirmPending = false;
                }
                if (isKeyDown(4096)) {
                    if (this.choiceIndex > 0) {
                        this.choiceIndex--;
                        return;
                    }
                    return;
                } else if (isKeyDown(32768)) {
                    if (this.choiceIndex < 1) {
                        this.choiceIndex++;
                        return;
                    }
                    return;
                } else if (isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                } else if (isKeyDown(131072) || isKeyDown(65536)) {
                    // With a pending toggle, a confirm press only clears it and does nothing else.
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.choiceIndex == 0) {
                        if (this.menuState == 5) {
                            if (!this.player.canEquip(this.selectedIndex % 10, this.subCursor)) {
                                setMessageText("\u4e0d\u80fd\u88c5\u5907!");
                                return;
                            }
                            this.player.equipBagItem(this.selectedIndex % 10, this.subCursor);
                            this.dirty = true;
                            this.menuState = 11;
                        } else if (this.menuState == 6) {
                            this.player.unequipBagItem(this.selectedIndex % 10, this.subCursor);
                            this.dirty = true;
                            this.menuState = 0;
                        }
                        // Runs after both equip and unequip. A failed canEquip returns above and
                        // skips it.
                        this.player.refreshEquipment();
                        return;
                    } else if (this.choiceIndex == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (isKeyDown(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            case 7:
                if (isKeyDown(4096)) {
                    if (this.choiceIndex > 0) {
                        this.choiceIndex--;
                        return;
                    }
                    return;
                } else if (isKeyDown(32768)) {
                    if (this.choiceIndex < 1) {
                        this.choiceIndex++;
                        return;
                    }
                    return;
                } else if (isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                } else if (isKeyDown(131072) || isKeyDown(65536)) {
                    if (this.choiceIndex == 0) {
                        ItemRecord item = getItemInfo(this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor));
                        // Rechecked here, so nothing is dropped if the item can't be discarded.
                        // The dialog closes either way.
                        if (ItemTable.isDroppable(item)) {
                            // The id is read before dropItem, so the notification carries the item
                            // that was in this slot.
                            int itemId = this.player.getItemIdAt(this.selectedIndex % 10, this.subCursor);
                            this.player.dropItem(this.selectedIndex % 10, this.subCursor, 1);
                            notifyServer(5, itemId, 1);
                        }
                        this.menuState = 0;
                        return;
                    } else if (this.choiceIndex == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                if (this.confirmPending && !isKeyDown(2048) && !isKeyDown(131072) && !isKeyDown(65536) && this.controller.pressedKeyBits != 0) {
                    this.confirmPending = false;
                }
                if (isKeyDown(4096)) {
                    if (this.choiceIndex > 0) {
                        this.choiceIndex--;
                        return;
                    }
                    return;
                } else if (isKeyDown(32768)) {
                    if (this.choiceIndex < 1) {
                        this.choiceIndex++;
                        return;
                    }
                    return;
                } else if (isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                } else if (isKeyDown(131072) || isKeyDown(65536)) {
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.choiceIndex == 0) {
                        // This state 9 is always replaced below. The amount is checked before the
                        // use, so 1 means the last unit and the menu closes; otherwise it stays in
                        // state 8 for another use.
                        this.menuState = 9;
                        // lastTickMillis holds 9 or 12 here, a tag for which dialog led into state
                        // 9. Case 9 reads it back to decide where to return.
                        this.dialogTag = 9;
                        if (this.player.getItemAmount(this.selectedIndex % 10, this.subCursor) == 1) {
                            this.menuState = 0;
                            this.redrawNeeded = true;
                        } else {
                            this.menuState = 8;
                        }
                        this.player.useItemBySlot(this.selectedIndex % 10, this.subCursor);
                        if (this.subCursor >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                            this.subCursor = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                            this.redrawNeeded = true;
                            return;
                        }
                        return;
                    } else if (this.choiceIndex == 1) {
                        this.menuState = 10;
                        this.dialogTag = 10;
                        this.player.useBagItemByType(this.selectedIndex % 10, this.subCursor);
                        return;
                    } else {
                        return;
                    }
                } else if (isKeyDown(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            case 9:
            case 10:
                if (isKeyDown(131072) || isKeyDown(65536) || isKeyDown(262144)) {
                    if (this.menuState == 9) {
                        if (this.dialogTag == 9) {
                            if (this.player.getItemAmount(this.selectedIndex % 10, this.subCursor) == -1) {
                                this.menuState = 0;
                                return;
                            } else {
                                this.menuState = 8;
                                return;
                            }
                        } else if (this.dialogTag == 12) {
                            this.menuState = 0;
                            return;
                        } else {
                            return;
                        }
                    } else if (this.menuState == 10) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 11:
                if (isKeyDown(131072) || isKeyDown(65536) || isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                }
                return;
            case 12:
                if (this.confirmPending && !isKeyDown(2048) && !isKeyDown(131072) && !isKeyDown(65536) && this.controller.pressedKeyBits != 0) {
                    this.confirmPending = false;
                }
                if (isKeyDown(4096)) {
                    if (this.choiceIndex > 0) {
                        this.choiceIndex--;
                        return;
                    }
                    return;
                } else if (isKeyDown(32768)) {
                    if (this.choiceIndex < 1) {
                        this.choiceIndex++;
                        return;
                    }
                    return;
                } else if (isKeyDown(262144)) {
                    this.menuState = 0;
                    return;
                } else if (isKeyDown(131072) || isKeyDown(65536)) {
                    if (this.confirmPending) {
                        this.confirmPending = false;
                        return;
                    } else if (this.choiceIndex == 0) {
                        this.menuState = 9;
                        this.dialogTag = 12;
                        this.player.useItemBySlot(this.selectedIndex % 10, this.subCursor);
                        if (this.subCursor >= this.player.countItemsOfType(this.selectedIndex % 10)) {
                            this.subCursor = this.player.countItemsOfType(this.selectedIndex % 10) - 1;
                            this.redrawNeeded = true;
                            return;
                        }
                        return;
                    } else if (this.choiceIndex == 1) {
                        this.menuState = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (isKeyDown(2048)) {
                    this.confirmPending = !this.confirmPending;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Applies effects keyed by item.itemId. Returns true only when the effect uses the item up.
     * False sends the caller on to its category and maxCount checks, so a refused use keeps the
     * item.
     */
    private boolean handleItemEffect(ItemRecord item) {
        if (item.itemId == 1122) {
            this.player.encounterBuff = 2;
            this.player.buffStartTime = System.currentTimeMillis();
            this.player.buffNoticeTime = this.player.buffStartTime;
            return true;
        } else if (item.itemId == 1123) {
            this.player.encounterBuff = 1;
            this.player.buffStartTime = System.currentTimeMillis();
            this.player.buffNoticeTime = this.player.buffStartTime;
            return true;
        } else if (item.itemId == 1124) {
            if (this.player.encounterBuff == 1) {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u9690\u79d8\u4e4b\u70df\u7684\u6548\u679c\u6d88\u5931\u4e86");
            } else if (this.player.encounterBuff == 2) {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u62db\u6447\u6218\u9f13\u7684\u6548\u679c\u6d88\u5931\u4e86");
            } else {
                this.messageBox.addSystemMessage("\u4f7f\u7528\u5e73\u5b89\u9999\uff0c\u7948\u7977\u65c5\u9014\u5e73\u5b89");
            }
            // Cleared only after the message, because the message depends on the buff being
            // removed.
            this.player.encounterBuff = 0;
            return true;
        } else if (item.itemId == 1136) {
            setMessageText("\u83b7\u5f97\u5408\u6210\u6210\u529f\u7387100\uff05\u7684\u6548\u679c");
            // Keeps only bit 4 of encounterBuff and clears every other bit.
            this.player.encounterBuff = this.player.encounterBuff & 4;
            return true;
        } else if (item.itemId == 1137) {
            startIntro();
            return true;
        } else if (item.itemId == 1139) {
            // Adds 200 only while the count is below 800, so it never exceeds 999. 600 becomes
            // 800, and the next use is refused with false.
            if (this.bonusTimers[19] < 800) {
                short[] timers = this.bonusTimers;
                timers[19] = (short) (timers[19] + 200);
                setMessageText("\u53cc\u500d\u7ecf\u9a8c+200");
                return true;
            } else {
                setMessageText("\u53cc\u500d\u7ecf\u9a8c\u6b21\u6570\u5df2\u6ee1");
            }
        }
        return false;
    }

    public final void playEffect(int mapId, int x, int y, int mapType) {
        // Map type 0 is redirected to map mapId + 100 of type 2 at position 0,0. For example, map
        // 5 becomes 105.
        if (mapType == 0) {
            mapId += 100;
            mapType = 2;
            x = 0;
            y = 0;
        }
        changeScene(mapId, x, y, mapType);
    }

    private void sendGameEvent(int eventType) {
        this.map.triggerEvent(this.player.tileX, this.player.tileY, eventType);
    }

    public final boolean loadNpcData() {
        // Loaded once; later calls return at once. An IOException is only logged, and the method
        // still returns true.
        if (npcData != null) {
            return true;
        }
        InputStream is = null;
        byte[] temp = new byte[2];
        try {
            is = getClass().getResourceAsStream("/res/dat/npc.dat");
        } catch (Exception e) {
            System.out.println("Open npc data error!");
            return false;
        }
        try {
            is.read(temp, 0, 2);
            // A 2-byte count is followed by 10-byte records, so 30 records read 300 bytes.
            this.npcRecordCount = GameUtil.readShortLittle(temp, 0);
            this.npcData = new byte[this.npcRecordCount * 10];
            is.read(this.npcData, 0, this.npcRecordCount * 10);
            is.close();
        } catch (IOException e) {
            System.out.println("read npc data error!");
        }
        return true;
    }

    private boolean loadDropGoods() {
        InputStream is = null;
        byte[] temp = new byte[1000];
        int idx = 0;
        try {
            is = getClass().getResourceAsStream("/res/dat/getgift.dat");
        } catch (Exception e) {
            System.out.println("LoadDropGoods error!");
            return false;
        }
        if (is == null) {
            System.out.println("LoadDropGoods no found!");
            return false;
        }
        try {
            // A big-endian 2-byte count, then records of 10 shorts (20 bytes). The 1000-byte
            // buffer holds at most 50 records.
            int recordCount = (is.read() * 256) + is.read();
            // Replaces the initial 10 by 10 table, so the row count follows the file.
            this.dropTable = new short[recordCount][10];
            is.read(temp, 0, recordCount * 20);

            for (int i = 0; i < recordCount; i++) {
                for (int j = 0; j < 10; j++) {
                    this.dropTable[i][j] = GameUtil.readShortLittle(temp, idx);
                    idx += 2;
                }
            }
        } catch (IOException e) {
            System.out.println("Open evt data error!");
        }
        try {
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadMissionData(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }
        if (is == null) {
            System.out.println(new StringBuffer(String.valueOf(path)).append("no found").toString());
            return false;
        }
        try {
            int recordCount = (is.read() * 256) + is.read();
            // The record size comes from the bytes left after the count. 20 records in 180 bytes
            // gives 9, matching the byte, three shorts, byte, byte read below.
            int totalRecordSize = is.available() / recordCount;
            // Row 0 stays zero; records are stored from index 1.
            this.missionTable = new short[recordCount + 1][6];
            // All remaining bytes go into the 1000-byte buffer, so the file body must fit in it.
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.missionTable[i + 1][0] = temp[(i * totalRecordSize) + 0];
                this.missionTable[i + 1][1] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + 1);
                this.missionTable[i + 1][2] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + 3);
                this.missionTable[i + 1][3] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + 5);
                this.missionTable[i + 1][4] = temp[(i * totalRecordSize) + 7];
                this.missionTable[i + 1][5] = temp[(i * totalRecordSize) + 8];
            }
        } catch (IOException e) {
            System.out.println("Open evt data error!");
        }
        try {
            is.close();
        } catch (IOException e) {
            System.out.println("Open evt data error!");
        }
        return true;
    }

    // loads flashTable
    private boolean loadFlashData(String path) {
        InputStream is = null;
        byte[] temp = new byte[200];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open flash data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            // Same derived record size as loadMissionData. Only the first 4 bytes of each record
            // are kept, and the 200-byte buffer must hold the whole body.
            int totalRecordSize = is.available() / recordCount;
            // Rows start at 1 and row 0 stays zero.
            this.flashTable = new byte[recordCount + 1][4];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.flashTable[i + 1][0] = temp[(i * totalRecordSize) + 0];
                this.flashTable[i + 1][1] = temp[(i * totalRecordSize) + 1];
                this.flashTable[i + 1][2] = temp[(i * totalRecordSize) + 2];
                this.flashTable[i + 1][3] = temp[(i * totalRecordSize) + 3];
            }

            is.close();
        } catch (IOException e) {
            System.out.println("Open evt data error!");
        }
        return true;
    }

    // loads skillTable
    private boolean loadQuestData(String path) {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }

        try {
            int high  = is.read();
            int low   = is.read();
            if (high < 0) high += 256;
            if (low  < 0) low  += 256;
            int recordCount = high * 256 + low;

            // Fixed 15-byte record: shorts at 0 and 2, a byte at 4, then five shorts at 5 to 13.
            // 10 records read 150 bytes.
            int recordSize =  15;
            int dataSize = recordCount * recordSize;

            byte[] bytes = new byte[dataSize];
            // Rows start at 1 like the other tables.
            this.skillTable = new short[recordCount + 1][8];

            is.read(bytes, 0, dataSize);

            for(int i = 0; i < recordCount; i++) {
                this.skillTable[i + 1][0] = GameUtil.readShortLittle(bytes, 0 + i * recordSize);
                this.skillTable[i + 1][1] = GameUtil.readShortLittle(bytes, 2 + i * recordSize);
                this.skillTable[i + 1][2] = bytes[4 + i * recordSize];
                this.skillTable[i + 1][3] = GameUtil.readShortLittle(bytes, 5 + i * recordSize);
                this.skillTable[i + 1][4] = GameUtil.readShortLittle(bytes, 7 + i * recordSize);
                this.skillTable[i + 1][5] = GameUtil.readShortLittle(bytes, 9 + i * recordSize);
                this.skillTable[i + 1][6] = GameUtil.readShortLittle(bytes, 11 + i * recordSize);
                this.skillTable[i + 1][7] = GameUtil.readShortLittle(bytes, 13 + i * recordSize);
            }

            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadQuestMarkers(String path) {
        InputStream is = null;
        byte[] temp = new byte[3000];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open mission data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            // Uses 6 bytes of each record (short, byte, short, byte). The body must fit the
            // 3000-byte buffer.
            int totalRecordSize = is.available() / recordCount;

            this.questMarkerTable = new short[recordCount + 1][4];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                this.questMarkerTable[i + 1][0] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + 0);
                this.questMarkerTable[i + 1][1] = temp[(i * totalRecordSize) + 2];
                this.questMarkerTable[i + 1][2] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + 3);
                this.questMarkerTable[i + 1][3] = temp[(i * totalRecordSize) + 5];
            }

            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadFlagValues(String path) {
        InputStream is = null;
        byte[] temp = new byte[218];

        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return false;
        }
        if (is == null) {
            return false;
        }

        // The file is a fixed 218 bytes: 2 skipped bytes, then 72 entries of 3 bytes, since 2 + 72
        // * 3 = 218.
        this.flagValues = new short[72];
        try {
            is.read(temp, 0, 218);

            int idx = 2;
            for (int i = 0; i < 72; i++) {
                // A leading byte above 0 marks a set value. Bytes are signed, so 128 to 255 count
                // as unset and give 0.
                if (temp[idx++] > 0) {
                    this.flagValues[i] = GameUtil.readShortLittle(temp, idx);
                } else {
                    this.flagValues[i] = 0;
                }
                idx += 2;
            }

            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadSpecialItems(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            this.specialItems = null;
            // Entry 0 is an empty record, so ids index from 1.
            this.specialItems = new ItemEntry[recordCount + 1];
            is.read(temp, 0, recordCount * 9);
            this.specialItems[0] = new ItemEntry();

            int idx = 0;
            for (int i = 0; i < recordCount; i++) {
                this.specialItems[i + 1] = new ItemEntry();
                // Of each 9-byte record only the shorts at offsets 2 and 4 are kept. 1000 bytes
                // hold at most 111 records.
                this.specialItems[i + 1].imageId = GameUtil.readShortLittle(temp, idx + 2);
                this.specialItems[i + 1].textId = GameUtil.readShortLittle(temp, idx + 4);
                idx += 9;
            }

            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadSellerData(String path) {
        InputStream is = null;
        byte[] temp = new byte[1000];
        try {
            is = getClass().getResourceAsStream(path);
        } catch (Exception e) {
            System.out.println("Open Seller data error!");
            return false;
        }

        try {
            int recordCount = (is.read() * 256) + is.read();
            int totalRecordSize = is.available() / recordCount;
            this.sellerTable = null;
            // Unlike the other tables this one starts at 0. Each row has record size / 2 shorts,
            // so a 12-byte record gives 6 columns and an odd last byte is dropped.
            this.sellerTable = new short[recordCount][totalRecordSize / 2];
            is.read(temp, 0, is.available());

            for (int i = 0; i < recordCount; i++) {
                for (int j = 0; j < totalRecordSize / 2; j++) {
                    this.sellerTable[i][j] = GameUtil.readShortLittle(temp, (i * totalRecordSize) + (j * 2));
                }
            }
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    private boolean loadTownData(int townId) {
        InputStream is  = null;
        byte[] temp     = new byte[1000];

        try {
            is= getClass().getResourceAsStream("/res/dat/town.dat");
        } catch(Exception e) {
            System.out.println("Open city data error!");
            return false;
        }

        try {
            // The first 105 bytes are three 35-byte 5 by 7 blocks, so townId must be 0 to 2. Town
            // 2 reads bytes 70 to 104.
            is.read(temp, 0, 105);
            int idx = townId * 35;
            for(int i = 0; i < 5; i++) {
                for(int j = 0; j < 7; j++) {
                    this.cityMap[i][j] = temp[idx++];
                }
            }

            // The next 194 bytes are 2 skipped bytes and a 24 by 8 block, read the same for every
            // town.
            is.read(temp, 0, 194);
            this.placeMenus = null;
            this.placeMenus = new byte[24][8];

            int idx2 = 2;
            for(int i = 0; i < 24; i++) {
                for(int j = 0; j < 8; j++) {
                    this.placeMenus[i][j] = temp[idx2++];
                }
            }
        } catch(IOException e) {
        }

        try {
            is.close();
        } catch(IOException e) {
        }
        return true;
    }
    
    
    private boolean loadCityData(String result) {
        InputStream stream = null;
        byte[] readBuffer = new byte[1000];
        try {
            stream = this.getClass().getResourceAsStream(result);
        } catch (Exception e) {
            System.out.println("Open city data error!");
            return false;
        }
    
        try {
            // record count, high byte first
            int dataSize = stream.read() * 256 + stream.read();

            this.placeMenus = null;
            this.placeMenus = new byte[dataSize][8];
        
            // The buffer holds 1000 bytes, so the file can hold at most 125 records of 8 bytes.
            stream.read(readBuffer, 0, dataSize * 8);

            for (int i = 0; i < dataSize; i++) {
                for (int j = 0; j < 8; j++) {
                    this.placeMenus[i][j] = readBuffer[i * 8 + j];
                }
            }
        } catch (IOException e) {
        }
    
        try {
            stream.close();
        } catch (IOException e) {
        }
        return true;
    }
     private boolean loadWugongData(String fileName) {
        InputStream fis = null;
        
        try {
            fis = this.getClass().getResourceAsStream(fileName);
        } catch (Exception e) {
            System.out.println("Open wugong data error!");
        }
        
        try {
            int recordCount = fis.read() * 256 + fis.read();
            this.wugongTable = null;
            byte[] records=new byte[19*recordCount];
            this.wugongTable = new short[recordCount][19];
            
            fis.read(records, 0, recordCount * 19); 
            
            // each record is 19 bytes; some fields are stored unsigned
            for(int i = 0; i < recordCount; i++) {
            	// Record i starts at byte i * 19, so record 2 begins at offset 38.
            	int offset=i*19;
                this.wugongTable[i][0] = records[0+offset];
                this.wugongTable[i][1] = records[1+offset];
                this.wugongTable[i][2] = records[2+offset];
                // Fields 2, 3, 16 and 17 are unsigned bytes. Adding 256 maps a read of -56 back to
                // 200. The other fields stay signed.
                if (this.wugongTable[i][2] < 0)
                    this.wugongTable[i][2] += 256;
                this.wugongTable[i][3] = records[3+offset];
                if (this.wugongTable[i][3] < 0)
                    this.wugongTable[i][3] += 256;
                // Field 4 is a little-endian two-byte value at bytes 4 and 5. Byte 5 is used up by
                // it, so column 5 is always 0.
                this.wugongTable[i][4] = GameUtil.readShortLittle(records, offset + 4);
                this.wugongTable[i][5] = 0;
                this.wugongTable[i][6] = records[6+offset];
                this.wugongTable[i][7] = records[7+offset];
                this.wugongTable[i][8] = records[8+offset];
                this.wugongTable[i][9] = records[9+offset];
                this.wugongTable[i][10] = records[10+offset];
                this.wugongTable[i][11] = records[11+offset];
                this.wugongTable[i][12] = records[12+offset];
                this.wugongTable[i][13] = records[13+offset];
                this.wugongTable[i][14] = records[14+offset];
                this.wugongTable[i][15] = records[15+offset];
                this.wugongTable[i][16] = records[16+offset];
                if (this.wugongTable[i][16] < 0)
                    this.wugongTable[i][16] += 256;
                this.wugongTable[i][17] = records[17+offset];
                if (this.wugongTable[i][17] < 0)
                    this.wugongTable[i][17] += 256;
                this.wugongTable[i][18] = records[18+offset];
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        
        return true;
    }
     	
    // Appends the skills taught by the given master to itemIds as (skill, max level) pairs.
    private boolean loadShifuData(int shifuId) {
        InputStream fis = null;
       
        byte[] tab=new byte[40];
        
        try {
            fis = this.getClass().getResourceAsStream("/res/dat/master.dat");
        } catch(Exception e) {
            System.out.println("Open WgShifu data error!");
        }
        
        if (fis == null) {
            return false;
        }
        try {
            // skip the header and the preceding 40-byte records
            fis.skip(2 + 40 * (shifuId - 1));
            
            fis.read(tab, 0, 40);
           
            // Each record holds 20 (skill id, max level) pairs. Pairs with a skill id of zero or
            // less are left out, so the kept pairs are packed together.
            for (int i = 0; i < 20; i++) {
                if (tab[i * 2] > 0) {
                    this.itemIds[itemCount * 2] = tab[i * 2];
                    this.itemIds[itemCount * 2 + 1] = tab[i * 2 + 1];
                    // itemCount is never reset here, so repeated calls append. itemIds holds 40
                    // shorts, which is 20 pairs across all calls.
                    itemCount++;
                }
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        return true;
    }

    private boolean loadEnemyData(String path) {
        InputStream fis = null;
        
        try {
            fis = this.getClass().getResourceAsStream(path);
        } catch(Exception e) {
            System.out.println("Open Enemy data error!");
        }
        
        try {
        	
            int dataSize = fis.read();
            int lowByte = fis.read();
            if(dataSize<0){
            	dataSize+=256;
            }
            if(lowByte<0){
            	lowByte+=256;
            }
            dataSize = dataSize*256+lowByte;
            byte records[] =new byte[25 * dataSize];
            this.enemyCount = (short)dataSize;
            this.enemies = null;
            // Row 0 is left unused so enemy ids can index the table directly, which is why there
            // are dataSize + 1 rows.
            this.enemies = new short[dataSize+1][17];
        
            fis.read(records, 0, dataSize * 25);
        
            // each record is 25 bytes, mixing byte and two-byte fields
            for(int i = 1; i < 1 + dataSize; i++) {
            	int offset=(i-1)*25;
                this.enemies[i][0] = GameUtil.readShortLittle(records, offset + 0);
                this.enemies[i][1] = GameUtil.readShortLittle(records, offset + 2);
                this.enemies[i][2] = records[offset + 4];
                this.enemies[i][3] = records[offset + 5];
                this.enemies[i][4] = GameUtil.readShortLittle(records, offset + 6);
                this.enemies[i][5] = records[offset + 8];
                this.enemies[i][6] = GameUtil.readShortLittle(records, offset + 9);
                this.enemies[i][7] = records[offset + 11];
                this.enemies[i][8] = GameUtil.readShortLittle(records, offset + 12);
                this.enemies[i][9] = GameUtil.readShortLittle(records, offset + 14);
                this.enemies[i][10] = GameUtil.readShortLittle(records, offset + 16);
                this.enemies[i][11] = records[offset + 18];
                this.enemies[i][12] = records[offset + 19];
                this.enemies[i][13] = records[offset + 20];
                this.enemies[i][14] = GameUtil.readShortLittle(records, offset + 21);
                this.enemies[i][15] = records[offset + 23];
                this.enemies[i][16] = records[offset + 24];
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        return true;
    }
   
    
    // Picks an enemy within five levels of the player, else the first one available.
    private int findTargetEnemy() {
        System.out.println("getBiaoEnemy:"+this.enemyCount+","+this.player.level);
        for (int i = 1; i <= this.enemyCount; i++) {
            // Only rows with a positive column 0 are candidates.
            if (this.enemies[i][0] > 0) {
                // Column 15 must differ from the player's level by -4 to 4, so a level 10 player
                // accepts values 6 through 14.
                if (this.enemies[i][15] - this.player.level > -5
                    && this.enemies[i][15] - this.player.level < 5) {
                    return i;
                }
            }
        }
        for (int i = 1; i <= this.enemyCount; i++) {
            if (this.enemies[i][0] > 0) {
                return i;
            }
        }
        System.out.println("getBiaoEnemy:can't find enemy!!!!!");
        // The fallback of 1 is returned even when row 1 itself has no positive column 0.
        return 1;
    }
    
    private boolean loadFwEvents(String fileName) {
        InputStream fis = null;
        byte readBuffer[] = new byte[1000];
        
        try {
            fis = this.getClass().getResourceAsStream(fileName);
        } catch (Exception e) {
        }
        if (fis == null) {
            System.out.println("Loadfwevt "+ fileName + " no found");
            return false;
        }
        
        try {
            int recordCount = fis.read() * 256 + fis.read();
            this.eventTable = null;
            this.eventTable = new short[recordCount][7];
           
            // The 1000-byte buffer limits the table to 142 records of 7 bytes.
            fis.read(readBuffer, 0, recordCount * 7);
            
            int counter = 0;
            for (int i = 0; i < recordCount; i++){
                this.eventTable[i][0] = readBuffer[counter + 0];
                this.eventTable[i][1] = readBuffer[counter + 1];
                this.eventTable[i][2] = readBuffer[counter + 2];
                this.eventTable[i][3] = readBuffer[counter + 3];
                this.eventTable[i][4] = readBuffer[counter + 4];
                // Column 5 is a little-endian short read from bytes 5 and 6. Column 6 is never
                // filled and stays 0.
                this.eventTable[i][5] = GameUtil.readShortLittle(readBuffer,
                        counter + 5);
                counter = counter + 7;
            }
            
            fis.close();
        } catch (IOException e) {
            return true;
        }
        
        return true;
    }

    public final boolean isAtPosition(int mapId, int tileX, int tileY) {
        if (this.player.currentMapId == mapId && this.player.tileX == tileX
            && this.player.tileY == tileY) {
            return true;
        }
        return false;
    }

    public final boolean isAtArea(int areaId) {
        if (this.activeGroup == areaId) {
            return true;
        }
        return false;
    }

    public final boolean isAtPlace(int placeId) {
        System.out.println("AtPlace:"+placeId+" m_place:"+this.currentPlace);
        if (this.currentPlace == placeId) {
            return true;
        }
        return false;
    }

    // Reads a script variable; negative indices address the local variable array.
    public final int getValue(int index) {
        int value = 0;
        // Index -n reads localVars[n], so -1 to -19 fit the 20-entry array.
        if (index < 0) {
            value = this.localVars[-index];
        } else if (index == 1) {
            value = this.player.money;
        } else if (index == 2) {
            value = this.player.currentMapId;
        } else if (index == 3) {
            value = this.activeGroup;
        } else if (index == 4) {
            value = this.player.fame;
        } else if (index == 5) {
                value = this.player.karma;
        } else if (index == 6) {
                value = this.player.bonusHp;
        } else if (index == 7) {
                value = this.player.reputation;
        } else if (index == 8) {
                value = this.player.expPoints;
        } else if (index == 9) {
                value = this.player.honor;
        } else if (index == 10) {
                value = this.player.bagCapacity;
        } else if (index == 11) {
                value = this.player.level;
        } else if (index == 12) {
                value = this.player.currentEnergy;
        } else if (index == 13) {
                value = this.player.calcMaxEnergy();
        } else if (index == 14) {
                value = this.player.currentInner;
        } else if (index == 15) {
                value = this.player.knownSpellCount;
        } else if (index == 16) {
            // Index 16 reads as 0 for male and 1 for female.
            if (!this.player.female) {
                value = 0;
            } else {
                value = 1;
            }
        } else if (index == 17) {
                value = this.player.sect;
        } else if (index == 18) {
                value = this.player.mapId;
        } else if (index == 20) {
            value = this.player.guildContribution;
        } else if (index >= 21 && index <= 40) {
            value = this.bonusTimers[index - 21];
        }         else if (index == 42) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.tier;
            }
        } else if (index >= 43 && index < 48) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.levels[index - 43];
            }
        } else if (index == 49) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.amount;
            }
        } else if (index == 50) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.memberCount;
            }
        } else if (index == 51) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.id;
            }
        } else if (index == 52) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.rank;
            }
        } else if (index == 53) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.score;
            }
        }
        return value;
    }

    // Writes a script variable and reports changed attributes to the controller.
    public final void setValue(int index, int value) {
        System.out.println("SetV:"+index+","+value);
        // Negative indices go straight to the local array and notify nothing.
        if (index < 0) {
            this.localVars[-index] = value;
            return;
        } else if (index == 4) {
            this.player.fame = value;
            this.controller.reqUpdateAttribute(15, this.player.fame);
        } else if (index == 5) {
                this.player.karma = value;
                this.controller.reqUpdateAttribute(16, this.player.karma);
        } else if (index == 6) {
                this.player.setStat(13, value);
        } else if (index == 7) {
                // Reputation is clamped so it never drops below 0.
                if (value <0){
                        value=0;
                    }
                this.player.reputation = value;
                this.controller.reqUpdateAttribute(14, this.player.reputation);
        } else if (index == 8) {
                // Setting experience may change the total, so both values are sent.
                this.player.setExpPoints(value);
                this.controller.reqUpdateAttribute(1, this.player.expPoints);
                this.controller.reqUpdateAttribute(2, this.player.totalExp);
        } else if (index == 9) {
                this.player.honor = value;
            this.controller.reqUpdateAttribute(17, this.player.honor);
        } else if (index == 10) {
                this.player.bagCapacity = value;
        } else if (index == 12) {
                this.player.currentEnergy = value;
        } else if (index == 14) {
                this.player.currentInner = value;
        } else if (index == 16) {
            if (value == 0){
                this.player.female = false;
            }else{
                this.player.female = true;
        }
        } else if (index == 17) {
            // The sect is stored as a byte, so values outside -128 to 127 wrap.
            this.player.sect = (byte) value;
            this.controller.reqUpdateAttribute(4, this.player.sect);
        } else if (index == 18) {
            this.player.mapId = value;
            this.controller.reqUpdateAttribute(5, this.player.mapId);
        } else if (index == 20) {
            // Guild contribution a script gives (the hall's donation) goes to the guild (47/9).
            this.controller.reqBangpaiDonate(0, value - this.player.guildContribution);
            this.player.guildContribution = (short)value;
        } else if (index > 20 && index < 41) {
            // The value is cut to a short before the negative check, so a large value can wrap and
            // then be clamped; for example 40000 becomes -25536 as a short and is then stored as
            // 0.
            this.bonusTimers[index - 21] = (short) value;
            if(this.bonusTimers[index-21]<0){
            	this.bonusTimers[index-21]=0;
            }
        } else {
            System.out.println("SetV : Variale "+index+" No Found !");
        }
    }

    private boolean canAfford(int kind, int skillId) {
        int value = 0;
        int moneyCost = 0;
        
        if (kind == 1) {
            value = this.player.getSkillExpRemaining(skillId);
        } else {
            value = this.player.getSkillExpNeeded(skillId);
        }
        // The money cost is value * 2 / aptitude. For example, 300 with an aptitude of 20 costs 30.
        // An aptitude of 0 would throw ArithmeticException. Nothing is deducted here.
        moneyCost = value * 2 / this.player.getAptitude();
        if (this.player.money < moneyCost) {
            return false;
        }
        if (kind == 1) {
            if (this.player.expPoints < value) {
                return false;
            }
        }
        
        // When action is 2, honor must also cover the full value.
        if (this.action == 2) {
            if (this.player.honor < value) {
                return false;
            }
        }
        return true;
    }

    // Checks the up to five (attribute, minimum) requirements of the skill at the given slot
    // and that the player has not passed the level the master teaches.
    private boolean meetsConditions(int index) {
        // Skill ids are 1-based, so the table row is the id minus 1.
        short[] conditions = this.wugongTable[this.itemIds[2 * index] - 1];
        for (int i = 0; i < 5; i++) {
            // Columns 6 to 15 hold five (attribute, minimum) pairs, and an attribute of 0 means
            // the pair is unused. Codes below 100 are skill ids and 101 to 110 are base stats. Any
            // other code leaves the value at 0, so it passes only when the minimum is 0 or less.
            if (conditions[6 + i * 2] != 0) {
                int playerValue = 0;
                if (conditions[6 + i * 2] < 100) {
                    playerValue = this.player.getSkillLevelOf(conditions[6 + i * 2]);
                } else if (conditions[6 + i * 2] == 101) {
                    playerValue = this.player.getStrength();
                } else if (conditions[6 + i * 2] == 102) {
                    playerValue = this.player.getAptitude();
                } else if (conditions[6 + i * 2] == 103) {
                    playerValue = this.player.getFortune();
                } else if (conditions[6 + i * 2] == 104) {
                    playerValue = this.player.getAgility();
                } else if (conditions[6 + i * 2] == 105) {
                    playerValue = this.player.getComposure();
                } else if (conditions[6 + i * 2] == 106) {
                    playerValue = this.player.getConstitution();
                } else if (conditions[6 + i * 2] == 107) {
                    playerValue = this.player.fame;
                } else if (conditions[6 + i * 2] == 108) {
                    playerValue = this.player.karma;
                } else if (conditions[6 + i * 2] == 109) {
                    playerValue = this.player.bonusHp;
                } else if (conditions[6 + i * 2] == 110) {
                    playerValue = this.player.reputation;
                }
                
                if (playerValue < conditions[6 + i * 2 + 1]) {
                    return false;
                }
            }
        }
        
        // A skill level equal to the master's maximum still passes. Only a level above it fails.
        if (this.player.getSkillLevelOf(this.itemIds[2 * index]) > this.itemIds[2 * index + 1]) {
            return false;
        }
        return true;
    }

    public final String getText(int id) {
        // Id 0 means no text and skips the table lookup.
        if (id == 0) {
            return "";
        }
        return this.replaceTokens(this.texts.getText(id));
    }

    // Returns the fieldNumber-th '|'-separated field (1-based), or null if there are fewer fields.
    public final String splitField(String text, int fieldNumber) {
        // For "a|b|c", field 2 is "b", field 3 is "c" and field 4 is null. A fieldNumber of 0 or less
        // returns the whole string, and "a||c" gives "" for field 2.
        int startIndex = 0;
        int endIndex = -1;
        int section = 0;
        
        while (section < fieldNumber) {
            startIndex = endIndex + 1;
            endIndex = text.indexOf('|', startIndex);
            section++;
            if (endIndex == -1) {
                break;
            }
        }
        if (endIndex == -1) {
            if (section < fieldNumber) {
                return null;
            } else {
                return text.substring(startIndex);
            }
        } else {
            return text.substring(startIndex, endIndex);
        }
    }
    
    // Returns the text up to the first '|'.
    public final String getShortText(int id) {
        int endIndex;
        String chText = this.texts.getText(id);
        endIndex = chText.indexOf("|", 0);
        if (endIndex >= 0) {
            chText = chText.substring(0, endIndex);
        } else {
            
            // Text without a '|' is returned whole.
            return chText;
        }
        return chText;
    }

    public final ItemRecord getItemInfo(int index) {
        ItemRecord item;
        item = this.itemData.getRecord(index);
        return item;
    }

    public final void addItems(short[] ids, int idCount) {
        
        this.itemData.loadRecords(ids, idCount);
        
        ItemRecord record;
        for (int i = 0; i < idCount; i++) {
            record = this.getItemInfo(ids[i]);
            // The returned text is unused. The lookup runs for each record's textId right
            // after the records are loaded.
            this.getText(record.textId);
        }
    }
    
    public final Image getImage(int id) {
            return this.imageLoader.getItemImage(id);
    }
    
    // Replaces [myname] with the player's name, [mymoney] with the player's money, [vN] with
    // script variable N and [N] with text N.
    private String replaceTokens(String chText) {
        int i = 0;
        int j = 0;
        int match = 0;
        int number = 0;
        String result = "";
        String numberText = "[";

        int textLength = chText.length();
        if (this.player != null) {
            j = 0;
            match = 0;
            result = "";
            while (match < textLength) {
                // 8 is the length of "[myname]", which is skipped after each match. All loops are
                // bounded by the length of the text before any replacement.
                match = chText.indexOf("[myname]", j);
                if (match == -1) {
                    result = result + chText.substring(j);
                    break;
                }
                
                result = result + chText.substring(j, match) + this.player.name;
                j = match + 8;
            }

            i = 0;
            j = 0;
            // An empty result means the input text was empty, so the text is kept as it was.
            if (result.length() > 0) {
                chText = result;
            }
            result = "";
            while (j < textLength) {
                j = chText.indexOf("[mymoney]", i);
                if (j == -1) {
                    result = result + chText.substring(i);
                    break;
                }
                
                result = result + chText.substring(i, j) + this.player.money;
                
                // 9 is the length of "[mymoney]".
                i = j + 9;
            }

            if (result.length() > 0) {
                chText = result;
            }
        }

        i = 0;
        j = 0;
        result = "";
        while (i < textLength) {
            i = chText.indexOf("[", j);
            if (i == -1) {
                break;
            }
            // "[v3]" becomes localVars[3], so "Gold [v3]" with a value of 50 reads "Gold 50". A
            // bracket starting with a digit 1 to 9 is replaced by that text id.
            char type = chText.charAt(i + 1);
            match = chText.indexOf("]", i);
            // An unmatched bracket stops the scan, and the text after the last token is appended
            // unchanged.
            if (match == -1) {
                break;
            }
            if (type == 'v') {
                numberText = chText.substring(i + 2, match);
                try {
                    number = Integer.parseInt(numberText);
                } catch (Exception e) {
                }
                result = result + chText.substring(j, i) 
                            + this.localVars[number];
            } else if (type >= '1' && type <= '9') {
                numberText = chText.substring(i + 1, match);
                try {
                    number = Integer.parseInt(numberText);
                } catch (Exception e) {
                }
                result = result + chText.substring(j, i) 
                            + this.texts.getText(number);
            }
            j = match + 1;
        }
        if (result.length() > 0) {
            if (j < textLength) {
                result += chText.substring(j);
            }
            chText = result;
        }
        return chText;
    }

    // True if any of the given key bits is currently pressed.
    public final boolean isKeyDown(int keyBits) {
        // This is true if any one of the bits in keyBits is pressed.
        if ((this.controller.pressedKeyBits & keyBits) != 0) {
            return true;
        }
        return false;
    }

    // True if the key is pressed now, or was pressed before and is held in a long press.
    private boolean isKeyHeld(int keyBits, boolean isDown) {
        if (!isDown) {
            return false;
        }
        // A key released this frame still counts while the controller reports a long hold.
        if ((this.controller.pressedKeyBits & keyBits) == 0) {
            if ((this.controller.prevKeyBits & keyBits) == 0) {
                return false;
            } else {
                if (this.controller.isKeyRepeating()) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    private boolean initMenu() {
        this.selectedIndex = 0;
        this.menuState = 0;
        this.panelAnim = new Animation();
        this.panelAnim.loadImage("menu", "menu");
        this.menuIndexCount = 0;
        // itemCounts receives the skill types 0 to 11 the player has, in ascending order, so
        // menuIndexCount is at most 12.
        for (int i = 0; i < 12; i++) {
            if (this.player.hasSkillType(i)) {
                this.itemCounts[this.menuIndexCount++] = (byte) i;
            }
        }
        System.out.println("init_wgset:"+this.menuIndexCount);
        this.scrollOffset =0;
        return true;
    }

    public final boolean releaseWgMenu() {
        this.panelAnim = null;
        // References are dropped before the collection so the menu image can be freed.
        System.gc();
        return true;
    }
    
    private boolean initOrderMenu() {
        loadFlagValues("/res/dat/order.dat");
        this.selectedIndex = 0;
        this.menuState = 0;
        this.redrawNeeded = true;
        this.goldPanel = new Animation();
        this.goldPanel.loadImage("menu2", "menu2");
        this.backgroundImages[0] = GameUtil.loadImage("/res/pic/order.png");
        
        return true;
    }
    
    public final boolean releaseOrderMenu() {
        this.goldPanel = null;
        this.backgroundImages[0] = null;
        this.flagValues = null;
        System.gc();
        return true;
    }
    
    private boolean startReadItems() {
        this.isBusy = true;
        this.bgName = "\u8bfb\u53d6\u7269\u54c1\u4fe1\u606f...";
        this.animFrame = 0;
        this.itemLoadKind = 1;
        this.scrollOffset = 0;
        return true;
    }

    public final void startCompose(int itemLoadKind) {
        this.isBusy = true;
        this.bgName ="\u83b7\u53d6\u5408\u6210\u54c1\u5217\u8868...";
        this.animFrame = 0;
        this.itemLoadKind = (byte)itemLoadKind;
    }

    // Loads item records three at a time, one batch per call, until none are left.
    private void updateItemList() {
        int itemType;
        int itemId;
        int addCount;
        int i;
        int total;
        // Three slots, matching the most records one batch can add.
        short[] textIds = new short[3];
        
        if (this.itemLoadKind == 1) {
            // Frame 0 only loads the menu graphics, which is why later frames start reading at
            // (animFrame - 1) * 3.
            if (animFrame != 0) {
                total = this.player.countItemsByType(0);
                i = (animFrame - 1) * 3;
                
                addCount = 0;
                while (i < total&& addCount != 3) {
                    itemId = this.player.getItemIdAt(0,i);
                    // Ids already in the item table are skipped and do not count toward the batch
                    // of three. The batch start still moves by a fixed three per frame: frame 1
                    // scans from index 0 and frame 2 from index 3.
                    if (itemData.indexOf(itemId) < 0) {
                        // itemIds is shared scratch space, so loading items overwrites any (skill,
                        // max level) pairs that loadShifuData stored there.
                        itemIds[addCount++] = (short) itemId;
                    }
                    i++;
                }
                
                if (addCount > 0) {
                    this.addItems(this.itemIds, addCount);
                    for (i = 0; i < addCount; i++) {
                        ItemRecord record = this.getItemInfo(itemIds[i]);
                        itemType = record.imageId;
                        this.getImage(itemType);
                    }
                }
                
                // Loading ends on the first frame whose batch adds no new record, and the scene
                // then moves on.
                if (addCount == 0) {
                    this.isBusy = false;
                    this.initScene(3, 2, 0);
                }
            } else {
                this.itemMenu = new Animation();
                this.itemMenu.loadImage("itemmenu", "itemmenu");
                this.backgroundImages[0] = GameUtil.loadImage("/res/pic/word1.png");
            }
            
            this.animFrame++;
            return;
        }
        
        if (this.itemLoadKind == 2) {
            total = this.composer.composeCount;
            // The compose list has no setup frame, so reading starts at animFrame * 3 from the
            // first call.
            i = this.animFrame * 3;
            addCount = 0;
            
            while (i < total && addCount != 3) {
                itemType = this.composer.getComposeItemId(i);
                if (this.itemData.indexOf(itemType) < 0) {
                    this.itemIds[addCount++] = (short) itemType;
                }
                i++;
            }
            
            if (addCount > 0) {
                this.addItems(this.itemIds, addCount);
                for (i = 0; i < addCount; i++) {
                    ItemRecord record = this.getItemInfo(itemIds[i]);
                    textIds[i] = record.textId;
                }
                this.texts.preloadTexts(textIds, addCount);
            }
            
            if (addCount == 0) {
                this.isBusy = false;
                this.composer.openComposeList();
            }
            
            this.animFrame++;
            return;
        }
    }
    
    private boolean cleanItemMenu() {
        this.itemMenu = null;
        this.goldPanel = null;
        this.backgroundImages[0] = null;
        System.gc();
        // This returns false, unlike the other release methods.
        return false;
    }

    private boolean initSignMenu() {
        loadQuestData("/res/dat/sign.dat");
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.menuState = 0;
        this.redrawNeeded = true;
        this.panelAnim = new Animation();
        this.panelAnim.loadImage("menu", "menu");
        this.player.loadKnownSpells();
        System.gc();
        return true;
    }

    private boolean releaseMenus() {
        this.skillTable = null;
        this.panelAnim = null;
        System.gc();
        return true;
    }

    private boolean initStateMenu() {
        this.stateMenu = new Animation();
        this.stateMenu.loadImage("state", "state");
        return true;
    }

    private boolean releaseStateMenu() {
        this.stateMenu = null;
        System.gc();
        return true;
    }
    
    public final boolean containsState(int id) {
        for (int i = 0; i < this.stateCount; i++) {
            if (this.stateIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsFlag(int flagId) {
        for (int i = 0; i < this.scriptFlagCount; i++) {
            if (this.scriptFlags[i] == flagId) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsQuestMarker(int id) {
        for (int i = 0; i < this.questMarkerCount; i++) {
            if (this.questMarkerIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsSpecialItem(int id) {
        for (int i = 0; i < this.specialItemCount; i++) {
            if (this.specialItemIds[i] == id) {
                return true;
            }
        }
        return false;
    }
    
    // Adds or removes a state id; returns true only when one was removed.
    public final boolean setState(short id, boolean isOn) {
        if (isOn) {
            if (this.containsState(id)) {
                return false;
            }
            // Once the list is full at 100, new ids are dropped and false is returned, the same as
            // for a duplicate.
            if (this.stateCount < 100) {
                this.stateIds[stateCount] = id;
                stateCount++;
            }
        } else {
            for (int i = 0; i < this.stateCount; i++) {
                if (this.stateIds[i] == id) {
                    // Later entries shift left to keep their order. The cleared 0 remains only
                    // when the removed entry was the last one.
                    this.stateIds[i] = 0;
                    for (int j = i; j < this.stateCount - 1; j++) {
                        this.stateIds[j] = this.stateIds[j + 1];
                    }
                    this.stateCount--;
                    // Adding never produces duplicates, so removing the first match removes the id
                    // completely.
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Adds or removes a flag id; returns true when the list changed.
    public final boolean setFlag(int flagId, boolean turnOn) {
        boolean isOk = false;
        if (turnOn) {
            if (this.containsFlag(flagId)) {
                return false;
            }
            // When the list holds 100 flags, adding fails and false is returned.
            if (this.scriptFlagCount < 100) {
                this.scriptFlags[scriptFlagCount] = (short) flagId;
                scriptFlagCount++;
                isOk = true;
            }
        } else {
            for (int i = 0; i < this.scriptFlagCount; i++) {
                if (this.scriptFlags[i] == flagId) {
                    this.scriptFlags[i] = 0;
                    for (int j = i; j < this.scriptFlagCount - 1; j++) {
                        this.scriptFlags[j] = this.scriptFlags[j + 1];
                    }
                    isOk = true;
                    this.scriptFlagCount--;
                    return isOk;
                }
            }
            return isOk;
        }
        return isOk;
    }

  /**
   * The ids are kept packed in questMarkerIds[0..questMarkerCount). Adding a present id, or adding when
   * 100 are stored, returns false. Removing an absent id also returns false.
   */
  public final boolean setQuestMarker(int id, boolean add)
  {
    boolean changed = false;
    if (add)
    {
      if (containsQuestMarker(id))
      {
        return false;
      }

      if (questMarkerCount < 100)
      {
        questMarkerIds[questMarkerCount] = (short) id;
        questMarkerCount++;
        changed = true;
      }
    } else if (!add)
    {
      for (int index = 0; index < questMarkerCount; index++)
      {
        if (questMarkerIds[index] == id)
        {
          questMarkerIds[index] = 0;

          // Later ids are shifted left by one to close the gap.
          for (int j = index; j < questMarkerCount - 1; j++)
          {
            questMarkerIds[j] = questMarkerIds[j + 1];
          }

          questMarkerCount--;
          return true;
        }
      }
    }
    return changed;
  }

  public final void clearSpecialItems()
  {
    specialItemCount = 0;
  }

  /**
   * This follows the same rules as setQuestMarker, applied to specialItemIds.
   */
  public final boolean setSpecialItem(int id, boolean add)
  {
    boolean changed = false;
    System.out.println("changesign4");
    if (add)
    {
      if (containsSpecialItem(id))
      {
        return false;
      }

      if (specialItemCount < 100)
      {
        specialItemIds[specialItemCount] = (short) id;
        specialItemCount++;
        changed = true;
      }
    } else if (!add)
    {
      for (int index = 0; index < specialItemCount; index++)
      {
        if (specialItemIds[index] == id)
        {
          specialItemIds[index] = 0;

          for (int j = index; j < specialItemCount - 1; j++)
          {
            specialItemIds[j] = specialItemIds[j + 1];
          }

          specialItemCount--;
          return true;
        }
      }
    }
    return changed;
  }

  /**
   * Only one FarmScreen may run at a time. A second request only shows a busy message until
   * clearWork drops it.
   */
  public final void startTask(int kind, int level)
  {
    if (composer != null)
    {
      setMessageText("工作进行中，稍后再试");
    } else
    {
      composer = new FarmScreen(this);
      // Kind 2 at level 4 is handled as kind 3.
      if (kind == 2 && level == 4)
      {
        kind = 3;
      }

      composer.enter(kind, level, 0);
      hideInfo = true;
    }
  }

  public final void startTaskOffset(int offset, int arg)
  {
    if (composer != null) {
      setMessageText("工作进行中，稍后再试");
      return;
    }
    composer = new FarmScreen(this);
    // Offset tasks take kinds from 3 upward with level 0.
    composer.enter(3 + offset, 0, arg);
    hideInfo = true;
  }

  public final void resetState(int newState)
  {
    action = (byte) newState;
    menuState = 0;
    selectedIndex = 0;
    subCursor = 0;
    bankMenu = new Animation();
    bankMenu.loadImage("diag4", "bank");
    inputAmount = 0;

    count = 0;
    // Only states 1 and 2 request bank contents from the server.
    if (newState == 1 || newState == 2)
    {
      controller.reqGetBank();
    }

    hideInfo = false;
    scrollOffset = 0;
  }

  private void releaseBank()
  {
    bankMenu = null;
    System.gc();
  }

  public final void setMode(int newMode)
  {
    action = (byte) newMode;
    menuState = 0;
    // Each mode rebuilds its panels. Modes 1 and 2 ask for the storage list (13) first. Any other value opens
    // the bangpai view at menu state 3.
    if (action == MODE_ITEM)
    {
      controller.reqStorageList();
      itemMenu = new Animation();
      itemMenu.loadImage("itemmenu", "itemmenu");
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      hideInfo = true;
    } else if (action == MODE_GOLD)
    {
      controller.reqStorageList();
      goldPanel = new Animation();
      goldPanel.loadImage("menu2", "menu2");
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      redrawNeeded = true;
      menuState = 0;
      selectedIndex = 0;
      subCursor = -1;
      inputAmount = 0;
      count = 0;
      hideInfo = true;
    } else if (action == MODE_DEPOSIT)
    {
      itemMenu = new Animation();
      itemMenu.loadImage("itemmenu", "itemmenu");
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      hideInfo = false;
    } else
    {
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      menuState = 3;
      controller.reqTrade(3, 0, null, 0);
      hideInfo = true;
    }

  }

  public final void openGemBench(int value)
  {
    itemMenu = new Animation();
    itemMenu.loadImage("itemmenu", "itemmenu");
    bankMenu = new Animation();
    bankMenu.loadImage("diag4", "bank");
    menuState = 0;
    selectedIndex = 0;
    choiceIndex = -1;
    pendingSlot = -1;
    // The value is cut to a byte, so 300 becomes 44.
    amount = (byte) value;
    hideInfo = true;
  }

  public final void openItemList()
  {
    itemMenu = new Animation();
    itemMenu.loadImage("itemmenu", "itemmenu");

    scrollOffset = 0;
    itemCount = 0;

    // Only type-1 items are listed. itemIds holds 40 entries.
    for (int slot = 0; slot < player.countItemsByType(0); slot++)
    {
      if (player.getItemType(0, slot) == 1)
      {
        itemIds[itemCount++] = (short) slot;
      }
    }

    // selectedIndex stays -1 when the list is empty.
    selectedIndex = -1;
    if (itemCount > 0)
    {
      selectedIndex = 0;
    }

    redrawNeeded = true;
    hideInfo = true;
  }

  private void releaseItemMenu()
  {
    itemMenu = null;
  }

  private void releaseItemAndBankMenus()
  {
    itemMenu = null;
    bankMenu = null;
    System.gc();
  }

  private void releaseGoldAndBankMenus()
  {
    goldPanel = null;
    bankMenu = null;
    System.gc();
  }

  public final void forwardToTask(int first, int second)
  {
    if (composer != null)
      composer.onResult((first), second);
  }

  public final void notifyServer(int kind, int value, int extra)
  {
    controller.reqUseItem((kind), (value), extra);
  }

  public final void clearNearPlayers()
  {
    System.out.println("<Debug>clearNearPlayer");
    actorCount = 0;

    for (int i = 0; i < 20; i++)
    {
      actors[i] = null;
    }
  }

  /**
   * Only the first npcCount entries are cleared.
   */
  private void clearPendingItems()
  {
    for (int i = 0; i < npcCount; i++)
    {
      npcList[i] = null;
    }

    npcCount = 0;
  }

  private void drawNearPlayers(Graphics g)
  {
    for (int i = 0; i < actorCount; i++)
    {
      ControlState actor = actors[i];
      actor.tick();

      // An actor whose style is still -1 has no details yet. The infoRequested flag makes sure its info is
      // requested only once.
      if (actor.style == MODE_NONE)
      {
        if (!actor.infoRequested)
        {
          controller.reqQueryPlayerInfo(actor.id, false);
          actor.infoRequested = true;
        }
        actor.step();
      } else if (!map.isInView(actor.gridX, actor.gridY))
      {
        actor.step();
      } else
      {
        // Tiles are 16 px. With gridX 5 and cameraX 2, baseX is 56, the middle of the fourth tile.
        // With gridY 3 and cameraY 1, baseY is 46, two pixels above the tile's bottom edge.
        int baseX = 16 * (actor.gridX - map.cameraX) + 8 + 0 + actor.pixelX;
        int baseY = 16 * (actor.gridY - map.cameraY + 1) - 2 + 0
            + actor.pixelY;
        // walking frame row follows the facing direction
        int frame = 0;
        if (actor.facing == 2)
        {
          frame = 4;
        } else if (actor.facing == 8)
        {
          frame = 5;
        } else if (actor.facing == 4)
        {
          frame = 6;
        } else if (actor.facing == 6)
        {
          frame = 7;
        }

        // The step frame advances while walking and also from 1 or 3, so an actor that stops
        // always comes to rest on frame 0 or 2.
        if (actor.moveDirection > 0 || actor.stepFrame == 1
            || actor.stepFrame == 3)
        {
          actor.stepFrame = (byte) ((actor.stepFrame + 1) % 4);
        }

        int screenY = baseY - map.offsetY;
        int screenX = baseX - map.offsetX;
        // The sprite is drawn only in phase 0. The name is drawn in phases 0 and 1.
        if (nameDisplay == NAME_DISPLAY_ALL)
        {
          if (actor.moveDirection > 0)
          {
            actor.sprite.drawFrame(g, frame, controller.frameCounter % 8,
                screenX, screenY, 0);
          } else
          {
            actor.sprite.drawAt(g, frame - 4, screenX, screenY, true, 0);
          }
        }

        if (nameDisplay < 2)
        {
          drawCenteredText(g, screenX, screenY, actor.name);
        }
        actor.step();
        if (actor.hasFlag())
          GameUtil.drawClippedRegion(g, mapIconImage, 9 * (controller.frameCounter / 2 % 5), 45, 9, 15, screenX - 4, screenY - 53);
      }
    }
  }

  public final synchronized void updateNearPlayer(int id, int newWeaponId, int newFlags)
  {
    System.out.println(new StringBuffer("updateNearPlayer:").append(id).toString());
    int idx = 0;
    while (idx < actorCount)
    {
      if (actors[idx].id == id)
      {
        System.out.println(new StringBuffer("updateNearPlayer:").append(id).append(",")
            .append(actors[idx].style).toString());
        actors[idx].flags = (byte) (newFlags);
        short oldCategory;
        if (actors[idx].weaponId == 0)
        {
          oldCategory = 3;
        } else
        {
          ItemRecord oldRec;
          if ((oldRec = getItemInfo(actors[idx].weaponId)) == null)
          {
            oldCategory = 3;
          } else if ((oldCategory = oldRec.category) > 5)
          {
            oldCategory = 3;
          }
        }

        short newCategory;
        if (newWeaponId == 0)
        {
          newCategory = 3;
        } else
        {
          ItemRecord newRec;
          if ((newRec = getItemInfo(newWeaponId)) == null)
          {
            newCategory = 3;
          } else if ((newCategory = newRec.category) > 5)
          {
            newCategory = 3;
          }
        }

        actors[idx].weaponId = (short) (newWeaponId);
        // the walking sprite is reloaded only when the held item's category changes
        if (newCategory != oldCategory)
        {
          actors[idx].sprite = new Animation();
          int spriteNo;
          if (!actors[idx].female)
          {
            spriteNo = 2 + actors[idx].style;
          } else
          {
            spriteNo = actors[idx].style;
          }
          // walkImages has four slots, so spriteNo (mode + 2, or mode when pressed) must be 1 to 4.
          // Each walk image is loaded once and then reused.
          if (walkImages[spriteNo - 1] == null)
          {
            walkImages[spriteNo - 1] = GameUtil.loadImage(new StringBuffer("/res/pic/walk").append(Integer.toString(spriteNo)).append(".png").toString());
          }

          actors[idx].sprite.initAnimation(walkImages[spriteNo - 1], new StringBuffer("walk").append(Integer.toString(spriteNo)).append(
              Integer.toString(newCategory)).toString());
        }
        break;
      }
      ++idx;
    }
  }

  /**
   * Only actors already in the list are updated, and an unknown id is ignored. Unlike
   * updateNearPlayer, this always rebuilds the sprite.
   */
  public final synchronized void setNearPlayer(int id, String name,
                                               byte style, byte femaleFlag, int weaponId,
                                               int flags)
  {
    System.out.println(new StringBuffer("setNearPlayer:")
        .append((id)).append(",").append((style)).append(",")
        .append((weaponId)).append(",").append((actorCount)).toString());
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        actors[idx].name = (name);
        actors[idx].style = style;
        if ((femaleFlag) == 1)
        {
          actors[idx].female = true;
        } else
        {
          actors[idx].female = false;
        }
        actors[idx].weaponId = (short) (weaponId);
        actors[idx].flags = (byte) (flags);
        actors[idx].sprite = new Animation();

        int spriteNo;
        if (!actors[idx].female)
        {
          spriteNo = 2 + actors[idx].style;
        } else
        {
          spriteNo = actors[idx].style;
        }

        short category;
        if (actors[idx].weaponId == 0)
        {
          category = 3;
        } else
        {
          ItemRecord rec;
          if ((rec = getItemInfo(actors[idx].weaponId)) == null)
          {
            category = 3;
          } else if ((category = rec.category) > 5)
          {
            category = 3;
          }
        }

        if (walkImages[spriteNo - 1] == null)
        {
          walkImages[spriteNo - 1] = GameUtil.loadImage(new StringBuffer("/res/pic/walk").append(Integer.toString(spriteNo)).append(".png").toString());
        }
        actors[idx].sprite.initAnimation(walkImages[spriteNo - 1], new StringBuffer("walk").append(Integer.toString(spriteNo)).append(
            Integer.toString(category)).toString());
        break;
      }
    }
  }

  public final void removeNearPlayer(int id, int ownerId)
  {
    // Removal is applied only when ownerId matches player.currentMapId.
    if (ownerId != player.currentMapId)
    {
      return;
    }

    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        actors[idx] = null;

        // shift the remaining players down one slot
        for (int j = idx; j < actorCount - 1; j++)
        {
          actors[j] = actors[j + 1];
        }

        // After the shift the last slot is cleared so that no actor appears twice.
        actors[actorCount - 1] = null;
        actorCount--;
        break;
      }
    }

  }

  public final synchronized void updateNearPlayerPos(int id, int x, int y)
  {
    boolean found = false;
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        found = true;
        actors[idx].setPosition(x, y);
      }
    }

    // Every entry with this id is moved. An unknown id becomes a new actor only while fewer than
    // 20 are tracked, and beyond that the update is lost.
    if (!found && actorCount < 20)
    {
      ControlState actor;
      (actor = new ControlState(id)).setPosition(x, y);
      actors[actorCount++] = actor;
    }

  }

  public final synchronized void updateNearPlayerData(int id, int x, int y,
                                                      byte[] data, int offset)
  {
    boolean found = false;
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        found = true;
        actors[idx].pushPath(x, y, data, offset);
      }
    }

    if (!found && actorCount < 20)
    {
      ControlState actor;
      (actor = new ControlState(id)).pushPath(x, y, data, offset);
      actors[actorCount++] = actor;
    }
  }

  public final void closeLeader()
  {
    walkSprite = null;
    loadWalkSprite();
  }

  public final void showTextFor(int id)
  {
    messageBox.addSystemMessage(getText(id));
  }

  public final void drawScrollingText(Graphics g, int y)
  {
    if (unreadScrollStep == 0)
    {
      // The scroll speed grows with the backlog: 5 px per frame under 3 unread lines, 8 under 6
      // and 12 otherwise. unreadScrollStep 0 means the next line has to be fetched.
      int total;
      if ((total = messageBox.getUnreadCount()) < 3)
      {
        unreadScrollSpeed = 5;
      } else if (total < 6)
      {
        unreadScrollSpeed = 8;
      } else
      {
        unreadScrollSpeed = 12;
      }

      unreadLine = messageBox.nextUnreadLine();
      if (unreadLine == null)
      {
        return;
      }
    }

    int lineHeight = GameUtil.fontHeight() + 2;

    for (int x = 0; x < 240; x += 32)
    {
      GameUtil.drawClippedRegion(g, maskImage, 0, 0, 32, lineHeight, x, y);
    }

    g.setColor(16777215);
    g.setClip(2, y, 236, lineHeight);
    g.drawString(unreadLine, 238 - unreadScrollStep * unreadScrollSpeed, y + 1, 20);

    ++unreadScrollStep;
    // The clip is restored to the full 240x320 screen for later drawing.
    g.setClip(0, 0, 240, 320);
    int textWidth = GameUtil.textWidth(unreadLine);
    // The line restarts once it has fully left the box. For a 100 px line at speed 5 that happens
    // at step 68, since 340 is more than 336.
    if (unreadScrollStep * unreadScrollSpeed > textWidth + 240 - 4)
    {
      unreadScrollStep = 0;
    }
  }

  public final void drawChannelScrollingText(Graphics g)
  {
    if (channelScrollStep == 0)
    {
      channelLine = messageBox.nextChannelMessage();
      if (channelLine == null)
      {
        return;
      }
    }

    int lineHeight = GameUtil.fontHeight() + 2;

    for (int x = 0; x < 240; x += 32)
    {
      // The strip background is drawn 12 px above the top of the screen.
      g.drawImage(maskImage, x, -12, 20);
    }

    g.setColor(16777215);
    g.setClip(2, 0, 236, lineHeight);
    g.drawString(channelLine, 238 - channelScrollStep * 5, 1, Graphics.TOP
        | Graphics.LEFT);
    ++channelScrollStep;
    g.setClip(0, 0, 240, 320);
    int textWidth = GameUtil.textWidth(channelLine);
    if (channelScrollStep * 5 > textWidth + 240 - 4)
    {
      channelScrollStep = 0;
    }

  }

  public final void showDialog(int kind, String first, String second)
  {
    InputForm form = new InputForm(controller, kind);
    controller.activeForm = form;
    Display.getDisplay(controller.midlet).setCurrent(form);
    // The form is shown before its fields are filled, and null inputs leave fields untouched.
    if (first != null)
    {
      form.setInput(first);
    }

    if (second != null)
    {
      form.setSecondInput(second);
    }

  }

  public final void showChannelDialog(int kind, int value)
  {
    InputForm form = new InputForm(controller, kind);
    controller.activeForm = form;
    Display.getDisplay(controller.midlet).setCurrent(form);
    form.selectChannel(value);
  }

  public final void showChoice(int id, String text, boolean flag)
  {
    messageBox.addFriend(id, text, flag);
  }

  public final void clearPrompt()
  {
    messageBox.refreshCandidates();
  }

  public final void showPrompt(int id, String name)
  {
    messageBox.addCandidate(id, name);
  }

  public final void startPrompt()
  {
    // The list opens only when there is a pending entry.
    if (messageBox.listPurpose > 0)
    {
      activeOverlay = 1;
      messageBox.resetCursor();
    }

  }

  /**
   * activeOverlay selects the overlay. 1 is the contact list and 2 is its six-entry action menu. 3 is
   * a trade, 4 is bangpai data and 5 is the team screen. 6 is the aux menu, 7 is a profile and 8 is
   * a match request. 0x40000 backs out, and 0x20000, 0x10000 or 0x20 confirms.
   */
  private void handleOverlayInput()
  {
    if (activeOverlay == 1)
    {
      if (isKeyDown(0x40000))
      {
        activeOverlay = 0;
      } else if (!isKeyDown(0x20000) && !isKeyDown(0x10000)
          && !isKeyDown(0x20))
      {
        if (isKeyDown(0x1000))
        {
          messageBox.moveList(0);
        } else if (isKeyDown(0x8000))
        {
          messageBox.moveList(1);
        } else if (isKeyDown(0x2000))
        {
          messageBox.moveList(2);
        } else if (isKeyDown(0x4000))
        {
          messageBox.moveList(3);
        }
      } else if (messageBox.getSelectedIndex() >= 0)
      {
        if (messageBox.listPurpose == 1)
        {
          activeOverlay = 2;
          selectedIndex = 0;
        } else if (messageBox.listPurpose == 2)
        {
          // List purpose 2 has no action on confirm.
          ;
        } else if (messageBox.listPurpose == 3)
        {
          matchState = 0;
          activeOverlay = 8;
          controller.reqInviteTarget(0, messageBox.getSelectedId());
        } else if (messageBox.listPurpose == 4)
        {
          activeOverlay = 0;
          controller.reqTeamInvite(messageBox.getSelectedId());
        }
      }
    } else if (activeOverlay == 2)
    {
      if (isKeyDown(0x40000))
      {
        activeOverlay = 1;
      } else if (!isKeyDown(0x10000) && !isKeyDown(0x20000))
      {
        if (isKeyDown(0x1000))
        {
          if (selectedIndex > 0)
          {
            --selectedIndex;
          }
        } else if (isKeyDown(0x8000))
        {
          if (selectedIndex < 5)
          {
            ++selectedIndex;
          }
        }
      } else if (selectedIndex == 0)
      {
        // Entry 0 stays in the action menu after sending.
        controller.reqPk(messageBox.getSelectedId());
      } else if (selectedIndex == 1)
      {
        controller.reqAddHot(messageBox.getSelectedId());
        activeOverlay = 0;
      } else if (selectedIndex == 2)
      {
        activeOverlay = 0;
        setSceneState(3, 7, 0);
        messageBox.loadResources();
        messageBox.openPrivateChat(messageBox.getSelectedId(), messageBox
            .getSelectedName());
      } else if (selectedIndex == 3)
      {
        activeOverlay = 0;
        setSceneState(3, 7, 0);
        messageBox.loadResources();
        messageBox.openCompose(messageBox.getSelectedId(), messageBox
            .getSelectedName());
      } else if (selectedIndex == 4)
      {
        matchState = 0;
        activeOverlay = 8;
        controller.reqInviteTarget(0, messageBox.getSelectedId());
      } else if (selectedIndex == 5)
      {
        tradeSession = new TradeSession(this);
        tradeSession.askTrade(messageBox.getSelectedId(), messageBox.getSelectedName());
        activeOverlay = 3;
      }
    } else if (activeOverlay == 3)
    {
      if (tradeSession.update())
      {
        activeOverlay = 0;
        tradeSession = null;
      }
    } else if (activeOverlay == 4)
    {
      bangpaiData.handleInput();
    } else if (activeOverlay == 5)
    {
      teamScreen.handleInput();
    } else if (activeOverlay == 7)
    {
      if (isKeyDown(0x40000))
      {
        activeOverlay = 0;
      }
    } else if (activeOverlay == 8)
    {
      handleTradeInput();
    }

  }

  public final void cancelTrade()
  {
    activeOverlay = 0;
    tradeSession = null;
    messageBox.addSystemMessage("交易结束");
  }

  /**
   * matchState 1 means the request was refused. That branch draws nothing, returns to state 0 and
   * shows a message.
   */
  private void drawDuelPrompt(Graphics g)
  {
    if (matchState == 0)
    {
      int offsetX = 0;
      int offsetY = 0;
      drawFrame(g, 36, 92, 168, 26);
      drawFrame(g, 75, 118, 90, 20 + GameUtil.fontHeight());
      g.setColor(16777215);
      String text = "等待对方回应切磋请求";
      g.drawString(text, offsetX + 120 - GameUtil.textWidth(text) / 2, offsetY
          + 92 + (26 - GameUtil.fontHeight()) / 2, Graphics.TOP
          | Graphics.LEFT);
      text = "取消";
      g.drawString(text, offsetX + 120 - GameUtil.textWidth(text) / 2, offsetY
          + 128, Graphics.TOP | Graphics.LEFT);
      drawCursor(g, offsetX + 78, offsetY + 130);
    } else if (matchState == 1)
    {
      activeOverlay = 0;
      setMessageText("对方不接受切磋");
    } else if (matchState == 2)
    {
      int offsetX = 0;
      int offsetY = 0;
      drawFrame(g, 36, 92, 168, 26);
      drawFrame(g, 75, 118, 90, 22 + GameUtil.fontHeight() * 2);
      g.setColor(16777215);
      String text = new StringBuffer(String.valueOf(bgName)).append("向您发出比武邀请")
          .toString();
      g.drawString(text, offsetX + 120 - GameUtil.textWidth(text) / 2,
          offsetY + 92 + (26 - GameUtil.fontHeight()) / 2,
          Graphics.TOP | Graphics.LEFT);
      text = "同意";
      g.drawString(text, offsetX + 120 - GameUtil.textWidth(text) / 2,
          offsetY + 128, Graphics.TOP | Graphics.LEFT);
      text = "取消";
      g
          .drawString(text, offsetX + 120 - GameUtil.textWidth(text) / 2,
              offsetY + 130 + GameUtil.fontHeight(), Graphics.TOP
              | Graphics.LEFT);
      // The cursor moves down one text line, plus 2 px, when inviteChoice is 1.
      drawCursor(g, offsetX + 78, offsetY + 130 + inviteChoice
          * (2 + GameUtil.fontHeight()));
    }

  }

  /**
   * matchState 0 is an outgoing match request and can only be cancelled. matchState 2 is an
   * incoming invitation, where inviteChoice 0 accepts and 1 declines.
   */
  private void handleTradeInput()
  {
    if (isKeyDown(0x40000))
    {
      if (matchState == 0)
      {
        controller.reqInvite(2);
        activeOverlay = 0;
      }
    } else if (!isKeyDown(0x20000) && !isKeyDown(0x10000)
        && !isKeyDown(0x20))
    {
      if (isKeyDown(0x1000))
      {
        if (matchState == 2)
        {
          if (inviteChoice == 1)
          {
            inviteChoice = 0;
          }
        }
      } else if (isKeyDown(0x8000))
      {
        if (matchState == 2)
        {
          if (inviteChoice == 0)
          {
            inviteChoice = 1;
          }
        }
      }
    } else if (matchState == 0)
    {
      controller.reqInvite(2);
      activeOverlay = 0;
    } else if (matchState == 2)
    {
      // Accepting keeps state 8 open, while declining closes it.
      if (inviteChoice == 0)
      {
        controller.reqInviteReply(1, 1, inviterId);
      } else
      {
        controller.reqInviteReply(1, 0, inviterId);
        activeOverlay = 0;
        System.out.println(new StringBuffer("<Debug>handlePlayerMatch:").append(mode).append(",").append(subState).toString());
      }
    }

  }

  private void drawOverlay(Graphics g)
  {
    if (activeOverlay == 1)
    {
      if (messageBox == null)
      {
        System.out.println("drawPrompt:null");
      }

      // messageBox must be set here. The null check only logs.
      messageBox.paintList(g, false);
    } else if (activeOverlay == 2)
    {
      messageBox.paintList(g, false);
      chatPanel.setCurrent(46);
      chatPanel.draw(g, 120, 120, 0);
      drawCursor(g, 79, 115 + selectedIndex * 16);
    } else if (activeOverlay == 3)
    {
      tradeSession.drawTrade(g);
    } else if (activeOverlay == 4)
    {
      bangpaiData.paint(g);
    } else if (activeOverlay == 5)
    {
      teamScreen.paint(g);
    } else if (activeOverlay == 7)
    {
      messageBox.paintProfile(g);
    } else if (activeOverlay == 8)
    {
      drawDuelPrompt(g);
    }

  }

  public final void refreshHome()
  {
    player.onDeath();
  }

  public final void showText(int first, int second, String text)
  {
    messageBox.onFriendFound(first, second, text);
  }

  /**
   * Packet type 1 is an incoming trade request: an int id at offset 1, a short name length at
   * offset 5 and the name from offset 7, all little-endian. Any other type goes to the open trade
   * session and is dropped when none is open.
   */
  public final synchronized void handlePacket(byte[] data, int len)
  {
    if (data[0] == 1)
    {
      int playerId = GameUtil.readIntLittle(data, 1);
      // In mode 4 the requester gets a busy reply, sent before the length checks below.
      if (mode == 4)
      {
        controller.reqGameData(playerId);
        return;
      }

      if (tradeSession != null)
      {
        return;
      }

      if (len < 7 || len > data.length)
      {
        return;
      }

      int playerNameLen = GameUtil.readShortLittle(data, 5);
      // The name length must fit in the bytes after offset 7. With len 7 only a zero length
      // passes.
      if (playerNameLen < 0 || playerNameLen > len - 7)
      {
        return;
      }

      tradeSession = new TradeSession(this);
      String s = GameUtil.readString16(data, 7, playerNameLen);
      tradeSession.openTrade(playerId, s);
      activeOverlay = 3;
    } else
    {
      if (tradeSession == null)
      {
        return;
      }

      tradeSession.handleCommand(data, len);
    }

  }

  public final boolean hasItem(int id)
  {
    int index;
    if ((index = controller.mailStore.findBlocked(id)) >= 0)
    {
      return true;
    }

    return false;
  }

  public final void clearWork()
  {
    composer = null;
    System.gc();
  }

  /**
   * Dropping the session also returns the overlay to state 0.
   */
  public final void clearTrade()
  {
    // In the guild hall (mode 8) bangpaiData also holds the hall data, which stays.
    if (mode != 8)
      bangpaiData = null;
    System.gc();
    activeOverlay = 0;
  }

  public final void clearBrowse()
  {
    teamScreen = null;
    System.gc();
    activeOverlay = 0;
  }
  
  public final void setItemFiltered(int id, boolean value)
  {
    controller.mailStore.setBlocked(id, value);
  }

  public final void sendBlockList()
  {
    controller.mailStore.saveSettings(composer.autoRest, composer.filterItems);
  }

  public final void doBangpai(int kind)
  {
    System.out.println(new StringBuffer("<Debug>DoBangpai:").append(kind).toString());
    if (kind == 1)
    {
      // A player whose guildId is above 0 cannot create one.
      if (player.guildId > 0)
      {
        setMessageText("不能创建帮派");
      } else
      {
        showDialog(29, null, null);
      }
    } else if (kind == 2)
    {
      controller.reqGuildPacket(1, 1);
    } else if (kind == 3)
    {
      controller.reqGuildPacket(0, 1);
    }

  }

  public final void handleBangpaiPacket(byte[] data, int len)
  {
    // The overlay switches to the bangpai state before the packet is read. The data object is
    // created on first use.
    activeOverlay = 4;
    if (bangpaiData == null)
    {
      bangpaiData = new GuildPanel(this);
      bangpaiData.initPanel();
    }

    bangpaiData.loadInfo(data, len);
  }

  public final void onBangpaiResult(int id, String first, String second,
                                    int count, String last)
  {
    if (bangpaiData != null)
    {
      bangpaiData.openApply(id, first, second, count, last);
    }

    // When the result concerns the player's own id, the cached guild name is replaced and may be
    // requested again.
    if (player.guildId == id)
    {
      player.guildName=(first);
      player.guildNameRequested = false;
    }

  }

  public final boolean checkRange(int kind, int lo, int hi)
  {
    // Kind 41 tests for an owned title instead of a value range.
    if (kind == 41)
    {
      if (player.hasTitle(lo))
      {
        return true;
      }
    } else
    {
      int value;
      // When hi is below lo there is no upper bound. With lo 10 and hi 0, any value of 10 or more
      // passes.
      if ((value = getValue(kind)) >= lo
          && (value <= hi || hi < lo))
      {
        return true;
      }
    }

    return false;
  }

  private void setSide(int kind, int value)
  {
    int side;
    if (kind == 2)
    {
      side = 0;
    } else
    {
      side = 1;
    }

    // Kind 2 uses side 0 and every other kind uses side 1. The local money changes before the
    // command is sent.
    player.changeMoney(side, value);
    controller.reqDropItem(side, value);
  }

    public final void adjustStat(int a, int b, int value) {
        if (a == 41) {
            if (b == 1) {
                player.addTitle(value);
                return;
            } else {
                player.removeTitle(value);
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
        if (bangpaiData == null) {
            bangpaiData = new GuildPanel(this);
            bangpaiData.initPanel();
        }
        bangpaiData.openConfirm(key, defaultValue);
        activeOverlay = 4;
    }

    public final synchronized void onGuildPacket(byte[] data, int from) {
        activeOverlay = 4;
        if (bangpaiData == null) {
            bangpaiData = new GuildPanel(this);
            bangpaiData.initPanel();
        }
        bangpaiData.onListPacket(data, from);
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
        player.guildId = guildId;
        player.guildState = 2;
        setMessageText("创建帮派成功");
    }

    public final void parseGuildInfo(byte[] buf, int offset) {
        int pos = 0;
        if (bangpaiData == null) {
            return;
        }
        pos++;
        bangpaiData.tier = buf[0];
        bangpaiData.amount = GameUtil.readIntLittle(buf, 1);
        pos += 4;
        bangpaiData.prosperity = GameUtil.readIntLittle(buf, 5);
        pos += 4;
        bangpaiData.memberCount = GameUtil.readShortLittle(buf, 9);
        pos += 2;
        bangpaiData.maxMembers = GameUtil.readShortLittle(buf, 11);
        pos += 2;
        pos++;
        bangpaiData.rank = buf[13];
        pos++;
        bangpaiData.researchSkill = buf[14];
        pos++;
        bangpaiData.researchTrade = buf[15];
        bangpaiData.territory = GameUtil.readShortLittle(buf, 16);
        pos += 2;
        for (int j = 0; j < 6; j++) {
            bangpaiData.levels[j] = buf[pos++];
        }
        for (int k = 0; k < 8; k++) {
            bangpaiData.skillCaps[k] = buf[pos++];
        }
        for (int l = 0; l < 10; l++) {
            bangpaiData.tradeCaps[l] = buf[pos++];
        }
    }

    public final synchronized void onGuildMessage(byte[] msg, int from) {
        if (msg[0] < 6) {
            activeOverlay = 4;
            if (bangpaiData == null) {
                bangpaiData = new GuildPanel(this);
                bangpaiData.initPanel();
            }
        }
        if (msg[0] == 1) {
            bangpaiData.loadApplicants(msg, from);
            return;
        }
        if (msg[0] == 2) {
            bangpaiData.onRemoveResult(msg, from);
            return;
        }
        if (msg[0] == 3) {
            bangpaiData.onKickResult(msg, from);
            return;
        }
        if (msg[0] == 4) {
            bangpaiData.loadMembersDetail(msg, from);
            return;
        }
        if (msg[0] == 5) {
            bangpaiData.onRankResult(msg, from);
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
                player.guildId = 0;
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
                player.teamRole = 1;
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
            activeOverlay = 5;
            if (teamScreen == null) {
                teamScreen = new TeamScreen(this);
                teamScreen.initMenu();
            }
            teamScreen.loadJoinableTeams(msg, from);
            return;
        } else if (msg[0] == 5) {
            activeOverlay = 5;
            if (teamScreen == null) {
                teamScreen = new TeamScreen(this);
                teamScreen.initMenu();
            }
            teamScreen.loadApplicants(msg, from);
            return;
        } else if (msg[0] == 6) {
            activeOverlay = 5;
            if (teamScreen == null) {
                teamScreen = new TeamScreen(this);
                teamScreen.initMenu();
            }
            teamScreen.loadTeamInfo(msg, from);
            return;
        } else if (msg[0] == 7) {
            int hp = GameUtil.readIntLittle(msg, 1);
            if (hp == player.roleId) {
                player.teamRole = 0;
                messageBox.addSystemMessage("你已经离开了队伍");
                return;
            }
            short len = GameUtil.readShortLittle(msg, 5);
            String personName = GameUtil.readString16(msg, 7, len);
            messageBox.addSystemMessage(personName + "已经离开了队伍。");
            return;
        } else if (msg[0] == 8) {
            int hp = GameUtil.readIntLittle(msg, 1);
            if (hp == player.roleId) {
                player.teamRole = 2;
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
            if (hp == player.roleId) {
                player.teamRole = 0;
                messageBox.addSystemMessage("你已经被请离了队伍。");
                return;
            }
            short len = GameUtil.readShortLittle(msg, 5);
            String personName = GameUtil.readString16(msg, 7, len);
            messageBox.addSystemMessage(personName + "已经离开了队伍。");
            return;
        } else if (msg[0] == 11) {
            player.teamRole = 0;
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
            player.changeMoney(0, player.getBagItemAmount(choiceIndex) * 1000);
            if (result == 1) {
                player.incrementItemCount(choiceIndex);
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
        if (activeOverlay == 2) {
            if (canPk) {
                activeOverlay = 7;
            } else {
                activeOverlay = 0;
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
                activeOverlay = 8;
                matchState = 1;
            }
        } else if (msg[0] == 1) {
            activeOverlay = 8;
            matchState = 2;
            inviteChoice = 0;
            charId = GameUtil.readIntLittle(msg, 1);
            short nameLen = GameUtil.readShortLittle(msg, 5);
            bgName = GameUtil.readString16(msg, 7, nameLen);
            inviterId = charId;
        } else if (msg[0] == 2) {
            activeOverlay = 0;
            setMessageText("对方取消切磋邀请");
        } else if (msg[0] == 3) {
            activeOverlay = 0;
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
            activeOverlay = 0;
            int pos = 1;
            pos++;
            byte bgIndex = msg[1];
            battle = new BattleScene(this, bgIndex);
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
                byte style = msg[pos++];
                boolean female = true;
                if (msg[pos++] != 1) {
                    female = false;
                }
                short weaponId = GameUtil.readShortLittle(msg, pos);
                pos += 2;
                short skillId = GameUtil.readShortLittle(msg, pos);
                pos += 2;
                int maxHp = GameUtil.readIntLittle(msg, pos);
                pos += 4;
                int currentHp = GameUtil.readIntLittle(msg, pos);
                pos += 4;
                if (type == 1) {
                    player.killerName = fighterName;
                    int slot = battle.addNamedFighter(fighterId, fighterName);
                    battle.setFighterAppearance(slot, style, female);
                    battle.setFighterWeaponAndSkill(slot, weaponId, skillId);
                    battle.setFighterHp(slot, maxHp, currentHp);
                    System.out.println(new StringBuffer("recvbattle:").append(maxHp).append(",").append(currentHp).toString());
                }
            }
            int bgImage = 5;
            if (map != null) {
                bgImage = map.tilesetIndex + 1;
            }
            resetInvite();
            releaseMap();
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
        activeMenu.onMessage(msg, from);
    }

    public final void onInformGuild(byte[] msg, int from) {
        if (msg[0] == 1) {
            player.guildId = GameUtil.readIntLittle(msg, 1);
            player.guildState = msg[5];
            player.guildRank = msg[6];
            System.out.println(new StringBuffer("<Debug>recvInformBangpai:").append(player.guildState).append(",").append(player.guildRank).toString());
            return;
        }
        if (msg[0] == 2) {
            player.guildId = 0;
            player.guildState = 0;
            player.guildRank = 0;
        }
    }

    public final synchronized void onEnterGuild(byte[] data, int offset) {
        System.out.println("recvEnterBangpai");
        GameUtil.printBytes(data, offset);
        if (data[0] == 1) {
            if (bangpaiData == null) {
                bangpaiData = new GuildPanel(this);
                bangpaiData.initPanel();
            }
            short nameLen = GameUtil.readShortLittle(data, 1);
            bangpaiData.title = GameUtil.readString16(data, 3, nameLen);
            int off = 3 + nameLen;
            bangpaiData.tier = data[off++];
            bangpaiData.amount = GameUtil.readIntLittle(data, off);
            off += 4;
            bangpaiData.prosperity = GameUtil.readIntLittle(data, off);
            off += 4;
            bangpaiData.memberCount = GameUtil.readShortLittle(data, off);
            off += 2;
            bangpaiData.maxMembers = GameUtil.readShortLittle(data, off);
            off += 2;
            bangpaiData.rank = data[off++];
            bangpaiData.researchSkill = data[off++];
            bangpaiData.researchTrade = data[off++];
            bangpaiData.territory = GameUtil.readShortLittle(data, off);
            off += 2;
            for (int j = 0; j < 6; j++) {
                bangpaiData.levels[j] = data[off++];
            }
            for (int k = 0; k < 8; k++) {
                bangpaiData.skillCaps[k] = data[off++];
            }
            for (int l = 0; l < 10; l++) {
                bangpaiData.tradeCaps[l] = data[off++];
            }
            enterBangpai();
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
        if (isKeyDown(262144)) {
            cleanItemMenu();
            System.out.println(new StringBuffer("<Debug>handleShop:").append(mode).append(",").append(subState).toString());
            System.out.println(new StringBuffer("<Debug>handleShop:").append(prevMode).append(",").append(prevSubState).toString());
            restoreSceneState();
            return;
        }
        if (isKeyDown(4096)) {
            if (selectedIndex >= 6) {
                selectedIndex -= 6;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (isKeyDown(32768)) {
            if (selectedIndex < itemCount - 6) {
                selectedIndex += 6;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (isKeyDown(8192)) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (isKeyDown(16384)) {
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
            }
            redrawNeeded = true;
            GameUtil.scrollOffset = 0;
            return;
        }
        if (isKeyDown(65536) || isKeyDown(131072)) {
            if (selectedIndex >= itemCount) {
                return;
            }
            item = getItemInfo(itemIds[selectedIndex]);
            if (player.isBagFull()) {
                setMessageText("背包已满，无法购买！");
                return;
            }
            if (!ItemRecord.isStackable(item)) {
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
            animFrame++;
        } else {
            changeScene(28, 13, 9, 8);
        }
    }

	/** Script op 53: a question with two answers; handleDialogInput passes the answer to activeMenu. */
	public final void showConfirm(int question, int first, int second) {
		showTwoLineMessage(getText(question), getText(first), getText(second));
	}

	/** Script op 66 compares this with the map the player is on. */
	public final int getMapId() {
		return player.currentMapId;
	}

	/** Script op 67 compares this with the scene of the wild map. */
	public final int getSceneId() {
		return map.sceneId;
	}

}
