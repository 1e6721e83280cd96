/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here): hears the outcome of startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
