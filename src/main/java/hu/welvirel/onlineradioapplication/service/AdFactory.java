/*
 * Reports whether the package com.android.vending is installed: a successful lookup means yes,
 * NameNotFoundException means no.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.pm.PackageManager;

public class AdFactory {

    public static boolean isPlayStoreInstalled(Context context) {
        try {
            // Flags of 0 ask for no extra package details, because only whether the lookup
            // succeeds matters.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
