/*
 * Reads an NTAG-style tag page by page into a local memory image and decodes values from it. Pages
 * are fetched with FAST_READ in blocks sized to the adapter's transceive limit, and page n is
 * stored at byte offset 4n. A caller first runs verifyFormat (pages 3-5), may then authenticate,
 * then runs readUserData (pages 4-15). It can then compare getSignature with the SHA-256 digest
 * that updateChecksum writes over the same pages.
 */
package jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner;

import android.nfc.tech.NfcA;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NtagReader {
    /**
     * 45 pages of 4 bytes (180 bytes), indexed by tag page number.
     */
    private final byte[] memory;
    private final byte[] pepper;

    public static final int PAGE_CAPABILITY = 3;
    public static final int PAGE_DATA_0 = 4;
    public static final int PAGE_DATA_1 = 5;
    public static final int PAGE_DATA_2 = 6;
    /**
     * Bytes of user data hashed into the checksum: pages 4 to 7.
     */
    public static final int ADDRS_DATA_BYTE = 16;
    public static final int PAGE_CHECKSUM_INDEX = 8;

    public static final int PAGE_WIDTH = 4;
    /**
     * Length of the SHA-256 digest, stored in pages 8 to 15.
     */
    public static final int SIGNATURE_BYTE = 32;

    // Number of UID bytes reserved in the checksum input.
    private static final int UID_BYTE = 7;

    private static final byte CMD_FAST_READ = 0x3A;
    private static final byte CMD_PWD_AUTH = 0x1B;

    public NtagReader() {
        this.memory = new byte[45 * PAGE_WIDTH];
        this.pepper = new byte[8];

        Arrays.fill(memory, (byte) 0);
    }

    private int pageOffset(int pageIndex) {
        return PAGE_WIDTH * pageIndex;
    }

    /**
     * Big-endian decode: 4 bytes give an int, 2 bytes a signed short widened to int, and any other
     * size is read with getChar.
     */
    private int readValue(byte[] bytes, int offset, int size) {
        var bb = ByteBuffer.allocate(size);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(bytes, offset, size);
        if (size == Integer.BYTES) {
            return bb.getInt(0);
        } else if (size == Short.BYTES) {
            return bb.getShort(0);
        } else {
            return bb.getChar(0);
        }
    }

    /**
     * Splits the range into reads of at most maxTransceiveLength/4 pages. With a limit of 16
     * bytes, pages 4-15 are read as 4-7, 8-11 and 12-15, and the last block is cut short at `to`.
     */
    private void readPages(NfcA tech, int from, int to) throws IOException {
        int numPagesInRead = tech.getMaxTransceiveLength() / PAGE_WIDTH;
        if (numPagesInRead <= 0) {
            throw new NfcException(NfcException.ErrorCode.COMMUNICATION_FAILURE);
        }
        if (numPagesInRead >= (to - from + 1)) {
            readPageBlock(tech, from, to);
        } else {
            var pageIndex = from;
            while (pageIndex <= to) {
                readPageBlock(tech, pageIndex, Math.min(pageIndex + numPagesInRead - 1, to));
                pageIndex += numPagesInRead;
            }
        }
    }

    /**
     * FAST_READ returns all pages from `from` to `to`, inclusive; any other length counts as a
     * communication failure.
     */
    private void readPageBlock(NfcA tech, int from, int to) throws IOException {
        var bytes = tech.transceive(new byte[] { CMD_FAST_READ, (byte) from, (byte) to });
        if (bytes.length != ((to - from + 1) * PAGE_WIDTH)) {
            throw new NfcException(NfcException.ErrorCode.COMMUNICATION_FAILURE);
        }
        writePage(from, bytes);
    }

    public byte getCapabilityByte() {
        return memory[pageOffset(PAGE_CAPABILITY)];
    }

    public void writeAt(int pageIndex, int offset, byte[] bytes) {
        int writeOffset = pageOffset(pageIndex) + offset;
        System.arraycopy(bytes, 0, memory, writeOffset, bytes.length);
    }

    public void writePage(int pageIndex, byte[] bytes) {
        writeAt(pageIndex, 0, bytes);
    }

    /**
     * Reads the smallest span covering pages 3, 4 and 5, so pages 4 and 5 are already available
     * before readUserData.
     */
    public void verifyFormat(NfcA tech) throws IOException {
        List<Integer> indexes = Arrays.asList(PAGE_CAPABILITY, PAGE_DATA_0, PAGE_DATA_1);
        int from = Collections.min(indexes);
        int to = Collections.max(indexes);
        readPages(tech, from, to);

        // Cards have a magic number 0xE9 (233 in decimal).
        if (getCapabilityByte() != (byte) 0xE9) {
            throw new NfcException(NfcException.ErrorCode.WRONG_FORMAT);
        }
    }

    /**
     * Sends PWD_AUTH followed by the password. A transceive IOException is reported as
     * WRONG_PASSWORD, and a reply that differs from the expected acknowledgement is reported as
     * WRONG_PACK.
     */
    public void authenticate(NfcA tech, byte[] password, byte[] ack) throws NfcException {
        byte[] bytes;
        try {
            var buf = ByteBuffer.allocate(1 + password.length);
            bytes = buf.put(CMD_PWD_AUTH).put(password).array();
            bytes = tech.transceive(bytes);
        } catch (IOException e) {
            throw new NfcException(NfcException.ErrorCode.WRONG_PASSWORD, e);
        }
        if (!Arrays.equals(bytes, ack)) {
            throw new NfcException(NfcException.ErrorCode.WRONG_PACK);
        }
    }

    public void setPepper(byte[] pepper) {
        System.arraycopy(pepper, 0, this.pepper, 0,
                Math.min(pepper.length, this.pepper.length));
    }

    public int getDataPage4() {
        int offset = pageOffset(PAGE_DATA_0);
        return readValue(memory, offset, Integer.BYTES);
    }

    // Reads the user data pages together with the stored checksum pages.
    public void readUserData(NfcA tech) throws IOException {
        // Pages 4 to 15 are 48 bytes: 16 data bytes followed by the 32-byte stored checksum.
        readPages(tech, PAGE_DATA_0, 15);
    }

    /**
     * Hash input is 31 bytes: UID in the first 7 (unused positions stay zero), data pages 4-7,
     * then the 8-byte pepper. A UID longer than 7 bytes overflows the buffer. The digest replaces
     * pages 8-15 in memory.
     */
    public void updateChecksum(byte[] uidBytes) {
        var buf = ByteBuffer.allocate(UID_BYTE + ADDRS_DATA_BYTE + pepper.length);
        buf.put(uidBytes);
        buf.put(memory, pageOffset(PAGE_DATA_0), ADDRS_DATA_BYTE);
        buf.put(pepper);
        var array = buf.array();
        try {
            var digester = MessageDigest.getInstance("SHA-256");
            writePage(PAGE_CHECKSUM_INDEX, digester.digest(array));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Cannot calculate checksum on this device.", e);
        }
    }

    public int getDataPage5() {
        int offset = pageOffset(PAGE_DATA_1);
        return readValue(memory, offset, Integer.BYTES);
    }

    public int getDataPage6() {
        int offset = pageOffset(PAGE_DATA_2);
        // Only the first 2 bytes of page 6 are used, sign-extended, so FF FF reads as -1.
        return readValue(memory, offset, Short.BYTES);
    }

    /**
     * Copies bytes 32 to 63, which are pages 8 to 15.
     */
    public byte[] getSignature() {
        int from = pageOffset(PAGE_CHECKSUM_INDEX);
        int to = from + SIGNATURE_BYTE;
        return Arrays.copyOfRange(memory, from, to);
    }
}
