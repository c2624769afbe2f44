/*
 * Keeps one process-wide billing helper that connects to the Play Billing client, decides whether
 * the user holds a valid purchase, and caches that yes/no answer with a timestamp as JSON in the
 * activity's files directory. checkGoogleBillings builds a fresh client, and once it is connected
 * it queries subscription and in-app purchases, checks each signature through mySec and stores the
 * result. When nothing valid is found and a SKU was passed in, startGoogleBilling launches the
 * purchase flow for it. openPaymentLayer loads prices for the two subscription SKUs, shows a
 * choice dialog and passes the user's choice back into checkGoogleBillings. New purchases arrive
 * in onPurchasesUpdated, are acknowledged and verified in handlePurchase, and then the app is
 * restarted. networkManager, firebaseManager and myActivity are shared state that is filled lazily
 * by whichever entry point runs first, and the cache methods need them already set.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGoogleBilling implements PurchasesUpdatedListener, BillingHelper {

    /**
     * Created eagerly and reached only through getInstance, because the constructor is private, so
     * every caller shares the fields below.
     */
    private static final MyGoogleBilling instance = new MyGoogleBilling();
    /**
     * Replaced by a new client on each call to checkGoogleBillings that gets past the Play Store
     * check. openPaymentLayer treats null as "not connected yet".
     */
    private BillingClient billingClient;

    /**
     * The last activity passed in. It is the context for the cache file and for the restart, and
     * it stays null until checkGoogleBillings passes the Play Store check or openPaymentLayer
     * runs.
     */
    private Activity myActivity;
    /**
     * Makes the success email and event go out at most once per process, because the instance
     * lives as long as the process.
     */
    private Boolean adminNotified = false;

    /**
     * Filled once by setNetworkManager from the first activity it receives, and never replaced
     * after that.
     */
    NetworkManager networkManager;

    FirebaseManager firebaseManager;

    /**
     * The single verifier used by both signature checks in this class. It is built once from the
     * fixed encoded string.
     */
    private Security mySec = new Security("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7EjIgBDyQTGEaaSSPvRh5MX1joZWcRskvkYZ9YZvlOCiyWnsszxnEeKdV3soYWddKtpyLVYpwijj6AzrwSVv9IgbFOabXoiPEVWxdKgMRgFOKCQZdMdohkzn8HIeIQHch17sPB47nE5g/1I80YiJ6OSjxlaP1gpO0oVtqSltd51UPI6XsSUUhFRrS15CQSD6MNkG3Qa+ChoiqsLGY/SVzsdhEVPAHdvV7FZ/XbP8SY1tW4xFJWdgiBEZ3djmeyd25QnoUU+mcS2PGnncydx4QgP5FjBa4ru0uR03OaP94yhySqLFhIP/Jl4JhAUnPas1QD6vejv2K0iKo5ZWlXpaMQIDAQAB");


    public static MyGoogleBilling getInstance() {
        return instance;
    }

    private MyGoogleBilling() {

    }


    /**
     * A null subscription only refreshes the cached status, while a non-null SKU also starts a
     * purchase of it when no valid purchase exists. The method returns right away, and the outcome
     * is written later from the connection callback.
     */
    public void checkGoogleBillings(final String subscription, final Activity actActivity) {
        if (actActivity == null) return;
        setNetworkManager(actActivity);
        // Without the Play Store the method returns without building a client or touching the
        // cache. The toast and event are skipped when the activity's class name contains "Splash".
        if (!AdFactory.isPlayStoreInstalled(actActivity.getApplicationContext())) {
            if (actActivity.getClass().getName().indexOf("Splash") == -1) {
                Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();
                firebaseManager.logEvent("no_subscription_added", "2");
                Log.e("K0", "NO SUBSCRIPTION ALLOWED! NOT ISSET PLAYSTORE!");
            }
            return;
        }

        // Stored before connecting so that setSubscriptionStatus inside the callback writes the
        // cache under this activity.
        this.myActivity = actActivity;

        try {
            // If the builder throws, the method returns quietly and the previous client, or null,
            // stays in place.
            billingClient = BillingClient.newBuilder(actActivity)
                    .enablePendingPurchases().setListener(this).build();
        } catch (Exception e) {
            return;
        }

        // Setup is asynchronous. A disconnect is only logged and is not retried.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Captured so that startGoogleBilling can test the setup response code from inside
                // the callback.
                final BillingResult billingResultFinal = billingResult;
                Boolean allowed = false;
                //Querying Subscriptions
                Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                //Querying In app
                Purchase.PurchasesResult queryInapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // When only one query yields a list, that list is used alone; when both are null,
                // nothing is checked and the status becomes false. addAll adds the in-app
                // purchases to the list returned by the subscription query.
                List<Purchase> purchases = queryPurchase.getPurchasesList();
                List<Purchase> purchases2 = queryInapp.getPurchasesList();
                if (purchases == null) {
                    purchases = purchases2;
                } else {
                    if (purchases2 != null)
                        purchases.addAll(purchases2);
                }
                if (purchases != null && purchases.size() > 0) {

                    Calendar calendar = Calendar.getInstance();
                    int curYear = calendar.get(Calendar.YEAR);
                    // Each verified purchase writes true again. A failed signature does not undo
                    // an earlier success in the same loop, but it sends an admin email every time.
                    for (Purchase purchase : purchases) {
                        // free subscriptions only count for the current year
                        if (purchase.getOriginalJson().indexOf("free_subscription") > -1 && purchase.getOriginalJson().indexOf(curYear + "_free_subscription") == -1) {
                            continue;
                        }


                        if (mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            //Subscription Active
                            setSubscriptionStatus(true);
                            allowed = true;
                        } else {
                            networkManager.sendEmail("verifyPurchase FAIL!");
                        }
                    }
                }
                // No active subscription found (start a new google billing flow if one was requested)
                if (!allowed) {
                    // False is stored even when a purchase is about to be launched. Only a later
                    // verified purchase in handlePurchase turns it back to true.
                    setSubscriptionStatus(false);
                    if (subscription != null) {
                        //Subscription not active - start new google billing flow
                        startGoogleBilling(billingResultFinal, subscription, actActivity);
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("K", "RESP: DISCONNECT!");
            }
        });
    }


    /**
     * Refresh only: the null SKU means this path never opens a purchase flow.
     */
    @Override
    public void checkSubscriptionActive(Activity actActivity) {
        checkGoogleBillings(null, actActivity);
    }

    /**
     * A first call made before any client exists only connects and refreshes the status, and shows
     * no dialog. The user has to open the layer again to see prices.
     */
    @Override
    public void openPaymentLayer(final Activity actActivity, final String title) {
        try {
            if (billingClient == null) {
                checkGoogleBillings(null, actActivity);
                return;
            }
            myActivity = actActivity;
            setNetworkManager(actActivity);
            final String descr = networkManager.getLocalized("app-subscription-promo");
            final String btnTxt = networkManager.getLocalized("app-subscription-btn");

            // Both SKUs must come back (size of at least two) before the dialog is shown.
            // Otherwise the user sees the error toast and a "no_subscription_added" event with "1"
            // is logged.
            List<String> skuList = new ArrayList<>();
            skuList.add("one_month_subscription");
            skuList.add("one_year_subscription");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),

                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null && skuDetailsList.size() >= 2) {
                                // Maps each SKU id to its formatted price string so the dialog can
                                // label its options.
                                Map<String, String> skuList = new HashMap<>();
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    skuList.put(skuDetails.getSku(), skuDetails.getPrice());
                                }
                                DialogBoxService.getInstance().showNoAutoCloseDialog(actActivity, title, descr, btnTxt, R.layout.dialog_box_subscription_radios,
                                        new Callback<Integer>() {
                                            @Override
                                            public void handle(Integer selectedItem) {
                                                // Any selection other than the yearly radio id falls
                                                // back to the monthly SKU.
                                                String subscription =
                                                        selectedItem == R.id.one_year_subscription ? "one_year_subscription" :
                                                                "one_month_subscription";
                                                // Goes through a full reconnect with a new client,
                                                // so the flow only launches when the fresh query
                                                // finds no valid purchase.
                                                MyGoogleBilling.getInstance().checkGoogleBillings(subscription, actActivity);
                                            }
                                        }, skuList);

                                Bundle bundle = new Bundle();
                                firebaseManager.logEvent("subscription_start", bundle);
                            } else {
                                Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();
                                Log.e("K0", "NO SUBSCRIPTION ADDED! SKU LIST EMPTY! " + skuDetailsList + " MSG: " + billingResult.getDebugMessage());
                                firebaseManager.logEvent("no_subscription_added", "1");
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions are logged locally, and are reported to the admin only once
            // networkManager has been set.
            MyLog.addMessage("querySkuDetailsAsync - " + e.toString());
            if (networkManager != null) {
                networkManager.sendLogToAdmin(e, "openPaymantLayer ERR: billingClient: " + billingClient);
            }
        }
    }


    /**
     * billingResult is the setup result from checkGoogleBillings. Only OK proceeds; any other code
     * logs a "not_supported" subscription event.
     */
    protected void startGoogleBilling(final BillingResult billingResult, final String sub, final Activity actActivity) {

        Log.e("K", "startGoogleBilling ");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready: query the chosen SKU and launch the billing flow.

            List<String> skuList = new ArrayList<>();
            skuList.add(sub);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            // Uses the billingClient field, which is the client just created by the
            // checkGoogleBillings call that led here.
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // One flow is launched per returned detail, and only one SKU is
                            // requested.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    billingClient.launchBillingFlow(actActivity, flowParams);
                                }
                            }
                        }
                    });
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("status", "not_supported");
            firebaseManager.logEvent("subscription", bundle);
            Log.e("J", "IS NOT OK! " + billingResult.getResponseCode());
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each delivered purchase is handled and the dialog is closed after it. A cancel and any
        // other failure are told apart only in the logged event status.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
                DialogBoxService.getInstance().closeDialogBox();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Bundle bundle = new Bundle();
            bundle.putString("status", "canceld");
            firebaseManager.logEvent("subscription", bundle);
        } else {

            Bundle bundle = new Bundle();
            bundle.putString("status", "other_err");
            firebaseManager.logEvent("subscription", bundle);
        }
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are processed here.
     * Already acknowledged ones get their status from the query in checkGoogleBillings, and
     * PENDING is only logged.
     */
    public void handlePurchase(Purchase purchase) {

        Log.e("J", "handlePurchase " + purchase.getPurchaseState() + ", " + Purchase.PurchaseState.PURCHASED);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                Log.e("JJ", "Purchase isAcknowledged!! - " + purchase.getPurchaseState());

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.e("JJ", "Purchase acknowledged END");
                    }
                };
                // The acknowledgement is sent before the signature check and whatever its result;
                // its response is only logged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);

                if (mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    setSubscriptionStatus(true);
                    // Failures while notifying are swallowed so that the restart below is still
                    // scheduled.
                    try {
                        if (!adminNotified) {
                            adminNotified = true;
                            networkManager.sendEmail("Successfully Subscription! A_APP: hu.welvirel.onlineradioapplication, " + purchase.getSku() + ", " + networkManager.getIpAddress() + ", release");
                            Bundle bundle = new Bundle();
                            bundle.putString("status", "success");
                            firebaseManager.logEvent("subscription", bundle);

                        }
                    } catch (Exception e) {

                    }
                    // Posted on a Handler bound to the calling thread's looper, so the restart
                    // runs 300 ms later on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyGoogleBilling.getInstance().triggerRebirth();
                        }
                    }, 300);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.e("JJ", "Purchase PENDING!!");
        }
    }

    /**
     * Writes through myActivity, so that field must already be set when this runs.
     */
    protected void setSubscriptionStatus(Boolean status) {
        storeSubscriptionInfo(status, myActivity);
    }

    @Override
    public Boolean allowRestrictedArea() {
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, computed in int, which still fits.
        final Long ONE_DAY = Long.valueOf(1000 * 60 * 60 * 24);
        Long curTime = System.currentTimeMillis();
        SubInfo ret = getSubscriptionInfo(myActivity);
        // If the cache was written 25 hours ago, 25 h is more than 24 h, so a background recheck
        // starts. The value returned is still the cached one; the refresh only affects later
        // calls.
        if (curTime > ret.getLastRefresh() + ONE_DAY) {
            checkGoogleBillings(null, myActivity);
        }
        return ret.getStatus();
    }

    /**
     * Saves the SubInfo as Gson JSON in ".billingCache" with the current time as lastRefresh,
     * overwriting the previous entry through networkManager.saveFile.
     */
    public void storeSubscriptionInfo(Boolean status, Activity actActivity) {
        SubInfo sb = new SubInfo();
        sb.setLastRefresh(System.currentTimeMillis());
        sb.setStatus(status);
        networkManager.saveFile(new ByteArrayInputStream(new Gson().toJson(sb).getBytes(StandardCharsets.UTF_8)), actActivity.getFilesDir().getAbsolutePath() + "/.billingCache");
    }

    /**
     * A null context or an empty file yields a freshly constructed SubInfo instead of cached data.
     */
    protected SubInfo getSubscriptionInfo(Context actContext) {
        SubInfo ret = new SubInfo();
        if (actContext == null) return ret;
        String myStr = networkManager.readFile(actContext.getFilesDir().getAbsolutePath() + "/.billingCache");
        if (myStr.equals("")) return ret;
        ret = new Gson().fromJson(myStr, SubInfo.class);
        return ret;
    }

    //get ONCE the NetworkManager
    public void setNetworkManager(Activity actActivity) {
        // Only the first call assigns the managers, and later activities reuse them.
        if (networkManager == null) {
            networkManager = NetworkManager_.getInstance_(actActivity);
            firebaseManager = FirebaseManager_.getInstance_(actActivity);
        }
    }


    // Restarts the app so the new subscription state takes effect
    public void triggerRebirth() {
        // Builds a restart intent for the app's own launch activity that clears the task, tags it
        // with the action "SUBSRIPTION_STARTED", and then ends the process. That also resets this
        // singleton and adminNotified.
        Context context = myActivity.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.setAction("SUBSRIPTION_STARTED");
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

}
