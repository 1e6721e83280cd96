/*
 * Runs tag scans for one activity. startListen turns on NFC-A reader mode. Each discovered tag is
 * read, authenticated against the password table when it has entries, checked against its stored
 * digest, and reported to the current ScanListener. The listener is then cleared, so each scan
 * gets one outcome. Passwords are looked up by the counter read from the tag, so they and the
 * pepper must be set before the tag is read.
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

public class NfcScanner {
    private final Activity activity;
    private final NfcAdapter adapter;
    /**
     * Counter value to password and expected reply. append with an existing counter replaces that
     * entry.
     */
    private final SparseArray<Password> passwords = new SparseArray<>();
    /**
     * Fixed at 8 bytes and copied into each TagReader before the digest is computed.
     */
    private final byte[] pepper = new byte[8];
    private ScanListener listener = null;

    public NfcScanner(final Activity activity) {
        this.adapter = NfcAdapter.getDefaultAdapter(activity);

        this.activity = activity;
    }

    /**
     * Checks the system feature only, so it does not use the adapter.
     */
    public int checkNfcFeature() {
        PackageManager packageManager = activity.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return 1;
        }
        return 0;
    }

    public boolean isNfcEnabled() {
        return adapter.isEnabled();
    }

    public boolean openDeviceSettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            // True means a launch was attempted; false when no activity handles the NFC settings
            // intent.
            return true;
        } catch (ActivityNotFoundException activityNotFoundException) {
            return false;
        }
    }

    /**
     * Password のパターンを追加します。
     *
     * @param counter カウンタ値
     * @param password Password
     * @param pack PackKey
     */
    public void addPassword(final int counter, final String password, final String pack) {
        passwords.append(counter, new Password(password, pack));
    }

    /**
     * チェックサムの計算に使用する Pepper を設定します。
     *
     * @param pepper 最大 8 バイトの Pepper 値
     */
    public void setPepper(final byte[] pepper) {
        // Copies min(length, 8) bytes. Longer input is cut, and shorter input leaves the remaining
        // bytes from earlier calls; a 3-byte pepper after an 8-byte one keeps the old bytes 3 to
        // 7.
        System.arraycopy(pepper, 0, this.pepper, 0, Math.min(pepper.length, this.pepper.length));
    }

    public void setListener(final ScanListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        // Polls only NFC-A, skips the NDEF check and mutes platform sounds.
        adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(final Tag tag) {
                // With no listener the tag is not even read.
                if (getListener() == null) {
                    return;
                }
                try {
                    ScanResult result = readTagFor(tag);
                    // Checked again because cancel may have cleared the listener while the tag was
                    // being read; the lock keeps cancel from reporting the same scan in between.
                    synchronized (NfcScanner.this) {
                        if (getListener() != null) {
                            getListener().onSuccess(result);
                        }
                        finishScan();
                    }
                } catch (Exception e) {
                    synchronized (NfcScanner.this) {
                        if (getListener() != null) {
                            getListener().onFailure(e);
                        }
                        finishScan();
                    }
                } finally {
                    // Runs after success or failure, so a later cancel reports nothing and a new
                    // listener is needed for the next tag.
                    finishScan();
                }
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }

    public void stopListen() {
        // Reader mode is turned off only while the activity still exists; a pending listener gets
        // onCancel either way.
        if (!activity.isDestroyed()) {
            adapter.disableReaderMode(activity);
        }
        cancel();
    }

    public synchronized void cancel() {
        if (getListener() != null) {
            getListener().onCancel();
        }
        clearListener();
    }

    private ScanListener getListener() {
        return listener;
    }

    private void clearListener() {
        listener = null;
    }

    private void finishScan() {
        clearListener();
    }

    private ScanResult readTagFor(final Tag tag) throws IOException {
        // try-with-resources closes the connection even when a step throws.
        try (NfcA nfc = NfcA.get(tag)) {
            nfc.connect();

            TagReader reader = new TagReader();

            // The header must come first because authenticate needs its counter, and
            // authentication is done before the remaining pages are read.
            reader.readHeader(nfc);

            authenticate(nfc, reader);
            reader.readAllPages(nfc);

            // The stored digest must be copied now, because computeDigest writes the computed hash
            // over those same pages.
            byte[] currentDigest = reader.getDigest();
            reader.setPepper(pepper);

            reader.computeDigest(tag.getId());
            // Compares the digest read from the tag with the one computed from tag ID, pages 4 to
            // 7 and pepper.
            if (!Arrays.equals(currentDigest, reader.getDigest())) {
                throw new NfcException(NfcException.ErrorCode.WRONG_CHECKSUM);
            }

            final int counter = reader.getCounter();
            final int serial = reader.getSerial();
            final int code = reader.getCode();

            return new ScanResult(counter, serial, code);
        }
    }

    private void authenticate(final NfcA nfc, final TagReader reader) throws NfcException {
        // An empty table skips authentication entirely.
        if (passwords.size() == 0) {
            return;
        }
        int counter = reader.getCounter();
        Password password = passwords.get(counter);
        // A counter with no entry fails before any authentication command is sent.
        if (password == null) {
            throw new NfcException(NfcException.ErrorCode.PASSWORD_REQUIRED);
        }
        reader.authenticate(nfc, password.password, password.pack);
    }

    /**
     * Immutable values decoded from a verified tag.
     */
    public static class ScanResult {
        private final int counter;
        private final int serial;
        private final int code;

        public ScanResult(final int counter, final int serial, final int code) {
            this.counter = counter;
            this.serial = serial;
            this.code = code;
        }

        public int getCounter() {
            return counter;
        }

        public int getCode() {
            return code;
        }

        public int getSerial() {
            return serial;
        }

    }
    /**
     * For each scan, exactly one of these is called: success or failure after a read, or onCancel
     * from cancel.
     */
    public interface ScanListener {
        void onSuccess(ScanResult result);
        void onFailure(Throwable error);
        void onCancel();
    }

    private static class Password {
        final byte[] password;
        final byte[] pack;

        public Password(final String password, final String pack) {
            this.password = toBytes(password);
            this.pack = toBytes(pack);
        }

        /**
         * Parses the hex as a long, writes it as 8 big-endian bytes and keeps the last length/2 of
         * them. "12345678" gives 00 00 00 00 12 34 56 78, so the result is 12 34 56 78. Text above
         * 7fffffffffffffff throws NumberFormatException.
         */
        public byte[] toBytes(final String hexText) {
            final byte[] fullBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(Long.parseLong(hexText, 16)).array();
            int hexTextByteCount = hexText.length() / 2;
            return Arrays.copyOfRange(fullBytes, fullBytes.length - hexTextByteCount, fullBytes.length);
        }
    }
}
