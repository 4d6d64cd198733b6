package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private static final String[] cityNames = {"长 安", "扬 州", "大 理"};

  private Animation headSprite;
  private Animation itemMenu;
  private Animation statusSprite;
  private Animation bottomSprite;
  private Animation chatPanel;
  private Animation partyStatsSprite;

  private short[][] charStats;
  public byte[][] objects;

  public short[] tempBuffer = new short[40];
  private byte itemCount;

  public int[] dropProbabilities = new int[40];
  private byte modeFlag;

  private Image headerBg;
  public Image background2;
  private Image gridBgImg;
  private Image tabDownButton;
  private Image goldBg;
  private Image buttonPanel;
  private Image cityBackground;
  private Image cityIcons;
  private Image cellBox;
  private Image tabUpButton;
  private Image bankImage;
  private Image numericFont2;
  private Image optionIcons;

  private Image[] mapImages = new Image[5];
  private int gameState;
  private int returnState;
  private int debugModeSubIndex;
  private int scrollIndex;
  public MainCanvas controller;
  public MapScene battleMap;
  public Player mainCharacter;
  public byte heroId;
  public byte startCity;
  public byte tutorialStep;

  public NpcControl controlNpc;
  private Bag bag;
  private int activeGroup;
  private int pageTransition;
  /**
   * Rows are indexed by counterF (0..4) and columns by cellIndex (0..6).
   */
  private byte[][] cityMap = new byte[5][7];
  public short[][] enemies;
  private byte[][] cityMap2;
  private int itemSelection;
  private int counterF;
  private int cellIndex;
  private byte page;

  public short[] tempBuffer2 = new short[100];

  public int mapCounter = 0;

  public short[] tempBuffer3 = new short[100];

  public int entryCounter = 0;

  public short[] tempBuffer4 = new short[100];

  public short[] tempBuffer5 = new short[20];

  public ChatRoom chatRoom;

  public BattleScene battle;

  public Economy bangpaiData = null;

  public ControlState[] actors = new ControlState[20];
  public int actorCount = 0;

  public short[][] dropTable = new short[10][10];

  private ColoredText itemTooltip;

  private boolean isBusy = false;

  private HotspotRegion[] hotspotRegions;

  /**
   * Ten cells hold every digit of a positive int.
   */
  private byte[] numberBuffer = new byte[10];

  public boolean gameOver;

  private void drawMessageScreen(Graphics graphics) {
    switch(debugModeSubIndex) {
      case 1:
          drawPanelBackground(graphics, false);
          drawItemSlots(graphics, this.mainCharacter.attack);
          this.drawStatusBars(graphics, 0);
          this.drawScrollingText(graphics, 208 - GameUtil.fontHeight());
          this.drawScrollingTextB(graphics);
          break;
      case 2:
          this.drawTiledBackground(graphics);
          graphics.setColor(16777215);
          graphics.drawString("要离开吗？", 120, 70, 17);
          graphics.drawString("OK键确认  右软键取消", 120, 90, 17);
          break;
      case 3:
          this.drawPanelBackground(graphics, true);
          this.drawEquipList(graphics, this.mainCharacter.attack);
          this.drawScrollingText(graphics, 208 - GameUtil.fontHeight());
          this.drawScrollingTextB(graphics);
          break;
      case 4:
          this.drawPanelBackground(graphics, false);
          this.drawItemSlots(graphics, this.mainCharacter.attack);
          this.drawStatusBars(graphics, 0);
          this.drawCommandBar(graphics, this.itemSelection);
          break;
      case 5:
      case 6:
      default:
          break;
      case 0:
          // Sub-state 0 plays the fade for sect name attack - 111. drawFadeMessage moves this
          // screen on to sub-state 1 once it finishes.
          this.drawFadeMessage(graphics, GameStrings.sectNames[this.mainCharacter.attack - 111]);
    }

  }

  public final synchronized void render(Graphics graphics) {
    switch(this.gameState) {
        case 0:
            // While loading, each paint performs one load step, so loading progresses at the frame
            // rate.
            loadStep();
            this.drawLoading2(graphics);
            break;
        case 1:
          switch(debugModeSubIndex) {
              case 1:
                  this.drawFrame(graphics);
                  this.drawScrollingText(graphics, 320 - GameUtil.fontHeight() - 2);
                  this.drawScrollingTextB(graphics);
                  break;
              case 2:
                  this.drawFrame(graphics);
                  this.drawStatusBars(graphics, 10);
                  this.drawCommandBar(graphics, this.itemSelection);
                  break;
              case 3:
                  this.drawFrame(graphics);
                  this.drawStatusBars(graphics, 10);
                  this.drawCommandBar(graphics, -1);
                  // This case falls through to the shared break below, so nothing more is drawn
                  // for it.
                  this.drawCursor(graphics);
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
          this.drawStageOne(graphics);
          break;
      case 3:
          switch(debugModeSubIndex) {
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
                    this.drawInfoScreen(graphics);
                    break;
            case 6:
                    this.drawBackground(graphics);
                    this.drawListScreen(graphics);
                    break;
            case 7:
                // The screen under the chat room is redrawn only while the chat is inactive. The
                // chosen layout depends on the state the chat returns to.
                if (!chatRoom.chatRoomActive) {
                  if (this.returnState == 1) {
                      this.drawFrame(graphics);
                      this.drawStatusBars(graphics, 10);
                      this.drawCommandBar(graphics, -1);
                  } else if (this.returnState == 2) {
                      // The page transition is cleared so the underlying screen shows no fade
                      // while the chat covers it.
                      this.pageTransition = 0;
                      this.drawHeader(graphics);
                      this.drawTabPanel(graphics, false);
                      this.drawStatusBars(graphics, 0);
                      this.drawCommandBar(graphics, -1);
                  } else if (this.returnState == 6) {
                      this.pageTransition = 0;
                      this.drawPanelBackground(graphics, false);
                      this.drawItemSlots(graphics, this.mainCharacter.attack);
                      this.drawStatusBars(graphics, 0);
                      this.drawCommandBar(graphics, -1);
                  }
                }

                // The chat room is painted after the underlying screen, so it always lands on top.
                chatRoom.paint(graphics);
                break;
            case 8:
                    this.drawSkillScreen(graphics);
                    break;
            case 1:
                  this.drawBackground(graphics);
                  // Frame 6 is drawn as a base, and then the selected frame is drawn over it at
                  // the same position.
                  this.headSprite.setCurrent(6);
                  this.headSprite.draw(graphics, 120, 120, 0);
                  this.headSprite.setCurrent(this.itemSelection);
                  this.headSprite.draw(graphics, 120, 120, 0);
                  this.drawPage(graphics, this.itemSelection);
          }
          break;
      case 4:
          this.battle.paint(graphics);
          break;
      case 5:
          this.drawShopScreen(graphics);
          break;
      case 9:
          this.drawSystemScreen(graphics);
          break;
      default:
          break;
      case 6:
          this.drawMessageScreen(graphics);
          break;
      case 7:
          this.drawHitRegions(graphics);
          break;
      case 8:
          this.drawStageTwo(graphics);
          break;
      case 10:
          this.drawIntro(graphics);
    }

    // These overlays come after the state-specific drawing so they cover it. The waiting and busy
    // indicators are drawn last of all.
    this.drawState(graphics);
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
    if (this.bottomSprite == null) {
        this.bottomSprite = new Animation();
        this.bottomSprite.loadImage("wait", "load");
    }

    this.bottomSprite.draw(graphics, 180, 218, 0);
  }

  private void drawHitRegions(Graphics g) {
    this.drawBackground(g);
    this.statusSprite.setCurrent(9);
    this.statusSprite.draw(g, 120, 120, 0);
    g.drawImage(this.mapImages[0], 0, 80, 20);
    int idx = this.findMapIndex(this.mainCharacter.attack);
    g.setColor(0, 255, 255);
    // A negative index means the current map has no hotspot, so no position marker is drawn.
    if (idx >= 0) {
        g.fillRect(this.hotspotRegions[idx].x + 2, this.hotspotRegions[idx].y + 2, 4, 4);
    }

    if (this.itemSelection >= 0) {
        g.drawRect(this.hotspotRegions[this.itemSelection].x, this.hotspotRegions[this.itemSelection].y, 8, 8);
        g.setColor(255, 255, 255);
        String name = getText(this.hotspotRegions[this.itemSelection].text);
        g.drawString(name, (240 - GameUtil.textWidth(name)) / 2, 260, 20);
    }

  }

  private void drawRepairPanel(Graphics graphics) {
    int i = 0;
    int i1 = 0;
    this.drawBackground(graphics);
    this.itemMenu.draw(graphics, 120, 120, 0);
    this.drawBox(graphics, 0, 160, 240, 33);

    // At most 18 items are shown, in three rows of six starting at page. The loop stops early at
    // itemCount.
    for(int j = this.page; j < this.page + 18 && j != this.itemCount; ++j) {
        graphics.drawImage(this.getImage((this.getItemInfo(this.mainCharacter.getBagItemId(this.tempBuffer[j]))).durability), 26 + 33 * (j % 6), 201 + 33 * ((j - this.page) / 6), 20);
    }

    if (this.itemSelection >= 0) {
        // frameCounter % 2 alternates between two cursor frames 28 px apart, giving a blink.
        GameUtil.drawClippedRegion(graphics, this.background2, 0, 24 + 28 * (this.controller.frameCounter % 2), 28, 28, 23 + this.itemSelection % 6 * 33, 198 + this.itemSelection / 6 * 33);
        int affixType0 = this.mainCharacter.getBagAffixType(this.tempBuffer[this.itemSelection], 0);
        int affixValue0 = this.mainCharacter.getBagAffixValue(this.tempBuffer[this.itemSelection], 0);
        int affixType1 = this.mainCharacter.getBagAffixType(this.tempBuffer[this.itemSelection], 1);
        int affixValue1 = this.mainCharacter.getBagAffixValue(this.tempBuffer[this.itemSelection], 1);
        this.drawItemStats(graphics, this.mainCharacter.getBagItemId(this.tempBuffer[this.itemSelection]), this.mainCharacter.getBagItemAmount(this.tempBuffer[this.itemSelection]), affixType0, affixValue0, affixType1, affixValue1, 10, 16777215);
        ItemRecord item;
        String message;
        if (!PendingCheck.isRepairable(item = this.getItemInfo(this.mainCharacter.getBagItemId(this.tempBuffer[this.itemSelection])))) {
            message = "物品不可修理";
        } else if (item.subCategory == this.mainCharacter.getBagItemAmount(this.tempBuffer[this.itemSelection])) {
            message = "物品无需修理";
        } else {
            int missing = item.subCategory - this.mainCharacter.getBagItemAmount(this.tempBuffer[this.itemSelection]);
            // Repair costs 80% of the item value, scaled by the missing fraction of subCategory.
            // Integer division truncates after each step. Example: subCategory 100, amount 40,
            // value 500 gives missing 60, then 60*500*8 = 240000, /10 = 24000, /100 = 240.
            int cost = missing * item.value * 8 / 10 / item.subCategory;
            message = new StringBuffer("物品修理花费").append(cost).toString();
        }

        graphics.setColor(16777215);
        // This centres the message vertically in the 26 px band that starts at y 160.
        graphics.drawString(message, (240 - GameUtil.textWidth(message)) / 2, 160 + (26 - GameUtil.fontHeight()) / 2, 20);
    }

  }

  private void drawPartyStats(Graphics graphics) {
    this.drawBackground(graphics);
    this.partyStatsSprite.setCurrent(33);
    this.partyStatsSprite.draw(graphics, 120, 120, 0);
    // The description text is left out in state 5.
    if (this.gameState != 5) {
        this.itemTooltip = ColoredText.parseColoredText(getText(this.charStats[this.tempBuffer[this.itemSelection]][2]), 230);
        GameUtil.drawSegments(graphics, this.itemTooltip, 8, 134, 230, 16777215);
    }

    // tempBuffer holds row indices into charStats. Columns 3, 4 and 5 of the first five rows are
    // shown.
    for(int i = 0; i < 5; ++i) {
        this.drawSignedNumber(graphics, 1, 0, 75, 35 + i * 16, this.charStats[this.tempBuffer[i]][3]);
        this.drawSignedNumber(graphics, 1, 0, 126, 35 + i * 16, this.charStats[this.tempBuffer[i]][4]);
        this.drawSignedNumber(graphics, 1, 0, 154, 35 + i * 16, this.charStats[this.tempBuffer[i]][5]);
    }

    if (this.gameState == 2) {
        this.drawRowCursor(graphics, 2, 36 + 16 * this.itemSelection);
    }

  }

  private void drawNoticeFadeIn(Graphics graphics) {
    // The fade runs only after pageTransition has been set above zero, and each paint advances it
    // by one. Frames up to 4 brighten the text and widen the rule by 6 px per side. At 5 the rule
    // reaches 90..150, and frames 5-9 hold it there. Frames 10-11 dim, and frame 12 switches to
    // sub-state 1 and resets the counter.
    if (this.pageTransition > 0) {
        ++this.pageTransition;

        int v;
        String name = getText(this.battleMap.spawnId);
        if (this.pageTransition < 5) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          v = this.pageTransition;
          // The grey stays in range. 0x9B is 155, so v from 2 to 4 gives 195 to 235.
          graphics.setColor(0x9B + 20 * v, 0x9B + 20 * v, 0x9B + 20 * v);
          graphics.drawString(name, 120, 65, 17);
          graphics.setColor(16777215);
          graphics.drawLine(120 - 6 * v, 86, 120 + 6 * v, 86);
          graphics.setColor(160, 160, 160);
          graphics.drawLine(120 - 6 * v + 1, 87, 120 + 6 * v - 1, 87);
        } else if (this.pageTransition < 10) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          graphics.setColor(16777215);
          graphics.drawString(name, 120, 65, 17);
          graphics.setColor(16777215);
          graphics.drawLine(90, 86, 150, 86);
          graphics.setColor(160, 160, 160);
          graphics.drawLine(91, 87, 149, 87);
        } else if (this.pageTransition < 12) {
          GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
          v = this.pageTransition - 10;
          graphics.setColor(255 - 20 * v, 255 - 20 * v, 255 - 20 * v);
          graphics.drawString(name, 120, 65, 17);
          graphics.drawLine(90, 86, 150, 86);
          graphics.setColor(160 - 20 * v, 160 - 20 * v, 160 - 20 * v);
          graphics.drawLine(91, 87, 149, 87);
        } else {
          this.debugModeSubIndex = 1;
          this.pageTransition = 0;
        }
    }

  }

  private void drawTitleFade(Graphics graphics) {
    // This counter is incremented before it is tested, so a fade starting from 0 shows v = 1 on
    // its first frame. The fade-out runs to frame 18. There v reaches 8, so the rule colour falls
    // to exactly 0 and the text colour to 95.
    ++this.pageTransition;
    // attack must lie in 101..103 to index cityNames.
    String name = cityNames[this.mainCharacter.attack - 101];

    if (this.pageTransition < 5) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int v2 = this.pageTransition;
        graphics.setColor(0x9B + 20 * v2, 0x9B + 20 * v2, 0x9B + 20 * v2);
        graphics.drawString(name, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(120 - 6 * v2, 86, 120 + 6 * v2, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(120 - 6 * v2 + 1, 87, 120 + 6 * v2 - 1, 87);
    } else if (this.pageTransition < 10) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(name, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(91, 87, 149, 87);
    } else if (this.pageTransition < 19) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int v3 = this.pageTransition - 10;
        graphics.setColor(255 - 20 * v3, 255 - 20 * v3, 255 - 20 * v3);
        graphics.drawString(name, 120, 65, 17);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160 - 20 * v3, 160 - 20 * v3, 160 - 20 * v3);
        graphics.drawLine(91, 87, 149, 87);
    } else {
        this.pageTransition = 0;
        this.debugModeSubIndex = 1;
    }

  }

  private void drawHeader(Graphics graphics) {
    this.fillFloor(graphics, 0, 0, 240, 208);
    graphics.drawImage(this.cityBackground, 0, 62, 20);
  }

  private void drawFadeMessage(Graphics graphics, String text) {
    ++this.pageTransition;

    if (this.pageTransition < 5) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int v2 = this.pageTransition;
        graphics.setColor(0x9B + 20 * v2, 0x9B + 20 * v2, 0x9B + 20 * v2);
        graphics.drawString(text, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(120 - 6 * v2, 86, 120 + 6 * v2, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(120 - 6 * v2 + 1, 87, 120 + 6 * v2 - 1, 87);
    } else if (this.pageTransition < 10) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(text, 120, 65, 17);
        graphics.setColor(16777215);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160, 160, 160);
        graphics.drawLine(91, 87, 149, 87);
    } else if (this.pageTransition < 19) {
        GameUtil.fillRectWithBorder(graphics, 0, 0, 240, 320, 0, 0);
        int v3 = this.pageTransition - 10;
        graphics.setColor(255 - 20 * v3, 255 - 20 * v3, 255 - 20 * v3);
        graphics.drawString(text, 120, 65, 17);
        graphics.drawLine(90, 86, 150, 86);
        graphics.setColor(160 - 20 * v3, 160 - 20 * v3, 160 - 20 * v3);
        graphics.drawLine(91, 87, 149, 87);
    } else {
        // The panel background is drawn on the hand-off frame, so that frame is not left with only
        // the black fill.
        this.pageTransition = 0;
        this.debugModeSubIndex = 1;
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
    graphics.drawImage(this.mapImages[1], 0, 62, 20);

    int i;
    for(i = 0; i < 240; i += 16) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, end, 34, 16, 112, i, 208);
    }

    this.drawPanelFrame(graphics);
    if (!plain) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 104, 154, 24, 43, 256);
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
        GameUtil.drawClippedRegion(graphics, this.numericFont2, v * 6, 0, 6, 10, x, y);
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
    GameUtil.drawClippedRegion(graphics, this.numericFont2, 72, row, 6, 10, x, y);
    x += 10;

    for(int i = start - 1; i >= 0; --i) {
        GameUtil.drawClippedRegion(graphics, this.numericFont2, this.numberBuffer[i] * 6, row, 6, 10, x, y);
        x += 6;
    }

    x += 4;
    GameUtil.drawClippedRegion(graphics, this.numericFont2, 72, row, 6, 10, x, y);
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
      int vv = v % 10;
      this.numberBuffer[len++] = (byte)vv;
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
      GameUtil.drawClippedRegion(graphics, this.numericFont2, 72, index, 6, 10, x, y);
      x += 6;
    }

    for(int i = len - 1; i >= 0; --i) {
      GameUtil.drawClippedRegion(graphics, this.numericFont2, this.numberBuffer[i] * 6, index, 6, 10, x, y);
      x += 6;
    }

  }

  private void drawLabeledValue(Graphics graphics, int index, int x, int y, int first, int second) {
    int index2 = (index - 1) * 10;
    this.drawSignedNumber(graphics, index, 0, x, y, first);
    // The separator glyph at source x 60 goes immediately after first's digits, and second starts
    // one cell later.
    GameUtil.drawClippedRegion(graphics, this.numericFont2, 60, index2, 6, 10, x + GameUtil.countDigits(first) * 6, y);
    this.drawSignedNumber(graphics, index, 0, x + GameUtil.countDigits(first) * 6 + 6, y, second);
  }

  /**
   * length picks the layout. With 0, a separator is drawn at x, a sits to its left and b at x+6.
   * With 1, a, separator and b run left to right. With 2, a and b are drawn without a separator.
   * Any other value draws nothing.
   */
  public final void drawValueWithSign(Graphics graphics, int x, int y, int a, int b, int length) {
    if (length == 0) {
        this.drawSignedDigits(graphics, x, y, -1);
        this.drawSignedDigits(graphics, x - GameUtil.countDigits(a) * 4, y, a);
        this.drawSignedDigits(graphics, x + 6, y, b);
    } else if (length == 1) {
        this.drawSignedDigits(graphics, x, y, a);
        this.drawSignedDigits(graphics, x + GameUtil.countDigits(a) * 4, y, -1);
        this.drawSignedDigits(graphics, GameUtil.countDigits(a) * 4 + x + 4, y, b);
    } else if (length == 2) {
        this.drawSignedDigits(graphics, x, y, a);
        this.drawSignedDigits(graphics, GameUtil.countDigits(a) * 4 + x + 4, y, b);
    }
  }

  /**
   * 绘制小号数字，值为 -1 时绘制分隔符
   */
  private void drawSignedDigits(Graphics graphics, int x, int y,  int value) {
    int idx = value;
    int length = 0;
    if (idx == -1) {
        GameUtil.drawClippedRegion(graphics, this.background2, 30, 11, 3, 5, x, y);
    } else if (idx == 0) {
        GameUtil.drawClippedRegion(graphics, this.background2, 0, 11, 3, 5, x, y);
    } else {
        while(idx > 0) {
            int nn = idx % 10;
            this.numberBuffer[length++] = (byte)nn;
            idx /= 10;
        }

        for(int i = length - 1; i >= 0; --i) {
            GameUtil.drawClippedRegion(graphics, this.background2, this.numberBuffer[i] * 3, 11, 3, 5, x, y);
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
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 0, 0, 14, 135, 0, 185);

    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 14, 0, 40, 28, 14, 185);
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 53, 23, 162, 5, 53, 208);
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 14, 28, 201, 5, 14, 315);
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 215, 23, 25, 112, 215, 208);
  }

  private void drawTabPanel(Graphics graphics, boolean isSelected) {
    int cX;
    for(cX = 0; cX < 240; cX += 16) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 14, 34, 16, 112, cX, 208);
    }

    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 104, 154, 24, 71, 256);
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 46, 34, 44, 18, 16, 221);
    GameUtil.drawClippedRegion(graphics, this.cellBox, 0, 15 * this.counterF, 32, 16, 22, 222);

    // Up to two following tabs are listed under the current one, stopping after tab 4.
    for(cX = this.counterF + 1; cX < this.counterF + 3 && cX != 5; ++cX) {
      GameUtil.drawClippedRegion(graphics, this.tabUpButton, 0, 11 * cX, 23, 11, 26, 245 + (cX - this.counterF - 1) * 17);
    }

    // The up arrow shows only when a tab exists above, and the down arrow below only when one
    // exists after it (counterF under 4).
    if (this.counterF > 0) {
      GameUtil.drawClippedRegion(graphics, this.background2, 16, 0, 7, 4, 34, 214);
    }

    if (this.counterF < 4) {
      GameUtil.drawClippedRegion(graphics, this.background2, 16, 5, 7, 4, 34, 281);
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
    for(slot = 0; slot < 5 && this.cityMap[this.counterF][cX + slot] != 0; ++slot) {
      GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 76, 26, 26, 71 + slot * 32, 221);
      if (slot != this.cellIndex - cX) {
        GameUtil.drawClippedRegion(graphics, this.cityIcons, (this.cityMap[this.counterF][cX + slot] - 1) * 22, 0, 22, 22, 71 + slot * 32 + 2, 223);
      } else {
        if (isSelected) {
          // frameCounter / 2 % 2 toggles the highlight frame every two frames, between source x 78
          // and 110.
          int frameX = 78 + this.controller.frameCounter / 2 % 2 * 32;
          GameUtil.drawClippedRegion(graphics, this.buttonPanel, frameX, 74, 32, 30, 71 + slot * 32 - 3, 219);
        }

        GameUtil.drawClippedRegion(graphics, this.cityIcons, (this.cityMap[this.counterF][cX + slot] - 1) * 22, 0, 22, 22, 71 + slot * 32 + 2, 223);
      }
    }

    graphics.setColor(16777215);
    String name = GameStrings.locationNames[this.cityMap[this.counterF][this.cellIndex] - 1];
    graphics.drawString(name, 71 + (154 - GameUtil.textWidth(name)) / 2, 256 + (24 - GameUtil.fontHeight()) / 2, 20);
    // This call has a side effect: it stores the selected cell's value in activeGroup.
    // drawItemDetails indexes locationNames and cityMap2 with activeGroup - 1, so it shows
    // whatever group this panel selected most recently.
    this.activeGroup = this.cityMap[this.counterF][this.cellIndex];
  }

  private void drawTabButtons(Graphics graphics) {
    int cx = 36;

    int v;
    for(v = 0; v < 5; ++v) {
      if (v == this.cellIndex) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 76, 26, 26, cx, 220);
        GameUtil.drawClippedRegion(graphics, this.optionIcons, v * 22, 0, 22, 22, cx + 2, 222);
        int cx1 = 78 + this.controller.frameCounter / 2 % 2 * 32;
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, cx1, 74, 32, 30, cx - 3, 218);
      } else {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 76, 26, 26, cx, 227);
        GameUtil.drawClippedRegion(graphics, this.optionIcons, v * 22, 0, 22, 22, cx + 2, 229);
      }

      cx += 36;
    }

    graphics.setColor(16777215);
    v = GameUtil.fontHeight();
    graphics.drawString(GameStrings.guildNames[this.cellIndex], 120, 256 + (24 - v) / 2, 17);
  }

  private void drawItemSlots(Graphics graphics, int index) {
    index -= 111;
    int x = 36;

    int slot;
    for(slot = 0; slot < 5; ++slot) {
      // The selected button is drawn 7 px higher than the others and gets the blinking frame.
      if (slot == this.cellIndex) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 76, 26, 26, x, 220);
        // Each group owns five consecutive icons, so the column is (group * 5 + slot) * 22.
        GameUtil.drawClippedRegion(graphics, this.optionIcons, (index * 5 + slot) * 22, 0, 22, 22, x + 2, 222);
        int cx = 78 + this.controller.frameCounter / 2 % 2 * 32;
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, cx, 74, 32, 30, x - 3, 218);
      } else {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 48, 76, 26, 26, x, 227);
        GameUtil.drawClippedRegion(graphics, this.optionIcons, (index * 5 + slot) * 22, 0, 22, 22, x + 2, 229);
      }

      x += 36;
    }

    graphics.setColor(16777215);
    slot = GameUtil.fontHeight();
    graphics.drawString(GameStrings.mapNames[index][this.cellIndex], 120, 256 + (24 - slot) / 2, 17);
  }

  private void drawItemDetails(Graphics graphics) {
    for(int ix = 0; ix < 240; ix += 16) {
        GameUtil.drawClippedRegion(graphics, this.buttonPanel, 30, 34, 16, 112, ix, 208);
    }

    this.drawPanelFrame(graphics);
    GameUtil.drawClippedRegion(graphics, this.buttonPanel, 46, 52, 64, 21, 88, 200);
    if (this.gameState == 2) {
        // Selections 0-3 fall in the left column and 4-7 in the right, in rows 20 px apart.
        if (this.itemSelection < 4) {
            GameUtil.drawClippedRegion(graphics, this.background2, 33, 0, 20, 11, 20, 230 + 20 * this.itemSelection);
        } else {
            GameUtil.drawClippedRegion(graphics, this.background2, 33, 0, 20, 11, 100, 230 + 20 * (this.itemSelection - 4));
        }
    }

    graphics.setColor(16777215);
    String v = GameStrings.locationNames[this.activeGroup - 1];
    graphics.drawString(v, (240 - GameUtil.textWidth(v)) / 2, 200 + (21 - GameUtil.fontHeight()) / 2, 20);
    graphics.setColor(16777215);

    for(int i = 0; i < 8; ++i) {
      if (i < 4) {
        // Entries of 0 or less leave the slot blank. A positive value v uses bankImage row v - 1.
        if (this.cityMap2[this.activeGroup - 1][i] > 0) {
                GameUtil.drawClippedRegion(graphics, this.bankImage, 0, 12 * (this.cityMap2[this.activeGroup - 1][i] - 1), 48, 12, 40, 230 + 20 * i);
        }
      } else if (this.cityMap2[this.activeGroup - 1][i] > 0) {
        GameUtil.drawClippedRegion(graphics, this.bankImage, 0, 12 * (this.cityMap2[this.activeGroup - 1][i] - 1), 48, 12, 120, 230 + 20 * (i - 4));
        }
    }

  }
}
