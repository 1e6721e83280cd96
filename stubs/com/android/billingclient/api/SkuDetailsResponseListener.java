/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here): hears the sku details asked for.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
