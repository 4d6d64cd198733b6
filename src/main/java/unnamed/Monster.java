package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A battle combatant. Type 0 is built from an enemies row; any other type gets its sprite from
 * variant, targetX and targetY through loadSprites.
 */
public final class Monster {

    public short id;
    public String name;
    public short maxHp;
    public short hp;
    public byte attackPower;
    public int flashColor;
    public Animation sprite;
    public Animation flashSprite;
    public int flashDuration;
    public String flashName;
    public byte rank;
    public short strengthFactor;
    public short armorFactor;
    public short agilityFactor;
    public byte hpGrowth;
    public byte rangeGrowth;
    public byte bonusRate;
    public byte level;
    public byte actionCooldown;
    public byte state;
    public short posX;
    public short posY;
    public boolean visible;
    public boolean active;
    public boolean dead;
    public short targetX;
    public short targetY;
    public byte extra;
    public int moveRange;
    private GameScreen stage;
    private byte type;
    private byte variant;
    private byte spriteIndex;
    private byte flashIndex;
    private boolean useAltSprite;

    public Monster(GameScreen screen, int type, int id) {
        this.type = (byte)type;
        stage = screen;
        this.id = (short)id;
        name = stage.getText(stage.enemies[id][1]);
        spriteIndex = (byte)stage.enemies[id][2];
        flashIndex = 0;
        // The flash is kept only if flashTable has a row with this id. With no match flashIndex
        // stays 0 and loadSprites loads no flash. Ids above 127 wrap in the byte.
        short flashId = stage.enemies[id][3];
        
        if(flashId > 0) {
            for(int i = 0; i < stage.flashTable.length; i++) {
                if(stage.flashTable[i][0] == flashId) {
                    flashIndex = (byte)stage.flashTable[i][0];
                    flashColor = stage.flashTable[i][1];
                    break;
                }
            }
        }
        
        maxHp = stage.enemies[id][4];
        attackPower = (byte)stage.enemies[id][5];
        rank = (byte)stage.enemies[id][7];
        strengthFactor = stage.enemies[id][8];
        armorFactor = stage.enemies[id][9];
        agilityFactor = stage.enemies[id][10];
        hpGrowth = (byte)stage.enemies[id][11];
        rangeGrowth = (byte)stage.enemies[id][12];
        bonusRate = (byte)stage.enemies[id][13];
        level = (byte)stage.enemies[id][15];
        actionCooldown = (byte)stage.enemies[id][16];
        state = 0;
        hp = maxHp;
        dead = false;
    }

    /**
     * Leaves stats, hp and level at zero, so the caller sets them, e.g. through setHp.
     */
    public Monster(GameScreen screen, int type, int id, String name) {
        this.type = (byte)type;
        stage = screen;
        this.id = (short)id;
        this.name = name;
    }

    public final void loadSprites() {
        if(type == 0) {
            sprite = new Animation();
            sprite.loadImage(new StringBuffer("enemy").append(spriteIndex).toString(), 
                new StringBuffer("enemy").append(spriteIndex).toString());
            sprite.setLooping(true);
            
            if(flashIndex > 0) {
                flashSprite = new Animation();
                flashSprite.loadImage(new StringBuffer("flash").append(flashIndex).toString(), 
                    new StringBuffer("flash").append(flashIndex).toString());
                flashDuration = flashSprite.totalTime(0);
                flashName = stage.getText(stage.enemies[id][6]);
            }
        } else {
            int index;
            if(!useAltSprite) {
                // With variant 1 and targetX 0 the sprite name is "bt33r"; with the alternate
                // sprite it would be "bt13r".
                index = variant + 2;
            } else {
                index = variant;
            }
            
            short weaponType;
            short flashId;
            // targetX 0 means no item, and the weapon type defaults to 3.
            if(targetX == 0) {
                weaponType = 3;
            } else {
                ItemRecord item = stage.getItemInfo(targetX);
                weaponType = item.category;
            }
            
            sprite = new Animation();
            String name = new StringBuffer("bt")
                .append(Integer.toString(index))
                .append(Integer.toString(weaponType))
                .append("r").toString();
            System.out.println(new StringBuffer("load:").append(name).toString());
            sprite.loadImage(name, name);
            
            // targetY is 1-based and 0 means no skill; it indexes wugongTable and skillNames at
            // targetY - 1.
            if(targetY > 0) {
                flashId = stage.wugongTable[targetY - 1][18];
                flashSprite = new Animation();
                flashSprite.loadImage(new StringBuffer("flash").append(flashId).toString(), 
                    new StringBuffer("flash").append(flashId).toString());
                for(int j = 0; j < stage.flashTable.length; j++) {
                    if(stage.flashTable[j][0] == flashId) {
                        flashColor = stage.flashTable[j][1];
                        break;
                    }
                }
                flashDuration = flashSprite.totalTime(0);
                flashName = GameStrings.skillNames[targetY - 1];
                System.out.println(new StringBuffer("load:").append(targetY).toString());
            }
            actionCooldown = 8;
        }
    }

    public final void takeDamage(int damage) {
        // Damage is taken modulo the short range before the clamp. A negative amount heals without
        // the maxHp cap.
        hp = (short)(hp - damage);
        if(hp < 0) {
            hp = 0;
        }
        if(hp == 0) {
            dead = true;
            active = false;
        }
    }

    public final void heal(int amount) {
        // Does not clear dead, so healing a defeated monster leaves it inactive.
        hp = (short)(hp + amount);
        if(hp > maxHp) {
            hp = maxHp;
        }
    }

    public final int calcAttack() {
        // Cubic in level: level 10 with strengthFactor 5 gives 5000.
        int total = level * level * level * strengthFactor;
        return total;
    }

    public final int calcExpGain() {
        // Level 10 gives 230 * 130 = 29900; calcGoldReward uses the same formula.
        int total = (200 + level * 3) * (100 + level * 3);
        return total;
    }

    public final int calcDefense() {
        int total = level * level * level * armorFactor;
        return total;
    }

    public final int calcAgility() {
        int total = level * level * agilityFactor;
        return total;
    }

    public final int calcGoldReward() {
        int total = (200 + level * 3) * (100 + level * 3);
        return total;
    }

    public final int calcMaxHp() {
        // Integer division after the multiply: level 10 with hpGrowth 15 gives 20 + 20 + 30 = 70.
        int total = 20 + level * 2 + level * hpGrowth / 5;
        return total;
    }

    public final int calcMoveRange() {
        // Also stores the result. Level 10 with rangeGrowth 7 gives 40 + 20 + 7 = 67.
        moveRange = 40 + level * 2 + level * rangeGrowth / 10;
        return moveRange;
    }

    public final void draw(Graphics g) {
        switch(state) {
            case 0:
                // A dead idle monster shows a fixed frame of sequence 4 and no hp bar.
                if(dead) {
                    sprite.drawFrame(g, 4, sprite.getDelay(4) - 1, posX, posY, 0);
                } else {
                    sprite.setCurrent(0);
                    sprite.draw(g, posX, posY, 0);
                    byte nameOffset = -10;
                    stage.drawProgressBar(g, nameOffset + posX, posY + 4, hp, maxHp);
                }
                break;
            case 1:
                sprite.setCurrent(1);
                // States 1 and 2 draw at a fixed screen point whatever posX and posY hold.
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
                // States 7 and 8 keep the sequence chosen by startDeath or startCast.
                sprite.draw(g, posX, posY, 0);
                break;
            case 8:
                sprite.draw(g, posX, posY, 0);
                break;
        }
    }
    
    public final void setVariant(int var, boolean alt) {
        variant = (byte)var;
        useAltSprite = alt;
    }

    public final void setHp(int maxHp, int currentHp) {
        this.maxHp = (short)maxHp;
        hp = (short)currentHp;
    }

    public final void setTarget(int x, int y) {
        targetX = (short)x;
        targetY = (short)y;
    }

    public final void startAttack() {
        state = 1;
        sprite.setCurrent(1);
        sprite.resetFrame(1);
    }

    public final void startHurt() {
        state = 5;
        sprite.setCurrent(5);
        sprite.resetFrame(5);
    }

    public final void startDeath() {
        state = 7;
        sprite.setCurrent(7);
        // Only loadSprites for type 0 turns looping back on; startIdle does not.
        sprite.setLooping(false);
    }

    public final void startCast() {
        state = 8;
        sprite.setCurrent(8);
        sprite.resetFrame(8);
        sprite.setLooping(false);
    }

    public final void startIdle() {
        state = 0;
        sprite.setCurrent(0);
    }

    public final void startSpecial() {
        state = 6;
        // draw switches to sequence 6 for this state, so sequence 0 is shown only until the next
        // draw.
        sprite.setCurrent(0);
    }

    public final void setPosition(int x, int y) {
        posX = (short)x;
        posY = (short)y;
    }
}
