/*
 * Background service that re-checks the user's purchases with the billing service on each start
 * command and stores the outcome in the default shared preferences. onCreate starts a dedicated
 * HandlerThread whose looper drives ServiceHandler. onStartCommand posts an empty message, and
 * handling it runs restorePurchases, which calls syncPurchases and prints any exception.
 * syncPurchases sets up a new BillingClient with the application's public key, queries the
 * inventory and writes the expected or default value under three keys, depending on whether the
 * annual, monthly and one-time SKUs are owned in purchase state 0. A failed setup or query leaves
 * the stored values untouched.
 */
package com.obtanor.atworkseries.invoice;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obtanor.atworkseries.billing2.BillingClient;
import com.obtanor.atworkseries.billing2.BillingResult;
import com.obtanor.atworkseries.billing2.Inventory;
import com.obtanor.atworkseries.billing2.Purchase;
import com.obtanor.atworkseries.billing2.Up;

public class Startup extends Service {
    /**
     * Both fields are written in onCreate and are volatile so reads on other threads see the set
     * values.
     */
    private volatile Looper serviceLooper;
    private volatile ServiceHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread =
                new HandlerThread(getClass().getSimpleName(),
                        Thread.MAX_PRIORITY);
        // start must come before getLooper, which waits until the new thread has prepared its
        // looper.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        handler = new ServiceHandler(serviceLooper);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread; messages not yet handled are dropped.
        serviceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The message carries no data; each start command triggers one full sync on the worker
        // thread.
        Message msg = new Message();
        handler.sendMessage(msg);

        // If the process is killed, the system does not recreate the service to repeat the sync.
        return Service.START_NOT_STICKY;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            restorePurchases();
        }
    }

    //--------------------- Worker method and thread ------------------------

    private void restorePurchases() {
        try {
            // Catching every exception keeps a failure on the worker thread from crashing the
            // process; the error is only printed.
            syncPurchases(this, getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and package-visible, so it needs only a context and an application, which must be a
     * BaseApplication or the cast throws ClassCastException.
     */
    static void syncPurchases(final Context context,
                              final Application app) {
        final BaseApplication application = (BaseApplication)app;

        final BillingClient billingClient;
        billingClient = new BillingClient(context,
                application.getPublicKey());

        // Setup and inventory query are asynchronous, so this method returns before any preference
        // is written.
        billingClient.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    billingClient.queryInventoryAsync(new BillingClient.InventoryListener() {
                        @Override
                        public void onInventoryLoaded(BillingResult result,
                                                      Inventory inventory) {
                            if (result.isSuccess()) {

                                // Going by the code, hasMonthSub tracks the annual SKU and
                                // hasYearSub the monthly SKU.
                                boolean hasMonthSub = inventory.hasPurchase(Up.getAnnualSku());
                                boolean hasYearSub = inventory.hasPurchase(Up.getMonthlySku());

                                // A listed purchase counts only in purchase state 0; if
                                // getPurchase returns null, the flag keeps the value from
                                // hasPurchase.
                                if (hasMonthSub) {
                                    Purchase p = inventory.getPurchase(Up.getAnnualSku());
                                    if (p != null) {
                                        hasMonthSub = p.getPurchaseState() == 0;
                                    }
                                }

                                if (hasYearSub) {
                                    Purchase p = inventory.getPurchase(Up.getMonthlySku());
                                    if (p != null) {
                                        hasYearSub = p.getPurchaseState() == 0;
                                    }
                                }

                                boolean hasOnetime = inventory.hasPurchase(Up.getOnetimeSku());
                                if (hasOnetime) {
                                    Purchase p = inventory.getPurchase(Up.getOnetimeSku());
                                    if (p != null) {
                                        hasOnetime = p.getPurchaseState() == 0;
                                    }
                                }

                                // save keys
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                // Example: annual owned, monthly not, one-time owned writes the
                                // expected value under the first and third keys and the default
                                // value under the second; the second key is the one Up sets after
                                // a monthly purchase.
                                prefs.edit().putString(BaseApplication.getFirstKey(), hasMonthSub ? BaseApplication.getExpectedKey() : BaseApplication.getDefaultKey()).commit();
                                prefs.edit().putString(BaseApplication.getSecondKey(), hasYearSub ? BaseApplication.getExpectedKey() : BaseApplication.getDefaultKey()).commit();
                                prefs.edit().putString(BaseApplication.getThirdKey(), hasOnetime ? BaseApplication.getExpectedKey() : BaseApplication.getDefaultKey()).commit();
                            }
                        }
                    });
                }
            }
        });
    }

}
