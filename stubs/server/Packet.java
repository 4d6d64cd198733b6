// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

import java.io.ByteArrayOutputStream;

/**
 * Payloads in the client's byte order: little-endian numbers, strings as a 2-byte byte length
 * then UTF-16LE code units. In reads a received payload, Out builds one to send.
 */
final class Packet {

    private Packet() {
    }

    static final class In {
        final int code;
        private final byte[] data;
        private int pos;

        In(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        int length() {
            return data.length;
        }

        int remaining() {
            return data.length - pos;
        }

        /** Signed, as the client's byte fields. */
        int s8() {
            return pos < data.length ? data[pos++] : 0;
        }

        int u8() {
            return s8() & 0xff;
        }

        int i16() {
            return (short) (u8() | u8() << 8);
        }

        int i32() {
            return u8() | u8() << 8 | u8() << 16 | u8() << 24;
        }

        String str() {
            int n = i16();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < n && pos + 1 < data.length; i += 2) {
                sb.append((char) (u8() | u8() << 8));
            }
            return sb.toString();
        }

        byte[] bytes(int n) {
            byte[] b = new byte[Math.max(0, Math.min(n, remaining()))];
            System.arraycopy(data, pos, b, 0, b.length);
            pos += b.length;
            return b;
        }
    }

    static final class Out {
        final int code;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out(int code) {
            this.code = code;
        }

        Out u8(int v) {
            buf.write(v);
            return this;
        }

        Out i16(int v) {
            buf.write(v);
            buf.write(v >> 8);
            return this;
        }

        Out i32(int v) {
            i16(v);
            return i16(v >> 16);
        }

        Out str(String s) {
            i16(s.length() * 2);
            for (int i = 0; i < s.length(); i++) {
                i16(s.charAt(i));
            }
            return this;
        }

        Out bytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        byte[] payload() {
            return buf.toByteArray();
        }
    }
}
