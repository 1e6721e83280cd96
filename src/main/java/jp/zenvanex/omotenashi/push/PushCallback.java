package jp.zenvanex.omotenashi.push;

import jp.zenvanex.omotenashi.core.ApiResultType;

/**
 * What the push module tells the app: received and launching notifications, a new token, and the
 * results of the push setting and country registration.
 */
public interface PushCallback {
    void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushRemoteDataModel);

    void onRemoteNotificationReceivedInForeground(PushRemoteDataModel pushRemoteDataModel);

    void onLocalNotificationReceivedInBackground(PushLocalDataModel pushLocalDataModel);

    void onLocalNotificationReceivedInForeground(PushLocalDataModel pushLocalDataModel);

    void onLaunchFromRemotePushNotification(PushRemoteDataModel pushRemoteDataModel);

    void onLaunchFromLocalNotification(PushLocalDataModel pushLocalDataModel);

    void onRegistrationTokenReceived(String token);

    void onNotificationEnableChanged(Result result);

    void onNotificationCountryChanged(Result result);

    /** A request's result as the app sees it: 1 success, 0 failure, -2 skipped. */
    enum Result {
        SUCCESS(1),
        FAILURE(0),
        SKIPPED(-2);

        private final int value;

        Result(int value) {
            this.value = value;
        }

        public static Result getResult(ApiResultType type) {
            switch (type) {
                case SUCCESS:
                    return SUCCESS;
                case SKIPPED:
                    return SKIPPED;
                default:
                    return FAILURE;
            }
        }

        public int getResultValue() {
            return value;
        }
    }
}
