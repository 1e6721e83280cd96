/*
 * Holds the SDK's startup settings: a Builder collects an app id, a sandbox flag and a server URL,
 * and build() fixes them in an immutable InitConfigProxy that callers read through the interface.
 * When no positive app id was set, the id is read from manifest meta-data. That lookup runs on
 * every getAppId call, not at build time, so a missing key only surfaces when the id is first
 * read.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.text.TextUtils;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

public interface InitConfig {
    final class Builder {
        private final Context context;

        /**
         * 0 means "not set". Any value of 0 or below makes getAppId fall back to meta-data.
         */
        private int           appId     = 0;
        private boolean       isSandbox;
        private String        serverUrl;

        public Builder(Context context) {
            this.context = context;
        }

        public InitConfig build() {
            return new InitConfigProxy(context, appId, isSandbox, serverUrl);
        }

        public Builder setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            isSandbox = sandbox;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }
    }

    class InitConfigProxy implements InitConfig {
        private final Context context;
        private final int appId;
        private final boolean isSandbox;
        private final String serverUrl;

        private static final String KEY_APP_ID = "OMOTENASHI_SDK_APP_ID";

        private static final String PREFIX_APP_ID = "appid_";

        InitConfigProxy(Context context, int appId, boolean isSandbox, String serverUrl) {
            this.context = context;
            this.appId = appId;
            this.isSandbox = isSandbox;
            this.serverUrl = serverUrl;
        }

        /**
         * Creates a fresh accessor pair on each call, so every lookup reads meta-data anew, and
         * defaultValue is passed straight through.
         */
        private static String getStringFromMetaData(final Context context,
                                                    final String key,
                                                    final String defaultValue) {
            AppControllerAccessor accessor = new AppControllerAccessor(context);
            return new MetaDataAccessor(accessor).getString(key, defaultValue);
        }

        @Override
        public int getAppId() {
            // Example: a meta-data value of "appid_123" has the prefix removed by replace and
            // parses to 123. A value without the prefix is parsed as it is, and text that is not
            // numeric after stripping makes parseInt throw NumberFormatException.
            if (appId <= 0) {
                String appIdStr = getStringFromMetaData(context, KEY_APP_ID, "");
                if (TextUtils.isEmpty(appIdStr)) {
                    throw new IllegalArgumentException(KEY_APP_ID + " is not defined in AndroidManifest.xml.");
                } else {
                    return Integer.parseInt(appIdStr.replace(PREFIX_APP_ID, ""));
                }
            } else {
                return appId;
            }
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

        @Override
        public boolean isSandbox() {
            return isSandbox;
        }
    }

    int getAppId();

    String getServerUrl();

    boolean isSandbox();
}
