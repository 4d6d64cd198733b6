/*
 * Caches up to 40 ItemRecords read from a resource of 27-byte records after a 2-byte header, each
 * located by its id. getRecord answers from the cache or reads a single record, while loadRecords
 * reads a batch in one forward pass over the stream. A full cache drops its oldest entry first.
 * Static helpers each test one bit of an item's flags.
 */
package unnamed;

import java.io.InputStream;

public final class ItemTable {

	/**
	 * Starts empty; records and recordIds are parallel arrays, and only their first count entries
	 * are in use.
	 */
	public ItemTable(String path) {
		this.resourcePath = path;
		this.count = 0;
		this.records = new ItemRecord[40];
		for (int i = 0; i < 40; i++) {
			this.records[i] = null;
		}
		this.recordIds = new short[40];
	}

	/**
	 * On a cache miss the record is read from the resource; if that read fails, loadRecord returns
	 * -1 and the array access throws ArrayIndexOutOfBoundsException.
	 */
	public final ItemRecord getRecord(int id) {
		int idx = indexOf(id);
		if (idx >= 0) {
			return this.records[idx];
		}
		int loadedIdx = loadRecord(id);
		return this.records[loadedIdx];
	}

	/**
	 * Only the first idCount ids are used; ids that are already cached or repeated are skipped,
	 * and the resource is not opened if none remain.
	 */
	public final void loadRecords(short[] ids, int idCount) {
		int ok = 1;
		InputStream fin = null;
		int pos = 0;
		byte[] buf = new byte[27];
		int uniqueCount = 0;
		short[] uniqueIds = new short[idCount];
		for (int i = 0; i < idCount; i++) {
			if (indexOf(ids[i]) < 0) {
				boolean dup = false;
				for (int j = 0; j < uniqueCount; j++) {
					if (uniqueIds[j] == ids[i]) {
						dup = true;
						break;
					}
				}
				if (!dup) {
					uniqueIds[uniqueCount++] = ids[i];
				}
			}
		}
		if (uniqueCount == 0) {
			return;
		}
		// Sorting ascending lets every record be reached by skipping forward from pos, because the
		// stream is read only once.
		for (int i = 0; i < uniqueCount - 1; i++) {
			for (int j = i; j < uniqueCount; j++) {
				if (uniqueIds[i] > uniqueIds[j]) {
					short tmp = uniqueIds[i];
					uniqueIds[i] = uniqueIds[j];
					uniqueIds[j] = tmp;
				}
			}
		}
		try {
			fin = getClass().getResourceAsStream(this.resourcePath);
		} catch (Exception ex) {
			ok = 0;
		}
		if (ok == 0) {
			return;
		}
		for (int i = 0; i < uniqueCount; i++) {
			// records are 27 bytes each, following a 2-byte header
			int offset = (uniqueIds[i] - 1) * 27 + 2;
			// Runs at most once; a failure sets ok to 0, which ends the batch below while records
			// read earlier stay cached.
			while (ok != 0) {
				try {
					// The skip is relative: after reading id 1, pos is 29, so id 3 at offset 56
					// needs a skip of 27.
					fin.skip(offset - pos);
					fin.read(buf, 0, 27);
					pos = offset + 27;
				} catch (Exception ex) {
					ok = 0;
				}
				break;
			}
			if (ok == 0) {
				break;
			}
			ItemRecord rec = new ItemRecord();
			rec.itemId = GameUtil.readShortLittle(buf, 0);
			rec.category = buf[2];
			rec.textId = GameUtil.readShortLittle(buf, 3);
			rec.value = GameUtil.readUnsignedShortLittle(buf, 5);
			rec.imageId = GameUtil.readShortLittle(buf, 7);
			rec.maxCount = buf[9];
			// The maxCount byte is treated as unsigned, so -1 becomes 255.
			if (rec.maxCount < 0) {
				rec.maxCount = (short) (rec.maxCount + 256);
			}
			rec.attributes[0] = buf[10];
			rec.stats[0] = GameUtil.readShortLittle(buf, 11);
			rec.attributes[1] = buf[13];
			rec.stats[1] = GameUtil.readShortLittle(buf, 14);
			rec.attributes[2] = buf[16];
			rec.stats[2] = GameUtil.readShortLittle(buf, 17);
			rec.attributes[3] = buf[19];
			rec.stats[3] = GameUtil.readShortLittle(buf, 20);
			rec.extra[0] = buf[22];
			rec.extra[1] = buf[23];
			rec.extra[2] = buf[24];
			rec.flags = buf[25];
			rec.grade = buf[26];
			// When full, entries shift left to drop the oldest one at index 0 and the new one goes
			// last; count stays at 40.
			if (this.count >= 40) {
				for (int j = 0; j < 39; j++) {
					this.recordIds[j] = this.recordIds[j + 1];
					this.records[j] = this.records[j + 1];
				}
				this.records[39] = rec;
				this.recordIds[39] = uniqueIds[i];
				continue;
			}
			this.recordIds[this.count] = uniqueIds[i];
			this.records[this.count] = rec;
			this.count++;
		}
		try {
			fin.close();
		} catch (Exception ex) {
		}
		fin = null;
	}

	/**
	 * Opens the resource afresh and skips from its start; returns the slot index used, or -1 if
	 * any step throws, in which case the cache is left unchanged.
	 */
	private int loadRecord(int id) {
		ItemRecord rec = new ItemRecord();
		int ok = 1;
		// Example: id 2 gives (2 - 1) * 27 + 2 = 29.
		int offset = (id - 1) * 27 + 2;
		InputStream fin = null;
		byte[] buf = new byte[27];
		try {
			fin = getClass().getResourceAsStream(this.resourcePath);
			fin.skip(offset);
			fin.read(buf, 0, 27);
			fin.close();
		} catch (Exception ex) {
			ok = 0;
		}
		if (ok == 0) {
			return -1;
		}
		rec.itemId = GameUtil.readShortLittle(buf, 0);
		rec.category = buf[2];
		rec.textId = GameUtil.readShortLittle(buf, 3);
		rec.value = GameUtil.readUnsignedShortLittle(buf, 5);
		rec.imageId = GameUtil.readShortLittle(buf, 7);
		rec.maxCount = buf[9];
		if (rec.maxCount < 0) {
			rec.maxCount = (short) (rec.maxCount + 256);
		}
		rec.attributes[0] = buf[10];
		rec.stats[0] = GameUtil.readShortLittle(buf, 11);
		rec.attributes[1] = buf[13];
		rec.stats[1] = GameUtil.readShortLittle(buf, 14);
		rec.attributes[2] = buf[16];
		rec.stats[2] = GameUtil.readShortLittle(buf, 17);
		rec.attributes[3] = buf[19];
		rec.stats[3] = GameUtil.readShortLittle(buf, 20);
		rec.extra[0] = buf[22];
		rec.extra[1] = buf[23];
		rec.extra[2] = buf[24];
		rec.flags = buf[25];
		rec.grade = buf[26];
		if (this.count >= 40) {
			for (int i = 0; i < 39; i++) {
				this.recordIds[i] = this.recordIds[i + 1];
				this.records[i] = this.records[i + 1];
			}
			this.records[39] = rec;
			this.recordIds[39] = (short) id;
			return 39;
		}
		this.recordIds[this.count] = (short) id;
		this.records[this.count] = rec;
		short result = this.count;
		this.count += 1;
		return result;
	}

	/**
	 * Linear search over the used entries only; returns -1 when the id is not cached.
	 */
	public final int indexOf(int id) {
		for (int i = 0; i < this.count; i++) {
			if (this.recordIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The four flag tests each check one bit: 2 here, 4 for isBankable, 8 for isDroppable and 16
	 * for isRepairable; flags of 6 pass this test and isBankable only.
	 */
	public static final boolean isTradable(ItemRecord rec) {
		if ((rec.flags & 2) == 2) {
			return true;
		}
		return false;
	}

	public static final boolean isDroppable(ItemRecord rec) {
		if ((rec.flags & 8) == 8) {
			return true;
		}
		return false;
	}

	public static final boolean isRepairable(ItemRecord rec) {
		if ((rec.flags & 16) == 16) {
			return true;
		}
		return false;
	}

	public static final boolean isBankable(ItemRecord rec) {
		if ((rec.flags & 4) == 4) {
			return true;
		}
		return false;
	}

	private String resourcePath;

	private ItemRecord[] records;

	private short[] recordIds;

	private short count;
}
