package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

public final class SafeJSONUtil {
    private SafeJSONUtil() {
    }

    /** The string under key, or null when the key is absent or null. */
    public static String safeOptString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }
}
