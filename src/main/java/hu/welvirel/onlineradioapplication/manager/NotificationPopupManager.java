/*
 * Called with the popups from the station response. It compares their ids with the stored ones and
 * opens a dialog for each new one, on the activity PlayerManager holds.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows each popup of the server once; the ids of those shown are kept in the "default"
 * preferences.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NotificationPopupManager {

    @RootContext
    Context context;

    @Bean
    PlayerManager playerManager;

    @Bean
    NetworkManager networkManager;

    public void setNotificationPopups(List<NotificationPopup> notificationPopups) {
        SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // Copied into a new set, because the set returned by SharedPreferences must not be
        // modified.
        Set<String> shown = new HashSet<>(preferences.getStringSet("shownPopups", new HashSet<>()));
        for (NotificationPopup popup : notificationPopups) {
            // add is false for an id already shown, including one repeated earlier in the same
            // list, so no popup appears twice.
            if (shown.add(popup.getId())) {
                DialogBoxService.getInstance().showDialog(playerManager.getActivity(), popup.getTitle(), popup.getMessage(), networkManager.getLocalized("app-ok"), 0, null);
            }
        }
        // Written back even when nothing new was shown.
        preferences.edit().putStringSet("shownPopups", shown).apply();
    }
}
