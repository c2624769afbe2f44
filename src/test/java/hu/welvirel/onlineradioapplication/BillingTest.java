/*
 * Checks subscription billing end to end: the start-up check and its .billingCache file, the
 * payment dialog, signature checks on purchases, refreshing a stale cache, and the handling of
 * yearly free subscriptions. Tests that need the store install com.android.vending first.
 * Purchases go into the static BillingClient.PURCHASES list, which is emptied after every test so
 * that none carries over into the next.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.widget.RadioButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.service.Security;
import stationserver.StationServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Calendar;
import java.util.Collections;

public class BillingTest extends AppTest {

    @After
    public void noPurchases() {
        BillingClient.PURCHASES.clear();
    }

    private static SubInfo cache(MainActivity_ activity) throws Exception {
        // The cache file is JSON that Gson reads into SubInfo, giving the status and lastRefresh
        // values the tests check.
        return new Gson().fromJson(new String(Files.readAllBytes(new File(activity.getFilesDir(), ".billingCache").toPath())), SubInfo.class);
    }

    @Test
    public void startChecksTheSubscriptionAndCachesIt() throws Exception {
        // Without the store package installed, starting only shows a toast.
        start();
        assertTrue(ShadowToast.showedToast("Subscribing is not possible now."));
        install("com.android.vending");
        // A second start, now with the store present, runs the check; with no purchases it caches
        // status false.
        MainActivity_ activity = start();
        assertFalse(cache(activity).getStatus());
        // lastRefresh is a millisecond time within the last minute, so this start is what wrote
        // it.
        assertTrue(System.currentTimeMillis() - cache(activity).getLastRefresh() < 60000);
    }

    @Test
    public void paymentLayerShowsThePricesAndTheYearlyPickEndsCancelled() {
        install("com.android.vending");
        MainActivity_ activity = start();
        menu(activity, "Subscription");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The price is appended to the label by DialogBoxService's value mapping.
        assertEquals("1 month - 1,99 €", ((RadioButton) dialog.findViewById(R.id.one_month_subscription)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.one_year_subscription)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action button leaves this dialog open.
        assertTrue(dialog.isShowing());
        // The yearly pick is reported to analytics as a subscription event whose message marks the
        // purchase flow as cancelled.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("subscription ") && log.msg.contains("canceld")));
    }

    @Test
    public void onlyAPurchaseSignedWithTheKeyGrantsTheSubscription() throws Exception {
        // A fresh key pair, which the app's own key cannot match.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"one_year_subscription\",\"purchaseState\":1,\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        Security security = new Security(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        // Security on its own accepts the matching signature and rejects it once the product id in
        // the data changes.
        assertTrue(security.verifyPurchase(json, signature));
        assertFalse(security.verifyPurchase(json.replace("one_year", "one_month"), signature));

        install("com.android.vending");
        MainActivity_ activity = start();
        // When the same purchase is fed to the app's billing, it is checked with the app's key
        // rather than the test key, so it grants nothing.
        MyGoogleBilling.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(new Purchase(json, signature)));
        assertFalse(cache(activity).getStatus());
        assertFalse(MyGoogleBilling.getInstance().allowRestrictedArea());
    }

    @Test
    public void staleCacheAnswersAndIsChecked() throws Exception {
        install("com.android.vending");
        MainActivity_ activity = start();
        // A cache with status true but a lastRefresh of 0 counts as stale.
        Files.write(new File(activity.getFilesDir(), ".billingCache").toPath(), "{\"lastRefresh\":0,\"status\":true}".getBytes());
        // The stale cache still answers true, and this same call also starts a check.
        assertTrue(MyGoogleBilling.getInstance().allowRestrictedArea());
        // By the time that call has returned, the check has rewritten the cache as unpaid, so the
        // next answer is false.
        assertFalse(cache(activity).getStatus());
        assertFalse(MyGoogleBilling.getInstance().allowRestrictedArea());
    }

    @Test
    public void freeSubscriptionsOfAnotherYearAreSkipped() throws Exception {
        install("com.android.vending");
        MainActivity_ activity = start();
        StationServer.RECEIVED.clear();
        // Free-subscription product ids start with a year followed by _free_subscription.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The signature "x" never verifies, so any purchase that reaches verification is mailed as
        // a failure.
        BillingClient.PURCHASES.add(new Purchase("{\"productId\":\"" + (year - 1) + "_free_subscription\"}", "x"));
        // First check: only last year's free subscription is present, and it is skipped, so no
        // mail is sent.
        MyGoogleBilling.getInstance().checkSubscriptionActive(activity);
        BillingClient.PURCHASES.add(new Purchase("{\"productId\":\"" + year + "_free_subscription\"}", "x"));
        // PURCHASES keeps both entries, so the second check skips last year's again and mails
        // once, for this year's.
        MyGoogleBilling.getInstance().checkSubscriptionActive(activity);
        waitFor(() -> StationServer.RECEIVED.contains("POST /email verifyPurchase FAIL!"));
        // Gives an unexpected second mail time to arrive before the count is checked to be exactly
        // one.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(StationServer.RECEIVED, "POST /email verifyPurchase FAIL!"));
    }
}
