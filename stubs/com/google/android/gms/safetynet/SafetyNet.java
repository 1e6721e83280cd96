/*
 * Stand-in for the SafetyNet attestation service. attest answers from its input on a background
 * thread: an empty api key fails with ApiException(DEVELOPER_ERROR), otherwise the result is a
 * JWS-shaped string (header.payload.signature, Base64url) whose payload carries the nonce.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;

/**
 * The result it builds has an unsigned "none" header, an empty signature part and a payload with
 * only the nonce and apkPackageName, unlike the real service's signed result with integrity
 * verdicts.
 */
public class SafetyNet {
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }

    public static class SafetyNetClient {
        private final Activity activity;

        SafetyNetClient(Activity activity) {
            this.activity = activity;
        }

        public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
            TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
            new Thread(() -> {
                if (apiKey == null || apiKey.isEmpty()) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
                    return;
                }
                int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                String header = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags);
                String payload = Base64.encodeToString(("{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                        + "\",\"apkPackageName\":\"" + activity.getPackageName() + "\"}").getBytes(StandardCharsets.UTF_8), flags);
                source.setResult(new SafetyNetApi.AttestationResponse(header + "." + payload + "."));
            }).start();
            return source.getTask();
        }
    }
}
