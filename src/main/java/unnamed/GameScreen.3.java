package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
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

	private Sprite frameSprite;
	private Sprite cursorSprite;
	private Sprite iconSprite;
	private Sprite arrowSprite;
	private Sprite panelSprite;
	private short[][] spriteTable;
	public byte[][] resourceData;
	public short[] itemIds = new short[40];
	private byte itemCount;
	public int[] itemCounts = new int[40];
	public Image backgroundImage;
	private Image bufferImage;
	private int iDialogId;
	private int screenMode;
	private int dialogPage;
	private int screenSubMode;
	public Controller controller;
	public GameMap map;
	public Player player;
	public byte viewMode;
	public byte viewState;
	public byte viewStep;
	public Layer layer;
	public Hud hud;
	private EventScript event;
	private int tickCount;
	public short[][] mapData;
	private int selectedIndex;
	private int counterB;
	private int counterC;
	private int pendingValue;
	private byte scrollOffset;
	private int menuState = 0;
	private int selectedEquip = 0;
	private int selectedGem = 0;
	public int counter;
	private byte dialogType;
	private byte subMode;
	private int amount;
	private String bgName;
	private boolean canStore;
	private int costValue;
	public short[][] questData;
	public short[][] npcData;
	public short[] primaryList = new short[100];
	public int primaryListSize = 0;
	public short[] secondaryList = new short[100];
	public int secondaryListSize = 0;
	public short[] shortcutIds = new short[20];
	public ChatScreen messageBox;
	private Composer composer;
	private int[] tempValues = new int[3];
	public Slot[] slots = new Slot[20];
	private String effectName;
	private String messageText;
	private DialogMessage[] dialogQueue = new DialogMessage[6];
	private byte messageSlot;
	private byte dialogStyle;
	private short choiceX;
	private short choiceY;
	private Sprite chatView;
	public short[][] frameTable;
	/**
	 * Tens and units digits of the quantity being picked in dialog type 3.
	 */
	private int[] countDigits = new int[2];
	private int fromIndex;
	private int unitPrice;
	private boolean redrawNeeded;
	private int textScroll = 0;
	private DeliveryItem[] deliveryItems;
	private byte deliveryCount;
	private boolean hideInfo;
		
	public final void onNameInput(boolean flag, String s)
	{
		bgName = s;
		if(iDialogId == 5){
			if (event.opType == 67)
			{
				if (bgName.length() == 0)
				{
					setMessageText("请输入昵称");
				} else {
					menuState = 2;
				}
			}
			if(event.opType == 42 && flag && bgName.length() > 0)
			{
				// Entering a nickname clears amount, so the send uses the name.
				amount = 0;
				bgName = s;
			}
			// For this operation a nickname also resets both cursors before moving to the send
			// step.
			if(event.opType == 45)
			{
				if (bgName.length() == 0)
				{
					setMessageText("请输入昵称");
				} else {
					menuState = 2;
					bgName = s;
					amount = 0;
					selectedIndex = 0;
					counterB = 0;
				}
			}
		}
	}

	public final void onServerPacket(byte data[], int length)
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
				// looked up through that slot. The fee uses the slot index as the amount, unlike
				// the charge check in handleStateInput.
				int price = calcDeliveryFee(getItemInfo(player.getBagItemId(item)), item);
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
	  * subCategory, which must be nonzero there. For example, value 500, amount 3 and subCategory
	  * 2 gives 100 * 3 / 2 = 150.
	  */
	 private int calcSellPrice(ItemRecord itemRecord, int item)
	 {
		 int i = itemRecord.value/5;
		 if (itemRecord.category < 12){
			i =  (i * item) / itemRecord.subCategory;
		 }
		 return i;
	 }

    private void handleStateInput()
    {
    	// State 0 is a four-row menu; row 3 and flag 262144 both release the bank before restoring
    	// the scene.
    	if (menuState == 0)
        {
            if (hasFlag(262144))
            {
            	releaseBank();
                restoreSceneState();
                return;
            }
            if (hasFlag(4096))
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    return;
                }
            } else
            if (hasFlag(32768))
            {
                if (selectedIndex < 3)
                {
                    selectedIndex++;
                    return;
                }
            } else
            if (hasFlag(65536) || hasFlag(131072))
            {
                if (selectedIndex == 0)
                {
                	messageBox.open();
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
        	messageBox.handleInput();
        } else
        if(menuState == 2)
        {
        	// Here counterB selects the bag group and selectedIndex - 10 the row in it; row 14 is
        	// refused outright.
        	if (isStoreReady())
        	{
	        	if (canStore)
	        	{
	                if(selectedIndex == 14)
	                {
                        setMessageText("此物品不能托运!");
	                } else {
	                	int index = player.findBagIndex(selectedIndex-10, counterB);
	                	ItemRecord itemInfo = getItemInfo(player.getBagItemId(index));
	                	if(!ItemTable.hasFlagTwo(itemInfo))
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
		                		controller.sendBangpaiOp(1, amount, null, index);
		                    } else
		                    {
		                    	// bgName为接收方昵称
		                    	controller.sendBangpaiOp(2, 0, bgName, index);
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
            if (hasFlag(262144))
            {
                restoreSceneState();
                return;
            }
            if (hasFlag(4096))
            {
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    return;
                }
            } else
            if (hasFlag(32768))
            {
                if (selectedIndex < deliveryCount-1)
                {
                    selectedIndex++;
                    return;
                }
            } else
            if (hasFlag(65536) || hasFlag(131072))
            {            	
            	// The check keeps an empty list (deliveryCount 0) from opening the detail view.
            	if(selectedIndex<deliveryCount)
            	{
	            	menuState = 4;
            		counterB = 0;
	                requestRedraw();
	                return;
            	}
            }
        } else
        if(menuState == 4)
        {
            if (hasFlag(262144))
            {
            	menuState = 3;
            	return;
            }
            
            if(hasFlag(8192))
            {
            	counterB = 0;
            	return;
            } else
            if(hasFlag(16384))
            {
            	counterB = 1;
            	return;
            } else
            if(hasFlag(65536) || hasFlag(131072))
            {
	            // counterB 0 refuses the delivery with operation 4; 1 accepts it with operation 5
	            // and removes the row at once.
	            if(counterB == 0)
	            {
	            	// 取消接收
	            	controller.sendBangpaiOp(4, deliveryItems[selectedIndex].id, null, 0);
	            } else
	            {
	            	// 同意接收
	            	controller.sendBangpaiOp(5, deliveryItems[selectedIndex].id, null, 0);
	            	removeSaveSlot(selectedIndex);
	            }
	            menuState = 3;
	            return;
            }
        }
    }

    public final void onAmountInput(boolean flag, int i)
    {
    	amount = i;     
        if(iDialogId == 5)
        {
            if (event.opType == 67)
            {
            	if (i == 0)
	            {
	                setMessageText("请输入ID号");
	                return;
	            }
            	
            	menuState = 2;
            }
            if(event.opType == 42 && flag)
            {

                if(i>0)
                {
                	amount = i;
                    // Entering an ID clears the nickname, so the send uses the ID.
                    bgName = null;
                }
            }
            if(event.opType == 45 && flag)
            {

                if(i>0)
                {
                	menuState = 2;
                    bgName = null;
                    amount = i;
                    selectedIndex = 0;
                    counterB = 0;
                }
            }
        }
    }

	private void paintPanel(Graphics g) {
        boolean flag = false;
        if (event.opType == 37 
         || event.opType == 41 
         || event.opType == 65) {
            flag = composer.redraw;
        }
		// The panel behind is skipped only when hideInfo is set and the composer reports a redraw;
		// that can only happen for operations 37, 41 and 65.
		if(!hideInfo || !flag)
		{
            if(screenMode == 1)
            {
                drawFrame(g);
                drawStatusBars(g, 10);
            } else{
                if(screenMode == 2){
                    drawStageOne(g);
                } else{
                    if(screenMode == 6){
                    	drawMessageScreen(g);
                    } else {
                		if(screenMode == 8)
                		{
                        drawStageTwo(g);
                		} else if(screenMode == 3){
                			if(screenSubMode == 2){
                			drawMenuScreen(g);
                			}
                		}
                	}
                }
            } 	
		}
        switch (event.opType) {
        case 8:
            drawDialogText(g, effectName, textScroll);
            break;

        case 9:
            drawArrow(g, dialogQueue[0].title, dialogQueue[0].text, dialogStyle);
            break;

        case 12:
            drawFade(g, 3);
            break;

       case 13:
    	    drawItemDetail(g, selectedIndex);
    	   break;
       case 14:
    		drawSkillDetail(g, selectedIndex);
    	   break;
        case 16:
            drawNoticeBox(g, messageText);
            break;

        case 17:
            drawChoiceDialog(g, selectedIndex);
            break;

        case 24:
            chatView.draw(g, choiceX, choiceY, 0);
            break;

        case 25:
            drawUnitList(g, selectedIndex);
            break;

        case 37:
            composer.draw(g);
            break;

        case 39:
            drawTitledText(g, effectName, messageText, textScroll);
            break;

        case 40:
            drawBanner(g, dialogQueue[0].title, dialogStyle);
            break;

        case 41:
            composer.draw(g);
            break;

        case 42:
            drawMain(g);
            break;

        case 45:
	        if(subMode == 1)
	        {
	        	 paintStorage(g);	        		 
	        } else
	        if(subMode == 2)
	        {
	        	paintWallet(g);	        		
	        } else {
				drawScreenMode(g);					
			}
            break;

        case 51:
            drawArrow(g, dialogQueue[0].title, dialogQueue[0].text, dialogStyle);
            break;

        case 54:
            drawRepairPanel(g);
            break;

        case 64:
            drawScreenModeEx(g);
            break;

        case 65:
            composer.draw(g);
            break;
        }
    }

    private boolean handleDialogInput() {
        if (dialogType == 2)
        {
            if (hasFlag(65536) || hasFlag(131072))
            {
            	// counterC 0 is the first choice, set by flag 4096; flag 32768 selects 1, which
            	// closes the dialog without acting.
            	if(counterC==0)
            	{
            		if(iDialogId == 5)
            		{
		            	if(event.opType == 25)
		            	{
		            		if(subMode==1)
		            		{
		            			player.loseExp(costValue);
		            			// For this operation itemIds holds pairs, so entry 2 *
		            			// selectedIndex belongs to row selectedIndex.
		            			player.addSkillExpWithLevelUp(itemIds[2*selectedIndex], costValue);
		            			controller.sendSkillExpUpgrade(itemIds[2*selectedIndex]);
		            		} else
		            		{
		            			player.honor -= costValue;
		            			player.addSkillExp(itemIds[2*selectedIndex], costValue);
		            			controller.sendTrade(itemIds[2*selectedIndex]);
		            		}
		            		player.changeMoney(0, amount);
		            		dialogType = 0;
		            	} else
		            	if(event.opType == 13)
		                {
		                	player.changeMoney(0, amount);
		                	player.giveItem(itemIds[selectedIndex], 1);
		                	setMessageText("购买成功!");
		                	controller.sendBuyItem(itemIds[selectedIndex], 1);
		                } else
		                if(event.opType == 14)
		                {
		                	player.changeMoney(1, amount);
		                	player.dropItem(0, selectedIndex, 1);
		                	controller.sendSetWork(selectedIndex, 1);
		                	setMessageText("出售成功!");
		                	// Selling can empty the last row, so the cursor is pulled back to the
		                	// new last item, or to -1 when nothing is left.
		                	if(selectedIndex>=player.countItemsByType(0))
		                	{
		                		selectedIndex = player.countItemsByType(0)-1;
		                	}
		                	requestRedraw();
		                } else
		                if(event.opType == 54)
		                {
		                	if(amount>player.money)
		                	{
		                		setMessageText("金钱不足!");
		                	} else
		                	{
			                	player.changeMoney(0, amount);
			                	player.resetItemCount(itemIds[selectedIndex]);
			                	controller.sendGiftRequest(itemIds[selectedIndex]);
			                	setMessageText("耐久度回复!");
		                		requestRedraw();
		                	}
		                }
            		} else
            			if(iDialogId == 9) {
                    	player.changeStoredCoins(0, itemCounts[selectedIndex]);
                    	player.giveItem(itemIds[selectedIndex], 1);
                    	addMessage("购买成功!");
                    	controller.sendUpgrade(itemIds[selectedIndex], 1);
            		}
            		else
                	if(iDialogId == 3)
                	{
                    	if(dialogPage==5)
                    	{
	            		if(menuState==0 && selectedIndex==10 && counterB == 3)
	            		{
	            			dialogType = 0;
		            		controller.sendAbdicate();
		            	}
	            		
	            		if(menuState==0 && selectedIndex==10 && counterB == 4)
	            		{
	            			dialogType = 0;	            				            			
		            		controller.sendLeave();
	            		}
	            		
	            		if(menuState==0 && selectedIndex==11 && counterB == 6)
	            		{
	            			dialogType = 0;
	            			controller.sendCancel();
	            		}
	            		
	            		if(menuState==0 && selectedIndex==13 && counterB == 7)
	            		{	            			
	            			controller.sendFinishList();
	            		}
                    	}
                	}
            	} 	
				
                // The front message is dropped by shifting the queue left. dialogType then follows
                // the new front entry, or 0 when the queue is empty.
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i] = dialogQueue[i + 1];
                }
                messageSlot--;

                if(messageSlot == 0)
                {
                    dialogType = 0;
                } else
                {
                    dialogType = dialogQueue[0].type;
                }
                return true;
            }
            if(hasFlag(4096))
            {
                counterC = 0;
            } else
            if(hasFlag(32768))
            {
                counterC = 1;
            }
            return true;
        }
        if(dialogType == 1)
        {
            if(hasFlag(65536) || hasFlag(131072))
            {
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i].copyFrom(dialogQueue[i + 1]);
                }

                messageSlot--;
                if(messageSlot == 0)
                {
                    dialogType = 0;
                } else
                {
                    dialogType = dialogQueue[0].type;
                }
                if(iDialogId == 3 && dialogPage == 5)
                {
                	if(menuState == 3)
                		controller.resetToMenu();
                }
                return true;
            }
            return true;
        }
        if(dialogType == 4)
        {
            if(hasFlag(65536) || hasFlag(131072))
            {
                for(int i = 0; i < messageSlot - 1; i++)
                {
                    dialogQueue[i].copyFrom(dialogQueue[i + 1]);
                }

                messageSlot--;
                if(messageSlot == 0)
                {
                    dialogType = 0;
                } else
                {
                    dialogType = dialogQueue[0].type;
                }
                return true;
            }
            return true;
        }
        if(dialogType == 3)
        {
            // Flag 262144 discards the whole queue, not just the front entry.
            if(hasFlag(262144))
            {
                dialogType = 0;
                messageSlot = 0;
            } else
            if(hasFlag(65536) || hasFlag(131072))
            {
            	if(iDialogId == 5)
            	{
	            	if(event.opType == 13)
		            {
		            	// The purchase happens only if money covers amount; the dialog closes
		            	// either way.
		            	if (player.money >= amount)
		                {
		                	player.changeMoney(0, amount);
		                	byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
		                	player.giveItem(itemIds[selectedIndex], quantity);
		                	setMessageText("购买成功!");
		                	controller.sendBuyItem(itemIds[selectedIndex], quantity);
		                }
		            } else
					if(event.opType == 14)
		            {
						byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
		            	player.changeMoney(1, amount);
		            	player.dropItem(0, selectedIndex, quantity);
		            	controller.sendSetWork(selectedIndex, quantity);
		            	setMessageText("出售完成!");
		            	if(selectedIndex>=player.countItemsByType(0))
		            	{
		            		selectedIndex = player.countItemsByType(0)-1;
		            	}
		            	requestRedraw();
		            }
            	}
            	if(iDialogId == 9)
            	{
            		if(player.storedCoins >= amount)
            		{
                    	player.changeStoredCoins(0, amount);
                    	byte quantity = (byte) (countDigits[0] * 10 + countDigits[1]);
                    	player.giveItem(itemIds[selectedIndex], quantity);
                    	setMessageText("购买成功!");                    	
                    	controller.sendUpgrade(itemIds[selectedIndex], quantity);
            		}            		
            	}
                dialogType = 0;
                messageSlot = 0;
            } else
            if(hasFlag(4096))
            {
                // The two digits form the quantity, countDigits[0] as tens and countDigits[1] as
                // units, so the quantity is 0 to 99 and fits the byte casts. A step that would
                // exceed fromIndex puts the digit back. With fromIndex 20, going from 15 to 25 on
                // the tens digit is undone.
                int num = countDigits[counterC];
                // Increment wraps 9 to 0; the decrement branch wraps 0 to 9.
                countDigits[counterC] = (countDigits[counterC] + 1) % 10;
                amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
                if(countDigits[0] * 10 + countDigits[1] > fromIndex)
                {
                    countDigits[counterC] = num;
                }
            } else
            if(hasFlag(32768))
            {
                int num1 = countDigits[counterC];
                if(countDigits[counterC] > 0)
                {
                    countDigits[counterC] = countDigits[counterC] - 1;
                } else
                {
                    countDigits[counterC] = 9;
                }
                amount = unitPrice * (countDigits[0] * 10 + countDigits[1]);
                if(countDigits[0] * 10 + countDigits[1] > fromIndex)
                {
                    countDigits[counterC] = num1;
                }
            } else
            if(hasFlag(8192))
            {
                counterC = 0;
            } else
            if(hasFlag(16384))
            {
                counterC = 1;
            }
            return true;
        }
        return false;
    }

    private boolean strengthenItem(int iParam1, int gem) {
        // 检查金钱
    	ItemRecord gemTemplate = getItemInfo(player.getBagItemId(gem));
        // The gem's bag amount acts as its level. Strengthening costs 1000 per level, so a level 3
        // gem costs 3000.
        if (1000 * player.getBagItemAmount(gem) > player.money) {
        	setMessageText("金钱不足");
            return false;
        }
        ItemRecord itemTemplate = getItemInfo(player.getBagItemId(iParam1));
        // Gem types below 3 raise affix slot 0; other types raise slot 1. In both cases the
        // current affix value must be exactly one below the gem level, and it cannot go past the
        // item grade.
        if (gemTemplate.attributes[0] < 3) {
            if (player.getBagAffixValue(iParam1, 0) == itemTemplate.grade) {
            	setMessageText("已达强化上限");
                return false;
            }
            if (player.getBagAffixValue(iParam1, 0) != player.getBagItemAmount(gem) - 1 ) {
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
            player.upgradeAffix(iParam1, gem);
        } else {
            // Slot 1 accepts the gem only when the slot is empty (type 0) or already has the gem's
            // type.
            if (player.getBagAffixType(iParam1, 1) > 0 && player.getBagAffixType(iParam1, 1) != gemTemplate.attributes[0]) {
            	setMessageText("装备和宝石不匹配。");
                return false;
            }
            if (player.getBagAffixValue(iParam1, 1) != player.getBagItemAmount(gem) - 1) {
            	setMessageText("装备和宝石不匹配。");
                return false;
            }
            if (player.getBagAffixValue(iParam1, 1) == itemTemplate.grade) {
            	setMessageText("已达强化上限");
                return false;
            }
            player.upgradeAffix(iParam1, gem);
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
        controller.sendAttribute(2, gemIdx1, gemIdx2, true);
		return true;
	}
	private void handleMenuInput() {
        // State 0 is a 2 x 2 grid of options 0 to 3. Flags 8192 and 16384 move by one, and 4096
        // and 32768 move by a row of two.
        if (menuState == 0) {
        	if (hasFlag(8192)) {
                if (selectedIndex > 0)
                    selectedIndex--;

                requestRedraw();
                return;
            }
                
            if (hasFlag(16384)) {
                if (selectedIndex < 3)
                    selectedIndex++;

                requestRedraw();
                return;
            }

            if (hasFlag(4096)) {
                if (selectedIndex > 1)
                    selectedIndex -=  2;

                requestRedraw();
                return;
            }

            if (hasFlag(32768)) {
                if (selectedIndex < 2)
                    selectedIndex +=  2;

                requestRedraw();
                return;
            }

            if (hasFlag(65536) || hasFlag(131072)) {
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
                		if(selectedEquip == -1 || selectedGem == -1)
                		{
                			setMessageText("请选择装备和宝石");
                			return;
                		}
                		
                		if(strengthenItem(selectedEquip, selectedGem))
                		{
                			// The gem choice is cleared after a successful strengthen, so another
                			// gem must be picked before the next one.
                			selectedGem = -1;
                		}	
                	} else
                 	{
                		if(selectedEquip == -1 || selectedGem == -1 || selectedEquip == selectedGem)
                		{
                			setMessageText("请选择宝石");
                			return;
                		}
                		combineGems(selectedEquip, selectedGem);                			
                	}
                    return;                    
                }
                if (selectedIndex == 3) {
                	restoreSceneState();
                    return;
                }
            } else if (hasFlag(262144)) {
                restoreSceneState();
                return;
            }
           
        } else if ((menuState == 1) || (menuState == 2)) {
            // The list is a grid six wide showing 18 cells from scrollOffset, so scrolling moves a
            // whole row of 6.
            if (hasFlag(4096)) {
                if (selectedIndex > 5) {
                    selectedIndex -=  6;
                    if (scrollOffset > selectedIndex)
                        scrollOffset -=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (hasFlag(16384)) {
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    if (selectedIndex > scrollOffset + 17)
                        scrollOffset +=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (hasFlag(32768)) {
                if (selectedIndex < itemCount - 6) {
                    selectedIndex +=  6;
                    if (selectedIndex > scrollOffset + 17)
                    	 scrollOffset +=  6;
                    redrawNeeded = true;
                }
                return;
            }
                
            if (hasFlag(8192)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollOffset > selectedIndex)
                    	scrollOffset -=  6;
                    redrawNeeded = true;
                }
                return;
            }

            if (hasFlag(65536) || hasFlag(131072)) {
                if (selectedIndex >= 0)
                {     
                	// 选择完装备或者宝石
                	if(menuState == 1)
                	{
                		// selectedEquip and selectedGem hold bag indices; for combining, both are
                		// gems and must be different indices.
                		selectedEquip = itemIds[selectedIndex];
                	} else
                	{
                		selectedGem = itemIds[selectedIndex];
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

            if (hasFlag(262144)) {
            	// 回到合成选项
                selectedIndex = 0;
                if (menuState == 2)
                    selectedIndex = 1;
                menuState = 0;
            }
        }
        return;
    }
}
