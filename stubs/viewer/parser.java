/*
 * Stand-in for the P2P vendor SDK's reply parser. The P2P service stand-in (p2pManager) delivers
 * the DVR's reply in framed chunks: 'P' '2', a 4-byte big-endian payload length, the payload, and a
 * one-byte checksum (sum of the payload bytes). This class checks a chunk and hands out its payload.
 */
package viewer;

import java.util.HashMap;
import java.util.Map;

public class parser {
    private final Map<Long, byte[]> results = new HashMap<>();
    private long nextHandle = 1;

    public long ParserInit() {
        long handle = nextHandle++;
        results.put(handle, null);
        return handle;
    }

    public boolean ParserSetReceivedData(long handle, byte[] data, int length) {
        if (!results.containsKey(handle) || data == null || length < 7 || data[0] != 'P' || data[1] != '2') {
            return false;
        }
        int size = ((data[2] & 0xff) << 24) | ((data[3] & 0xff) << 16) | ((data[4] & 0xff) << 8) | (data[5] & 0xff);
        if (size != length - 7) {
            return false;
        }
        byte[] payload = new byte[size];
        System.arraycopy(data, 6, payload, 0, size);
        if (checksum(payload) != data[length - 1]) {
            return false;
        }
        results.put(handle, payload);
        return true;
    }

    public byte[] ParserGetResultData(long handle) {
        return results.remove(handle);
    }

    static byte checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        return (byte) sum;
    }

    /** Frames one payload the way the P2P service sends it. */
    public static byte[] frame(byte[] payload) {
        byte[] chunk = new byte[payload.length + 7];
        chunk[0] = 'P';
        chunk[1] = '2';
        chunk[2] = (byte) (payload.length >>> 24);
        chunk[3] = (byte) (payload.length >>> 16);
        chunk[4] = (byte) (payload.length >>> 8);
        chunk[5] = (byte) payload.length;
        System.arraycopy(payload, 0, chunk, 6, payload.length);
        chunk[chunk.length - 1] = checksum(payload);
        return chunk;
    }
}
