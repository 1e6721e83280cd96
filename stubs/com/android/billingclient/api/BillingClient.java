/*
 * Stand-in for Google Play Billing's client (a billing service, not rebuilt here). It answers
 * unpaid: the store owns nothing for the user unless test code places a purchase in
 * storePurchases, and every billing flow ends with USER_CANCELED. Sku details are built from the
 * ids asked for. Answers arrive on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every client shares the static storePurchases list as the store's state: queryPurchases hands
 * out a copy taken under its lock, and consumeAsync removes any purchase whose token it consumes,
 * so later queries no longer see it.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** What the store holds for the user; empty unless a test places a purchase here. */
    public static final List<Purchase> storePurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Once connected, this stub reports subscriptions as supported on every device, where the real
     * client asks the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? ok()
                : new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku)
                            .put("type", params.getSkuType()).put("title", sku).toString()));
                }
            } catch (JSONException e) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
                return;
            }
            responseListener.onSkuDetailsResponse(ok(), details);
        });
    }

    /**
     * This stub ignores skuType, so purchases of both types come back, and it gives no
     * SERVICE_DISCONNECTED before startConnection, unlike the real client.
     */
    public PurchasesResult queryPurchases(String skuType) {
        synchronized (storePurchases) {
            return new PurchasesResult(ok(), new ArrayList<>(storePurchases));
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> {
            boolean owned;
            synchronized (storePurchases) {
                owned = storePurchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
            }
            responseListener.onConsumeResponse(owned ? ok()
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Pending purchases need not be enabled here, while the real build() throws without this
         * call.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
