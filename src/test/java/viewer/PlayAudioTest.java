package viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioTest {
    private static byte[] packet(int blocks) {
        byte[] data = new byte[blocks * 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i / 4);
        }
        return data;
    }

    @Test
    public void playsTheSelectedChannelsBlockOfTheModelsLayout() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        assertTrue(PlayAudio.isValidModel(4) && PlayAudio.isValidModel(5) && PlayAudio.isValidModel(6));
        assertFalse(PlayAudio.isValidModel(3) || PlayAudio.isValidModel(7));
        PlayAudio player = new PlayAudio();
        player.start();
        player.setAudioData(6, packet(4), 2);
        player.setAudioData(6, packet(4), 4);
        player.setAudioData(5, packet(8), 7);
        player.setAudioData(4, packet(16), 15);
        for (int i = 0; i < 100 && played.size() < 3; i++) {
            Thread.sleep(20);
        }
        player.kill();
        player.join();
        player.deinit();
        assertEquals(3, played.size());
        assertArrayEquals(new byte[]{2, 2, 2, 2}, played.get(0));
        assertArrayEquals(new byte[]{7, 7, 7, 7}, played.get(1));
        assertArrayEquals(new byte[]{15, 15, 15, 15}, played.get(2));
    }
}
