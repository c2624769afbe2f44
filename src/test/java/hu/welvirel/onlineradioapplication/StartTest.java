/*
 * Checks app start: the station list shows the server's stations in the server's order, and when
 * none arrive the list stays empty and the no-connection toast appears.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheServersStations() {
        // The list must match in order and count, not just hold the same names.
        assertEquals(Arrays.asList("Jazz Radio", "Beat FM", "Classic Hits", "Retro Radio"), names(start()));
    }

    @Test
    public void noStationsShowTheNoConnectionToast() {
        useServer("http://127.0.0.1:9/");
        assertEquals(0, names(start()).size());
        assertTrue(ShadowToast.showedToast("NO INTERNET CONNECTION!"));
    }
}
