package unnamed;

public class NetworkWorker implements Runnable
{
    public boolean stopped;
    public MainCanvas out;
    public byte[] sendBuffer;
    public byte[] recvBuffer;

    public int bufferLength;

    public NetworkWorker(MainCanvas out)
    {
        this.out = out;
        sendBuffer = new byte[4096];
        recvBuffer = new byte[4096];
        bufferLength = 0;
    }

    public void run()
    {
    }

    public void send(int channel, byte[] m, int mlen)
    {
    }

    public final void start2()
    {
        Thread t;
        (t = new Thread(this)).start();
    }

    public void stop()
    {
        stopped = true;
    }
}
