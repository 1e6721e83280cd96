/*
 * Holds the content of one notification and fills a Notification.Builder step by step. The caller
 * creates the builder, applies the setters it needs and posts through getManager. The launch
 * PendingIntent is built once in the constructor. Title and large icon fall back to a ConfigModel
 * when the notification's own values are empty or unusable.
 */
package jp.zenvanex.omotenashi.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;

@SuppressLint("ObsoleteSdkInt")
class NotifierUtility {
    private final Context mContext;
    private final String mText;
    private final String mTitle;
    private final int mNotificationId;
    private final PendingIntent mLaunchIntent;
    private final String mImagePath;

    NotifierUtility(@NonNull Context applicationContext,
                    String title,
                    String message,
                    int notificationId,
                    String imagePath,
                    @NonNull Intent launchIntent) {
        mContext = applicationContext;
        mTitle = title;
        mText = message;
        mImagePath = imagePath;
        mNotificationId = notificationId;
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code and
        // intent, and notificationId is the request code, so each id keeps only its latest extras.
        // Android 12 and above require an explicit mutability flag, hence FLAG_IMMUTABLE there.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        mLaunchIntent = PendingIntent.getActivity(applicationContext, notificationId, launchIntent, flag);
    }


    /**
     * On API 26 and above the builder is created with the channel id; below that the
     * channel-less constructor is used and channelId is ignored.
     */
    @NonNull
    Notification.Builder createBuilder(@NonNull String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(mContext, channelId);
        }
        else {
            return new Notification.Builder(mContext);
        }
    }

    NotificationManager getManager() {
        return mContext.getSystemService(NotificationManager.class);
    }

    String getMessageText() {
        return mText;
    }

    int getNotificationId() {
        return mNotificationId;
    }

    /**
     * A null bitmap leaves the builder's style unchanged; otherwise the message doubles as summary
     * text shown with the expanded picture.
     */
    void setBigPictureStyle(Notification.Builder builder, Bitmap decodedBitmap) {
        if (decodedBitmap != null) {
            final Notification.BigPictureStyle notificationStyle = new Notification.BigPictureStyle();
            notificationStyle.bigPicture(decodedBitmap);
            notificationStyle.setSummaryText(getMessageText());
            builder.setStyle(notificationStyle);
        }
    }

    /**
     * setStyle replaces any style set earlier, so the order of the two style setters decides which
     * one wins.
     */
    void setBigTextStyle(Notification.Builder builder) {
        final Notification.BigTextStyle notificationStyle = new Notification.BigTextStyle();
        notificationStyle.bigText(mText);
        builder.setStyle(notificationStyle);
    }

    void setContentIntent(Notification.Builder builder) {
        if (mLaunchIntent != null) {
            builder.setContentIntent(mLaunchIntent);
        }
    }

    /**
     * From API 26 sound, vibration and light defaults belong to the notification channel, so the
     * config flags are applied only on older versions.
     */
    void setDefaults(ConfigModel configModel, Notification.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(configModel.getDefaultNotificationOptions());
        }
    }

    /**
     * Uses the image file only when the path is non-empty, the file exists and it decodes, scaling
     * it to the system large-icon size with filtering. Any failed step falls through to the
     * config's resource icon.
     */
    void setLargeIcon(ConfigModel configModel, Notification.Builder builder) {
        if (!TextUtils.isEmpty(mImagePath)) {
            File file = new File(mImagePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
                if (bitmap != null) {
                    Resources resources = mContext.getResources();
                    int largeIconWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int largeIconHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, largeIconWidth, largeIconHeight, true);
                    builder.setLargeIcon(scaledBitmap);
                    return;
                }
            }
        }
        Icon icon = Icon.createWithResource(mContext, configModel.getNotificationLargeIcon());
        builder.setLargeIcon(icon);
    }

    /**
     * A null or empty title falls back to the config's notification title.
     */
    void setMessageTitle(ConfigModel configModel, Notification.Builder builder) {
        if (TextUtils.isEmpty(mTitle)) {
            builder.setContentTitle(configModel.getNotificationTitle());
        }
        else {
            builder.setContentTitle(mTitle);
        }
    }
}
