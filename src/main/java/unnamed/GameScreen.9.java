package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen{

	private static final String[] 道具选中对白={"长 安", "扬 州", "大 理"};

	private Image[] icons = new Image[4];
	private Animation goldPanel;
	private Animation chatPanel;
	private Animation panelAnim;
	private short[][] charStats;
	public byte[][] tileData;
	public short itemIds[] = new short[40];
	private byte itemCount;
	public int itemCounts[]=new int[40];
	private byte menuIndexCount;

	private Image background;
	public Image background2;
	private Image  bannerImage,overlayImage,buttonImage,borderImage,bankImage,glowImage,barImage2,borderImage2,arrowImage2;
	private Image  bloodImage;
	private Image  backdrop;

	private Image[] backgroundImages=new Image[5];


	private int mode;

	private int phase;

	private int menuState2;
	public MainCanvas controller;
	public MapScene map;

	public Player player;
	public byte level;

	public byte colIndex;
	public TextTable world;


	private EventScript eventScript;
	private int activeGroup;
	private int currentPlace;
	private int animFrame;

	private int closeStep=0;
	private int animCounter;
	private int scrollTop;
	private int cursorColumn;
	private short[][] eventTable;
	private int selectedIndex;
	private int counterB;
	private int counterC;
	private byte scrollOffset;
	private byte firstVisibleWeapon;
	private int menuState=0;
	private int fadeTimer=0;
	private int keyHoldCount=0;

	private byte delayTicks = 0;


	private short[] flagValues;
	public short[][] skillTable;
	public short itemIds2[] = new short[100];
	public short blockIds[] = new short[100];
	public int flagCount2 = 0;

	public short bonusTimers[]=new short[20];
	public ChatScreen messageBox;
	public BattleScene battle;
	public int actorCount=0;

	private boolean redrawNeeded;
	private ColoredText infoText;
	private ColoredText itemTooltip;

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

	private TimeInfo clock = new TimeInfo();
	private boolean isBusy = false;

    private void drawPage(Graphics graphics,int selectedIndex){

		graphics.setColor(0x0fffff);

		graphics.drawString(player.name, 90, 62-GameUtil.fontHeight(), 20);
		drawPortrait(graphics, 12, 48);
		if(selectedIndex==0){
			drawItemInfoPanel(graphics);

			// A stance of 0 means no rank. rankNames is indexed from stance 1.
			if (player.stance > 0)
				graphics.drawString(GameStrings.rankNames[player.stance - 1], 90, 81-GameUtil.fontHeight(),20);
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
			drawSignedNumber(graphics,1,2,100,70,player.elementPair[0]);
			drawSignedNumber(graphics,1,2,154,70,player.elementPair[1]);
			drawSignedNumber(graphics, 1, 2, 80, 98, player.getBaseHit());
			drawSignedNumber(graphics, 1, 2, 80, 122, player.getBaseDodge());

			drawSignedNumber(graphics,1, 2, 80, 146, player.getBaseCrit());
			drawSignedNumber(graphics, 1, 2, 80, 170, player.getBaseSpeed());
			drawSignedNumber(graphics,1, 2, 80, 194, player.getBaseSpirit());
			drawSignedNumber(graphics,1,2,80,218,player.getBaseLuck());
			drawSignedNumber(graphics, 1, 2, 190, 194, player.getStrengthBonus());
			drawSignedNumber(graphics, 1, 2, 190, 218, player.getAgilityBonus());

		}
		if(selectedIndex==2){
			if (player.stance > 0)
				graphics.drawString(GameStrings.rankNames[player.stance - 1], 90, 81-GameUtil.fontHeight(),20);
			drawSignedNumber(graphics,1,0, 88, 98, player.skills[3].effectLevel);
            drawSignedNumber(graphics,1,0,88,122,player.skills[0].effectLevel);
            drawSignedNumber(graphics,1, 0, 88, 146,player.skills[2].effectLevel);
            drawSignedNumber(graphics,1,0, 88, 170,player.skills[4].effectLevel);
            drawSignedNumber(graphics, 1,0,88, 194,player.skills[1].effectLevel);
			drawSignedNumber(graphics,1,0, 88, 218,player.skills[5].effectLevel);
            drawSignedNumber(graphics, 1,0, 196, 122,player.skills[7].effectLevel);
            drawSignedNumber(graphics, 1,0, 196, 98,player.skills[6].effectLevel);
            drawSignedNumber(graphics,1, 0, 196, 146,player.skills[8].effectLevel);
            drawSignedNumber(graphics,1, 0, 196, 170,player.skills[9].effectLevel);
            drawSignedNumber(graphics, 1,0,196, 194,player.skills[10].effectLevel);
		}

		if(selectedIndex==3){
			if (player.stance > 0)
				graphics.drawString(GameStrings.rankNames[player.stance - 1], 90, 81-GameUtil.fontHeight(),20);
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
			if (player.stance > 0)
             graphics.drawString(GameStrings.rankNames[player.stance - 1], 90, 81-GameUtil.fontHeight(),20);
		}
		if(selectedIndex==5){
			if (player.stance > 0)
				graphics.drawString(GameStrings.rankNames[player.stance - 1],90, 81-GameUtil.fontHeight(),20);
			if (player.status > 0)
		         graphics.drawString(GameStrings.sectNames[player.status - 1], 64, 108-GameUtil.fontHeight(),20);
	        drawSignedNumber(graphics,1, 0, 80, 122, player.mapId);
	        if (player.questId > 0) {
	            String nickname;
	            if ((nickname = player.getNickname()) != null) {
	                graphics.drawString(nickname, 64, 156-GameUtil.fontHeight(),20);
	            }
	            drawSignedNumber(graphics,1, 0, 80, 170, player.combo);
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
		int a=selectedIndex%10*18;
		// Six columns by three rows on a 33-pixel pitch. Only slots with a positive value get an
		// icon and number.
		for (int i = 0; i < 18; i++) {
		 x = 26 + col * 33;
		 y = 73 + row*33;
			if(flagValues[i + a] > 0){
				GameUtil.drawClippedRegion(graphics, backgroundImages[0], 0, 0, iconSize, iconSize, x, y);
				drawSignedNumber(graphics,5,2, x+11, y+5,  i + a+1);
			}

			col++;
			if (col == 6) {
				row++;
				col = 0;
			}
		}

		 int frame = controller.frameCounter;

		// selectedIndex of 10 or more means slot selection is active, with counterB as the slot on
		// the page. The cursor frame alternates with frameCounter parity.
		if(selectedIndex>=10){
			GameUtil.drawClippedRegion(graphics, background2, 0, 24+28*(frame%2), 28, 28,
					23+counterB%6*33, 70+counterB/6*33);
			int index=selectedIndex%10*18+counterB;
			short itemId = flagValues[index];
			// The tooltip is rewrapped only when redrawNeeded is set. Otherwise the cached wrap is
			// reused, and it is null for an empty slot.
			if(redrawNeeded){
				if(itemId>0){
				itemTooltip = ColoredText.wrap(getText(itemId), 230);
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
				drawCursor(graphics,30, y + 2 + (counterC - scrollOffset) * (GameUtil.fontHeight() + 2));
		// Lists hotkey slots from scrollOffset up to 9 and stops before a row would pass y 180.
		// The slot equal to the current stance is drawn in cyan, and 0 shows dashes.
		for(int i=scrollOffset;i<10;i++){
			if(y+GameUtil.fontHeight()>180){
				break;
			}
			if(player.stance>0&&player.hotkeys[i]==player.stance){
			graphics.setColor(0x00ffff);
			}
			else{
	         graphics.setColor(0xffffff);
			}
		 if(player.hotkeys[i]==0){
			 graphics.drawString("------",50,y,20);
		      }
		 else{
			 graphics.drawString(GameStrings.rankNames[player.hotkeys[i]-1],50,y,20);
		        }

		 y+=GameUtil.fontHeight()+2;

		 }
		}
		else if(menuState==2){

			 drawMenuDialog(graphics,counterC);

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
            GameUtil.drawClippedRegion(graphics, background2,33,0,20,11,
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
			 infoText = ColoredText.wrap(getText(skillTable[index][5]), 220);
	        GameUtil.drawSegments(graphics, infoText, 10, 52, 220,0x00ffffff);

			  infoText  = ColoredText.wrap(getText(skillTable[index][6]), 220);
		        GameUtil.drawSegments(graphics, infoText , 10, 100, 220,0x00ffffff );

		        infoText = ColoredText.wrap(getText(skillTable[index][7]), 220);
		        GameUtil.drawSegments(graphics, infoText, 10, 150, 220,0x00ffffff);

		}
		else if(menuState==2){
            panelAnim.setCurrent(31);
            panelAnim.draw(graphics,120,120,0);
			graphics.setColor(0x00ffffff);
			graphics.drawString(getText(skillTable[index][1]), 120, 6, 17);
			infoText  = ColoredText.wrap(getText(skillTable[index][3]), 220);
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
		 drawSignedNumber(graphics,2, 1, 140, y+14*i, player.getSkillLevelOf(id));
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

				 if (player.stance > 0)
					 graphics.drawString(GameStrings.rankNames[player.stance - 1], 80, 44-GameUtil.fontHeight(),20);
					GameUtil.drawClippedRegion(graphics, background2,33,0,20,11,
							5+120*selectedIndex,190);

					drawEquipList(graphics);
		}
		 else if(menuState==1){
	            panelAnim.setCurrent(27);
	            panelAnim.draw(graphics,120,120,0);
				graphics.setColor(0x00ffffff);
				graphics.drawString(player.name, 80,24-GameUtil.fontHeight(), 20);
				drawPortrait(graphics, 12, 12);

				 if (player.stance > 0)
					 graphics.drawString(GameStrings.rankNames[player.stance - 1], 80, 44-GameUtil.fontHeight(),20);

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

				 if (player.stance > 0)
					 graphics.drawString(GameStrings.rankNames[player.stance - 1], 80,  44-GameUtil.fontHeight(),20);
					drawEquipList(graphics);

					graphics.setColor(0x00ffffff);
			graphics.drawString("请选择要装备的武功", 120, 190, 17);



			drawFrame(graphics,30, 60, 210, (GameUtil.fontHeight()+2)*3+10);

			int y=65;
			// Popup of three rows starting at firstVisibleWeapon. An id of 0 is shown as dashes.
			// The cursor row is counterB minus firstVisibleWeapon.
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

			  drawCursor(graphics,34, 65 +(counterB - firstVisibleWeapon)*(GameUtil.fontHeight()+2));

		}

	}

	/**
	 * Checks run in priority order: input lock, then a pending delay, then the busy item list, and
	 * only then the per-mode handler. Each earlier one returns, so a later handler never sees the
	 * same tick.
	 */
	public final void update() {

        if (isInputLocked()) {
            return;
        }

        if (delayTicks > 0) {
            handleInput2();
            return;
        }

        if (isBusy) {
            updateItemList();
            return;
        }

        switch (mode) {
            case 1: {
                handleStateInput2();
                break;
            }
            case 2:{
                processStateInput();
                break;
                }
            case 3: {
            	// Mode 3 dispatches on menuState2. Values without a case (0, 3 and others) do
            	// nothing this tick.
            	switch(menuState2){
            	case 1:{
            		 handleMenuOne();
            	break;}          
            	case 2:
                	handleMenuInput3();
                	break;
            	case 4:
                	handleMenuFour();
                	break;
            	case 5:
                	handleMenuFive();
                	break;
            	case 6:
                	handleMenuSix();
                	break;
            	case 7:
                	messageBox.handleScreenKey();
                	break;
            	case 8:
                	handleMenuEight();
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
            	 processMenuInput();
                break;
            case 7:
                moveWorldmapSelection();
                break;
            case 8:
            	  handleStateInput3();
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

				if(hasFlag(4096)){
					if(selectedIndex>0)selectedIndex--; 
				}
				else if(hasFlag(32768)){
					if(selectedIndex<2)selectedIndex++;
				}


				else if(hasFlag(131072)||hasFlag(65536)){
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

				else if(hasFlag(262144)){
					restoreSceneState();
				}
		}
		else if(menuState==1){

			if(hasFlag(4096)){
				if(selectedIndex>0)selectedIndex--;
			}
			else if(hasFlag(32768)){
				if(selectedIndex==0)selectedIndex++;
			}


			else if(hasFlag(131072)||hasFlag(65536)){
				// Two-entry confirmation: entry 0 carries out the action and entry 1 returns to
				// the scene.
				if(selectedIndex==0)	controller.resetToMenu();
				else{
				restoreSceneState();
				}
			}

		}
		else if(menuState==2){

			if(hasFlag(4096)){
				if(selectedIndex>0)selectedIndex--;
			}
			else if(hasFlag(32768)){
				if(selectedIndex==0)selectedIndex++;
			}


			else if(hasFlag(131072)||hasFlag(65536)){
				if(selectedIndex==0)	controller.stop();
				else{
				restoreSceneState();
				}
			}

		}

	}


	private void handleStateInput2() {

		switch (menuState2) {
			case 1:
				// The wild encounter check runs only while animFrame is 0.
				if (animFrame == 0) {

					checkWildEncounter();
				}
				break;
			case 2:
				// Either key clears the overlay and leaves the screen, returning before navigation
				// can also run on the same tick.
				if (hasFlag(262144)) {
					overlayImage = null;

					changeScreen(0, 1, 0);
					return;
				}

				if (hasFlag(1024)) {
					overlayImage = null;

					changeScreen(0, 1, 0);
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
        // Only the first flagCount2 entries of blockIds count. Ids 5 through 9 mark the status.
        for (int i = 0; i < flagCount2; i++) {
            if (blockIds[i] == 5 || blockIds[i] == 6 || blockIds[i] == 7
                    || blockIds[i] == 8 || blockIds[i] == 9) {
                return true;
            }
        }
        return false;
    }
    /**
     * One roll per distinct step count: a call where cursorColumn already equals animCounter
     * returns false without rolling, so repeated calls on the same count cannot stack chances. A
     * hit resets both counters to 0.
     */
    private boolean checkRandomEvent() {

        // While any status from hasNegativeStatus is present, rolls begin only at a count of 60,
        // with a chance of 10 plus one percent per step past 60. For example, count 75 gives 25%.
        if (hasNegativeStatus()) {
            if (cursorColumn == animCounter) {
                return false;
            }
            cursorColumn = animCounter;

            if (animCounter < 60) {
                return false;
            }
            if (GameUtil.randomInt(100) < (10 + (animCounter - 60))) {
                animCounter = 0;
                cursorColumn = 0;
                return true;
            }
            return false;
        }

        // With cursor 0, rolls begin at a count of 20, and the chance in percent equals the count.
        // For example, count 35 gives 35%. A hit still resets the counters when regionParams[0] is
        // not positive, but then no encounter is reported.
        if (player.cursor == 0) {
            if (cursorColumn == animCounter) {
                return false;
            }
            cursorColumn = animCounter;

            if (animCounter < 20) {
                return false;
            }

            if (GameUtil.randomInt(100) < animCounter) {
                animCounter = 0;
                cursorColumn = 0;

                if (map.regionParams[0] > 0) {
                    return true;
                }
            }

        } else if (player.cursor == 1) {
            if ((System.currentTimeMillis() - player.lastSaveTime) > 30 * 60 * 1000) {
                player.cursor = 0;
                messageBox.addSystemMessage("隐秘之烟的效果消失了");
            } else {
                if ((System.currentTimeMillis() - player.lastTickTime) > 300 * 1000) {
                    int leftMin = (int) ((30 * 60 * 1000 - (System
                            .currentTimeMillis() - player.lastSaveTime)) / (60 * 1000));
                    messageBox.addSystemMessage("隐秘之烟的效果还有" + leftMin
                            + "分钟");
                    player.lastTickTime = System.currentTimeMillis();
                }
            }
        } else if (player.cursor == 2) {
            if ((System.currentTimeMillis() - player.lastSaveTime) > 30 * 60 * 1000) {
                player.cursor = 0;
                messageBox.addSystemMessage("招摇战鼓的效果消失了");
            } else {
                if ((System.currentTimeMillis() - player.lastTickTime) > 300 * 1000) {
                    int leftMin = (int) ((30 * 60 * 1000 - (System
                            .currentTimeMillis() - player.lastSaveTime)) / (60 * 1000));
                    messageBox.addSystemMessage("招摇战鼓的效果还有" + leftMin
                            + "分钟");
                    player.lastTickTime = System.currentTimeMillis();
                }
                // With cursor 2, any nonzero count forces an encounter at once (region
                // permitting), instead of a random roll.
                if (animCounter > 0) {
                    animCounter = 0;
                    cursorColumn = animCounter;

                    if (map.regionParams[0] > 0) {
                        return true;
                    }
                }
        }
        }
        return false;
    }

    /**
     * Returns the first row whose column 0 equals player.attack and whose inclusive box holds the
     * position: defense in [col 1, col 3] and speed in [col 2, col 4]. Returns -1 when no row
     * matches, so table order decides overlaps.
     */
    private int findEventIndex() {

		System.out.println(new StringBuffer(
                "CheckEvent:").append(player.attack).append(" ").append(
                player.defense).append(" ").append(player.speed)
                .toString());
		for (int i = 0; i < eventTable.length; i++) {
			if (player.attack == eventTable[i][0]
					&& player.defense >= eventTable[i][1]
					&& player.speed >= eventTable[i][2]
					&& player.defense <= eventTable[i][3]
					&& player.speed <= eventTable[i][4]) {
				return i;
			}
		}
		return -1;
	}

    /**
     * player.defense serves as the column and player.speed as the row. Facing (luck 2/4/6/8) is
     * set before the walk test, so a blocked move still turns the player. The direction then goes
     * to sendGameEvent. Only successful steps bump scrollTop.
     */
    private void moveLeft() {

        player.luck = 4;
        if (player.defense > 0 && map.isWalkable(player.defense - 1, player.speed)) {
            player.applyStatusEffect(4);
            scrollTop++;

        } else {
            sendGameEvent(4);
        }

    }

    private void moveRight() {

        player.luck= 6;
        if (player.defense < (map.mapWidth-1)
                && map.isWalkable(player.defense + 1, player.speed)) {
            player.applyStatusEffect(6);
            scrollTop++;
        } else {
            sendGameEvent(6);
        }

    }

    private void moveUp() {

        player.luck = 2;
		System.out.println(new StringBuffer("moveUp:").append(player.speed).toString());

        if (player.speed > 0 && map.isWalkable(player.defense, player.speed - 1)) {
            player.applyStatusEffect(2);

            scrollTop++;
        } else {
            sendGameEvent(2);
        }

    }
	private void moveDown() {

        player.luck = 8;
        if (player.speed < (map.mapHeight-1)
                && map.isWalkable(player.defense, player.speed + 1)) {
            player.applyStatusEffect(8);
            scrollTop++;

        } else {
            sendGameEvent(8);
        }

    }

    /**
     * Looks at the tile next to the player in the current facing (2 up, 4 left, 6 right, 8 down).
     * Any other facing checks the player's own tile.
     */
    private void interactNpc() {

        int col = player.defense;
        int row = player.speed;

        if (player.luck == 2) {
        	--row;
        } else if (player.luck == 4) {
            --col;
        } else if (player.luck == 6) {
            ++col;
        } else if (player.luck == 8) {
            ++row;
        }
        Building npc;
        if ((npc = findNpc(col, row)) != null) {
            System.out.println(new StringBuffer("donpc:").append(npc.id).toString());

            // Kind 1 hands the player's position and facing to the controller, then resets the
            // timer and runs the menu event. Such an npc is never turned.
            if (npc.kind == 1) {

                controller.startEvent(player.attack, player.defense,
                        player.speed, player.luck, null, 0);


                player.resetTimer();
                runMenuEvent();
                return;
            }

            // The npc turns to face the player only when its event started and its mode is not 1.
            if (startNumberedEvent(npc.scriptId) && npc.mode != 1) {
                npc.facing = GameUtil.mapDirection(player.luck);
            }
        }

    }
}
