/*
 * Base class for the Robolectric app tests. Before each test it clears the singletons that outlive
 * one application and points the app's settings at the shared test station server. It also offers
 * helpers that act the way a user would. Helpers that trigger UI work idle the main looper
 * afterwards so posted tasks have run before any assertion. waitFor also sleeps between checks,
 * which lets background threads such as network calls finish.
 */
package hu.welvirel.onlineradioapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.fragment.RadioListFragment;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import stationserver.StationServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a person does, against the station server stand-in. Robolectric gives each
 * test a new application while static singletons stay, so they are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Address of the test station server, started once and shared by every test in the JVM.
     */
    protected static String server;
    /**
     * Controller of the activity that start() built most recently.
     */
    protected static ActivityController<MainActivity_> controller;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            // Only the first test starts the server; later tests reuse the same address.
            server = StationServer.start(0);
        }
        // Nulling each generated bean's instance_ makes its next getInstance_ build a new bean
        // bound to this test's application.
        for (Class<?> bean : new Class<?>[]{NetworkManager_.class, RadioManager_.class, PlayerManager_.class, FirebaseManager_.class, NotificationPopupManager_.class}) {
            set(bean, null, "instance_", null);
        }
        // The billing singleton itself survives, so its references to the old managers, activity
        // and client are dropped by hand.
        for (String field : new String[]{"networkManager", "firebaseManager", "myActivity", "billingClient"}) {
            set(MyGoogleBilling.class, MyGoogleBilling.getInstance(), field, null);
        }
        // Written after the reset and before any activity starts, so the app reads this test's
        // address at start-up.
        useServer(server);
    }

    protected static void useServer(String address) {
        // commit() writes synchronously, so the value is in place before the caller goes on.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("server", address).commit();
    }

    protected static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // Finds only fields declared on exactly this type, not inherited ones; a null target sets
        // a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts MainActivity_ and waits until it shows the station list. */
    protected static MainActivity_ start(Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        MainActivity_ activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.my_recycler_view) != null);
        return activity;
    }

    protected static MainActivity_ start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time; with 20 ms sleeps, the condition is checked at most
        // about 500 times.
        long end = System.currentTimeMillis() + 10000;
        // A do-while loop, so the condition is checked at least once even if idling alone runs
        // past the deadline.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    protected static void install(String packageName) {
        // A package entry with just a name is enough for a getPackageInfo lookup on that name to
        // succeed, which is the lookup AdFactory does.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sets the subscription to paid, as a fresh check that found one would. */
    protected static void subscribe(Activity activity) throws Exception {
        set(MyGoogleBilling.class, MyGoogleBilling.getInstance(), "myActivity", activity);
        // lastRefresh is set to now, so the cache counts as fresh, unlike the lastRefresh of 0
        // that BillingTest shows being rechecked.
        Files.write(new File(activity.getFilesDir(), ".billingCache").toPath(), ("{\"lastRefresh\":" + System.currentTimeMillis() + ",\"status\":true}").getBytes());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings menu and picks the entry with this label. */
    protected static void menu(Activity activity, String label) {
        click(activity, R.id.settings);
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Every match is selected in turn, so the last matching entry wins; with no match, nothing
        // is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner deliver the selection to its listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static RadioListFragment fragment(Activity activity) {
        // Uses the framework FragmentManager, so the fragment must have been added through it into
        // R.id.listContainer.
        return (RadioListFragment) activity.getFragmentManager().findFragmentById(R.id.listContainer);
    }

    protected static RecyclerView list(MainActivity_ activity) {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /** The station names on screen, top to bottom. */
    protected static List<String> names(MainActivity_ activity) {
        RecyclerView list = list(activity);
        // Idling first lets the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has laid out as children are read, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.radioName)).getText().toString());
        }
        return names;
    }
}
