package unnamed;

/**
 * Plain holder of one map NPC's values; nothing here validates or fills them.
 */
public final class Npc {

	public String name;
	public byte facing;
	public byte spriteType;
	public byte tileX;
	public byte tileY;
	public short id;
	public byte kind;
	public Animation sprite;
	public short nameTextId;
	public short imageId;
	public short frameSetId;
	public short eventId;
	public boolean spriteLoaded;

}
