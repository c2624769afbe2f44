/*
 * Drives the settings menu of a started main activity with Robolectric and checks what each entry
 * does, from the dropdown's icons to the contact link, the battery optimization request, the Other
 * settings screen, the subscription status and the lottery dialog. Each test gets an activity from
 * start(), picks entries with menu() and reads started intents, dialogs and toasts back through
 * Robolectric shadows. Several tests call start() again to check that a choice made in the first
 * run holds in the next one.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity_;

import java.util.Arrays;

public class SettingsMenuTest extends AppTest {

    /**
     * Makes the battery optimization request intent for this app's package resolve to a settings
     * activity in the shadow package manager. Until this runs nothing answers that intent, and the
     * menu pick only toasts Done.; afterwards the request is started for a result.
     */
    private static void allowDozeRequest() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        Intent doze = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:hu.welvirel.onlineradioapplication"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(doze, settings);
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void settingsButtonOpensTheMenuWithIconRows() {
        MainActivity_ activity = start();
        click(activity, R.id.settings);
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Row 0 is Order and carries an icon, while the last row, at getCount() - 1, has none;
        // index 0 of getCompoundDrawables() is the left drawable.
        TextView order = (TextView) spinner.getAdapter().getDropDownView(0, null, spinner);
        TextView blank = (TextView) spinner.getAdapter().getDropDownView(spinner.getCount() - 1, null, spinner);
        assertEquals("Order", order.getText().toString());
        assertTrue(order.getCompoundDrawables()[0] != null);
        assertNull(blank.getCompoundDrawables()[0]);
    }

    @Test
    public void contactWritesAMailOrOpensMessenger() {
        MainActivity_ activity = start();
        menu(activity, "Contact");
        // With that package not installed yet, the entry composes an e-mail through a SENDTO
        // intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@station-portal.example", mail.getDataString());
        assertEquals("Contact - App 1.0-1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Once this package counts as installed, the same entry opens an m.me link instead of
        // writing mail.
        install("com.facebook.orca");
        menu(activity, "Contact");
        assertEquals("https://m.me/station-portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void dataTrafficShowsItsDialog() {
        MainActivity_ activity = start();
        menu(activity, "Data traffic");
        assertEquals("Data traffic", dialogTitle());
    }

    @Test
    public void dozeAsksForWhitelistingAndToastsTheResult() {
        MainActivity_ activity = start();
        // Nothing resolves the request intent yet, so this pick ends in the Done. toast.
        menu(activity, "Battery optimization");
        assertTrue(ShadowToast.showedToast("Done."));

        allowDozeRequest();
        menu(activity, "Battery optimization");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // A cancelled result is fed back for the captured request, and the looper is drained so
        // the activity's response runs before the toast check.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Not allowed."));
    }

    @Test
    public void batteryPromptShowsOnceAtStart() {
        // The request resolves before the first start, which therefore shows the prompt; reset()
        // forgets that dialog, so null after the second start means none was shown.
        allowDozeRequest();
        start();
        assertEquals("Battery optimization", dialogTitle());
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherSettingsSwitchMakesSubscribersStartOnTheirLikedStations() throws Exception {
        MainActivity_ activity = start();
        menu(activity, "Other settings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent; flipping the switch must store true in the settings
        // preferences, and since false is the read default, true can only come from the click.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        ((Switch) settings.findViewById(R.id.saveFavSelected)).performClick();
        assertTrue(settings.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, false));

        // Row 2 in the server's order is Classic Hits, so after liking it and subscribing, the
        // next start lists only Classic Hits.
        list(activity).getChildAt(2).findViewById(R.id.radioLike).performClick();
        subscribe(activity);
        assertEquals(Arrays.asList("Classic Hits"), names(start()));
    }

    @Test
    public void subscriptionEntryShowsTheStatusToSubscribers() throws Exception {
        MainActivity_ activity = start();
        subscribe(activity);
        menu(activity, "Subscription");
        assertEquals("Your subscription is active in the store.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lotteryEntryGoesOnceAnswered() {
        // Answering the lottery dialog with its negative button and draining the looper must drop
        // the entry: a fresh start's spinner holds no Lottery item at any position.
        MainActivity_ activity = start();
        menu(activity, "Lottery");
        AlertDialog lottery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lottery", shadowOf(lottery).getTitle().toString());
        lottery.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = start().findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            assertFalse(spinner.getItemAtPosition(i).equals("Lottery"));
        }
    }
}
