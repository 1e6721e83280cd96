/*
 * Sends SDK API requests with delayed, randomized retries, and holds requests that cannot be built
 * yet. Each ApiPendingRequest becomes an ApiRequest using the current config and appViewerId. If
 * createRequest returns null, the entry stays in pendingRequests until a notify call or another
 * enqueue tries again. processRequest logs the request, may skip it, then schedules a task on
 * ApiExecutor. The task's callback reports each response, schedules a retry with a growing delay,
 * or on the final attempt lets the request update the shared ApiContext.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class ApiClient {

    /**
     * retryCount starts at 0 and retries continue while it is below 5, so one request runs at most
     * six times.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_WAIT_BASE_SECONDS = 4;

    private final Random random = new SecureRandom();
    private final ApiExecutor executor = new ApiExecutor();
    private final Map<String, ApiPendingRequest> pendingRequests = new HashMap<>();
    private ApiContext apiContext = new ApiContext();
    private ApiConfig config;
    private String appViewerId;

    /**
     * Example: retryCount 3 gives 4<<3 = 32, a wait of 0 to 31 seconds. The first attempt waits 0
     * to 3 seconds, or none when the request type disallows an initial delay. A negative count
     * throws.
     */
    private int getDelaySeconds(int retryCount, boolean allowInitialDelay) {
        if (retryCount < 0) {
            throw new IllegalStateException(String.format("Invalid retryCount: %d", retryCount));
        } else if (retryCount == 0 && !allowInitialDelay) {
            return 0;
        } else {
            // random wait up to an exponentially growing limit
            int seconds = RETRY_WAIT_BASE_SECONDS << retryCount;
            return random.nextInt(seconds);
        }
    }

    /**
     * Debug dump: method and URI, the headers for this retry count, then the body decoded with the
     * platform default charset.
     */
    private static String getRequestDescription(final ApiRequest request, int retryCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s %s%n", "POST", request.getUri()));
        for (Map.Entry<String, String> entry : request.getHeaders(retryCount).entrySet()) {
            sb.append(String.format("%s: %s%n", entry.getKey(), entry.getValue()));
        }
        sb.append(new String(request.getBody()));
        return sb.toString();
    }

    private static String getResponseDescription(final ApiRequest request,
                                                 final ApiResponse response) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s %s%n", "POST", request.getUri()));
        if (response.getError() != null) {
            sb.append(response.getError().getLocalizedMessage());
            sb.append(getStackTraceAsString(response.getError()));
        } else {
            sb.append(String.format(Locale.ROOT, "Status: %d", response.getStatusCode()));
            if (!TextUtils.isEmpty(response.getResponseBody())) {
                sb.append(response.getResponseBody());
            } else {
                sb.append("(No response body)");
            }
        }
        return sb.toString();
    }

    /**
     * StringWriter.close is declared to throw IOException, so try-with-resources requires this
     * catch.
     */
    private static String getStackTraceAsString(Throwable e) {
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
            return sw.toString();
        } catch (IOException ioe) {
            return "Cannot open StringWriter";
        }
    }

    private void processRequest(ApiRequest request, int retryCount) {
        final String reqId = request.getRequestId();
        OmoteLog.v("以下の内容で通信を行います");
        OmoteLog.d("omotenashi Request [%s] ---> %s", reqId, getRequestDescription(request, retryCount));

        // A skipped request still gets a callback, with a skipped response, but is neither retried
        // nor allowed to update apiContext.
        if (request.shouldSkip(apiContext)) {
            OmoteLog.d("omotenashi Request Skipped: [%s]", reqId);
            OmoteLog.v("通信をスキップしました");
            ApiResponse response = ApiResponse.withSkipped(request);
            request.getCallback().onResponse(response);
            return;
        }

        ApiExecutor.Task task = new ApiExecutor.Task(request.getHeaders(retryCount),
                request.getUri(),
        request.getBody(), (statusCode, response, error) -> {
            ApiResponse apiResponse = ApiResponse.fromResponse(request, retryCount, statusCode, response, error);
            OmoteLog.d("omotenashi Response [%s] <--- %s", reqId, getResponseDescription(request, apiResponse));
            OmoteLog.v("通信を行いました");
            // Called on every attempt, including ones about to be retried, so a callback can
            // receive several responses for one request.
            request.getCallback().onResponse(apiResponse);
            // Only the attempt that ends the retry chain passes an Editor over the current
            // context to updateContext and stores the result.
            if (shouldRetry(request, apiResponse, retryCount)) {
                processRequest(request, retryCount + 1);
            } else {
                apiContext = request
                        .updateContext(new ApiContext.Editor(apiContext));
            }
        });
        int sec = getDelaySeconds(retryCount, request.getType().allowInitialDelay());
        OmoteLog.d("API Request [%s] runs after %d seconds.", request.getUri().toString(), sec);
        executor.schedule(sec, task);
    }

    /**
     * Keys are removed after the loop because removing them while iterating the HashMap would
     * throw ConcurrentModificationException. Entries whose createRequest returns null remain for a
     * later flush.
     */
    private synchronized void sendPendingRequests(Context context, ApiConfig config, String appViewerId) {
        Set<String> sent = new HashSet<>(pendingRequests.size());
        for (Map.Entry<String, ApiPendingRequest> entry : pendingRequests.entrySet()) {
            ApiRequest request = entry.getValue().createRequest(context, config, appViewerId);
            if (request == null) {
                continue;
            }
            processRequest(request, 0);
            sent.add(entry.getKey());
        }
        for (String s : sent) {
            pendingRequests.remove(s);
        }
    }

    private static boolean shouldRetry(final ApiRequest request,
                                       final ApiResponse response,
                                       int retryCount) {
        return retryCount < MAX_RETRY_COUNT
                && response.shouldRetry()
                && request.getType().shouldRetry();
    }

    /**
     * A second request under the same key replaces the first. The queue is flushed right away, so
     * the new request goes out at once if it can already be built.
     */
    public synchronized void enqueuePendingRequest(Context context, String key, ApiPendingRequest pendingRequest) {
        pendingRequests.put(key, pendingRequest);
        sendPendingRequests(context, config, appViewerId);
    }

    public String getAppViewerId() {
        return appViewerId;
    }

    /**
     * Pending requests are flushed with the new id before the field is stored. An empty id is only
     * logged and is still stored.
     */
    public synchronized void notifyConversion(Context context, String appViewerId) {
        if (TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w("Empty appViewerId is set to ApiClient");
        }
        sendPendingRequests(context, config, appViewerId);
        this.appViewerId = appViewerId;
    }

    /**
     * Same order as notifyConversion: flush with the new config, then store it. An uninitialized
     * config is only logged and still stored.
     */
    public synchronized void notifyInitialization(Context context, ApiConfig config) {
        if (!ApiConfig.isInitialized(config)) {
            OmoteLog.w("Invalid AppID (%d) set to ApiClient", config.getAppId());
        }
        sendPendingRequests(context, config, appViewerId);
        this.config = config;
    }

    /**
     * Drops queued requests and clears the viewer id both here and in the shared context. Token
     * and country are kept.
     */
    public synchronized void notifyUninstall() {
        pendingRequests.clear();
        appViewerId = null;
        apiContext = new ApiContext.Editor(apiContext)
                .setAppViewerId(null)
                .build();
    }

    /**
     * Unlike enqueuePendingRequest, a request that cannot be built yet is not queued; it is
     * dropped and false is returned.
     */
    public boolean send(Context context, ApiPendingRequest pendingRequest) {
        ApiRequest request = pendingRequest.createRequest(context, config, appViewerId);
        if (request == null) {
            return false;
        }
        processRequest(request, 0);
        return true;
    }
}
