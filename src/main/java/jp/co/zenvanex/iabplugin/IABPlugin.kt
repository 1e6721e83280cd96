/*
 * Bridges Google Play Billing to a Unity game, reporting every outcome as a named message to the
 * Unity object "IABManager" through UnitySendMessage. The game calls init first, which builds and
 * connects the billing client. It then calls queryInventory or querySubscription, whose SKU query
 * chains into a purchase query, and finally purchaseProduct or consumeProduct. One shared instance
 * holds the billing client, the latest SKU details in skus, and purchasesResult, the set of known
 * purchases that consume and purchase calls search. processPurchases turns purchases into JSON on
 * an IO coroutine.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.lang.reflect.Field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so callers must go through instance(). The one object is registered
 * both as the connection-state listener and as the purchase-update listener of its billing client.
 */
class IABPlugin private constructor() : BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Assigned only in instantiateAndConnectToPlayBillingService, so calling any billing method
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient

    /**
     * Replaced by every querySkuDetailsAsync response, in-app or subscription alike.
     * purchaseProduct searches only the details from the most recent query.
     */
    private var skus: List<SkuDetails>? = null
    /**
     * Set to true as soon as any SKU response arrives, even a failed one. It only triggers
     * warnings; it does not block the consume or purchase calls.
     */
    private var hasQueriedInventory = false

    /**
     * Cleared and refilled by queryPurchasesAsync, added to by processPurchases, and shrunk when a
     * consume succeeds. Both consumeProduct and purchaseProduct look up purchases here.
     */
    private val purchasesResult: HashSet<Purchase> = HashSet()

    private var purchaseCallback: PurchaseCallback? = null
    private var queryInventoryCallback: QueryInventoryCallback? = null
    private var initializeCallback: InitializeCallback? = null
    private var consumeCallback: ConsumeCallback? = null
    /**
     * Replaced by queryInventory. consumeProduct uses it to choose between consuming and
     * acknowledging a purchase.
     */
    private var INAPP_SKUS: List<String> = listOf<String>()
    private var SUBS_SKUS: List<String> = listOf<String>()

    /**
     * Both handles are filled in by the init block. If the Unity class is missing,
     * unityPlayerClass stays uninitialized, and unityPlayerActivityField stays null, so activity
     * returns null.
     */
    private lateinit var unityPlayerClass : Class<*>
    private var unityPlayerActivityField : Field? = null
    internal var pluginLogger: IABPluginLogger = IABPluginLogger()

    /**
     * Runs once, inside the private constructor. A missing class or field is only logged, so
     * construction never fails on it.
     */
    init {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerActivityField = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.infomation(LOG_TAG, "could not find UnityPlayer class: " + e.message)
        } catch (e: NoSuchFieldException) {
            pluginLogger.infomation(LOG_TAG, "No such field : " + e.message)
        }
    }

    /**
     * Looks up the method by reflection on every call and always targets the object "IABManager".
     * A null parameter is sent as an empty string. Any exception is logged and the message is
     * dropped, so Unity never hears about it.
     */
    internal fun UnitySendMessage(method: String, parameter: String?) {
        try {
            val param = parameter?:""
            val clazz = Class.forName("com.unity3d.player.UnityPlayer")
            val m = clazz.getMethod("UnitySendMessage",  String::class.java, String::class.java, String::class.java)
            m.invoke(unityPlayerClass, "IABManager", method, param)
        } catch (e: java.lang.Exception) {
            pluginLogger.infomation(LOG_TAG, "Could not find UnitySendMessage method. " + e.message)
        }
    }

    /**
     * Acknowledges each purchase by its token. The result is only logged: no message reaches
     * Unity, and purchasesResult is left unchanged.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: List<Purchase>) {
        nonConsumables.forEach { purchase ->
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    pluginLogger.debug(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync response is ${result.responseCode}, ${result.debugMessage}")
                } else {
                    pluginLogger.debug(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync response is ${result.responseCode}")
                }
            }
        }
    }

    /**
     * Returns true when a connection attempt was started and false when the client is already
     * ready. The outcome arrives later in onBillingSetupFinished or onBillingServiceDisconnected,
     * and no caller reads the return value.
     */
    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Reads the static currentActivity field of the Unity player class. Any exception during the
     * read, including a failed cast to Activity, is logged and ends in null. init and
     * purchaseProduct dereference the result with !!, so a null here throws there.
     */
    private val activity: Activity?
        get() {
            if (unityPlayerActivityField !== null) {
                try {
                    val activity = unityPlayerActivityField!!.get(unityPlayerClass) as Activity
                    if (activity == null) {
                        pluginLogger.error(LOG_TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation")
                    }
                    return activity
                } catch (e: Exception) {
                    pluginLogger.infomation(LOG_TAG, "error getting currentActivity: " + e.message)
                }
            }
            pluginLogger.error(LOG_TAG, "could not find com.unity3d.player.UnityPlayer currentActivity")
            return null
        }

    private fun getOldSku(sku: String): String {
        return "";
    }

    /**
     * Matches the SKU without regard to case and returns the first hit in HashSet iteration order,
     * or null when nothing matches.
     */
    private fun getPurchasedProductForSku(sku: String): Purchase?  {
        for (purchase: Purchase? in purchasesResult) {
            if (purchase?.sku.equals(sku, true)) {
                return purchase
            }
        }
        return null
    }

    /**
     * Starts one consume request per purchase, and each request sends its own Unity message. On
     * success the purchase is removed from purchasesResult, so a later consumeProduct for the same
     * SKU fails until purchases are queried again.
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        pluginLogger.debug(LOG_TAG,"handleConsumablePurchasesAsync called")
        for (purchase in consumables) {
            pluginLogger.debug(LOG_TAG,"handleConsumablePurchasesAsync foreach  " + purchase.sku +":purchaseState:"+purchase.purchaseState)
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            playStoreBillingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                pluginLogger.debug(LOG_TAG, "responseCode:" + billingResult.responseCode + ",debugMessage:" + billingResult.debugMessage)
                if (billingResult.responseCode != BillingResponseCode.OK) {
                    UnitySendMessage("ConsumePurchaseFailed", billingResult.debugMessage )
                } else {
                    if (purchasesResult.contains(purchase)) {
                        purchasesResult.remove(purchase)
                    }
                    UnitySendMessage("ConsumePurchaseSucceeded", purchase.toString())
                }
            }
        }
    }

    /**
     * Builds the client from the application context of the current Unity activity, enables
     * pending purchases and registers this object as the purchase listener. Calling init again
     * replaces the previous client.
     */
    private fun instantiateAndConnectToPlayBillingService() {
        playStoreBillingClient = BillingClient.newBuilder(activity!!.applicationContext)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        connectToPlayBillingService()
    }

    /**
     * Passes the key stored by init, the raw purchase JSON and its signature to
     * Security.verifyPurchase. processPurchases reports only the purchases for which this returns
     * true.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        val publicKey = Security.BASE_64_ENCODED_PUBLIC_KEY
        val originalJson = purchase.originalJson
        val signature = purchase.signature
        return Security.verifyPurchase(publicKey,originalJson,signature)
    }

    /**
     * Returns true only for an OK response. A disconnected service starts a reconnect but still
     * returns false for this call, so the caller treats subscriptions as unsupported that time.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result = playStoreBillingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS)
        var subsSupported = false
        when (result.responseCode) {
            BillingResponseCode.OK -> subsSupported = true
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            else -> pluginLogger.warn(LOG_TAG, "isSubscriptionSupported() error: " + result.debugMessage)
        }
        return subsSupported
    }

    /**
     * developerPayload is only compared with "subscription" to pick a branch. Both branches build
     * the flow params from skuDetails alone.
     */
    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails, developerPayload: String){
        val billingFlowParams = if(developerPayload == "subscription") {
            getOldSku(skuDetails.sku)
            BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
        } else {
            BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
        }
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }


    /**
     * Only PURCHASED items with a valid signature enter the JSON. PENDING items are kept in
     * purchasesResult but not reported. For example, one valid purchased item plus one pending
     * item gives a purchases array of length 1, and both items are added to purchasesResult.
     */
    private fun processPurchases(purchases: Set<Purchase>,fromQuerySkuDetail: Boolean ): Job {
        return CoroutineScope(Job() + Dispatchers.IO).launch {
            pluginLogger.debug(LOG_TAG, "processPurchases called")
            pluginLogger.debug(LOG_TAG, "processPurchases purchasesResult " + purchases)
            val root = JSONObject()
            val purchasesArray = JSONArray()
            val skusArray = JSONArray()

            // Holds the last valid purchased item seen in the loop. If there is none, it stays
            // empty and PurchaseSucceeded carries "{}".
            var purchaseJSONObject = JSONObject()

            if (purchases.isNotEmpty()) {
                for(purchase in purchases){
                    pluginLogger.debug(LOG_TAG, "processPurchases purchase.purchaseState " +purchase.purchaseState)
                    if (purchase.purchaseState == PurchaseState.PURCHASED) {
                        if (isSignatureValid(purchase)) {
                            purchasesResult.add(purchase)
                            val purchaseJSON = JSONObject(purchase.originalJson)
                            // put returns the same object, so this is the parsed purchase JSON
                            // with originalJson and signature added as extra keys.
                            purchaseJSONObject = purchaseJSON.put("originalJson",purchase.originalJson).put("signature",purchase.signature)
                            purchasesArray.put(purchaseJSONObject)
                        }
                    } else if (purchase.purchaseState == PurchaseState.PENDING) {
                        purchasesResult.add(purchase)
                        pluginLogger.debug(LOG_TAG, "Received a pending purchase of SKU: " + purchase.sku)
                    }
                }
                // The "purchases" key is written only when the input set is non-empty, while
                // "skus" is always written on the inventory path.
                root.put("purchases", purchasesArray)
            }
            // On the inventory path Unity receives the whole root object with purchases and SKU
            // details. On the purchase path it receives only the single purchase object built
            // above.
            if(fromQuerySkuDetail){
                if (skus?.isNotEmpty() == true) {
                    skus?.let{
                        for (skuDetail in it) {
                            pluginLogger.infomation(LOG_TAG,"商品詳細：" + skuDetail.originalJson)
                            skusArray.put(JSONObject(skuDetail.originalJson))
                        }
                    }
                }
                root.put("skus",skusArray)
                UnitySendMessage("QueryInventorySucceeded", root.toString())
            } else {
                UnitySendMessage("PurchaseSucceeded", purchaseJSONObject.toString())
            }
        }
    }

    /**
     * Runs the cached purchase queries on the calling thread. It clears purchasesResult first so
     * that the set reflects only what the store returns now. The set itself is then handed to
     * processPurchases.
     */
    private fun queryPurchasesAsync(fromQuerySkuDetail : Boolean) {
        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync called")
        purchasesResult.clear()

        val purchasesResultInApp = playStoreBillingClient.queryPurchases(SkuType.INAPP)
        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync INAPP results: " + purchasesResultInApp?.purchasesList?.size)
        purchasesResultInApp?.purchasesList?.let { purchasesResult.addAll(it) }
        // Subscription purchases are added only when the feature check returns OK. A disconnected
        // client therefore yields in-app purchases alone.
        if (isSubscriptionSupported()) {
            val result = playStoreBillingClient.queryPurchases(SkuType.SUBS)
            result?.purchasesList?.let { purchasesResult.addAll(it) }
            pluginLogger.debug(LOG_TAG, "queryPurchasesAsync SUBS results: " + result?.purchasesList?.size)
        }

        processPurchases(purchasesResult,fromQuerySkuDetail)
    }

    /**
     * On OK the handler chains into queryPurchasesAsync(true), so QueryInventorySucceeded carries
     * both the owned purchases and the details stored in skus. Any other code sends
     * QueryInventoryFailed with the debug message.
     */
    private fun querySkuDetailsAsync(skuType: String, skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync for " + skuType)
        // Perform a network query to get SKU details and return the result asynchronously.
        playStoreBillingClient.querySkuDetailsAsync (params) { billingResult, skuDetailsList ->
            hasQueriedInventory = true
            // Stored before the response code is checked, so a failed query still overwrites skus
            // with whatever list came back.
            skus = skuDetailsList
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            val skusArray = JSONArray()
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (skuDetailsList?.isEmpty() == false) {
                        skuDetailsList?.let {
                            for (skuDetail in it) {
                                val skuDetailJSON = skuDetail.originalJson
                                val skuDetailsObj = JSONObject(skuDetailJSON)
                                skusArray.put(skuDetailsObj)
                            }
                        }
                    }
                    queryPurchasesAsync(true)
                }
                else -> {
                    UnitySendMessage("QueryInventoryFailed", billingResult.debugMessage)
                    pluginLogger.error(LOG_TAG, debugMessage)
                }
            }
        }
    }

    /**
     * The purchase must be known in purchasesResult and be in PURCHASED state; pending or unknown
     * SKUs get ConsumePurchaseFailed. The lookup ignores case, but the consumable check below is
     * case-sensitive.
     */
    fun consumeProduct(sku: String, callback: ConsumeCallback) {
        consumeCallback = callback
        pluginLogger.debug(LOG_TAG, "consumeProduct")
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG,IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }
        val purchase = getPurchasedProductForSku(sku)
        if (purchase == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            pluginLogger.infomation(LOG_TAG, "Attempting to consume an item that has not been purchased. sku: " + sku)
            UnitySendMessage("ConsumePurchaseFailed",  sku + ": you cannot consume onSuccess project that has not been purchased or if you have not first queried your inventory to retreive the purchases.")
            return
        }
        // A SKU is consumed when it is listed exactly in INAPP_SKUS or when the requested SKU ends
        // with ".rew", so "coin.rew" is consumed even if it is unlisted. All other SKUs are
        // acknowledged, which sends nothing to Unity.
        if (INAPP_SKUS.contains(purchase.sku)||sku.endsWith(".rew")) {
            handleConsumablePurchasesAsync(mutableListOf(purchase))
        } else {
            acknowledgeNonConsumablePurchasesAsync(mutableListOf(purchase))
        }
    }

    /**
     * The key is stored in Security before the client is built, so every later signature check
     * uses it.
     */
    fun init(publicKey: String, callback: InitializeCallback){
        initializeCallback = callback
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey
        pluginLogger.debug(LOG_TAG,"start instantiateAndConnectToPlayBillingService")
        instantiateAndConnectToPlayBillingService()
    }

    /**
     * Reconnects at once after each disconnect.
     */
    override fun onBillingServiceDisconnected() {
        pluginLogger.debug(LOG_TAG,"onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /**
     * Tells Unity whether setup succeeded. The game should wait for BillingSupported before
     * querying inventory.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        if (responseCode == BillingResponseCode.OK) {
            pluginLogger.debug(LOG_TAG, "onBillingSetupFinished successfully")
            UnitySendMessage("BillingSupported", "")
        } else {
            pluginLogger.debug(LOG_TAG,debugMessage)
            UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
        }
    }

    /**
     * OK with a null list sends nothing. ITEM_ALREADY_OWNED refreshes the owned purchases and
     * reports the last valid one through PurchaseSucceeded.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated called");
        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingResponseCode.OK -> {
                purchases?.let{
                    processPurchases(it.toSet(),false)
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                queryPurchasesAsync(false)
            }
            BillingResponseCode.USER_CANCELED ->{
                UnitySendMessage("PurchaseCancelled", null)
            }
            else -> {
                pluginLogger.infomation(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("PurchaseFailed", billingResult.debugMessage)
            }
        }
    }

    fun purchaseProduct(sku: String, developerPayload: String,callback: PurchaseCallback) {
        purchaseCallback = callback
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG,IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }
        for (purchase: Purchase? in purchasesResult) {
            if (purchase?.sku.equals(sku, true)) {
                pluginLogger.infomation(LOG_TAG, "Attempting to purchase an item that has already been purchased. That is probably not a good idea: " + sku)
                UnitySendMessage("PurchaseFailed", purchase.toString())
            }
        }

        // Launches the flow for the first SKU detail whose SKU matches without regard to case. If
        // there is no match, or no details have been loaded, nothing is sent to Unity and only a
        // warning is logged.
        if (hasQueriedInventory && skus != null && skus!!.size != 0) {
            for (skuDetails: SkuDetails? in skus!!) {
                if (skuDetails?.sku.equals(sku, true)) {
                    launchBillingFlow(activity!!, skuDetails!!,developerPayload)
                    break
                }
            }
        } else {
            pluginLogger.warn(LOG_TAG, "CANNOT fetch sku type due to either inventory not being queried or it returned no valid skus.")
        }
    }

    /**
     * Replaces INAPP_SKUS and starts the in-app SKU query. Because skus is shared, calling
     * querySubscription afterwards leaves only subscription details available for purchaseProduct.
     */
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {
        queryInventoryCallback = callback
        pluginLogger.infomation(LOG_TAG,"queryInventory")
        INAPP_SKUS = skus.toList()
        querySkuDetailsAsync(SkuType.INAPP, INAPP_SKUS)
    }

    /**
     * Results come back as PurchaseSucceeded carrying the last valid purchased item, or "{}" if
     * there is none.
     */
    fun queryPurchases(callback: PurchaseCallback){
        purchaseCallback = callback
        queryPurchasesAsync(false)
    }

    /**
     * Sends QueryInventoryFailed when the feature check is not OK, including the call that only
     * triggers a reconnect.
     */
    fun querySubscription(skus: Array<String>, callback: QueryInventoryCallback) {
        queryInventoryCallback = callback
        pluginLogger.infomation(LOG_TAG,"querySubscription")
        SUBS_SKUS = skus.toList()
        if (isSubscriptionSupported()) {
            querySkuDetailsAsync(SkuType.SUBS, SUBS_SKUS)
        } else {
            UnitySendMessage("QueryInventoryFailed","No subscription support")
        }
    }

    /**
     * Calls the static setDebug on IABPluginLogger, so the setting is not tied to this instance.
     */
    fun useDebugLog(isUseDebugLog:Boolean){
        IABPluginLogger.setDebug(isUseDebugLog)
    }

    companion object {
        private const val LOG_TAG = "BillingRepositoryForUnity"
        private var instance: IABPlugin? = null

        @JvmStatic
        fun instance(): IABPlugin {
            if(this.instance == null){
                this.instance = IABPlugin()
                Log.i(ContentValues.TAG, "instance created")
            }
            return this.instance!!
        }
    }

}
