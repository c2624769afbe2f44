/*
 * Checks the main station list of a started activity with Robolectric: ordering through the menu
 * and through RadioManager directly, liking and the liked-only view, text and voice search, pull
 * to refresh, the server's one-time popup, the logo link and the landscape grid.
 * StationServer.RECEIVED lets the refresh test count the app's requests, and tests that call
 * start() twice check what the app keeps between runs.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.OrderState;
import stationserver.StationServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StationListTest extends AppTest {

    /**
     * Order in which the server lists the stations; the DEFAULT ordering and every cleared filter
     * in these tests return to it.
     */
    private static final List<String> SERVER_ORDER = Arrays.asList("Jazz Radio", "Beat FM", "Classic Hits", "Retro Radio");

    @Test
    public void orderPickSortsTheListAndComesBackAtTheNextStart() throws Exception {
        MainActivity_ activity = start();
        menu(activity, "Order");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 4 of the order dialog is LETTER_DESC; after the click the list runs Z to A, the
        // filesDir file .defaultOrderBy holds 4, and the next start reads the same order back.
        assertEquals("LETTER_DESC", dialog.getListView().getAdapter().getItem(4).toString());
        shadowOf(dialog).clickOnItem(4);
        List<String> letterDesc = Arrays.asList("Retro Radio", "Jazz Radio", "Classic Hits", "Beat FM");
        assertEquals(letterDesc, names(activity));
        assertEquals("4", new String(Files.readAllBytes(new File(activity.getFilesDir(), ".defaultOrderBy").toPath())));
        assertEquals(letterDesc, names(start()));
    }

    @Test
    public void orderRulesSortByPopularityAndNameAndDefaultKeepsTheServerOrder() {
        start();
        RadioManager radioManager = RadioManager_.getInstance_(RuntimeEnvironment.getApplication());
        // The same manager is sorted in turn, so DEFAULT, coming after three sorts, must still
        // restore the server's order; POP_DESC is exactly POP_ASC reversed.
        assertEquals(Arrays.asList("Classic Hits", "Jazz Radio", "Retro Radio", "Beat FM"), order(radioManager, OrderState.POP_ASC));
        assertEquals(Arrays.asList("Beat FM", "Retro Radio", "Jazz Radio", "Classic Hits"), order(radioManager, OrderState.POP_DESC));
        assertEquals(Arrays.asList("Beat FM", "Classic Hits", "Jazz Radio", "Retro Radio"), order(radioManager, OrderState.LETTER_ASC));
        assertEquals(SERVER_ORDER, order(radioManager, OrderState.DEFAULT));
    }

    private static List<String> order(RadioManager radioManager, OrderState orderState) {
        // Sorts inside the manager, then reads the names back from its ordered list.
        radioManager.orderRadioStations(orderState);
        List<String> names = new ArrayList<>();
        radioManager.getOrderedRadioStationList().forEach(station -> names.add(station.getR_name()));
        return names;
    }

    @Test
    public void heartLikesAStationAndLikeButtonShowsTheLikedOnesAcrossStarts() {
        MainActivity_ activity = start();
        // Row 1 is Beat FM; the heart is looked up again after idling so the drawable check sees
        // the row as it is after the click.
        ImageButton heart = list(activity).getChildAt(1).findViewById(R.id.radioLike);
        heart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        heart = list(activity).getChildAt(1).findViewById(R.id.radioLike);
        assertEquals(R.drawable.sziv_full, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // The like button toggles between only the liked stations and the full list; a fresh start
        // keeps the like, so Beat FM alone shows again.
        click(activity, R.id.likeButton);
        assertEquals(Arrays.asList("Beat FM"), names(activity));
        click(activity, R.id.likeButton);
        assertEquals(SERVER_ORDER, names(activity));

        activity = start();
        click(activity, R.id.likeButton);
        assertEquals(Arrays.asList("Beat FM"), names(activity));
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndCloseRestoresTheList() {
        MainActivity_ activity = start();
        click(activity, R.id.searchButton);
        // One second of looper time lets the search bar's delayed work finish before its
        // visibility is checked; the same wait follows closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionBar).getVisibility());
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("RADIO");
        assertEquals(Arrays.asList("Jazz Radio", "Retro Radio"), names(activity));
        click(activity, R.id.closeButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SERVER_ORDER, names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.naviBar).getVisibility());
    }

    @Test
    public void voiceSearchAsksForTheMicrophoneThenPlaysTheOneExactMatch() {
        MainActivity_ activity = start();
        click(activity, R.id.searchButton);
        click(activity, R.id.voiceSearch);
        // Without RECORD_AUDIO the first voice click only requests it; after the grant, the second
        // opens a popup, and the single result beat fm fills the search box and makes Beat FM the
        // actual station.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(activity, R.id.voiceSearch);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("beat fm")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("beat fm", ((EditText) activity.findViewById(R.id.searchEditText)).getText().toString());
        assertEquals("Beat FM", RadioManager_.getInstance_(activity).getActualStation().getR_name());
    }

    @Test
    public void pullToRefreshReloadsTheStationsAndStopsTheSpinner() {
        MainActivity_ activity = start();
        // Counted before refreshing, so the load start() made is not mistaken for the refresh.
        int loads = requests("GET /stations");
        fragment(activity).onRefresh();
        // Waits until exactly one more GET /stations has arrived and the refresh spinner has
        // stopped.
        waitFor(() -> requests("GET /stations") == loads + 1 && !((SwipeRefreshLayout) activity.findViewById(R.id.mSwipeRefreshLayout)).isRefreshing());
        assertEquals(SERVER_ORDER, names(activity));
    }

    private static int requests(String prefix) {
        // The server's thread appends to RECEIVED; copying it first takes the list's lock once, so
        // the stream never iterates while a request is added.
        return (int) new ArrayList<>(StationServer.RECEIVED).stream().filter(request -> request.startsWith(prefix)).count();
    }

    @Test
    public void eachServerPopupShowsOnce() {
        start();
        // The Welcome popup from the server shows on the first start only; reset() forgets it, so
        // null after the second start means none was shown.
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logoOpensTheSite() {
        MainActivity_ activity = start();
        click(activity, R.id.logoImage);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("station-portal.example", intent.getData().getHost());
    }

    @Test
    public void landscapeShowsTwoColumns() {
        MainActivity_ activity = start();
        assertEquals(1, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The activity must be the same object after the change, so it handled the rotation
        // without being recreated and list(activity) reads the live grid.
        assertTrue(activity == controller.get());
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
    }
}
