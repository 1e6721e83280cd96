/*
 * Manages push and local notifications through one shared instance that holds the Firebase app,
 * the app callback, the last token and country, and a queue of server calls that run once an
 * Omotenashi instance is handed over. Local notifications are stored in a NotificationPool
 * database and turned into AlarmManager broadcasts to PushLocalNotificationReceiver, each keyed by
 * an action built from its id with request code 1. Scheduling, cancelling and completing must
 * therefore build the same intent to reach the same PendingIntent. initialize must run first,
 * because processIntent checks the callback and updateCountry checks the Firebase app; callbacks
 * and queued sends are posted to the main looper.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Optional;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

class PushInternal {
    /**
     * Name given to the Firebase app built from explicit options; getInitializedStatus compares
     * against it to tell that setup apart from the default app.
     */
    private static final String FIREBASE_INSTANCE_NAME = "omo-fcm";
    private PushCallback _callback;
    /**
     * Country from the last valid send; registerTokenToOmotenashi refuses to send while this is
     * empty.
     */
    private String _country;
    /**
     * Token from the last valid send; isNewToken compares against it so the registration callback
     * fires only when the token changes.
     */
    private String _token;
    /**
     * Stays null until initialize obtains an app; isInitialized, getInitializedStatus and the
     * token fetch all depend on it.
     */
    private FirebaseApp firebaseApp;
    /**
     * Server calls are appended here, and dequeAll in initialize and resetOmotenashi runs the
     * pending ones against the given Omotenashi instance.
     */
    private final PushApiQueue pushApiQueue = new PushApiQueue();
    /**
     * Set by initialize; while null, getNotificationConfig builds a fresh default on every call.
     */
    private NotificationConfig notificationConfig;
    /**
     * The reset receiver that the first initialize registered.
     */
    private NotificationResetReceiver _notificationResetReceiver;

    /**
     * Private so that the only instance is the one created in PushHolder.
     */
    private PushInternal() {
    }

    public static boolean canScheduleExactAlarms(Context context) {
        // Below API 31 exact alarms need no runtime grant, so true is returned without asking
        // AlarmManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return alarmManager.canScheduleExactAlarms();
    }

    /**
     * 設定されたローカル通知をすべて破棄する。
     *
     * @param context Context
     */
    public static void cancelAllLocalNotification(Context context) {
        // Cancels the alarm of every stored notification, then empties the pool.
        final NotificationPool notificationPool = new NotificationPool(context);
        Iterator<PushLocalDataModel> iterator = notificationPool.getNotificationObjectListIterator();
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            // A null entry means the database cursor broke: the database is recreated and the
            // method returns early, so removeAllNotification is not reached.
            if (pushLocalDataModel == null) {
                OmoteLog.e("in-app local notification db : cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            cancelLocalNotification(context, pushLocalDataModel.getId());
        }
        notificationPool.removeAllNotification();
    }

    /**
     * 設定済みのローカル通知をキャンセルする。
     *
     * @param context Context
     * @param label   ローカル通知のラベル
     * @return キャンセルに成功した場合は true、該当のローカル通知がないなど失敗した場合は false
     */
    public static boolean cancelLocalNotification(Context context, String label) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

        // The action must match the one built in scheduleLocalNotification, because the
        // PendingIntent lookup compares action, component and request code 1 and ignores extras,
        // so no data extra is needed here.
        final String localNotificationAction = NotificationAction.getLocalNotificationActionWithLabel(label);
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(localNotificationAction);

        final NotificationPool notificationPool = new NotificationPool(context);
        // The record is removed before the alarm lookup, so it is dropped even when false is
        // returned.
        notificationPool.removeNotificationFromDB(label);

        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent when nothing
        // was scheduled with this action; that null is the false case.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent != null) {
            // The PendingIntent is cancelled and its alarm cleared, so a later FLAG_NO_CREATE
            // lookup for this id also returns null.
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            return true;
        }
        return false;
    }

    /**
     * ローカル通知の後処理をする。
     *
     * @param context Context
     * @param action  アクション文字列
     */
    public static void completeLocalNotification(Context context, String action) {
        // (1) cancel pendingIntent
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);
        // Called after the alarm has fired, so only the PendingIntent is cancelled and no alarm is
        // cleared; a missing intent is simply skipped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        // (2) remove notification object from pool
        final NotificationPool notificationPool = new NotificationPool(context);
        // The pool record is keyed by the label taken back out of the action string.
        notificationPool.removeNotificationFromDB(NotificationAction.getLocalNotificationLabelFromAction(action));
    }

    /**
     * Notification Channel を作成する。 API Level 26 未満の端末では何もしない。
     *
     * @param context Context
     */
    private static void createNotificationChannel(Context context, NotificationConfig config) {
        // NotificationChannel exists only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Id, name and importance all come from config; for an id that already exists the platform
        // keeps the channel and only updates fields such as its name, so a changed importance does
        // not apply to it.
        NotificationChannel channel = new NotificationChannel(
                config.getNotificationChannelId(),
                config.getNotificationName(),
                config.getImportance()
        );
        // Lets the full notification content appear on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        final NotificationManager manager = getManager(context);

        if (manager == null) {
            OmoteLog.e("can not create Notification Channel : NotificationManager is null");
            return;
        }
        manager.createNotificationChannel(channel);
    }

    /**
     * Reads a stored config flag; both receiver registration and processIntent check it before
     * acting on exact alarm permission changes.
     */
    public static boolean doRescheduleOnExactAlarmPermissionStateChanged(Context context) {
        ConfigModel configModel = new ConfigModel(context);
        return configModel.isRescheduleExactAlarmPermissionStateChanged();
    }

    public static PushInternal getInstance() {
        // PushHolder is initialized by the JVM once, on first use, so the instance is created
        // lazily and only once.
        return PushHolder.instance;
    }

    private static int getIntentFlags(int baseFlags) {
        // From API 31 (S) every PendingIntent must declare mutability, so FLAG_IMMUTABLE is OR-ed
        // in; for example FLAG_NO_CREATE becomes FLAG_NO_CREATE | FLAG_IMMUTABLE, while below 31
        // the flags pass unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return baseFlags | PendingIntent.FLAG_IMMUTABLE;
        }

        return baseFlags;
    }

    /**
     * ローカル通知の設定内容を表す文字列を取得する。
     *
     * @param context Context
     */
    public static String getLocalNotificationDescription(Context context) {
        NotificationPool notificationPool = new NotificationPool(context);
        return notificationPool.getAllDBDescription();
    }

    /**
     * NotificationManagerを取得する。
     *
     * @param context Context
     * @return NotificationManager
     */
    public static NotificationManager getManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    static int getTargetSdkVersion(Context context) {
        try {
            // Looks up this app's own package; any failure is rethrown as an unchecked
            // IllegalStateException.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no Package");
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no PackageManager");
        }
    }

    private void registerOriginalBroadcastReceiver(Context context) {
        // Registered once: later initialize calls keep the first receiver, whose filter depends
        // only on the manifest's meta-data.
        if (_notificationResetReceiver != null) {
            return;
        }
        _notificationResetReceiver = new NotificationResetReceiver();
        IntentFilter filter = new IntentFilter();
        // The exact alarm permission action is added only on API 31 or later and only when the
        // config flag is on; otherwise the filter has no action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            filter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }
        // From API 33 a receiver registered at runtime can state whether it is exported;
        // RECEIVER_EXPORTED is passed so the system broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(_notificationResetReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(_notificationResetReceiver, filter);
        }
    }

    /**
     * 表示済みの通知をすべて消去する。
     *
     * @param context Context
     */
    public static void removeAllDeliveredNotifications(Context context) {
        NotificationManager manager = getManager(context);

        // Without a NotificationManager there is nothing to clear.
        if (manager == null) {
            return;
        }

        // Clears every notification this app has posted.
        manager.cancelAll();

    }

    /**
     * Used by processIntent to dismiss the notification that launched the app.
     */
    private void removeNotification(Context context, int notificationId) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.cancel(notificationId);
    }

    static void removePassedAndSameNotification(Context context, @Nullable PushLocalDataModel currentModel) {
        final NotificationPool notificationPool = new NotificationPool(context);
        // rescheduleLocalNotification passes null here; afterwards the stored exact alarm state is
        // deleted from PushPreference.
        notificationPool.removePassedAndSameNotificationFromDB(currentModel);
        PushPreference.deleteLastCanExactAlarm(context);
    }

    /**
     * Local Notification を再設定する
     *
     * @param context Context
     */
    public static void rescheduleLocalNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Stores the exact alarm state in PushPreference before the alarms are rebuilt.
            PushPreference.setLastCanExactAlarm(context);
        }
        final NotificationPool notificationPool = new NotificationPool(context);
        notificationPool.printAllDB();
        Iterator<PushLocalDataModel> iterator = notificationPool.getNotificationObjectListIterator();
        // Each entry is scheduled again with FLAG_CANCEL_CURRENT, so an existing alarm for the
        // same id is replaced rather than duplicated.
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            // Same broken-cursor handling as in cancelAllLocalNotification: recreate the database
            // and stop.
            if (pushLocalDataModel == null) {
                OmoteLog.e("in-app local notification db : cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            scheduleLocalNotification(context, pushLocalDataModel);
        }
        // Cleanup runs only after every entry was rescheduled, with null because no single
        // notification is being handled.
        removePassedAndSameNotification(context, null);
    }

    /**
     * 待機中の API 呼び出しを、指定された Omotenashi インスタンスですべて実行する。
     *
     * @param omotenashi Omotenashi インスタンス。
     */
    public static void resetOmotenashi(final Omotenashi omotenashi) {
        // Static entry point that flushes the singleton's queue with the given instance.
        PushHolder.instance.pushApiQueue.dequeAll(omotenashi);
    }

    /**
     * ローカル通知をスケジュールする。
     *
     * @param context        Context
     * @param title          通知のタイトル
     * @param text           通知本文
     * @param calendar       通知時刻
     * @param label          通知を管理するラベル
     * @param priority       優先度
     * @param notificationId 通知ID
     * @param imagePath      画像のパス
     * @param extra          任意パラメータ
     */
    public static void scheduleLocalNotification(Context context, String title, String text, Calendar calendar, String label, LocalNotificationPriority priority, int notificationId, String imagePath, @Nullable String extra) {
        final NotificationPool notificationPool = new NotificationPool(context);
        // The notification is stored in the pool first so rescheduleLocalNotification can rebuild
        // its alarm later; add returns null for rejected parameters and nothing is scheduled then.
        final PushLocalDataModel pushLocalDataModel = notificationPool.add(title, text, calendar, label, priority, notificationId, imagePath, extra);

        if (pushLocalDataModel == null) {
            OmoteLog.e("Schedule Local Notification : Invalid Parameter");
            return;
        }
        scheduleLocalNotification(context, pushLocalDataModel);
    }

    /**
     * FCM トークンをOmotenashi サーバーへ送信する。
     *
     * @param token    FCM トークン
     * @param country  ISO 3166-1 alpha-2 形式の国コード
     * @param callback 処理完了時のコールバック
     */
    private void sendUidAndTokenWithListener(@NonNull final String token, @NonNull final String country, @Nullable EventApiListener callback) {
        // On an empty or null token or country the method returns before the fields change, so
        // isNewToken keeps comparing against the previous token.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(country)) {
            OmoteLog.w("Invalid parameter: token = %s, country = %s (empty string)", token, country);
            return;
        }

        // The token is saved before the queued send runs, so isNewToken on the same token returns
        // false even while the send is still pending.
        _token = token;
        _country = country;

        // The send is queued; when dequeued it is posted to the main looper, so it runs there
        // whichever thread flushes the queue.
        pushApiQueue.append(omotenashi -> {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> omotenashi.sendUidAndToken(token, country, callback));
        });
    }

    /**
     * NotificationChannel を更新する。Android OS 8 未満では、何もしない。
     *
     * @param context Context
     */
    public static void updateNotificationChannel(Context context, NotificationConfig config) {
        // createNotificationChannel checks the same API level again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, config);
        }
    }

    public PushCallback getCallback() {
        return _callback;
    }

    public InitializedStatus getInitializedStatus() {
        // NOT_INITIALIZED while there is no app, USER_INIT when initialize created the named app
        // from options, AUTO_INIT when the default app was used.
        if (firebaseApp == null) {
            return InitializedStatus.NOT_INITIALIZED;
        }
        if (FIREBASE_INSTANCE_NAME.equals(firebaseApp.getName())) {
            return InitializedStatus.USER_INIT;
        }
        return InitializedStatus.AUTO_INIT;
    }

    public NotificationConfig getNotificationConfig(Context context) {
        if (notificationConfig == null) {
            OmoteLog.d("NotificationConfig has not been initialized, using Generated default NotificationConfig from AndroidManifest.xml.");
            // The fallback is built from the manifest with useIntentProxyActivity(true) and is not
            // cached.
            return new NotificationConfig.Builder(context).useIntentProxyActivity(true).build();
        }

        return notificationConfig;
    }

    /**
     * Initialize Push Component.
     *
     * @param context Application context
     * @param options Firebase app options, you can pass null to use default FirebaseApp settings from Google Service JSON.
     * @param callback PushCallback
     * @param omotenashi Omotenashi instance
     */
    public void initialize(Context context, @Nullable FirebaseOptions options, PushCallback callback, Omotenashi omotenashi) {
        // The callback is replaced on every call, even when Firebase was already set up.
        _callback = callback;

        // Firebase is set up only once and later calls keep the first app. Without options the
        // default app is fetched, which throws IllegalStateException if none exists; the error is
        // logged, firebaseApp stays null, and the steps below still run.
        if (firebaseApp == null) {
            try {
                if (options != null) {
                    firebaseApp = FirebaseApp.initializeApp(context, options, FIREBASE_INSTANCE_NAME);
                } else {
                    firebaseApp = FirebaseApp.getInstance();
                }
            } catch (IllegalStateException e) {
                final String msg = e.getMessage();
                OmoteLog.e("Firebase initialize error: %s", msg == null ? "no message" : msg);
            }
        }

        // Runs whatever the Firebase outcome was: the config is taken from Omotenashi, then
        // channel, receiver and queue flush follow.
        notificationConfig = omotenashi.getNotificationConfig();
        updateNotificationChannel(context, notificationConfig);
        registerOriginalBroadcastReceiver(context);
        // Runs calls queued before initialize, such as an earlier setNotificationsEnabled.
        pushApiQueue.dequeAll(omotenashi);
    }

    public boolean isInitialized() {
        return firebaseApp != null;
    }

    public boolean isNewToken(@NonNull String token) {
        // TextUtils.equals accepts null, so before any send _token is null and every non-null
        // token counts as new.
        return !TextUtils.equals(_token, token);
    }

    /**
     * 通知設定を取得する。
     *
     * @param context Context
     * @return 通知が有効設定ならtrue、無効化されていればfalse
     */
    public boolean isRemoteNotificationEnabled(Context context) {
        // Reads only the locally stored flag, not the server state.
        return PushPreference.isNotificationsEnabled(context);
    }

    void processIntent(Context context, @Nullable Intent intent) {

        // Without a callback initialize has not run, so nothing happens, not even rescheduling.
        if (_callback == null) {
            OmoteLog.w("PushInternal is not initialized.");
            return;
        }

        // Alarms are rebuilt only when the config enables it and PushPreference reports that it is
        // needed.
        if (doRescheduleOnExactAlarmPermissionStateChanged(context) && PushPreference.isNeedToReScheduleLocalNotification(context)) {
            rescheduleLocalNotification(context);
        }

        // A null intent means the app was not opened from a notification; processIntent(Context)
        // passes whatever IntentHolder held.
        if (intent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        // Both models are parsed from the same intent and each non-null one is handled
        // independently.
        final PushRemoteDataModel pushRemoteDataModel = PushRemoteDataModel.fromIntent(intent);
        final PushLocalDataModel pushLocalDataModel = PushLocalDataModel.fromIntent(intent);

        Handler handler = new Handler(Looper.getMainLooper());
        if (pushRemoteDataModel != null) {
            handler.post(() -> _callback.onLaunchFromRemotePushNotification(pushRemoteDataModel));
            // Ids are strings, but NotificationManager.cancel needs an int: "42" dismisses
            // notification 42, while "abc" only logs an error.
            final Optional<Integer> integerOpt = UtilDataModelHelper.safeParseInt(pushRemoteDataModel.getNotificationId());
            if (integerOpt.isPresent()) {
                removeNotification(context, integerOpt.get());
            } else {
                OmoteLog.e("Notification ID (%s) should be an integer.", pushRemoteDataModel.getNotificationId());
            }
            // Only remote launches are reported to the server, through the queue, so the report
            // waits for an Omotenashi instance.
            pushApiQueue.append(omotenashi -> omotenashi.sendLaunchFromNotification(pushRemoteDataModel.getMessageId(), pushRemoteDataModel.getMessage(), pushRemoteDataModel.getExtra()));
        }
        if (pushLocalDataModel != null) {
            handler.post(() -> _callback.onLaunchFromLocalNotification(pushLocalDataModel));
            final Optional<Integer> integerOpt = UtilDataModelHelper.safeParseInt(pushLocalDataModel.getNotificationId());
            if (integerOpt.isPresent()) {
                removeNotification(context, integerOpt.get());
            } else {
                OmoteLog.e("Notification ID (%s) should be an integer.", pushLocalDataModel.getNotificationId());
            }
        }
    }

    void registerTokenToOmotenashi(String fcmToken) {

        // The registration callback fires only when the token differs from the last one sent.
        if (isNewToken(fcmToken) && _callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> _callback.onRegistrationTokenReceived(fcmToken));
        }

        /* CountryCodeを登録していない場合countryがnullになる可能性がある */
        if (TextUtils.isEmpty(_country)) {
            OmoteLog.e("国を登録する前にトークンを登録しようとしています。キャンセルしました。");
            return;
        }

        // Goes through sendUidAndTokenWithListener with no listener, which stores the token and
        // queues the send.
        sendUidAndToken(fcmToken, _country);
    }

    /**
     * 通知設定を Omotenashi へ送信する。
     *
     * @param enabled 通知設定の有効/無効
     */
    public void sendIsEnablePush(boolean enabled) {
        // The server result is mapped by PushCallback.Result.getResult and delivered on the main
        // thread, only if a callback is set when the result arrives.
        pushApiQueue.append(omotenashi -> omotenashi.sendIsEnablePush(enabled, apiResultType -> {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationEnableChanged(PushCallback.Result.getResult(apiResultType)));
            }
        }));
    }

    /**
     * FCM トークンをOmotenashi サーバーへ送信する。
     *
     * @param token   FCM トークン
     * @param country ISO 3166-1 alpha-2 形式の国コード
     */
    public void sendUidAndToken(@NonNull final String token, @NonNull final String country) {
        sendUidAndTokenWithListener(token, country, null);
    }

    public void setNotificationsEnabled(Context context, boolean enabled) {
        // The local preference is written at once; the server update is queued and reported the
        // same way as in sendIsEnablePush.
        PushPreference.setNotificationsEnabled(context, enabled);
        pushApiQueue.append(omotenashi -> omotenashi.sendIsEnablePush(enabled, apiResultType -> {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationEnableChanged(PushCallback.Result.getResult(apiResultType)));
            }
        }));
    }

    /**
     * FCMからトークンを取得してOmotenashiサーバーへ送信する。
     */
    void startPush(final String country) {
        OmoteLog.v("startPush を実行します");
        final Handler handler = new Handler(Looper.getMainLooper());
        // Waits 1000 ms on the main looper before fetching the token.
        handler.postDelayed(() -> updateCountry(country), 1000L);
    }

    void updateCountry(final String country) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // If initialize could not obtain a Firebase app, the fetch is skipped with only a log
            // entry.
            if (firebaseApp == null) {
                OmoteLog.e("Firebase is not initialized.");
                return;
            }
            // FirebaseMessaging is taken from this app instance, so an app built from options gets
            // its own token.
            FirebaseMessaging firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);
            if (firebaseMessaging == null) {
                OmoteLog.e("FirebaseMessaging is not initialized.");
                return;
            }
            // getToken completes asynchronously; OnCompleteInstallListener drops empty results and
            // calls onTokenReceived on the main looper.
            firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteInstallListener() {
                @Override
                protected void onTokenReceived(String token) {
                    OmoteLog.v("FCMトークンを取得しました");
                    // isNewToken must run before sendUidAndTokenWithListener stores the token; in
                    // the other order it would always return false and the callback would never
                    // fire.
                    if (isNewToken(token) && _callback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> _callback.onRegistrationTokenReceived(token));
                    }
                    OmoteLog.v("サーバーへ国情報とトークンを送信します");
                    // Unlike registerTokenToOmotenashi, the server result here is reported as
                    // onNotificationCountryChanged.
                    sendUidAndTokenWithListener(token, country, apiResultType -> {
                        if (_callback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> _callback.onNotificationCountryChanged(PushCallback.Result.getResult(apiResultType)));
                        }
                    });
                }
            });
        });
    }

    private static void scheduleLocalNotification(Context context, PushLocalDataModel pushLocalDataModel) {
        String label = pushLocalDataModel.getId();
        LocalNotificationPriority priority = pushLocalDataModel.getLocalNotificationPriority();

        // Same action as in cancelLocalNotification, so that method can find this PendingIntent.
        final String localNotificationAction = NotificationAction.getLocalNotificationActionWithLabel(label);
        Intent localNotificationIntent = new Intent(context, PushLocalNotificationReceiver.class);
        String jsonData = pushLocalDataModel.getJsonData().toString();
        localNotificationIntent.setAction(localNotificationAction);
        // The JSON data travels as an extra so the receiver can rebuild the notification when the
        // alarm fires.
        localNotificationIntent.putExtra(PushLocalDataModel.LOCAL_DATA_KEY, jsonData);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this action so the new extras
        // apply; all alarms share request code 1, so the action alone tells them apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, localNotificationIntent, getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (canScheduleExactAlarms(context)) {
                // HIGH uses the AllowWhileIdle variants, which may fire while the device is in
                // Doze; NORMAL alarms can be deferred while it is idle.
                if (priority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
                }
            } else {
                // Without the exact alarm grant only inexact set or setAndAllowWhileIdle is used,
                // so the system may shift the delivery time.
                OmoteLog.i("Local Notification don't have SCHEDULE_EXACT_ALARM permission");
                if (priority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
                }
            }
        } else {
            // Below API 31 exact alarms need no grant, so the exact variants are always used.
            if (priority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                OmoteLog.i("Local Notification HIGH");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
            } else {
                OmoteLog.i("Local Notification NORMAL");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushLocalDataModel.getTimeInMillis(), pendingIntent);
            }
        }
    }

    void processIntent(Context context) {
        // Takes the held launch intent from IntentHolder; a null result goes down the
        // not-launched-by-notification path.
        Intent intent = IntentHolder.getInstance().popIntent();
        processIntent(context, intent);
    }

    private static class PushHolder {
        /**
         * Created once, when PushHolder is first initialized through getInstance or
         * resetOmotenashi.
         */
        private static final PushInternal instance = new PushInternal();
    }

    /**
     * Adapts the Task callback: failures are logged, and a successful non-empty token is passed to
     * onTokenReceived on the main looper.
     */
    abstract static class OnCompleteInstallListener implements OnCompleteListener<String> {
        @Override
        public void onComplete(@NonNull Task<String> task) {
            if (task.isSuccessful()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    String token = task.getResult();
                    // A null or empty token is dropped without any log entry.
                    if (token != null && !token.isEmpty()) {
                        onTokenReceived(token);
                    }
                });
            } else {
                Exception e = task.getException();
                // A failure without an exception is still logged, only without a message.
                if (e == null) {
                    OmoteLog.e("FCM token is not registered.");
                    return;
                }
                String msg = e.getMessage();
                OmoteLog.e("FCM token is not registered. (%s)", msg == null ? "no message" : msg);
            }
        }

        /**
         * Receives only non-empty tokens, and always on the main looper.
         */
        protected abstract void onTokenReceived(String token);
    }
}
