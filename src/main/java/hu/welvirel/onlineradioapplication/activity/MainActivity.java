/*
 * Drives the startup of the main screen. After its views are bound, it fetches the config and then
 * the stations off the UI thread. On the UI thread it then fills RadioManager, adds the station
 * list fragment, shows pending popups and opens a deeplink. The list fragment exists only once the
 * stations have arrived, so the deeplink and battery result handlers depend on that order.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.fragment.PlayerFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioListFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioListFragment_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.BillingFactory;

/**
 * Checks the subscription, loads the config and the stations, then shows the station list, the
 * server's popups, the battery prompt and the station of a deeplink.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    @Bean
    NetworkManager networkManager;
    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;
    @Bean
    NotificationPopupManager notificationPopupManager;

    @ViewById
    View bottomBar;

    @FragmentById
    PlayerFragment playerFragment;

    RadioListFragment radioListFragment;

    @AfterViews
    void start() {
        // Set first, because NotificationPopupManager shows its dialogs on PlayerManager's
        // activity later in this chain.
        playerManager.setActivity(this);
        // The station request starts only inside the config callback, so the config texts are in
        // place before anything is shown.
        networkManager.getAppConfig(config -> networkManager.getRadioStations((stations, popups) -> {
            // The requests may finish after the user has left, and adding a fragment to a
            // destroyed activity would fail, so the result is dropped.
            if (isDestroyed()) {
                return;
            }
            BillingFactory.getInstance(this).checkSubscriptionActive(this);
            radioManager.setRadioStationList(stations);
            radioListFragment = RadioListFragment_.builder().build();
            // commitNow attaches the fragment at once, so the calls below can use it in the same
            // pass.
            getFragmentManager().beginTransaction().add(R.id.listContainer, radioListFragment).commitNow();
            notificationPopupManager.setNotificationPopups(popups);
            radioListFragment.openBatteryPermissionIfNeed(this);
            openDeeplink(getIntent());
        }));
    }

    /**
     * A link to the site opens the station whose r_urlname is its last path segment.
     */
    void openDeeplink(Intent intent) {
        Uri uri = intent.getData();
        // Only a VIEW intent with data counts; a launcher start has neither and returns here.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) {
            return;
        }
        for (RadioStation station : radioManager.getRadioStationList()) {
            // Example: a link whose last path segment is foo loads the station whose r_urlname is
            // foo.
            if (station.getR_urlname().equals(uri.getLastPathSegment())) {
                radioListFragment.loadRadio(station, true);
            }
        }
    }

    @OnActivityResult(114)
    void batteryPermissionResult(int resultCode) {
        radioListFragment.batteryPermissionEnd(resultCode);
    }

    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    public void moveBottomBar(boolean show) {
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
