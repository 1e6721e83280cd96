/*
 * Reads an NFC-A tag in reader mode and reports its decoded user data to a single listener. The
 * callback passed to enableReaderMode runs readTag, which uses an NtagReader to check the format,
 * optionally authenticate with a password chosen by the tag's page-5 value, read the data and
 * checksum pages, and compare the stored checksum with one computed from the UID, data and pepper.
 * Password patterns and the pepper must be set before a tag is scanned. Each scan or abort ends
 * with the listener cleared, so setListener must be called again before the next tag is handled.
 */
package jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.provider.Settings;
import android.util.SparseArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The class to control read card information.
 */
public class NfcReader {
    /**
     * Values decoded from user pages 5 and 4 (4-byte big-endian ints) and page 6 (a 2-byte signed
     * short), built only after the checksum matched.
     */
    public static class ScanResult {
        private final int dataPage5;
        private final int dataPage4;
        private final int dataPage6;

        public ScanResult(int dataPage5, int dataPage4, int dataPage6) {
            this.dataPage5 = dataPage5;
            this.dataPage4 = dataPage4;
            this.dataPage6 = dataPage6;
        }

        public int getDataPage5() {
            return dataPage5;
        }

        public int getDataPage4() {
            return dataPage4;
        }

        public int getDataPage6() {
            return dataPage6;
        }
    }

    /**
     * For one scan, exactly one of these is called, after which the reader drops the listener.
     */
    public interface Listener {
        void onAbort();

        void onScanned(ScanResult scanResult);
        void onError(Throwable error);
    }

    /**
     * Password and expected acknowledgement (PACK) for one tag family, stored as raw bytes for the
     * PWD_AUTH exchange.
     */
    private static class PasswordPattern {
        final byte[] password;
        final byte[] pack;

        public PasswordPattern(String password, String pack) {
            this.password = hexToBytes(password);
            this.pack = hexToBytes(pack);
        }

        /**
         * Parses the hex text as a long, writes it big-endian into 8 bytes and keeps the last
         * length/2 bytes; "1234" gives 00 00 00 00 00 00 12 34 and then {0x12, 0x34}. The text
         * must fit a signed long, or Long.parseLong throws NumberFormatException.
         */
        public byte[] hexToBytes(String hexadecimal) {
            var bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            bb.putLong(Long.parseLong(hexadecimal, 16));
            var bytes = bb.array();
            int offset = hexadecimal.length() / 2;
            return Arrays.copyOfRange(bytes, bytes.length - offset, bytes.length);
        }
    }

    private final NfcAdapter nfcAdapter;
    private final Activity activity;
    /**
     * Keyed by the int read from data page 5, which selects the password sent to the tag.
     */
    private final SparseArray<PasswordPattern> passwordPatterns = new SparseArray<>();
    /**
     * Fixed 8-byte buffer mixed into the checksum; bytes not overwritten by setPepper stay as they
     * were.
     */
    private final byte[] pepper = new byte[8];
    private Listener listener = null;

    public NfcReader(Activity activity) {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        this.activity = activity;
    }

    private void clearListener() {
        listener = null;
    }

    /**
     * Steps run in a fixed order on one connection, which try-with-resources closes even on
     * failure. verifyFormat loads page 5, which authenticate needs to pick a password, before
     * readUserData fetches the data and checksum pages.
     */
    private ScanResult readTag(Tag tag) throws IOException {
        try (var tech = NfcA.get(tag)) {
            tech.connect();

            var ntagReader = new NtagReader();
            ntagReader.verifyFormat(tech);
            authenticate(tech, ntagReader);
            ntagReader.readUserData(tech);

            // The checksum stored on the card must match the one computed
            // from the tag UID, the user data and the pepper.
            final byte[] expectedChecksum = ntagReader.getSignature();
            // The stored signature must be copied before this point, because updateChecksum
            // overwrites pages 8-15 of the in-memory copy with the computed digest.
            ntagReader.setPepper(pepper);
            ntagReader.updateChecksum(tag.getId());
            final byte[] actualChecksum = ntagReader.getSignature();
            if (!Arrays.equals(actualChecksum, expectedChecksum)) {
                throw new NfcException(NfcException.ErrorCode.WRONG_CHECKSUM);
            }

            int dataPage5 = ntagReader.getDataPage5();
            int dataPage4 = ntagReader.getDataPage4();
            int dataPage6 = ntagReader.getDataPage6();
            return new ScanResult(dataPage5, dataPage4, dataPage6);
        }
    }

    /**
     * Throws PASSWORD_REQUIRED when patterns exist but none matches the tag's page-5 value.
     */
    private void authenticate(NfcA tech, NtagReader ntagReader) throws NfcException {
        // When the pattern is not specified, the authentication is skipped.
        if (passwordPatterns.size() == 0) {
            return;
        }
        var pattern = passwordPatterns.get(ntagReader.getDataPage5());
        if (pattern == null) {
            throw new NfcException(NfcException.ErrorCode.PASSWORD_REQUIRED);
        }
        ntagReader.authenticate(tech, pattern.password, pattern.pack);
    }

    /**
     * Returns 1 when the device lacks the NFC system feature and 0 otherwise.
     */
    public int checkNfcFeature() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return 1;
        }
        return 0;
    }

    public void addPasswordPattern(int dataPage5, String password, String pack) {
        passwordPatterns.append(dataPage5, new PasswordPattern(password, pack));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies at most 8 bytes; a longer array is truncated and a shorter one overwrites only its
     * own length.
     */
    public void setPepper(byte[] pepper) {
        System.arraycopy(pepper, 0, this.pepper, 0,
                Math.min(pepper.length, this.pepper.length));
    }

    public boolean isNfcEnabled() {
        return nfcAdapter.isEnabled();
    }

    /**
     * Reader mode is limited to NFC-A and skips the platform's NDEF check and sounds. Any
     * exception from readTag, including IOException and NfcException, reaches the listener through
     * onError.
     */
    public void startListen() {
        nfcAdapter.enableReaderMode(activity,
                new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        if (listener == null) {
                            return;
                        }
                        try {
                            var scanResult = readTag(tag);
                            // Listener is read again because abort may have cleared it while the
                            // tag was being read.
                            if (listener != null) {
                                listener.onScanned(scanResult);
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        } finally {
                            // Runs after success or failure, so a listener receives at most one
                            // result.
                            clearListener();
                        }
                    }
                },
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                        | NfcAdapter.FLAG_READER_NFC_A, null);
    }

    /**
     * Reader mode is disabled only while the activity is alive; abort then notifies any listener
     * still waiting.
     */
    public void stopListen() {
        if (!activity.isDestroyed()) {
            nfcAdapter.disableReaderMode(activity);
        }
        abort();
    }

    public void abort() {
        // A local copy keeps onAbort on the listener that was set at entry, even if the field is
        // changed before clearListener runs.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onAbort();
        }
        clearListener();
    }

    /**
     * Returns false when no activity can handle the NFC settings intent.
     */
    public boolean openDeviceSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
