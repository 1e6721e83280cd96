/*
 * Builds the URIs, bodies and headers of the SDK's requests. Bodies are JSON objects of string
 * parameters with the sandbox flag; headers carry the ids, the event date, the retry count, the
 * app id and option, a SHA-256 signature salted with the app salt, and the SDK and FCM versions.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiRequestHelper {
    private ApiRequestHelper() {
    }

    /**
     * Joins by plain concatenation, so the slash must be in one part: a server URL ending in /api
     * with the path /session gives /api/session.
     */
    static Uri getUri(String serverUrl, String relativePath) {
        return Uri.parse(serverUrl + relativePath);
    }

    /** Each token becomes a query parameter, e.g. EVENT_ID=10002. */
    static Uri getUri(String serverUrl, String relativePath, Map<String, String> tokens) {
        // Appending keeps any query already in the joined URI, and the builder percent-encodes
        // each value.
        Uri.Builder builder = getUri(serverUrl, relativePath).buildUpon();
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            builder.appendQueryParameter(token.getKey(), token.getValue());
        }
        return builder.build();
    }

    static byte[] createBody(Map<String, String> params, boolean isSandbox) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // JSONObject.put with a null value removes the key, so a null parameter such as a
                // missing label is absent from the body rather than sent as null.
                json.put(param.getKey(), param.getValue());
            }
            // Added after the parameters, so it replaces any parameter named sandbox; sent as the
            // string 1 or 0, not a boolean.
            json.put("sandbox", isSandbox ? "1" : "0");
        } catch (JSONException e) {
            OmoteLog.e("Cannot build request body: %s", e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] createMeasurementEventBody(int eventId, String action, String label, String orderId,
                                             String sku, String itemName, int price, int quantity,
                                             String currency, boolean isSandbox) {
        // Numbers become decimal strings, e.g. eventId 10002, price 120 and quantity 2 give
        // "10002", "120" and "2"; null strings drop out in createBody.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("eventId", String.valueOf(eventId));
        params.put("action", action);
        params.put("label", label);
        params.put("orderId", orderId);
        params.put("sku", sku);
        params.put("itemName", itemName);
        params.put("price", String.valueOf(price));
        params.put("quantity", String.valueOf(quantity));
        params.put("currency", currency);
        return createBody(params, isSandbox);
    }

    static Map<String, String> createV1Headers(Context context, ApiConfig config, Date eventDate,
                                               String appViewerId, String uniqueId, String persistentId,
                                               int retryCount, PlatformInfoProvider provider) {
        Map<String, String> headers = createCommonHeaders(context, config, eventDate, uniqueId, persistentId, retryCount, provider);
        headers.put("X-App-Viewer-Id", appViewerId);
        return headers;
    }

    static Map<String, String> createV2Headers(Context context, ApiConfig config, Date eventDate,
                                               String userId, String deviceId, String uniqueId,
                                               String persistentId, int retryCount, PlatformInfoProvider provider) {
        // V2 carries user and device ids where V1 carries the app viewer id; both extend the same
        // common headers, and neither set of ids enters the signature.
        Map<String, String> headers = createCommonHeaders(context, config, eventDate, uniqueId, persistentId, retryCount, provider);
        headers.put("X-User-Id", userId);
        headers.put("X-Device-Id", deviceId);
        return headers;
    }

    private static Map<String, String> createCommonHeaders(Context context, ApiConfig config, Date eventDate,
                                                           String uniqueId, String persistentId, int retryCount,
                                                           PlatformInfoProvider provider) {
        // SimpleDateFormat holds mutable state, so each call makes its own instead of sharing one
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The pattern writes a literal Z, which is only true because the zone is UTC; the device
        // zone would give a local time marked Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(eventDate);
        String appId = String.valueOf(config.getAppId());
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("X-App-Id", appId);
        headers.put("X-App-Option", config.getAppOption());
        headers.put("X-Package-Name", context.getPackageName());
        headers.put("X-Unique-Id", uniqueId);
        headers.put("X-Persistent-Id", persistentId);
        headers.put("X-Event-Date", date);
        headers.put("X-Retry-Count", String.valueOf(retryCount));
        headers.put("X-Sdk-Version", Omotenashi.getSdkVersion());
        headers.put("X-Fcm-Version", provider.getFcmVersion());
        // The signed text reuses the X-Event-Date string, so both headers name the same second; a
        // null uniqueId enters as the text null.
        headers.put("X-Signature", sha256(appId + ":" + uniqueId + ":" + date + ":" + config.getAppSalt()));
        return headers;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives ff),
            // so the 32-byte digest gives 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
