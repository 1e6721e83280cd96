package jp.co.zenvanex.cardml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardMlErrorTest {
    @Test
    public void invalidModelBytesReachTheGameAsAnError() throws Exception {
        UnityPlayer.messages.clear();
        assertNull(UnityRuntime.startCardDetection(new byte[] {1, 2, 3}));
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("CardML", message[0]);
        assertEquals("CallbackErrorReported", message[1]);
        assertEquals("OrtException", new JSONObject(message[2]).getString("type"));
    }
}
