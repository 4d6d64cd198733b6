/*
 * Wraps a MainCanvas with two 4096-byte buffers; start runs this object's run on a new thread, and
 * stop only sets the stopped flag.
 */
package unnamed;

public class NetworkWorker implements Runnable
{
    public boolean stopped;
    public MainCanvas canvas;
    public byte[] readBuffer;
    public byte[] payload;

    public int bufferLength;

    public NetworkWorker(MainCanvas canvas)
    {
        this.canvas = canvas;
        readBuffer = new byte[4096];
        payload = new byte[4096];
        bufferLength = 0;
    }

    public void run()
    {
    }

    public void send(int code, byte[] data, int length)
    {
    }

    public final void start()
    {
        new Thread(this).start();
    }

    public void stop()
    {
        stopped = true;
    }
}
