/*
 * Splits a string into drawable runs, keeping each run's text, color, starting x and a line-break
 * flag in four parallel arrays that grow together. parseColoredText walks the string once,
 * measures each character with GameUtil.charWidth, and calls addSegment whenever a run ends at a
 * '|' break, a color tag or the width limit. Callers read the first count entries of the arrays.
 */
package unnamed;

public final class ColoredText
{
    /**
     * Entry i of each of the four arrays describes the same run, and only indices below count hold
     * data.
     */
    public String[] segments;
    public int[] colors;
    public short[] xOffsets;
    public boolean[] breaks;
    public int count;
    public int capacity;
    /**
     * Tag codes '1' to '6' index slots 0 to 5; slot 3 is never assigned and keeps the default 0.
     */
    private static int[] palette;

    static {
        final int[] array = new int[6];
        array[0] = 16711680;
        array[1] = 65280;
        array[2] = 255;
        array[4] = 16776960;
        array[5] = 16777215;
        ColoredText.palette = array;
    }

    public ColoredText() {
        this.segments = new String[10];
        this.colors = new int[10];
        this.xOffsets = new short[10];
        this.breaks = new boolean[10];
        this.capacity = 10;
        this.count = 0;
    }

    /**
     * Each growth adds 10 slots and copies all used entries, so a parse with 25 runs grows the
     * arrays twice, from 10 to 20 to 30.
     */
    private void grow() {
        final String[] newSegments = new String[this.capacity + 10];
        final int[] newColors = new int[this.capacity + 10];
        final short[] newXOffsets = new short[this.capacity + 10];
        final boolean[] newBreaks = new boolean[this.capacity + 10];
        for (int i = 0; i < this.capacity; ++i) {
            newSegments[i] = this.segments[i];
            newColors[i] = this.colors[i];
            newXOffsets[i] = this.xOffsets[i];
            newBreaks[i] = this.breaks[i];
        }
        this.segments = null;
        this.colors = null;
        this.xOffsets = null;
        this.breaks = null;
        this.segments = newSegments;
        this.colors = newColors;
        this.xOffsets = newXOffsets;
        this.breaks = newBreaks;
        this.capacity += 10;
    }

    private void addSegment(final String text, final int color, final boolean newLine, final int x) {
        if (this.count == this.capacity) {
            this.grow();
        }
        this.segments[this.count] = text;
        this.colors[this.count] = color;
        this.breaks[this.count] = newLine;
        // xOffsets holds the x offset where the segment starts in its line, not the segment's own
        // width.
        this.xOffsets[this.count] = (short)x;
        ++this.count;
    }

    // Splits text into segments by '|' line breaks, "[cN]" color tags and the given line width.
    public static final ColoredText parseColoredText(final String s, final int maxWidth) {
        if (s == null) {
            return null;
        }
        int length = s.length();
        int pos = 0;
        int lineWidth = 0;
        String current = "";
        ColoredText list = new ColoredText();
        // -1 means no tag color; [c0] sets it back.
        int color = -1;
        boolean newLine = false;
        int startX = 0;
        list.xOffsets[0] = 0;
        while (pos < length) {
            char ch;
            if ((ch = s.charAt(pos)) == '|') {
                // A '|' always ends the run, even an empty one, so "a||b" yields runs "a", "" and
                // "b", the last two flagged as new lines.
                list.addSegment(current, color, newLine, startX);
                pos++;
                lineWidth = 0;
                startX = 0;
                current = "";
                newLine = true;
                continue;
            }
            // A tag needs all four characters "[cN]" with N from '0' to '6'; anything else, such
            // as "[c7]", is laid out as plain text.
            if (ch == '[' && pos + 3 < length) {
                char code = s.charAt(pos + 2);
                if (s.charAt(pos + 1) == 'c' && code >= '0' && code <= '6' && s.charAt(pos + 3) == ']') {
                    pos += 4;
                    if (current.length() > 0) {
                        list.addSegment(current, color, newLine, startX);
                        // The break flag goes to the first run of the line; if current was empty,
                        // the flag is kept for the run that follows the tag.
                        newLine = false;
                    }
                    current = "";
                    // The next run starts where the text before the tag ended on this line; after
                    // "ab" with widths of 6 each, it starts at x 12.
                    startX = lineWidth;
                    if (code == '0') {
                        color = -1;
                        continue;
                    }
                    color = ColoredText.palette[code - '1'];
                    continue;
                }
            }
            int charWidth;
            // Example with every width 6 and maxWidth 10: "abc" gives runs "a", "b" and "c", the
            // last two flagged as new lines and each starting at x 0.
            if ((charWidth = GameUtil.charWidth(ch)) + lineWidth <= maxWidth) {
                lineWidth += charWidth;
                current = new StringBuffer(String.valueOf(current)).append(ch).toString();
                pos++;
                continue;
            }
            // A character wider than maxWidth is still placed, alone on a new line, so every pass of the
            // loop advances pos.
            if (current.length() > 0) {
                list.addSegment(current, color, newLine, startX);
            }
            startX = 0;
            newLine = true;
            current = String.valueOf(ch);
            pos++;
            lineWidth = charWidth;
        }
        if (current.length() > 0) {
            list.addSegment(current, color, newLine, startX);
        }
        return list;
    }
}
