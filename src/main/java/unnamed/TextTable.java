/*
 * Reads numbered texts from a bundled resource and caches up to 40 of them. loadIndex must succeed
 * first, because it reads the count and each text's byte length and works out each text's offset.
 * getText checks the cache and otherwise calls loadText, which reopens the resource and reads one
 * text; preloadTexts reads many in one forward pass. Both share the cache, which drops its oldest
 * entry when full.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TextTable {
    /**
     * texts and ids are parallel; the first cacheSize entries are filled, oldest first.
     */
    public String[] texts;
    /**
     * offsets[k - 1] and lengths[k - 1] give the absolute byte offset and byte length of text k,
     * so ids start at 1.
     */
    public int[] offsets;
    public short[] lengths;
    private String resourceName;
    public short cacheSize;
    public short[] ids;

    public TextTable(String resourceName) {
        this.resourceName = resourceName;
        this.cacheSize = 0;
        this.texts = new String[40];
        this.ids = new short[40];
    }

    public final boolean loadIndex() {
        InputStream s = null;
        byte buf[];
        try {
            s = this.getClass().getResourceAsStream(this.resourceName);
        }
        catch (Exception e) {
        }
        try {
            // Layout: 2 skipped bytes, a 2-byte little-endian count n, n 2-byte lengths, then the
            // texts back to back. Each DataInputStream reads straight from s, so the position
            // carries across wrappers.
            new DataInputStream(s).skipBytes(2);
            final int n = this.readCount(s);
            buf = new byte[n * 2];
            new DataInputStream(s).readFully(buf, 0, n * 2);
            this.lengths = new short[n];
            for (int i = 0; i < n; ++i) {
                this.lengths[i] = GameUtil.readShortLittle(buf, i * 2);
            }
            this.offsets = new int[n];
            // Example: n = 3 with lengths 10, 6 and 8 gives offsets 10, 20 and 26, the first being
            // 4 header bytes plus 6 length bytes. A count of 0 makes this store fail, so loadIndex
            // returns false.
            this.offsets[0] = 4 + n * 2;
            for (int i = 1; i < n; ++i) {
                this.offsets[i] = this.offsets[i - 1] + this.lengths[i - 1];
            }
            s.close();
            return true;
        }
        catch (Exception e2) {
        }
        return false;
    }

    public final String getText(final int id) {
        int index;
        if ((index = this.findCached(id)) < 0) {
            index = this.loadText(id);
        }
        // A text that could not be read gives an empty string.
        return index < 0 ? "" : this.texts[index];
    }

    public final void preloadTexts(final short[] textIds, final int count) {
        InputStream s = null;
        final byte[] buf = new byte[2000];
        final short[] sorted = new short[count];
        for (int i = 0; i < count; sorted[i] = textIds[i++]) {}
        // Sorting ascending lets one stream move only forward, skipping from the end of the last
        // read to each next offset.
        for (int i = 0; i < count - 1; ++i) {
            for (int j = i; j < count; ++j) {
                if (sorted[i] > sorted[j]) {
                    short tmp = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = tmp;
                }
            }
        }
        try {
            s = this.getClass().getResourceAsStream(this.resourceName);
            // current position in the stream
            int pos = 0;
            for (int i = 0; i < count; ++i) {
                // Ids already cached, including repeats in the list, are not read again.
                if (this.findCached(sorted[i]) < 0) {
                    new DataInputStream(s).skipBytes(this.offsets[sorted[i] - 1] - pos);
                    int next = pos + (this.offsets[sorted[i] - 1] - pos);
                    // A text longer than the 2000-byte buffer throws here, and the catch ends the
                    // whole preload, leaving later ids unread.
                    new DataInputStream(s).readFully(buf, 0, this.lengths[sorted[i] - 1]);
                    pos = next + this.lengths[sorted[i] - 1];
                    final String string = GameUtil.readString16(buf, 0, this.lengths[sorted[i] - 1]);
                    // When the cache is full, every entry shifts down one slot, the oldest at slot
                    // 0 is dropped, and the new text takes slot 39.
                    if (this.cacheSize >= 40) {
                        this.texts[0] = null;
                        for (int k = 0; k < 39; ++k) {
                            this.ids[k] = this.ids[k + 1];
                            this.texts[k] = this.texts[k + 1];
                        }
                        this.texts[39] = null;
                        this.texts[39] = string;
                        this.ids[39] = sorted[i];
                    }
                    else {
                        this.ids[this.cacheSize] = sorted[i];
                        this.texts[this.cacheSize] = string;
                        ++this.cacheSize;
                    }
                }
            }
            s.close();
        }
        catch (Exception ex) {}
    }

    private int loadText(final int id) {
        InputStream s = null;
        boolean ok = false;
        byte[] buf = null;
        try {
            s = this.getClass().getResourceAsStream(this.resourceName);
            new DataInputStream(s).skipBytes(this.offsets[id - 1]);
            buf = new byte[this.lengths[id - 1]];
            new DataInputStream(s).readFully(buf, 0, this.lengths[id - 1]);
            s.close();
            ok = true;
        }
        catch (Exception ex) {
            ok = false;
        }
        short slot = -1;
        if (ok) {
            final String string = GameUtil.readString16(buf, 0, this.lengths[id - 1]);
            if (this.cacheSize >= 40) {
                this.texts[0] = null;
                for (int i = 0; i < 39; ++i) {
                    this.ids[i] = this.ids[i + 1];
                    this.texts[i] = this.texts[i + 1];
                }
                this.texts[39] = null;
                this.texts[39] = string;
                this.ids[39] = (short)id;
                slot = 39;
            }
            else {
                this.ids[this.cacheSize] = (short)id;
                this.texts[this.cacheSize] = string;
                slot = this.cacheSize;
                ++this.cacheSize;
            }
            if (id == 4311) {
                System.out.println(new StringBuffer("addText:").append(string.length()).toString());
            }
        }
        // Returns the cache slot of the new text, or -1 when the read failed, for example before
        // loadIndex has set offsets.
        return slot;
    }

    private int findCached(final int id) {
        for (int i = 0; i < this.cacheSize; ++i) {
            if (this.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads an unsigned little-endian 16-bit count; bytes {-56, 1} give 1 * 256 + 256 - 56 = 456.
     * A failed read leaves both bytes 0 and the count 0.
     */
    private int readCount(final InputStream s) {
        final byte[] buf = new byte[2];
        try {
            new DataInputStream(s).readFully(buf, 0, 2);
        }
        catch (Exception ex) {}
        int high;
        if (buf[1] < 0) {
            high = buf[1] + 256;
        }
        else {
            high = buf[1];
        }
        int count;
        if (buf[0] < 0) {
            count = high * 256 + 256 + buf[0];
        }
        else {
            count = high * 256 + buf[0];
        }
        return count;
    }
}
