/*
 * The billing calls that screens make, served by BillingFactory and MyGoogleBilling.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;

public interface BillingHelper {
    void checkSubscriptionActive(Activity actActivity);

    void openPaymentLayer(Activity actActivity, String title);

    Boolean allowRestrictedArea();
}
