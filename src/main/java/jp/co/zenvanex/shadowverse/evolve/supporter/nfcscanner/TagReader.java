/*
 * Holds an image of the first 45 four-byte pages of a tag and decodes fields at fixed page
 * offsets: magic byte on page 3, serial on page 4, counter on page 5, code in page 6's first two
 * bytes and a 32-byte digest on pages 8 to 15. Pages are fetched in chunks no larger than the link
 * allows. readHeader must run before authentication and readAllPages. computeDigest overwrites the
 * digest pages, so callers copy the stored digest before calling it.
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

public class TagReader {
    /**
     * 45 pages of 4 bytes is 180 bytes; reads only ever fill pages 3 to 15.
     */
    private final byte[] pages = new byte[sizeOf(45)];
    private final byte[] pepper = new byte[8];

    {
        Arrays.fill(pages, (byte)0);
    }

    /**
     * Length 4 gives an int and length 2 a signed short, so codes from 0x8000 up come out
     * negative; any other length reads a char. For example, bytes 00 00 01 2c give 300, and ff ff
     * at length 2 give -1.
     */
    private int readBigEndian(final byte[] bytes, final int offset, final int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(bytes, offset, length);
        if (length == 4) {
            return buffer.getInt(0);
        } else if (length == 2) {
            return buffer.getShort(0);
        } else {
            return buffer.getChar(0);
        }
    }

    private int pageToOffset(final int page) {
        return page * 4;
    }

    private int sizeOf(final int pages) {
        return pageToOffset(pages);
    }

    private void readRange(final NfcA nfc, final int pageFrom, final int pageTo) throws IOException {
        // Pages per transceive; a maximum of 64 bytes gives 16 pages, and 0 to 3 bytes gives 0,
        // which is treated as a failure.
        final int readUnit = nfc.getMaxTransceiveLength() / 4;
        if (readUnit <= 0) {
            throw new NfcException(NfcException.ErrorCode.COMMUNICATION_FAILURE);
        }
        if (readUnit >= pageTo - pageFrom + 1) {
            // Read all
            readChunk(nfc, pageFrom, pageTo);
        } else {
            // With a 4-page unit, pages 4 to 15 are read as 4 to 7, 8 to 11 and 12 to 15; the last
            // chunk is clipped to pageTo.
            int from = pageFrom;
            while (from <= pageTo) {
                int to = from + readUnit;
                readChunk(nfc, from, Math.min(to - 1, pageTo));
                from = to;
            }
        }
    }

    private void readChunk(final NfcA nfc, final int pageFrom, final int pageTo) throws IOException {
        // A command byte followed by the first and last page. The reply must be exactly 4 bytes
        // per page, or the read is treated as a communication failure.
        byte[] result = nfc.transceive(new byte[] { 0x3a, (byte)pageFrom, (byte)pageTo });
        if (result.length != (pageTo - pageFrom + 1) * 4) {
            throw new NfcException(NfcException.ErrorCode.COMMUNICATION_FAILURE);
        }
        storePage(pageFrom, result);
    }

    public int getCounter() {
        return readBigEndian(pages, pageToOffset(5), 4);
    }

    public byte[] getDigest() {
        final int offset = pageToOffset(8);
        return Arrays.copyOfRange(pages, offset, offset + 32);
    }

    public int getCode() {
        return readBigEndian(pages, pageToOffset(6), 2);
    }

    public byte getMagic() {
        return pages[pageToOffset(3)];
    }

    public int getSerial() {
        return readBigEndian(pages, pageToOffset(4), 4);
    }

    public void readHeader(final NfcA nfc) throws IOException {
        // Pages 3 to 5 give the magic byte, the serial and the counter needed to choose a
        // password.
        List<Integer> targets = Arrays.asList(3, 4, 5);
        readRange(nfc, Collections.min(targets), Collections.max(targets));
        if (getMagic() != (byte) 0xe9) {
            throw new NfcException(NfcException.ErrorCode.WRONG_FORMAT);
        }
    }

    public void readAllPages(final NfcA nfc) throws IOException {
        // Covers serial, counter, code, page 7 and the stored digest pages.
        readRange(nfc, 4, 15);
    }

    public void writeBytes(final int page, final int offset, final byte[] data) {
        // page and offset give the position in the image; data must fit inside the 180 bytes.
        System.arraycopy(data, 0, pages, pageToOffset(page) + offset, data.length);
    }

    public void storePage(final int page, final byte[] data) {
        writeBytes(page, 0, data);
    }

    public void setPepper(final byte[] pepper) {
        // Same truncation rule as NfcScanner.setPepper: at most 8 bytes are copied, and any
        // shorter input leaves the later bytes unchanged.
        System.arraycopy(pepper, 0, this.pepper, 0, Math.min(pepper.length, this.pepper.length));
    }

    public void authenticate(final NfcA nfc, final byte[] password, final byte[] pack) throws NfcException {
        // A command byte followed by the password bytes; a transport failure is reported as
        // WRONG_PASSWORD with the cause kept.
        byte[] cmd = ByteBuffer.allocate(1 + password.length).put((byte) 0x1B).put(password).array();
        byte[] response;
        try {
            response = nfc.transceive(cmd);
        } catch (IOException e) {
            throw new NfcException(NfcException.ErrorCode.WRONG_PASSWORD, e);
        }

        // The reply must equal the expected pack byte for byte.
        if (!Arrays.equals(response, pack)) {
            // auth failed
            throw new NfcException(NfcException.ErrorCode.WRONG_PACK);
        }
    }

    public void computeDigest(final byte[] uid) {
        // Sized for a 7-byte tag ID: 7 + 16 page bytes + 8 pepper = 31. A longer ID throws
        // BufferOverflowException, and a shorter one leaves trailing zero bytes that are still
        // hashed.
        byte[] data = ByteBuffer.allocate(pepper.length + 7 + 16)
                .put(uid)
                .put(pages, pageToOffset(4), 16)
                .put(pepper).array();
        try {
            // The 32-byte hash is written over pages 8 to 15, replacing the digest read from the
            // tag.
            storePage(8, MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Cannot calculate checksum on this device.", e);
        }
    }
}
