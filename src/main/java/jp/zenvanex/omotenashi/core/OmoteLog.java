/*
 * Wraps android.util.Log under the single tag "Omotenashi" and drops every message unless debug
 * logging has been turned on. The switch is one static flag shared by all callers and changed only
 * through setDebugLogEnabled.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

/**
 * Omotenashi 独自に定義したログ出力用のクラスです。
 */
public class OmoteLog {

    /**
     * デバッグログ出力を有効にします。
     */
    static void setDebugLogEnabled(boolean enabled) {
        OmoteLog.sDebugLogEnabled = enabled;
    }

    /**
     * False until setDebugLogEnabled(true) is called, so by default nothing is logged.
     */
    private static boolean sDebugLogEnabled;
    private static final String TAG = "Omotenashi";

    /**
     * {@link Log#d(String, String)}
     */
    public static void d(String msg) {
        // Plain-message variants pass msg through as is, so a '%' in it is never interpreted as a
        // format specifier.
        if (sDebugLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    /**
     * {@link Log#e(String, String)}
     */
    public static void e(String msg) {
        if (sDebugLogEnabled) {
            Log.e(TAG, msg);
        }
    }

    /**
     * {@link Log#i(String, String)}
     */
    public static void i(String msg) {
        if (sDebugLogEnabled) {
            Log.i(TAG, msg);
        }
    }

    /**
     * {@link Log#v(String, String)}
     */
    public static void v(String msg) {
        if (sDebugLogEnabled) {
            Log.v(TAG, msg);
        }
    }

    /**
     * {@link Log#w(String, String)}
     */
    public static void w(String msg) {
        if (sDebugLogEnabled) {
            Log.w(TAG, msg);
        }
    }

    /**
     * {@link Log#d(String, String)}
     */
    public static void d(String msgFormat, Object... args) {
        // String.format runs only inside the check, so disabled logging skips formatting, and a
        // mismatched format string throws only when logging is on.
        if (sDebugLogEnabled) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * {@link Log#e(String, String)}
     */
    public static void e(String msgFormat, Object... args) {
        if (sDebugLogEnabled) {
            Log.e(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * {@link Log#i(String, String)}
     */
    public static void i(String msgFormat, Object... args) {
        if (sDebugLogEnabled) {
            Log.i(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * {@link Log#v(String, String)}
     */
    public static void v(String msgFormat, Object... args) {
        if (sDebugLogEnabled) {
            Log.v(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * {@link Log#w(String, String)}
     */
    public static void w(String msgFormat, Object... args) {
        if (sDebugLogEnabled) {
            Log.w(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * @param tr スタックトレースを表示したい例外オブジェクト
     */
    public static void printStackTrace(Throwable tr) {
        if (sDebugLogEnabled) {
            // Goes through e(String), which checks the flag again; the whole stack trace becomes
            // one error-level message.
            e(Log.getStackTraceString(tr));
        }
    }
}
