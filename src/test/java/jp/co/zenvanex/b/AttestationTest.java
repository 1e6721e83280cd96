/*
 * Checks the attestation call through a listener that appends "A:" plus the token or "B:" plus the
 * error to one StringBuilder, so each test compares a single string. Each call builds its own
 * activity and runs on a separate thread. That thread is joined before the string is read.
 */
package jp.co.zenvanex.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AttestationTest {
    private final StringBuilder outcome = new StringBuilder();
    private final BBCC listener = new BBCC() {
        @Override public void A(String jws) { outcome.append("A:").append(jws); }
        @Override public void B(String error) { outcome.append("B:").append(error); }
    };

    private String attest(String apiKey) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The call runs on its own thread and join waits for that thread to end. Outcome therefore
        // holds whatever was appended by then, and a callback delivered later would not be seen.
        Thread caller = new Thread(() -> new AABB().A(activity, apiKey, "nonce-1", listener, 5));
        caller.start();
        caller.join();
        return outcome.toString();
    }

    @Test
    public void jwsCarriesTheNonce() throws Exception {
        String result = attest("key");
        assertTrue(result, result.startsWith("A:"));
        // A JWS has three dot-separated parts, and the second is the payload in URL-safe Base64.
        // The nonce must appear inside that payload in its standard Base64 form.
        String payload = new String(Base64.decode(result.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains(Base64.encodeToString("nonce-1".getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void emptyApiKeyFailsWithTheStatusName() throws Exception {
        assertEquals("B:10: DEVELOPER_ERROR", attest(""));
    }

    @Test
    public void missingPlayServicesFailsAtOnce() throws Exception {
        // The property is cleared in finally, so a failed assertion cannot leave it set for later
        // tests.
        System.setProperty("gms.available", "false");
        try {
            assertEquals("B:GooglePlayServicesAvailable Error", attest("key"));
        } finally {
            System.clearProperty("gms.available");
        }
    }
}
