package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one section of the GameScreen class, covering its item, bank, dialog and menu drawing.
// Members below are declared in other sections and are used by the code in this file:
//   ItemRecord getItemInfo(int index)
//   Image getImage(int index)
//   void buildItemText(ItemRecord record, int grade, int attr1, int attr1Value, int attr2, int attr2Value)
//   void drawSignedNumber(Graphics graphics, int flags, int mode, int x, int y, int value)
//   boolean meetsConditions(int row)
//   boolean canAfford(int action, int id)
//   String getText(int id)
//   int calcSellPrice(ItemRecord record, int amount)
//   void drawHeader(Graphics graphics)
//   void drawTitleFade(Graphics graphics)
//   void drawItemDetails(Graphics graphics)
//   void drawPartyStats(Graphics graphics)
//   void drawTabButtons(Graphics graphics)
//   void drawItemList(Graphics graphics)
//   void drawMainPanel(Graphics graphics)
//   void drawCostList(Graphics graphics)
//   void drawUpgradeList(Graphics graphics)
//   void drawNoticeFadeIn(Graphics graphics)
//   void drawEntryList(Graphics graphics, short[] entries)
//   void drawTiledBackground(Graphics graphics)
//   void drawBackground(Graphics graphics)
//   void drawScrollingTextB(Graphics graphics)
//   void drawCommandBar(Graphics graphics, int selected)
//   void drawTabPanel(Graphics graphics, boolean flag)
//   void drawStatusBars(Graphics graphics, int mode)
//   void drawPanelBackground(Graphics graphics, boolean flag)
//   void drawScrollingText(Graphics graphics, int y)
//   void drawCursor(Graphics graphics, int x, int y)
//   void drawItemGrid(Graphics graphics, int type, int scroll, int x, int y)
//   void fillFloor(Graphics graphics, int x, int y, int w, int h)
//   void fillWall(Graphics graphics, int x, int y, int w, int h)
//   void restoreSceneState()
public final class GameScreen {
	private static final String[] cityNames = { "长 安", "扬 州", "大 理" };

	private Animation mainMenu;
	private Animation itemMenu;
	private Animation goldPanel;
	private Animation bankMenu;
	public byte[][] tileData;
	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];
	public Image background2;
	private Image frameImage;
	private Image bannerImage;
	private Image barImage2;
	private int menuState2;
	public MainCanvas controller;
	public MapScene map;
	public Player player;
	public byte currentCityId;
	public byte row;
	public byte colIndex;
	private EventScript activeMenu;
	private int animFrame;
	private int closeStep = 0;
	private int selectedIndex;
	private int moveFocus;
	private byte moveScroll;
	private int menuState = 0;
	private int fadeTimer = 0;
	private int pendingSlot = 0;
	private byte action;
	private int amount;
	private int costValue;
	public short[] itemIds2 = new short[100];
	public int bufferCount = 0;
	public short[] blockIds = new short[100];
	public short[] bonusTimers = new short[20];
	public MessageBox messageBox;
	public BattleScene battle;
	public GuildPanel bangpaiData = null;
	public int actorCount = 0;
	public short[][] dropTable = new short[10][10];
	private DialogEntry[] dialogQueue = new DialogEntry[6];
	private Animation chatView;
	public short[][] enemyTable;
	private int[] countDigits = new int[2];
	private int fromIndex;
	private int unitPrice;
	private boolean redrawNeeded;
	private boolean isSelling;
	private String effectText;
	private String buyName;
	private String dialogText;
	private String descText;
	private ColoredText infoText;
	private int hoverIndex = 0;
	public boolean gameOver;
	public Image panelImage;

	/**
	 * Item text is rebuilt only while redrawNeeded is set, then cached until it is set again.
	 * Description text wider than 230 px scrolls instead of being drawn, starting at scroll offset
	 * 46.
	 */
	public final void drawItemCard(Graphics g, int id, int grade, int attr1, int attr1Value, int attr2, int attr2Value, int y, int textColor) {
		if (redrawNeeded) {
			ItemRecord item = getItemInfo(id);
			buildItemText(item, grade, attr1, attr1Value, attr2, attr2Value);
			isSelling = false;
			if (descText != null) {
				int textWidth;
				if ((textWidth = GameUtil.textWidth(descText)) > 230) {
					isSelling = true;
					GameUtil.scrollOffset = 46;
				}
			}
			redrawNeeded = false;
		}
		g.setColor(textColor);
		if (buyName != null) {
			g.drawString(buyName, 5, 30 + y + 24 - GameUtil.fontHeight(), 20);
		}
		g.setColor(16777215);
		if (dialogText != null) {
			g.drawString(dialogText, 5, 30 + y + 48 - GameUtil.fontHeight(), 20);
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
		g.drawString(effectText, 5, 30 + y - GameUtil.fontHeight(), 20);
		if (descText != null) {
			if (isSelling) {
				GameUtil.scrollTextLeft(g, descText, 5, 30 + y + 72 - GameUtil.fontHeight(), 230, 6, textColor);
			} else
				g.drawString(descText, 5, 30 + y + 72 - GameUtil.fontHeight(), 20);
		}
	}

	private void drawItemGrid2(Graphics g) {
		int animFrame = controller.frameCounter;
		drawBackground(g);
		goldPanel.setCurrent(10);
		goldPanel.draw(g, 120, 120, 0);
		drawSignedNumber(g, 0x1 | 0x0, 0, 130, 38, player.storedCoins);
		for (int i = 0; i < itemCount; i++) {
			// Six-column grid with 33-px cells; the item icon index comes from the record's
			// durability field.
			g.drawImage(getImage(getItemInfo(itemIds[i]).durability), 26 + 33 * (i % 6), 73 + 33 * (i / 6), 0x4 | 0x10);
		}
		if (selectedIndex < itemCount) {
			ItemRecord record = getItemInfo(itemIds[(int) selectedIndex]);
			// The cursor alternates between two 28-px strips at source y 24 and 52 on odd and even
			// frames.
			GameUtil.drawClippedRegion(g, background2, 0, 24 + 28 * (animFrame % 2), 28, 28, 23 + (int) selectedIndex % 6 * 33, 70 + (int) selectedIndex / 6 * 33);
			int price;
			// Items 1133, 1134 and 1135 are passed a fixed grade of 60000; all other items pass
			// their subCategory.
			if (itemIds[selectedIndex] == 1133 || itemIds[selectedIndex] == 1134 || itemIds[selectedIndex] == 1135) {
				price = 60000;
			} else
				price = record.subCategory;
			drawItemCard(g, itemIds[(int) selectedIndex], price, 0, 0, 0, 0, 190, 16777215);
			g.setColor(16777215);
			g.drawString(String.valueOf(itemCounts[selectedIndex]) + "通宝", 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
		}
	}

	private void drawItemDetail(Graphics g, int i) {
		int j = controller.frameCounter;
		String s = "";
		drawBackground(g);
		goldPanel.setCurrent(5);
		goldPanel.draw(g, 120, 120, 0);
		goldPanel.setCurrent(6);
		goldPanel.draw(g, 120, 120, 0);
		// Money is shown in two fields: 1234567 shows as 123 and 4567.
		drawSignedNumber(g, 0x1 | 0x0, 0, 105, 38, player.money / 10000);
		drawSignedNumber(g, 0x1 | 0x0, 0, 187, 38, player.money % 10000);
		for (int k = 0; k < itemCount; k++) {
			g.drawImage(getImage(getItemInfo(itemIds[k]).durability), 26 + 33 * (k % 6), 73 + 33 * (k / 6), 0x4 | 0x10);

		}
		ItemRecord item = getItemInfo(itemIds[i]);
		GameUtil.drawClippedRegion(g, background2, 0, 24 + 28 * (j % 2), 28, 28, 23 + (int) selectedIndex % 6 * 33, 70 + (int) selectedIndex / 6 * 33);
		drawItemCard(g, itemIds[i], item.subCategory, 0, 0, 0, 0, 190, 16777215);
		g.setColor(16777215);
		s = String.valueOf(item.value) + "两";
		g.drawString(s, 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
	}

	private void drawSkillDetail(Graphics g, int i) {
		int j = controller.frameCounter;
		String s = "";
		drawBackground(g);
		goldPanel.setCurrent(5);
		goldPanel.draw(g, 120, 120, 0);
		goldPanel.setCurrent(7);
		goldPanel.draw(g, 120, 120, 0);
		drawSignedNumber(g, 0x1 | 0x0, 0, 105, 38, player.money / 10000);
		drawSignedNumber(g, 0x1 | 0x0, 0, 187, 38, player.money % 10000);
		drawItemGrid(g, 0, moveScroll, 25, 72);
		if (selectedIndex >= 0) {
			// The column ignores scrolling, but the row is taken relative to moveScroll.
			GameUtil.drawClippedRegion(g, background2, 0, 24 + 28 * (j % 2), 28, 28, 23 + (int) selectedIndex % 6 * 33, 70 + (int) (selectedIndex - moveScroll) / 6 * 33);
			// selectedIndex is a position among bag items of type 0, mapped here to the actual bag
			// slot.
			int itemIndex = player.findBagIndex(0, selectedIndex);
			int affixType = player.getBagAffixType(itemIndex, 0);
			int affixValue = player.getBagAffixValue(itemIndex, 0);
			int affixType2 = player.getBagAffixType(itemIndex, 1);
			int affixValue2 = player.getBagAffixValue(itemIndex, 1);
			drawItemCard(g, player.getBagItemId(itemIndex), player.getBagItemAmount(itemIndex), affixType, affixValue, affixType2, affixValue2, 190, 16777215);
			ItemRecord item = getItemInfo(player.getBagItemId(itemIndex));
			s = String.valueOf(calcSellPrice(item, player.getBagItemAmount(itemIndex))) + "两";
			g.drawString(s, 235, 220 - GameUtil.fontHeight(), 0x8 | 0x10);
		}
	}

	public final void drawArrow(Graphics g, int i, int j, int k) {
		if (i == 1)
			GameUtil.drawClippedRegion(g, background2, 37, 19, 5, 4, j, k);
		else
			GameUtil.drawClippedRegion(g, background2, 37, 38, 5, 4, j, k);
	}

	private void drawUnitList(Graphics g, int i) {
		String s = "";
		int j = 70;
		String s1 = "";
		int level;
		drawBackground(g);
		if (action == 1)
			chatView.setCurrent(14);
		else
			chatView.setCurrent(15);
		chatView.draw(g, 120, 120, 0);
		// itemIds holds pairs here: an entry id at 2*n and the number shown after "/" at 2*n+1.
		// itemCount counts pairs. Ids are 1-based, hence the -1 when indexing name tables.
		short skillId = itemIds[2 * i];
		int bookPoints;
		if (action == 1) {
			costValue = player.getSkillExpRemaining(skillId);
			bookPoints = player.expPoints;
		} else {
			costValue = player.getSkillExpNeeded(skillId);
			bookPoints = player.honor;
		}
		// costValue 300 with base dodge 4 gives 150. A base dodge of 0 would throw
		// ArithmeticException.
		amount = costValue * 2 / player.getBaseDodge();
		// Visible rows fit in 104 px; a 16-px font gives 104/18 = 5 rows.
		int k = 104 / (GameUtil.fontHeight() + 2);
		g.setColor(16777215);
		for (int l = moveScroll; l < k + moveScroll && l < itemCount; l++) {
			short entryId = itemIds[2 * l];
			if (action == 1) {
				s1 = GameStrings.skillNames[entryId - 1];
				level = player.getSkillLevelOf(entryId);
			} else {
				s1 = GameStrings.tradeNames[entryId - 1];
				level = player.getSkillLevel(entryId);
			}
			// Red when conditions are unmet, grey when they are met but unaffordable, white
			// otherwise.
			if (meetsConditions(l)) {
				if (canAfford(action, (int) entryId))
					g.setColor(16777215);
				else
					g.setColor(8355711);
			} else {
				g.setColor(16711680);
			}
			g.drawString(s1, 30, j, 0x4 | 0x10);
			s1 = Integer.toString(level);
			s = Integer.toString(itemIds[2 * l + 1]);
			s1 = String.valueOf(s1) + "/";
			s = String.valueOf(s1) + s;
			g.drawString(s, 140, j, 0x4 | 0x10);
			j += GameUtil.fontHeight() + 2;
		}

		// Arrow 1 marks rows above the scroll position, the other marks rows below.
		if (moveScroll > 0)
			drawArrow(g, 1, 47, 65);
		if (itemCount > 6 + moveScroll)
			drawArrow(g, 2, 47, 166);
		drawCursor(g, 10, 70 + (i - moveScroll) * (GameUtil.fontHeight() + 2));
		drawSignedNumber(g, 0x1 | 0x0, 1, 98, 30, bookPoints);
		drawSignedNumber(g, 0x1 | 0x0, 1, 166, 30, player.money);
		drawSignedNumber(g, 0x1 | 0x0, 1, 98, 174, costValue);
		drawSignedNumber(g, 0x1 | 0x0, 1, 166, 174, amount);
		g.setColor(16777215);
		// From here i is the selected entry id, not the row.
		i = itemIds[2 * i];
		if (action == 1)
			s = getText(enemyTable[i - 1][4]);
		else
			s = GameStrings.tradeNames[i - 1];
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
		hoverIndex = -1;
		// Segments whose breaks flag is set start a new line; widths give each segment's x offset
		// within its line. Stops at the break that would start a fourth line.
		for (int k = startIndex; k < infoText.count; k++) {
			if (line == 3) {
				if (infoText.breaks[k]) {
					// hoverIndex holds the first undrawn segment, where the next page starts. It
					// stays -1 when everything fit.
					hoverIndex = k;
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
				x = 8 + infoText.widths[k];
			g.drawString(infoText.segments[k], x, y, 0x4 | 0x10);

		}
		if (s != "") {
			width = GameUtil.textWidth(s);
			drawFrame(g, 0, 176, width + 28, 32);
			g.setColor(16777215);
			g.drawString(s, 14, 176 + (32 - GameUtil.fontHeight()) / 2, 0x4 | 0x10);
		}
	}

	private void drawTextLines(Graphics g, String s, String s1, int startIndex) {
		// Uses the system face, plain style, small size font for the line height, not
		// GameUtil.fontHeight().
		Font font = Font.getFont(0, 0, 8);
		int lineH = font.getHeight();
		int y = 263;
		int x = 8;
		int line = 0;
		hoverIndex = -1;
		// At most three line breaks are followed. The segment reached after the third is stored in
		// hoverIndex and not drawn.
		for (int i = startIndex; i < infoText.count; i++) {
			if (line == 3) {
				hoverIndex = i;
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
				x += infoText.widths[i];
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
		int i = GameUtil.textWidth(infoText.segments[infoText.count - 1]) + infoText.widths[infoText.count - 1];
		int x = (240 - i - 28) / 2;
		int y = 150;
		drawFrame(g, x, y, i + 28, GameUtil.fontHeight() + 8);
		g.setColor(16777215);
		int l = (240 - i) / 2;
		int j = l;
		for (int k = 0; k < infoText.count; k++) {

			if (infoText.colors[k] == -1)
				g.setColor(16777215);
			else
				g.setColor(infoText.colors[k]);
			g.drawString(infoText.segments[k], j + infoText.widths[k], y + 4, 0x4 | 0x10);
		}

	}

	private void drawConfirmBox(Graphics g, String s) {
		int width = GameUtil.textWidth(s);
		drawFrame(g, (240 - width - 28) / 2, 150, width + 28, GameUtil.fontHeight() * 2 + 34);
		g.setColor(16777215);
		g.drawString(s, 120, 154, 0x1 | 0x10);
		// The "(0-n)" range hint appears only when more than one unit can be chosen.
		if (fromIndex > 1) {
			String s1 = "";
			s1 = String.valueOf(s1) + "(0-";
			s1 = String.valueOf(s1) + fromIndex;
			s1 = String.valueOf(s1) + ")";
			g.drawString(s1, 116, 155 + GameUtil.fontHeight(), 0x1 | 0x10);
		}
		drawSignedNumber(g, 0x1 | 0x0, 0, 116, 160 + GameUtil.fontHeight() * 2, countDigits[0]);
		drawSignedNumber(g, 0x1 | 0x0, 0, 124, 160 + GameUtil.fontHeight() * 2, countDigits[1]);
		// The digit cursor blinks every two frames; moveFocus 0 or 1 picks the digit column at x
		// 116 or 124.
		GameUtil.drawClippedRegion(g, background2, 28 + 8 * (controller.frameCounter / 2 % 2), 18, 6, 24, 116 + 8 * moveFocus, 153 + GameUtil.fontHeight() * 2);
		drawSignedNumber(g, 0x1 | 0x0, 1, 108, 160 + GameUtil.fontHeight() * 2, unitPrice);
		// The quantity is two decimal digits, so 0..99. It is recomputed on every draw so amount
		// always matches the digits shown: unitPrice 25 with digits 1,2 gives 300.
		amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
		drawSignedNumber(g, 0x1 | 0x0, 0, 140, 160 + GameUtil.fontHeight() * 2, amount);
		GameUtil.drawClippedRegion(g, barImage2, 90, 0, 6, 10, 109, 160 + GameUtil.fontHeight() * 2);
		GameUtil.drawClippedRegion(g, barImage2, 96, 0, 6, 10, 131, 160 + GameUtil.fontHeight() * 2);
	}

	private void drawMenuItems(Graphics g, String[] args, int i, int j) {
		int lineH = GameUtil.fontHeight() + 2;
		g.drawImage(frameImage, 0, 255, 0x4 | 0x10);
		g.setColor(16711680);
		for (int k = 0; k < i; k++) {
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
			if (k == j) {
				GameUtil.drawClippedRegion(g, background2, 33, 0, 20, 11, markX - 15, markY - 1);
			}
			g.drawString(args[k], x, y, 0x4 | 0x10);

		}

	}

	private void drawTabs(Graphics g, String args[], int i) {
		g.setColor(16777215);
		// Always draws three tabs, so args needs at least three entries.
		for (int j = 0; j < 3; j++) {
			if (j == i) {
				GameUtil.drawClippedRegion(g, background2, 33, 0, 20, 11, 10, 255 - 8 + (GameUtil.fontHeight() - 2) * j);
			}
			g.drawString(args[j], 28, 243 + (GameUtil.fontHeight() - 2) * j, 0x4 | 0x10);
		}

	}

	private void drawChoiceDialog(Graphics g, int i) {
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
		int materialx = (240 - (width = GameUtil.textWidth(dialogQueue[0].options[0])) - 28) / 2;
		drawFrame(g, materialx, startY, width + 28, optionCount * GameUtil.fontHeight() + 8);
		for (int j = 0; j < optionCount; j++) {
			if (j == i) {
				GameUtil.drawClippedRegion(g, background2, 33, 0, 20, 11, materialx + 4, startY + 4);
			}
			g.drawString(dialogQueue[0].options[j], 120, startY, 0x1 | 0x10);
			startY += GameUtil.fontHeight();
		}

	}

	public final void drawConfirmPrompt(Graphics g, String s, int i) {
		int w = GameUtil.textWidth(s) + 28;
		int k = (240 - w) / 2;
		int l = 134;
		int h = GameUtil.fontHeight() * 3 + 16;
		drawFrame(g, k, 130, w, h);
		g.setColor(16777215);
		g.drawString(s, 120, l, 0x1 | 0x10);
		l += GameUtil.fontHeight() + 4;
		int i1 = l;
		// i is 0 for confirm and 1 for cancel.
		GameUtil.drawClippedRegion(g, background2, 33, 0, 20, 11, 85, i1 + i * (GameUtil.fontHeight() + 4) + 4);
		s = "确认";
		g.drawString(s, 120, i1, 0x1 | 0x10);
		i1 += GameUtil.fontHeight() + 4;
		s = "取消";
		g.drawString(s, 120, i1, 0x1 | 0x10);

	}

	private void drawMenuDialog(Graphics g, int i) {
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
			if (j == i) {
				GameUtil.drawClippedRegion(g, background2, 33, 0, 20, 11, 85, startY + 4);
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
		int k1 = height - 112;
		GameUtil.drawClippedRegion(g, frameImage, 0, 0, width - 14, 99, x, y);
		y += 99;
		// Draws 86-row middle strips while more than 86 rows remain; the inner loop body runs once
		// per pass. For height 300: 188 left, then 102, then 16. So the frame is 99 + 86 + 86 + 16
		// + 13 = 300 rows.
		for (; k1 > 86; y += 86)
			while (true) {
				GameUtil.drawClippedRegion(g, frameImage, 0, 13, width - 14, 86, x, y);
				GameUtil.drawClippedRegion(g, frameImage, 226, 13, 14, 86, x + width - 14, y);
				k1 -= 86;
				break;
			}
		GameUtil.drawClippedRegion(g, frameImage, 0, 13, width - 14, k1, x, y);
		GameUtil.drawClippedRegion(g, frameImage, 226, 13, 14, k1, x + width - 14, y);
		GameUtil.drawClippedRegion(g, frameImage, 0, 99, width - 14, 13, x, y + k1);
		GameUtil.drawClippedRegion(g, frameImage, 226, 0, 14, 99, x + width - 14, previousY);
		GameUtil.drawClippedRegion(g, frameImage, 226, 99, 14, 13, x + width - 14, y + k1);
	}

	private void drawFade(Graphics g, int i) {
		if (i == 2) {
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
		} else if (i == 3) {
			if (closeStep == 0)
				return;
			int k = 240 / 2;
			int l = 320 / 2;
			int k1 = 150;
			g.setColor(0);
			drawTiledBackground(g);
			// Each of ten steps turns the sector by a further -36 degrees, one full turn, before
			// loading starts.
			if (closeStep <= 10) {
				GameUtil.fillArcSector(g, k, l, k1, 90, 0 - (closeStep - 1) * 36);
				closeStep++;
			} else {
				g.fillRect(0, 0, 240, 320);
				activeMenu.startLoading();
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
				drawCursor(g, (int) selectedIndex * 80 + 11, 176);
				GameUtil.drawClippedRegion(g, background2, 0, 24 + 28 * (controller.frameCounter % 2), 28, 28, 11 + (int) selectedIndex * 36, 31);
			} else
				drawCursor(g, (int) (selectedIndex - 2) * 80 + 11, 192);
			int tempMoney = 0;
			// fadeTimer and pendingSlot are bag slots for the two input slots; a negative value
			// means the slot is empty.
			if (fadeTimer >= 0) {
				int itemID = player.getBagItemId(fadeTimer);
				g.drawImage(getImage(getItemInfo(itemID).durability), 14, 34, 0x4 | 0x10);
				if (selectedIndex == 0) {
					int attr1 = player.getBagAffixType(fadeTimer, 0);
					int attr1Value = player.getBagAffixValue(fadeTimer, 0);
					int attr2 = player.getBagAffixType(fadeTimer, 1);
					int attr2Value = player.getBagAffixValue(fadeTimer, 1);
					drawItemCard(g, itemID, player.getBagItemAmount(fadeTimer), attr1, attr1Value, attr2, attr2Value, 80, 16777215);
				}
			}
			if (pendingSlot >= 0) {
				int itemID = player.getBagItemId(pendingSlot);
				g.drawImage(getImage(getItemInfo(itemID).durability), 50, 34, 0x4 | 0x10);
				// The second slot is valued at 1000 per unit of its amount.
				tempMoney = player.getBagItemAmount(pendingSlot) * 1000;
				if (selectedIndex == 1)
					drawItemCard(g, itemID, player.getBagItemAmount(pendingSlot), 0, 0, 0, 0, 80, 16777215);

			}
			drawSignedNumber(g, 0x1 | 0x0, 0, 139, 34, player.money);
			drawSignedNumber(g, 0x1 | 0x0, 0, 139, 48, tempMoney);
		} else if (menuState == 1 || menuState == 2) {
			fillWall(g, x, y, 240, 320);
			itemMenu.draw(g, 120, 120, 0);
			drawFrame(g, 0, 100, 240, 26);
			// Up to 18 icons, three rows of six, are drawn from moveScroll. In this mode itemIds
			// holds bag slots.
			for (int i = moveScroll; i < moveScroll + 18 && i != itemCount; i++) {
				g.drawImage(getImage(getItemInfo(player.getBagItemId(itemIds[i])).durability),
						11 + 26 * (i % 6), 127 + 26 * ((i - moveScroll) / 6), 0x4 | 0x10);
			}
			if (selectedIndex >= 0) {
				GameUtil.drawClippedRegion(g, background2, 0,
						24 + 28 * (controller.frameCounter % 2), 28, 28, 8 + (int) selectedIndex % 6 * 26, 124 + (int) selectedIndex / 6 * 26);
				int affixType0 = player.getBagAffixType(itemIds[selectedIndex], 0);
				int affixValue0 = player.getBagAffixValue(itemIds[selectedIndex], 0);
				int affixType1 = player.getBagAffixType(itemIds[selectedIndex], 1);
				int affixValue1 = player.getBagAffixValue(itemIds[selectedIndex], 1);
				drawItemCard(g, player.getBagItemId(itemIds[selectedIndex]), player.getBagItemAmount(itemIds[selectedIndex]), affixType0, affixValue0, affixType1, affixValue1, 10, 0);

			}
		}
	}

	private void drawStageOne(Graphics g) {

		// States without a case draw nothing this frame.
		switch (menuState2) {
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
				drawScrollingTextB(g);
				break;
			case 4:
				drawHeader(g);
				drawTabPanel(g, false);
				drawStatusBars(g, 0);
				drawCommandBar(g, (int) selectedIndex);
				break;
			case 0:
				drawTitleFade(g);
				break;
			case 3:
				drawHeader(g);
				drawItemDetails(g);
				drawNoticeFadeIn(g);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawScrollingTextB(g);
				break;
			case 31:
				drawPartyStats(g);
				break;
		}
	}

	private void drawStageTwo(Graphics g) {
		switch (menuState2) {
			case 0:
				// bangpaiData starts null and must be set before this state is drawn.
				drawEntryList(g, bangpaiData.entries);
				break;
			case 1:
				drawPanelBackground(g, false);
				drawTabButtons(g);
				drawStatusBars(g, 0);
				drawCommandBar(g, -1);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawScrollingTextB(g);
				break;
			case 2:
				drawTiledBackground(g);
				g.setColor(16777215);
				g.drawString("要离开吗？", 120, 70, 0x1 | 0x10);
				g.drawString("OK键确认  右软键取消", 120, 90, 0x1 | 0x10);
				break;
			case 3:
				drawPanelBackground(g, true);
				drawItemList(g);
				drawScrollingText(g, 208 - GameUtil.fontHeight());
				drawScrollingTextB(g);
				break;
			case 4:
				drawPanelBackground(g, false);
				drawTabButtons(g);
				drawStatusBars(g, 0);
				drawCommandBar(g, (int) selectedIndex);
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

}
