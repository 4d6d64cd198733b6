/*
 * Runs a game's social screen for chat, mail and friends as a key-driven state machine drawn on a
 * 240 by 320 canvas. handleScreenKey and paint both branch on screenState (0 menu, 1 chat, 2 mail,
 * 3 friends), then on subState, and then on panelState, chatState or mailState. One cursor,
 * subCursor and listTop are shared by every level, so each transition resets them. Server replies
 * come in through public methods such as addMessage, addFriend, addCandidate, addMail and
 * onProfileReceived, which fill bounded arrays that the painters and key handlers read. Requests
 * go out through game.controller, and loadResources must run before the icon-drawing states are
 * painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen {
  /**
   * Mail slots from index 0 up to mailCount; the array is created with 50 slots by addMail or
   * receiveMail, and both stop adding at 50.
   */
  public Mail[] mails;
  public int mailCount;
  /**
   * Up to 20 friends; TradeItem.count is used as an online flag, 1 for online and 0 for offline.
   */
  private TradeItem[] friends;
  private byte friendCount;
  /**
   * Set once loadCandidates has sent the friend list request, so later calls rebuild from the held
   * list instead of asking again; nothing in this class clears it.
   */
  private boolean friendsRequested;
  /**
   * Shared list of up to 20 entries used for the online-friend list (chat panel 2), the paged
   * server list (chat panel 5) and the friends search list (friends subState 3); each filler
   * starts by setting candidateCount to 0.
   */
  private TradeItem[] candidates;
  private byte candidateCount;
  /**
   * Private-chat contacts ordered oldest first, at most 10; addRecent skips duplicate ids and
   * drops index 0 when full.
   */
  private TradeItem recentContacts[] = new TradeItem[10];
  private byte recentCount;
  /**
   * flagIcon and chatIcon are set by loadResources and cleared by releaseImages; paintChatRoom
   * cuts arrow and checkbox pictures out of them.
   */
  private Image flagIcon;
  private Image chatIcon;
  private Image avatarImage;
  /**
   * Index of the avatar picture now in avatarImage. It is compared with each received profile so
   * the image loads only on change, or again once releaseImages dropped it.
   */
  private byte avatarIndex;
  private Profile profile;
  /**
   * Set to 0 before each paged request and to the caller's value by requestFriendList.
   */
  public int listPurpose;
  /**
   * One-based page number of the server list, stepped by moveList when the local 7-row window runs
   * out.
   */
  private int page;
  /**
   * Up to 50 chat messages, oldest at index 0; when full, addMessage shifts all of them down one
   * slot.
   */
  public Message[] messages;
  public short messageCount;
  /**
   * Index into channelNames, channelColors and channelEnabled for outgoing chat.
   */
  public byte selectedChannel;
  /**
   * Mail being composed, read or replied to; setDraftTitleBody, setDraftRecipientId and
   * setDraftRecipientName write into it, so it must exist before they are called.
   */
  private Mail draft;
  /**
   * True when the recipient was chosen by id, which sends through reqSendMail; false when it was
   * given by name, which sends through reqSubmitText.
   */
  private boolean draftById;
  /**
   * Index of the first visible row in the 7-row lists; cursor is kept between listTop and listTop
   * + 6.
   */
  private short listTop;
  /**
   * Index of the first message paintMessages draws in the chat room.
   */
  private short viewStart;
  /**
   * readIndex is advanced by nextUnreadLine and topReadIndex by nextChannelMessage; they move
   * independently, and addMessage lowers both when it shifts the array.
   */
  private short readIndex;
  private short topReadIndex;
  /**
   * Written by paintMessages each frame: false when drawing ran past the bottom before all
   * messages were drawn, which is what lets scroll mode step viewStart forward.
   */
  private boolean allLinesVisible;
  private int cursor;
  private int subCursor;
  private int screenState;
  private int subState;
  private int panelState;
  private int chatState;
  private int mailState;
  public boolean chatRoomActive;
  /**
   * Set when the screen was opened straight into a sub-screen by openCompose, openPrivateChat or
   * openMainChat; going back or finishing then closes the whole screen instead of returning to the
   * menu.
   */
  private boolean openedDirectly;
  /**
   * When set, the friend list reports the chosen friend or a cancel through game.handleEventResult
   * instead of opening the action menu.
   */
  private boolean friendPickMode;
  private GameScreen game;
  public Animation uiRenderer;
  public int[] channelColors;
  public boolean[] channelEnabled;
  public String[] channelNames;
  /**
   * Time in milliseconds of the last allowed send on channel 1, checked by checkCooldown.
   */
  private long lastWorldSendTime = 0L;
  public int chatTargetId;
  public String chatTargetName;

  public ChatScreen(GameScreen parent) {
    // Channels are indexed 0 to 8, and channelNames, channelColors and channelEnabled are parallel
    // arrays over these indices; channel 0 is used for system text and channel 3 for private chat.
    this.channelNames = new String[] {
      "系统", "世界", "附近", "私聊", "门派", "帮派", "队伍", "好友", "拍卖"
    };
    // Colors are 0xRRGGBB values passed to Graphics.setColor when a message of that channel is
    // drawn.
    this.channelColors = new int[] {
      0xFF0000, 0xFFFFFF, 0xC8FFFF, 0xCE9AFF, 0xFF00, 0xFFFF00, 0xCFFF, 0xFF6500, 0xFFFFFF
    };
    this.channelEnabled = new boolean[] {
      true, true, true, true, true, true, true, true, true
    };
    // Channel 1 is the default outgoing channel. handleChatPanelKey only cycles selectedChannel within 1
    // to 7.
    this.selectedChannel = 1;
    this.chatTargetName = null;
    this.chatTargetId = 0;
    this.chatRoomActive = false;
    this.friendPickMode = false;
    this.draftById = false;
    this.allLinesVisible = false;
    this.avatarIndex = 0;
    this.openedDirectly = false;
    this.game = parent;
    // Fixed capacity of 50; slots are created on demand by addMessage and reused once full.
    this.messages = new Message[50];
    this.messageCount = 0;
    this.friendsRequested = false;
    this.readIndex = 0;
    this.topReadIndex = 0;
    this.recentCount = 0;
  }
  /**
   * Resets the menu position and loads the two icon sheets; it always returns true.
   */
  public final boolean loadResources() {
    this.openedDirectly = false;
    this.cursor = 0;
    this.subCursor = 0;
    this.screenState = 0;
    this.chatIcon = this.game.imageLoader.getNamedImage("/res/pic/chat.png");
    this.flagIcon = this.game.imageLoader.getNamedImage("/res/pic/flag.png");
    return true;
  }
  public final void resetCursor() {
    this.listTop = 0;
    this.cursor = 0;
  }

  /**
   * Drops the image references before the screen closes; clearing avatarImage also makes the next
   * onProfileReceived load the avatar again.
   */
  private void releaseImages() {
    this.chatIcon = null;
    this.flagIcon = null;
    this.avatarImage = null;
    this.game.imageLoader.removeNamedImage("/res/pic/chat.png");
    System.gc();
  }

  private void selectRecent(int index) {
    this.chatTargetId = this.recentContacts[index].id;
    this.chatTargetName = this.recentContacts[index].name;
  }

  private void setTarget(int id, String name) {
    this.chatTargetId = id;
    this.chatTargetName = name;
  }

  /**
   * Keeps ids unique, so a known contact keeps its place. When all 10 slots are full, entries 1 to
   * 9 are copied down one slot and the last slot is overwritten; for example, ids 1 to 10 plus id
   * 11 become 2 to 10 followed by 11. Otherwise a new TradeItem is added at the end.
   */
  private void addRecent(int id, String name) {
    for (int i = 0; i < this.recentCount; i++) {
      if (id == this.recentContacts[i].id)
        return;
    }
    if (this.recentCount >= 10) {
      this.recentContacts[0].name = null;
      for (int i = 0; i < this.recentCount - 1; i++) {
        this.recentContacts[i].id = this.recentContacts[i + 1].id;
        this.recentContacts[i].name = this.recentContacts[i + 1].name;
      }
    } else {
      this.recentCount++;
      this.recentContacts[this.recentCount - 1] = new TradeItem();
    }
    this.recentContacts[this.recentCount - 1].id = id;
    this.recentContacts[this.recentCount - 1].name = name;
  }
  public final void addSystemMessage(String text) {
    this.addMessage(0, 0, null, text, false);
  }
  /**
   * Compares only with the newest message, so the same text arriving twice in a row is stored
   * once, while the same text arriving with another message in between is stored again.
   */
  public final void addSystemMessageOnce(String text) {
    if (this.messageCount > 0 && this.messages[this.messageCount - 1].text.compareTo(text) == 0)
      return;
    this.addMessage(0, 0, null, text, false);
  }
  /**
   * Stores one message, drops it when its channel is disabled, and keeps the chat room view and
   * the recent-contact list in step with the new arrival.
   */
  public final void addMessage(int channel, int senderId, String senderName, String text,
      boolean outgoing) {
    if (!this.channelEnabled[channel])
      return;
    // Full buffer: every message is copied one slot down with copyFrom, which also copies its line
    // breaks, and slot 49 is reused for the new one. The read positions go down by one so they
    // still point at the same messages.
    if (this.messageCount == 50) {
      this.messages[0].senderName = null;
      this.messages[0].text = null;
      this.messages[0].breaks = null;
      for (int i = 0; i < 49; i++) {
        this.messages[i].copyFrom(this.messages[i + 1]);
      }
      this.messages[49].senderName = null;
      this.messages[49].text = null;
      this.messages[49].channel = (byte) channel;
      this.messages[49].senderId = senderId;
      this.messages[49].senderName = senderName;
      this.messages[49].text = text;
      this.messages[49].outgoing = outgoing;
      if (this.readIndex > 0)
        this.readIndex--;
      if (this.topReadIndex > 0)
        this.topReadIndex--;
    } else {
      this.messages[this.messageCount] = new Message();
      this.messages[this.messageCount].channel = (byte) channel;
      this.messages[this.messageCount].senderId = senderId;
      this.messages[this.messageCount].senderName = senderName;
      this.messages[this.messageCount].text = text;
      this.messages[this.messageCount].outgoing = outgoing;
      this.messageCount++;
    }
    // A lineCount of 0 marks the message as not laid out; paintMessages and relayoutMessages lay
    // out such messages when they reach them.
    this.messages[this.messageCount - 1].lineCount = '\0';
    this.messages[this.messageCount - 1].breaks = null;
    // Only while the chat room (subState 2) is shown: the new message is laid out at once and
    // viewStart moves forward so the newest lines fit. The loop walks back from the newest
    // message, adding line counts until the next one would exceed 260 / fontHeight lines. For
    // example, with fontHeight 20 the limit is 13; with 3-line messages, four fit (12 lines), the
    // fifth would make 15, so viewStart becomes the index just after it. Messages not yet laid out
    // count as 0 lines here.
    if (this.screenState == 1 && this.subState == 2) {
      int messageHeight = 0;
      String line;
      if (this.messages[this.messageCount - 1].channel == 0) {
        line = (new StringBuffer("<")).append(this.channelNames[this.messages[this.messageCount - 1].channel]).append(">")
            .append(this.messages[this.messageCount - 1].text).toString();
      } else {
        line = (new StringBuffer("<")).append(this.channelNames[this.messages[this.messageCount - 1].channel]).append(">")
            .append(this.messages[this.messageCount - 1].senderName).append(":")
            .append(this.messages[this.messageCount - 1].text).toString();
      }
      this.layoutMessage(this.messageCount - 1, line);
      for (int i = this.messageCount - 1; i >= this.viewStart; i--) {
        if (messageHeight + this.messages[i].lineCount > 260 / GameUtil.fontHeight()) {
          this.viewStart = (short) (i + 1);
          break;
        }
        messageHeight += this.messages[i].lineCount;
      }
    }
    // Incoming private messages put the sender among the recent contacts, so a reply target can be
    // picked from that list.
    if (channel == 3 && !outgoing)
      this.addRecent(senderId, senderName);
  }

  /**
   * Wraps the composed display line to 220 pixels. It stores the start offset of each wrapped line
   * in breaks, as chars, and the number of lines in lineCount. paintMessages cuts line k from
   * breaks[k] up to breaks[k + 1], and the last line from its start to the end.
   */
  private void layoutMessage(int index, String text) {
    int[] breaks = new int[10];
    int lineCount = GameUtil.wrapLines(text, 220, breaks);
    for (int i = 0; i < lineCount; i++) {
      System.out.println(
          (new StringBuffer("countMessage:")).append(breaks[i]).toString());
    }
    // The char array is sized to the real line count, so later code can rely on breaks.length
    // matching lineCount.
    this.messages[index].breaks = new char[lineCount];
    for (int i = 0; i < lineCount; i++) {
      this.messages[index].breaks[i] = (char) breaks[i];
    }
    this.messages[index].lineCount = (char) lineCount;
  }
  public final void scrollToBottom() {
    this.viewStart = this.messageCount;
  }
  public final int getUnreadCount() {
    // Counts every message after readIndex, whatever its channel, although nextUnreadLine only
    // returns channels 0 and 3.
    return this.messageCount - this.readIndex;
  }
  /**
   * Returns the next system or private message after readIndex as display text and moves readIndex
   * past it. Messages of other channels are skipped. When nothing matches, readIndex jumps to
   * messageCount so the skipped ones are not scanned again, and null is returned.
   */
  public final String nextUnreadLine() {
    for (int i = this.readIndex; i < this.messageCount; i++) {
      if (this.messages[i].channel == 0) {
        this.readIndex = (short) (i + 1);
        return this.messages[i].text;
      }
      if (this.messages[i].channel == 3) {
        this.readIndex = (short) (i + 1);
        String line;
        // Outgoing private messages and incoming ones get different framing around senderName.
        if (this.messages[i].outgoing) {
          line = (new StringBuffer("您对")).append(this.messages[i].senderName).append("说:")
              .append(this.messages[i].text).toString();
        } else {
          line = (new StringBuffer("[私聊]")).append(this.messages[i].senderName).append("说:")
              .append(this.messages[i].text).toString();
        }
        return line;
      }
    }
    this.readIndex = this.messageCount;
    return null;
  }
  /**
   * Same scan as nextUnreadLine on its own position topReadIndex, but it returns only channels
   * other than 0 and 3, framed with the channel name; it returns null and moves to the end when
   * none is left.
   */
  public final String nextChannelMessage() {
    for (int i = this.topReadIndex; i < this.messageCount; i++) {
      System.out.println(
          (new StringBuffer("getTopMsg:")).append(this.topReadIndex).append(" channel=")
              .append(this.messages[i].channel).toString());
      if (this.messages[i].channel > 0 && this.messages[i].channel != 3) {
        this.topReadIndex = (short) (i + 1);
        String line = (new StringBuffer("[")).append(this.channelNames[this.messages[i].channel]).append("]")
            .append(this.messages[i].senderName).append("说:").append(this.messages[i].text).toString();
        System.out.println("getTopMsg");
        return line;
      }
    }
    this.topReadIndex = this.messageCount;
    return null;
  }

  /**
   * Walks back from the newest message toward viewStart, laying out any message not yet laid out.
   * It stops at the first message reached once the lines already counted fill 260 / fontHeight,
   * and makes that message viewStart. With a limit of 13 and 3-line messages, the sixth message
   * from the end is reached with 15 lines counted and becomes viewStart. The loop never goes below
   * the current viewStart, so it can only move the view forward.
   */
  private void relayoutMessages() {
    int messageHeight = 0;
    for (int i = this.messageCount - 1; i >= this.viewStart; i--) {
      if (this.messages[i].lineCount == '\0') {
        String line;
        if (this.messages[i].channel == 0) {
          line = (new StringBuffer("<")).append(this.channelNames[this.messages[i].channel]).append(">")
              .append(this.messages[i].text).toString();
        } else {
          line = (new StringBuffer("<")).append(this.channelNames[this.messages[i].channel]).append(">")
              .append(this.messages[i].senderName).append(":")
              .append(this.messages[i].text).toString();
        }
        this.layoutMessage(i, line);
      }
      if (messageHeight >= 260 / GameUtil.fontHeight()) {
        this.viewStart = (short) i;
        break;
      }
      messageHeight += this.messages[i].lineCount;
    }
  }
  /**
   * Routes one key event to the handler for the current top-level screen; any other screenState
   * value ignores the key.
   */
  public final void handleScreenKey() {
    if (this.screenState == 0) {
      this.handleMainKey();
      return;
    }
    if (this.screenState == 1) {
      this.handleChatKey();
      return;
    }
    if (this.screenState == 2) {
      this.handleMailKey();
      return;
    }
    if (this.screenState == 3)
      this.handleFriendsKey();
  }
  /**
   * Opens mail compose with the recipient already filled in; openedDirectly makes cancel, send and
   * back leave the whole screen.
   */
  public final void openCompose(int id, String name) {
    this.screenState = 2;
    this.subState = 1;
    this.cursor = 0;
    this.draft = new Mail();
    this.draft.peerId = id;
    this.draft.peerName = name;
    this.openedDirectly = true;
  }
  /**
   * Opens the send panel on channel 3 with the private-chat target already set.
   */
  public final void openPrivateChat(int targetId, String targetName) {
    this.screenState = 1;
    this.subState = 1;
    this.panelState = 0;
    this.selectedChannel = 3;
    this.setTarget(targetId, targetName);
    this.openedDirectly = true;
  }

  /**
   * Top menu with four entries (cursor 0 to 3). Keys 4096 and 32768 step the cursor, 0x40000
   * closes the screen, and 65536 or 131072 confirm. Confirming on entries 0 to 2 enters
   * screenState 1 + cursor (chat, mail, friends); entry 3 closes the screen.
   */
  private void handleMainKey() {
    if (this.game.isKeyDown(4096)) {
      if (this.cursor > 0) {
        this.cursor--;
        return;
      }
    } else if (this.game.isKeyDown(32768)) {
      if (this.cursor < 3) {
        this.cursor++;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      this.releaseImages();
      this.game.restoreSceneState();
      return;
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.cursor == 3) {
        this.releaseImages();
        this.game.restoreSceneState();
      } else {
        this.screenState = 1 + this.cursor;
      }
      // Every confirm resets the shared cursor and subState and leaves pick mode, so the entered
      // screen starts on its own menu.
      this.cursor = 0;
      this.subState = 0;
      this.friendPickMode = false;
    }
  }

  /**
   * subState 0 is the chat menu with four entries; subState 1 is the send panel and subState 2 the
   * chat room, each with its own handler.
   */
  private void handleChatKey() {
    if (this.subState == 0) {
      if (this.game.isKeyDown(4096)) {
        if (this.cursor > 0) {
          this.cursor--;
          return;
        }
      } else if (this.game.isKeyDown(32768)) {
        if (this.cursor < 3) {
          this.cursor++;
          return;
        }
      } else if (this.game.isKeyDown(0x40000)) {
        this.screenState = 0;
        this.cursor = 0;
        return;
      } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
        if (this.cursor == 0) {
          this.subState = 1;
          this.cursor = 0;
          return;
        }
        // Entering the chat room shows from the newest message and sets chatRoomActive, which
        // makes addMessage keep the view at the bottom while the room is open.
        if (this.cursor == 1) {
          this.subState = 2;
          this.cursor = 0;
          if (this.messageCount > 0)
            this.viewStart = (short) (this.messageCount - 1);
          else
            this.viewStart = 0;
          this.chatRoomActive = true;
          this.chatState = 0;
          return;
        }
        if (this.cursor != 2 && this.cursor == 3) {
          this.screenState = 0;
          this.cursor = 0;
          return;
        }
      }
    } else if (this.subState == 1)
      this.handleChatPanelKey();
    else if (this.subState == 2)
      this.handleChatRoomKey();
  }

  public final void closeUnlessInChatRoom() {
    if (!this.chatRoomActive) {
      this.releaseImages();
      this.game.restoreSceneState();
    }
  }

  /**
   * Send panel. panelState 0 is the main row: cursor 0 picks the channel, cursor 1 sends, and
   * cursor 2 opens the target menu, which key 16384 reaches only on channel 3. panelState 1 is the
   * target source menu, 2 the online friends, 3 the recent contacts, 4 more options, and 5 a paged
   * server list.
   */
  private void handleChatPanelKey() {
    if (this.game.isKeyDown(4096)) {
      if (this.panelState == 0) {
        if (this.cursor == 1) {
          this.cursor--;
          return;
        }
      } else if (this.panelState == 1) {
        if (this.cursor == 1) {
          this.cursor--;
          return;
        }
      } else if (this.panelState == 2 || this.panelState == 3 || this.panelState == 5) {
        // In the list states the window follows the cursor upward: once the cursor goes above
        // listTop, listTop moves with it.
        if (this.cursor > 0) {
          this.cursor--;
          if (this.listTop > this.cursor) {
            this.listTop--;
            return;
          }
        }
      } else if (this.panelState == 4 && this.cursor > 0) {
        this.cursor--;
        return;
      }
    } else if (this.game.isKeyDown(32768)) {
      if (this.panelState == 0) {
        if (this.cursor == 0) {
          this.cursor++;
          return;
        }
      } else if (this.panelState == 1) {
        if (this.cursor == 0) {
          this.cursor++;
          return;
        }
      } else if (this.panelState == 2 || this.panelState == 5) {
        // In the list states the window is 7 rows, so listTop moves when the cursor passes listTop
        // + 6; for example, cursor going from 6 to 7 with listTop 0 makes listTop 1, showing rows
        // 1 to 7.
        if (this.cursor < this.candidateCount - 1) {
          this.cursor++;
          if (this.listTop + 6 < this.cursor) {
            this.listTop++;
            return;
          }
        }
      } else if (this.panelState == 3) {
        if (this.cursor < this.recentCount - 1) {
          this.cursor++;
          if (this.listTop + 6 < this.cursor) {
            this.listTop++;
            return;
          }
        }
      } else if (this.panelState == 4 && this.cursor < 2) {
        this.cursor++;
        return;
      }
    } else if (this.game.isKeyDown(8192)) {
      if (this.panelState == 0) {
        if (this.cursor == 0) {
          // The channel wraps within 1 to 7, so channels 0 and 8 cannot be chosen for sending
          // here.
          if (this.selectedChannel > 1)
            this.selectedChannel--;
          else
            this.selectedChannel = 7;
          return;
        }
        if (this.cursor == 2) {
          this.cursor = 1;
          return;
        }
      } else if (this.panelState == 1 && this.cursor == 2) {
        this.cursor = 0;
        return;
      }
    } else if (this.game.isKeyDown(16384)) {
      if (this.panelState == 0) {
        if (this.cursor == 0) {
          if (this.selectedChannel < 7)
            this.selectedChannel++;
          else
            this.selectedChannel = 1;
        }
        // Only from cursor 1, and only on channel 3, does this key move to the target button at
        // cursor 2; on cursor 0 the channel step above happens and this check does not match.
        if (this.selectedChannel == 3 && this.cursor == 1) {
          this.cursor = 2;
          return;
        }
      } else if (this.panelState == 1 && this.cursor == 0) {
        this.cursor = 2;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      // Back from the main row goes in this order: leave the whole screen if it was opened
      // directly, otherwise return to the chat room if it is active, otherwise return to the chat
      // menu.
      if (this.panelState == 0) {
        if (this.openedDirectly) {
          this.releaseImages();
          this.game.restoreSceneState();
          return;
        }
        if (this.chatRoomActive) {
          this.subState = 2;
          this.cursor = 0;
          this.chatState = 0;
          return;
        }
        this.subState = 0;
        this.cursor = 0;
        return;
      }
      if (this.panelState == 1) {
        this.panelState = 0;
        this.cursor = 0;
        return;
      }
      // The target lists and the options menu go back to the target source menu, and the server
      // list goes back to the options menu it came from.
      if (this.panelState == 2 || this.panelState == 3 || this.panelState == 4) {
        this.panelState = 1;
        this.cursor = 0;
        return;
      }
      if (this.panelState == 5) {
        this.panelState = 4;
        this.cursor = 0;
        return;
      }
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.panelState == 0) {
        if (this.cursor == 0) {
          if (this.selectedChannel < 7) {
            this.selectedChannel++;
            return;
          }
          this.selectedChannel = 1;
          return;
        }
        if (this.cursor == 1) {
          // Sending is refused with a shown reason when checkChannelRequirement fails. Otherwise
          // channel 3 opens dialog 19 and every other channel opens the channel dialog 18 with the
          // selected channel.
          if (!this.checkChannelRequirement())
            return;
          if (this.selectedChannel == 3) {
            this.game.showDialog(19, null, null);
            return;
          }
          this.game.showChannelDialog(18, this.selectedChannel);
          return;
        }
        if (this.cursor == 2) {
          this.panelState = 1;
          this.cursor = 0;
          return;
        }
      } else if (this.panelState == 1) {
        if (this.cursor == 0) {
          this.panelState = 2;
          this.cursor = 0;
          // On the first call loadCandidates only requests the friend list, so the list starts
          // empty. refreshCandidates fills it later when friends arrive while this screen is
          // shown.
          this.loadCandidates(true);
          return;
        }
        if (this.cursor == 1) {
          this.panelState = 3;
          this.cursor = 0;
          return;
        }
        if (this.cursor == 2) {
          this.panelState = 4;
          this.cursor = 0;
          return;
        }
      } else if (this.panelState == 2) {
        // Choosing a friend sets the chat target and records it as recent, then returns to the
        // main row with the cursor on send.
        if (this.cursor < this.candidateCount) {
          this.setTarget(this.candidates[this.cursor].id, this.candidates[this.cursor].name);
          this.addRecent(this.candidates[this.cursor].id, this.candidates[this.cursor].name);
          this.panelState = 0;
          this.cursor = 1;
          return;
        }
      } else if (this.panelState == 3) {
        if (this.cursor < this.recentCount) {
          this.selectRecent(this.cursor);
          this.panelState = 0;
          this.cursor = 1;
          return;
        }
      } else if (this.panelState == 4) {
        if (this.cursor == 0) {
          this.game.showDialog(25, null, null);
          this.panelState = 0;
          return;
        }
        if (this.cursor == 1) {
          this.game.showDialog(26, null, null);
          this.panelState = 0;
          return;
        }
        // Starts the server list at page 1; requestPage clears the list, and addCandidate fills it
        // as the reply arrives.
        if (this.cursor == 2) {
          this.listPurpose = 0;
          this.page = 1;
          this.requestPage(1);
          this.panelState = 5;
          this.cursor = 0;
          return;
        }
      } else if (this.panelState == 5 && this.cursor < this.candidateCount) {
        this.setTarget(this.candidates[this.cursor].id, this.candidates[this.cursor].name);
        this.addRecent(this.candidates[this.cursor].id, this.candidates[this.cursor].name);
        this.panelState = 0;
        this.cursor = 1;
        return;
      }
    }
  }

  /**
   * Chat room. chatState 0 is the bottom bar of four buttons (send panel, scroll mode, jump to
   * end, channel filter), 1 hands keys to the send panel, 2 is scroll mode, and 3 is the channel
   * filter. The filter is two columns of four: cursor 0 to 3 on the left and 4 to 7 on the right.
   */
  private void handleChatRoomKey() {
    if (this.chatState == 1) {
      this.handleChatPanelKey();
      return;
    }
    if (this.game.isKeyDown(4096)) {
      if (this.chatState == 2) {
        System.out.println((new StringBuffer("handleChatroom:")).append(this.viewStart).toString());
        if (this.viewStart > 0) {
          this.viewStart--;
          return;
        }
      } else if (this.chatState == 3) {
        // Within the filter the cursor moves up in its column only; cursor 0 and cursor 4 are each
        // column's top and stay put.
        if (this.cursor > 0 && this.cursor < 4) {
          this.cursor--;
          return;
        }
        if (this.cursor > 4) {
          this.cursor--;
          return;
        }
      }
    } else if (this.game.isKeyDown(32768)) {
      if (this.chatState == 2) {
        if (!this.allLinesVisible) {
          // Scrolling forward is allowed only while the last paint reported lines cut off at the
          // bottom.
          this.viewStart++;
          return;
        }
      } else if (this.chatState == 3 && this.cursor < 3) {
        this.cursor++;
        return;
      }
      // Reached when the filter cursor is 3 or more: moving down the right column stops at 7, and
      // cursor 3 stays at the bottom of the left column.
      if (this.chatState == 3 && this.cursor > 3 && this.cursor < 7) {
        this.cursor++;
        return;
      }
    } else if (this.game.isKeyDown(8192)) {
      if (this.chatState == 0) {
        if (this.cursor > 0) {
          this.cursor--;
          return;
        }
      } else if (this.chatState == 3 && this.cursor > 3) {
        // Left and right switch columns by moving the cursor 4 places, for example from 5 to 1.
        this.cursor -= 4;
        return;
      }
    } else if (this.game.isKeyDown(16384)) {
      if (this.chatState == 0) {
        if (this.cursor < 3) {
          this.cursor++;
          return;
        }
      } else if (this.chatState == 3 && this.cursor < 4) {
        this.cursor += 4;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      // Leaving the chat room marks every message read for both nextUnreadLine and
      // nextChannelMessage.
      if (this.chatState == 0) {
        this.subState = 0;
        this.chatRoomActive = false;
        this.cursor = 0;
        this.topReadIndex = this.messageCount;
        this.readIndex = this.messageCount;
        return;
      }
      if (this.chatState == 2) {
        this.chatState = 0;
        this.cursor = 1;
        // Back from scroll mode recomputes viewStart from the newest message, so the room shows
        // the end again.
        this.relayoutMessages();
        return;
      }
      if (this.chatState == 3) {
        this.chatState = 0;
        this.cursor = 3;
        return;
      }
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.chatState == 0) {
        if (this.cursor == 0) {
          this.chatState = 1;
          this.cursor = 0;
          this.panelState = 0;
          return;
        }
        if (this.cursor == 1) {
          this.chatState = 2;
          this.cursor = 0;
          return;
        }
        if (this.cursor == 2) {
          this.scrollToBottom();
          return;
        }
        if (this.cursor == 3) {
          this.chatState = 3;
          this.cursor = 0;
          return;
        }
      } else if (this.chatState == 3) {
        // Filter cursor c toggles channel c + 1, so channels 1 to 8 can be switched and channel 0
        // cannot. A disabled channel stops being stored by addMessage; messages already held are
        // still drawn.
        this.channelEnabled[this.cursor + 1] = !this.channelEnabled[this.cursor + 1];
        return;
      }
    }
  }

  /**
   * subState 0 is the mail menu; confirming entry 0 starts a new empty draft in compose, entry 1
   * opens the mailbox, and entry 3 or back returns to the top menu.
   */
  private void handleMailKey() {
    if (this.subState == 0) {
      if (this.game.isKeyDown(4096)) {
        if (this.cursor > 0) {
          this.cursor--;
          return;
        }
      } else if (this.game.isKeyDown(32768)) {
        if (this.cursor < 3) {
          this.cursor++;
          return;
        }
      } else {
        if (this.game.isKeyDown(0x40000)) {
          this.screenState = 0;
          this.cursor = 0;
          return;
        }
        if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
          if (this.cursor == 0) {
            this.subState = 1;
            this.cursor = 0;
            this.draft = new Mail();
            return;
          }
          if (this.cursor == 1) {
            this.subState = 2;
            this.cursor = 0;
            return;
          }
          if (this.cursor != 2 && this.cursor == 3) {
            this.screenState = 0;
            this.cursor = 0;
            return;
          }
        }
      }
    } else if (this.subState == 1)
      this.handleComposeKey();
    else if (this.subState == 2)
      this.handleMailboxKey();
  }

  /**
   * Friends screen. subState 0 is the menu, 1 the friend list, 2 the add-friend options, 3 the
   * paged server list, 4 the action menu for one friend, 5 the profile, 6 writing a mail to that
   * friend, and 7 the delete confirmation. cursor holds the chosen friend while the action states
   * use subCursor.
   */
  private void handleFriendsKey() {
    if (this.game.isKeyDown(4096)) {
      if (this.subState == 0 || this.subState == 2) {
        if (this.cursor > 0) {
          this.cursor--;
          return;
        }
      } else if (this.subState == 1) {
        if (this.cursor > 0) {
          this.cursor--;
          if (this.listTop > this.cursor) {
            this.listTop--;
            return;
          }
        }
      } else if (this.subState == 3) {
        this.moveList(0);
        return;
      }
      // Reached after the state chain above, so in the action menu and delete confirmation the
      // first key steps subCursor instead of cursor.
      if ((this.subState == 4 || this.subState == 7) && this.subCursor > 0) {
        this.subCursor--;
        return;
      }
    } else if (this.game.isKeyDown(32768)) {
      if (this.subState == 0) {
        if (this.cursor < 3) {
          this.cursor++;
          return;
        }
      } else if (this.subState == 1) {
        if (this.cursor < this.friendCount - 1) {
          this.cursor++;
          if (this.listTop + 6 < this.cursor) {
            this.listTop++;
            return;
          }
        }
      } else if (this.subState == 2) {
        if (this.cursor < 2) {
          this.cursor++;
          return;
        }
      } else if (this.subState == 3) {
        this.moveList(1);
        return;
      }
      if (this.subState == 4) {
        if (this.subCursor < 3) {
          this.subCursor++;
          return;
        }
      } else if (this.subState == 7) {
        // The delete confirmation has two choices, so moving down always lands on the second one.
        this.subCursor = 1;
        return;
      }
    } else if (this.game.isKeyDown(8192)) {
      if (this.subState == 3) {
        this.moveList(2);
        return;
      }
      if (this.subState == 6 && this.subCursor > 0) {
        this.subCursor--;
        return;
      }
    } else if (this.game.isKeyDown(16384)) {
      if (this.subState == 3) {
        this.moveList(3);
        return;
      }
      if (this.subState == 6 && this.subCursor < 2) {
        this.subCursor++;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      if (this.subState == 0) {
        this.screenState = 0;
        this.cursor = 0;
        return;
      }
      if (this.subState == 1) {
        // In pick mode back reports a cancel to the game instead of returning to the friends menu.
        if (this.friendPickMode) {
          this.game.handleEventResult(false, 0, null);
          return;
        }
        this.subState = 0;
        this.cursor = 0;
        return;
      }
      if (this.subState == 2) {
        this.subState = 0;
        this.cursor = 0;
        return;
      }
      if (this.subState == 3) {
        this.subState = 2;
        this.cursor = 2;
        return;
      }
      if (this.subState == 4) {
        this.subState = 1;
        return;
      }
      if (this.subState == 5) {
        this.subState = 1;
        return;
      }
      if (this.subState == 7) {
        this.subState = 1;
        return;
      }
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.subState == 0) {
        if (this.cursor == 0) {
          this.subState = 1;
          this.cursor = 0;
          this.subCursor = 0;
          this.loadCandidates(false);
          return;
        }
        if (this.cursor == 1) {
          this.subState = 2;
          this.cursor = 0;
          return;
        }
        if (this.cursor != 2 && this.cursor == 3) {
          this.screenState = 0;
          this.cursor = 2;
          return;
        }
      } else if (this.subState == 1) {
        if (this.cursor < this.friendCount) {
          System.out.println((new StringBuffer("handleFriendKey:")).append(this.friendPickMode).toString());
          if (this.friendPickMode) {
            // In pick mode confirming hands the chosen friend's id and name to the game and stays
            // on this state.
            this.game.handleEventResult(true, this.friends[this.cursor].id, this.friends[this.cursor].name);
            return;
          }
          this.subState = 4;
          this.subCursor = 0;
          return;
        }
      } else if (this.subState == 2) {
        if (this.cursor == 0) {
          this.game.showDialog(20, null, null);
          return;
        }
        if (this.cursor == 1) {
          this.game.showDialog(21, null, null);
          return;
        }
        if (this.cursor == 2) {
          this.listPurpose = 0;
          this.page = 1;
          this.requestPage(1);
          this.subState = 3;
          this.cursor = 0;
          this.listTop = 0;
          return;
        }
      } else if (this.subState == 3) {
        if (this.cursor < this.candidateCount) {
          // Asks the server to add the chosen candidate as a friend; the list stays open so
          // several can be added.
          this.game.controller.reqAddHot(this.candidates[this.cursor].id);
          return;
        }
      } else if (this.subState == 4) {
        if (this.subCursor == 0) {
          // Sends the detail request and returns to the list; the profile view (subState 5) is
          // entered only through enterProfile, and onProfileReceived fills the data it draws.
          this.requestDetail(this.friends[this.cursor].id);
          this.subState = 1;
          return;
        }
        if (this.subCursor == 1) {
          this.setTarget(this.friends[this.cursor].id, this.friends[this.cursor].name);
          this.addRecent(this.friends[this.cursor].id, this.friends[this.cursor].name);
          this.game.setMessageText("已设定其为私聊对象");
          return;
        }
        // A fresh draft addressed by id to the chosen friend; subCursor then walks the edit, send
        // and cancel buttons.
        if (this.subCursor == 2) {
          this.subState = 6;
          this.draft = null;
          this.draft = new Mail();
          this.draft.peerId = this.friends[this.cursor].id;
          this.draft.peerName = this.friends[this.cursor].name;
          this.draftById = true;
          this.subCursor = 0;
          return;
        }
        if (this.subCursor == 3) {
          this.subState = 7;
          this.subCursor = 0;
          return;
        }
      } else if (this.subState == 6) {
        if (this.subCursor == 0) {
          this.game.showDialog(24, this.draft.title, this.draft.body);
          return;
        }
        if (this.subCursor == 1) {
          // An empty body blocks sending without a shown message.
          if (this.draft.body == null)
            return;
          this.game.controller.reqSendMail(this.draft.peerId, this.draft.title, this.draft.body);
          this.subState = 1;
          return;
        }
        if (this.subCursor == 2) {
          this.subState = 1;
          return;
        }
      } else if (this.subState == 7) {
        if (this.subCursor == 0) {
          // After the delete the cursor is clamped to the shortened list; for example, 3 friends
          // with the cursor on the last drops to 2 friends with the cursor on 1.
          this.removeFriend(this.cursor);
          if (this.cursor > this.friendCount - 1)
            this.cursor = this.friendCount - 1;
          this.subState = 1;
          return;
        }
        this.subState = 1;
        return;
      }
    }
  }

  /**
   * Compose. In panelState 0 cursor 0 is the recipient field and 1 to 3 are the edit, send and
   * cancel buttons. panelState 1 is the recipient source menu, and panelState 2 is the friend list
   * used to pick the recipient.
   */
  private void handleComposeKey() {
    if (this.game.isKeyDown(4096)) {
      if (this.panelState == 0) {
        this.cursor = 0;
        return;
      }
      if (this.panelState == 1 && this.cursor > 0) {
        this.cursor--;
        return;
      }
      if (this.panelState == 2 && this.cursor > 0) {
        this.cursor--;
        if (this.listTop > this.cursor)
          this.listTop--;
        return;
      }
    } else if (this.game.isKeyDown(32768)) {
      // In the main row this key always jumps to the first button and the previous key always
      // jumps back to the recipient field.
      if (this.panelState == 0) {
        this.cursor = 1;
        return;
      }
      if (this.panelState == 1 && this.cursor < 2) {
        this.cursor++;
        return;
      }
      if (this.panelState == 2 && this.cursor < this.friendCount - 1) {
        this.cursor++;
        if (this.listTop + 6 < this.cursor)
          this.listTop++;
        return;
      }
    } else if (this.game.isKeyDown(8192)) {
      if (this.panelState == 0 && this.cursor > 0) {
        this.cursor--;
        return;
      }
    } else if (this.game.isKeyDown(16384)) {
      if (this.panelState == 0 && this.cursor < 3) {
        this.cursor++;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      if (this.panelState == 0) {
        if (this.openedDirectly) {
          this.releaseImages();
          this.game.restoreSceneState();
          return;
        }
        this.subState = 0;
        this.cursor = 0;
        return;
      }
      if (this.panelState == 1) {
        this.panelState = 0;
        this.cursor = 0;
        return;
      }
      if (this.panelState == 2) {
        this.panelState = 1;
        this.cursor = 0;
        return;
      }
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.panelState == 0) {
        if (this.cursor == 0) {
          this.panelState = 1;
          this.cursor = 0;
          return;
        }
        if (this.cursor == 1) {
          this.game.showDialog(24, this.draft.title, this.draft.body);
          return;
        }
        if (this.cursor == 2) {
          // The body is checked before the recipient, so an empty draft reports only the missing
          // body.
          if (this.draft.body == null) {
            this.game.setMessageText("内容不能为空！");
            return;
          }
          if (this.draft.peerName == null && this.draft.peerId == 0) {
            this.game.setMessageText("收件人不能为空！");
            return;
          }
          // The send path follows how the recipient was set: by id from a friend pick or
          // setDraftRecipientId, or by name from setDraftRecipientName.
          if (this.draftById)
            this.game.controller.reqSendMail(this.draft.peerId, this.draft.title, this.draft.body);
          else
            this.game.controller.reqSubmitText(this.draft.peerName, this.draft.title, this.draft.body);
          if (this.openedDirectly) {
            this.releaseImages();
            this.game.restoreSceneState();
            return;
          }
          this.subState = 0;
          this.cursor = 0;
          return;
        }
        if (this.cursor == 3) {
          if (this.openedDirectly) {
            this.releaseImages();
            this.game.restoreSceneState();
            return;
          }
          this.subState = 0;
          this.cursor = 0;
          return;
        }
      } else if (this.panelState == 1) {
        if (this.cursor == 0) {
          this.panelState = 2;
          // With onlineOnly false loadCandidates fills nothing; this list draws friends directly
          // from the friend array.
          this.loadCandidates(false);
          this.cursor = 0;
          this.listTop = 0;
          return;
        }
        if (this.cursor == 1) {
          this.game.showDialog(27, null, null);
          this.panelState = 0;
          this.cursor = 0;
          return;
        }
        if (this.cursor == 2) {
          this.game.showDialog(28, null, null);
          this.panelState = 0;
          this.cursor = 0;
          return;
        }
      } else if (this.panelState == 2 && this.cursor < this.friendCount) {
        this.panelState = 0;
        this.draft.peerId = this.friends[this.cursor].id;
        this.draft.peerName = this.friends[this.cursor].name;
        this.draftById = true;
        return;
      }
    }
  }

  /**
   * Mailbox. mailState 0 is the list in pages of 7, where currentPage = cursor / 7; for example,
   * cursor 15 is on page 2, rows 14 to 20. mailState 1 reads the open mail with buttons reply,
   * delete and back, and mailState 2 writes a reply with buttons edit, send and back.
   */
  private void handleMailboxKey() {
    int currentPage = this.cursor / 7;
    if (this.game.isKeyDown(4096)) {
      // Up and down stay inside the current page; down also stops at the last mail.
      if (this.mailState == 0 && this.cursor > currentPage * 7) {
        this.cursor--;
        return;
      }
    } else if (this.game.isKeyDown(32768)) {
      if (this.mailState == 0 && this.cursor < this.mailCount - 1 && this.cursor < currentPage * 7 + 6) {
        this.cursor++;
        return;
      }
    } else if (this.game.isKeyDown(8192)) {
      // Jumps to the first row of the previous page; for example, cursor 15 goes to 7. On the
      // first page nothing happens.
      if (this.mailState == 0 && this.cursor > 6)
        this.cursor = (currentPage - 1) * 7;
      if ((this.mailState == 1 || this.mailState == 2) && this.subCursor > 0) {
        this.subCursor--;
        return;
      }
    } else if (this.game.isKeyDown(16384)) {
      // Jumps to the first row of the next page only when one exists; with 20 mails and cursor 8,
      // 1 * 7 + 7 = 14 is below 20, so the cursor becomes 14.
      if (this.mailState == 0 && currentPage * 7 + 7 < this.mailCount)
        this.cursor = (currentPage + 1) * 7;
      if ((this.mailState == 1 || this.mailState == 2) && this.subCursor < 2) {
        this.subCursor++;
        return;
      }
    } else if (this.game.isKeyDown(0x40000)) {
      if (this.mailState == 0) {
        this.subState = 0;
        this.cursor = 0;
        return;
      }
      if (this.mailState == 1) {
        this.mailState = 0;
        if (this.cursor >= this.mailCount) {
          this.cursor = this.mailCount - 1;
          return;
        }
      } else if (this.mailState == 2) {
        this.mailState = 1;
        return;
      }
    } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
      if (this.mailState == 0) {
        if (this.mailCount > 0) {
          this.draft = null;
          this.draft = new Mail();
          // Opening a mail copies it into the draft and marks it read, which drops it
          // from getUnreadMailCount.
          this.draft.peerId = this.mails[this.cursor].peerId;
          this.draft.peerName = this.mails[this.cursor].peerName;
          this.draft.title = this.mails[this.cursor].title;
          this.draft.body = this.mails[this.cursor].body;
          this.mails[this.cursor].read = true;
          // The read flag is written to the record store at once, so it survives a restart.
          this.game.controller.mailStore.saveMails(this.mails, this.mailCount);
          this.mailState = 1;
          this.subCursor = 0;
          return;
        }
      } else if (this.mailState == 1) {
        if (this.subCursor == 0) {
          // Reply keeps the sender's id in draft.peerId as the recipient and starts with a default
          // title and an empty body.
          this.mailState = 2;
          this.draft.title = "无标题";
          this.draft.body = "";
          return;
        }
        if (this.subCursor == 1) {
          // removeMail also saves the shortened list to the store.
          this.removeMail(this.cursor);
          this.mailState = 0;
          // With the last mail gone the cursor stays 0, not -1.
          if (this.cursor >= this.mailCount && this.cursor > 0) {
            this.cursor = this.mailCount - 1;
            return;
          }
        } else if (this.subCursor == 2) {
          this.mailState = 0;
          // Keeps the cursor inside the list after returning from a mail.
          if (this.cursor >= this.mailCount) {
            this.cursor = this.mailCount - 1;
            return;
          }
        }
      } else if (this.mailState == 2) {
        if (this.subCursor == 0) {
          this.game.showDialog(24, this.draft.title, this.draft.body);
          return;
        }
        if (this.subCursor == 1) {
          if (this.draft.body == null) {
            this.game.setMessageText("内容不能为空！");
            return;
          }
          this.game.controller.reqSendMail(this.draft.peerId, this.draft.title, this.draft.body);
          // After sending, the reader returns to the original mail view with the cursor on reply.
          this.mailState = 1;
          this.subCursor = 0;
          return;
        }
        if (this.subCursor == 2) {
          this.mailState = 1;
          this.subCursor = 0;
          return;
        }
      }
    }
  }

  /**
   * Moves inside the 7-row window of candidates. Directions 0 and 1 step the cursor within the
   * page. Direction 2 goes back a local page, or when at the top asks the server for the previous
   * page. Direction 3 goes forward a local page while more rows exist; for example, with 20
   * candidates and listTop 7, 7 < 13 gives listTop 14, while at listTop 14 it requests the next
   * server page.
   */
  public final void moveList(int direction) {
    if (direction == 0) {
      if (this.cursor > this.listTop) {
        this.cursor--;
        return;
      }
    } else if (direction == 1) {
      if (this.cursor < this.candidateCount - 1 && this.cursor < this.listTop + 6) {
        this.cursor++;
        return;
      }
    } else if (direction == 2) {
      if (this.listTop > 0) {
        this.listTop -= 7;
        this.cursor = this.listTop;
        return;
      }
      if (this.page > 1) {
        this.page--;
        this.requestPage(this.page);
        return;
      }
    } else if (direction == 3) {
      if (this.listTop < this.candidateCount - 7) {
        this.listTop += 7;
        this.cursor = this.listTop;
        return;
      }
      // No end check: the next server page is requested whenever local rows are exhausted, and
      // requestPage clears the list before the reply.
      this.page++;
      this.requestPage(this.page);
    }
  }

  /**
   * Draws the candidates from listTop, at most 7 rows of at least 15 pixels each, with the cursor
   * at the row of cursor - listTop. onlineOnly selects a different frame and green text. The page
   * number drawn is listTop / 7 + 1, so listTop 7 shows 2.
   */
  public final void paintList(Graphics g, boolean onlineOnly) {
    int lineHeight = GameUtil.fontHeight();
    int y = 102;
    if (lineHeight < 15)
      lineHeight = 15;
    Animation ui = this.uiRenderer;
    ui.setCurrent(19);
    ui.draw(g, 120, 120, 0);
    if (onlineOnly)
      ui.setCurrent(39);
    else
      ui.setCurrent(45);
    ui.draw(g, 120, 120, 0);
    this.game.drawCursor(g, 52, 102 + lineHeight * (this.cursor - this.listTop) + (lineHeight - 12) / 2);
    if (onlineOnly)
      g.setColor(0xFF00);
    else
      g.setColor(0xFFFFFF);
    for (int i = this.listTop; i < this.listTop + 7 && i < this.candidateCount; i++) {
      g.drawString(this.candidates[i].name, 64, y, 20);
      y += lineHeight;
    }
    int pageNumber = this.listTop / 7 + 1;
    this.game.drawNumberCentered(g, 1, 172, pageNumber);
  }

  /**
   * Draws the draft and the cursor for the compose state; the buttons are 56 pixels apart, so
   * cursor 2 is drawn at x 59.
   */
  private void paintCompose(Graphics g) {
    Animation ui = this.uiRenderer;
    this.game.drawBackground(g);
    ui.setCurrent(23);
    ui.draw(g, 120, 120, 0);
    ui.setCurrent(30);
    ui.draw(g, 120, 120, 0);
    this.paintMail(g, this.draft);
    if (this.panelState == 0) {
      if (this.cursor == 0) {
        this.game.drawCursor(g, 3, 10);
        return;
      }
      this.game.drawCursor(g, 3 + (this.cursor - 1) * 56, 192);
      return;
    }
    if (this.panelState == 1) {
      ui.setCurrent(25);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 44, 88 + this.cursor * 16);
      return;
    }
    if (this.panelState == 2) {
      this.paintFriendList(g);
      this.game.drawCursor(g, 45, 100 + 15 * (this.cursor - this.listTop));
    }
  }

  /**
   * Rows are font height plus 2 pixels apart, starting at listTop and stopping after 7 rows or at
   * the last friend.
   */
  private void paintFriendList(Graphics g) {
    int lineHeight = GameUtil.fontHeight() + 2;
    Animation ui = this.uiRenderer;
    int y = 105;
    ui.setCurrent(19);
    ui.draw(g, 120, 120, 0);
    ui.setCurrent(39);
    ui.draw(g, 120, 120, 0);
    for (int i = this.listTop; i < this.listTop + 7; i++) {
      if (i >= this.friendCount)
        break;
      // online friends are drawn in green
      if (this.friends[i].count == 1)
        g.setColor(0xFF00);
      else
        g.setColor(0xFFFFFF);
      g.drawString(this.friends[i].name, 62, y, 20);
      y += lineHeight;
    }
  }

  /**
   * Draws the send panel over the message list when the chat room is open. Frame 5 +
   * selectedChannel is the channel label, and the target name appears only on channel 3 once a
   * target id above 0 is set.
   */
  private void paintChatPanel(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.chatRoomActive)
      this.paintMessages(g);
    if (this.panelState == 0) {
      ui.setCurrent(4);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(5 + this.selectedChannel);
      ui.draw(g, 120, 120, 0);
      if (this.selectedChannel == 3) {
        ui.setCurrent(17);
        ui.draw(g, 120, 120, 0);
        if (this.chatTargetId > 0) {
          g.setColor(0xFFFFFF);
          g.drawString(this.chatTargetName, 100, 260, 17);
        }
      }
      if (this.cursor == 0)
        this.game.drawCursor(g, 2, 290);
      else
        this.game.drawCursor(g, 2 + (this.cursor - 1) * 66, 305);
      return;
    }
    if (this.panelState == 1) {
      ui.setCurrent(14);
      ui.draw(g, 120, 120, 0);
      // The target menu cursor is laid out in columns of two rows: cursor 0 is drawn at (2, 290),
      // 1 at (2, 304) and 2 at (72, 290).
      this.game.drawCursor(g, 2 + this.cursor / 2 * 70, 290 + 14 * (this.cursor % 2));
      return;
    }
    if (this.panelState == 2) {
      this.paintList(g, true);
      return;
    }
    if (this.panelState == 3) {
      ui.setCurrent(19);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 52, 102 + 15 * this.cursor);
      g.setColor(0xFF00);
      for (int i = this.listTop; i < this.listTop + 7 && i < this.recentCount; i++) {
        g.setColor(0xFFFFFF);
        g.drawString(this.recentContacts[i].name, 62, 102 + 15 * i, 20);
        g.drawString(Integer.toString(this.recentContacts[i].id), 160, 102 + 15 * i, 20);
      }
      g.drawString("\u59D3\u540D", 62, 78, 20);
      g.drawString("ID", 158, 78, 20);
      return;
    }
    // The server list uses 24-pixel rows measured from listTop, with the text raised by one font
    // height.
    if (this.panelState == 5) {
      this.game.drawCursor(g, 52, 102 + 24 * this.cursor);
      ui.setCurrent(19);
      ui.draw(g, 120, 120, 0);
      int baseY = 102 - GameUtil.fontHeight();
      for (int i = this.listTop; i < this.listTop + 7 && i < this.candidateCount; i++) {
        g.setColor(0xFFFFFF);
        g.drawString(this.candidates[i].name, 62, baseY + 24 * (i - this.listTop), 20);
      }
      g.drawString("\u59D3\u540D", 62, 92 - GameUtil.fontHeight(), 20);
      g.drawString("\u72B6\u6001", 147, 92 - GameUtil.fontHeight(), 20);
      return;
    }
    if (this.panelState == 4) {
      ui.setCurrent(16);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(14);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 70, 139 + 15 * this.cursor);
    }
  }

  /**
   * Each chat room state first draws the messages, then its own overlay. The bottom bar cursor is
   * at x 3 for button 0 and 53 + 40 * (cursor - 1) otherwise, so button 3 is at 133.
   */
  private void paintChatRoom(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.chatState == 0) {
      this.paintMessages(g);
      if (this.cursor == 0)
        this.game.drawCursor(g, 3, 303);
      else
        this.game.drawCursor(g, 53 + 40 * (this.cursor - 1), 303);
      return;
    }
    if (this.chatState == 1) {
      this.paintMessages(g);
      this.paintChatPanel(g);
      return;
    }
    if (this.chatState == 2) {
      this.paintMessages(g);
      // In scroll mode arrow pictures from the flag icon show that older messages lie above
      // (viewStart above 0) or newer ones below (allLinesVisible false).
      if (this.viewStart > 0) {
        GameUtil.drawClippedRegion(g, this.flagIcon, 28, 52, 10, 10, 115, 0);
      }
      if (!this.allLinesVisible)
        GameUtil.drawClippedRegion(g, this.flagIcon, 38, 52, 10, 10, 115, 275);
    } else if (this.chatState == 3) {
      this.paintMessages(g);
      ui.setCurrent(15);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(40);
      ui.draw(g, 120, 120, 0);
      // Filter checkboxes: channels 1 to 4 at x 104 and channels 5 to 8 at x 162, rows 16 pixels
      // apart, with one picture for enabled and another for disabled.
      for (int i = 0; i < 4; i++) {
        if (this.channelEnabled[i + 1])
          GameUtil.drawClippedRegion(g, this.chatIcon, 90, 175, 8, 10, 104, 142 + i * 16);
        else
          GameUtil.drawClippedRegion(g, this.chatIcon, 101, 175, 10, 9, 104, 142 + i * 16);
      }
      for (int i = 0; i < 4; i++) {
        if (this.channelEnabled[i + 5])
          GameUtil.drawClippedRegion(g, this.chatIcon, 90, 175, 8, 10, 162, 142 + i * 16);
        else
          GameUtil.drawClippedRegion(g, this.chatIcon, 101, 175, 10, 9, 162, 142 + i * 16);
      }
      if (this.cursor < 4)
        this.game.drawCursor(g, 55, 142 + this.cursor * 16);
      else
        this.game.drawCursor(g, 113, 142 + (this.cursor - 4) * 16);
    }
  }

  /**
   * Clears the screen and draws messages from viewStart inside a 230 by 260 clip, laying out any
   * message that has not been laid out yet. allLinesVisible turns false when y passes 275 before a
   * message starts, so it reports whether every message after viewStart was started.
   */
  private void paintMessages(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    Animation ui = this.uiRenderer;
    ui.setCurrent(21);
    ui.draw(g, 120, 120, 0);
    int y = 15;
    int lineHeight = GameUtil.fontHeight();
    String line = null;
    g.setClip(10, 15, 230, 260);
    this.allLinesVisible = true;
    for (int i = this.viewStart; i < this.messageCount; i++) {
      if (y > 275) {
        this.allLinesVisible = false;
        break;
      }
      g.setColor(this.channelColors[this.messages[i].channel]);
      if (this.messages[i].channel == 0)
        line = (new StringBuffer("<")).append(this.channelNames[this.messages[i].channel]).append(">")
            .append(this.messages[i].text).toString();
      else
        line = (new StringBuffer("<")).append(this.channelNames[this.messages[i].channel]).append(">")
            .append(this.messages[i].senderName).append(":")
            .append(this.messages[i].text).toString();
      if (this.messages[i].lineCount == '\0')
        this.layoutMessage(i, line);
      // Every line except the last runs from its break to the next break; the last runs to the end
      // of the composed text, so the text must be built the same way as when it was laid out.
      for (int k = 0; k < this.messages[i].lineCount - 1; k++) {
        g.drawString(line.substring(this.messages[i].breaks[k], this.messages[i].breaks[k + 1]), 10, y, 20);
        y += lineHeight;
      }
      g.drawString(line.substring(this.messages[i].breaks[this.messages[i].lineCount - 1]), 10, y, 20);
      y += lineHeight;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(0xFFFF00);
    int boxX = 9;
    // One yellow box per enabled channel, 18 pixels apart from x 9, so channel i is boxed at x 9 +
    // 18 * i.
    for (int i = 0; i < 9; i++) {
      if (this.channelEnabled[i])
        g.drawRect(boxX, 262, 12, 12);
      boxX += 18;
    }
  }

  private void paintChatState(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.subState == 0) {
      ui.setCurrent(2);
      ui.draw(g, 120, 120, 0);
      this.game.drawIcon(g, 90, 130 + 15 * this.cursor);
      return;
    }
    if (this.subState == 1) {
      this.paintChatPanel(g);
      return;
    }
    if (this.subState == 2)
      this.paintChatRoom(g);
  }

  private void paintMailState(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.subState == 0) {
      ui.setCurrent(29);
      ui.draw(g, 120, 120, 0);
      this.game.drawIcon(g, 90, 130 + 15 * this.cursor);
      return;
    }
    if (this.subState == 1) {
      this.paintCompose(g);
      return;
    }
    if (this.subState == 2)
      this.paintMailbox(g);
  }

  private void paintMailbox(Graphics g) {
    Animation ui = this.uiRenderer;
    this.game.drawBackground(g);
    if (this.mailState == 0) {
      ui.setCurrent(26);
      ui.draw(g, 120, 120, 0);
      if (this.mailCount > 0)
        this.game.drawCursor(g, 42, 30 + 23 * (this.cursor % 7));
      if (this.mailCount > 0) {
        for (int i = 0; i < 7; i++) {
          int pageIndex;
          // Draws only the page that holds the cursor; unread mail (read false) is green.
          if ((pageIndex = this.cursor / 7) * 7 + i < this.mailCount) {
            int mailIndex = pageIndex * 7 + i;
            if (!this.mails[mailIndex].read)
              g.setColor(0xFF00);
            else
              g.setColor(0xFFFFFF);
            // String.valueOf turns a null peerName into the text null instead of throwing.
            g.drawString((new StringBuffer(String.valueOf(this.mails[mailIndex].peerName))).append("\u7684\u4FE1\u4EF6").toString(),
                32, 30 + i * 23, 20);
          }
        }
      }
      // The header shows the total and the unread count. The footer shows the page and the
      // one-based position; for example, cursor 15 draws -3-16.
      this.game.drawSignedNumber(g, 1, 0, 66, 8, this.mailCount);
      this.game.drawSignedNumber(g, 1, 0, 116, 8, this.getUnreadMailCount());
      g.drawString((new StringBuffer("-")).append(this.cursor / 7 + 1).append("-").append(this.cursor + 1)
          .toString(), 120, 192, 17);
    } else if (this.mailState == 1) {
      ui.setCurrent(23);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(24);
      ui.draw(g, 120, 120, 0);
      this.paintMail(g, this.draft);
      this.game.drawCursor(g, 8 + this.subCursor * 50, 190);
    } else if (this.mailState == 2) {
      ui.setCurrent(23);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(30);
      ui.draw(g, 120, 120, 0);
      this.paintMail(g, this.draft);
      this.game.drawCursor(g, 8 + this.subCursor * 50, 190);
    }
  }

  /**
   * Draws the last profile received; it must be called only after onProfileReceived has created
   * profile and the avatar image.
   */
  public final void paintProfile(Graphics g) {
    Animation ui = this.uiRenderer;
    ui.setCurrent(19);
    ui.draw(g, 120, 120, 0);
    ui.setCurrent(41);
    ui.draw(g, 120, 120, 0);
    GameUtil.drawClippedRegion(g, this.avatarImage, 0, 0, 31, 35, 54, 108);
    g.setColor(0xFFFFFF);
    g.drawString(this.profile.nickname, 90, 110, 20);
    this.game.drawSignedNumber(g, 1, 0, 108, 134, this.profile.id);
    // rank and sect are one-based indices into the GameStrings name tables, and values of 0 or out
    // of range draw nothing.
    if (this.profile.rank > 0 && this.profile.rank <= GameStrings.rankNames.length)
      g.drawString(GameStrings.rankNames[this.profile.rank - 1], 90, 148, 20);
    this.game.drawSignedNumber(g, 1, 0, 90, 171, this.profile.level);
    if (this.profile.sect > 0 && this.profile.sect <= GameStrings.sectNames.length)
      g.drawString(GameStrings.sectNames[this.profile.sect - 1], 90, 188, 20);
    if (this.profile.guildName != null)
      g.drawString(this.profile.guildName, 90, 208, 20);
  }

  private void paintFriendsState(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.subState == 0) {
      ui.setCurrent(31);
      ui.draw(g, 120, 120, 0);
      this.game.drawIcon(g, 90, 130 + 15 * this.cursor);
      return;
    }
    if (this.subState == 1) {
      this.paintFriendList(g);
      this.game.drawCursor(g, 52, 102 + 15 * this.cursor);
      return;
    }
    if (this.subState == 2) {
      ui.setCurrent(32);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 70, 139 + 16 * this.cursor);
      return;
    }
    if (this.subState == 3) {
      this.game.drawCursor(g, 50, 100 + 15 * (this.cursor - this.listTop));
      ui.setCurrent(19);
      ui.draw(g, 120, 120, 0);
      for (int i = this.listTop; i < this.listTop + 7 && i < this.candidateCount; i++) {
        g.setColor(0xFFFFFF);
        g.drawString(this.candidates[i].name, 18, 52 + 15 * (i - this.listTop), 20);
      }
      g.drawString("\u59D3\u540D", 82, 78, 20);
      g.drawString("\u72B6\u6001", 188, 78, 20);
      return;
    }
    if (this.subState == 4) {
      this.paintFriendList(g);
      ui.setCurrent(36);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 82, 132 + 15 * this.subCursor);
      return;
    }
    if (this.subState == 5) {
      this.paintProfile(g);
      return;
    }
    if (this.subState == 6) {
      this.game.drawBackground(g);
      ui.setCurrent(23);
      ui.draw(g, 120, 120, 0);
      ui.setCurrent(30);
      ui.draw(g, 120, 120, 0);
      this.paintMail(g, this.draft);
      this.game.drawCursor(g, 3 + this.subCursor * 50, 194);
      return;
    }
    if (this.subState == 7) {
      this.paintFriendList(g);
      ui.setCurrent(37);
      ui.draw(g, 120, 120, 0);
      this.game.drawCursor(g, 87, 165 + 15 * this.subCursor);
    }
  }

  /**
   * Only a true argument switches to the profile view; false leaves the state as it is.
   */
  public final void enterProfile(boolean isFriend) {
    if (isFriend)
      this.subState = 5;
    else
      return;
  }
  /**
   * Draws the current top-level screen; the menu states draw their icon at 15-pixel steps from y
   * 130 using cursor.
   */
  public final void paint(Graphics g) {
    Animation ui = this.uiRenderer;
    if (this.screenState == 0) {
      ui.setCurrent(1);
      ui.draw(g, 120, 120, 0);
      this.game.drawIcon(g, 90, 130 + 15 * this.cursor);
      return;
    }
    if (this.screenState == 1) {
      this.paintChatState(g);
      return;
    }
    if (this.screenState == 2) {
      this.paintMailState(g);
      return;
    }
    if (this.screenState == 3)
      this.paintFriendsState(g);
  }
  /**
   * Opens the send panel with the cursor on send and the chat room marked closed, so back leaves
   * the screen.
   */
  public final void openMainChat() {
    this.screenState = 1;
    this.subState = 1;
    this.panelState = 0;
    this.chatRoomActive = false;
    this.openedDirectly = true;
    this.cursor = 1;
  }
  /**
   * Empties the candidate list and requests page 1 from the server; the replies come back through
   * addCandidate.
   */
  public final void requestFriendList(int purpose) {
    this.listPurpose = purpose;
    this.candidateCount = 0;
    this.game.controller.reqFriendRequests(1);
  }
  /**
   * Resets the list window together with the list, so the cursor never points past the rows that
   * are about to arrive.
   */
  public final void requestPage(int targetPage) {
    this.candidateCount = 0;
    this.listTop = 0;
    this.cursor = 0;
    this.game.controller.reqFriendRequests(targetPage);
  }
  /**
   * Appends one server list entry, creating the 20-slot array on first use; entries beyond 20 are
   * dropped.
   */
  public final void addCandidate(int id, String name) {
    if (this.candidates == null) {
      this.candidates = new TradeItem[20];
      this.candidateCount = 0;
    }
    if (this.candidateCount >= 20)
      return;
    this.candidates[this.candidateCount] = new TradeItem();
    this.candidates[this.candidateCount].id = id;
    this.candidates[this.candidateCount].name = name;
    this.candidateCount++;
  }

  private void requestDetail(int id) {
    this.game.controller.reqPk(id);
  }
  /**
   * Opens the friend list in pick mode, where confirm and back go to game.handleEventResult.
   */
  public final void openFriendPicker() {
    this.loadCandidates(false);
    this.friendPickMode = true;
    this.screenState = 3;
    this.subState = 1;
  }

  /**
   * The first call only requests the friend list from the server and fills nothing; friends added
   * before it are dropped, since the reply lists every friend. After that, onlineOnly rebuilds the
   * candidates from online friends (count 1), reusing TradeItem objects. Both lists hold 20, so
   * the copy cannot overrun. With onlineOnly false nothing more happens.
   */
  private void loadCandidates(boolean onlineOnly) {
    if (!this.friendsRequested) {
      this.friendCount = 0;
      this.game.controller.reqFriendList();
      this.friendsRequested = true;
      return;
    }
    if (onlineOnly) {
      if (this.candidates == null)
        this.candidates = new TradeItem[20];
      this.candidateCount = 0;
      for (int i = 0; i < this.friendCount; i++) {
        if (this.friends[i].count == 1) {
          if (this.candidates[this.candidateCount] == null)
            this.candidates[this.candidateCount] = new TradeItem();
          this.candidates[this.candidateCount].id = this.friends[i].id;
          this.candidates[this.candidateCount].name = this.friends[i].name;
          this.candidateCount++;
        }
      }
      return;
    }
    return;
  }

  /**
   * Asks the server to delete the friend at cursor, then copies the id, name and flag of each
   * later friend one slot down, keeping the TradeItem objects in place, and shortens the count.
   */
  private void removeFriend(int index) {
    this.game.controller.reqDelHot(this.friends[this.cursor].id);
    for (int i = index; i < this.friendCount - 1; i++) {
      this.friends[i].id = this.friends[i + 1].id;
      this.friends[i].name = this.friends[i + 1].name;
      this.friends[i].count = this.friends[i + 1].count;
    }
    this.friendCount--;
  }
  /**
   * Sets the online flag of a known friend and posts a system message with the name; unknown ids
   * change nothing. markOffline below does the reverse.
   */
  public final void markOnline(int id) {
    for (int i = 0; i < this.friendCount; i++) {
      if (this.friends[i].id == id) {
        this.friends[i].count = 1;
        this.addSystemMessage((new StringBuffer(String.valueOf(this.friends[i].name))).append("上线").toString());
        return;
      }
    }
  }
  public final void markOffline(int id) {
    for (int i = 0; i < this.friendCount; i++) {
      if (this.friends[i].id == id) {
        this.friends[i].count = 0;
        this.addSystemMessage((new StringBuffer(String.valueOf(this.friends[i].name))).append("下线").toString());
        return;
      }
    }
  }
  /**
   * Appends a friend from the server reply, creating the 20-slot array on first use; beyond 20 the
   * call is ignored.
   */
  public final void addFriend(int id, String name, boolean online) {
    if (this.friends == null) {
      this.friends = new TradeItem[20];
      this.friendCount = 0;
    }
    if (this.friendCount < 20) {
      this.friends[this.friendCount] = new TradeItem();
      this.friends[this.friendCount].id = id;
      this.friends[this.friendCount].name = name;
      if (online)
        this.friends[this.friendCount].count = 1;
      else
        this.friends[this.friendCount].count = 0;
      this.friendCount++;
    }
  }
  /**
   * Rebuilds the online candidates from the friend list, but only while the chat screen
   * (screenState 1) is shown; this is how the online list fills after the first loadCandidates
   * only sent a request.
   */
  public final void refreshCandidates() {
    if (this.screenState == 1) {
      if (this.candidates == null)
        this.candidates = new TradeItem[20];
      this.candidateCount = 0;
      for (int i = 0; i < this.friendCount; i++) {
        if (this.friends[i].count == 1) {
          if (this.candidates[this.candidateCount] == null)
            this.candidates[this.candidateCount] = new TradeItem();
          this.candidates[this.candidateCount].id = this.friends[i].id;
          this.candidates[this.candidateCount].name = this.friends[i].name;
          this.candidateCount++;
        }
      }
      return;
    }
  }

  /**
   * Recipient priority: a placeholder when there is neither an id nor a name, else the name, else
   * the id as digits. The body is drawn wrapped, or a placeholder when null.
   */
  private void paintMail(Graphics g, Mail mail) {
    g.setColor(0xFFFFFF);
    if (mail.peerId == 0 && mail.peerName == null)
      g.drawString("-请设定-", 60, 7, 20);
    else if (mail.peerName != null)
      g.drawString(mail.peerName, 60, 7, 20);
    else
      g.drawString(Integer.toString(mail.peerId), 60, 7, 20);
    g.drawString(mail.title, 60, 28, 20);
    if (mail.body != null) {
      GameUtil.drawWrappedText(g, mail.body, 12, 64, 156, 0xFFFFFF, 0);
      return;
    }
    g.drawString("-请输入内容-", 10, 100, 20);
  }

  public final int getUnreadMailCount() {
    int count = 0;
    for (int i = 0; i < this.mailCount; i++) {
      if (!this.mails[i].read)
        count++;
    }
    return count;
  }
  /**
   * These three accessors agree: a cursor past the candidate count gives -1, 0 or null instead of
   * reading the array.
   */
  public final int getSelectedIndex() {
    if (this.cursor < this.candidateCount)
      return this.cursor;
    else
      return -1;
  }
  public final int getSelectedId() {
    if (this.cursor < this.candidateCount)
      return this.candidates[this.cursor].id;
    else
      return 0;
  }
  public final String getSelectedName() {
    if (this.cursor < this.candidateCount)
      return this.candidates[this.cursor].name;
    else
      return null;
  }
  public final void setDraftTitleBody(String title, String body) {
    this.draft.title = title;
    this.draft.body = body;
  }
  /**
   * An ok value of 0 reports a missing or offline user; any other value records the user as a
   * recent contact and as the chat target.
   */
  public final void onFriendFound(int ok, int id, String name) {
    if (ok == 0)
      this.game.setMessageText("用户不存在或不在线");
    else {
      this.addRecent(id, name);
      this.setTarget(id, name);
    }
  }
  /**
   * Clearing the name makes paintMail show the id, and draftById routes sending through
   * reqSendMail.
   */
  public final void setDraftRecipientId(int id) {
    this.draft.peerId = id;
    this.draftById = true;
    this.draft.peerName = null;
    this.cursor = 1;
  }
  /**
   * The old peerId is kept, but with draftById false sending goes by name through reqSubmitText.
   */
  public final void setDraftRecipientName(String name) {
    this.draft.peerName = name;
    this.draftById = false;
    this.cursor = 1;
  }
  /**
   * Loads a stored mail with its read flag and posts no message; receiveMail below marks new mail
   * unread, posts a system message and returns false when all 50 slots are full.
   */
  public final void addMail(int id, String name, String title, String body, boolean read) {
    System.out.println("addmail");
    if (this.mails == null) {
      this.mails = new Mail[50];
      this.mailCount = 0;
    }
    if (this.mailCount < 50) {
      this.mails[this.mailCount] = new Mail();
      this.mails[this.mailCount].peerId = id;
      this.mails[this.mailCount].peerName = name;
      this.mails[this.mailCount].title = title;
      this.mails[this.mailCount].body = body;
      this.mails[this.mailCount].read = read;
      this.mailCount++;
    }
  }
  public final boolean receiveMail(int id, String name, String title, String body) {
    if (this.mails == null) {
      this.mails = new Mail[50];
      this.mailCount = 0;
    }
    if (this.mailCount >= 50)
      return false;
    this.mails[this.mailCount] = new Mail();
    this.mails[this.mailCount].read = false;
    this.mails[this.mailCount].peerId = id;
    this.mails[this.mailCount].peerName = name;
    this.mails[this.mailCount].title = title;
    this.mails[this.mailCount].body = body;
    this.mailCount++;
    this.addSystemMessage("收到新邮件");
    return true;
  }
  /**
   * Shifts the later references down one slot, nulls the freed last slot and writes the mails to
   * the record store.
   */
  public final void removeMail(int index) {
    this.mails[index] = null;
    for (int i = index; i < this.mailCount - 1; i++) {
      this.mails[i] = this.mails[i + 1];
    }
    this.mails[this.mailCount - 1] = null;
    this.mailCount--;
    this.game.controller.mailStore.saveMails(this.mails, this.mailCount);
  }
  /**
   * Parses a profile reply of little-endian fields. Byte 0 is a status (0 means not found), the
   * int at 1 is the id, the short at 5 is the name length n, and the name starts at 7. Then come
   * avatar, level, rank and sect bytes, then the int guildId, then an optional short length and
   * guild name. For n = 6 the guildId ends at byte 20, so 7 + 6 + 8 = 21 bytes are needed. On any
   * early return the profile keeps its old values.
   */
  public final void onProfileReceived(byte[] data, int length) {
    int pos = 0;
    GameUtil.printBytes(data, length);
    if (this.profile == null)
      this.profile = new Profile();
    if (data.length == 0)
      return;
    if (data[0] == 0) {
      this.game.setMessageText("对方不在线或ID不存在");
      return;
    }
    if (data.length < 7)
      return;
    short nameLen = GameUtil.readShortLittle(data, 5);
    if (nameLen < 0 || 7 + nameLen + 8 > data.length)
      return;
    this.profile.id = GameUtil.readIntLittle(data, 1);
    this.profile.nickname = GameUtil.readString16(data, 7, nameLen);
    pos = 7 + nameLen;
    this.profile.avatar = data[pos++];
    this.profile.level = data[pos++];
    this.profile.rank = data[pos++];
    this.profile.sect = data[pos++];
    this.profile.guildId = GameUtil.readIntLittle(data, pos);
    pos += 4;
    this.profile.guildName = null;
    // The guild name is read only for a positive guildId and only when its length and bytes are
    // present; otherwise it stays null.
    if (this.profile.guildId > 0 && pos + 2 <= data.length) {
      short guildLen = GameUtil.readShortLittle(data, pos);
      pos += 2;
      if (guildLen > 0 && pos + guildLen <= data.length) {
        this.profile.guildName = GameUtil.readString16(data, pos, guildLen);
      }
    }
    // reload the avatar picture only when it changed or was released
    if (this.profile.avatar != this.avatarIndex || this.avatarImage == null) {
      this.avatarImage = null;
      this.avatarImage = GameUtil.loadImage((new StringBuffer("/res/pic/boy")).append(this.profile.avatar).append(".png").toString());
      this.avatarIndex = this.profile.avatar;
    }
  }
  /**
   * Only channel 1 is rate limited: at most once every 120000 ms (2 minutes). The time is recorded
   * only when allowed; lastWorldSendTime starts at 0, so the first call passes.
   */
  public final boolean checkCooldown(int channel) {
    if (channel == 1) {
      if (System.currentTimeMillis() - this.lastWorldSendTime < 120000L) {
        this.game.setMessageText("需要间隔2分钟");
        return false;
      }
      this.lastWorldSendTime = System.currentTimeMillis();
    }
    return true;
  }

  /**
   * Shows why sending is refused. Channel 1 needs player level 5 and channel 3 at least one recent
   * contact. Channel 5 needs a nonzero player.guildId and channel 6 a nonzero player.teamRole.
   */
  private boolean checkChannelRequirement() {
    // Channels 2, 4 and 7 have no requirement and always pass.
    if (this.selectedChannel == 1) {
      if (this.game.player.level < 5) {
        this.game.setMessageText("世界频道需要等级5级");
        return false;
      }
    } else if (this.selectedChannel == 3) {
      if (this.recentCount == 0) {
        this.game.setMessageText("私聊对象尚未设定");
        return false;
      }
    } else if (this.selectedChannel == 5) {
      if (this.game.player.guildId == 0) {
        this.game.setMessageText("未加入帮派");
        return false;
      }
    } else if (this.selectedChannel == 6 && this.game.player.teamRole == 0) {
      this.game.setMessageText("未加入队伍");
      return false;
    }
    return true;
  }

  /**
   * Filled by onProfileReceived and drawn by paintProfile; avatar selects the image file, and rank
   * and sect are one-based indices into GameStrings tables.
   */
  static final class Profile {
    public int id;
    public byte avatar;
    public byte level;
    public String nickname;
    public byte rank;
    public byte sect;
    public String guildName;
    public int guildId;
  }

  /**
   * One chat message. A lineCount of 0 means not laid out yet, and breaks holds the start offset
   * of each wrapped line in the composed display text.
   */
  public static final class Message {
    public byte channel;
    public int senderId;
    public String senderName;
    public String text;
    public char lineCount;
    public char[] breaks;
    public boolean outgoing;

    /**
     * Copies every field and gives this slot its own breaks array of lineCount entries, so the
     * shifted slots never share an array. The source must hold at least lineCount breaks, and a
     * lineCount of 0 gives an empty array.
     */
    public final void copyFrom(Message source) {
      this.channel = source.channel;
      this.senderId = source.senderId;
      this.senderName = source.senderName;
      this.text = source.text;
      this.lineCount = source.lineCount;
      this.outgoing = source.outgoing;
      this.breaks = null;
      this.breaks = new char[this.lineCount];
      for (int i = 0; i < this.lineCount; i++)
        this.breaks[i] = source.breaks[i];
    }
  }
}
