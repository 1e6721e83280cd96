/*
 * Tests IABPlugin against the purchase list in BillingClient.storePurchases, reading its replies
 * from UnityPlayer.messages entries addressed to IABManager. Before each test it builds a
 * UnityPlayerActivity, clears messages and the store, and inits the plugin with a generated RSA
 * public key. It then waits for BillingSupported before any step runs. Purchases are placed with
 * signatures made by the matching private key, so the plugin's signature check can be made to pass
 * or fail on purpose. Replies arrive through the main looper, which await keeps idling until the
 * wanted method shows up.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private static KeyPair keys;
    private IABPlugin plugin;

    @Before
    public void connect() throws Exception {
        // The 1024-bit pair is generated once and kept in a static field, so later tests in the
        // class reuse it instead of generating again.
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.messages.clear();
        BillingClient.storePurchases.clear();
        plugin = IABPlugin.instance();
        plugin.init(publicKey(), new InitializeCallback() {});
        // Init counts as finished only when a BillingSupported message with empty text has
        // arrived.
        assertEquals("", await("BillingSupported"));
    }

    @After
    public void emptyStore() {
        BillingClient.storePurchases.clear();
    }

    private static String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Test code alone places a purchase, signed with the test's own key, in the store. */
    private static Purchase place(String sku, int state, boolean validSignature) throws Exception {
        // The purchase JSON holds productId, a purchaseToken of "token-" plus the SKU, and
        // purchaseState, and replies are checked against these fields.
        String json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                .put("purchaseState", state).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // For an invalid signature the JSON plus a trailing space is signed. The signature is then
        // well formed but does not match the stored text.
        signer.update((validSignature ? json : json + " ").getBytes());
        Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        BillingClient.storePurchases.add(purchase);
        return purchase;
    }

    /** Runs the main looper until the game hears [method], then returns its text. */
    private static String await(String method) throws InterruptedException {
        // 500 rounds with a 10 ms sleep each allow about five seconds of real time, plus idle
        // time, before the AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scanning and removal happen under the list's own lock. Returning straight after
            // remove keeps the loop from iterating a list it has just changed.
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[0].equals("IABManager") && message[1].equals(method)) {
                        // The matched reply is removed, so a later await for the same method waits
                        // for a new one.
                        UnityPlayer.messages.remove(message);
                        return message[2];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages.size() + " messages");
    }

    @Test
    public void inventoryPurchaseAndOwnedPurchases() throws Exception {
        plugin.queryInventory(new String[] {"gem.pack"}, new QueryInventoryCallback() {});
        JSONObject inventory = new JSONObject(await("QueryInventorySucceeded"));
        // The inventory JSON lists each queried SKU under skus with its productId.
        assertEquals("gem.pack", inventory.getJSONArray("skus").getJSONObject(0).getString("productId"));

        plugin.purchaseProduct("gem.pack", "", new PurchaseCallback() {});
        // With nothing in the store, the purchase request ends as PurchaseCancelled with empty
        // text.
        assertEquals("", await("PurchaseCancelled"));

        plugin.queryPurchases(new PurchaseCallback() {});
        // Querying purchases on an empty store reports PurchaseSucceeded with an empty JSON
        // object.
        assertEquals("{}", await("PurchaseSucceeded"));

        plugin.querySubscription(new String[] {"monthly"}, new QueryInventoryCallback() {});
        // Subscriptions come back through the same QueryInventorySucceeded method, with each SKU
        // typed subs.
        assertEquals("subs", new JSONObject(await("QueryInventorySucceeded"))
                .getJSONArray("skus").getJSONObject(0).getString("type"));
    }

    @Test
    public void onlyValidlySignedPurchasesAreReportedAndConsumed() throws Exception {
        // Three purchases are placed: a validly signed one in state 0, a forged one in state 0,
        // and a validly signed one in state 4. Only gem.rew is expected in the reply.
        place("gem.rew", 0, true);
        place("forged.rew", 0, false);
        place("waiting.rew", 4, true);
        plugin.queryPurchases(new PurchaseCallback() {});
        assertEquals("gem.rew", new JSONObject(await("PurchaseSucceeded")).getString("productId"));

        plugin.consumeProduct("waiting.rew", new ConsumeCallback() {});
        // Consuming the state-4 purchase fails, with text that starts with its SKU and a colon.
        assertTrue(await("ConsumePurchaseFailed").startsWith("waiting.rew:"));
        plugin.consumeProduct("gem.rew", new ConsumeCallback() {});
        assertTrue(await("ConsumePurchaseSucceeded").contains("token-gem.rew"));
        // Two of the three placed purchases remain, so only gem.rew was consumed.
        assertEquals(2, BillingClient.storePurchases.size());
    }

    @Test
    public void signatureRules() throws Exception {
        Purchase purchase = place("gem", 0, true);
        String json = purchase.getOriginalJson();
        // The key and signature from place verify. Changed JSON, an empty key, another Base64
        // string as the key, and an empty signature each return false rather than throwing.
        assertTrue(Security.verifyPurchase(publicKey(), json, purchase.getSignature()));
        assertFalse(Security.verifyPurchase(publicKey(), json + "x", purchase.getSignature()));
        assertFalse(Security.verifyPurchase("", json, purchase.getSignature()));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", json, purchase.getSignature()));
        assertFalse(Security.verifyPurchase(publicKey(), json, ""));
    }

    @Test
    public void debugLogSwitch() {
        plugin.useDebugLog(true);
        // The flag is read back through the logger's companion object.
        assertTrue(IABPluginLogger.Companion.isDebug());
        plugin.useDebugLog(false);
        assertFalse(IABPluginLogger.Companion.isDebug());
    }
}
