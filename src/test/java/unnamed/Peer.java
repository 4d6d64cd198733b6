package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for the jobs that need one (presence, refusals, applicants): a bare socket
 * that speaks the client's frames to the stand-in server (u16 length, u16 code, payload, all
 * little-endian; strings as a byte length and UTF-16LE). It registers, creates a role and enters.
 */
final class Peer {
    final Socket socket;
    private final OutputStream out;
    /** Every frame received, as {code, payload}. */
    final List<Object[]> got = new ArrayList<Object[]>();
    int roleId;
    final String name;

    /** A new account with a role of that name, in game. */
    Peer(int port, String name) throws IOException {
        this(port, name, true);
    }

    /** With fresh false: logs in to the account made before and enters with its role. */
    Peer(int port, String name, boolean fresh) throws IOException {
        this.name = name;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread t = new Thread(this::read, "peer " + name);
        t.setDaemon(true);
        t.start();
        if (fresh) {
            send(2, new Frame().str(name).str("pw1234").str("pw1234").u8(0).u8(90));
            await(2);
            send(4, new Frame().u8(0).str(name).u8(1).u8(1).u8(1).u8(1).u8(1));
            roleId = i32(await(4), 2);
        } else {
            send(1, new Frame().str(name).str("pw1234").u8(0).u8(90));
            roleId = i32(await(1), 5);
        }
        send(29, new Frame().i32(roleId));
        await(29);
        send(30, new Frame());
        await(30);
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                int code = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] b = new byte[len];
                in.readFully(b);
                synchronized (got) {
                    got.add(new Object[] {code, b});
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    void send(int code, Frame f) throws IOException {
        byte[] b = f.toByteArray();
        byte[] head = {(byte) b.length, (byte) (b.length >> 8), (byte) code, (byte) (code >> 8)};
        synchronized (out) {
            out.write(head);
            out.write(b);
            out.flush();
        }
    }

    /** The first frame of this code not yet taken, waiting for it. */
    byte[] await(final int code) {
        final byte[][] found = new byte[1][];
        Harness.await("peer frame " + code, () -> {
            synchronized (got) {
                for (int i = 0; i < got.size(); i++) {
                    if ((Integer) got.get(i)[0] == code) {
                        found[0] = (byte[]) got.remove(i)[1];
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static int i32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    void close() throws IOException {
        socket.close();
    }

    static final class Frame extends ByteArrayOutputStream {
        Frame u8(int v) {
            write(v);
            return this;
        }

        Frame i32(int v) {
            for (int i = 0; i < 4; i++) {
                write(v >> 8 * i);
            }
            return this;
        }

        Frame str(String s) {
            int n = s.length() * 2;
            write(n);
            write(n >> 8);
            for (char c : s.toCharArray()) {
                write(c);
                write(c >> 8);
            }
            return this;
        }
    }
}
