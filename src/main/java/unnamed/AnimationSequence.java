/*
 * Plays a frame sequence: parse reads a frame count, then a sprite index and tick duration for
 * each frame. Each draw renders the current frame's sprite from frames. After that frame's
 * duration in draw calls, it moves to the next frame, wrapping to the first or holding the last
 * according to loop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationSequence
{
 private byte frameIndex;
 private short frameTick;
 public byte frameCount;
 public byte[][] frameData;
 public SpriteFrame[] frames;
 public boolean loop;

 public AnimationSequence()
 {
  frameIndex = 0;
  frameTick = 0;
  loop = true;
 }

 public final void setFrame(int frameOffset)
 {
  // Offsets past the last frame are ignored, so the current frame and tick stay as they were.
  if (frameOffset < frameCount)
  {
   frameIndex = (byte) frameOffset;
   frameTick = 0;
  }
 }

 // per frame: sprite index and duration in ticks
 public final int parse(byte[] input, int offset)
 {
  frameCount = input[offset++];
  frameData = new byte[frameCount][2];
  for (int i = 0; i < frameCount; i++)
  {
   for (int j = 0; j < 2; j++)
   {
    frameData[i][j] = input[offset++];
   }
  }
  return offset;
 }

 public final void draw(Graphics g, int x, int y, short transform)
 {
  if (frameCount == 0)
  {
   return;
  }
  frames[frameData[frameIndex][0]].draw(g, x, y, transform);

  frameTick++;
  if (frameTick < frameData[frameIndex][1])
  {
   return;
  }
  frameIndex++;
  if (frameIndex >= frameCount)
  {
   if (loop)
   {
    frameTick = 0;
    frameIndex = 0;
   }
   else
   {
    // frameTick is not reset, so each later draw re-advances and lands back on the last frame.
    frameIndex = (byte) (frameCount - 1);
   }
   return;
  }
  frameTick = 0;
 }

}
