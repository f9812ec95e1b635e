package viewer;

import static org.junit.Assert.assertEquals;

import cgi.CgiResponse;

import common.ProtoBufDVRInfo;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class D3ProtoBufUtilTest {
    @Test
    public void relayNamesFollowTheDvrsCount() {
        ProtoBufDVRInfo.DVRInfo dvr = ProtoBufDVRInfo.DVRInfo.newBuilder().addRelayName("Gate").addRelayName("").addRelayName("Old").build();
        CgiResponse.DvrInfo two = CgiResponse.DvrInfo.newBuilder().setRelayCount(2).build();
        assertEquals(Arrays.asList("Gate", "Relay 2"), D3ProtoBufUtil.buildEntries(RuntimeEnvironment.getApplication(), dvr, two, false));
        assertEquals(Collections.emptyList(), D3ProtoBufUtil.buildEntries(RuntimeEnvironment.getApplication(), dvr, null, false));
        assertEquals(Arrays.asList("Gate", "Relay 2", "Old"), D3ProtoBufUtil.buildEntries(RuntimeEnvironment.getApplication(), dvr, null, true));
    }
}
