/*
 * Serializes each core request result into a JSON object and sends it as a string to the Unity
 * method CallbackOnRequestResult. The target is the game object currently named by OmotenashiBase.
 * Header and body maps become arrays of key/value objects, and numeric codes are sent as strings.
 */
package jp.zenvanex.omotenashi.unity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import jp.zenvanex.omotenashi.core.ApiResultType;
import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback plugin for messaging to Unity.
 */

class OmotenashiCallback implements CallbackBlock {
    private static final String CALLBACK_METHOD_REQUEST_RESULT = "CallbackOnRequestResult";

    public OmotenashiCallback() {
    }

    /**
     * Any result type other than the three listed reaches Unity as "-1".
     */
    private static String convertToUnityResult(ApiResultType apiResultType) {
        switch (apiResultType) {
            case SUCCESS:
                return "1";
            case FAILURE:
                return "0";
            case SKIPPED:
                return "-2";
            default:
                return "-1";
        }
    }

    private JSONArray mapToKeyValueJsonArray(Map<String, String> map) {
        final JSONArray array = new JSONArray();
        // Entries follow the map's own iteration order. When a put fails, the partly filled object
        // is still appended.
        map.forEach((k, v) -> {
            final JSONObject obj = new JSONObject();
            try {
                obj.put("key", k);
                obj.put("value", v);
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", k, v);
            }
            array.put(obj);
        });
        return array;
    }

    @Override
    public void onRequestResult(RequestResponse res) {
        final JSONObject json = new JSONObject();
        try {
            // Sends the enum ordinal, so reordering the request type constants changes the numbers
            // Unity receives.
            json.put("type", String.valueOf(res.getRequestType().ordinal()));
            json.put("result", convertToUnityResult(res.getResultType()));
            json.put("header", mapToKeyValueJsonArray(res.getHeaders()));
            json.put("body", mapToKeyValueJsonArray(res.getBody()));
            json.put("endpoint", res.getEndpoint());
            json.put("statusCode", String.valueOf(res.getResponseCode()));
            // reason is always an empty string on this path.
            json.put("reason", "");
        } catch (JSONException e) {
            // On failure, the fields added so far are still sent.
            OmoteLog.e("Cannot append JSON element: %s", e.toString());
        }
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_REQUEST_RESULT, json.toString());
    }
}
