package unnamed;

/**
 * Plain holder of one player's values; nothing here validates or fills them.
 */
public final class PlayerData {

	public String name;
	public byte job;
	public byte faction;
	public byte gender;
	public byte vipLevel;
	public short level;
	public byte region;
	public Animation stats;
	public short hp;
	public short mp;
	public short attack;
	public short defense;
	public boolean online;

}
