/*
 * Stand-in for an NTAG card (a device): 45 pages of 4 bytes and a 7-byte UID behind the tag
 * service that a real android.nfc.Tag and NfcA talk to. It answers FAST_READ (0x3A from to) with
 * those pages and PWD_AUTH (0x1B + 4-byte password) with its 2-byte PACK when the password
 * matches; anything else fails as a real card's NAK does.
 */
package ntag;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Arrays;

public class NtagCard implements INfcTag {
    public final byte[] uid;
    public final byte[] pages = new byte[45 * 4];
    private final byte[] password;
    private final byte[] pack;
    private final int maxTransceiveLength;

    public NtagCard(byte[] uid, byte[] password, byte[] pack, int maxTransceiveLength) {
        this.uid = uid.clone();
        this.password = password.clone();
        this.pack = pack.clone();
        this.maxTransceiveLength = maxTransceiveLength;
    }

    /** The tag a phone would hand to the reader callback when this card is tapped. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Tag tag = new Tag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 1, 0L, this);
        // Robolectric's shadow of NfcA.connect() does not reach the tag service, so the tag is
        // marked connected to NFC-A here, as a real connect() would mark it.
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (data.length == 3 && data[0] == 0x3A) {
            int from = data[1] & 0xff;
            int to = data[2] & 0xff;
            if (from <= to && to < 45) {
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
                        Arrays.copyOfRange(pages, from * 4, (to + 1) * 4));
            }
        } else if (data.length == 5 && data[0] == 0x1B
                && Arrays.equals(Arrays.copyOfRange(data, 1, 5), password)) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pack.clone());
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override public int connect(int handle, int technology) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return new int[] {TagTechnology.NFC_A}; }
    @Override public boolean isNdef(int handle) { return false; }
    @Override public boolean isPresent(int handle) { return true; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage message) { return -1; }
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return false; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return tag(); }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return maxTransceiveLength; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
