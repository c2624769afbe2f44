package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class PowerSaverHelper {

    /**
     * The intent that asks to leave the app out of battery optimization, or null when the app is
     * already left out (unless alsoWhenWhiteListed) or no activity can take the intent.
     */
    public static Intent prepareIntentForWhiteListingOfBatteryOptimization(Context context, String packageName, boolean alsoWhenWhiteListed) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!alsoWhenWhiteListed && powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return null;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
    }
}
