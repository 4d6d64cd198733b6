/*
 * Holds one battle combatant's stats, hit points, sprite and action state. For type 0 the first
 * constructor copies the numbers from a row of the screen's enemies table. Other combatants start
 * with only a name and are filled in through setAppearance, setHp and setWeaponAndSkill.
 * loadSprites must run after that setup and before draw or any start method, since they all use
 * sprite. The start methods set state and the sprite's sequence, draw picks the sequence and
 * position from state on each frame, and the calc methods turn level and growth factors into
 * battle numbers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A battle combatant. Type 0 is built from an enemies row; any other type gets its sprite from
 * style, weaponId and skillId through loadSprites.
 */
public final class Monster {

    public short id;
    public String name;
    public short maxHp;
    public short hp;
    public byte speed;
    /**
     * Hit frame of the flash, from column 1 of the matching flashTable row.
     */
    public int flashHitFrame;
    public Animation sprite;
    public Animation flashSprite;
    /**
     * Total time of the flash's sequence 0, set by loadSprites.
     */
    public int flashDuration;
    public String flashName;
    public byte skillChance;
    public short strengthFactor;
    public short skillFactor;
    public short defenseFactor;
    public byte hitGrowth;
    public byte dodgeGrowth;
    public byte critRate;
    public byte level;
    public byte skillStartFrame;
    /**
     * Selects what draw shows: 0 is idle or the corpse, 1 to 6 show the sequence of that number,
     * and 7 and 8 keep the sequence chosen when entering them.
     */
    public byte state;
    public short posX;
    public short posY;
    public boolean acted;
    public boolean defending;
    public boolean dead;
    public short weaponId;
    public short skillId;
    public byte actionType;
    /**
     * Filled by calcDodgeRate; it stays 0 until that is called.
     */
    public int dodgeRate;
    private GameScreen game;
    private byte type;
    private byte style;
    private byte spriteIndex;
    private byte flashIndex;
    private boolean female;

    /**
     * id is used directly as the row index into game.enemies, so it must be a valid row.
     * loadSprites reads column 6 later; column 14 is not read.
     */
    public Monster(GameScreen screen, int type, int id) {
        this.type = (byte)type;
        game = screen;
        this.id = (short)id;
        // Column 1 is a text id resolved through getText, not the name itself.
        name = game.getText(game.enemies[id][1]);
        spriteIndex = (byte)game.enemies[id][2];
        flashIndex = 0;
        // The flash is kept only if flashTable has a row with this id. With no match flashIndex
        // stays 0 and loadSprites loads no flash. Ids above 127 wrap in the byte.
        short flashId = game.enemies[id][3];
        
        if(flashId > 0) {
            for(int i = 0; i < game.flashTable.length; i++) {
                if(game.flashTable[i][0] == flashId) {
                    flashIndex = (byte)game.flashTable[i][0];
                    flashHitFrame = game.flashTable[i][1];
                    break;
                }
            }
        }
        
        maxHp = game.enemies[id][4];
        speed = (byte)game.enemies[id][5];
        skillChance = (byte)game.enemies[id][7];
        strengthFactor = game.enemies[id][8];
        skillFactor = game.enemies[id][9];
        defenseFactor = game.enemies[id][10];
        hitGrowth = (byte)game.enemies[id][11];
        dodgeGrowth = (byte)game.enemies[id][12];
        critRate = (byte)game.enemies[id][13];
        level = (byte)game.enemies[id][15];
        skillStartFrame = (byte)game.enemies[id][16];
        state = 0;
        // Starts at full health.
        hp = maxHp;
        dead = false;
    }

    /**
     * Leaves the stats, style, weapon, skill and hp at their zero defaults, which setHp,
     * setAppearance and setWeaponAndSkill supply before loadSprites.
     */
    public Monster(GameScreen screen, int type, int id, String name) {
        this.type = (byte)type;
        game = screen;
        this.id = (short)id;
        this.name = name;
    }

    /**
     * Builds sprite, plus flashSprite when a flash or skill applies; each call creates a new
     * sprite.
     */
    public final void loadSprites() {
        if(type == 0) {
            sprite = new Animation();
            // The same "enemy" plus spriteIndex name, such as "enemy3", is passed for both
            // arguments.
            sprite.loadImage(new StringBuffer("enemy").append(spriteIndex).toString(), 
                new StringBuffer("enemy").append(spriteIndex).toString());
            sprite.setLooping(true);
            
            if(flashIndex > 0) {
                flashSprite = new Animation();
                flashSprite.loadImage(new StringBuffer("flash").append(flashIndex).toString(), 
                    new StringBuffer("flash").append(flashIndex).toString());
                // The flash lasts the total time of its sequence 0.
                flashDuration = flashSprite.totalTime(0);
                // Column 6 of the enemy row is the text id of the flash's name.
                flashName = game.getText(game.enemies[id][6]);
            }
        } else {
            int index;
            if(!female) {
                // With style 1 and weaponId 0 the sprite name is "bt33r"; with female
                // set it would be "bt13r".
                index = style + 2;
            } else {
                index = style;
            }
            
            short weaponType;
            short flashId;
            // weaponId 0 means no item, and the weapon type defaults to 3.
            if(weaponId == 0) {
                weaponType = 3;
            } else {
                // Otherwise the item's category supplies the weapon digit of the sprite name.
                ItemRecord item = game.getItemInfo(weaponId);
                weaponType = item.category;
            }
            
            sprite = new Animation();
            String name = new StringBuffer("bt")
                .append(Integer.toString(index))
                .append(Integer.toString(weaponType))
                .append("r").toString();
            System.out.println(new StringBuffer("load:").append(name).toString());
            sprite.loadImage(name, name);
            
            // skillId is 1-based and 0 means no skill; it indexes wugongTable and skillNames at
            // skillId - 1.
            if(skillId > 0) {
                // Column 18 of the skill's wugongTable row numbers the flash image.
                flashId = game.wugongTable[skillId - 1][18];
                flashSprite = new Animation();
                flashSprite.loadImage(new StringBuffer("flash").append(flashId).toString(), 
                    new StringBuffer("flash").append(flashId).toString());
                // Unlike the constructor, this path loads the flash even when flashTable has no
                // row for flashId; flashHitFrame then keeps its earlier value.
                for(int j = 0; j < game.flashTable.length; j++) {
                    if(game.flashTable[j][0] == flashId) {
                        flashHitFrame = game.flashTable[j][1];
                        break;
                    }
                }
                flashDuration = flashSprite.totalTime(0);
                flashName = GameStrings.skillNames[skillId - 1];
                System.out.println(new StringBuffer("load:").append(skillId).toString());
            }
            // Non-enemy combatants use 8 here, not a table value.
            skillStartFrame = 8;
        }
    }

    /**
     * hp floors at 0, and reaching 0 marks the combatant dead and ends its defend stance: damage
     * 30 on hp 20 leaves 0 and dead.
     */
    public final void takeDamage(int damage) {
        hp = (short)(hp - damage);
        if(hp < 0) {
            hp = 0;
        }
        if(hp == 0) {
            dead = true;
            defending = false;
        }
    }

    /**
     * Caps hp at maxHp and leaves dead unchanged, so healing does not revive.
     */
    public final void heal(int amount) {
        hp = (short)(hp + amount);
        if(hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Grows with the cube of level: level 10 with strengthFactor 5 gives 1000 * 5 = 5000.
     */
    public final int calcAttack() {
        return level * level * level * strengthFactor;
    }

    public final int calcInnerAttack() {
        // Level 10 gives 230 * 130 = 29900; calcInnerDefense uses the same formula.
        return (200 + level * 3) * (100 + level * 3);
    }

    /**
     * Same cube rule with skillFactor: level 4 with skillFactor 20 gives 64 * 20 = 1280.
     */
    public final int calcSkillAttack() {
        return level * level * level * skillFactor;
    }

    /**
     * Grows with the square of level: level 10 with defenseFactor 4 gives 400.
     */
    public final int calcDefense() {
        return level * level * defenseFactor;
    }

    public final int calcInnerDefense() {
        return (200 + level * 3) * (100 + level * 3);
    }

    public final int calcHitRate() {
        // Integer division after the multiply: level 10 with hitGrowth 15 gives 20 + 20 + 30 = 70.
        return 20 + level * 2 + level * hitGrowth / 5;
    }

    public final int calcDodgeRate() {
        // Also stores the result. Level 10 with dodgeGrowth 7 gives 40 + 20 + 7 = 67.
        dodgeRate = 40 + level * 2 + level * dodgeGrowth / 10;
        return dodgeRate;
    }

    public final void draw(Graphics g) {
        switch(state) {
            case 0:
                // A dead combatant shows the last frame of sequence 4; a living one shows the idle
                // sequence with an hp bar 10 pixels left of and 4 below its position.
                if(dead) {
                    sprite.drawFrame(g, 4, sprite.getFrameCount(4) - 1, posX, posY, 0);
                } else {
                    sprite.setCurrent(0);
                    sprite.draw(g, posX, posY, 0);
                    game.drawProgressBar(g, -10 + posX, posY + 4, hp, maxHp);
                }
                break;
            // States 1 and 2 draw at the fixed point (160, 202) instead of at posX, posY.
            case 1:
                sprite.setCurrent(1);
                sprite.draw(g, 160, 202, 0);
                break;
            case 2:
                sprite.setCurrent(2);
                sprite.draw(g, 160, 202, 0);
                break;
            case 3:
                sprite.setCurrent(3);
                sprite.draw(g, posX, posY, 0);
                break;
            case 4:
                sprite.setCurrent(4);
                sprite.draw(g, posX, posY, 0);
                break;
            case 5:
                sprite.setCurrent(5);
                sprite.draw(g, posX, posY, 0);
                break;
            case 6:
                sprite.setCurrent(6);
                sprite.draw(g, posX, posY, 0);
                break;
            case 7:
                // States 7 and 8 keep the sequence chosen by startDefend or startUseItem.
                sprite.draw(g, posX, posY, 0);
                break;
            case 8:
                sprite.draw(g, posX, posY, 0);
                break;
        }
    }
    
    public final void setAppearance(int style, boolean female) {
        this.style = (byte)style;
        this.female = female;
    }

    public final void setHp(int maxHp, int currentHp) {
        this.maxHp = (short)maxHp;
        hp = (short)currentHp;
    }

    public final void setWeaponAndSkill(int weaponId, int skillId) {
        this.weaponId = (short)weaponId;
        this.skillId = (short)skillId;
    }

    /**
     * resetFrame makes each attack play from its first frame.
     */
    public final void startAttack() {
        state = 1;
        sprite.setCurrent(1);
        sprite.resetFrame(1);
    }

    public final void startSkill() {
        state = 5;
        sprite.setCurrent(5);
        sprite.resetFrame(5);
    }

    /**
     * Does not reset the frame, and turns looping off on the sprite; in this class only
     * loadSprites, for type 0, turns looping on.
     */
    public final void startDefend() {
        state = 7;
        sprite.setCurrent(7);
        sprite.setLooping(false);
    }

    /**
     * Restarts sequence 8 from its first frame with looping off.
     */
    public final void startUseItem() {
        state = 8;
        sprite.setCurrent(8);
        sprite.resetFrame(8);
        sprite.setLooping(false);
    }

    public final void startIdle() {
        state = 0;
        sprite.setCurrent(0);
    }

    /**
     * Sets sequence 0 here, but because state is 6, draw switches to sequence 6 on the next frame.
     */
    public final void startDodge() {
        state = 6;
        sprite.setCurrent(0);
    }

    /**
     * Coordinates are stored as shorts.
     */
    public final void setPosition(int x, int y) {
        posX = (short)x;
        posY = (short)y;
    }
}
