/*
 * Splits each incoming audio packet into equal per-channel blocks, queues only the selected
 * channel's block, and plays the queued blocks in order on its own thread. setAudioData may be
 * called from any thread and feeds a bounded queue that run drains into a streaming AudioTrack.
 * kill ends the loop within one poll timeout, and deinit stops and releases the track, so it
 * belongs after the loop has ended.
 */
package viewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the stream's audio: PCM 16-bit mono at 8 kHz. An audio packet holds one block per channel
 * of the model's layout (model 4: 16 channels, 5: 8, 6: 4); the selected channel's block is played.
 */
public class PlayAudio extends Thread {
    private static final int SAMPLE_RATE = 8000;
    /**
     * Bounded to 64 blocks; offer in setAudioData drops a new block rather than blocking the
     * caller when playback falls behind.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(64);
    private final AudioTrack track;
    private volatile boolean running = true;

    public PlayAudio() {
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 3200 bytes, which at 8000 two-byte samples per second is 0.2 s of
        // audio.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 3200), AudioTrack.MODE_STREAM);
    }

    public static boolean isValidModel(int model) {
        return channelsOf(model) > 0;
    }

    static int channelsOf(int model) {
        switch (model) {
            case 4:
                return 16;
            case 5:
                return 8;
            case 6:
                return 4;
            default:
                return 0;
        }
    }

    /** Queues the selected channel's block of one audio packet. */
    public void setAudioData(int model, byte[] data, int selectedChannel) {
        int blocks = channelsOf(model);
        // An unknown model gives 0 blocks and returns here, which also keeps the division below
        // from dividing by zero.
        if (blocks == 0 || selectedChannel < 0 || selectedChannel >= blocks) {
            return;
        }
        // Integer division: with model 5 (8 blocks) a 2560-byte packet gives 320-byte blocks and
        // channel 2 is bytes 640 to 959; any remainder bytes at the end of a packet are never
        // played.
        int size = data.length / blocks;
        queue.offer(Arrays.copyOfRange(data, selectedChannel * size, (selectedChannel + 1) * size));
    }

    public void clear() {
        queue.clear();
    }

    @Override
    public void run() {
        track.play();
        while (running) {
            try {
                // Polling with a timeout rather than take() lets the loop recheck running at least
                // every 100 ms after kill.
                byte[] block = queue.poll(100, TimeUnit.MILLISECONDS);
                if (block != null) {
                    track.write(block, 0, block.length);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread without stopping the track; deinit does that.
                return;
            }
        }
    }

    public void kill() {
        running = false;
    }

    public void deinit() {
        track.stop();
        track.release();
    }
}
