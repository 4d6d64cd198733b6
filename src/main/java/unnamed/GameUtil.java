/*
 * Static helpers shared by the game's drawing and data code. They pack and unpack little- and
 * big-endian ints, shorts and 16-bit strings in byte arrays, give a non-negative random number,
 * load images, and draw clipped or mirrored image windows on a 240×320 screen. Text layout is
 * measured with one small proportional font. The two text scrollers keep their positions in the
 * static scrollOffset and onceScrollOffset, so all callers of one scroller share a single
 * position. The decimal digit helpers cover numbers of up to nine digits.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static.
 */
public final class GameUtil {

    /**
     * Step counter for scrollTextLeft: the text moves scrollSpeed pixels per counted call, and the
     * counter returns to 0 when a pass completes.
     */
    public static int scrollOffset = 0;
    /**
     * Step counter for scrollTextOnce; nothing in this class sets it back to 0, so a new pass
     * needs the caller to reset it.
     */
    public static int onceScrollOffset = 0;
    /**
     * Shared generator behind randomInt.
     */
    public static Random random = new Random();
    
    /**
     * Proportional face, plain style, small size; all width and height helpers
     * measure with this font.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * On failure it prints the name and the exception and returns null instead of throwing, so
     * callers must check for null before drawing.
     */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch(Exception e) {
            System.out.println(new StringBuffer("can't load image for ").append(name).append(" ").append(e.toString()).toString());
            return null;
        }
    }

    /**
     * Swaps 2 with 8 and 4 with 6; any other key, including 5 and 0, yields 0.
     */
    public static final byte mapDirection(int key) {
        if(key == 2) return 8;
        if(key == 4) return 6;
        if(key == 6) return 4;
        if(key == 8) return 2;
        return 0;
    }

    /**
     * Each byte is masked with 255 before shifting, so a negative byte does not sign-extend over
     * the higher bytes; bytes 01 02 03 04 give 0x04030201.
     */
    public static final int readIntLittle(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 255) << 24 | (buffer[offset + 2] & 255) << 16 | (buffer[offset + 1] & 255) << 8 | buffer[offset] & 255;
    }

    /**
     * The same bytes 01 02 03 04 read big-endian give 0x01020304.
     */
    public static final int readIntBig(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * The result is 0 to 65535; bytes FF FF give 65535, where readShortLittle gives -1.
     */
    public static final int readUnsignedShortLittle(byte[] buffer, int offset) {
        return (buffer[offset + 1] & 255) << 8 | buffer[offset] & 255;
    }

    /**
     * The cast to short restores the sign, so bytes 00 80 give -32768.
     */
    public static final short readShortLittle(byte[] buffer, int offset) {
        int val = (buffer[offset + 1] & 255) << 8 | buffer[offset] & 255;
        return (short)val;
    }

    /**
     * Inverse of readIntLittle: low byte at offset, four bytes written.
     */
    public static final void writeIntLittle(byte[] buffer, int offset, int val) {
        buffer[offset] = (byte)(val & 255);
        buffer[offset + 1] = (byte)(val >> 8 & 255);
        buffer[offset + 2] = (byte)(val >> 16 & 255);
        buffer[offset + 3] = (byte)(val >> 24 & 255);
    }

    /**
     * Inverse of readIntBig: high byte at offset.
     */
    public static final void writeIntBig(byte[] buffer, int offset, int val) {
        buffer[offset + 3] = (byte)(val & 255);
        buffer[offset + 2] = (byte)(val >> 8 & 255);
        buffer[offset + 1] = (byte)(val >> 16 & 255);
        buffer[offset] = (byte)(val >> 24 & 255);
    }

    /**
     * Only the low 16 bits of val are written, so 65536 is stored as 0.
     */
    public static final void writeShortLittle(byte[] buffer, int offset, int val) {
        buffer[offset] = (byte)(val & 255);
        buffer[offset + 1] = (byte)(val >> 8 & 255);
    }

    /**
     * Writes two bytes per character, low byte first, so "ab" fills four bytes and the buffer
     * needs str.length() * 2 bytes from offset. readString16 reads this layout back.
     */
    public static final void writeChars(byte[] buffer, int offset, String str) {
        int idx = offset;
        for(int i = 0; i < str.length(); i++) {
            buffer[idx] = (byte)(str.charAt(i) & 255);
            idx++;
            buffer[idx] = (byte)(str.charAt(i) >> 8);
            idx++;
        }
    }

    /**
     * Reads one character per two bytes, so an odd byteLen still reads a whole last pair. Casting
     * the signed short to char keeps all 16 bits, so characters above 0x7FFF survive the round
     * trip.
     */
    public static final String readString16(byte[] buffer, int offset, int byteLen) {
        StringBuffer sb = new StringBuffer("");
        int idx = offset;
        while(idx < offset + byteLen) {
            sb.append((char)readShortLittle(buffer, idx));
            idx += 2;
        }
        
        return sb.toString();
    }

    /**
     * Folds nextInt into 0 to modulo - 1 by taking the absolute value before the remainder: -7
     * with modulo 5 gives 2. A modulo of 0 throws ArithmeticException unless nextInt returned 0.
     */
    public static final int randomInt(int modulo) {
        int r = random.nextInt();
        if(r == 0) return 0;
        if(r < 0) r = -r;
        return r % modulo;
    }

    /**
     * Prints the first length bytes as signed decimals separated by spaces, so 0xFF appears as -1.
     */
    public static final void printBytes(byte[] buffer, int length) {
        String s = "";
        for(int i = 0; i < length; i++) {
            s = new StringBuffer(String.valueOf(s)).append(Integer.toString(buffer[i])).append(" ").toString();
        }
        System.out.println(s);
    }

    /**
     * One marquee step per call. The text starts at the right edge of the box and moves left
     * scrollSpeed pixels per call inside a 20-pixel-high clip. It returns true and rewinds once
     * scrollOffset * scrollSpeed exceeds the text width plus visibleWidth. With width 60, box 100
     * and speed 2, that happens on the 81st call.
     */
    public static final boolean scrollTextLeft(Graphics g, String text, int x, int y, int visibleWidth, int scrollSpeed, int color) {
        g.setColor(color);
        g.setClip(x, y, visibleWidth, 20);
        g.drawString(text, x + visibleWidth - scrollOffset * scrollSpeed, y, 20);
        scrollOffset++;
        // The clip goes back to the full 240×320 screen before the end check.
        g.setClip(0, 0, 240, 320);
        
        if(scrollOffset * scrollSpeed > textWidth(text) + visibleWidth) {
            scrollOffset = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the text like scrollTextLeft but on its own counter, and never rewinds: once finished,
     * it returns true on every further call.
     */
    public static final boolean scrollTextOnce(Graphics g, String text, int x, int y, int visibleWidth, int scrollSpeed, int color) {
        g.setColor(color);
        g.setClip(x, y, visibleWidth, 20);
        g.drawString(text, x + visibleWidth - onceScrollOffset * scrollSpeed, y, 20);
        onceScrollOffset++;
        
        if(onceScrollOffset * scrollSpeed > textWidth(text) + visibleWidth) {
            return true;
        }
        // Reached only while the text is still moving; on the finishing call the method returns
        // first, with the clip still set to the box.
        g.setClip(0, 0, 240, 320);
        return false;
    }

    /**
     * A colour of -1 means defaultColor. xOffsets[i] is where segment i starts in its line, counted
     * from x, and a break starts a new line at x instead.
     */
    public static final void drawSegments(Graphics g, ColoredText info, int x, int y, int maxWidth, int defaultColor) {
        // This font supplies only the line height; the strings are drawn with whatever font g
        // already has.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        int cx = x;
        int cy = y;
        
        for(int i = 0; i < info.count; i++) {
            if(info.colors[i] == -1) {
                g.setColor(defaultColor);
            } else {
                g.setColor(info.colors[i]);
            }
            
            // A break segment ignores its xOffset and is drawn at x one line lower, and later
            // segments keep that lower y.
            if(info.breaks[i]) {
                cx = x;
                cy += lineHeight;
            } else {
                cx = x + info.xOffsets[i];
            }
            
            g.drawString(info.segments[i], cx, cy, 20);
        }
    }

    /**
     * "abc|def" gives "abc"; a string without '|' comes back as the same object.
     */
    public static final String trimAtPipe(String str) {
        int idx = str.indexOf('|');
        if(idx == -1) return str;
        return str.substring(0, idx);
    }

    /**
     * A '|' forces a line break and is not drawn; otherwise a line ends before the character that
     * pushes the measured width past maxWidth. Each new line is lineHeight lower, and the method
     * returns the y of the last line, so "ab|cd" drawn at y 100 with lineHeight 12 returns 112.
     */
    public static final int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int color, int lineHeight) {
        // 0 selects the measuring font's height.
        if(lineHeight == 0) {
            lineHeight = font.getHeight();
        }
        
        int startIdx = 0;
        int len = 0;
        int totalLen = text.length();
        int lineWidth = 0;
        
        g.setColor(color);
        
        while(startIdx + len < totalLen) {
            char ch = text.charAt(startIdx + len);
            boolean shouldBreak = false;
            
            if(ch == '|') {
                shouldBreak = true;
            } else if((lineWidth += font.charWidth(ch)) > maxWidth) {
                shouldBreak = true;
            }
            
            if(shouldBreak) {
                g.drawSubstring(text, startIdx, len, x, y, 20);
                startIdx += len;
                // A '|' is consumed; a character that overflowed starts the next line
                if(ch == '|' || len == 0) {
                    startIdx++;
                }
                len = 0;
                lineWidth = 0;
                shouldBreak = false;
                y += lineHeight;
            } else {
                len++;
            }
        }
        
        // Draws the rest after the last break; text that ends right after a '|' leaves nothing to
        // draw, though y has already moved down.
        if(startIdx < totalLen) {
            g.drawSubstring(text, startIdx, totalLen - startIdx, x, y, 20);
        }
        
        return y;
    }

    /**
     * Fills breaks with the start index of each line and returns the line count; '|' gets no
     * special treatment. With characters 4 pixels wide and maxWidth 10, "abcdef" breaks at 2 and
     * 4, giving breaks {0, 2, 4} and a count of 3. breaks needs one slot per resulting line.
     */
    public static final int wrapLines(String text, int maxWidth, int[] breaks) {
        int i = 0;
        int totalLen = text.length();
        int lineWidth = 0;
        int numLines = 0;
        numLines++;
        breaks[0] = 0;
        
        while(i < totalLen) {
            char ch = text.charAt(i);
            int w = font.charWidth(ch);
            lineWidth += w;
            if(lineWidth > maxWidth) {
                breaks[numLines++] = i;
                // The overflowing character opens the new line, so its width starts the new count.
                lineWidth = w;
            }
            i++;
        }
        
        return numLines;
    }

    public static final int textWidth(String str) {
        // null counts as width 0.
        if(str == null) return 0;
        return font.stringWidth(str);
    }

    public static final int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public static final int fontHeight() {
        return font.getHeight();
    }

    /**
     * A negative borderColor skips the border. Given w - 1 and h - 1, drawRect covers w by h
     * pixels, so the border lies on the outer pixels of the filled area.
     */
    public static final void fillRectWithBorder(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        if(borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static final void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) {
        g.drawRegion(img, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
    }

    /**
     * Shrinks the source window so it stays inside the image and the drawn area stays inside
     * 240×320. From a 100-pixel-wide image, srcX 80 with srcW 40 becomes srcW 20, and drawing that
     * at dstX 230 cuts it to 10. A srcX outside the image is reset to 0. A null img draws nothing.
     */
    public static final void drawClippedRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY) {
        if(img == null) return;
        if(srcX < 0 || srcX > img.getWidth()) srcX = 0;
        if(srcY < 0 || srcY > img.getHeight()) srcY = 0;
        if(srcX + srcW > img.getWidth()) srcW = img.getWidth() - srcX;
        if(srcY + srcH > img.getHeight()) srcH = img.getHeight() - srcY;
        if(dstX + srcW > 240) srcW = 240 - dstX;
        if(dstY + srcH > 320) srcH = 320 - dstY;
        g.drawRegion(img, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
    }

    /**
     * Shows a srcW×srcH window of img at (x, y): it clips to that rectangle and draws the whole
     * image shifted by -srcX, -srcY. Bit 8192 of transform mirrors the window's position across
     * the image width, and bit 16384 across the height. For an image 100 wide, srcX 10 with srcW
     * 30 becomes srcX 60.
     */
    public static final void drawImageFlipped(Graphics g, int x, int y, Image img, int srcX, int srcY, int srcW, int srcH, int transform) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        g.translate(0, 0);
        
        if(srcW + x > 240) srcW = 240 - x;
        if(srcH + y > 320) srcH = 320 - y;
        
        g.setClip(x, y, srcW, srcH);
        
        if((transform & 8192) != 0) {
            srcX = imgW - (srcX + srcW);
        }
        
        if((transform & 16384) != 0) {
            srcY = imgH - (srcY + srcH);
        }
        
        try {
            // drawImage treats anchor 0 as top-left.
            g.drawImage(img, x - srcX, y - srcY, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // The clip returns to the full screen after drawing, even if drawImage threw.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Counts the decimal digits of n from 0 to 999,999,999; 4567 gives 4.
     */
    public static final int countDigits(int n) {
        if(n < 10) return 1;
        if(n < 100) return 2;
        if(n < 1000) return 3;
        if(n < 10000) return 4;
        if(n < 100000) return 5;
        if(n < 1000000) return 6;
        if(n < 10000000) return 7;
        if(n < 100000000) return 8;
        if(n < 1000000000) return 9;
        return 0;
    }

    /**
     * Fills a pie slice of the circle of radius r around (cx, cy). As in Graphics.fillArc, angles
     * are in degrees, counterclockwise from the 3 o'clock direction.
     */
    public static final void fillArcSector(Graphics g, int cx, int cy, int r, int startAngle, int sweepAngle) {
        g.fillArc(cx - r, cy - r, r * 2, r * 2, startAngle, sweepAngle);
    }

    public static final void fillCircle(Graphics g, int cx, int cy, int r) {
        g.fillArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
    }

    /**
     * Returns the decimal digit worth 10^power for a power from 0 to 8; digitAt(4567, 2) is 5.
     * Other powers give 0.
     */
    public static final int digitAt(int n, int power) {
        if(power == 0) return n % 10;
        if(power == 1) return n / 10 % 10;
        if(power == 2) return n / 100 % 10;
        if(power == 3) return n / 1000 % 10;
        if(power == 4) return n / 10000 % 10;
        if(power == 5) return n / 100000 % 10;
        if(power == 6) return n / 1000000 % 10;
        if(power == 7) return n / 10000000 % 10;
        if(power == 8) return n / 100000000 % 10;
        return 0;
    }

    /**
     * Returns 10^power for a power from 0 to 8; any other power gives 0.
     */
    public static final int powerOfTen(int power) {
        if(power == 0) return 1;
        if(power == 1) return 10;
        if(power == 2) return 100;
        if(power == 3) return 1000;
        if(power == 4) return 10000;
        if(power == 5) return 100000;
        if(power == 6) return 1000000;
        if(power == 7) return 10000000;
        if(power == 8) return 100000000;
        return 0;
    }
}
