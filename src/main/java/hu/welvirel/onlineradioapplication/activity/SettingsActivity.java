/*
 * Shows one switch whose label comes from the config texts and whose state is stored under
 * saveFavSelected in the private settings preferences, the same file NetworkManager reads its
 * server address from.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;

@EActivity(R.layout.activity_settings)
public class SettingsActivity extends Activity {

    /** In the "settings" preferences: subscribers start on their liked stations. */
    public static final String SETTINGS_SAVE_FAV_SELECTED_KEY = "saveFavSelected";

    @Bean
    NetworkManager networkManager;

    @ViewById
    Switch saveFavSelected;

    SharedPreferences preferences;

    @AfterViews
    void init() {
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        saveFavSelected.setText(networkManager.getLocalized("app-settings-save-fav"));
        // The switch starts unchecked when nothing has been stored yet.
        saveFavSelected.setChecked(preferences.getBoolean(SETTINGS_SAVE_FAV_SELECTED_KEY, false));
    }

    @CheckedChange
    void saveFavSelected(boolean isChecked) {
        // apply writes to disk asynchronously, but other readers of the same preferences see the
        // new value at once.
        preferences.edit().putBoolean(SETTINGS_SAVE_FAV_SELECTED_KEY, isChecked).apply();
    }
}
