/*
 * Tests NfcScannerBridge with Robolectric's NFC adapter shadow and in-memory NtagCard tags. Setup
 * makes NFC hardware and the NFC feature present, then initializes the bridge and gives it an
 * 8-byte pepper. A tap starts a scan naming the game object and its three result methods,
 * dispatches the tag, and returns the newest message, so each outcome text can be compared
 * directly. Card bytes are laid out so the magic value, the password pattern, the digest and the
 * transceive limit can each be set to pass or fail.
 */
package jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import ntag.NtagCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    private static final byte[] UID = {4, 1, 2, 3, 4, 5, 6};
    private static final byte[] PEPPER = {9, 8, 7, 6, 5, 4, 3, 2};
    private UnityPlayerActivity activity;

    @Before
    public void initialize() {
        // Hardware is declared present before the activity and the bridge are set up, so both run
        // with it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        UnityPlayer.messages.clear();
        NfcScannerBridge.initialize();
        NfcScannerBridge.setPepper(PEPPER);
    }

    /** A card holding counter 12, serial 3456, code 7 and the digest of its data. */
    private static NtagCard card(int maxTransceiveLength, byte magic, byte[] pepper) throws Exception {
        // Bytes 12 34 56 78 and AB CD match the hex strings the tests pass to addPasswordPattern,
        // and a pattern with 0000 instead gets "Wrong ACK response". The last argument caps the
        // length of each transceive.
        NtagCard card = new NtagCard(UID, new byte[] {0x12, 0x34, 0x56, 0x78}, new byte[] {(byte) 0xAB, (byte) 0xCD},
                maxTransceiveLength);
        ByteBuffer pages = ByteBuffer.wrap(card.pages);
        // Byte 12 holds the magic value: 0xE9 is accepted, and 0x00 is rejected as a wrong magic
        // number.
        pages.put(12, magic);
        // From byte 16 the card holds serial 3456 as an int, counter 12 as an int at 20, and code
        // 7 as a short at 24, all big-endian as ByteBuffer writes by default.
        pages.putInt(16, 3456).putInt(20, 12).putShort(24, (short) 7);
        // The SHA-256 digest covers the UID, bytes 16 to 31 and the pepper, and is stored from
        // byte 32. A card built with a different pepper gets "Checksum is unmatched".
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(UID);
        sha.update(card.pages, 16, 16);
        sha.update(pepper);
        pages.position(32);
        pages.put(sha.digest());
        return card;
    }

    private String[] tap(NtagCard card) {
        // A tag dispatched with no pending scan sends nothing, as errorsAndAbort shows, so the
        // scan is started first.
        NfcScannerBridge.scan("Reader", "OnOk", "OnAbort", "OnError");
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(card.tag());
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void setupQueries() {
        // With hardware and the feature both present the result is 0. After dispose the same query
        // throws IllegalStateException.
        assertEquals(0, NfcScannerBridge.checkNfcFeature());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertTrue(NfcScannerBridge.isNfcEnabled());
        assertTrue(NfcScannerBridge.openDeviceSettings());
        NfcScannerBridge.dispose();
        try {
            NfcScannerBridge.checkNfcFeature();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void scanOfAGoodCardSendsItsNumbers() throws Exception {
        NfcScannerBridge.addPasswordPattern(12, "12345678", "ABCD");
        NfcScannerBridge.startListen();
        // The reply lists counter, serial and code, zero-padded to 10, 10 and 5 digits. The same
        // card with an 8-byte transceive limit gives the same numbers.
        assertArrayEquals(new String[] {"Reader", "OnOk", "0000000012,0000003456,00007"}, tap(card(64, (byte) 0xE9, PEPPER)));
        assertArrayEquals(new String[] {"Reader", "OnOk", "0000000012,0000003456,00007"}, tap(card(8, (byte) 0xE9, PEPPER)));
    }

    @Test
    public void errorsAndAbort() throws Exception {
        NfcScannerBridge.startListen();
        // Each error text is a code, a colon and a message. Startlisten without any password
        // pattern still reaches the magic and digest checks.
        assertEquals("2002:Wrong magic number.", tap(card(64, (byte) 0x00, PEPPER))[2]);
        assertEquals("2006:Checksum is unmatched.", tap(card(64, (byte) 0xE9, new byte[8]))[2]);
        // A limit of 3 bytes per transceive ends in a communication error.
        assertEquals("2001:Nfc communication error.", tap(card(3, (byte) 0xE9, PEPPER))[2]);
        // With only a pattern for 99 added, the card finds no password.
        NfcScannerBridge.addPasswordPattern(99, "12345678", "ABCD");
        assertEquals("2003:No match password for the card.", tap(card(64, (byte) 0xE9, PEPPER))[2]);
        // A pattern for 12 whose last string is 0000 instead of ABCD fails at the ACK check.
        NfcScannerBridge.addPasswordPattern(12, "12345678", "0000");
        assertEquals("2005:Verification Error: Wrong ACK response.", tap(card(64, (byte) 0xE9, PEPPER))[2]);

        int before = UnityPlayer.messages.size();
        // This tag arrives after the previous scan has already answered and with no new scan, so
        // no message is added.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(card(64, (byte) 0xE9, PEPPER).tag());
        assertEquals(before, UnityPlayer.messages.size());

        NfcScannerBridge.scan("Reader", "OnOk", "OnAbort", "OnError");
        // Stopping while a scan is pending sends that scan's abort method with empty text and
        // takes the adapter out of reader mode.
        NfcScannerBridge.stopListen();
        assertArrayEquals(new String[] {"Reader", "OnAbort", ""}, UnityPlayer.messages.get(before));
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
    }
}
