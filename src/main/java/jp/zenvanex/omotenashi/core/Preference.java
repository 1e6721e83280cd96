/*
 * Persists the SDK's install-scoped id and the API on/off switch in private SharedPreferences. The
 * id lives in a file named "omo" and the switch in a file named after the package, so the two are
 * stored separately.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Preference {
    private static final String APP_PERSISTENT_NAME = "omo";
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    private final Context mContext;

    Preference(final Context context) {
        mContext = context;
    }

    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Creates and stores a random UUID on the first call. apply() updates the in-memory copy at
     * once, so later calls return the same id even before the disk write finishes.
     */
    public String getOmotenashiId() {
        String uuid = getPersistentSharedPreferences().getString(KEY_UUID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }

    /**
     * Omotenashi のAPI通信設定を取得する
     * @return boolean true:ON 通信対象 / false: OFF  通信対象外
     */
    public boolean isRequestEnabled() {
        // Defaults to true, so requests are on until setRequestEnabled(false) is called.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    /**
     * Omotenashi のAPI通信の設定を変更する
     * @param enabled true:ON 通信対象 / false: OFF  通信対象外
     */
    public void setRequestEnabled(boolean enabled) {
        getAppSharedPreferences().edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();
        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", enabled ? "ON" : "OFF");
    }
}
