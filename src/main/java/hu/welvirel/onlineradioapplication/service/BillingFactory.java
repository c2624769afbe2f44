/*
 * A single shared billing entry point that forwards the three BillingHelper calls to
 * MyGoogleBilling's instance and also reports whether the store app is installed. getInstance must
 * run before isIsGoogleStoreActive, because getInstance sets the context that the check reads.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;

/**
 * Hands the billing calls on to the store's billing: Google Play's, the one this app has.
 */
public class BillingFactory implements BillingHelper {

    private static final BillingFactory instance = new BillingFactory();
    private final BillingHelper billing = MyGoogleBilling.getInstance();
    private Context context;

    public static BillingFactory getInstance(Activity activity) {
        // The application context is kept, not the activity itself, and each call overwrites it
        // with that same process-wide value.
        instance.context = activity.getApplicationContext();
        return instance;
    }

    public boolean isIsGoogleStoreActive() {
        return AdFactory.isPlayStoreInstalled(context);
    }

    @Override
    public void checkSubscriptionActive(Activity actActivity) {
        billing.checkSubscriptionActive(actActivity);
    }

    @Override
    public void openPaymentLayer(Activity actActivity, String title) {
        billing.openPaymentLayer(actActivity, title);
    }

    @Override
    public Boolean allowRestrictedArea() {
        return billing.allowRestrictedArea();
    }
}
