/*
 * Connects a TCP socket to the game server on its own thread. It then reads frames made of a
 * 2-byte little-endian payload length, a 2-byte message code and the payload, and passes each
 * frame to the canvas's dispatchMessage. Outgoing messages go through the PacketWriter created
 * once the streams are open. Progress reaches the canvas through onNetworkEvent: 2 once connected,
 * 4 for a drop or a bad frame after that, and 0 or 3 when connecting fails. run finishes by
 * calling stop, which can also be called from outside to shut the link.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Reads length-prefixed frames from one socket on its own thread and hands them to the owner's
 * dispatchMessage; every end of the connection is reported through onNetworkEvent.
 */
public final class SocketClient extends NetworkWorker {
	
    public SocketConnection socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public PacketWriter writer;

    public SocketClient(MainCanvas canvas) {
        super(canvas);
    }

    /**
     * Messages sent before run has created the writer are dropped without notice.
     */
    public final void send(int code, byte[] data, int length) {
        if(writer != null) {
            writer.enqueue(code, data, length);
        }
    }

    public final void run() {
        try {
            // The last argument asks for timeout exceptions.
            // The JAD/manifest attribute Game-Server overrides the built-in address.
            String server = canvas.midlet.getAppProperty("Game-Server");
            socket = (SocketConnection)Connector.open(server != null ? server : "socket://203.0.113.10:5001", Connector.READ_WRITE, true);
            // LINGER is set to 5 seconds, and DELAY to 0, which turns
            // off small-packet coalescing.
            socket.setSocketOption(SocketConnection.LINGER, 5);
            socket.setSocketOption(SocketConnection.DELAY, 0);
            inputStream = socket.openInputStream();
            outputStream = socket.openOutputStream();
            // The writer exists before event 2 fires, so the canvas can send as soon as it hears
            // of the connection.
            writer = new PacketWriter(outputStream, this.canvas);
            canvas.onNetworkEvent(2);
            
            // Frames: 2-byte little-endian payload length, 2-byte message code, payload
            while(true) {
                int i, packetLen;
                // Bytes are read one at a time and appended at bufferLength, and the length is
                // then read from offset 0, which relies on the buffer being empty at the start of
                // each frame.
                if((i = inputStream.read()) == -1) {
                    canvas.onNetworkEvent(4);
                    break;
                }
                readBuffer[bufferLength++] = (byte)i;
                if((i = inputStream.read()) == -1) {
                    canvas.onNetworkEvent(4);
                    break;
                }
                readBuffer[bufferLength++] = (byte)i;
                packetLen = GameUtil.readShortLittle(readBuffer, 0);
                // A length that reads as negative (high byte 0x80 or more), that is larger than
                // payload, or that cannot fit after the bytes already buffered ends the connection
                // with event 4.
                if(packetLen < 0 || packetLen > payload.length || bufferLength + packetLen + 2 > readBuffer.length) {
                    canvas.onNetworkEvent(4);
                    break;
                }
                int idx = 0;
                
                // Reads the 2 code bytes plus packetLen payload bytes: length bytes 05 00 lead to
                // 7 more reads and a 9-byte frame.
                for(; idx < packetLen + 2; idx++) {
                    if((i = inputStream.read()) == -1) break;
                    readBuffer[bufferLength++] = (byte)i;
                }
                
                if(i == -1) {
                    canvas.onNetworkEvent(4);
                    break;
                }
                
                if(bufferLength >= 4) {
                    packetLen = GameUtil.readShortLittle(readBuffer, 0);
                    if(bufferLength < packetLen + 4) {
                        continue;
                    }
                    idx = 0;
                    
                    // Dispatches each complete frame in the buffer, moving idx past its 4-byte
                    // header and payload.
                    while(bufferLength - idx >= packetLen + 4) {
                        short msgCode = GameUtil.readShortLittle(readBuffer, idx + 2);
                        // The same payload array is filled for every message, so dispatchMessage
                        // has to copy any bytes it keeps after the call.
                        System.arraycopy(readBuffer, idx + 4, payload, 0, packetLen);
                        canvas.dispatchMessage(msgCode, payload, packetLen);
                        idx += packetLen + 4;
                        // Reads the next length only when both of its bytes are buffered.
                        if(idx + 2 <= bufferLength) {
                            packetLen = GameUtil.readShortLittle(readBuffer, idx);
                        }
                    }
                    
                    // Moves any unused bytes to the front so that the next frame's length sits at
                    // offset 0.
                    bufferLength -= idx;
                    if(bufferLength > 0) {
                        System.arraycopy(readBuffer, idx, readBuffer, 0, bufferLength);
                    }
                }
            }
        } catch(ConnectionNotFoundException cnfe) {
            System.out.println("ConnectionNotFoundException");
            // Failing to open the connection reports 0.
            canvas.onNetworkEvent(0);
        } catch(SecurityException se) {
            System.out.println("SecurityException");
            // A SecurityException reports 3.
            canvas.onNetworkEvent(3);
        } catch(IOException ioe) {
            // stop() closes the streams under a blocking read; the flag keeps that expected
            // failure from being reported as a drop. Before the writer exists the connection never
            // opened (e.g. refused), which is a failed connect.
            if(!stopped) {
                canvas.onNetworkEvent(writer == null ? 0 : 4);
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            canvas.onNetworkEvent(0);
            e.printStackTrace();
        }
        
        // Releases the streams and the socket however the loop ended.
        stop();
        System.out.println("quit");
    }

    /**
     * Clears the writer's queue, then closes the input, the output and the socket in that order.
     * Each step is skipped while its object is still null, so stop can run before the connection
     * opens.
     */
    public final void stop() {
        try {
            stopped = true;
            if(writer != null) {
                writer.clear();
            }
            
            if(inputStream != null) {
                inputStream.close();
            }
            
            if(outputStream != null) {
                outputStream.close();
            }
            
            if(socket != null) {
                socket.close();
            }
        } catch(IOException ioe) {
            System.out.println("test1");
        }
    }
}
