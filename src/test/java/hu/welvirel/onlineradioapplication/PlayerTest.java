/*
 * Tests of playing a station: tapping a row, opening a station link, the toast when a station
 * cannot play or there is no network, and posting logs and mails. Each test watches
 * StationServer.RECEIVED, the requests the server got, to tell whether the app connected, and
 * reads FirebaseAnalytics log lines for its events.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import stationserver.StationServer;

public class PlayerTest extends AppTest {

    private static void tap(MainActivity_ activity, int row) {
        // Row indexes follow the station list as the server supplies it; row 0 is Jazz Radio.
        list(activity).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean streamRequested() {
        // Any request line starting with GET /stream counts as the player connecting.
        return StationServer.RECEIVED.stream().anyMatch(request -> request.startsWith("GET /stream"));
    }

    @Test
    public void tapPlaysTheStationsStreamInTheBottomBarAndReportsIt() {
        MainActivity_ activity = start();
        // Cleared after start, so only the requests caused by the tap are seen.
        StationServer.RECEIVED.clear();
        tap(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
        assertEquals("Jazz Radio", ((TextView) activity.findViewById(R.id.stationName)).getText().toString());
        waitFor(PlayerTest::streamRequested);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("radio_Station_selected")));
        // The screen name is the station's name in lower case with hyphens, jazz-radio for Jazz
        // Radio.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("screen_name=jazz-radio")));
    }

    @Test
    public void deeplinkOpensItsStationWithoutConnectingUntilATap() throws Exception {
        // Cleared before start, because the link on its own must cause no stream request.
        StationServer.RECEIVED.clear();
        MainActivity_ activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://station-portal.example/radio/beat-fm")));
        assertEquals("Beat FM", RadioManager_.getInstance_(activity).getActualStation().getR_name());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
        // Allows half a second for a stray connection to show up before asserting that there was
        // none.
        Thread.sleep(500);
        assertFalse(streamRequested());
        // A tap then starts playback, and the stream is fetched.
        tap(activity, 1);
        waitFor(PlayerTest::streamRequested);
    }

    @Test
    public void noServersOrNoNetworkOnlyToast() {
        MainActivity_ activity = start();
        // Row 3 is a station the app cannot play, so tapping it only shows the toast.
        tap(activity, 3);
        assertEquals("No network, or the station is off the air.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // With no active network the app sees no connection, so even the playable row 0 gets the
        // same toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, 0);
        assertEquals("No network, or the station is off the air.", ShadowToast.getTextOfLatestToast());
        // The bottom bar stays hidden when nothing could be played.
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void logsAndMailsArePostedToTheServer() {
        start();
        NetworkManager_.getInstance_(RuntimeEnvironment.getApplication()).sendLogToAdmin(new Exception("boom"), "at start");
        NetworkManager_.getInstance_(RuntimeEnvironment.getApplication()).sendEmail("hello");
        // The log post carries the label, a newline and then the exception's text.
        waitFor(() -> StationServer.RECEIVED.contains("POST /email hello")
                && StationServer.RECEIVED.stream().anyMatch(request -> request.startsWith("POST /log at start\njava.lang.Exception: boom")));
    }
}
