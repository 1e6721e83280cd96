/*
 * An IOException that carries a fixed ErrorCode, whose message becomes the exception message.
 * Being an IOException, it passes through the throws clauses of the tag-reading code.
 * NfcScannerBridge sends its numeric code to Unity on failure.
 */
package jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner;

import java.io.IOException;

public class NfcException extends IOException {
    public final ErrorCode errorCode;

    /**
     * Codes 2001 to 2006 name specific scan failures, and 9999 covers any other error.
     */
    public enum ErrorCode {
        COMMUNICATION_FAILURE(2001, "Nfc communication error."),
        WRONG_FORMAT(2002, "Wrong magic number."),
        PASSWORD_REQUIRED(2003, "No match password for the card."),
        WRONG_PASSWORD(2004, "Failed to authenticate password."),
        WRONG_PACK(2005, "Verification Error: Wrong ACK response."),
        WRONG_CHECKSUM(2006, "Checksum is unmatched."),

        UNKNOWN(9999, "Unknown Error");

        public final int code;
        public final String message;
        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public NfcException(final ErrorCode errorCode) {
        this(errorCode, null);
    }

    public NfcException(final ErrorCode errorCode, Throwable cause) {
        super(errorCode.message, cause);
        this.errorCode = errorCode;
    }
}
