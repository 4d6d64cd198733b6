package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	private Animation itemMenu, goldPanel;
	private Animation menuAnimation;
	private Animation mainMenu;
	private short[][] charStats;
	/**
	 * itemIds and itemCounts are parallel arrays of 40 entries each.
	 */
	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];
	private Image background;
	public Image background2;
	private Image bgTileImage, frameImage, overlayImage,
			buttonImage, borderImage, bankImage, glowImage,
			barImage2, borderImage2, arrowImage2, fontImage,
			bloodImage, backdrop;
	private Image[] backgroundImages = new Image[5];
	private int mode;
	private int cursorX;
	private int phase;
	private int menuState2;
	private int cursorY;
	private int activeGroup;
	private int currentPlace;
	private int animFrame;
	public MainCanvas controller;
	public Player player;
	public byte level, rowIndex, colIndex;
	public TextTable world;
	private EventScript script;
	private static final String[] cityNames = {
			"长 安", "扬 州", "大 理"
	};
	private int scrollTop;
	private long lastTickMillis = 0L;
	/**
	 * Rows are selected by counterF and columns by cellIndex.
	 */
	private byte[][] cityMap = new byte[5][7];
	private short enemyCount;
	private short[][] eventTable;
	private byte[][] cityMap2;
	private int selectedIndex;
	private int counterB, counterC, buttonIndex, counterF, cellIndex, firstRow;
	private byte scrollOffset;
	private int menuState = 0;
	private boolean canInput = true;
	private int focusPage, focusCount;
	public int gold, count;
	private byte action;
	private int amount;
	private String bgName;
	private int costValue;
	public short[][] skillTable;
	public short[][] itemTable;
	public ChatScreen messageBox;
	public Economy bangpaiData = null;
	public int actorCount = 0;
	private byte phase2 = 0;
	public short[][] dropTable = new short[10][10];
	private boolean redrawNeeded;
	private HitRegion[] hitRegions;
	private short nodeCount;
	public boolean gameOver;
	public Image backgroundImage;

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
		if (this.scrollTop < 8 && System.currentTimeMillis() - this.lastTickMillis <= 5000L) {
			// While lastAction is positive, no input is handled during this tick.
			if (this.player.lastAction > 0) {
				return;
			}
			// Each direction accepts two bits, tested through both checkFlag and hasFlag. The
			// nesting means the first match wins, in the order up, left, right, down.
			if (!this.checkFlag(0x1000, true) && !this.hasFlag(0x1000) && !this.checkFlag(0x4, true) && !this.hasFlag(0x4)) {
				if (!this.checkFlag(0x2000, true) && !this.hasFlag(0x2000) && !this.checkFlag(0x10, true) && !this.hasFlag(0x10)) {
					if (!this.checkFlag(0x4000, true) && !this.hasFlag(0x4000) && !this.checkFlag(0x40, true) && !this.hasFlag(0x40)) {
						if (!this.checkFlag(0x8000, true) && !this.hasFlag(0x8000) && !this.checkFlag(0x100, true) && !this.hasFlag(0x100)) {
							if (this.hasFlag(0x20000)) {
								this.setSceneState(0, 2, 0);
								return;
							}
							if (this.hasFlag(0x40000)) {
								System.out.println(new StringBuffer("handleWildMove:").append(this.mode).append(",").append(this.menuState2)
										.toString());
								this.setSceneState(0, 3, 0);
								return;
							}
							// Confirm starts the event at the player's cell if one exists, and
							// otherwise talks to an NPC.
							if (!this.hasFlag(0x10000) && !this.hasFlag(0x20)) {
								if (this.hasFlag(0x1)) {
									this.setSceneState(3, 7, 0);
									this.messageBox.open();
									this.messageBox.activateInput();
									return;
								}
								if (this.hasFlag(0x2)) {
									this.messageBox.selectTab(1);
									return;
								}
								if (this.hasFlag(0x8)) {
									this.canInput = !this.canInput;
									return;
								}
								if (this.hasFlag(0x80)) {
									if (this.phase2 < 2) {
										this.phase2++;
										return;
									}
									this.phase2 = 0;
									return;
								}
								if (this.hasFlag(0x200)) {
									this.loadWorldmap();
									this.setSceneState(7, 0, 0);
									// The world-map cursor starts on the region whose id equals
									// the player's place id.
									this.selectedIndex = this.findMapIndex(this.player.attack);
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
		// Reached once the 5000 ms window has passed or scrollTop reaches 8. State is sent only if
		// actions were recorded, then the window restarts.
		if (this.player.actionCount > 0) {
			this.controller.sendPlayerState(this.player.attack, this.player.defense, this.player.speed, this.player.luck,
					this.player.recentActions, this.player.actionCount);
			this.player.resetTimer();
		}

		this.scrollTop = 0;
		this.lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * Only the first nodeCount regions are searched, and the first match wins. Returns -1 when
	 * none matches.
	 */
	private int findMapIndex(int id) {
		for (int i = 0; i < this.nodeCount; i++) {
			if (this.hitRegions[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	private void clearMapData() {
		this.hitRegions = null;
		this.menuAnimation = null;
		this.backgroundImages[0] = null;
	}

	/**
	 * Neighbour links hold region ids, not indices, so they are converted with findMapIndex. A
	 * link of 0 or less means no neighbour, and the selection stays put.
	 */
	private void moveWorldmapSelection() {
		if (!this.checkFlag(0x1000, true) && !this.hasFlag(0x1000)) {
			if (!this.checkFlag(0x2000, true) && !this.hasFlag(0x2000)) {
				if (!this.checkFlag(0x4000, true) && !this.hasFlag(0x4000)) {
					if (!this.checkFlag(0x8000, true) && !this.hasFlag(0x8000)) {
						if (this.hasFlag(0x40000)) {
							// World-map assets are dropped before the previous scene is restored.
							this.clearMapData();
							this.restoreSceneState();
						}
					} else if (this.hitRegions[this.selectedIndex].downIndex > 0) {
						this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].downIndex);
						System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
						return;
					}
				} else if (this.hitRegions[this.selectedIndex].rightIndex > 0) {
					this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].rightIndex);
					System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
					return;
				}
			} else if (this.hitRegions[this.selectedIndex].leftIndex > 0) {
				this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].leftIndex);
				System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
				return;
			}
		} else if (this.hitRegions[this.selectedIndex].upIndex > 0) {
			this.selectedIndex = this.findMapIndex(this.hitRegions[this.selectedIndex].upIndex);
			System.out.println(new StringBuffer("handleWorldmap:x=").append(this.hitRegions[this.selectedIndex].x).append(" y=").append(this.hitRegions[this.selectedIndex].y).toString());
			return;
		}
	}

	/**
	 * The seven entries, 0 to 6, wrap in both directions. Entry 6 also resets the cursor to 0 for
	 * the scene it opens.
	 */
	private void navigateMainMenu() {
		if(this.hasFlag(8192)) {
			--this.selectedIndex;
			if(this.selectedIndex < 0) {
				this.selectedIndex = 6;
			}
		}
		else if(this.hasFlag(16384)) {
			++this.selectedIndex;
			if(this.selectedIndex > 6) {
				this.selectedIndex = 0;
			}
		}
		else {
			if(!this.hasFlag(65536)) {
				return;
			}

			if(this.selectedIndex == 0) {
				this.setSceneState(3, 7, 0);
				this.messageBox.open();
				return;
			}

			if(this.selectedIndex == 1) {
				this.setSceneState(3, 1, 0);
				this.releaseBank2();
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

	private void processStateInput() {
		switch (this.menuState2) {
		case 1:
			// No input is taken while animFrame is nonzero.
			if (this.animFrame != 0) {
				return;
			}
			if (this.hasFlag(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(16384)) {
				// cellIndex stays within the 7 columns of cityMap, and moves right only onto a
				// cell greater than 0. counterF selects one of the 5 rows.
				if (this.cellIndex < 6 && this.cityMap[this.counterF][this.cellIndex + 1] > 0) {
					++this.cellIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x1000)) {
				this.cellIndex = 0;
				if (this.counterF > 0) {
					--this.counterF;
					return;
				}
				break;
			}
			if (this.hasFlag(0x8000)) {
				this.cellIndex = 0;
				if (this.counterF < 4) {
					++this.counterF;
					return;
				}
				break;
			}
			// Confirming on the last row (counterF 4) goes to scene 0/2 instead of 0/3.
			if (this.hasFlag(0x10000)) {
				if (this.counterF < 4) {
					this.setSceneState(0, 3, 0);
					return;
				}
				this.setSceneState(0, 2, 0);
				return;
			}
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 2, 0);
				return;
			}
			if (this.hasFlag(0x20000)) {
				this.setSceneState(0, 4, 0);
				return;
			}
			if (this.hasFlag(1)) {
				this.setSceneState(3, 7, 0);
				this.messageBox.open();
				this.messageBox.activateInput();
				return;
			}
			if (this.hasFlag(2)) {
				this.messageBox.selectTab(1);
				return;
			}
			break;
		case 2: {
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.hasFlag(0x10000) && !this.hasFlag(0x20000)) {
				break;
			}
			int mapId;
			int startX;
			int startY;
			int direction;
			// Places 101 and 102 have their own entry map, position and direction. Any other place
			// id enters map 10.
			if (this.player.attack == 101) {
				mapId = 1;
				startX = 14;
				startY = 7;
				direction = 8;
			} else if (this.player.attack == 102) {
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
			this.changeMap(mapId, startX, startY, direction);
			return;
		}
		case 3:
			if (this.hasFlag(0x10000)) {
				// Rows of cityMap2 are indexed by activeGroup - 1, so activeGroup must be at least
				// 1 here. Cells 0 to 7 form two rows of four: left and right step by 1, up and
				// down step by 4. A zero cell blocks movement.
				this.currentPlace = this.cityMap2[this.activeGroup - 1][this.selectedIndex];
				switch (this.cityMap2[this.activeGroup - 1][this.selectedIndex]) {
				case 1:
					this.setSceneState(0, 1, 0);
					return;
				case 59:
					// Place 59 needs a nonzero questId. Otherwise only a message is shown and
					// nothing is sent.
					if (this.player.questId == 0) {
						this.setMessageText("\u4f60\u8fd8\u672a\u52a0\u5165\u4efb\u4f55\u5e2e\u6d3e");
						return;
					}
					this.controller.sendEnterBangpai();
					return;
				default:
					// The event file is numbered from the place id. For example, attack 101 loads
					// "cevt1.dat".
					this.startEventFile(new StringBuffer("cevt").append(Integer.toString(this.player.attack - 100)).append(".dat").toString());
					return;
				}
			}
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.hasFlag(0x1000)) {
				if (this.selectedIndex > 0 && this.cityMap2[this.activeGroup - 1][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x8000)) {
				if (this.selectedIndex < 7 && this.cityMap2[this.activeGroup - 1][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x2000)) {
				if (this.selectedIndex > 3 && this.cityMap2[this.activeGroup - 1][this.selectedIndex - 4] != 0) {
					this.selectedIndex -= 4;
					return;
				}
				break;
			}
			if (this.hasFlag(0x4000) && this.selectedIndex < 3 && this.cityMap2[this.activeGroup - 1][this.selectedIndex + 4] != 0) {
				this.selectedIndex += 4;
				return;
			}
			break;
		case 4: {
			if(this.hasFlag(0x400) || this.hasFlag(0x40000)) {
				this.setSceneState(2, 1, 0);
				this.overlayImage = null;
				return;
			}

			this.navigateMainMenu();
			return;
		}
		case 31: {
			if(this.hasFlag(0x10000)) {
				// charStats row 0 is never used here; entries 0 to 4 map to rows 1 to 5.
				this.startNumberedEvent(this.charStats[this.selectedIndex + 1][1]);
				return;
			}

			if(this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}

			if(this.hasFlag(0x1000)) {
				--this.selectedIndex;
				if(this.selectedIndex >= 0) {
					return;
				}

				this.selectedIndex = 4;
				return;
			}

			if(!this.hasFlag(0x8000)) {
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

	private void processMenuInput() {
		switch (this.menuState2) {
		case 1:
			if (this.animFrame != 0) {
				return;
			}
			if (this.hasFlag(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(16384)) {
				if (this.cellIndex < 4) {
					++this.cellIndex;
					return;
				}
				break;
			}
			// Up and down are swallowed here without any action.
			if (!this.hasFlag(4096) && !this.hasFlag(0x8000)) {
				if (this.hasFlag(0x10000)) {
					this.setSceneState(0, 3, 0);
					return;
				}
				if (this.hasFlag(0x40000)) {
					this.setSceneState(0, 2, 0);
					return;
				}
				if (this.hasFlag(0x20000)) {
					this.setSceneState(0, 4, 0);
					return;
				}
				if (this.hasFlag(1)) {
					this.setSceneState(3, 7, 0);
					this.messageBox.open();
					this.messageBox.activateInput();
					return;
				}
				if (this.hasFlag(2)) {
					this.messageBox.selectTab(1);
					return;
				}
			}
			break;
		case 2:
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.hasFlag(0x10000) && !this.hasFlag(0x20000)) {
				break;
			}
			this.startFightByMap();
			return;
		case 3: {
			// The row is derived from the player's place id. For example, attack 112 with
			// cellIndex 2 gives row 7 and activeGroup 8. This runs on every call before any key
			// test, so activeGroup and currentPlace are refreshed even when no key is pressed.
			int row = this.cellIndex + (this.player.attack - 111) * 5;
			this.activeGroup = row + 1;
			this.currentPlace = this.cityMap2[row][this.selectedIndex];
			if (this.hasFlag(0x10000)) {
				if (this.cityMap2[row][this.selectedIndex] == 2) {
					this.setSceneState(0, 1, 0);
				} else {
					// The event file is numbered from the place id. For example, attack 111 loads
					// "mevt1.dat".
					this.startEventFile(new StringBuffer("mevt").append(Integer.toString(this.player.attack - 110)).append(".dat").toString());
				}
				return;
			}
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.hasFlag(4096)) {
				if (this.selectedIndex > 0 && this.cityMap2[row][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x8000)) {
				if (this.selectedIndex < 7 && this.cityMap2[row][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x2000)) {
				if (this.selectedIndex > 3 && this.cityMap2[row][this.selectedIndex - 4] != 0) {
					this.selectedIndex -= 4;
					return;
				}
				break;
			}
			if (this.hasFlag(0x4000) && this.selectedIndex < 3 && this.cityMap2[row][this.selectedIndex + 4] != 0) {
				this.selectedIndex += 4;
				return;
			}
			break;
		}
		case 4:
			if (!this.hasFlag(0x400) && !this.hasFlag(0x40000)) {
				this.navigateMainMenu();
				break;
			}
			this.setSceneState(6, 1, 0);
			this.overlayImage = null;
			return;
		default:
			break;
		}
	}

	private void openMainMenu() {
		this.mainMenu = new Animation();
		this.mainMenu.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
	}

	/**
	 * Each open reloads the menu animation and resets the cursor. The type is kept in action, and
	 * menuState2 6 routes input to handleStateInput.
	 */
	private void openItemMenu(int type) {
		this.mainMenu = new Animation();
		this.mainMenu.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.action = (byte) type;
		this.menuState2 = 6;
	}


	/**
	 * menuState2 7 routes input to handleMenuInput2 through handleStateInput3.
	 */
	public final void openStoreMenu(int type) {
		this.mainMenu = new Animation();
		this.mainMenu.loadImage("menu", "menu");
		this.menuState = 0;
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.action = (byte) type;
		this.menuState2 = 7;
	}

	private void handleStateInput3() {
		switch (this.menuState2) {
		case 1:
			if (this.hasFlag(8192)) {
				if (this.cellIndex > 0) {
					--this.cellIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(16384)) {
				if (this.cellIndex < 4) {
					++this.cellIndex;
					return;
				}
				break;
			}
			if (!this.hasFlag(4096) && !this.hasFlag(0x8000)) {
				if (this.hasFlag(0x10000)) {
					this.setSceneState(0, 3, 0);
					return;
				}
				if (this.hasFlag(0x40000)) {
					this.setSceneState(0, 2, 0);
					return;
				}
				if (this.hasFlag(0x20000)) {
					this.setSceneState(0, 4, 0);
					return;
				}
				if (this.hasFlag(1)) {
					this.setSceneState(3, 7, 0);
					this.messageBox.open();
					this.messageBox.activateInput();
					return;
				}
				if (this.hasFlag(2)) {
					this.messageBox.selectTab(1);
					return;
				}
			}
			break;
		case 2:
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (!this.hasFlag(0x10000) && !this.hasFlag(0x20000)) {
				break;
			}
			this.startBaseFight();
			return;
		case 3: {
			// This grid has cells 0 to 4 in rows of three: up and down step by 3.
			int cell = this.cellIndex;
			if (this.hasFlag(0x10000)) {
				this.activeGroup = cell + 1;
				this.currentPlace = this.cityMap2[cell][this.selectedIndex];
				if (this.cityMap2[cell][this.selectedIndex] == 1) {
					this.setSceneState(0, 1, 0);
				} else if (this.cityMap2[cell][this.selectedIndex] == 2) {
					System.out.println("pevtstart");
					this.runEventWithArg(1);
				} else if (this.cityMap2[cell][this.selectedIndex] == 3) {
					this.openItemMenu(1);
				} else if (this.cityMap2[cell][this.selectedIndex] == 4) {
					this.openItemMenu(0);
				} else if (this.cityMap2[cell][this.selectedIndex] == 5) {
					// menuState2 5 routes later input to handlePanelInput through case 5 below.
					this.menuState2 = 5;
					this.openMainMenu();
				} else if (this.cityMap2[cell][this.selectedIndex] == 19) {
					this.setSceneState(0, 2, 0);
				} else {
					this.startEventFile("bevt.dat");
				}
				return;
			}
			if (this.hasFlag(0x40000)) {
				this.setSceneState(0, 1, 0);
				return;
			}
			if (this.hasFlag(0x1000)) {
				if (this.selectedIndex > 0 && this.cityMap2[cell][this.selectedIndex - 1] > 0) {
					--this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x8000)) {
				if (this.selectedIndex < 4 && this.cityMap2[cell][this.selectedIndex + 1] > 0) {
					++this.selectedIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(0x2000)) {
				if (this.selectedIndex > 2 && this.cityMap2[cell][this.selectedIndex - 3] != 0) {
					this.selectedIndex -= 3;
					return;
				}
				break;
			}
			if (this.hasFlag(16384) && this.selectedIndex < 2 && this.cityMap2[cell][this.selectedIndex + 3] != 0) {
				this.selectedIndex += 3;
				return;
			}
			break;
		}
		case 4:
			if (!this.hasFlag(0x400) && !this.hasFlag(0x40000)) {
				if (this.hasFlag(8192)) {
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 6;
						return;
					}
					break;
				}
				if (this.hasFlag(16384)) {
					++this.selectedIndex;
					if (this.selectedIndex > 6) {
						this.selectedIndex = 0;
						return;
					}
					break;
				}
				if (this.hasFlag(65536)) {
					if (this.selectedIndex == 0) {
						this.setSceneState(3, 7, 0);
						this.messageBox.open();
						return;
					}
					if (this.selectedIndex == 1) {
						this.setSceneState(3, 1, 0);
						this.releaseBank2();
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
			// Backing out returns to scene 8, whereas processStateInput returns to 2 and
			// processMenuInput returns to 6.
			this.setSceneState(8, 1, 0);
			this.overlayImage = null;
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
			this.handleMenuInput2();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Edits this.gold one decimal digit at a time. The cursor is the digit position, from 0 to max
	 * - 1, and step is GameUtil.powerOfTen(cursor). Moving up past a 9 subtracts 9 * step, so the
	 * digit wraps to 0. Moving down from 0 adds 9 * step. Any change that would leave gold above
	 * this.count is dropped, so count is the ceiling. Returns the new cursor; gold is changed in
	 * place.
	 */
	public final int adjustCursorAndAmount(int max, int cursor) {
		if (this.hasFlag(8192)) {
			if (cursor < max - 1) {
				++cursor;
			}
		} else if (this.hasFlag(16384)) {
			if (cursor > 0) {
				--cursor;
			}
		} else if (this.hasFlag(4096)) {
			int step = GameUtil.powerOfTen(cursor);
			if (GameUtil.digitAt(this.gold, cursor) < 9) {
				if (this.gold + step <= this.count) {
					this.gold += step;
				}
			} else if (this.gold - 9 * step <= this.count) {
				this.gold -= 9 * step;
			}
		} else if (this.hasFlag(32768)) {
			int step = GameUtil.powerOfTen(cursor);
			if (GameUtil.digitAt(this.gold, cursor) > 0) {
				if (this.gold - step <= this.count) {
					this.gold -= step;
				}
			} else if (this.gold + 9 * step <= this.count) {
				this.gold += 9 * step;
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
				if (this.hasFlag(4096)) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
						return;
					}
				} else if (this.hasFlag(32768)) {
					if (this.selectedIndex < 2) {
						++this.selectedIndex;
						return;
					}
				} else {
					if (this.hasFlag(262144)) {
						this.releaseBank();
						this.restoreSceneState();
						return;
					}
					if (this.hasFlag(65536) || this.hasFlag(131072)) {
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
				if (this.hasFlag(4096)) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
						return;
					}
				} else if (this.hasFlag(32768)) {
					if (this.selectedIndex < 3) {
						++this.selectedIndex;
						return;
					}
				} else {
					if (this.hasFlag(262144)) {
						this.menuState = 0;
						this.selectedIndex = 0;
						return;
					}
					if (this.hasFlag(65536) || this.hasFlag(131072)) {
						if (this.selectedIndex == 0) {
							this.messageBox.beginInput();
							this.menuState = 2;
							return;
						}
						if (this.selectedIndex == 1) {
							this.openDialog(30, null, null);
							return;
						}
						if (this.selectedIndex == 2) {
							this.openDialog(31, null, null);
							return;
						}
						this.menuState = 0;
						this.selectedIndex = 0;
						return;
					}
				}
			} else {
				if (this.menuState == 2) {
					this.messageBox.processInput();
					return;
				}
				if (this.menuState == 3) {
					this.selectedIndex = this.adjustCursorAndAmount(8, this.selectedIndex);
					if (this.hasFlag(0x40000)) {
						this.menuState = 0;
						return;
					}
					if (this.hasFlag(0x10000) || this.hasFlag(0x20000)) {
						// A transfer needs a positive sum and either a nonzero amount or a
						// non-null bgName. Otherwise it falls back to the top menu.
						if (this.gold > 0 && (this.amount > 0 || this.bgName != null)) {
							this.menuState = 4;
							// The sum is captured when entering the confirm step, so the value
							// sent is the one shown for confirmation.
							this.costValue = this.gold;
						} else {
							this.menuState = 0;
						}
						this.selectedIndex = 0;
						return;
					}
				} else if (this.menuState == 4) {
					if (this.hasFlag(0x40000)) {
						this.menuState = 0;
						return;
					}
					if (this.hasFlag(4096)) {
						this.selectedIndex = 0;
						return;
					}
					if (this.hasFlag(0x8000)) {
						this.selectedIndex = 1;
						return;
					}
					if (this.hasFlag(65536) || this.hasFlag(131072)) {
						if (this.selectedIndex == 0) {
							this.controller.sendMoneyTransfer(this.amount, this.bgName, this.costValue);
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

			if (this.hasFlag(262144)) {
				if (this.menuState == 0) {
					this.releaseBank();
					this.restoreSceneState();
					return;
				}
			} else if ((this.hasFlag(65536) || this.hasFlag(131072)) && this.menuState == 0) {
				// The server is told first, then the local balance is updated. Action 2 withdraws
				// with changeMoney mode 1; any other action here deposits with mode 0.
				this.controller.sendBankChange(this.action, this.gold);
				if (this.action == 2) {
					this.player.changeMoney(1, this.gold);
					this.menuState = 1;
					this.setMessageText(new StringBuffer("取出金钱").append(this.gold).toString());
					return;
				}

				this.player.changeMoney(0, this.gold);
				this.menuState = 1;
				this.setMessageText(new StringBuffer("存入金钱").append(this.gold).toString());
				return;
			}
		}
	}

	/**
	 * After removal, counterB is clamped to the last equipped entry. It becomes -1 when nothing is
	 * left equipped.
	 */
	private void withdrawItem(int slot, int count) {
		this.controller.sendTransfer(this.focusCount, this.focusPage);
		this.player.unequipEquip(slot, count);
		this.menuState = 0;
		this.setMessageText("物品已取出");
		if(this.counterB >= this.player.equippedCount) {
			this.counterB = this.player.equippedCount - 1;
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
			// Non-equippable items are always deposited as the whole stack, whatever amount was
			// requested.
			if(!ItemRecord.isEquippable(item)) {
				count = this.player.getBagItemAmount(slot);
			}

			// Affixes are read before reduceItemCount, because the slot may be emptied by the
			// reduction and could no longer report them.
			int affixType = this.player.getBagAffixType(slot, 0);
			int affixType2 = this.player.getBagAffixType(slot, 1);
			int affixValue = this.player.getBagAffixValue(slot, 0);
			int affixValue2 = this.player.getBagAffixValue(slot, 1);
			this.controller.sendFormPacket(slot, itemId, count);
			this.player.reduceItemCount(slot, count);
			this.menuState = 0;
			// The fee is charged with changeMoney mode 0, the same mode used for a money deposit.
			this.player.changeMoney(0, fee);
			this.setMessageText("物品已存入");
			this.player.addToEquipment(itemId, count, affixType, affixValue, affixType2, affixValue2);
			this.redrawNeeded = true;
			if(this.counterB >= this.player.countItemsByType(this.selectedIndex % 10)) {
				this.counterB = this.player.countItemsByType(this.selectedIndex % 10) - 1;
			}

			// When the category is emptied, counterB is -1. Subtracting 10 keeps selectedIndex %
			// 10 the same.
			if(this.counterB == -1) {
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
			if (this.hasFlag(4096)) {
				// Indices 0 to 5 are the top row and cannot move up.
				if (this.selectedIndex <= 5) {
					return;
				}

				this.selectedIndex -= 6;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset -= 6;
				}

				this.redrawNeeded = true;
			} else if (this.hasFlag(16384)) {
				if (this.selectedIndex >= this.itemCount - 1) {
					return;
				}

				this.selectedIndex += 1;
				if (this.selectedIndex > this.scrollOffset + 17) {
					this.scrollOffset += 6;
				}

				this.redrawNeeded = true;
			} else if (this.hasFlag(32768)) {
				if (this.selectedIndex >= this.itemCount - 6) {
					return;
				}

				this.selectedIndex += 6;
				if (this.selectedIndex > this.scrollOffset + 17) {
					this.scrollOffset += 6;
				}

				this.redrawNeeded = true;
			} else if (this.hasFlag(8192)) {
				if (this.selectedIndex <= 0) {
					return;
				}

				this.selectedIndex -= 1;
				if (this.scrollOffset > this.selectedIndex) {
					this.scrollOffset -= 6;
				}

				this.redrawNeeded = true;
			} else if (this.hasFlag(262144)) {
				this.releaseItemMenu();
				this.restoreSceneState();
			} else if (this.hasFlag(65536) || this.hasFlag(131072)) {
				// itemIds holds bag slots, so the item id is looked up through the player's bag.
				ItemRecord item = this.getItemInfo(this.player.getBagItemId(this.itemIds[this.selectedIndex]));
				if (!ItemTable.hasFlagSixteen(item)) {
					this.setMessageText("此物品不可修理");
				} else if (item.subCategory == this.player.getBagItemAmount(this.itemIds[this.selectedIndex])) {
					this.setMessageText("此物品不需修理");
				} else {
					// Repair cost is half the item's value, scaled by the missing share of
					// durability, with integer division at each step. For example, with
					// subCategory 100, current amount 40 and value 200: 60 * 200 * 5 = 60000, then
					// / 100 = 600, then / 10 = 60.
					this.amount = (item.subCategory - this.player.getBagItemAmount(this.itemIds[this.selectedIndex])) * item.value * 5 / item.subCategory / 10;
					if (this.amount > this.player.money) {
						this.setMessageText("金钱不足!");
					} else {
						this.setMessageText(new StringBuffer("修理需要").append(this.amount).toString(), "是", "否");
					}
				}
			}
		}
	}
}
