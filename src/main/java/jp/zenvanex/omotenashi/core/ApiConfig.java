/*
 * Gathers the values API calls need. App id and sandbox come from InitConfig, and salt and options
 * come from manifest meta-data. The server URL comes from InitConfig, then meta-data, then a
 * built-in default.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import jp.zenvanex.omotenashi.InitConfig;

class ApiConfig {
    private final MetaDataAccessor mMetaDataAccessor;
    private final InitConfig initConfig;

    private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
    private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
    private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_BASE_URL";

    private static final String PREFIX_APP_OPTION = "opt_";

    ApiConfig(Context context, InitConfig initConfig) {
        AppControllerAccessor accessor = new AppControllerAccessor(context);
        mMetaDataAccessor = new MetaDataAccessor(accessor);
        this.initConfig = initConfig;
    }

    /**
     * A null config or an id of 0 or below counts as uninitialized. getAppId can throw when no id
     * is set in either place.
     */
    static boolean isInitialized(final ApiConfig config) {
        return config != null && config.getAppId() > 0;
    }

    int getAppId() {
        return initConfig.getAppId();
    }

    /**
     * A missing option is only logged, and "" is returned. Example: "opt_abc" becomes "abc".
     */
    String getAppOption() {
        String opt = mMetaDataAccessor.getString(KEY_APP_OPTIONS, "");
        if (TextUtils.isEmpty(opt)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
        }
        return opt.replace(PREFIX_APP_OPTION, "");
    }

    String getAppSalt() {
        return mMetaDataAccessor.getString(KEY_APP_SALT, "");
    }

    /**
     * Non-empty values win in order: the InitConfig URL, the meta-data URL, the fixed default.
     */
    public String getServerUrl() {
        String baseUrl = initConfig.getServerUrl();
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        baseUrl = mMetaDataAccessor.getString(KEY_DEV_SERVER_URL, "");
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        return "https://api-common01.sdk-server.example/api/";
    }

    boolean isSandbox() {
        return initConfig.isSandbox();
    }
}
