package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
  private static final int BITE_START_PHASE = 0;

  /**
   * -1 marks an actor whose details have not arrived.
   */
  private static final byte MODE_NONE = -1;
  private static final byte MODE_ITEM = 1;
  private static final byte MODE_GOLD = 2;
  private static final byte MODE_DEPOSIT = 3;
  private Image[] icons = new Image[4];
  public MainCanvas controller;
  private int fadeTimer = 0;
  public MapScene map;
  private Animation mainMenu;
  private Animation itemMenu;
  private Animation goldPanel;
  private Animation bankMenu;
  private Animation chatPanel;
  private Animation auxMenu;
  public byte[][] tileData;
  private int pendingSlot = 0;
  public byte level;
  public byte rowIndex;
  public byte colIndex;
  public short[] itemIds = new short[40];
  private byte itemCount;
  public int[] itemCounts = new int[40];
  public Player player;
  public TextTable world;
  private ItemTable dialog;
  private byte delayTicks = 0;
  private EventScript activeMenu;
  private Image background;
  private Image frameImage;
  private Image barImage;
  private Image bannerImage;
  private Image overlayImage;
  private Image borderImage2;
  private byte inviteFlag;
  private byte pendingKey;
  private int focusIndex;
  private int mode;
  private int menuState2;
  private int cursorY;
  private byte action;
  private int selectedIndex;
  private int counterB;
  private int cellIndex;
  private int firstRow;
  private int amount;
  private String bgName;
  private byte scrollOffset;
  private byte firstVisibleWeapon;
  private int menuState = 0;
  public int gold;
  public int count;
  public short[][] skillTable;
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
  public BattleScene battle;
  private TradeSession bagView;
  private FarmScreen composer;
  public Economy bangpaiData = null;
  private TeamScreen questView = null;
  private int[] counts = new int[3];
  /**
   * At most 20 nearby actors, packed in actors[0..actorCount).
   */
  public ControlState[] actors = new ControlState[20];
  public int actorCount = 0;
  private byte phase2 = 0;
  private int bgmId;
  private String soundName;
  private int currentSoundId;
  private int lastSoundId;
  private String lastSoundName;
  private PlayerData[] effectList = new PlayerData[20];
  private byte effectType;
  private boolean redrawNeeded;
  private boolean hideInfo;
  public Image backgroundImage;

  /**
   * The ids are kept packed in monsterIds[0..monsterCount). Adding a present id, or adding when
   * 100 are stored, returns false. Removing an absent id also returns false.
   */
  public final boolean updateBlockList(int id, boolean add)
  {
    boolean changed = false;
    if (add)
    {
      if (containsWeapon(id))
      {
        return false;
      }

      if (monsterCount < 100)
      {
        monsterIds[monsterCount] = (short) id;
        monsterCount++;
        changed = true;
      }
    } else if (!add)
    {
      for (int index = 0; index < monsterCount; index++)
      {
        if (monsterIds[index] == id)
        {
          monsterIds[index] = 0;

          // Later ids are shifted left by one to close the gap.
          for (int j = index; j < monsterCount - 1; j++)
          {
            monsterIds[j] = monsterIds[j + 1];
          }

          monsterCount--;
          return true;
        }
      }
    }
    return changed;
  }

  public final void resetGuildList()
  {
    flagCount = 0;
  }

  /**
   * This follows the same rules as updateBlockList, applied to flagIds.
   */
  public final boolean updateFriendList(int id, boolean add)
  {
    boolean changed = false;
    System.out.println("changesign4");
    if (add)
    {
      if (containsSkill(id))
      {
        return false;
      }

      if (flagCount < 100)
      {
        flagIds[flagCount] = (short) id;
        flagCount++;
        changed = true;
      }
    } else if (!add)
    {
      for (int index = 0; index < flagCount; index++)
      {
        if (flagIds[index] == id)
        {
          flagIds[index] = 0;

          for (int j = index; j < flagCount - 1; j++)
          {
            flagIds[j] = flagIds[j + 1];
          }

          flagCount--;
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
    counterB = 0;
    bankMenu = new Animation();
    bankMenu.loadImage("diag4", "bank");
    gold = 0;

    count = 0;
    // Only states 1 and 2 request bank contents from the server.
    if (newState == 1 || newState == 2)
    {
      controller.sendGetBank();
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
    // Each mode rebuilds its panels. Modes 1 and 2 send a heartbeat first. Any other value opens
    // the bangpai view at menu state 3.
    if (action == MODE_ITEM)
    {
      controller.sendHeartbeat();
      itemMenu = new Animation();
      itemMenu.loadImage("itemmenu", "itemmenu");
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      hideInfo = true;
    } else if (action == MODE_GOLD)
    {
      controller.sendHeartbeat();
      goldPanel = new Animation();
      goldPanel.loadImage("menu2", "menu2");
      bankMenu = new Animation();
      bankMenu.loadImage("diag4", "bank");
      redrawNeeded = true;
      menuState = 0;
      selectedIndex = 0;
      counterB = -1;
      gold = 0;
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
      controller.sendBangpaiOp(3, 0, null, 0);
      hideInfo = true;
    }

  }

  public final void openItemMenu2(int value)
  {
    itemMenu = new Animation();
    itemMenu.loadImage("itemmenu", "itemmenu");
    bankMenu = new Animation();
    bankMenu.loadImage("diag4", "bank");
    menuState = 0;
    selectedIndex = 0;
    fadeTimer = -1;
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

  private void releaseMenus2()
  {
    itemMenu = null;
    bankMenu = null;
    System.gc();
  }

  private void releaseMenu2()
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
    controller.sendSetPlayer((kind), (value), extra);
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
   * Only the first effectType entries are cleared.
   */
  private void clearPendingItems()
  {
    for (int i = 0; i < effectType; i++)
    {
      effectList[i] = null;
    }

    effectType = 0;
  }

  private void drawNearPlayers(Graphics g)
  {
    for (int i = 0; i < actorCount; i++)
    {
      ControlState actor = actors[i];
      actor.tick();

      // An actor whose mode is still -1 has no details yet. The locked flag makes sure its info is
      // requested only once.
      if (actor.mode == MODE_NONE)
      {
        if (!actor.locked)
        {
          controller.sendQueryPlayerInfo(actor.id, false);
          actor.locked = true;
        }
        actor.step();
      } else if (!map.isInView(actor.gridX, actor.gridY))
      {
        actor.step();
      } else
      {
        // Tiles are 16 px. With gridX 5 and cameraX 2, baseX is 56, the middle of the fourth tile.
        // With gridY 3 and cameraY 1, baseY is 46, two pixels above the tile's bottom edge.
        int baseX = 16 * (actor.gridX - map.cameraX) + 8 + 0 + actor.offsetX;
        int baseY = 16 * (actor.gridY - map.cameraY + 1) - 2 + 0
            + actor.offsetY;
        // walking frame row follows the facing direction
        int frame = 0;
        if (actor.delay == 2)
        {
          frame = 4;
        } else if (actor.delay == 8)
        {
          frame = 5;
        } else if (actor.delay == 4)
        {
          frame = 6;
        } else if (actor.delay == 6)
        {
          frame = 7;
        }

        // The step frame advances while walking and also from 1 or 3, so an actor that stops
        // always comes to rest on frame 0 or 2.
        if (actor.walkTicks > 0 || actor.animFrame == 1
            || actor.animFrame == 3)
        {
          actor.animFrame = (byte) ((actor.animFrame + 1) % 4);
        }

        int screenY = baseY - map.offsetY;
        int screenX = baseX - map.offsetX;
        // The sprite is drawn only in phase 0. The name is drawn in phases 0 and 1.
        if (phase2 == BITE_START_PHASE)
        {
          if (actor.walkTicks > 0)
          {
            actor.sprite.drawFrame(g, frame, controller.frameCounter % 8,
                screenX, screenY, 0);
          } else
          {
            actor.sprite.drawAt(g, frame - 4, screenX, screenY, true, 0);
          }
        }

        if (phase2 < 2)
        {
          drawCenteredText(g, screenX, screenY, actor.name);
        }
        actor.step();
        if (actor.hasFlag())
          GameUtil.drawClippedRegion(g, borderImage2, 9 * (controller.frameCounter / 2 % 5), 45, 9, 15, screenX - 4, screenY - 53);
      }
    }
  }

  public final synchronized void updateNearPlayer(int id, int newValue, int newFlags)
  {
    System.out.println(new StringBuffer("updateNearPlayer:").append(id).toString());
    int idx = 0;
    while (idx < actorCount)
    {
      if (actors[idx].id == id)
      {
        System.out.println(new StringBuffer("updateNearPlayer:").append(id).append(",")
            .append(actors[idx].mode).toString());
        actors[idx].flags = (byte) (newFlags);
        short oldCategory;
        if (actors[idx].holdTicks == 0)
        {
          oldCategory = 3;
        } else
        {
          ItemRecord oldRec;
          if ((oldRec = getItemInfo(actors[idx].holdTicks)) == null)
          {
            oldCategory = 3;
          } else if ((oldCategory = (short) (oldRec.category)) > 5)
          {
            oldCategory = 3;
          }
        }

        short newCategory;
        if (newValue == 0)
        {
          newCategory = 3;
        } else
        {
          ItemRecord newRec;
          if ((newRec = getItemInfo(newValue)) == null)
          {
            newCategory = 3;
          } else if ((newCategory = (short) (newRec.category)) > 5)
          {
            newCategory = 3;
          }
        }

        actors[idx].holdTicks = (short) (newValue);
        // the walking sprite is reloaded only when the held item's category changes
        if (newCategory != oldCategory)
        {
          actors[idx].sprite = new Animation();
          int spriteNo;
          if (!actors[idx].pressed)
          {
            spriteNo = 2 + actors[idx].mode;
          } else
          {
            spriteNo = actors[idx].mode;
          }
          // icons has four slots, so spriteNo (mode + 2, or mode when pressed) must be 1 to 4.
          // Each walk image is loaded once and then reused.
          if (icons[spriteNo - 1] == null)
          {
            icons[spriteNo - 1] = GameUtil.loadImage(new StringBuffer("/res/pic/walk").append(Integer.toString(spriteNo)).append(".png").toString());
          }

          actors[idx].sprite.initAnimation(icons[spriteNo - 1], new StringBuffer("walk").append(Integer.toString(spriteNo)).append(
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
                                               byte spriteMode, byte pressedFlag, int holdValue,
                                               int flagValue)
  {
    System.out.println(new StringBuffer("setNearPlayer:")
        .append((id)).append(",").append((spriteMode)).append(",")
        .append((holdValue)).append(",").append((actorCount)).toString());
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        actors[idx].name = (name);
        actors[idx].mode = (byte) spriteMode;
        if ((pressedFlag) == 1)
        {
          actors[idx].pressed = true;
        } else
        {
          actors[idx].pressed = false;
        }
        actors[idx].holdTicks = (short) (holdValue);
        actors[idx].flags = (byte) (flagValue);
        actors[idx].sprite = new Animation();

        int spriteNo;
        if (!actors[idx].pressed)
        {
          spriteNo = 2 + actors[idx].mode;
        } else
        {
          spriteNo = actors[idx].mode;
        }

        short category;
        if (actors[idx].holdTicks == 0)
        {
          category = 3;
        } else
        {
          ItemRecord rec;
          if ((rec = getItemInfo(actors[idx].holdTicks)) == null)
          {
            category = 3;
          } else if ((category = (short) (rec.category)) > 5)
          {
            category = 3;
          }
        }

        if (icons[spriteNo - 1] == null)
        {
          icons[spriteNo - 1] = GameUtil.loadImage(new StringBuffer("/res/pic/walk").append(Integer.toString(spriteNo)).append(".png").toString());
        }
        actors[idx].sprite.initAnimation(icons[spriteNo - 1], new StringBuffer("walk").append(Integer.toString(spriteNo)).append(
            Integer.toString(category)).toString());
        break;
      }
    }
  }

  public final void removeNearPlayer(int id, int ownerId)
  {
    // Removal is applied only when ownerId matches player.attack.
    if (ownerId != player.attack)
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
    boolean op = false;
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        op = true;
        actors[idx].setPosition(x, y);
      }
    }

    // Every entry with this id is moved. An unknown id becomes a new actor only while fewer than
    // 20 are tracked, and beyond that the update is lost.
    if (!op && actorCount < 20)
    {
      ControlState actor;
      (actor = new ControlState(id)).setPosition(x, y);
      actors[actorCount++] = actor;
    }

  }

  public final synchronized void updateNearPlayerData(int id, int x, int y,
                                                      byte[] data, int offset)
  {
    boolean op = false;
    for (int idx = 0; idx < actorCount; idx++)
    {
      if (actors[idx].id == id)
      {
        op = true;
        actors[idx].pushBits(x, y, data, offset);
      }
    }

    if (!op && actorCount < 20)
    {
      ControlState actor;
      (actor = new ControlState(id)).pushBits(x, y, data, offset);
      actors[actorCount++] = actor;
    }
  }

  public final void closeLeader()
  {
    mainMenu = null;
    loadWalkSprite();
  }

  public final void showTextFor(int id)
  {
    messageBox.addSystemMessage(getText(id));
  }

  public final void drawScrollingText(Graphics g, int y)
  {
    if (bgmId == 0)
    {
      // The scroll speed grows with the backlog: 5 px per frame under 3 unread lines, 8 under 6
      // and 12 otherwise. bgmId 0 means the next line has to be fetched.
      int total;
      if ((total = messageBox.getUnreadCount()) < 3)
      {
        currentSoundId = 5;
      } else if (total < 6)
      {
        currentSoundId = 8;
      } else
      {
        currentSoundId = 12;
      }

      soundName = messageBox.nextUnreadLine();
      if (soundName == null)
      {
        return;
      }
    }

    int lineHeight = GameUtil.fontHeight() + 2;

    for (int x = 0; x < 240; x += 32)
    {
      GameUtil.drawClippedRegion(g, background, 0, 0, 32, lineHeight, x, y);
    }

    g.setColor(16777215);
    g.setClip(2, y, 236, lineHeight);
    g.drawString(soundName, 238 - bgmId * currentSoundId, y + 1, 20);

    ++bgmId;
    // The clip is restored to the full 240x320 screen for later drawing.
    g.setClip(0, 0, 240, 320);
    int textWidth = GameUtil.textWidth(soundName);
    // The line restarts once it has fully left the box. For a 100 px line at speed 5 that happens
    // at step 68, since 340 is more than 336.
    if (bgmId * currentSoundId > textWidth + 240 - 4)
    {
      bgmId = 0;
    }
  }

  public final void drawScrollingTextB(Graphics g)
  {
    if (lastSoundId == 0)
    {
      lastSoundName = messageBox.nextChannelMessage();
      if (lastSoundName == null)
      {
        return;
      }
    }

    int lineHeight = GameUtil.fontHeight() + 2;

    for (int x = 0; x < 240; x += 32)
    {
      // The strip background is drawn 12 px above the top of the screen.
      g.drawImage(background, x, -12, 20);
    }

    g.setColor(16777215);
    g.setClip(2, 0, 236, lineHeight);
    g.drawString(lastSoundName, 238 - lastSoundId * 5, 1, Graphics.TOP
        | Graphics.LEFT);
    ++lastSoundId;
    g.setClip(0, 0, 240, 320);
    int textWidth = GameUtil.textWidth(lastSoundName);
    if (lastSoundId * 5 > textWidth + 240 - 4)
    {
      lastSoundId = 0;
    }

  }

  public final void showDialog(int kind, String first, String second)
  {
    NPCTasks form = new NPCTasks(controller, kind);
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

  public final void showDialogInt(int kind, int value)
  {
    NPCTasks form = new NPCTasks(controller, kind);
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
    if (messageBox.pendingIndex > 0)
    {
      delayTicks = 1;
      messageBox.resetCursor();
    }

  }

  /**
   * delayTicks selects the overlay. 1 is the contact list and 2 is its six-entry action menu. 3 is
   * a trade, 4 is bangpai data and 5 is the quest view. 6 is the aux menu, 7 is a profile and 8 is
   * a match request. 0x40000 backs out, and 0x20000, 0x10000 or 0x20 confirms.
   */
  private void handleInput2()
  {
    if (delayTicks == 1)
    {
      if (hasFlag(0x40000))
      {
        delayTicks = 0;
      } else if (!hasFlag(0x20000) && !hasFlag(0x10000)
          && !hasFlag(0x20))
      {
        if (hasFlag(0x1000))
        {
          messageBox.moveList(0);
        } else if (hasFlag(0x8000))
        {
          messageBox.moveList(1);
        } else if (hasFlag(0x2000))
        {
          messageBox.moveList(2);
        } else if (hasFlag(0x4000))
        {
          messageBox.moveList(3);
        }
      } else if (messageBox.getSelectedIndex() >= 0)
      {
        if (messageBox.pendingIndex == 1)
        {
          delayTicks = 2;
          selectedIndex = 0;
        } else if (messageBox.pendingIndex == 2)
        {
          // Pending index 2 has no action on confirm.
          ;
        } else if (messageBox.pendingIndex == 3)
        {
          pendingKey = 0;
          delayTicks = 8;
          controller.sendHotSetup(0, messageBox.getSelectedId());
        } else if (messageBox.pendingIndex == 4)
        {
          delayTicks = 0;
          controller.sendPlayerRequest(messageBox.getSelectedId());
        }
      }
    } else if (delayTicks == 2)
    {
      if (hasFlag(0x40000))
      {
        delayTicks = 1;
      } else if (!hasFlag(0x10000) && !hasFlag(0x20000))
      {
        if (hasFlag(0x1000))
        {
          if (selectedIndex > 0)
          {
            --selectedIndex;
          }
        } else if (hasFlag(0x8000))
        {
          if (selectedIndex < 5)
          {
            ++selectedIndex;
          }
        }
      } else if (selectedIndex == 0)
      {
        // Entry 0 stays in the action menu after sending.
        controller.sendDeleteMail(messageBox.getSelectedId());
      } else if (selectedIndex == 1)
      {
        controller.sendAddHot(messageBox.getSelectedId());
        delayTicks = 0;
      } else if (selectedIndex == 2)
      {
        delayTicks = 0;
        setSceneState(3, 7, 0);
        messageBox.loadResources();
        messageBox.openPrivateChat(messageBox.getSelectedId(), messageBox
            .getSelectedName());
      } else if (selectedIndex == 3)
      {
        delayTicks = 0;
        setSceneState(3, 7, 0);
        messageBox.loadResources();
        messageBox.openCompose(messageBox.getSelectedId(), messageBox
            .getSelectedName());
      } else if (selectedIndex == 4)
      {
        pendingKey = 0;
        delayTicks = 8;
        controller.sendHotSetup(0, messageBox.getSelectedId());
      } else if (selectedIndex == 5)
      {
        bagView = new TradeSession(this);
        bagView.askTrade(messageBox.getSelectedId(), messageBox.getSelectedName());
        delayTicks = 3;
      }
    } else if (delayTicks == 3)
    {
      if (bagView.update())
      {
        delayTicks = 0;
        bagView = null;
      }
    } else if (delayTicks == 4)
    {
      bangpaiData.handleInput();
    } else if (delayTicks == 5)
    {
      questView.handleInput();
    } else if (delayTicks == 6)
    {
      handleAuxMenuInput();
    } else if (delayTicks == 7)
    {
      if (hasFlag(0x40000))
      {
        delayTicks = 0;
      }
    } else if (delayTicks == 8)
    {
      handleTradeInput();
    }

  }

  public final void cancelTrade()
  {
    delayTicks = 0;
    bagView = null;
    messageBox.addSystemMessage("交易结束");
  }

  /**
   * pendingKey 1 means the request was refused. That branch draws nothing, returns to state 0 and
   * shows a message.
   */
  private void drawIntro(Graphics g)
  {
    if (pendingKey == 0)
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
    } else if (pendingKey == 1)
    {
      delayTicks = 0;
      setMessageText("对方不接受切磋");
    } else if (pendingKey == 2)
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
      // The cursor moves down one text line, plus 2 px, when inviteFlag is 1.
      drawCursor(g, offsetX + 78, offsetY + 130 + inviteFlag
          * (2 + GameUtil.fontHeight()));
    }

  }

  /**
   * pendingKey 0 is an outgoing match request and can only be cancelled. pendingKey 2 is an
   * incoming invitation, where inviteFlag 0 accepts and 1 declines.
   */
  private void handleTradeInput()
  {
    if (hasFlag(0x40000))
    {
      if (pendingKey == 0)
      {
        controller.sendMatchCancel(2);
        delayTicks = 0;
      }
    } else if (!hasFlag(0x20000) && !hasFlag(0x10000)
        && !hasFlag(0x20))
    {
      if (hasFlag(0x1000))
      {
        if (pendingKey == 2)
        {
          if (inviteFlag == 1)
          {
            inviteFlag = 0;
          }
        }
      } else if (hasFlag(0x8000))
      {
        if (pendingKey == 2)
        {
          if (inviteFlag == 0)
          {
            inviteFlag = 1;
          }
        }
      }
    } else if (pendingKey == 0)
    {
      controller.sendMatchCancel(2);
      delayTicks = 0;
    } else if (pendingKey == 2)
    {
      // Accepting keeps state 8 open, while declining closes it.
      if (inviteFlag == 0)
      {
        controller.sendChangeSign(1, 1, focusIndex);
      } else
      {
        controller.sendChangeSign(1, 0, focusIndex);
        delayTicks = 0;
        System.out.println(new StringBuffer("<Debug>handlePlayerMatch:").append(mode).append(",").append(menuState2).toString());
      }
    }

  }

  private void drawState(Graphics g)
  {
    if (delayTicks == 1)
    {
      if (messageBox == null)
      {
        System.out.println("drawPrompt:null");
      }

      // messageBox must be set here. The null check only logs.
      messageBox.paintList(g, false);
    } else if (delayTicks == 2)
    {
      messageBox.paintList(g, false);
      chatPanel.setCurrent(46);
      chatPanel.draw(g, 120, 120, 0);
      drawCursor(g, 79, 115 + selectedIndex * 16);
    } else if (delayTicks == 3)
    {
      bagView.drawTrade(g);
    } else if (delayTicks == 4)
    {
      bangpaiData.paint(g);
    } else if (delayTicks == 5)
    {
      questView.paint(g);
    } else if (delayTicks == 7)
    {
      messageBox.paintProfile(g);
    } else if (delayTicks == 8)
    {
      drawIntro(g);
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
        controller.sendTradeBusy(playerId);
        return;
      }

      if (bagView != null)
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

      bagView = new TradeSession(this);
      String s = GameUtil.readString16(data, 7, playerNameLen);
      bagView.openTrade(playerId, s);
      delayTicks = 3;
    } else
    {
      if (bagView == null)
      {
        return;
      }

      bagView.handleCommand(data, len);
    }

  }

  public final boolean hasItem(int id)
  {
    int index;
    if ((index = controller.network.indexOf(id)) >= 0)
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
    bangpaiData = null;
    System.gc();
    delayTicks = 0;
  }

  public final void clearBrowse()
  {
    questView = null;
    System.gc();
    delayTicks = 0;
  }
  
  public final void setFlag2(int id, boolean value)
  {
    controller.network.setFilter(id, value);
  }

  public final void sendBlockList()
  {
    controller.network.setFilters(composer.autoRest, composer.filterItems);
  }

  public final void doBangpai(int kind)
  {
    System.out.println(new StringBuffer("<Debug>DoBangpai:").append(kind).toString());
    if (kind == 1)
    {
      // A player whose questId is above 0 cannot create one.
      if (player.questId > 0)
      {
        setMessageText("不能创建帮派");
      } else
      {
        showDialog(29, null, null);
      }
    } else if (kind == 2)
    {
      controller.sendRole(1, 1);
    } else if (kind == 3)
    {
      controller.sendRole(0, 1);
    }

  }

  public final void handleBangpaiPacket(byte[] data, int len)
  {
    // The overlay switches to the bangpai state before the packet is read. The data object is
    // created on first use.
    delayTicks = 4;
    if (bangpaiData == null)
    {
      bangpaiData = new Economy(this);
      bangpaiData.init();
    }

    bangpaiData.readPacket(data, len);
  }

  public final void onBangpaiResult(int id, String first, String second,
                                    int count, String last)
  {
    if (bangpaiData != null)
    {
      bangpaiData.updateInfo(id, first, second, count, last);
    }

    // When the result concerns the player's own id, the cached nickname is replaced and may be
    // requested again.
    if (player.questId == id)
    {
      player.nickname=(first);
      player.nicknameRequested = false;
    }

  }

  public final boolean checkRange(int kind, int lo, int hi)
  {
    // Kind 41 tests for a quick slot instead of a value range.
    if (kind == 41)
    {
      if (player.hasQuickSlot(lo))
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
    controller.sendCommand(side, value);
  }
}
