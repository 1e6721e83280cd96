/*
 * Exposes the Omotenashi core to Unity through instance methods that first check whether the core
 * exists. initialize builds the core on the main looper, so the field stays null until that
 * runnable runs. sendConversion and sendSession also post to the main looper, so they run after a
 * pending initialize. The other methods check the field on the calling thread. tearDown drops the
 * core, after which every call logs a warning and does nothing.
 */
package jp.zenvanex.omotenashi.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.PlatformDefaultInfoProvider;

/**
 * Omotenashi plugin interface for Unity.
 * This class hosts all Omotenashi API wrapper methods.<br>
 */

public class OmotenashiBase {
    /**
     * Static, so every instance and OmotenashiCallback address the same Unity game object. A
     * change applies to messages sent afterwards.
     */
    private static String sendGameObjectName = "OmotePlugin";
    private Omotenashi omotenashi;

    /**
     * Return game object name for callbacks. (default: OmotePlugin)
     *
     * @return game object name
     */
    public static String getGameObjectName() {
        return sendGameObjectName;
    }

    /**
     * Set game object name for callbacks. (default: OmotePlugin)
     *
     * @param gameObjectName game object name for callbacks
     */
    public static void setGameObjectName(final String gameObjectName) {
        sendGameObjectName = gameObjectName;
    }

    /**
     * Returns null before initialize's posted runnable has run and after tearDown.
     */
    Omotenashi getCore() {
        return omotenashi;
    }

    /**
     * Initialize Omotenashi core instance.
     */
    public synchronized void initialize() {
        // Requires UnityPlayer.currentActivity to be set; only its application context is passed
        // on.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (omotenashi != null) {
            return;
        }

        final NotificationConfig notificationConfig = new NotificationConfig.Builder(context)
                .useIntentProxyActivity(true)
                .build();

        // The core is built on the main thread, so isInitialized and the synchronous methods see
        // null until this runnable executes.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A second initialize before this runs posts another runnable; only the first builds.
            if (omotenashi != null) {
                return;
            }
            omotenashi = new Omotenashi(context,
                    new PlatformDefaultInfoProvider(),
                    notificationConfig);
            omotenashi.setCallbackBlock(new OmotenashiCallback());
        });
    }

    boolean isInitialized() {
        return omotenashi != null;
    }

    /**
     * Get if Omotenashi will send requests.
     *
     * @return true if enabled.
     */
    public boolean isRequestEnabled() {
        // An uninitialized core reads as disabled, so false alone does not tell the two states
        // apart.
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return false;
        }

        return omotenashi.isRequestEnabled();
    }

    /**
     * Send conversion data. Nothing is sent if key or price is null.
     *
     * @param key   Custom content of conversion.
     * @param price Price of conversion.
     */
    public void sendConversion(final String key, final String price) {
        // Null arguments are dropped without a warning.
        if (key == null || price == null) {
            return;
        }

        // The null check runs inside the runnable, so a conversion sent right after initialize
        // waits behind the core's construction in the main looper queue.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (omotenashi == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            omotenashi.sendConversion(key, price);
        });
    }

    /**
     * Send session data.
     *
     * @param key   Custom content of session.
     * @param value Value of session. If session have not value, set null.
     */
    public void sendSession(final String key, final String value) {
        // Unlike sendConversion, a null key or value is passed through to the core.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (omotenashi == null) {
                OmoteLog.w("OmotenashiCore is not initialized.");
                return;
            }

            omotenashi.sendSession(key, value);
        });
    }

    /**
     * Switch Omotenashi debug log enabled / not.
     *
     * @param enabled if enabled, true.
     */
    public void setDebugLogEnabled(final boolean enabled) {
        // The flag is set on the Omotenashi class itself, but only once an instance exists.
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        Omotenashi.setDebugLogEnabled(enabled);
    }

    /**
     * Switch Omotenashi request enabled / not.
     *
     * @param enabled if enabled, true.
     */
    public void setRequestEnabled(final boolean enabled) {
        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        omotenashi.setRequestEnabled(enabled);
    }

    /**
     * Configuration and tie-up of Omotenashi
     *
     * @param appId   identifier of your app.
     * @param sandBox true if you implement in sandBox environment, otherwise set false.
     */
    public synchronized void start(final int appId, final boolean sandBox) {
        // Runs on the calling thread rather than the main looper, so the posted initialize
        // runnable must already have run; otherwise the call is skipped with a warning.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            return;
        }

        final InitConfig config = new InitConfig.Builder(context)
                .setAppId(appId)
                .setSandbox(sandBox)
                .build();

        omotenashi.initializeApiConfig(context, config);
    }

    /**
     * Release Omotenashi core instance.
     */
    public void tearDown() {
        // Unsynchronized. Calls already posted to the main looper will find null and log a
        // warning.
        omotenashi = null;
    }

    /**
     * Trigger unregister request.
     *
     * @param callbackFunction Callback function of a MonoBehavior.
     * @param unregisterReset  Flag passed on to the core's unregister request.
     */
    public void unregister(final String callbackFunction, final boolean unregisterReset) {
        // With no function name there is no target to notify, so no message reaches Unity.
        if (TextUtils.isEmpty(callbackFunction)) {
            OmoteLog.w("unregister function name is not set.");
            return;
        }

        if (omotenashi == null) {
            OmoteLog.w("OmotenashiCore is not initialized.");
            // Unity still receives "Fail", the same string used for an unsuccessful unregister.
            UnityPlayer.UnitySendMessage(sendGameObjectName, callbackFunction, "Fail");
            return;
        }

        // The core reports a boolean, which is mapped to "Success" or "Fail" for the named Unity
        // method.
        omotenashi.unregister(unregisterReset,
                result -> UnityPlayer.UnitySendMessage(sendGameObjectName, callbackFunction, result ? "Success" : "Fail"));
    }
}
