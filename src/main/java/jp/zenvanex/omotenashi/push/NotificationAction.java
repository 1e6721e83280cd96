package jp.zenvanex.omotenashi.push;

/** The action of a local notification: the local prefix, a dot and the notification's label. */
final class NotificationAction {
    static final String LOCAL_NOTIFICATION_ACTION_PREFIX = "jp.co.zenvanex.sdk.launch_from_local_notification";

    private NotificationAction() {
    }

    static String getLocalNotificationActionWithLabel(String label) {
        return LOCAL_NOTIFICATION_ACTION_PREFIX + "." + label;
    }

    /** The label inside an action made by getLocalNotificationActionWithLabel, else null. */
    static String getLocalNotificationLabelFromAction(String action) {
        String prefix = LOCAL_NOTIFICATION_ACTION_PREFIX + ".";
        return action != null && action.startsWith(prefix) ? action.substring(prefix.length()) : null;
    }
}
