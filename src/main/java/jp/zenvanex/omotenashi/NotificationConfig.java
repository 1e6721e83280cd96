/*
 * Describes how push notifications are shown: channel id and name, importance, an optional shared
 * icon color, and whether an intent proxy activity is used. The Builder gathers these values and
 * build() passes them to NotificationConfigProxy, which answers the interface getters. For the
 * channel name and the icon color, a value set on the builder wins. Otherwise the proxy reads
 * manifest meta-data on each getter call and finally falls back to fixed defaults.
 */
package jp.zenvanex.omotenashi;

import android.app.NotificationManager;
import android.content.Context;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

public interface NotificationConfig {
    String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";

    String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default";

    /**
     * 0 is also a valid ARGB value (fully transparent), so the separate has-color flag, not this
     * value, decides whether a color was given.
     */
    int INVALID_NOTIFICATION_ICON_COLOR = 0;

    final class Builder {
        private final Context context;

        private NotificationImportance importance = NotificationImportance.DEFAULT;

        /**
         * -1 marks "unset". getNotificationName treats any id of 0 or below the same way and looks
         * in meta-data instead.
         */
        private int notificationNameResId = -1;

        private String notificationChannelId = DEFAULT_NOTIFICATION_CHANNEL_ID;

        private int commonNotificationIconColor = INVALID_NOTIFICATION_ICON_COLOR;
        /**
         * Set by either color setter, so a color deliberately set to 0 stays distinct from no
         * color at all.
         */
        private boolean hasCommonNotificationIconColor = false;

        private boolean useIntentProxyActivity = false;

        public Builder(Context context) {
            this.context = context;
        }

        public NotificationConfig build() {
            // When neither color setter was called, the proxy receives the invalid 0 with the flag
            // false and later consults meta-data.
            int iconColor = hasCommonNotificationIconColor ? commonNotificationIconColor
                    : INVALID_NOTIFICATION_ICON_COLOR;

            return new NotificationConfig.NotificationConfigProxy(context, importance.getImportanceValue(),
                    notificationNameResId, notificationChannelId,
                    iconColor, hasCommonNotificationIconColor, useIntentProxyActivity);
        }

        public Builder setCommonNotificationIconColor(int iconColor) {
            commonNotificationIconColor = iconColor;
            hasCommonNotificationIconColor = true;
            return this;
        }

        /**
         * Context.getColor resolves the resource immediately against the current theme and
         * configuration, and it throws Resources.NotFoundException for an unknown id.
         */
        public Builder setCommonNotificationIconColorResId(int colorResId) {
            commonNotificationIconColor = context.getColor(colorResId);
            hasCommonNotificationIconColor = true;
            return this;
        }

        public Builder setImportance(final NotificationImportance importance) {
            this.importance = importance;
            return this;
        }

        public Builder setNotificationChannelId(final String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        public Builder setNotificationNameResId(int nameResId) {
            this.notificationNameResId = nameResId;
            return this;
        }

        public Builder useIntentProxyActivity(boolean isIntentProxyActivityUsed) {
            useIntentProxyActivity = isIntentProxyActivityUsed;
            return this;
        }

        /**
         * Wraps the NotificationManager importance constants so callers choose from a closed set;
         * build() passes on only the int value.
         */
        public enum NotificationImportance {
            UNSPECIFIED(NotificationManager.IMPORTANCE_UNSPECIFIED),
            NONE(NotificationManager.IMPORTANCE_NONE),
            MIN(NotificationManager.IMPORTANCE_MIN),
            LOW(NotificationManager.IMPORTANCE_LOW),
            DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
            HIGH(NotificationManager.IMPORTANCE_HIGH),
            MAX(NotificationManager.IMPORTANCE_MAX);

            private final int importance;

            NotificationImportance(int importance) {
                this.importance = importance;
            }

            public int getImportanceValue() {
                return this.importance;
            }
        }
    }

    class NotificationConfigProxy implements NotificationConfig {
        private final Context context;
        private final MetaDataAccessor metaDataAccessor;
        private final int importance;
        private final int notificationNameResId;
        private final String notificationChannelId;

        private final int commonNotificationIconColor;
        private final boolean hasCommonNotificationIconColor;

        private final boolean useIntentProxyActivity;

        private static final String KEY_NOTIFICATION_CHANNEL_NAME =
                "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";

        private static final String KEY_NOTIFICATION_ICON_COLOR = "OMOTENASHI_PUSH_NOTIFICATION_ICON_COLOR";

        NotificationConfigProxy(Context context, int importance, int notificationNameResId,
                                String notificationChannelId,
                                final int commonNotificationIconColor,
                                final boolean hasCommonNotificationIconColor,
                                final boolean useIntentProxyActivity) {
            this.context = context;
            this.importance = importance;
            this.notificationNameResId = notificationNameResId;
            this.notificationChannelId = notificationChannelId;
            this.commonNotificationIconColor = commonNotificationIconColor;
            this.hasCommonNotificationIconColor = hasCommonNotificationIconColor;
            this.useIntentProxyActivity = useIntentProxyActivity;

            // Built once per proxy and shared by all three meta-data helpers below.
            AppControllerAccessor accessor = new AppControllerAccessor(context);
            metaDataAccessor = new MetaDataAccessor(accessor);
        }

        /**
         * An Integer in meta-data is treated as a color resource id and resolved through getColor.
         * A missing entry or any other type yields defaultColor.
         */
        private int getColorFromMetaData(String key, int defaultColor) {
            final Object obj = metaDataAccessor.getObject(key);
            return (obj instanceof Integer) ? context.getColor((Integer) obj) : defaultColor;
        }

        /**
         * An Integer is treated as a string resource id, a String is used directly, and anything
         * else, including absence, gives null.
         */
        private String getStringFromMetaData(final String key) {
            final Object obj = metaDataAccessor.getObject(key);
            return (obj instanceof Integer) ? context.getResources().getString((Integer) obj) :
                    (obj instanceof String) ? (String) obj :
                            null;
        }

        private boolean hasIntInMetaData(final String key) {
            final Object obj = metaDataAccessor.getObject(key);
            return obj instanceof Integer;
        }

        @Override
        public int getCommonNotificationIconColor() {
            // Example: no builder color and meta-data holding a color resource returns the
            // resolved color; meta-data holding a literal string returns 0. Check
            // hasCommonNotificationIconColor first, because it tests the same conditions.
            return hasCommonNotificationIconColor ? commonNotificationIconColor :
                    getColorFromMetaData(KEY_NOTIFICATION_ICON_COLOR, INVALID_NOTIFICATION_ICON_COLOR);
        }

        @Override
        public int getImportance() {
            return importance;
        }

        @Override
        public String getNotificationChannelId() {
            return notificationChannelId;
        }

        @Override
        public String getNotificationName() {
            // Precedence: a builder resource id above 0, then the meta-data name, then "Default".
            if (notificationNameResId <= 0) {
                final String metaName = getStringFromMetaData(KEY_NOTIFICATION_CHANNEL_NAME);
                return (metaName != null) ? metaName : DEFAULT_NOTIFICATION_CHANNEL_NAME;
            } else {
                return context.getResources().getString(notificationNameResId);
            }
        }

        @Override
        public boolean hasCommonNotificationIconColor() {
            // True exactly when getCommonNotificationIconColor returns a real color: one was set
            // on the builder, or meta-data holds an Integer.
            return hasCommonNotificationIconColor ||
                    hasIntInMetaData(KEY_NOTIFICATION_ICON_COLOR);
        }

        @Override
        public boolean useIntentProxyActivity() {
            return useIntentProxyActivity;
        }
    }

    int getCommonNotificationIconColor();

    int getImportance();

    String getNotificationChannelId();

    String getNotificationName();

    boolean hasCommonNotificationIconColor();

    boolean useIntentProxyActivity();
}
