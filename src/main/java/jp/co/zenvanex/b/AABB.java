/*
 * Runs a SafetyNet attestation for a nonce and reports the outcome through the BBCC listener
 * stored in an instance field. Google Play services availability is checked first. The attest task
 * is then awaited on the calling thread, which blocks it for up to timeout_sec seconds. The JWS
 * result goes to the listener's A, and each failure text goes to its B.
 */
package jp.co.zenvanex.b;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AABB {
    private static final String TAG = "AABB";
    private int state = 0;

    /**
     * This field is replaced on every call to A, so the latest caller's listener gets the outcome.
     * A null listener makes all reports silent.
     */
    private BBCC listener;

    private void notifySuccess(String value) {
        if (listener != null) {
            listener.A(value);
        }
    }

    private void notifyFailure(String value) {
        if (listener != null) {
            listener.B(value);
        }
    }

    public void A(final Activity activity, String apiKey, final String nonce, final BBCC listener, final int timeout_sec) {
        // The string nonce is converted to bytes with the platform's default charset.
        A(activity, apiKey, nonce.getBytes(), listener, timeout_sec);

    }

    public void A(final Activity activity, String apiKey, byte[] nonceBytes, final BBCC listener, final int timeout_sec) {

        this.listener = listener;

        // Check for Google Play Services APK
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS, such as missing or outdated Play services, ends the call
        // before attestation starts.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (this.listener != null) {
                listener.B("GooglePlayServicesAvailable Error");
            }
            return;
        }

        Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(activity).attest(nonceBytes, apiKey);

        try {
            // This waits until the task finishes or timeout_sec seconds pass. A failed task
            // surfaces here as an ExecutionException.
            SafetyNetApi.AttestationResponse result = Tasks.await(task,timeout_sec, TimeUnit.SECONDS);
            final String jwsResult = result.getJwsResult();
            Log.d(TAG, "SafetyNetAwait: " + jwsResult);
            notifySuccess(jwsResult);

        } catch (ExecutionException error) {
            Log.d(TAG, "SafetyNetAwait: ExecutionException " + error.getMessage());
            Log.d(TAG, "SafetyNetAwait: ExecutionException cause " + error.getCause().toString());

            // API errors report their own status message. Any other cause reports the wrapper
            // exception's message.
            if (error.getCause() instanceof ApiException) {
                ApiException apiEx = (ApiException) error.getCause();
                int statusCode = apiEx.getStatusCode();
                String status = CommonStatusCodes.getStatusCodeString(statusCode);
                String msg = apiEx.getMessage();

                // A message holding only the status code gets the code's name appended
                if (msg.equals(statusCode + ": ")) {
                    msg = statusCode + ": " + status;
                    notifyFailure(msg);
                } else {
                    notifyFailure(msg);
                }
            } else {
                notifyFailure(error.getMessage());
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "SafetyNetAwait: InterruptedException " + e.getMessage());
            notifyFailure(e.getMessage());
        } catch (TimeoutException e) {
            Log.d(TAG, "SafetyNetAwait: TimeoutException " + e.getMessage());
            // Only timeouts get a prefix. Interruptions and task failures pass their messages on
            // unchanged.
            notifyFailure("TimeOut Error: " + e.getMessage());
        }

    }
}
