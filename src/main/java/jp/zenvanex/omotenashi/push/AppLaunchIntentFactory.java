/*
 * Extras of the intent that a tapped notification launches: the "action" that NotificationType
 * reads, with the payload that PushLocalDataModel.fromIntent ("envelop") or
 * PushRemoteDataModel.fromIntent ("extra") reads back.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

final class AppLaunchIntentFactory {
    static final String REMOTE_NOTIFICATION_ACTION = "jp.co.zenvanex.sdk.launch_from_remote_notification";

    private AppLaunchIntentFactory() {
    }

    static Bundle createBundleExtra(String action, PushLocalDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString(PushLocalDataModel.EXTRA_KEY, model.getJsonData().toString());
        return bundle;
    }

    static Bundle createBundleExtra(PushRemoteDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString("action", REMOTE_NOTIFICATION_ACTION);
        bundle.putString(PushRemoteDataModel.EXTRA_KEY, model.getJsonData().toString());
        return bundle;
    }
}
