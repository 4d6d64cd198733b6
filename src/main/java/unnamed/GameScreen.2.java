package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	private Animation headSprite;
	private Animation goldPanel;
	private Animation bankMenu;
	private Animation chatPanel;
	private Animation sidePanel;
	public byte[][] tileData;
	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];
	public Image background2;
	private Image borderImage2;
	private int mode;
	private int menuState2;
	private int cursorY;
	public MainCanvas controller;
	public MapScene map;
	public Player player;
	public byte level;
	public byte rowIndex;
	public byte colIndex;
	public TextTable world;
	public ItemImageCache imageLoader;
	private EventScript activeMenu;
	private int closeStep = 0;
	public short[][] enemies;
	private int selectedIndex;
	private int counterB;
	private int counterC;
	private byte scrollOffset;
	private int menuState = 0;
	public int count;
	private byte dialogState;
	private byte action;
	private int amount;
	private String bgName;
	public short[][] itemTable;
	public short[] itemIds2 = new short[100];
	public int bufferCount = 0;
	public short[] blockIds = new short[100];
	public int flagCount2 = 0;
	public short[] monsterIds = new short[100];
	private int monsterCount = 0;
	public short[] flagIds = new short[100];
	private int flagCount = 0;
	public short[] bonusTimers = new short[20];
	public ChatScreen messageBox;
	public ControlState[] actors = new ControlState[20];
	public int actorCount = 0;
	public short[][] dropTable = new short[10][10];
	private EventRecord[] eventList = new EventRecord[10];
	private byte eventType;
	private byte[] npcData = null;
	private int eventIndex;
	private Building[] effectList = new Building[20];
	private byte effectType;
	private String effectName;
	private String messageText;
	private DialogEntry[] dialogQueue = new DialogEntry[6];
	private byte messageSlot;
	private byte barCount;
	private byte animSlot;
	private short choiceX;
	private short choiceY;
	private Animation chatView;
	public short[][] enemyTable;
	private short[][] menuTable;
	private int[] countDigits = new int[2];
	private int fromIndex;
	private int unitPrice;
	private boolean redrawNeeded;
	private ColoredText infoText;
	private int savedIndex = 0;
	private DeliveryEntry[] deliveryItems;
	private byte deliveryCount;
	private boolean hideInfo;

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

	public final void showTwoLineMessage(String title, String line1, String line2)
	{
		counterC = 0;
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

	private void startChoice(String title, int unitPrice, int fromIndex)
	{
		counterC = 1;
		dialogState = 3;
		if (dialogQueue[0] == null)
			dialogQueue[0] = new DialogEntry(); 
		dialogQueue[0].title = title;
		dialogQueue[0].kind = 3;
		messageSlot = 1;
		messageText = title;
		this.fromIndex = fromIndex;
		this.unitPrice = unitPrice;
		// Both digits of the quantity entry start at zero for each new choice.
		int[] counts = countDigits;
		countDigits[1] = 0;
		counts[0] = 0;
	}

	public final void setNpcInfo(int id, String name, int x, int y, int a, int b, int c)
	{
		int slot;
		if ((slot = this.insertNpc(id, x, y, a)) == -1)
		{
			return;
		}
		// The NPC was just inserted with spriteLoaded false, so these values are picked up when
		// the sprite is first loaded while drawing.
		this.effectList[slot].customFlag = 1;
		this.effectList[slot].name = name;
		this.effectList[slot].imageId = (short)b;
		this.effectList[slot].frameSetId = (short)c;
	}

	// Keeps the list sorted by tile row so that NPCs are drawn back to front.
	public final int insertNpc(int id, int x, int y, int dir)
	{
		// The limit of 20 is the length of effectList. Callers must handle the -1 result.
		if (this.effectType >= 20)
		{
			System.out.println("AddCNPC:npc number over size");
			return -1;
		}
		int slot = this.effectType;
		// Ties go before existing NPCs on the same row, because the test is <=. The slot defaults
		// to the end when no row is lower or equal.
		for (int i = 0; i < this.effectType; i++)
		{
			if (y <= this.effectList[i].tileY)
			{
				slot = i;
				break;
			}
		}
		// The shift runs from the end downward so that no entry is overwritten before it has
		// moved.
		for (int j = this.effectType; j > slot; j--)
		{
			this.effectList[j] = this.effectList[j - 1];
		}
		this.effectList[slot] = new Building();
		this.effectList[slot].id = (short)id;
		this.effectList[slot].tileX = (byte)x;
		this.effectList[slot].tileY = (byte)y;
		this.effectList[slot].facing = (byte)dir;
		this.effectList[slot].spriteLoaded = false;
		this.effectType++;
		return slot;
	}

	public final void removeNpc(int id, int x, int y)
	{
		int found = -1;
		for (int i = 0; i < this.effectType; i++)
		{
			// A match needs the id and both tile coordinates, and only the first match is removed.
			if (this.effectList[i].id == id && this.effectList[i].tileX == x && y == this.effectList[i].tileY)
			{
				found = i;
				break;
			}
		}
		if (found == -1)
		{
			return;
		}
		for (int i = found; i < this.effectType - 1; i++)
		{
			this.effectList[i] = this.effectList[i + 1];
		}
		// The freed tail slot is cleared so the list holds no stale reference past effectType.
		this.effectList[this.effectType - 1] = null;
		this.effectType--;
	}

	public final void addSpawn(int id, int mapId, int x, int y, int dir)
	{
		System.out.println(new StringBuffer("AddTNPC:").append(id).toString());
		if (this.eventType >= 10)
		{
			System.out.println("AddNPC:npc number over size");
			return;
		}
		// Record objects are created once per slot and then reused. removeSpawn relies on this.
		if (this.eventList[this.eventType] == null)
		{
			this.eventList[this.eventType] = new EventRecord();
		}
		this.eventList[this.eventType].npcId = (short)id;
		this.eventList[this.eventType].mapId = (byte)mapId;
		this.eventList[this.eventType].tileX = (byte)x;
		this.eventList[this.eventType].tileY = (byte)y;
		this.eventList[this.eventType].facing = (byte)dir;
		this.eventType++;
		int slot;
		// Only spawns whose mapId equals player.attack go into the drawn list straight away.
		// Spawns for other maps wait in eventList until initNpcs runs for that map.
		if (mapId == this.player.attack)
		{
			if ((slot = this.insertNpc(id, x, y, dir)) >= 0)
			{
				this.loadNpcSprite(this.effectList[slot]);
			}
		}
	}

	public final void removeSpawn(int id, int mapId, int x, int y)
	{
		int found = -1;
		for (int i = 0; i < this.eventType; i++)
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
		for (int i = found; i < this.eventType - 1; i++)
		{
			this.eventList[i].npcId = this.eventList[i + 1].npcId;
			this.eventList[i].mapId = this.eventList[i + 1].mapId;
			this.eventList[i].tileX = this.eventList[i + 1].tileX;
			this.eventList[i].tileY = this.eventList[i + 1].tileY;
			this.eventList[i].facing = this.eventList[i + 1].facing;
		}
		this.eventType--;
		if (mapId == this.player.attack)
		{
			this.removeNpc(id, x, y);
		}
	}

	// Each record: id, sprite type, name text id, image id, frame set id, data value (12 bytes).
	private void loadNpcData(Building npc)
	{
		this.loadNpcTable();
		int offset = 0;
		// eventIndex is the record count. Each record takes 10 bytes as read here: 2 for the id,
		// then 8 more that are either read on a match or skipped. If no id matches, the NPC keeps
		// its current fields.
		for (int i = 0; i < this.eventIndex; i++)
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
				npc.dataValue = GameUtil.readShortLittle(this.npcData, offset);
				return;
			}
			offset += 8;
		}
	}

	private void loadNpcSprite(Building npc)
	{
		// Marking the tile impassable happens on every load, including the lazy load during
		// drawing.
		this.map.passable[npc.tileX][npc.tileY] = false;
		// NPCs added through setNpcInfo have customFlag 1, so their name, image and frame set are
		// not overwritten from the table.
		if (npc.customFlag == 0)
		{
			this.loadNpcData(npc);
			npc.name = this.getText(npc.nameTextId);
		}
		String str;
		// Ids below 10 get a leading zero: imageId 7 gives "npc07.png" and 12 gives "npc12.png".
		// The frame set name is the same stem without ".png".
		if (npc.imageId < 10)
		{
			str = new StringBuffer("npc0").append(npc.imageId).append(".png").toString();
		}
		else
		{
			str = new StringBuffer("npc").append(npc.imageId).append(".png").toString();
		}
		String str2;
		if (npc.frameSetId < 10)
		{
			str2 = new StringBuffer("npc0").append(npc.frameSetId).toString();
		}
		else
		{
			str2 = new StringBuffer("npc").append(npc.frameSetId).toString();
		}
		Image image = this.imageLoader.getNamedImage(new StringBuffer("/res/pic/").append(str).toString());
		npc.sprite = new Animation();
		npc.sprite.initAnimation(image, str2);
		npc.spriteLoaded = true;
	}

	private void initNpcs(int mapId)
	{
		for (int i = 0; i < this.eventType; i++)
		{
			if (mapId == this.eventList[i].mapId)
			{
				this.insertNpc(this.eventList[i].npcId, this.eventList[i].tileX, this.eventList[i].tileY,
						this.eventList[i].facing);
			}
		}
		// This loads sprites for every entry in the list, not only the spawns inserted above.
		for (int i = 0; i < this.effectType; i++)
		{
			this.loadNpcSprite(this.effectList[i]);
		}
		System.out.println(new StringBuffer("initnpc:").append(this.effectType).toString());
	}

	/**
	 * This matches on tile only, so it returns the first NPC at that tile whatever its id.
	 */
	public final Building findNpc(int x, int y)
	{
		for (int i = 0; i < this.effectType; i++)
		{
			if (this.effectList[i].tileX == x && this.effectList[i].tileY == y)
			{
				return this.effectList[i];
			}
		}
		return null;
	}

	private void drawNpcsReverse(Graphics graphics)
	{
		for (int i = this.effectType - 1; i >= 0; i--)
		{
			Building npc;
			// This is the mirror of the drawNpcs stop test: walking from the end, the first NPC
			// above the player.speed row means every remaining one is above it too.
			if ((npc = this.effectList[i]).tileY < this.player.speed)
			{
				return;
			}
			if (this.map.isOnScreen(npc.tileX, npc.tileY))
			{
				int px = 16 * (npc.tileX - this.map.viewTileX) + 8 + 0;
				int py = 16 * (npc.tileY - this.map.viewTileY + 1) - 2 + 0;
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
				int screenY = py - this.map.viewOffsetY;
				int screenX = px - this.map.viewOffsetX;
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
				for (int j = 0; j < this.monsterCount; j++)
				{
					if (this.itemTable[this.monsterIds[j]][2] == npc.id)
					{
						if (this.itemTable[this.monsterIds[j]][3] == 3)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 30, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.itemTable[this.monsterIds[j]][3] == 2)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 15, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.itemTable[this.monsterIds[j]][3] == 1)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 0, 9, 15,
									screenX - 4, screenY - 53);
						}
					}
				}
			}
		}
	}

	public final void drawNpcs(Graphics graphics)
	{
		for (int i = 0; i < this.effectType; i++)
		{
			Building npc = this.effectList[i];
			// The list is sorted by tileY, so the first NPC on or below the player.speed row ends
			// this pass. drawNpcsReverse draws the rest from the far end, and the two passes
			// together draw each NPC once.
			if (this.player.speed <= npc.tileY)
			{
				return;
			}
			if (this.map.isOnScreen(npc.tileX, npc.tileY))
			{
				// Tiles are 16 pixels. The x value is the tile centre and the y value is 2 pixels
				// above the tile bottom, for example tileX 5 with viewTileX 2 gives 16*3+8 = 56.
				int px = 16 * (npc.tileX - this.map.viewTileX) + 8 + 0;
				int py = 16 * (npc.tileY - this.map.viewTileY + 1) - 2 + 0;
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
				int screenY = py - this.map.viewOffsetY;
				int screenX = px - this.map.viewOffsetX;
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
				for (int j = 0; j < this.monsterCount; j++)
				{
					if (this.itemTable[this.monsterIds[j]][2] == npc.id)
					{
						if (this.itemTable[this.monsterIds[j]][3] == 3)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 30, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.itemTable[this.monsterIds[j]][3] == 2)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 15, 9, 15,
									screenX - 4, screenY - 53);
						}
						if (this.itemTable[this.monsterIds[j]][3] == 1)
						{
							GameUtil.drawClippedRegion(graphics, this.borderImage2, 9 * (frame / 2 % 5), 0, 9, 15,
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
			this.setSceneState(5, this.menuState2, 0);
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
							new StringBuffer("EvtStart:").append(index).append(" ").append(this.menuState2).toString());
			this.setSceneState(5, this.menuState2, 0);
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
		this.setSceneState(5, this.menuState2, 0);
		this.activeMenu.advance();
	}

	private void runMenuEvent()
	{
		if (this.activeMenu == null)
		{
			this.activeMenu = new EventScript(this);
		}
		this.activeMenu.setState(2);
		this.setSceneState(5, this.menuState2, 0);
		this.activeMenu.advance();
	}

	public final void openWuguanMenu(int index, int arg)
	{
		this.chatView = null;
		this.chatView = new Animation();
		this.chatView.loadImage("menu", "menu");
		this.itemCount = 0;
		this.action = (byte)index;
		this.loadShifuData(arg);
		hideInfo = true;
		this.scrollOffset = 0;
		this.selectedIndex = 0;
		redrawNeeded = true;
		System.out.println(new StringBuffer("enterwuguan:").append(index).toString());
	}

	public final void openMenuTwo(int index)
	{
		redrawNeeded = true;
		GameUtil.scrollOffset = 0;
		goldPanel = new Animation();
		goldPanel.loadImage("menu2", "menu2");
		itemCount = 0;
		// The index is 1-based, so index 1 reads menuTable[0]. Only positive ids are listed.
		for (int i = 0; i < menuTable[index - 1].length; i++)
		{
			if (menuTable[index - 1][i] > 0)
			{
				itemIds[itemCount] = menuTable[index - 1][i];
				itemCount++;
			}
		}
		hideInfo = true;
	}

	public final void openMainMenu2()
	{
		redrawNeeded = true;
		GameUtil.scrollOffset = 0;
		goldPanel = null;
		goldPanel = new Animation();
		goldPanel.loadImage("menu2", "menu2");
		int[] counts = countDigits;
		countDigits[1] = 0;
		counts[0] = 0;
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

	public final void syncItemLists(short a, short b, short c, short d, short e)
	{
		if (a == 1)
		{
			this.controller.sendSign(1, this.bufferCount, this.itemIds2);
		}
		if (b == 1)
		{
			this.controller.sendSign(2, this.flagCount2, this.blockIds);
		}
		if (c == 1)
		{
			this.controller.sendSign(3, this.monsterCount, this.monsterIds);
		}
		if (d == 1)
		{
			this.controller.sendSign(4, this.flagCount, this.flagIds);
		}
		if (e == 1)
		{
			// The bonus timers are always sent in full, all 20 entries.
			this.controller.sendSign(5, 20, this.bonusTimers);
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
		// id is positive, and barCount follows the final count.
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
		this.barCount = this.dialogQueue[0].optionCount;
		this.selectedIndex = 0;
		hideInfo = false;
	}

	public final void openPopup(int textA, int textB, int lines, int x, int y)
	{
		this.chatView = null;
		this.chatView = new Animation();
		this.chatView.loadImage(this.getText(textA), this.getText(textB));
		this.chatView.setCurrent(lines);
		this.choiceX = (short)x;
		this.choiceY = (short)y;
	}

	public final void openChoiceMenu(short s0, short s1, short s2, short s3, short s4)
	{
		this.itemIds[0] = s0;
		this.itemIds[1] = s1;
		this.itemIds[2] = s2;
		this.itemIds[3] = s3;
		this.itemIds[4] = s4;
		this.setSceneState(2, 31, 0);
		this.sidePanel = new Animation();
		this.sidePanel.loadImage("menu", "menu");
	}

	public final void setPageText(String pageTitle, String pageText)
	{
		this.effectName = pageTitle;
		this.messageText = pageText;
		this.savedIndex = 0;
		infoText = ColoredText.parseColoredText(messageText, 224);
		hideInfo = false;
	}

	public final void setNamedText(int nameId, int textId)
	{
		if (nameId > 0)
		{
			this.effectName = this.getText(nameId);
		}
		else
		{
			this.effectName = "";
		}
		this.messageText = this.getText(textId);
		this.savedIndex = 0;
		infoText = ColoredText.parseColoredText(messageText, 224);
		hideInfo = false;
	}

	public final void setTextFromShorts(short[] ids, int count)
	{
		// The texts are preloaded before the getText loop. count may not exceed 6, the size of the
		// options array.
		this.world.preloadTexts(ids, count);
		if (this.dialogQueue[0] == null)
		{
			this.dialogQueue[0] = new DialogEntry();
		}
		for (int i = 0; i < count; i++)
		{
			this.dialogQueue[0].options[i] = this.getText(ids[i]);
		}
		this.animSlot = 0;
		this.dialogQueue[0].optionCount = (byte)count;
		this.barCount = (byte)count;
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
		this.animSlot = 0;
		this.dialogQueue[0].optionCount = (byte)count;
		this.barCount = (byte)count;
		hideInfo = false;
	}

	public final void sendToDialog(int a, int b, int c)
	{
		short[] ids = new short[3];
		ids[0] = (short)a;
		ids[1] = (short)b;
		ids[2] = (short)c;
		// All three ids are preloaded before lookup. After the mail is added, the whole mail list
		// is stored again.
		this.world.preloadTexts(ids, 3);
		this.messageBox.receiveMail(0, this.getText(a), this.getText(b), this.getText(c));
		this.controller.network.storeMails(this.messageBox.mails, this.messageBox.mailCount);
	}

	private void drawTextBox(Graphics graphics)
	{
		// A positive dialogState assumes dialogQueue[0] exists. showTwoLineMessage and startChoice
		// both create it before setting the state.
		if (dialogState > 0)
		{
			if (dialogQueue[0].kind == 2)
			{
				this.drawMenuDialog(graphics, counterC);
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
				this.drawDialogText(graphics, effectName, savedIndex);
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
			this.drawTallFrame(graphics, 38, 132, 98, 65);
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
			Item item = this.getItemInfo(deliveryItems[selectedIndex].itemId);
			graphics.drawImage(this.getImage(item.durability), 14, 54, 20);
			if (Item.tierOf(item.category) > 1 && item.category != 16 && deliveryItems[selectedIndex].quantity > 1)
			{
				this.drawSignedNumber(graphics, 4, 0, 14, 54, deliveryItems[selectedIndex].quantity);
			}
			this.drawItemStats(graphics, deliveryItems[selectedIndex].itemId, deliveryItems[selectedIndex].quantity,
					deliveryItems[selectedIndex].attrType, deliveryItems[selectedIndex].attrValue,
					deliveryItems[selectedIndex].extraType, deliveryItems[selectedIndex].extraValue, 94, 0xffffff);
			this.drawCursor(graphics, 20 + counterB * 88, 192);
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
					this.counterB = 0;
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
}
