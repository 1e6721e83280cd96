/*
 * Reports whether the app may post notifications as one of three states, each carrying an int raw
 * value. getCurrentStatus first asks AndroidX NotificationManagerCompat through reflection, so the
 * library need not be on the classpath. If that yields null, it falls back to the platform
 * NotificationManager, and if that also yields null it returns UNKNOWN.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public enum NotificationStatus {
    UNKNOWN(-2),
    DENIED(0),
    AUTHORIZED(8);

    private final int value;

    NotificationStatus(int value) {
        this.value = value;
    }

    /**
     * Never returns null: each lookup that cannot decide returns null, and the last null becomes
     * UNKNOWN.
     */
    public static NotificationStatus getCurrentStatus(Context context) {
        NotificationStatus notificationStatus = getCurrentStatusByAndroidX(context);
        if (notificationStatus != null) {
            return notificationStatus;
        }

        OmoteLog.d("use NotificationManager");
        notificationStatus = getCurrentStatusWithoutAndroidX(context);
        if (notificationStatus == null) {
            notificationStatus = UNKNOWN;
        }
        return notificationStatus;
    }

    /**
     * Returns null when the class or a method is missing, a reflective call throws, or the result
     * is null, so the caller moves on to the platform check.
     */
    private static NotificationStatus getCurrentStatusByAndroidX(Context context) {
        try {
            Class<?> klass = Class.forName("androidx.core.app.NotificationManagerCompat");
            java.lang.reflect.Method fromMethod = klass.getMethod("from", Context.class);
            // from is static, so it is invoked with a null receiver.
            Object instanceOfNotificationManagerCompat = fromMethod.invoke(null, context);
            java.lang.reflect.Method areNotificationsEnabledMethod = klass.getMethod("areNotificationsEnabled");
            Object result = areNotificationsEnabledMethod.invoke(instanceOfNotificationManagerCompat);
            if (result == null) {
                return null;
            }

            OmoteLog.d("use AndroidX NotificationManagerCompat");
            if ((boolean) result) {
                OmoteLog.d("Notification Authorized");
                return AUTHORIZED;
            }

            OmoteLog.d("Notification Denied");
            return DENIED;
        } catch (Exception e) {
            // AndroidXを使わない設定か、使っていないかライブラリがないとき
            OmoteLog.e("can not use NotificationManagerCompat");
        }

        return null;
    }

    private static NotificationStatus getCurrentStatusWithoutAndroidX(Context context) {
        // Below N this returns null, which getCurrentStatus turns into UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            OmoteLog.e("OS version is less than %d", Build.VERSION_CODES.N);
            return null;
        }

        // OS 7 以上では android.app.NotificationManager のメソッドを使う
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.areNotificationsEnabled()) {
            OmoteLog.d("Notification Authorized");
            return AUTHORIZED;
        }

        OmoteLog.d("Notification Denied");
        return DENIED;
    }

    /**
     * Gives the int passed to the constructor, e.g. AUTHORIZED gives 8 and UNKNOWN gives -2.
     */
    public int getRawValue() {
        return this.value;
    }
}
