/*
 * Holds one server push message as an immutable object, parsed from JSON with a required "message"
 * section, an optional "v2" section and an optional "extra" object. fromJson needs id,
 * notification_id and the message text inside "message" and throws JSONException without them;
 * title and created_at are optional. The v2 section supplies priority, category and a large image
 * URL, translated by the nested enums or left null when v2 or the key is missing. fromIntent wraps
 * this for an Intent extra and returns null on any failure.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.SafeJSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteDataModel {
    /**
     * Intent extra name whose value fromIntent parses; it is also the top-level key of the extra
     * object.
     */
    public static final String EXTRA_KEY = "extra";

    /**
     * Top-level key of the message section. The same word is reused inside that section for the
     * body text.
     */
    private static final String REMOTE_DATA_KEY_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_ID = "id";
    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";
    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_TITLE = "title";
    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";
    private static final String REMOTE_DATA_KEY_V2 = "v2";
    private static final String REMOTE_DATA_KEY_V2_PRIORITY = "priority";
    private static final String REMOTE_DATA_KEY_V2_CATEGORY = "category";
    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";
    private static final String REMOTE_DATA_KEY_EXTRA = "extra";

    /**
     * Wire values accepted for v2 priority and category. Matching uses equals, so it is exact and
     * case-sensitive.
     */
    private static final String PRIORITY_KEY_LOW = "low";
    private static final String PRIORITY_KEY_DEFAULT = "default";
    private static final String PRIORITY_KEY_HIGH = "high";
    private static final String CATEGORY_KEY_PROMO = "promo";
    private static final String CATEGORY_KEY_SOCIAL = "social";

    private final @NonNull
    String _messageId;
    private final @NonNull
    String _notificationId;
    private final @NonNull
    String _messageText;
    private final @Nullable
    String _messageTitle;
    private final @NonNull
    Calendar _created_at;
    private final @Nullable
    PriorityType _priority;
    private final @Nullable
    CategoryType _category;
    private final @Nullable
    String _largeImageUrl;
    /**
     * The raw extra object, or null when it is absent or not an object.
     */
    private final @Nullable
    JSONObject _extra;

    private final @NonNull
    JSONObject _jsonData;


    private PushRemoteDataModel(
            @NonNull String messageId,
            @NonNull String notificationId,
            @NonNull String messageText,
            @Nullable String messageTitle,
            @NonNull Calendar created_at,
            @Nullable PriorityType priority,
            @Nullable CategoryType category,
            @Nullable String largeImageUrl,
            @Nullable JSONObject extra,

            @NonNull JSONObject jsonData
    ) {
        _messageId = messageId;
        _notificationId = notificationId;
        _messageText = messageText;
        _messageTitle = messageTitle;
        _created_at = created_at;
        _priority = priority;
        _category = category;
        _largeImageUrl = largeImageUrl;
        _extra = extra;

        _jsonData = jsonData;
    }

    /**
     * Returns null when the intent is not of the Remote type, the extra is empty, or parsing
     * fails.
     */
    static @Nullable
    PushRemoteDataModel fromIntent(@NonNull Intent intent) {
        if (NotificationType.fromIntent(intent) != NotificationType.Type.Remote) {
            return null;
        }

        String jsonText = intent.getStringExtra(EXTRA_KEY);
        if (TextUtils.isEmpty(jsonText)) {
            OmoteLog.w("Empty remote notification data");
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonText);
            return PushRemoteDataModel.fromJson(json);
        } catch (JSONException e) {
            OmoteLog.w("Invalid remote notification data: %s", jsonText);
            return null;
        }
    }

    public static PushRemoteDataModel fromJson(@NonNull JSONObject json) throws JSONException {
        // getJSONObject throws if "message" is missing or not a JSON object. That is why the
        // listener turns each string section into an object before calling this.
        JSONObject message_data = json.getJSONObject(REMOTE_DATA_KEY_MESSAGE);
        String id = message_data.getString(REMOTE_DATA_KEY_MESSAGE_ID);
        String notificationId = message_data.getString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID);
        String message = message_data.getString(REMOTE_DATA_KEY_MESSAGE_MESSAGE);
        String title = SafeJSONUtil.safeOptString(message_data, REMOTE_DATA_KEY_MESSAGE_TITLE);
        Calendar createdAt =
                UtilDataModelHelper.getCreatedAtFromString(
                        SafeJSONUtil.safeOptString(message_data, REMOTE_DATA_KEY_MESSAGE_CREATED_AT)
                );

        // Without a v2 section, priority, category and image URL all stay null.
        PriorityType priority = null;
        CategoryType category = null;
        String largeImageUrl = null;
        JSONObject v2Data = json.optJSONObject(REMOTE_DATA_KEY_V2);
        if (v2Data != null) {
            priority = PriorityType.parse(
                    SafeJSONUtil.safeOptString(v2Data, REMOTE_DATA_KEY_V2_PRIORITY)
            );
            category = CategoryType.parse(
                    SafeJSONUtil.safeOptString(v2Data, REMOTE_DATA_KEY_V2_CATEGORY)
            );
            largeImageUrl = SafeJSONUtil.safeOptString(v2Data, REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // optJSONObject gives null when extra is absent or not an object. The full json is still
        // kept for getJsonData.
        JSONObject extra = json.optJSONObject(REMOTE_DATA_KEY_EXTRA);

        return new PushRemoteDataModel(id, notificationId, message, title, createdAt, priority, category, largeImageUrl, extra, json);
    }

    static public enum CategoryType {
        PROMO(CATEGORY_KEY_PROMO), SOCIAL(CATEGORY_KEY_SOCIAL);

        private final String mName;

        CategoryType(String name) {
            mName = name;
        }

        /**
         * Exact lookup: "promo" gives PROMO, while "Promo", an unknown value or null gives null.
         */
        static public @Nullable
        CategoryType parse(String value) {
            if (value == null) {
                return null;
            }

            for (CategoryType item : CategoryType.values()) {
                if (item.mName.equals(value)) {
                    return item;
                }
            }

            return null;
        }
    }

    static public enum PriorityType {
        LOW(PRIORITY_KEY_LOW), DEFAULT(PRIORITY_KEY_DEFAULT), HIGH(PRIORITY_KEY_HIGH);

        private final String mName;

        PriorityType(String name) {
            mName = name;
        }

        /**
         * Same lookup as CategoryType.parse: "high" gives HIGH, and anything unmatched or null
         * gives null, which the notifier maps to the default priority.
         */
        static public @Nullable
        PriorityType parse(String value) {
            if (value == null) {
                return null;
            }

            for (PriorityType item : PriorityType.values()) {
                if (item.mName.equals(value)) {
                    return item;
                }
            }

            return null;
        }
    }

    public
    @Nullable
    CategoryType getCategory() {
        return _category;
    }

    public
    @NonNull
    Calendar getCreatedAt() {
        return _created_at;
    }

    public
    @Nullable
    JSONObject getExtra() {
        return _extra;
    }

    public
    @NonNull
    JSONObject getJsonData() {
        return _jsonData;
    }

    public
    @Nullable
    String getLargeImageUrl() {
        return _largeImageUrl;
    }

    public
    @NonNull
    String getMessage() {
        return _messageText;
    }

    public
    @NonNull
    String getMessageId() {
        return _messageId;
    }

    public
    @NonNull
    String getNotificationId() {
        return _notificationId;
    }

    public
    @Nullable
    PriorityType getPriority() {
        return _priority;
    }

    public
    @Nullable
    String getTitle() {
        return _messageTitle;
    }
}
