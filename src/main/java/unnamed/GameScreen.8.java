package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the field view (map, characters, minimap, experience bar) and the in-game menu pages from
 * the state held in these fields.
 */
public final class GameScreen {

	public byte rowIndex;

	public byte colIndex;

	private EventScript activeMenu;

	public short[][] enemies;

	public byte level;

	public MainCanvas controller;

	public MapScene map;

	public static final int HALF_WIDTH = 120;

	private static final int ITEMS_PER_ROW = 6;

	public Player player;

	private Image[] icons = new Image[4];

	private Animation headSprite;

	private Animation mainMenu;

	private Animation itemMenu;

	private Animation goldPanel;

	private Animation bankMenu;

	private Animation bottomSprite;

	public byte[][] byteData;
	public short[] itemIds = new short[40];
	public int[] intBuffer = new int[40];
	private Image bgTileImage;
	private Image panelImage;
	private Image borderImage;
	private Image barImage2;
	private Image backdrop;
	private Image[] backgroundImages = new Image[5];

	private int menuState = 0;
	private int optionIndex = 0;
	private byte scrollOffset;
	private int counterB;
	private int pendingSlot = 0;
	private int lastDiff;
	private boolean canInput = true;
	private boolean confirmPending = false;
	public short[][] npcs;
	public short[] npcIndices = new short[100];
	public short[] flagIds = new short[100];
	private int flagCount = 0;
	private PlayerData[] effectList = new PlayerData[20];
	private int firstRow;
	private byte effectType;
	private byte[] barTypes = new byte[6];
	private byte barCount;
	private int selectedIndex;
	private ItemEntry[] itemEntries;

	private boolean redrawNeeded;
	private String effectText;
	private String buyName;
	private String dialogText;
	private String descText;
	public boolean gameOver;
	public Image background2;
	// ── cached minimap ──
	public Image backgroundImage;

	// screen positions of the equipment slots on the stats page
	private short[] hpValues = new short[7];
	/**
	 * These are the y coordinates paired with the x coordinates in hpValues, one per equipment
	 * slot 0 to 6.
	 */
	private short[] mpValues = new short[7];

	/**
	 * The experience bar is 200 pixels wide, purple for curExp's share of maxExp and grey for the
	 * rest. With curExp 30 of maxExp 120, the purple part is 50 pixels and the grey 150.
	 */
	private void drawHealthBar(Graphics graphics) {
		graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameUtil.drawClippedRegion(graphics, background2, 0, 82, 16, 5, 3, 1);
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
	 * name, minimap and experience bar on top. The minimap is shown only while canInput is set.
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
		if (canInput)
			drawMinimap(graphics);
		drawHealthBar(graphics);
	}

	/**
	 * The cached image is redrawn only while gameOver is set, and the flag is cleared afterwards,
	 * so callers set gameOver whenever the map or the marked entries change. A 1 pixel border
	 * means map cell (c, r) is pixel (c + 1, r + 1).
	 */
	private void drawMinimap(Graphics graphics) {
		int mapWidth = map.mapWidth;
		int mapHeight = map.mapHeight;
		if (backgroundImage == null) {
			backgroundImage = Image.createImage(mapWidth + 1, mapHeight + 1);
		}
		if (gameOver) {
			Graphics graphics1 = backgroundImage.getGraphics();
			int scanX = 0;
			int scanY = 0;
			int width = map.mapWidth;
			int height = map.mapHeight;
			graphics1.setColor(128, 127, 127);
			graphics1.drawRect(0, 0, width + 1, height + 1);
			graphics1.setColor(0x000000);
			graphics1.fillRect(1, 1, width, height);
			int spare1 = 0;
			int spare2 = 0;
			map.paintMinimap(graphics1, 1, 1);

			graphics1.setColor(0xff0000);
			// Each of the first effectType entries of effectList gets a red cross, with its gender
			// and vipLevel fields used as column and row.
			for (int idx = 0; idx < effectType; idx++) {
				PlayerData entry = effectList[idx];
				int px = 1 + entry.gender;
				int py = 1 + entry.vipLevel;
				graphics1.drawLine(px - 1, py, px + 1, py);
				graphics1.drawLine(px, py - 1, px, py + 1);
			}
			gameOver = false;
		}
		// The minimap is right-aligned on the 240 pixel screen. The green cross uses defense and
		// speed as the player's column and row. With mapWidth 40 and defense 5, the image starts
		// at x 198 and the cross centre is at 198 + 1 + 5 = 204; y is 12 + 1 + speed.
		graphics.drawImage(backgroundImage, 240 - map.mapWidth - 2, 12, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x00ff00);
		int x = 240 - map.mapWidth - 1 + player.defense;
		int y = player.speed + 3 + 10;
		graphics.drawLine(x, y - 1, x, y + 1);
		graphics.drawLine(x - 1, y, x + 1, y);
	}

	/**
	 * Places the player's name over the player. Near the top or left edge it follows the player's
	 * tile. Near the bottom or right it counts from the last 20 rows or last 15 columns. stunTimer
	 * and silenceTimer add the pixel offset within the tile.
	 */
	private void drawLabel(Graphics graphics, String text) {
		int spareX = 0;
		int spareY = 0;
		int labelY;
		if (player.speed < 9) {
			labelY = 16 * (player.speed + 1) + player.stunTimer - 2 + spareY;
		} else if (player.speed >= map.mapHeight - 9 - 1) {
			// With mapHeight 30 and speed 25 this gives 16 * (25 - 10 + 1) - 2 = 254, plus
			// stunTimer.
			labelY = 16 * (player.speed - (map.mapHeight - 20) + 1) + player.stunTimer - 2;
		} else {
			// Away from the edges the label is fixed. 158 equals the top-edge formula at row 9
			// with no offset: 16 * 10 - 2. Likewise 120 is 16 * 7 + 8 for column 7.
			labelY = HALF_WIDTH + 38;
		}
		int labelX;
		if (player.defense < 7) {
			labelX = 16 * player.defense + player.silenceTimer + 8 + spareX;
		} else if (player.defense >= map.mapWidth - 7 - 1) {
			labelX = 16 * (player.defense - (map.mapWidth - 15)) + player.silenceTimer + 8;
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
	 * Slots 0 to 3 show the bag item at index; other slots show the flag entry at that position in
	 * flagIds.
	 */
	private void drawItemInfo(Graphics graphics, int slot, int index) {
		if (slot < 4) {
			int bagIndex = player.findBagIndex(slot, index);
			drawStatSlot(graphics, player.getBagItemId(bagIndex), player.getBagItemAmount(bagIndex),
					player.getBagAffixType(bagIndex, 0), player.getBagAffixValue(bagIndex, 0),
					player.getBagAffixType(bagIndex, 1), player.getBagAffixValue(bagIndex, 1), 10, 0xffffff);
			return;
		}
		if (index <= flagCount) {
			// The text is split into its four fields only when redrawNeeded is set. A change of
			// selection must set it, or the previous fields stay on screen.
			if (redrawNeeded) {
				String s = loadFlagValues(itemEntries[flagIds[index]].text);
				effectText = splitField(s, 1);
				buyName = splitField(s, 2);
				dialogText = splitField(s, 3);
				descText = splitField(s, 4);
				redrawNeeded = false;
			}
			graphics.setColor(0);
			if (effectText != null)
				graphics.drawString(effectText, 5, 10, Graphics.TOP | Graphics.LEFT);
			if (buyName != null)
				graphics.drawString(buyName, 5, 10 + GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
			if (dialogText != null)
				graphics.drawString(dialogText, 5, 10 + 2 * GameUtil.fontHeight(), Graphics.TOP | Graphics.LEFT);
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
		// Cycles mainMenu frames 4, 7, 5, 6, holding each for 20 frames. frameCounter 45 gives 45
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
		mainMenu.setCurrent(sprite);
		mainMenu.draw(graphics, 170, 96, 0);

		hpValues[0] = 127;
		mpValues[0] = 32;
		hpValues[1] = 199;
		mpValues[1] = 32;
		hpValues[2] = 127;
		mpValues[2] = 74;
		hpValues[3] = 199;
		mpValues[3] = 74;
		hpValues[4] = 127;
		mpValues[4] = 116;
		hpValues[5] = 163;
		mpValues[5] = 116;
		hpValues[6] = 199;
		mpValues[6] = 116;

		for (int i1 = 0; i1 < 7; i1++) {
			// A negative entry in equipSlots means the slot is empty.
			if (player.equipSlots[i1] >= 0) {
				graphics.drawImage(getImage(getItemInfo(player.getEquipItemIdBySlot(i1)).durability),
						hpValues[i1], mpValues[i1], Graphics.TOP | Graphics.LEFT);
			}
		}

		// Attributes 1 and 2 show the bonus alone; 3 to 7 add the base value. Rows are 19 pixels
		// apart.
		drawSignedNumber(graphics, 1, 1, 80, 22, player.getAttrBonus(1));
		drawSignedNumber(graphics, 1, 1, 80, 41, player.getAttrBonus(2));
		drawSignedNumber(graphics, 1, 1, 80, 60, player.baseStrength + player.getAttrBonus(3));
		drawSignedNumber(graphics, 1, 1, 80, 79, player.baseVitality + player.getAttrBonus(4));
		drawSignedNumber(graphics, 1, 1, 80, 98, player.baseIntellect + player.getAttrBonus(5));
		drawSignedNumber(graphics, 1, 1, 80, 117, player.baseAgility + player.getAttrBonus(6));
		drawSignedNumber(graphics, 1, 1, 80, 136, player.baseSpirit + player.getAttrBonus(7));

		if (menuState == 5 || menuState == 6) {
			int bag = player.findBagIndex(selectedIndex % 10, counterB);
			for (int i1 = 0; i1 < 7; i1++) {
				// itemIds serves here as scratch for seven attribute values; only its first seven
				// entries change.
				itemIds[i1] = (short) player.getItemAttrValue(bag, i1 + 1);
			}
			int q = player.getEquipSlotOf(getItemInfo(player.getBagItemId(bag)).category);
			// Highlights the slot the item would go into. frameCounter parity switches between two
			// sheet rows, so the frame blinks.
			GameUtil.drawClippedRegion(graphics, background2, 0, 24 + 28 * (frame % 2), 28, 28,
					hpValues[q] - 3, mpValues[q] - 2);
			// With the slot occupied, the equipped item's values are subtracted, so the figures
			// show gain or loss. An empty slot shows the new item's full values.
			if (player.equipSlots[q] >= 0) {
				byte equipped = player.equipSlots[q];
				for (int i1 = 0; i1 < 7; i1++) {
					itemIds[i1] -= player.getItemAttrValue(equipped, i1 + 1);
				}
			}
			// Positive differences get one marker and number style 5. Negative ones get another
			// marker and style 6 with the sign dropped. Zero draws nothing. A candidate of 12
			// against 15 equipped shows 3 in style 6.
			for (int i1 = 0; i1 < 7; i1++) {
				if (itemIds[i1] > 0) {
					GameUtil.drawClippedRegion(graphics, barImage2, 66, 40, 6, 10, 54, 9 + 13 * i1);
					drawSignedNumber(graphics, 5, 0, 60, 9 + 13 * i1, itemIds[i1]);
				} else if (itemIds[i1] < 0) {
					GameUtil.drawClippedRegion(graphics, barImage2, 72, 50, 6, 10, 54, 9 + 13 * i1);
					drawSignedNumber(graphics, 6, 0, 60, 9 + 13 * i1, 0 - itemIds[i1]);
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
		int spareA = 0;
		int spareB = 0;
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
					drawItemInfo(graphics, selectedIndex % 10, counterB);
				}
			} else if (confirmPending) {
				drawItemInfo(graphics, selectedIndex % 10, counterB);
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
					if (player.stance > 0) {
						graphics.drawString(GameStrings.rankNames[player.stance - 1],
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
			// Tab 4 lists flag entries instead of bag items.
			if (selectedIndex != 4 && selectedIndex != 14) {
				drawItemGrid(graphics, selectedIndex % 10, scrollOffset, 26, 201);
			} else {
				drawItemList(graphics, scrollOffset, 26, 201);
			}
			if (selectedIndex >= 10) {
				// The grid cursor sits at column counterB % 6, with its row counted from
				// scrollOffset, so scrollOffset is an item index.
				GameUtil.drawClippedRegion(graphics, background2, 0, 24 + 28 * (frame % 2), 28, 28,
						24 + (counterB % 6) * 33,
						199 + ((counterB - scrollOffset) / 6) * 33);
			}
		} else if (menuState == 4) {
			int slotIndex;
			if ((slotIndex = selectedIndex % 10) < 4) {
				drawItemGrid(graphics, slotIndex, lastDiff, 26, 201);
			} else {
				drawItemList(graphics, firstRow, 26, 201);
			}
			if (selectedIndex >= 10) {
				GameUtil.drawClippedRegion(graphics, background2, 0, 24 + 28 * (frame % 2), 28, 28,
						24 + (pendingSlot % 6) * 33,
						199 + ((pendingSlot - lastDiff * 6) / 6) * 33);
				// counterB's cursor is drawn only while it falls in the three visible rows; with
				// lastDiff 2 that is items 12 to 29.
				if (counterB >= lastDiff * 6 && counterB < lastDiff * 6 + 18) {
					GameUtil.drawClippedRegion(graphics, background2, 0, 24 + 28 * (frame % 2), 28, 28,
							24 + (counterB % 6) * 33,
							199 + ((counterB - lastDiff * 6) / 6) * 33);
				}
			}
		} else if (menuState == 9 || menuState == 10 || menuState == 11 || menuState == 12) {
			int slotIndex;
			if ((slotIndex = selectedIndex % 10) < 4) {
				drawItemGrid(graphics, 0, scrollOffset, 26, 201);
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
			drawPanel(graphics, 34, 163, 168, 26);
			drawPanel(graphics, 78, 188, 80, barCount * 15 + 10);
			if (barTypes[optionIndex] == 1) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 48, 95, 11, 72, 171);
			} else if (barTypes[optionIndex] == 2) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
			} else if (barTypes[optionIndex] == 3) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
			} else if (barTypes[optionIndex] == 4) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 95, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 119, 171);
			} else if (barTypes[optionIndex] == 5) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 95, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 119, 171);
			} else if (barTypes[optionIndex] == 6) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 96, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 120, 171);
			}
			GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 86, 196 + 14 * optionIndex);
			rowY += 31;
			for (int i3 = 0; i3 < barCount; i3++) {
				if (barTypes[i3] == 1) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 0, 23, 11, 107, rowY);
				} else if (barTypes[i3] == 2) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 107, rowY);
				} else if (barTypes[i3] == 3) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 0, 23, 11, 107, rowY);
				} else if (barTypes[i3] == 4) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 12, 23, 11, 107, rowY);
				} else if (barTypes[i3] == 5) {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 107, rowY);
				} else {
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 107, rowY);
				}
				rowY += 15;
			}
			return;
		}
		if (menuState == 4) {
			drawPanel(graphics, 72, 193, 168, 26);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 60, 83, 11, 85, 201);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 48, 59, 11, 169, 201);
			return;
		}
		if (menuState != 5 && menuState != 6) {
			if (menuState == 7) {
				drawPanel(graphics, 34, 163, 168, 26);
				drawPanel(graphics, 78, 188, 80, 70);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 60, 23, 11, 75, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 23, 48, 12, 11, 98, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 135, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 72, 11, 11, 157, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 12, 23, 11, 111, 171);
				GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 88, 208 + 20 * optionIndex);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 72, 11, 11, 113, 206);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 72, 11, 11, 113, 227);
				return;
			}
			if (menuState == 8) {
				if (confirmPending) {
					drawPanel(graphics, 34, 99, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
					return;
				}
				drawPanel(graphics, 34, 163, 168, 26);
				drawPanel(graphics, 78, 188, 76, 68);
				drawPanel(graphics, 130, 188, 76, 68);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
				GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 135, 226 + 15 * optionIndex);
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
				if ((itemId = player.getItemIdAt(selectedIndex % 10, counterB)) != -1) {
					graphics.drawImage(getImage(getItemInfo(itemId).durability), 158, 198, Graphics.TOP | Graphics.LEFT);
					int amount;
					if ((amount = player.getItemAmount(selectedIndex % 10, counterB)) > 1) {
						drawSignedNumber(graphics, 4, 1, 180, 199, amount);
					}
				}
			} else {
				if (menuState == 9) {
					drawPanel(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 13, 84, 22, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 84, 23, 11, 120, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 10) {
					drawPanel(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 36, 84, 23, 11, 126, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 84, 35, 11, 89, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 11) {
					drawPanel(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 60, 84, 23, 11, 120, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 85, 85, 10, 10, 183, 177);
					return;
				}
				if (menuState == 12) {
					if (!confirmPending) {
						drawPanel(graphics, 34, 163, 168, 26);
						drawPanel(graphics, 78, 188, 80, 70);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
						GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 81, 143 + 20 * optionIndex);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 237);
						GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 0, 23, 11, 107, 206);
						return;
					}
					drawPanel(graphics, 34, 163, 168, 26);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
					GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
				}
			}
			return;
		}
		if (!confirmPending) {
			drawPanel(graphics, 34, 163, 168, 26);
			drawPanel(graphics, 78, 188, 80, 70);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 24, 95, 11, 60, 171);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 156, 171);
			GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, 81, 207 + 20 * optionIndex);
			if (menuState == 5) {
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 24, 0, 23, 11, 107, 206);
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 227);
				return;
			}
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 48, 0, 23, 11, 107, 206);
			GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 12, 23, 11, 107, 227);
			return;
		}
		drawPanel(graphics, 34, 163, 168, 26);
		GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 24, 23, 11, 96, 171);
		GameUtil.drawClippedRegion(graphics, backgroundImages[0], 72, 72, 23, 11, 121, 171);
	}

	/**
	 * Draws at most 18 items from startIndex on, in three rows of six with a 33 pixel pitch.
	 * Columns come from idx % 6 but rows from idx - startIndex, so cells line up only when
	 * startIndex is a multiple of 6. With startIndex 6, item 13 lands in column 1, row 1.
	 */
	private void drawItemGrid(Graphics graphics, int slot, int startIndex, int originX, int originY) {
		int gridX = originX;
		int gridY = originY;
		int count = player.countItemsByType(slot);
		for (int idx = startIndex; idx < count; idx++) {
			// The first index past the third visible row ends the loop, since every later index
			// would sit further down.
			if (idx <= startIndex + 17) {
				ItemRecord item = getItemInfo(player.getItemIdAt(slot, idx));
				graphics.drawImage(getImage(item.durability),
						gridX + 33 * (idx % 6),
						gridY + 33 * ((idx - startIndex) / 6),
						Graphics.TOP | Graphics.LEFT);
				int amount;
				// The count badge appears only for items that pass isEquippable and hold more than
				// one.
				if (ItemRecord.isEquippable(item)
						&& (amount = player.getItemAmount(slot, idx)) > 1) {
					drawSignedNumber(graphics, 4, 1,
							gridX + 33 * (idx % 6) + 22,
							gridY + 33 * ((idx - startIndex) / 6), amount);
				}
				if (player.isItemBound(slot, idx)) {
					GameUtil.drawClippedRegion(graphics, background2, 26, 1, 5, 7,
							gridX + 33 * (idx % 6) + 16,
							gridY + 33 * ((idx - startIndex) / 6));
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Lays out flag entries in the same six-column grid as drawItemGrid. An entry whose id is 0 is
	 * skipped but keeps its cell, so it leaves a gap instead of shifting later icons.
	 */
	private void drawItemList(Graphics graphics, int first, int x, int y) {
		int baseX = x;
		int baseY = y;
		for (int idx = 0; idx < flagCount; idx++) {
			if (flagIds[idx] != 0) {
				int cell = idx;
				// Only cells first through first + 17 are drawn. first needs to be a multiple of 6
				// for the same reason as in drawItemGrid.
				if (idx >= first && cell <= first + 3 * ITEMS_PER_ROW - 1) {
					graphics.drawImage(getImage(itemEntries[flagIds[idx]].iconIndex),
							baseX + 33 * (cell % 6),
							baseY + 33 * ((cell - first) / 6),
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
		GameUtil.drawClippedRegion(graphics, background2, 33, 0, 20, 11, x, y);
	}

	public final void drawArrow(Graphics graphics, int x, int y, boolean flip) {
		if (flip) {
			GameUtil.drawClippedRegion(graphics, background2, 0, 90, 13, 17, x, y);
		} else {
			GameUtil.drawClippedRegion(graphics, background2, 14, 90, 17, 17, x, y);
		}
	}

	public final void drawSelector(Graphics graphics, int x, int y) {
		// The -3, -2 offset matches the equipment slot highlight on the stats page.
		GameUtil.drawClippedRegion(graphics, background2, 0, 24 + 28 * (controller.frameCounter % 2), 28, 28, x - 3, y - 2);
	}

	/**
	 * Four 8 by 8 corners are cut from the 28 pixel selector frame; 28 - 8 = 20 is the far corner
	 * offset. A width or height below 16 makes the corners overlap.
	 */
	public final void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
		int sheetY = 24 + 28 * (controller.frameCounter % 2);
		GameUtil.drawClippedRegion(graphics, background2, 0, sheetY, 8, 8, x, y);
		GameUtil.drawClippedRegion(graphics, background2, 0, sheetY + 20, 8, 8, x, y + height - 8);
		GameUtil.drawClippedRegion(graphics, background2, 20, sheetY, 8, 8, x + width - 8, y);
		GameUtil.drawClippedRegion(graphics, background2, 20, sheetY + 20, 8, 8, x + width - 8, y + height - 8);
	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		GameUtil.drawClippedRegion(graphics, background2, 39, 0, 11, 11, x, y);
	}

}
