/*
 * Passes one received P2P chunk, with its size and sequence number, to the stream reader.
 */
package viewer;

public interface DataCallback {
    void onDataReceived(int receiveSize, int chunkNumber, byte[] chunkData);
}
