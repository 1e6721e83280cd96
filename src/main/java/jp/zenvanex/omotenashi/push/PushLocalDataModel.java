/*
 * Holds one scheduled local notification as an immutable object, built from a JSON object whose
 * keys are the LOCAL_DATA_KEY_* constants. fromJson reads the required fields with getString, so a
 * missing key throws JSONException. It reads the optional fields through
 * SafeJSONUtil.safeOptString, optInt and optLong, and keeps the source JSON so getJsonData can
 * return the whole payload. fromIntent is the Intent entry point: it checks the notification type,
 * reads the string extra under EXTRA_KEY and parses it, turning every failure into null after a
 * warning. The getters only return values fixed at construction.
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

public class PushLocalDataModel {
    /**
     * Intent extra name whose string value fromIntent parses as the JSON payload.
     */
    public static final String EXTRA_KEY = "envelop";

    /**
     * Intent extra name under which the broadcast receiver finds the JSON payload of a delivered
     * local notification.
     */
    public static final String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";

    /**
     * Payload keys. fromJson requires label, scheduled id, scheduled time, notification id and
     * message; title, image path, extra, priority and when are optional.
     */
    public static final String LOCAL_DATA_KEY_LABEL = "LOCAL_DATA_KEY_LABEL";
    public static final String LOCAL_DATA_KEY_SCHEDULED_ID = "LOCAL_DATA_KEY_SCHEDULED_ID";
    public static final String LOCAL_DATA_KEY_SCHEDULED_AT = "LOCAL_DATA_KEY_SCHEDULED_AT";
    public static final String LOCAL_DATA_KEY_NOTIFICATION_ID = "LOCAL_DATA_KEY_NOTIFICATION_ID";
    public static final String LOCAL_DATA_KEY_TITLE = "LOCAL_DATA_KEY_TITLE";
    public static final String LOCAL_DATA_KEY_MESSAGE = "LOCAL_DATA_KEY_MESSAGE";
    public static final String LOCAL_DATA_KEY_IMAGE_PATH = "LOCAL_DATA_KEY_IMAGE_PATH";
    public static final String LOCAL_DATA_KEY_EXTRA = "LOCAL_DATA_KEY_EXTRA";
    public static final String LOCAL_DATA_KEY_PRIORITY = "LOCAL_DATA_KEY_PRIORITY";
    public static final String LOCAL_DATA_KEY_WHEN = "LOCAL_DATA_KEY_WHEN";

    private final @NonNull
    String _labelId;
    private final @NonNull
    String _notificationId;
    private final @Nullable
    String _scheduledId;
    private final @NonNull
    Calendar _scheduledAt;
    private final @Nullable
    String _messageTitle;
    private final @NonNull
    String _messageText;
    private final @Nullable
    String _imagePath;
    private final @Nullable
    String _extra;
    private final LocalNotificationPriority _localNotificationPriority;
    /**
     * Value of LOCAL_DATA_KEY_WHEN, or 0 when that key is absent or not a number.
     */
    private final long _timeInMillis;

    /**
     * The JSON object the model was parsed from, kept as given rather than rebuilt from the
     * fields.
     */
    private final @NonNull
    JSONObject _jsonData;

    private PushLocalDataModel(
            @NonNull String labelId,
            @NonNull String notificationId,
            @Nullable String scheduledId,
            @NonNull Calendar scheduledAt,
            @Nullable String messageTitle,
            @NonNull String messageText,
            @Nullable String imagePath,
            @Nullable String extra,
            LocalNotificationPriority localNotificationPriority,
            long timeInMillis,
            @NonNull JSONObject jsonData
    ) {
        _labelId = labelId;
        _notificationId = notificationId;
        _scheduledId = scheduledId;
        _scheduledAt = scheduledAt;
        _messageTitle = messageTitle;
        _messageText = messageText;
        _imagePath = imagePath;
        _extra = extra;
        _localNotificationPriority = localNotificationPriority;
        _timeInMillis = timeInMillis;

        _jsonData = jsonData;
    }

    /**
     * Never throws. It returns null when the intent is not of the Local type, carries no payload
     * or an empty one, or the payload fails to parse or lacks a required key.
     */
    static @Nullable
    PushLocalDataModel fromIntent(@NonNull Intent intent) {
        if (NotificationType.fromIntent(intent) != NotificationType.Type.Local) {
            return null;
        }

        String jsonText = intent.getStringExtra(EXTRA_KEY);
        if (TextUtils.isEmpty(jsonText)) {
            OmoteLog.w("Empty local notification data");
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonText);
            return PushLocalDataModel.fromJson(json);
        } catch (JSONException e) {
            OmoteLog.w("Invalid local notification data: %s", jsonText);
            return null;
        }
    }

    public static PushLocalDataModel fromJson(@NonNull JSONObject json) throws JSONException {
        String labelId = json.getString(LOCAL_DATA_KEY_LABEL);
        String notificationId = json.getString(LOCAL_DATA_KEY_NOTIFICATION_ID);
        String scheduledId = json.getString(LOCAL_DATA_KEY_SCHEDULED_ID);
        // The scheduled-time string goes through the same helper the remote model uses for its
        // created_at value.
        Calendar scheduledAt = UtilDataModelHelper.getCreatedAtFromString(
                json.getString(LOCAL_DATA_KEY_SCHEDULED_AT)
        );
        String message = json.getString(LOCAL_DATA_KEY_MESSAGE);

        // Optional fields: title, image path and extra are read without throwing when the key is
        // absent.
        String title = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_TITLE);
        String imagePath = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_IMAGE_PATH);
        String extra = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_EXTRA);
        // The raw priority defaults to high when the key is missing or not a number, and
        // LocalNotificationPriority wraps it.
        LocalNotificationPriority priority = LocalNotificationPriority.PRIORITY_FROM_VALUE(
                json.optInt(LOCAL_DATA_KEY_PRIORITY, LocalNotificationPriority.PRIORITY_VALUE_HIGH)
        );
        long whenToLaunch = json.optLong(LOCAL_DATA_KEY_WHEN, 0L);

        // Argument order differs from the reads above: the constructor takes the title before the
        // message text.
        return new PushLocalDataModel(
                labelId,
                notificationId,
                scheduledId,
                scheduledAt,
                title,
                message,
                imagePath,
                extra,
                priority,
                whenToLaunch,
                json
        );
    }

    public
    @Nullable
    String getExtraString() {
        return _extra;
    }

    /**
     * The label, not the notification id, serves as this model's id.
     */
    public
    @NonNull String getId() { return _labelId; }

    public
    @Nullable
    String getImagePath() {
        return _imagePath;
    }

    public
    @NonNull
    JSONObject getJsonData() {
        return _jsonData;
    }

    public LocalNotificationPriority getLocalNotificationPriority() {
        return _localNotificationPriority;
    }

    public
    @NonNull String getMessage() {
        return _messageText;
    }

    /**
     * Kept as a string. The notifier parses it to an int and does not post anything if that parse
     * fails.
     */
    public
    @NonNull String getNotificationId() {
        return _notificationId;
    }

    public
    @NonNull Calendar getScheduledAt() {
        return _scheduledAt;
    }

    public
    @Nullable
    String getScheduledId() {
        return _scheduledId;
    }

    public long getTimeInMillis() {
        return _timeInMillis;
    }

    public
    @Nullable
    String getTitle() {
        return _messageTitle;
    }
}
