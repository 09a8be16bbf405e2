/*
 * Purchase screen that sets up a billing client on creation, queries the one-time, annual and
 * monthly SKUs, and fills in prices and purchase buttons once the inventory arrives. A button
 * click hides the main view behind a wait view and launches a purchase flow. Its result comes back
 * through onActivityResult to the billing client, which then calls purchaseListener. A successful
 * monthly purchase writes three preference entries and shows a dialog whose OK closes the screen.
 * billingClient is shared by every callback and set to null in onDestroy, so each callback checks
 * it first and returns if the screen is gone.
 */
package com.obtanor.atworkseries.billing2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.invoice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase screen offering a subscription and a one-time payment.
 */
public class Up extends BaseActivity {

    private Button subscribeButton;
    private Button onetimeButton;

    /**
     * The subscribe button is tied to the monthly SKU; the annual SKU is only queried in onCreate
     * and read by Startup.
     */
    private String getSubscriptionSku() {
        return getMonthlySku();
    }
    /**
     * The SKU getters are static so Startup can check the same products without an instance of
     * this screen.
     */
    public static String getOnetimeSku() {
        return "onetime_1";
    }
    public static String getAnnualSku() {
        return "subscription_2";
    }
    public static String getMonthlySku() {
        return "subscription_3";
    }

    @Override
    protected boolean hasTransitionAnimation() {
        return false;
    }

    /**
     * Shows a dialog during the purchasing process; closes the screen on OK if close is set.
     */
    void showDialog(String title, String message, final boolean close) {
        de.mrapp.android.dialog.MaterialDialog.Builder builder =
                new de.mrapp.android.dialog.MaterialDialog.Builder(this);
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }
        // With close set, OK finishes the activity; otherwise OK gets no listener and the screen
        // stays open.
        if (close) {
            builder.setNeutralButton(R.string.title_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Up.this.finish();
                        }
                    });
        } else {
            builder.setNeutralButton(getString(R.string.title_ok), null);
        }
        builder.create();
        builder.show();
    }


    // User clicked the one-time payment button
    public void startOnetimePurchase() {
        // The wait view stays up until a listener calls showWaitScreen(false); the purchase result
        // arrives later through onActivityResult and purchaseListener under request code 289.
        showWaitScreen(true);
        billingClient.endAsyncOperation();
        billingClient.launchPurchaseFlow(this,
                getOnetimeSku(),
                289, purchaseListener, "");
    }

    // User clicked the "Subscribe" button
    public void startSubscriptionPurchase() {
        showWaitScreen(true);
        billingClient.endAsyncOperation();
        // Same flow as the one-time purchase, but with item type "subs" so the monthly SKU is
        // bought as a subscription.
        billingClient.launchPurchaseFlowOfType(this,
                getSubscriptionSku(),
                "subs",
                289, purchaseListener, "");
    }

    /**
     * Swaps the two top-level views: true hides screen_main and shows screen_wait, false does the
     * reverse.
     */
    void showWaitScreen(boolean waiting) {
        findViewById(R.id.screen_main).setVisibility(waiting ? View.GONE: View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(waiting ? View.VISIBLE: View.GONE);
    }

    public void updateButtons(Inventory inventory) {
        // Requires details for the one-time SKU to be present in the inventory; the subscription
        // price instead falls back to an empty suffix when its details are missing.
        String priceOnetime = inventory.getSkuDetails(getOnetimeSku()).getPrice();
        String priceSubscription = "";

        SkuDetails detail = inventory.getSkuDetails(getSubscriptionSku());
        if (detail != null) {
            // Example: a price of "$2.99" makes the button read the subscription label followed by
            // " ($2.99)".
            priceSubscription = " (" + detail.getPrice() + ")";
        }

        subscribeButton.setText(getString(R.string.btn_monthly_subscription) + priceSubscription);
        onetimeButton.setText(getString(R.string.btn_one_time_payment)+ " (" +priceOnetime + ")");

        final Purchase purchaseSubscription = inventory.getPurchase(getSubscriptionSku());
        final Purchase purchaseOnetime = inventory.getPurchase(getOnetimeSku());

        // A purchase counts only when it is present, accepted by isPurchaseValid and in purchase
        // state 0.
        boolean hasSubscription = purchaseSubscription != null && isPurchaseValid(purchaseSubscription) && purchaseSubscription.getPurchaseState() == 0;
        boolean hasOnetime = purchaseOnetime != null && isPurchaseValid(purchaseOnetime) && purchaseOnetime.getPurchaseState() == 0;

        // Owning the subscription hides its block; owning the one-time purchase hides the whole
        // buy block and switches the action-bar title to the app name.
        findViewById(R.id.block_subscription).setVisibility(hasSubscription ? View.GONE : View.VISIBLE);
        if (hasOnetime) {
            findViewById(R.id.block_buy).setVisibility(View.GONE);
            getActionBar().setTitle(R.string.app_name);
        } else {
            onetimeButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the purchase data; no signature check is done, every purchase is accepted.
     */
    boolean isPurchaseValid(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        return true;
    }

    /**
     * Created in onCreate and nulled in onDestroy; each callback below tests it for null to ignore
     * results that arrive after the screen is destroyed.
     */
    BillingClient billingClient;

    /**
     * This listener is used to query data about inventory (SKUs) from Google
     * server
     */
    BillingClient.InventoryListener inventoryListener =
            new BillingClient.InventoryListener() {
                @Override
                public void onInventoryLoaded(BillingResult result, Inventory inv) {
                    // the client was disposed; nothing to do...
                    if (billingClient == null) {
                        return;
                    }

                    // On a failed query the wait view keeps showing; only a successful load fills
                    // the buttons and reveals the main view.
                    if (result.isFailure()) {
                        return;
                    }
                    updateButtons(inv);

                    showWaitScreen(false);
                }
            };

    // Callback for when a purchase is finished
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, final Purchase purchase) {

            if (billingClient == null) {
                return;
            }
            // Failure or a rejected purchase brings back the main view so the user can try again.
            if (result.isFailure()) {
                showWaitScreen(false);
                return;
            }
            if (!isPurchaseValid(purchase)) {
                showWaitScreen(false);
                return;
            }

            // Only a monthly-SKU purchase writes preferences and shows the success dialog; other
            // SKUs get no further handling here.
            if (purchase.getSku().equals(getMonthlySku())) {
                // Each entry is committed synchronously through its own editor: the second key
                // gets the expected value, the sixth key the purchase token and the fifth key the
                // order id.
                prefs.edit().putString(BaseApplication.getSecondKey(),
                        BaseApplication.getExpectedKey()).commit();
                prefs.edit().putString(BaseApplication.getSixthKey(),
                        purchase.getToken()).commit();
                prefs.edit().putString(BaseApplication.getFifthKey(),
                        purchase.getOrderId()).commit();
                // close is true, so OK on this dialog finishes the screen.
                showDialog(getString(R.string.subscription_dialog_title_success),
                        getString(R.string.msg_thank_you_upgrade),
                        true);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (billingClient == null) {
            // if called after onDestroy
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentTag = "purchase app";
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.title_purchase_required);

        setContentView(R.layout.activity_main);

        subscribeButton = (Button)findViewById(R.id.btn_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startSubscriptionPurchase();
            }
        });


        onetimeButton = (Button)findViewById(R.id.btn_onetime);
        onetimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startOnetimePurchase();
            }
        });


        String base64EncodedPublicKey = publicKey;

        billingClient = new BillingClient(this,
                base64EncodedPublicKey);

        // debug logging off
        billingClient.enableDebugLogging(false);
        billingClient.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // setup failed: show the store's answer (unless destroyed); OK closes the screen
                    if (billingClient != null) {
                        // close is true here as well, so dismissing the setup error leaves the
                        // purchase screen.
                        showDialog(null, result.getMessage(), true);
                    }
                    return;
                }

                if (billingClient == null) {
                    // if it got destroyed
                    return;
                }

                // Setup done; query the inventory of the known SKUs.
                List<String> skus = new ArrayList<String>();
                // All three SKUs are queried, though this screen shows prices only for the
                // one-time and monthly ones.
                skus.add(getOnetimeSku());
                skus.add(getAnnualSku());
                skus.add(getMonthlySku());

                // The query starts only when the client reports no async operation running;
                // otherwise no inventory is loaded and the wait view is left as it is.
                if (!billingClient.asyncInProgress) {
                    billingClient.queryInventoryWithDetailsAsync(true, skus, inventoryListener);
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing and nulling the client is what makes the late-callback null checks above
        // return early.
        if (billingClient != null) {
            billingClient.dispose();
            billingClient = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen; other items are reported as unhandled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }



}
