/*
 * Moves an actor across a tile grid in half-tile steps. pushPath unpacks 2-bit moves into a queue
 * of at most ten direction codes (2, 4, 6, 8). tick starts the next queued move only when none is
 * running, and step then moves the 8-unit sub-tile offset until the move ends. Callers must keep
 * calling step after tick, since a nonzero moveDirection makes tick return early.
 */
package unnamed;

public final class ControlState
{
 public String name;
 public int id;
 public byte style;

 public byte facing;
 public byte gridX;
 public byte gridY;
 public byte pixelX;
 public byte pixelY;
 public byte[] queue = new byte[10];
 public byte queueLength;
 public byte moveDirection;
 public byte stepFrame;

 public boolean female;
 public short weaponId;
 public boolean infoRequested;

 public Animation sprite;

 public byte flags;

 public boolean hasFlag()
 {
  if ((flags & 1) > 0)
  {
   return true;
  }
  return false;
 }

 public ControlState(int id)
 {
  facing = 8;
  reset();
  this.id = id;
 }

 public final void reset()
 {
  name = null;
  id = 0;
  style = -1;
  facing = 8;
  moveDirection = 0;
  stepFrame = 0;
  queueLength = 0;
  infoRequested = false;
  weaponId = 0;
  // -1 means no position yet; pushPath then takes its col and row as the start.
  gridX = -1;
  gridY = -1;
 }

 /**
  * Takes the head and shifts the rest left; tick calls it only when queueLength is above zero.
  */
 private byte dequeue()
 {
  byte b = queue[0];
  for (int i = 0; i < queueLength - 1; i++)
  {
   queue[i] = queue[i + 1];
  }

  queueLength--;

  return b;
 }

 public final void tick()
 {
  if (moveDirection > 0)
  {
   return;
  }

  if (queueLength == 0)
  {
   return;
  }

  byte direction;
  switch (direction = dequeue())
  {
  case 6:
   pixelX = 8;
   break;

  case 8:
   pixelY = 8;
   break;

  // Negative moves step into the lower cell first and count the offset down from 8, so both
  // directions end with offset 0 on the new cell.
  case 4:
   gridX--;
   pixelX = 8;
   break;

  case 2:
   gridY--;
   pixelY = 8;
   break;

  default:
   break;
  }
  moveDirection = direction;
  facing = direction;
 }

 /**
  * Each call moves 8 units. A 6 move goes 8 → 16, wraps to 0 and increments gridX; the next call
  * sees 0 and ends the move, so every move takes two calls.
  */
 public final void step()
 {
  if (moveDirection == 6)
  {
   if (pixelX == 0)
   {
    moveDirection = 0;
   }
   else
   {
    pixelX += 8;
    if (pixelX == 16)
    {
     pixelX = 0;
     gridX++;
    }
   }
   return;
  }
  if (moveDirection == 8)
  {
   if (pixelY == 0)
   {
    moveDirection = 0;
   }
   else
   {
    pixelY += 8;
    if (pixelY == 16)
    {
     pixelY = 0;
     gridY++;
    }
   }
   return;
  }
  if (moveDirection == 4)
  {
   if (pixelX == 0)
   {
    moveDirection = 0;
   }
   else
   {
    pixelX -= 8;
   }
   return;
  }
  if (moveDirection == 2)
  {
   if (pixelY == 0)
   {
    moveDirection = 0;
   }
   else
   {
    pixelY -= 8;
   }
  }
 }

 private void enqueue(int direction)
 {
  if (queueLength < 10)
  {
   // Maps 2-bit values 0..3 to codes 2, 4, 6, 8; moves beyond ten are dropped.
   queue[queueLength++] = (byte)(2 * (direction + 1));
  }
 }

 public final void setPosition(int x, int y)
 {
  gridX = (byte) x;
  gridY = (byte) y;
 }

 // each byte packs four 2-bit moves, highest bits first
 public final void pushPath(int col, int row, byte[] path, int steps)
 {
  int idx = 0;
  int queued = 0;
  int packed = 0;
  if (gridX == -1 || gridY == -1)
  {
   gridX = (byte) col;
   gridY = (byte) row;
  }

  if (steps == 0)
  {
   return;
  }
  // Example: steps = 6 gives byteCount 2, so the loop unpacks all four moves of byte 0 and the
  // checks below take only the top two of byte 1.
  int byteCount = (steps - 1) / 4 + 1;
  for (; idx < byteCount - 1; idx++)
  {
   packed = path[idx];
   enqueue(3 & packed >> 6);
   queued++;
   enqueue(3 & packed >> 4);
   queued++;
   enqueue(3 & packed >> 2);
   queued++;
   enqueue(packed & 3);
   queued++;
  }

  packed = path[byteCount - 1];
  if (queued < steps)
  {
   enqueue(3 & packed >> 6);
   queued++;
  }
  if (queued < steps)
  {
   enqueue(3 & packed >> 4);
   queued++;
  }
  if (queued < steps)
  {
   enqueue(3 & packed >> 2);
   queued++;
  }
  if (queued < steps)
  {
   enqueue(packed & 3);
  }
 }

}
