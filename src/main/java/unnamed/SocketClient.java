package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Reads length-prefixed frames from one socket on its own thread and hands them to the owner's
 * dispatchMessage; every end of the connection is reported through onNetworkEvent.
 */
public final class SocketClient extends NetworkWorker {
	
    public SocketConnection socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public PacketWriter handler;

    public SocketClient(MainCanvas ui) {
        super(ui);
    }

    /**
     * Silently dropped until run has created the writer, so nothing sent before the connection
     * opens is queued.
     */
    public final void send(int code, byte[] data, int offset) {
        if(handler != null) {
            handler.enqueue(code, data, offset);
        }
    }

    public final void run() {
        try {
            // Mode 3 is Connector.READ_WRITE; the last argument asks for timeout exceptions.
            // The JAD/manifest attribute Game-Server overrides the built-in address.
            String server = out.midlet.getAppProperty("Game-Server");
            socket = (SocketConnection)Connector.open(server != null ? server : "socket://203.0.113.10:5001", 3, true);
            // Option 1 is SocketConnection.LINGER (5 seconds), option 0 is DELAY, where 0 turns
            // off small-packet coalescing.
            socket.setSocketOption((byte)1, 5);
            socket.setSocketOption((byte)0, 0);
            inputStream = ((InputConnection)socket).openInputStream();
            outputStream = ((OutputConnection)socket).openOutputStream();
            handler = new PacketWriter(outputStream, this.out);
            out.onNetworkEvent(2);
            
            // Frames: 2-byte little-endian payload length, 2-byte message code, payload
            while(true) {
                int i, packetLen;
                if((i = inputStream.read()) == -1) {
                    out.onNetworkEvent(4);
                    break;
                }
                sendBuffer[bufferLength++] = (byte)i;
                if((i = inputStream.read()) == -1) {
                    out.onNetworkEvent(4);
                    break;
                }
                sendBuffer[bufferLength++] = (byte)i;
                packetLen = GameUtil.readShortLittle(sendBuffer, 0);
                // The length is read signed, so prefixes of 32768 or more come out negative and
                // close the connection.
                if(packetLen < 0 || packetLen > recvBuffer.length || bufferLength + packetLen + 2 > sendBuffer.length) {
                    out.onNetworkEvent(4);
                    break;
                }
                int idx = 0;
                
                // Reads the 2 code bytes plus the payload, e.g. prefix 05 00 needs 7 more bytes
                // for a 9-byte frame.
                for(; idx < packetLen + 2; idx++) {
                    if((i = inputStream.read()) == -1) break;
                    sendBuffer[bufferLength++] = (byte)i;
                }
                
                if(i == -1) {
                    out.onNetworkEvent(4);
                    break;
                }
                
                if(bufferLength >= 4) {
                    packetLen = GameUtil.readShortLittle(sendBuffer, 0);
                    if(bufferLength < packetLen + 4) {
                        continue;
                    }
                    idx = 0;
                    
                    // Several whole frames can sit in the buffer; each one takes packetLen + 4
                    // bytes.
                    while(bufferLength - idx >= packetLen + 4) {
                        short msgCode = GameUtil.readShortLittle(sendBuffer, idx + 2);
                        System.arraycopy(sendBuffer, idx + 4, recvBuffer, 0, packetLen);
                        out.dispatchMessage(msgCode, recvBuffer, packetLen);
                        idx += packetLen + 4;
                        if(idx + 2 <= bufferLength) {
                            packetLen = GameUtil.readShortLittle(sendBuffer, idx);
                        }
                    }
                    
                    // A partial frame is moved to offset 0 so its length prefix is read from the
                    // start next time.
                    bufferLength -= idx;
                    if(bufferLength > 0) {
                        System.arraycopy(sendBuffer, idx, sendBuffer, 0, bufferLength);
                    }
                }
            }
        } catch(ConnectionNotFoundException cnfe) {
            System.out.println("ConnectionNotFoundException");
            out.onNetworkEvent(0);
        } catch(SecurityException se) {
            System.out.println("SecurityException");
            out.onNetworkEvent(3);
        } catch(IOException ioe) {
            // stop() closes the streams under a blocking read; the flag keeps that expected
            // failure from being reported as a drop. Before the writer exists the connection never
            // opened (e.g. refused), which is a failed connect.
            if(!stopped) {
                out.onNetworkEvent(handler == null ? 0 : 4);
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            out.onNetworkEvent(0);
            e.printStackTrace();
        }
        
        stop();
        System.out.println("quit");
    }

    public final void stop() {
        try {
            // Set before closing so the reading thread sees it when its read fails.
            stopped = true;
            if(handler != null) {
                handler.clear();
            }
            
            if(inputStream != null) {
                inputStream.close();
            }
            
            if(outputStream != null) {
                outputStream.close();
            }
            
            if(socket != null) {
                ((Connection)socket).close();
            }
        } catch(IOException ioe) {
            System.out.println("test1");
        }
    }
}
