// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One client connection: reads the client's frames (2-byte little-endian payload length, 2-byte
 * little-endian code, payload) and hands each to the server; writes reply frames. The socket is
 * tied to its account after 1, 2 or 3 and to its role after 29.
 */
final class Session implements Runnable {
    private final GameServer server;
    private final Socket socket;
    private final OutputStream out;
    Account account;
    Role role;
    /** The storage list (13) is appended to by the client, so it goes out once per login. */
    boolean storageSent;
    /** Where the bot is shown to this client, 0 when it is not. */
    int botMap, botX, botY;
    /** Set once the client has placed the role on its map after entering (first 22). */
    boolean placed;
    /** The open trade, the network battle, and the player this client invited to a duel. */
    Bot.Trade trade;
    Bot.Fight fight;
    int duelTarget;
    /** The bot's duel invitation to this client waits for an answer. */
    boolean botInvited;
    /** When the role entered (for the time online, 51) and the server NPC's page (67). */
    long since;
    int npcPage;
    /** The last heartbeat (79) and how many came on this connection. */
    long lastHeartbeat;
    int heartbeats;
    /** Set when the bot has said goodbye here; it comes back at the next map change. */
    boolean botGone;

    Session(GameServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                int code = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] payload = new byte[len];
                in.readFully(payload);
                server.handle(this, new Packet.In(code, payload));
            }
        } catch (IOException e) {
            // the client closed the connection, or the server stops
        } finally {
            close();
            server.left(this);
        }
    }

    void send(Packet.Out p) {
        byte[] b = p.payload();
        if (GameServer.TRACE) {
            System.out.println("stand-in -> " + p.code + " (" + b.length + " bytes)" + (role != null ? " to " + role.id : ""));
        }
        byte[] frame = new byte[b.length + 4];
        frame[0] = (byte) b.length;
        frame[1] = (byte) (b.length >> 8);
        frame[2] = (byte) p.code;
        frame[3] = (byte) (p.code >> 8);
        System.arraycopy(b, 0, frame, 4, b.length);
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    boolean inGame() {
        return role != null;
    }
}
