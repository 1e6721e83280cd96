package jp.zenvanex.omotenashi.core;

import java.util.UUID;

final class IdentifierUtil {
    private IdentifierUtil() {
    }

    /** A new random id for one request. */
    static String createApiRequestId() {
        return UUID.randomUUID().toString();
    }
}
