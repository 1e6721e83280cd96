/*
 * Classifies a launch intent by its "action" string extra: an exact remote action gives Remote,
 * and any action starting with the local prefix gives Local. Anything else, including a missing
 * extra, gives Unknown.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;
import android.text.TextUtils;

class NotificationType {
    private static final String INTENT_EXTRA_KEY_ACTION = "action";

    enum Type {
        Local,
        Remote,
        Unknown
    }

    private NotificationType() {
    }

    static Type fromIntent(Intent intent) {
        String action = intent.getStringExtra(INTENT_EXTRA_KEY_ACTION);
        if (TextUtils.isEmpty(action)) {
            return Type.Unknown;
        }
        return getNotificationTypeFromAction(action);
    }

    private static Type getNotificationTypeFromAction(String action) {
        if (action == null) {
            return Type.Unknown;
        }
        else if (action.equals(AppLaunchIntentFactory.REMOTE_NOTIFICATION_ACTION)) {
            return Type.Remote;
        }
        else if (action.startsWith(NotificationAction.LOCAL_NOTIFICATION_ACTION_PREFIX)) {
            return Type.Local;
        }
        else {
            return Type.Unknown;
        }
    }
}
