/*
 * Holds one animation frame parsed from a byte stream and draws it as a list of parts, each cut
 * from a shared sheet image through the caller-supplied regions table. parse must run before draw,
 * and sheet and regions must be set from outside, since draw indexes regions with each part's
 * region byte. draw places each part at its offset, mirrors the offset when the frame transform
 * asks for it, and combines the part's own flag bits with the frame's transform for the final
 * blit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    public Image sheet;
    public short[][] regions;
    private byte[] bounds = new byte[4];
    private byte[] offsets = new byte[4];
    private byte partCount;
    private short[][] parts;

    /**
     * Layout: 4 bounds bytes, 4 offset bytes, a part count byte, then 6 bytes per part (short x,
     * short y, region index byte, flag byte). Returns the offset just past the frame. For example,
     * 2 parts consume 21 bytes.
     */
    public final int parse(byte[] data, int offset) {
        int i;
        for(i = 0; i < 4; ++i) {
            this.bounds[i] = data[offset];
            ++offset;
        }

        for(i = 0; i < 4; ++i) {
            this.offsets[i] = data[offset];
            ++offset;
        }

        this.partCount = data[offset];
        ++offset;
        if(this.partCount > 0) {
            // Each part row is x, y, region index and flag byte, read in that order below.
            this.parts = new short[this.partCount][4];

            for(i = 0; i < this.partCount; ++i) {
                this.parts[i][0] = GameUtil.readShortLittle(data, offset);
                offset += 2;
                this.parts[i][1] = GameUtil.readShortLittle(data, offset);
                offset += 2;
                this.parts[i][2] = data[offset++];
                this.parts[i][3] = data[offset++];
            }
        }

        return offset;
    }

    public final void draw(Graphics g, int x, int y, short transform) {
        // A frame with no parts draws nothing and never touches the parts array.
        if(this.partCount != 0) {
            short partFlags = 0;

            for(int i = 0; i < this.partCount; ++i) {
                // The flag byte is moved into the high byte so its bits line up with the transform
                // bits 0x1000, 0x2000 and 0x4000 tested below.
                partFlags = (short)(this.parts[i][3] << 8);
                short partX = (short)(this.parts[i][0] + 1);
                short partY;
                // Horizontal mirroring negates the far edge. The part's 0x1000 bit picks region
                // entry 3 instead of entry 2 as the extent.
                if((transform & 0x2000) != 0) {
                    if((partFlags & 0x1000) != 0) {
                        // For example, part x 4 with a region extent of 10 becomes 5 and then -15,
                        // so the part lands to the left of the anchor.
                        partX = (short)(-(partX + this.regions[this.parts[i][2]][3]));
                    } else {
                        partX = (short)(-(partX + this.regions[this.parts[i][2]][2]));
                    }
                }

                partY = (short)(this.parts[i][1] + 1);
                if((transform & 0x4000) != 0) {
                    if((partFlags & 0x1000) != 0) {
                        partY = (short)(-(partY + this.regions[this.parts[i][2]][2]));
                    } else {
                        partY = (short)(-(partY + this.regions[this.parts[i][2]][3]));
                    }
                }

                // Part flags 0x2000 and 0x4000 shift the part back by one pixel on x and y
                // respectively.
                if((partFlags & 0x2000) != 0) {
                    --partX;
                }

                if((partFlags & 0x4000) != 0) {
                    --partY;
                }

                // XOR means a part flag and the same frame transform bit cancel, so a mirrored
                // part in a mirrored frame draws unmirrored.
                GameUtil.drawImageFlipped(g, partX + x, partY + y, this.sheet, 
                		this.regions[this.parts[i][2]][0], this.regions[this.parts[i][2]][1], 
                		this.regions[this.parts[i][2]][2], this.regions[this.parts[i][2]][3], (short)(partFlags ^ transform));
            }

        }
    }
}
