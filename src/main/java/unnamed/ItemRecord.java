/*
 * Mutable data for one item definition, filled by ItemTable from a 27-byte record, with static
 * helpers that classify an item by its category and stack size.
 */
package unnamed;

public final class ItemRecord {

	/**
	 * Copies every scalar and copies the arrays element by element into this record's own arrays,
	 * so the two records never share array storage.
	 */
	public final void copyFrom(ItemRecord other) {
		this.category = other.category;
		this.maxCount = other.maxCount;
		this.itemId = other.itemId;
		this.textId = other.textId;
		this.value = other.value;
		this.imageId = other.imageId;
		this.flags = other.flags;
		for (int i = 0; i < 4; i++) {
			this.attributes[i] = other.attributes[i];
			this.stats[i] = other.stats[i];
		}
		for (int i = 0; i < 3; i++) {
			this.extra[i] = other.extra[i];
		}
		this.grade = other.grade;
	}

	/**
	 * Categories below 12 give tier 1, 12 to 14 give tier 2, and 15 and up give tier 3.
	 */
	public static final int tierOf(int category) {
		if (category < 12) {
			return 1;
		}
		if (category < 15) {
			return 2;
		}
		return 3;
	}

	/**
	 * Categories below 12, categories 16 and 17, and a maxCount of 1 never stack.
	 */
	public static final boolean isStackable(ItemRecord record) {
		if (record.category < 12) {
			return false;
		}
		if (record.category == 16 || record.category == 17) {
			return false;
		}
		if (record.maxCount == 1) {
			return false;
		}
		return true;
	}

	public short category;

	/**
	 * Read from a single byte treated as unsigned, so it ranges from 0 to 255; a value of 1 makes
	 * isStackable return false.
	 */
	public short maxCount;

	public short itemId;

	public short textId;

	public int value;

	public short imageId;

	public byte flags;

	public byte grade;

	public byte[] attributes = new byte[4];

	public short[] stats = new short[4];

	public byte[] extra = new byte[3];
}
