package unnamed;

public final class ControlState
{
 public String name;
 public int id;
 public byte mode;

 public byte delay;
 public byte gridX;
 public byte gridY;
 public byte pixelX;
 public byte pixelY;
 public byte[] queue = new byte[10];
 public byte queueLength;
 public byte action;
 public byte spare;

 public boolean pressed;
 public short holdTicks;
 public boolean locked;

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

 public ControlState(int i)
 {
  delay = 8;
  reset();
  id = i;
 }

 public final void reset()
 {
  name = null;
  id = 0;
  mode = -1;
  delay = 8;
  action = 0;
  spare = 0;
  queueLength = 0;
  locked = false;
  holdTicks = 0;
  gridX = -1;
  gridY = -1;
 }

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
  if (action > 0)
  {
   return;
  }

  if (queueLength == 0)
  {
   return;
  }

  byte b;
  switch (b = dequeue())
  {
  case 6:
   pixelX = 8;
   break;

  case 8:
   pixelY = 8;
   break;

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
  action = b;
  delay = b;
 }

 public final void step()
 {
  if (action == 6)
  {
   if (pixelX == 0)
   {
    action = 0;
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
  if (action == 8)
  {
   if (pixelY == 0)
   {
    action = 0;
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
  if (action == 4)
  {
   if (pixelX == 0)
   {
    action = 0;
   }
   else
   {
    pixelX -= 8;
   }
   return;
  }
  if (action == 2)
  {
   if (pixelY == 0)
   {
    action = 0;
   }
   else
   {
    pixelY -= 8;
   }
  }
 }

 private void enqueue(int i)
 {
  if (queueLength < 10)
  {
   queue[queueLength++] = (byte)(2 * (i + 1));
  }
 }

 public final void setPosition(int x, int y)
 {
  gridX = (byte) x;
  gridY = (byte) y;
 }

 // each byte packs four 2-bit moves, highest bits first
 public final void pushBits(int col, int row, byte[] msg, int mlen)
 {
  int idx = 0;
  int cnt = 0;
  int pathnum = 0;
  if (gridX == -1 || gridY == -1)
  {
   gridX = (byte) col;
   gridY = (byte) row;
  }

  if (mlen == 0)
  {
   return;
  }
  int j = (mlen - 1) / 4 + 1;
  for (; idx < j - 1; idx++)
  {
   pathnum = msg[idx];
   enqueue(3 & pathnum >> 6);
   cnt++;
   enqueue(3 & pathnum >> 4);
   cnt++;
   enqueue(3 & pathnum >> 2);
   cnt++;
   enqueue(pathnum & 3);
   cnt++;
  }

  pathnum = msg[j - 1];
  if (cnt < mlen)
  {
   enqueue(3 & pathnum >> 6);
   cnt++;
  }
  if (cnt < mlen)
  {
   enqueue(3 & pathnum >> 4);
   cnt++;
  }
  if (cnt < mlen)
  {
   enqueue(3 & pathnum >> 2);
   cnt++;
  }
  if (cnt < mlen)
  {
   enqueue(pathnum & 3);
  }
 }

}
