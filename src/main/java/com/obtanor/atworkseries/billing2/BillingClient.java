/*
 * Wraps the Play Billing Library in a callback API with three listener types. startSetup connects.
 * Once the client is ready, queryInventoryWithDetailsAsync chains a purchase query for in-app
 * items, then one for subscriptions, and, when details are asked for, a SKU-details query for each
 * of the two types, all filling one Inventory. launchPurchaseFlowOfType looks up the SKU's details
 * and starts the store flow, then onPurchasesUpdated matches the store's answer against the
 * remembered SKU. asyncInProgress, the pending purchase fields and disposed are shared by these
 * paths; dispose ends the connection and stops purchase callbacks.
 */
package com.obtanor.atworkseries.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper over the Play Billing Library: sets up the connection, loads the
 * inventory (purchases and SKU details) and runs purchase flows. Every listener is called on
 * the main thread. A purchase counts only when its signature verifies with the app's public key.
 */
public class BillingClient implements PurchasesUpdatedListener {
    private static final String TAG = "BillingClient";

    private static final String ITEM_TYPE_INAPP = com.android.billingclient.api.BillingClient.SkuType.INAPP;
    private static final String ITEM_TYPE_SUBS = com.android.billingclient.api.BillingClient.SkuType.SUBS;

    // Response codes of this helper, beside the Play Billing ones
    private static final int RESULT_DISPOSED = -1001;
    /**
     * Helper codes sit in the -1000s, apart from the library's codes; BillingResult.isSuccess
     * counts only 0 as success, so each of them reads as a failure.
     */
    private static final int RESULT_VERIFICATION_FAILED = -1003;
    private static final int RESULT_UNKNOWN_PURCHASE = -1004;

    /** True while an inventory query or a purchase flow is running. */
    boolean asyncInProgress;

    /**
     * The application context, so the helper keeps no reference to the caller's activity.
     */
    private final Context context;
    private final String publicKey;
    /**
     * Every result, including an immediate failure, is posted through this handler, so no listener
     * runs inside the call that started the operation.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until startSetup builds it, and null again after dispose.
     */
    private com.android.billingclient.api.BillingClient client;
    private boolean debugLogging;
    private boolean disposed;

    /**
     * These three fields describe the single purchase flow that can be open. A second launch
     * before the first ends overwrites them, and the first flow's listener is then never answered.
     */
    private PurchaseListener purchaseListener;
    private int purchaseRequestCode = -1;
    private String purchaseSku;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Only stores the arguments; startSetup must run, and its listener must report success, before
     * queries or purchases can pass the isReady check.
     */
    public BillingClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Even when already disposed, the listener gets RESULT_DISPOSED, posted like any other result.
     * enablePendingPurchases lets the store return purchases that are still pending, which
     * Purchase reports as state 4.
     */
    public void startSetup(final SetupListener listener) {
        if (disposed) {
            deliverSetup(listener, new BillingResult(RESULT_DISPOSED, "Billing client was disposed"));
            return;
        }
        client = com.android.billingclient.api.BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        logDebug("Starting billing setup");
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                logDebug("Setup finished: " + result.getResponseCode() + " " + result.getDebugMessage());
                deliverSetup(listener, new BillingResult(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected");
            }
        });
    }

    /**
     * Purchases only: no SKU details are fetched.
     */
    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryWithDetailsAsync(false, null, listener);
    }

    /**
     * Loads the in-app and subscription purchases, and when querySkuDetails is set, the details
     * of moreSkus and of the purchased SKUs.
     */
    public void queryInventoryWithDetailsAsync(boolean querySkuDetails, List<String> moreSkus,
                                               InventoryListener listener) {
        // Not ready covers being disposed, never set up, or having a connection that is not ready;
        // all of these answer RESULT_DISPOSED with a null inventory.
        if (!isReady()) {
            deliverInventory(listener, new BillingResult(RESULT_DISPOSED, "Billing is not set up"), null);
            return;
        }
        // Set here and cleared by finishInventory at every end of the chain, whether it fails or
        // succeeds.
        asyncInProgress = true;
        // A new list, so the purchased SKUs added along the way do not change the caller's list.
        List<String> skus = new ArrayList<String>();
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        // The chain starts with in-app purchases; the same Inventory and SKU list are passed
        // through every step.
        queryPurchases(ITEM_TYPE_INAPP, querySkuDetails, skus, new Inventory(), listener);
    }

    private void queryPurchases(final String itemType, final boolean querySkuDetails, final List<String> skus,
                                final Inventory inventory, final InventoryListener listener) {
        client.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result,
                                                 List<com.android.billingclient.api.Purchase> purchases) {
                // A store without subscription support answers FEATURE_NOT_SUPPORTED to the subs
                // query; that answer is treated as empty rather than as a failure, so the in-app
                // data still arrives.
                boolean subsUnsupported = ITEM_TYPE_SUBS.equals(itemType) && result.getResponseCode()
                        == com.android.billingclient.api.BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
                if (result.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK
                        && !subsUnsupported) {
                    // Any other error ends the chain with a null inventory, dropping whatever the
                    // earlier steps gathered.
                    finishInventory(listener, new BillingResult(result), null);
                    return;
                }
                if (purchases != null) {
                    for (com.android.billingclient.api.Purchase p : purchases) {
                        // A purchase whose signature does not verify is left out of the inventory,
                        // as if the user did not own it.
                        if (!isSignatureValid(p)) {
                            logDebug("Purchase signature does not verify: " + p.getOrderId());
                            continue;
                        }
                        // One library purchase can cover several SKUs, and each SKU gets its own
                        // entry wrapping the same purchase. Owned SKUs join the list without
                        // duplicates, so their details are fetched too.
                        for (String sku : p.getSkus()) {
                            inventory.addPurchase(new Purchase(sku, p));
                            if (!skus.contains(sku)) {
                                skus.add(sku);
                            }
                        }
                    }
                }
                // Trace: inapp purchases, then subs purchases, then, if details are wanted and the
                // list is not empty, inapp details, then subs details, then finish. With no
                // details wanted, the chain finishes right after the subs step.
                if (ITEM_TYPE_INAPP.equals(itemType)) {
                    queryPurchases(ITEM_TYPE_SUBS, querySkuDetails, skus, inventory, listener);
                } else if (querySkuDetails && !skus.isEmpty()) {
                    querySkuDetails(ITEM_TYPE_INAPP, skus, inventory, listener);
                } else {
                    // 0 is the library's OK code, so the listener sees isSuccess true.
                    finishInventory(listener, new BillingResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    private void querySkuDetails(final String itemType, final List<String> skus,
                                 final Inventory inventory, final InventoryListener listener) {
        // The same SKU list is sent under both types, so each SKU is looked up under whichever
        // type it belongs to.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result,
                                             List<com.android.billingclient.api.SkuDetails> list) {
                if (result.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    finishInventory(listener, new BillingResult(result), null);
                    return;
                }
                if (list != null) {
                    for (com.android.billingclient.api.SkuDetails details : list) {
                        // Keyed by SKU, so a later entry for the same SKU replaces the earlier
                        // one.
                        inventory.addSkuDetails(new SkuDetails(details));
                    }
                }
                if (ITEM_TYPE_INAPP.equals(itemType)) {
                    querySkuDetails(ITEM_TYPE_SUBS, skus, inventory, listener);
                } else {
                    finishInventory(listener, new BillingResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * The single exit of the inventory chain; the flag is cleared before the posted listener can
     * run.
     */
    private void finishInventory(InventoryListener listener, BillingResult result, Inventory inventory) {
        asyncInProgress = false;
        deliverInventory(listener, result, inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String extraData) {
        // Always the in-app type; subscriptions need launchPurchaseFlowOfType.
        launchPurchaseFlowOfType(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Starts buying sku of itemType ("inapp" or "subs"). The store's answer reaches the listener.
     * Play Billing carries no developer payload, so extraData is not sent.
     */
    public void launchPurchaseFlowOfType(final Activity activity, final String sku, final String itemType,
                                         int requestCode, final PurchaseListener listener, String extraData) {
        if (!isReady()) {
            deliverPurchase(listener, new BillingResult(RESULT_DISPOSED, "Billing is not set up"), null);
            return;
        }
        // The listener, request code and SKU are kept because the store's answer arrives later
        // through onPurchasesUpdated, which has no link back to this call.
        asyncInProgress = true;
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;

        List<String> skus = new ArrayList<String>();
        skus.add(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result,
                                             List<com.android.billingclient.api.SkuDetails> list) {
                // After dispose, the details answer is dropped and no listener is called.
                if (disposed) {
                    return;
                }
                if (result.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    finishPurchase(new BillingResult(result), null);
                    return;
                }
                // An OK answer with no details means the SKU is not known under this type, so it
                // is reported as ITEM_UNAVAILABLE.
                if (list == null || list.isEmpty()) {
                    finishPurchase(new BillingResult(
                            com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                            "Item not available: " + sku), null);
                    return;
                }
                // Only the first entry is used; the request asked for the one SKU only.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                com.android.billingclient.api.BillingResult launch = client.launchBillingFlow(activity, flowParams);
                // On OK nothing is delivered yet, because the outcome waits for
                // onPurchasesUpdated; a failed launch ends the flow at once.
                if (launch.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    finishPurchase(new BillingResult(launch), null);
                }
            }
        });
    }

    /** The store's answer to a purchase flow. */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result,
                                   List<com.android.billingclient.api.Purchase> purchases) {
        // Updates that arrive with no flow waiting, or after dispose, are ignored.
        if (purchaseListener == null || disposed) {
            return;
        }
        // A user cancel also arrives here as a non-OK code and ends the flow with no purchase.
        if (result.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
            finishPurchase(new BillingResult(result), null);
            return;
        }
        if (purchases != null) {
            for (com.android.billingclient.api.Purchase p : purchases) {
                // Purchases of other SKUs in the same update are skipped; the first purchase of
                // the awaited SKU decides the outcome.
                if (!p.getSkus().contains(purchaseSku)) {
                    continue;
                }
                if (!isSignatureValid(p)) {
                    finishPurchase(new BillingResult(RESULT_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchaseSku), null);
                    return;
                }
                // Acknowledged before success is reported; the acknowledgement's own result is
                // only logged.
                acknowledge(p);
                finishPurchase(new BillingResult(0, "Success"), new Purchase(purchaseSku, p));
                return;
            }
        }
        // Reached when the update is OK but holds no purchase of the awaited SKU, or its list is
        // null.
        finishPurchase(new BillingResult(RESULT_UNKNOWN_PURCHASE, "No purchase of " + purchaseSku), null);
    }

    /** A purchase that is not acknowledged is refunded by the store, so acknowledge it. */
    private void acknowledge(com.android.billingclient.api.Purchase p) {
        // A pending purchase cannot be acknowledged yet, and one already acknowledged needs
        // nothing more.
        if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                || p.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken()).build();
        client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
                logDebug("Purchase acknowledged: " + result.getResponseCode());
            }
        });
    }

    private void finishPurchase(BillingResult result, Purchase purchase) {
        // The listener is cleared before delivery, so a later onPurchasesUpdated finds no flow and
        // returns; each flow is answered at most once.
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        asyncInProgress = false;
        deliverPurchase(listener, result, purchase);
    }

    /** Clears a flag left set by an operation that did not finish. */
    public void endAsyncOperation() {
        asyncInProgress = false;
    }

    /**
     * Returns true when requestCode is the one of the running purchase flow. Play Billing
     * answers a purchase through onPurchasesUpdated, so there is nothing more to read here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the codes are compared: after a launch with requestCode 10001, only 10001 returns
        // true, and before any launch the stored value is -1.
        return requestCode == purchaseRequestCode;
    }

    /**
     * Setting disposed makes startSetup and every later query or launch answer RESULT_DISPOSED, so
     * the object cannot be used again.
     */
    public void dispose() {
        disposed = true;
        purchaseListener = null;
        if (client != null) {
            client.endConnection();
            client = null;
        }
    }

    private boolean isReady() {
        return !disposed && client != null && client.isReady();
    }

    /** Checks the purchase data against its signature with the app's public key (SHA1withRSA). */
    private boolean isSignatureValid(com.android.billingclient.api.Purchase p) {
        // A missing key or signature counts as not verified.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(p.getSignature())) {
            return false;
        }
        try {
            // The key is base64 text of an X.509 SubjectPublicKeyInfo, the form X509EncodedKeySpec
            // expects.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact original JSON as UTF-8 bytes, so that string must be
            // used unchanged.
            sig.update(p.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    private void deliverSetup(final SetupListener listener, final BillingResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    private void deliverInventory(final InventoryListener listener, final BillingResult result,
                                  final Inventory inventory) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryLoaded(result, inventory);
            }
        });
    }

    private void deliverPurchase(final PurchaseListener listener, final BillingResult result,
                                 final Purchase purchase) {
        // A null purchase listener only drops the result, as happens after dispose has cleared it.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
