/*
 * Client side of a two-player trade, driven by the byte state: 1 waits after asking, 2 answers an
 * incoming request, 4 is the main menu, 5 picks an offer slot, 6 removes an offered item, 7 picks
 * from the inventory, 8 is the final yes/no, 9 shows the partner's items and 10 edits the money.
 * update turns keys into state changes and outgoing packets, handleCommand applies the server's
 * messages, and drawTrade paints the current state. Every outgoing message is sent with code 38
 * and a subcommand in byte 0, built in the shared packetBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TradeSession
{
 public int partnerId;
 /**
  * Bag indices of my three offers, -1 when empty; they are stored as bytes, so an index above 127
  * wraps negative and reads as empty.
  */
 public byte[] myOfferSlots = new byte[3];
 public int[] myOfferCounts = new int[3];
 /**
  * Item ids the partner offers; zero or less means an empty slot.
  */
 public short[] partnerOfferIds = new short[3];
 public int[] partnerOfferCounts = new int[3];
 public byte[][] partnerAffixTypes = new byte[3][2];
 public byte[][] partnerAffixValues = new byte[3][2];
 public boolean myConfirmed;								//trade confirm
 public boolean partnerConfirmed;
 public int myMoney;
 public int partnerMoney;
 public String partnerName;
 public byte state;
 private Animation frameView;
 public GameScreen game;

 /**
  * In state 2 it picks between two rows. In state 4, 0..3 form two columns drawn as 0–1 on the
  * left and 2–3 on the right. In states 5 and 9 it is the slot index, and in state 5 the value 3
  * is the money box.
  */
 public int cursor;
 public int subCursor;

 /**
  * Reused for every outgoing message; the largest, from sendOffers, is 32 bytes.
  */
 public byte[] packetBuffer = new byte[64];

 public TradeSession(GameScreen game)
 {
  myOfferSlots[0] = -1;
  myOfferSlots[1] = -1;
  myOfferSlots[2] = -1;
  partnerOfferIds[0] = 0;
  partnerOfferIds[1] = 0;
  partnerOfferIds[2] = 0;
  myMoney = 0;
  partnerMoney = 0;
  myConfirmed = false;
  partnerConfirmed = false;
  state = 0;
  frameView = new Animation();
  frameView.loadImage("diag4", "bank");
  this.game = game;
 }

 /**
  * frameView is null afterwards, so this session must not be drawn again.
  */
 public final void release()
 {
  game.closeItemMenu();
  frameView = null;
 }

 /**
  * Returns which of my three slots holds the bag index, or -1 when it is not offered.
  */
 public final int indexOfItem(int slot)
 {
  for (int i = 0; i < 3; i++)
  {
   if (myOfferSlots[i] == slot)
   {
    return i;
   }
  }
  return -1;
 }

 public final int getOfferCount(int i)
 {
  return myOfferCounts[i];
 }

 public final void drawPanel(Graphics g)
 {
  frameView.setCurrent(22);
  frameView.draw(g, 120, 100, 0);
 }

 public final synchronized void drawTrade(Graphics g)
 {
  if (state == 1)
  {
   frameView.setCurrent(24);
   frameView.draw(g, 120, 100, 0);
   frameView.setCurrent(26);
   frameView.draw(g, 120, 100, 0);
   game.drawCursor(g, 51, 149);

   return;
  }
  if (state == 2)
  {
   frameView.setCurrent(24);
   frameView.draw(g, 120, 100, 0);
   frameView.setCurrent(25);
   frameView.draw(g, 120, 100, 0);

   g.setColor(0xffffff);
   // Centers the name in a 166-pixel-wide area.
   g.drawString(partnerName, (166 - GameUtil.textWidth(partnerName)) / 2, 96, 20);
   game.drawCursor(g, 60, 140 + cursor * 16);
   return;
  }
      // State 3 is set when subcommand 2 arrives with a zero answer; it draws nothing.
      if (state == 3)
      {
          return;
      }
      if (state == 4)
      {
          drawHeader(g);
          if (cursor < 2)
          {
              game.drawCursor(g, 8, 177 + cursor * 15);
          }
          else
          {
              game.drawCursor(g, 95, 177 + (cursor - 2) * 15);
          }
          if (!myConfirmed)
          {
              if (partnerConfirmed)
              {
                  g.drawString("对方已确认!", 10, 150, 20);
                  return;
              }
              String info = "";
              if (cursor == 0)
              {
                  info = "按键之后放置物品或金钱";
              }
              else if (cursor == 1)
              {
                  info = "双方确认之后交易完成";
              }
              else if (cursor == 2)
              {
                  info = "按键查看对方提供的物品";
              }
              else if (cursor == 3)
              {
                  info = "取消交易";
              }
              g.drawString(info, 10, 150, 20);
              return;
          }
          else
          {
              g.setColor(0xffffff);
              g.drawString("等待对方确认!", 10, 150, 20);
              return;
          }
      }
      if (state == 5)
      {
          int startX = 74 + 8;
          int cy = 97;

          drawHeader(g);
          if (cursor < 3)
          {
              // Slots sit 28 pixels apart from x = 82, e.g. cursor 2 → 138; cursor 3 frames the
              // money box instead.
              startX += cursor * 28;
              game.drawSelector(g, startX, cy);
          }
          else
          {
              game.drawFrameBorder(g, 103, 126, 59, 18);
          }

          g.setColor(0xffffff);
          g.drawString("放置完毕按右软键确认交易。", 10, 150, 20);
      }
      else if (state == 6)
      {
          drawHeader(g);
          frameView.setCurrent(18);
          frameView.draw(g, 120, 100, 0);
          frameView.setCurrent(20);
          frameView.draw(g, 120, 100, 0);
          game.drawCursor(g, 60, 116 + subCursor * 15);
      }
      else if (state == 7)
      {
          game.paintInventory(g);
      }
      else if (state == 8)
      {
          drawHeader(g);
          frameView.setCurrent(18);
          frameView.draw(g, 120, 100, 0);
          frameView.setCurrent(21);
          frameView.draw(g, 120, 100, 0);
          game.drawCursor(g, 60, 116 + subCursor * 15);
      }
      else if (state == 9)
      {
          drawHeader(g);

          int startX = 74 + 8;
          int cy = 31;
          startX += cursor * 28;
          game.drawSelector(g, startX, cy);

          // The item card is drawn only when the partner has something in the selected slot.
          if (partnerOfferIds[cursor] > 0)
          {
              game.fillFloor(g, 0, 123, 176, 85);
              frameView.setCurrent(27);
              frameView.draw(g, 120, 100, 0);

              game.drawItemCard(g, partnerOfferIds[cursor], partnerOfferCounts[cursor], partnerAffixTypes[cursor][0], partnerAffixValues[cursor][0], partnerAffixTypes[cursor][1], partnerAffixValues[cursor][1], 130, 0xffffff);
          }
      }
      else if (state == 10)
      {
          int startX = 4 + 51;
          int cy = 2 + 124;
          int numWidth = 6 + 1;
          String s;
          drawHeader(g);
          frameView.setCurrent(23);
          frameView.draw(g, 120, 100, 0);

          int count = game.player.money;
          // Shows the allowed range, e.g. (1~250) with 250 money, or (0-0) with none.
          if (count == 0)
          {
              s = "(0-0)";
          }
          else
          {
              s = new StringBuffer().append("(1~").append(count).append(")").toString();
          }

          g.setColor(0xffffff);
          g.drawString(s, 120, 110, 17);

          // highlight the digit being edited
          GameUtil.fillRectWithBorder(g, startX + (8 - subCursor) * numWidth, cy, 6, 9, 0xff0000, 0xff0000);
          // The highlight above moves 7 pixels left per subCursor step, e.g. subCursor 2 → startX
          // + 42.
          game.drawNumberPadded(g, startX, cy, game.inputAmount, 8);
      }
 }

 /**
  * Draws the background, my offers on the row y = 98 and the partner's on y = 33, the two money
  * totals and both confirmation arrows.
  */
 private void drawHeader(Graphics g)
 {
  game.drawBackground(g);
  frameView.setCurrent(17);
  frameView.draw(g, 120, 100, 0);

  g.setColor(0xffffff);
  g.drawString(new StringBuffer().append("和").append(partnerName).append("交易中").toString(), 4 + 6, 0 + 5, 20);

  int startX = 81;
  int cy = 98;
  for (int x = startX, t = 0; t < 3; x += 28, t++)
  {
   if (myOfferSlots[t] < 0)
   {
    continue;
   }
   int itemId = game.player.getItemIdAt(0, myOfferSlots[t]);
   ItemRecord item = game.getItemInfo(itemId);

   g.drawImage(game.getImage(item.imageId), x, cy, 20);
   // Counts appear only for items of category 12 to 15 with more than one unit.
   if (item.category <= 11 || item.category >= 16 || myOfferCounts[t] <= 1)
   {
    continue;
   }
   game.drawSignedNumber(g, 4, 1, x + 22, cy, myOfferCounts[t]);
  }
  game.drawSignedNumber(g, 1, 1, 2 + 74 + 85, 34 + 96, myMoney);
  cy = 29 + 4;
  for (int x = startX, t = 0; t < 3; x += 28, t++)
  {
      if (partnerOfferIds[t] <= 0)
      {
          continue;
      }
      ItemRecord item = game.getItemInfo(partnerOfferIds[t]);
      g.drawImage(game.getImage(item.imageId), x, cy, 20);
      if (item.category <= 11 || item.category >= 16 || partnerOfferCounts[t] <= 1)
      {
          continue;
      }
      game.drawSignedNumber(g, 4, 1, x + 22, cy, partnerOfferCounts[t]);
  }
  game.drawSignedNumber(g, 1, 1, 2 + 74 + 85, 62 + 2, partnerMoney);

  game.drawArrow(g, 20 + 10, 60, partnerConfirmed);
  game.drawArrow(g, 20 + 10, 110 + 5, myConfirmed);
 }

 /**
  * Handles one frame of input for the current state. Returns true only when this side ends the
  * trade: declining while waiting, refusing a request, or cancelling from the menu; every other
  * path returns false.
  */
 public final boolean update()
 {
  if (state == 1)
  {
   if (game.isKeyDown(131072) || game.isKeyDown(65536))
   {
    sendDecline();
    return true;
   }
  }
  else if (state == 2)
  {
   if (game.isKeyDown(131072) || game.isKeyDown(65536))
   {
    if (cursor != 0)
    {
     sendChoice(0);
     return true;
    }
    // Cursor 0 sends 1 and stays in state 2 until a server message changes the state.
    sendChoice(1);
   }
   else if (game.isKeyDown(4096) || game.isKeyDown(32768))
   {
    cursor = 1 - cursor;
   }
  }
  else if (state == 4)
  {
   if (game.isKeyDown(4096))
   {
    if (cursor > 0)
    {
     cursor--;
    }
   }
   else if (game.isKeyDown(32768))
   {
    if (cursor < 3)
    {
     cursor++;
    }
   }
   else if (game.isKeyDown(8192))
   {
    // ±2 moves between the two columns, while ±1 walks through 0..3 in order.
    if (cursor > 1)
    {
     cursor -= 2;
    }
   }
   else if (game.isKeyDown(16384))
   {
    if (cursor < 2)
    {
     cursor += 2;
    }
   }
   else if (game.isKeyDown(65536) || game.isKeyDown(131072))
   {
    if (cursor == 0)
    {
     state = 5;
    }
    else if (cursor == 1)
    {
     if (!myConfirmed)
     {
      // Whichever side confirms second reaches state 8: here if the partner's 7 already arrived,
      // otherwise in handleCommand when it does.
      myConfirmed = true;
      sendReady();
      if (partnerConfirmed)
      {
       state = 8;
       subCursor = 0;
      }
     }
    }
    else if (cursor == 2)
    {
     state = 9;
     cursor = 0;
     game.requestRedraw();
    }
    else if (cursor == 3)
    {

     sendDone();
     return true;
    }
   }
  }
  else if (state == 5)
  {
   if (game.isKeyDown(4096))
   {
    if (cursor == 3)
    {
     cursor = 0;
    }
   }
   else if (game.isKeyDown(32768))
   {
    // From a slot this jumps to the money box; from the money box it leaves to the menu.
    if (cursor < 3)
    {
     cursor = 3;
    }
    else
    {
     cursor = 0;
     state = 4;
    }
   }
   else if (game.isKeyDown(8192))
   {
    if (cursor > 0 && cursor < 3)
    {
     cursor--;
    }
   }
   else if (game.isKeyDown(16384))
   {
    if (cursor < 2)
    {
     cursor++;
    }
   }
   else if (game.isKeyDown(131072) || game.isKeyDown(65536))
   {
    if (myConfirmed)
    {
     return false;
    }
    if (cursor < 3)
    {
     if (myOfferSlots[cursor] >= 0)
     {
      state = 6;
      subCursor = 0;
     }
     else
     {
      game.enterItemMenu();
      state = 7;
     }
    }
    else
    {
     state = 10;
     game.inputAmount = 0;
     game.count = game.player.money;
    }
   }
   else if (game.isKeyDown(262144))
   {
    cursor = 0;
    state = 4;
   }
  }
  else if (state == 6)
  {
   if (game.isKeyDown(4096) || game.isKeyDown(32768))
   {
    subCursor = 1 - subCursor;
   }
   else if (game.isKeyDown(131072) || game.isKeyDown(65536))
   {
    // subCursor 0 removes the item; either choice returns to state 5.
    if (subCursor == 0 && myOfferSlots[cursor] >= 0)
    {
     myOfferSlots[cursor] = -1;
     myOfferCounts[cursor] = 0;
     sendOffers();
    }
    state = 5;
   }
   else if (game.isKeyDown(262144))
   {
    state = 5;
   }
  }
  else if (state == 7)
  {
   // While picking from the inventory, game handles the keys.
   game.refreshSelection();
  }
  else if (state == 8)
  {
   if (game.isKeyDown(4096) || game.isKeyDown(32768))
   {
    subCursor = 1 - subCursor;
   }
   else if (game.isKeyDown(131072) || game.isKeyDown(65536))
   {
    if (subCursor == 0)
    {
     // The answer is only sent; subcommand 8 from the server ends the session.
     sendConfirm(true);
    }
    else
    {
     sendConfirm(false);
    }
   }
  }
  else if (state == 9)
  {
   if (game.isKeyDown(8192))
   {
    if (cursor > 0)
    {
     cursor--;
     game.requestRedraw();
    }
   }
   else if (game.isKeyDown(16384))
   {
    if (cursor < 2)
    {
     cursor++;
     game.requestRedraw();
    }
   }
   else if (game.isKeyDown(32768))
   {
    cursor = 0;
    state = 4;
   }
   else if (game.isKeyDown(262144))
   {
    cursor = 0;
    state = 4;
   }
  }
  else if (state == 10)
  {
   if (game.isKeyDown(262144))
   {
    state = 5;
   }
   else if (game.isKeyDown(65536) || game.isKeyDown(131072))
   {
    // A packet goes out only when the amount actually changed.
    if (myMoney != game.inputAmount)
    {
     myMoney = game.inputAmount;
     sendOffers();
    }
    state = 5;
   }
   // Runs on every frame in state 10, including the frame that leaves it.
   subCursor = game.adjustCursorAndAmount(8, subCursor);
  }
  return false;
 }

 public final void backToOffers()
 {
  state = 5;
 }

 /**
  * Sends subcommand 1 with the target id as 4 little-endian bytes (5 bytes total) and waits in
  * state 1.
  */
 public final void askTrade(int id, String name)
 {
  System.out.println(new StringBuffer().append("askTrade:").append(id).toString());
  state = 1;
  packetBuffer[0] = 1;
  GameUtil.writeIntLittle(packetBuffer, 1, id);
  game.controller.sendPacket(38, packetBuffer, 5);

  partnerId = id;
  partnerName = name;
 }

 public final void sendDecline()
 {
  state = 0;

  this.packetBuffer[0] = 3;
  game.controller.sendPacket(38, packetBuffer, 1);
 }

 private void sendDone()
 {
  state = 0;
  this.packetBuffer[0] = 5;
  game.controller.sendPacket(38, packetBuffer, 1);
 }

 /**
  * Called for an incoming request; cursor 0 is the option that sends choice 1.
  */
 public final void openTrade(int id, String name)
 {
  state = 2;

  partnerId = id;
  partnerName = name;
  cursor = 0;
 }

 /**
  * Sends 2, the choice (1 from cursor 0, otherwise 0), and the partner id in 4 little-endian
  * bytes.
  */
 private void sendChoice(int choice)
 {
  this.packetBuffer[0] = 2;
  this.packetBuffer[1] = (byte) choice;
  GameUtil.writeIntLittle(this.packetBuffer, 2, partnerId);
  game.controller.sendPacket(38, this.packetBuffer, 6);
 }

 // per slot: bag index, count, two affix type/value pairs; then the money offered
 private void sendOffers()
 {
  int pos = 1;
  this.packetBuffer[0] = 6;
  for (int t = 0; t < 3; t++)
  {
   this.packetBuffer[pos++] = this.myOfferSlots[t];
   GameUtil.writeIntLittle(this.packetBuffer, pos, this.myOfferCounts[t]);
   pos += 4;

   if (myOfferSlots[t] < 0)
   {
    this.packetBuffer[pos++] = 0;
    this.packetBuffer[pos++] = 0;
    this.packetBuffer[pos++] = 0;
    this.packetBuffer[pos++] = 0;
   }
   else
   {
    this.packetBuffer[pos++] = (byte) this.game.player.getBagAffixType(this.myOfferSlots[t], 0);
    this.packetBuffer[pos++] = (byte) this.game.player.getBagAffixValue(this.myOfferSlots[t], 0);
    this.packetBuffer[pos++] = (byte) this.game.player.getBagAffixType(this.myOfferSlots[t], 1);
    this.packetBuffer[pos++]= (byte) this.game.player.getBagAffixValue(this.myOfferSlots[t], 1);
   }
  }
  GameUtil.writeIntLittle(this.packetBuffer, pos, this.myMoney);
  pos += 4;
  this.game.controller.sendPacket(38, this.packetBuffer, pos);
  GameUtil.printBytes(this.packetBuffer, pos);
 }

 private void sendReady()
 {
  this.packetBuffer[0] = 7;
  game.controller.sendPacket(38, this.packetBuffer, 1);
 }

 /**
  * Sends 8 followed by 1 for yes or 0 for no.
  */
 private void sendConfirm(boolean confirm)
 {
  this.packetBuffer[0] = 8;
  if (confirm)
  {
   this.packetBuffer[1] = 1;
  }
  else
  {
   this.packetBuffer[1] = 0;
  }
  this.game.controller.sendPacket(38, this.packetBuffer, 2);
 }

 /**
  * Applies one server message keyed by byte 0. Subcommand 2 with a zero answer, 3, 5 and 8 end the
  * trade locally; 2 with a nonzero answer is ignored.
  */
 public final synchronized void handleCommand(byte[] msg, int length)
 {
  System.out.println(new StringBuffer().append("handleCommand:").append(msg[0]).append(",").append(msg[1]).toString());
  if (msg[0] == 2)
  {
   if (msg[1] == 0)
   {
    state = 3;
    game.cancelTrade();
    return;
   }
   return;
  }
  if (msg[0] == 3)
  {
   game.cancelTrade();
   return;
  }
  if (msg[0] == 4)
  {
   state = 4;
   return;
  }
  if (msg[0] == 5)
  {
   release();

   game.cancelTrade();
   return;
  }
  if (msg[0] == 6)
  {
   if (length < 1 + 3 * 10 + 4)
   {
    return;
   }
   int pos = 1;
   for (int t = 0; t < 3; t++)
   {
    this.partnerOfferIds[t] = GameUtil.readShortLittle(msg, pos);
    pos += 2;
    this.partnerOfferCounts[t] = GameUtil.readIntLittle(msg, pos);
    pos += 4;
    this.partnerAffixTypes[t][0] = msg[pos++];
    this.partnerAffixValues[t][0] = msg[pos++];
    this.partnerAffixTypes[t][1] = msg[pos++];
    this.partnerAffixValues[t][1] = msg[pos++];
   }
   this.partnerMoney = GameUtil.readIntLittle(msg, pos);
   return;
  }
  if (msg[0] == 7)
  {
   partnerConfirmed = true;
   if (myConfirmed)
   {
    state = 8;
    subCursor = 0;
    return;
   }
   return;
  }
  if (msg[0] == 8)
  {
   // Only an answer of 1 moves items and money; the session is released either way.
   if (msg[1] == 1)
   {
    applyTrade();
   }
   release();

   game.cancelTrade();
  }
 }

 private void applyTrade()
 {
  // Highest bag index first: reduceItemCount can remove a slot, which shifts the later indices.
  for (int slot = 127; slot >= 0; slot--)
  {
   for (int i = 0; i < 3; i++)
   {
    if (this.myOfferSlots[i] == slot)
    {
     this.game.player.reduceItemCount(slot, this.myOfferCounts[i]);
    }
   }
  }
  for (int i = 0; i < 3; i++)
  {
   System.out.println(new StringBuffer().append("doTrade:").append(this.partnerOfferIds[i]).append(" ").append(this.partnerOfferCounts[i]).toString());
   // Empty partner slots, with an id or count of zero or less, are skipped.
   if (partnerOfferIds[i] <= 0 || partnerOfferCounts[i] <= 0)
   {
    continue;
   }
   this.game.player.addItemWithAffix(this.partnerOfferIds[i], this.partnerOfferCounts[i], this.partnerAffixTypes[i][0],
    this.partnerAffixValues[i][0], this.partnerAffixTypes[i][1],
    this.partnerAffixValues[i][1]);
  }

  // Money changes only when an amount above zero was offered.
  if (myMoney > 0)
  {
   game.player.changeMoney(0, myMoney);
  }
  if (partnerMoney > 0)
  {
   game.player.changeMoney(1, partnerMoney);
  }
 }

 /**
  * If the bag index is already offered, only the cursor moves there and its count is kept;
  * otherwise the item replaces whatever the current slot held.
  */
 public final void setOffer(int slot, int count)
 {
  int index;
  if ((index = indexOfItem(slot)) >= 0)
  {
   cursor = index;
   return;
  }
  System.out.println(new StringBuffer().append("setTrade:").append(cursor).toString());
  myOfferSlots[cursor] = (byte) slot;
  myOfferCounts[cursor] = count;
  sendOffers();
 }

 /**
  * A zero count does nothing. An item already offered gets the count added to its slot; a new one
  * takes the cursor's slot, replacing what was there. Either way the full offer is resent.
  */
 public final void addOffer(int slot, int count)
 {
  if (count == 0)
   return;
  int index;
  if ((index = indexOfItem(slot)) >= 0)
  {
   myOfferCounts[index] += count;
   cursor = index;
  }
  else
  {
   myOfferSlots[cursor] = (byte) slot;
   myOfferCounts[cursor] = count;
  }
  sendOffers();
 }
}
