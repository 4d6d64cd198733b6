/*
 * Background writer thread that batches packets onto an OutputStream. enqueue appends a header and
 * payload to a shared buffer and notifies; run waits while nothing is queued, writes and flushes
 * everything at once, then empties the buffer. Both hold the object lock, and wait releases it so
 * enqueue can add while the writer sleeps. The constructor starts the thread itself.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PacketWriter extends Thread
{
    private byte[] buffer;
    private int length;
    private OutputStream out;

    public PacketWriter(OutputStream os, MainCanvas canvas)
    {
        this.out = os;
        this.buffer = new byte[2048];
        this.length = 0;
        start();
    }

    // 4-byte header: payload length, then channel, both little-endian
    public final synchronized void enqueue(int code, byte[] data, int len)
    {
        // Packets queued before the writer has sent the earlier ones follow them; the buffer
        // grows to hold them all.
        if (length + len + 4 > buffer.length)
        {
            byte[] grown = new byte[length + len + 4];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
        // Example: len 300 gives bytes 44 and 1, so lengths and codes above 65535 lose their high
        // bits.
        buffer[length] = (byte)(len % 256);
        buffer[length + 1] = (byte)(len / 256 % 256);
        buffer[length + 2] = (byte)(code % 256);
        buffer[length + 3] = (byte)(code / 256 % 256);
        if (len > 0)
        {
            System.arraycopy(data, 0, buffer, 4 + length, len);
        }
        length += len + 4;
        notify();
    }

    public final synchronized void run()
    {
        do
            do
            {
                if (length == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // If the buffer is still empty after waking, as after clear, the thread ends.
                if (length == 0)
                {
                    return;
                }
                try
                {
                    out.write(buffer, 0, length);
                    out.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The batch is discarded even when the write fails.
                length = 0;
            } while (buffer != null);
        while (true);
    }

    public final synchronized void clear()
    {
        length = 0;
        buffer = null;
        notify();
    }
}
