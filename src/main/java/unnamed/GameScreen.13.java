package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Main game screen: loads the city, wugong, master, enemy and event tables, reads and writes
// script variables, expands text tokens and manages the menu, item and flag lists.
public final class GameScreen {

    private Animation headSprite;
    private Animation extraSprite;
    private Animation itemMenu;
    private Animation goldPanel;
    private Animation menuAnimation;
    public  byte[][] tileData;
    /**
     * This holds (skill id, max level) pairs from loadShifuData, and is also scratch space for
     * item batches.
     */
    public	short   itemIds[] = new short[40];
    private byte    itemCount;
    /**
     * This holds the skill types listed by initMenu.
     */
    public int  itemCounts[] = new int[40];
    private byte    menuIndexCount;
    public Image    background2;
    private Image[] backgroundImages = new Image[5];
    
    private int             cursorY;
    public MainCanvas        controller;
    public MapScene         map;
    public  Player       player;
    public  byte         level;
    public  byte         rowIndex;
    public  byte         colIndex;
    public  TextTable        world;
    private ItemTable     dialog;
    public  ItemImageCache imageLoader;
    private EventScript    activeMenu;
    private int             activeGroup;
    private int             currentPlace;
    private int             animFrame;
    private byte[][]        cityMap = new byte[5][7];
    public  short[][]       enemies;    // enemy rows, indexed from 1
    private short           enemyCount;
    private short[][]       eventTable;
    private byte[][]        cityMap2;
    private int            selectedIndex;
    private int             counterB;
    private int             counterC;
    private int             counterD;
    private int             buttonIndex;
    private int             counterF;
    private byte            scrollOffset;
    private int             menuState      =  0;
    public  int         gold2;
    public  int count2;
    private byte            action;
    private String          bgName;
    private short[]         flagValues;
    public  short[][] signTable;
    /**
     * The state ids counted by bufferCount are kept without duplicates.
     */
    public  short[] itemIds2 = new short[100];
    public  int             bufferCount = 0;
    public  short[] blockIds = new short[100];
    public  int             flagCount2  = 0;
    public  short[] monsterIds = new short[100];
    private int             monsterCount = 0;
    public  short[] flagIds = new short[100];
    private int             flagCount = 0;
    /**
     * These are script variables 21 to 40.
     */
    public  short[] bonusTimers = new short[20];
    private FarmScreen    composer;
    public  Economy   bangpaiData = null;
    private int[]           counts = new int[3];
    private int[]           damageValues = new int[20];   // script variables addressed by negative indices
    public  short[][] skillTable;   // wugong table, 19 values per row
    private boolean         redrawNeeded;
    private boolean         isBusy = false;
    private byte            loadStep;
    
    
    private boolean loadCityData(String result) {
        InputStream stream = null;
        byte[] readBuffer = new byte[1000];
        try {
            stream = this.getClass().getResourceAsStream(result);
        } catch (Exception e) {
            System.out.println("Open city data error!");
            return false;
        }
    
        try {
            // record count, high byte first
            int dataSize = stream.read() * 256 + stream.read();

            this.cityMap2 = null;
            this.cityMap2 = new byte[dataSize][8];
        
            // The buffer holds 1000 bytes, so the file can hold at most 125 records of 8 bytes.
            stream.read(readBuffer, 0, dataSize * 8);

            for (int i = 0; i < dataSize; i++) {
                for (int j = 0; j < 8; j++) {
                    this.cityMap2[i][j] = readBuffer[i * 8 + j];
                }
            }
        } catch (IOException e) {
        }
    
        try {
            stream.close();
        } catch (IOException e) {
        }
        return true;
    }
     private boolean loadWugongData(String fileName) {
        InputStream fis = null;
        
        try {
            fis = this.getClass().getResourceAsStream(fileName);
        } catch (Exception e) {
            System.out.println("Open wugong data error!");
        }
        
        try {
            int recordCount = fis.read() * 256 + fis.read();
            this.skillTable = null;
            byte[] m_wg=new byte[19*recordCount];
            this.skillTable = new short[recordCount][19];
            
            fis.read(m_wg, 0, recordCount * 19); 
            
            // each record is 19 bytes; some fields are stored unsigned
            for(int i = 0; i < recordCount; i++) {
            	// Record i starts at byte i * 19, so record 2 begins at offset 38.
            	int offset=i*19;
                this.skillTable[i][0] = m_wg[0+offset];
                this.skillTable[i][1] = m_wg[1+offset];
                this.skillTable[i][2] = m_wg[2+offset];
                // Fields 2, 3, 16 and 17 are unsigned bytes. Adding 256 maps a read of -56 back to
                // 200. The other fields stay signed.
                if (this.skillTable[i][2] < 0)
                    this.skillTable[i][2] += 256;
                this.skillTable[i][3] = m_wg[3+offset];
                if (this.skillTable[i][3] < 0)
                    this.skillTable[i][3] += 256;
                // Field 4 is a little-endian two-byte value at bytes 4 and 5. Byte 5 is used up by
                // it, so column 5 is always 0.
                this.skillTable[i][4] = GameUtil.readShortLittle(m_wg, offset + 4);
                this.skillTable[i][5] = 0;
                this.skillTable[i][6] = m_wg[6+offset];
                this.skillTable[i][7] = m_wg[7+offset];
                this.skillTable[i][8] = m_wg[8+offset];
                this.skillTable[i][9] = m_wg[9+offset];
                this.skillTable[i][10] = m_wg[10+offset];
                this.skillTable[i][11] = m_wg[11+offset];
                this.skillTable[i][12] = m_wg[12+offset];
                this.skillTable[i][13] = m_wg[13+offset];
                this.skillTable[i][14] = m_wg[14+offset];
                this.skillTable[i][15] = m_wg[15+offset];
                this.skillTable[i][16] = m_wg[16+offset];
                if (this.skillTable[i][16] < 0)
                    this.skillTable[i][16] += 256;
                this.skillTable[i][17] = m_wg[17+offset];
                if (this.skillTable[i][17] < 0)
                    this.skillTable[i][17] += 256;
                this.skillTable[i][18] = m_wg[18+offset];
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        
        return true;
    }
     	
    // Appends the skills taught by the given master to itemIds as (skill, max level) pairs.
    private boolean loadShifuData(int shifu_id) {
        InputStream fis = null;
       
        byte[] tab=new byte[40];
        
        try {
            fis = this.getClass().getResourceAsStream("/res/dat/master.dat");
        } catch(Exception e) {
            System.out.println("Open WgShifu data error!");
        }
        
        if (fis == null) {
            return false;
        }
        try {
            // skip the header and the preceding 40-byte records
            fis.skip(2 + 40 * (shifu_id - 1));
            
            fis.read(tab, 0, 40);
           
            // Each record holds 20 (skill id, max level) pairs. Pairs with a skill id of zero or
            // less are left out, so the kept pairs are packed together.
            for (int i = 0; i < 20; i++) {
                if (tab[i * 2] > 0) {
                    this.itemIds[itemCount * 2] = tab[i * 2];
                    this.itemIds[itemCount * 2 + 1] = tab[i * 2 + 1];
                    // itemCount is never reset here, so repeated calls append. itemIds holds 40
                    // shorts, which is 20 pairs across all calls.
                    itemCount++;
                }
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        return true;
    }

    private boolean loadEnemyData(String HunLianPath) {
        InputStream fis = null;
        
        try {
            fis = this.getClass().getResourceAsStream(HunLianPath);
        } catch(Exception e) {
            System.out.println("Open Enemy data error!");
        }
        
        try {
        	
            int dataSize = fis.read();
            int dataSize2 = fis.read();
            if(dataSize<0){
            	dataSize+=256;
            }
            if(dataSize2<0){
            	dataSize2+=256;
            }
            dataSize = dataSize*256+dataSize2;
            byte m_enemy[] =new byte[25 * dataSize];
            this.enemyCount = (short)dataSize;
            this.enemies = null;
            // Row 0 is left unused so enemy ids can index the table directly, which is why there
            // are dataSize + 1 rows.
            this.enemies = new short[dataSize+1][17];
        
            fis.read(m_enemy, 0, dataSize * 25);
        
            // each record is 25 bytes, mixing byte and two-byte fields
            for(int i = 1; i < 1 + dataSize; i++) {
            	int offset=(i-1)*25;
                this.enemies[i][0] = GameUtil.readShortLittle(m_enemy, offset + 0);
                this.enemies[i][1] = GameUtil.readShortLittle(m_enemy, offset + 2);
                this.enemies[i][2] = m_enemy[offset + 4];
                this.enemies[i][3] = m_enemy[offset + 5];
                this.enemies[i][4] = GameUtil.readShortLittle(m_enemy, offset + 6);
                this.enemies[i][5] = m_enemy[offset + 8];
                this.enemies[i][6] = GameUtil.readShortLittle(m_enemy, offset + 9);
                this.enemies[i][7] = m_enemy[offset + 11];
                this.enemies[i][8] = GameUtil.readShortLittle(m_enemy, offset + 12);
                this.enemies[i][9] = GameUtil.readShortLittle(m_enemy, offset + 14);
                this.enemies[i][10] = GameUtil.readShortLittle(m_enemy, offset + 16);
                this.enemies[i][11] = m_enemy[offset + 18];
                this.enemies[i][12] = m_enemy[offset + 19];
                this.enemies[i][13] = m_enemy[offset + 20];
                this.enemies[i][14] = GameUtil.readShortLittle(m_enemy, offset + 21);
                this.enemies[i][15] = m_enemy[offset + 23];
                this.enemies[i][16] = m_enemy[offset + 24];
            }
            fis.close();
        } catch (IOException e) {
            return true;
        }
        return true;
    }
   
    
    // Picks an enemy within five levels of the player, else the first one available.
    private int findTargetEnemy() {
        int readInt=0;
        System.out.println("getBiaoEnemy:"+this.enemyCount+","+this.player.level);
        for (int i = 1; i <= this.enemyCount; i++) {
            // Only rows with a positive column 0 are candidates.
            if (this.enemies[i][0] > 0) {
                // Column 15 must differ from the player's level by -4 to 4, so a level 10 player
                // accepts values 6 through 14.
                if (this.enemies[i][15] - this.player.level > -5
                    && this.enemies[i][15] - this.player.level < 5) {
                    readInt = i;
                    return readInt;
                }
            }
        }
        for (int i = 1; i <= this.enemyCount; i++) {
            if (this.enemies[i][0] > 0) {
                readInt = i;
                return readInt;
            }
        }
        System.out.println("getBiaoEnemy:can't find enemy!!!!!");
        // The fallback of 1 is returned even when row 1 itself has no positive column 0.
        return 1;
    }
    
    private boolean loadFwEvents(String fileName) {
        InputStream fis = null;
        byte readBuffer[] = new byte[1000];
        
        try {
            fis = this.getClass().getResourceAsStream(fileName);
        } catch (Exception e) {
        }
        if (fis == null) {
            System.out.println("Loadfwevt "+ fileName + " no found");
            return false;
        }
        
        try {
            int president = fis.read() * 256 + fis.read();
            this.eventTable = null;
            this.eventTable = new short[president][7];
           
            // The 1000-byte buffer limits the table to 142 records of 7 bytes.
            fis.read(readBuffer, 0, president * 7);
            
            int counter = 0;
            for (int i = 0; i < president; i++){
                this.eventTable[i][0] = (short)readBuffer[counter + 0];
                this.eventTable[i][1] = (short)readBuffer[counter + 1];
                this.eventTable[i][2] = (short)readBuffer[counter + 2];
                this.eventTable[i][3] = (short)readBuffer[counter + 3];
                this.eventTable[i][4] = (short)readBuffer[counter + 4];
                // Column 5 is a little-endian short read from bytes 5 and 6. Column 6 is never
                // filled and stays 0.
                this.eventTable[i][5] = GameUtil.readShortLittle(readBuffer,
                        counter + 5);
                counter = counter + 7;
            }
            
            fis.close();
        } catch (IOException e) {
            return true;
        }
        
        return true;
    }

    public final boolean isAtPosition(int attack, int defense, int speed) {
        if (this.player.attack == attack && this.player.defense == defense
            && this.player.speed == speed) {
            return true;
        }
        return false;
    }

    public final boolean isAtArea(int areaId) {
        if (this.activeGroup == areaId) {
            return true;
        }
        return false;
    }

    public final boolean isAtPlace(int placeId) {
        System.out.println("AtPlace:"+placeId+" m_place:"+this.currentPlace);
        if (this.currentPlace == placeId) {
            return true;
        }
        return false;
    }

    // Reads a script variable; negative indices address the local variable array.
    public final int getValue(int index) {
        int value = 0;
        // Index -n reads damageValues[n], so -1 to -19 fit the 20-entry array.
        if (index < 0) {
            value = this.damageValues[-index];
        } else if (index == 1) {
            value = this.player.money;
        } else if (index == 2) {
            value = this.player.attack;
        } else if (index == 3) {
            value = this.activeGroup;
        } else if (index == 4) {
            value = this.player.fame;
        } else if (index == 5) {
                value = this.player.karma;
        } else if (index == 6) {
                value = this.player.bonusHp;
        } else if (index == 7) {
                value = this.player.reputation;
        } else if (index == 8) {
                value = this.player.expPoints;
        } else if (index == 9) {
                value = this.player.honor;
        } else if (index == 10) {
                value = this.player.bagCapacity;
        } else if (index == 11) {
                value = this.player.level;
        } else if (index == 12) {
                value = this.player.currentHp;
        } else if (index == 13) {
                value = this.player.maxHp;
        } else if (index == 14) {
                value = this.player.currentInner;
        } else if (index == 15) {
                value = this.player.knownSpellCount;
        } else if (index == 16) {
            // Index 16 reads as 0 for male and 1 for female.
            if (!this.player.female) {
                value = 0;
            } else {
                value = 1;
            }
        } else if (index == 17) {
                value = this.player.status;
        } else if (index == 18) {
                value = this.player.mapId;
        } else if (index == 20) {
            value = this.player.combo;
        } else if (index >= 21 && index <= 40) {
            value = this.bonusTimers[index - 21];
        }         else if (index == 42) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.level;
            }
        } else if (index >= 43 && index < 48) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.stats[index - 43];
            }
        } else if (index == 49) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.funds;
            }
        } else if (index == 50) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.members;
            }
        } else if (index == 51) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.id;
            }
        } else if (index == 52) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.rank;
            }
        } else if (index == 53) {
            if (this.bangpaiData != null) {
                value = this.bangpaiData.score;
            }
        }
        return value;
    }

    // Writes a script variable and reports changed attributes to the controller.
    public final void setValue(int index, int value) {
        System.out.println("SetV:"+index+","+value);
        // Negative indices go straight to the local array and notify nothing.
        if (index < 0) {
            this.damageValues[-index] = value;
            return;
        } else if (index == 4) {
            this.player.fame = value;
            this.controller.sendAttribute2(15, this.player.fame);
        } else if (index == 5) {
                this.player.karma = value;
                this.controller.sendAttribute2(16, this.player.karma);
        } else if (index == 6) {
                this.player.setStat(13, value);
        } else if (index == 7) {
                // Reputation is clamped so it never drops below 0.
                if (value <0){
                        value=0;
                    }
                this.player.reputation = value;
                this.controller.sendAttribute2(14, this.player.reputation);
        } else if (index == 8) {
                // Setting experience may change the total, so both values are sent.
                this.player.setExpPoints(value);
                this.controller.sendAttribute2(1, this.player.expPoints);
                this.controller.sendAttribute2(2, this.player.totalExp);
        } else if (index == 9) {
                this.player.honor = value;
            this.controller.sendAttribute2(17, this.player.honor);
        } else if (index == 10) {
                this.player.bagCapacity = value;
        } else if (index == 12) {
                this.player.currentHp = value;
        } else if (index == 13) {
                this.player.maxHp = value;
        } else if (index == 14) {
                this.player.currentInner = value;
        } else if (index == 16) {
            if (value == 0){
                this.player.female = false;
            }else{
                this.player.female = true;
        }
        } else if (index == 17) {
            // Status is stored as a byte, so values outside -128 to 127 wrap.
            this.player.status = (byte) value;
            this.controller.sendAttribute2(4, this.player.status);
        } else if (index == 18) {
            this.player.mapId = value;
            this.controller.sendAttribute2(5, this.player.mapId);
        } else if (index == 20) {
            this.player.combo = (short)value;
        } else if (index > 20 && index < 41) {
            // The value is cut to a short before the negative check, so a large value can wrap and
            // then be clamped; for example 40000 becomes -25536 as a short and is then stored as
            // 0.
            this.bonusTimers[index - 21] = (short) value;
            if(this.bonusTimers[index-21]<0){
            	this.bonusTimers[index-21]=0;
            }
        } else {
            System.out.println("SetV : Variale "+index+" No Found !");
        }
    }

    private boolean canAfford(int nType, int nNumber) {
        int value = 0;
        int tempInt = 0;
        
        if (nType == 1) {
            value = this.player.getSkillExpRemaining(nNumber);
        } else {
            value = this.player.getSkillExpNeeded(nNumber);
        }
        // The money cost is value * 2 / base dodge. For example, 300 with a dodge of 20 costs 30.
        // A base dodge of 0 would throw ArithmeticException. Nothing is deducted here.
        tempInt = value * 2 / this.player.getBaseDodge();
        if (this.player.money < tempInt) {
            return false;
        }
        if (nType == 1) {
            if (this.player.expPoints < value) {
                return false;
            }
        }
        
        // When action is 2, honor must also cover the full value.
        if (this.action == 2) {
            if (this.player.honor < value) {
                return false;
            }
        }
        return true;
    }

    // Checks the up to five (attribute, minimum) requirements of the skill at the given slot
    // and that the player has not passed the level the master teaches.
    private boolean meetsConditions(int index) {
        // Skill ids are 1-based, so the table row is the id minus 1.
        short[] conditions = this.skillTable[this.itemIds[2 * index] - 1];
        for (int i = 0; i < 5; i++) {
            // Columns 6 to 15 hold five (attribute, minimum) pairs, and an attribute of 0 means
            // the pair is unused. Codes below 100 are skill ids and 101 to 110 are base stats. Any
            // other code leaves the value at 0, so it passes only when the minimum is 0 or less.
            if (conditions[6 + i * 2] != 0) {
                int tempInt = 0;
                if (conditions[6 + i * 2] < 100) {
                    tempInt = this.player.getSkillLevelOf(conditions[6 + i * 2]);
                } else if (conditions[6 + i * 2] == 101) {
                    tempInt = this.player.getBaseHit();
                } else if (conditions[6 + i * 2] == 102) {
                    tempInt = this.player.getBaseDodge();
                } else if (conditions[6 + i * 2] == 103) {
                    tempInt = this.player.getBaseCrit();
                } else if (conditions[6 + i * 2] == 104) {
                    tempInt = this.player.getBaseSpeed();
                } else if (conditions[6 + i * 2] == 105) {
                    tempInt = this.player.getBaseSpirit();
                } else if (conditions[6 + i * 2] == 106) {
                    tempInt = this.player.getBaseLuck();
                } else if (conditions[6 + i * 2] == 107) {
                    tempInt = this.player.fame;
                } else if (conditions[6 + i * 2] == 108) {
                    tempInt = this.player.karma;
                } else if (conditions[6 + i * 2] == 109) {
                    tempInt = this.player.bonusHp;
                } else if (conditions[6 + i * 2] == 110) {
                    tempInt = this.player.reputation;
                }
                
                if (tempInt < conditions[6 + i * 2 + 1]) {
                    return false;
                }
            }
        }
        
        // A skill level equal to the master's maximum still passes. Only a level above it fails.
        if (this.player.getSkillLevelOf(this.itemIds[2 * index]) > this.itemIds[2 * index + 1]) {
            return false;
        }
        return true;
    }

    public final String getText(int id) {
        // Id 0 means no text and skips the table lookup.
        if (id == 0) {
            return "";
        }
        return this.replaceTokens(this.world.getText(id));
    }

    // Returns the nNumber-th '|'-separated field (1-based), or null if there are fewer fields.
    public final String splitField(String dataStr, int nNumber) {
        // For "a|b|c", field 2 is "b", field 3 is "c" and field 4 is null. An nNumber of 0 or less
        // returns the whole string, and "a||c" gives "" for field 2.
        int startIndex = 0;
        int endIndex = -1;
        int iSection = 0;
        
        while (iSection < nNumber) {
            startIndex = endIndex + 1;
            endIndex = dataStr.indexOf('|', startIndex);
            iSection++;
            if (endIndex == -1) {
                break;
            }
        }
        if (endIndex == -1) {
            if (iSection < nNumber) {
                return null;
            } else {
                return dataStr.substring(startIndex);
            }
        } else {
            return dataStr.substring(startIndex, endIndex);
        }
    }
    
    // Returns the text up to the first '|'.
    public final String getShortText(int id) {
        int endIndex;
        String chText = this.world.getText(id);
        endIndex = chText.indexOf("|", 0);
        if (endIndex >= 0) {
            chText = chText.substring(0, endIndex);
        } else {
            
            // Text without a '|' is returned whole.
            return chText;
        }
        return chText;
    }

    public final ItemRecord getItemInfo(int index) {
        ItemRecord item;
        item = this.dialog.getRecord(index);
        return item;
    }

    public final void addItems(short[] IDs, int count2) {
        
        this.dialog.loadRecords(IDs, count2);
        
        ItemRecord dr;
        for (int i = 0; i < count2; i++) {
            dr = this.getItemInfo(IDs[i]);
            // The returned text is unused. The lookup runs for each record's price text id right
            // after the records are loaded.
            this.getText(dr.price);
        }
    }
    
    public final Image getImage(int id) {
            return this.imageLoader.getItemImage(id);
    }
    
    // Replaces [myname] and [mymoney] with the player's name, [vN] with script variable N
    // and [N] with text N.
    private String replaceTokens(String chText) {
        int i = 0;
        int j = 0;
        int K = 0;
        int number = 0;
        String tmpStr = "";
        String tmpStr2 = "[";

        int ChTextLength = chText.length();
        if (this.player != null) {
            j = 0;
            K = 0;
            tmpStr = "";
            while (K < ChTextLength) {
                // 8 is the length of "[myname]", which is skipped after each match. All loops are
                // bounded by the length of the text before any replacement.
                K = chText.indexOf("[myname]", j);
                if (K == -1) {
                    tmpStr = tmpStr + chText.substring(j);
                    break;
                }
                
                tmpStr = tmpStr + chText.substring(j, K) + this.player.name;
                j = K + 8;
            }

            i = 0;
            j = 0;
            // An empty result means the input text was empty, so the text is kept as it was.
            if (tmpStr.length() > 0) {
                chText = tmpStr;
            }
            tmpStr = "";
            while (j < ChTextLength) {
                j = chText.indexOf("[mymoney]", i);
                if (j == -1) {
                    tmpStr = tmpStr + chText.substring(i);
                    break;
                }
                
                tmpStr = tmpStr + chText.substring(i, j) + this.player.name;
                
                // 9 is the length of "[mymoney]".
                i = j + 9;
            }

            if (tmpStr.length() > 0) {
                chText = tmpStr;
            }
        }

        i = 0;
        j = 0;
        tmpStr = "";
        while (i < ChTextLength) {
            i = chText.indexOf("[", j);
            if (i == -1) {
                break;
            }
            // "[v3]" becomes damageValues[3], so "Gold [v3]" with a value of 50 reads "Gold 50". A
            // bracket starting with a digit 1 to 9 is replaced by that text id.
            char type = chText.charAt(i + 1);
            K = chText.indexOf("]", i);
            // An unmatched bracket stops the scan, and the text after the last token is appended
            // unchanged.
            if (K == -1) {
                break;
            }
            if (type == 'v') {
                tmpStr2 = chText.substring(i + 2, K);
                try {
                    number = Integer.parseInt(tmpStr2);
                } catch (Exception e) {
                }
                tmpStr = tmpStr + chText.substring(j, i) 
                            + this.damageValues[number];
            } else if (type >= '1' && type <= '9') {
                tmpStr2 = chText.substring(i + 1, K);
                try {
                    number = Integer.parseInt(tmpStr2);
                } catch (Exception e) {
                }
                tmpStr = tmpStr + chText.substring(j, i) 
                            + this.world.getText(number);
            }
            j = K + 1;
        }
        if (tmpStr.length() > 0) {
            if (j < ChTextLength) {
                tmpStr += chText.substring(j);
            }
            chText = tmpStr;
        }
        return chText;
    }

    // True if any of the given key bits is currently pressed.
    public final boolean hasFlag(int nKey) {
        // This is true if any one of the bits in nKey is pressed.
        if ((this.controller.pressedKeyBits & nKey) != 0) {
            return true;
        }
        return false;
    }

    // True if the key is pressed now, or was pressed before and is held in a long press.
    private boolean checkFlag(int nKey, boolean isDown) {
        if (!isDown) {
            return false;
        }
        // A key released this frame still counts while the controller reports a long hold.
        if ((this.controller.pressedKeyBits & nKey) == 0) {
            if ((this.controller.prevKeyBits & nKey) == 0) {
                return false;
            } else {
                if (this.controller.isKeyHeldLongPress()) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    private boolean initMenu() {
        this.selectedIndex = 0;
        this.menuState = 0;
        this.menuAnimation = new Animation();
        this.menuAnimation.loadImage("menu", "menu");
        this.menuIndexCount = 0;
        // itemCounts receives the skill types 0 to 11 the player has, in ascending order, so
        // menuIndexCount is at most 12.
        for (int i = 0; i < 12; i++) {
            if (this.player.hasSkillType(i)) {
                this.itemCounts[this.menuIndexCount++] = (byte) i;
            }
        }
        System.out.println("init_wgset:"+this.menuIndexCount);
        this.scrollOffset =0;
        return true;
    }

    public final boolean releaseMap() {
        this.menuAnimation = null;
        // References are dropped before the collection so the menu image can be freed.
        System.gc();
        return true;
    }
    
    private boolean initOrderMenu() {
        loadFlagValues("/res/dat/order.dat");
        this.selectedIndex = 0;
        this.menuState = 0;
        this.redrawNeeded = true;
        this.goldPanel = new Animation();
        this.goldPanel.loadImage("menu2", "menu2");
        this.backgroundImages[0] = GameUtil.loadImage("/res/pic/order.png");
        
        return true;
    }
    
    public final boolean releaseOrderMenu() {
        this.goldPanel = null;
        this.backgroundImages[0] = null;
        this.flagValues = null;
        System.gc();
        return true;
    }
    
    private boolean startReadItems() {
        this.isBusy = true;
        this.bgName = "\u8bfb\u53d6\u7269\u54c1\u4fe1\u606f...";
        this.animFrame = 0;
        this.loadStep = 1;
        this.scrollOffset = 0;
        return true;
    }

    public final void startCompose(int loadStep) {
        this.isBusy = true;
        this.bgName ="\u83b7\u53d6\u5408\u6210\u54c1\u5217\u8868...";
        this.animFrame = 0;
        this.loadStep = (byte)loadStep;
    }

    // Loads item records three at a time, one batch per call, until none are left.
    private void updateItemList() {
        int itemType;
        int itemId;
        int addCount;
        int i;
        int total;
        // Three slots, matching the most records one batch can add.
        short[] mbItemIds = new short[3];
        
        if (this.loadStep == 1) {
            // Frame 0 only loads the menu graphics, which is why later frames start reading at
            // (animFrame - 1) * 3.
            if (animFrame != 0) {
                total = this.player.countItemsByType(0);
                i = (animFrame - 1) * 3;
                
                addCount = 0;
                while (i < total&& addCount != 3) {
                    itemId = this.player.getItemIdAt(0,i);
                    // Ids already in the item table are skipped and do not count toward the batch
                    // of three. The batch start still moves by a fixed three per frame: frame 1
                    // scans from index 0 and frame 2 from index 3.
                    if (dialog.indexOf(itemId) < 0) {
                        // itemIds is shared scratch space, so loading items overwrites any (skill,
                        // max level) pairs that loadShifuData stored there.
                        itemIds[addCount++] = (short) itemId;
                    }
                    i++;
                }
                
                if (addCount > 0) {
                    this.addItems(this.itemIds, addCount);
                    for (i = 0; i < addCount; i++) {
                        ItemRecord dr = this.getItemInfo(itemIds[i]);
                        itemType = dr.durability;
                        this.getImage(itemType);
                    }
                }
                
                // Loading ends on the first frame whose batch adds no new record, and the scene
                // then moves on.
                if (addCount == 0) {
                    this.isBusy = false;
                    this.pushSceneState(3, 2, 0);
                }
            } else {
                this.itemMenu = new Animation();
                this.itemMenu.loadImage("itemmenu", "itemmenu");
                this.backgroundImages[0] = GameUtil.loadImage("/res/pic/word1.png");
            }
            
            this.animFrame++;
            return;
        }
        
        if (this.loadStep == 2) {
            total = this.composer.composeCount;
            // The compose list has no setup frame, so reading starts at animFrame * 3 from the
            // first call.
            i = this.animFrame * 3;
            addCount = 0;
            
            while (i < total && addCount != 3) {
                itemType = this.composer.getComposeItemId(i);
                if (this.dialog.indexOf(itemType) < 0) {
                    this.itemIds[addCount++] = (short) itemType;
                }
                i++;
            }
            
            if (addCount > 0) {
                this.addItems(this.itemIds, addCount);
                for (i = 0; i < addCount; i++) {
                    ItemRecord dr = this.getItemInfo(itemIds[i]);
                    mbItemIds[i] = dr.price;
                }
                this.world.preloadTexts(mbItemIds, addCount);
            }
            
            if (addCount == 0) {
                this.isBusy = false;
                this.composer.openComposeList();
            }
            
            this.animFrame++;
            return;
        }
    }
    
    private boolean cleanItemMenu() {
        this.itemMenu = null;
        this.goldPanel = null;
        this.backgroundImages[0] = null;
        System.gc();
        // This returns false, unlike the other release methods.
        return false;
    }

    private boolean initSignMenu() {
        loadQuestData("/res/dat/sign.dat");
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.menuState = 0;
        this.redrawNeeded = true;
        this.menuAnimation = new Animation();
        this.menuAnimation.loadImage("menu", "menu");
        this.player.loadKnownSpells();
        System.gc();
        return true;
    }

    private boolean releaseMenus() {
        this.signTable = null;
        this.menuAnimation = null;
        System.gc();
        return true;
    }

    private boolean initStateMenu() {
        this.headSprite = new Animation();
        this.headSprite.loadImage("state", "state");
        return true;
    }

    private boolean releaseStateMenu() {
        this.headSprite = null;
        System.gc();
        return true;
    }
    
    public final boolean containsState(int id) {
        for (int i = 0; i < this.bufferCount; i++) {
            if (this.itemIds2[i] == id) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsFlag(int flagId) {
        for (int i = 0; i < this.flagCount2; i++) {
            if (this.blockIds[i] == flagId) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsWeapon(int monsterId) {
        for (int i = 0; i < this.monsterCount; i++) {
            if (this.monsterIds[i] == monsterId) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsSkill(int skillId) {
        for (int i = 0; i < this.flagCount; i++) {
            if (this.flagIds[i] == skillId) {
                return true;
            }
        }
        return false;
    }
    
    // Adds or removes a state id; returns true only when one was removed.
    public final boolean setState(short id, boolean isOn) {
        if (isOn) {
            if (this.containsState(id)) {
                return false;
            }
            // Once the list is full at 100, new ids are dropped and false is returned, the same as
            // for a duplicate.
            if (this.bufferCount < 100) {
                this.itemIds2[bufferCount] = id;
                bufferCount++;
            }
        } else {
            for (int i = 0; i < this.bufferCount; i++) {
                if (this.itemIds2[i] == id) {
                    // Later entries shift left to keep their order. The cleared 0 remains only
                    // when the removed entry was the last one.
                    this.itemIds2[i] = 0;
                    for (int j = i; j < this.bufferCount - 1; j++) {
                        this.itemIds2[j] = this.itemIds2[j + 1];
                    }
                    this.bufferCount--;
                    // Adding never produces duplicates, so removing the first match removes the id
                    // completely.
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Adds or removes a flag id; returns true when the list changed.
    public final boolean setFlag(int flagId, boolean turnOn) {
        boolean isOk = false;
        if (turnOn) {
            if (this.containsFlag(flagId)) {
                return false;
            }
            // When the list holds 100 flags, adding fails and false is returned.
            if (this.flagCount2 < 100) {
                this.blockIds[flagCount2] = (short) flagId;
                flagCount2++;
                isOk = true;
            }
        } else {
            for (int i = 0; i < this.flagCount2; i++) {
                if (this.blockIds[i] == flagId) {
                    this.blockIds[i] = 0;
                    for (int j = i; j < this.flagCount2 - 1; j++) {
                        this.blockIds[j] = this.blockIds[j + 1];
                    }
                    isOk = true;
                    this.flagCount2--;
                    return isOk;
                }
            }
            return isOk;
        }
        return isOk;
    }

}
