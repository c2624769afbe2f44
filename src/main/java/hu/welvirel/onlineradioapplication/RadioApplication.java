/*
 * Saves the application context in a static field when the process starts, so code that holds no
 * Context of its own can fetch it through getAppContext.
 */
package hu.welvirel.onlineradioapplication;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import hu.welvirel.onlineradioapplication.manager.NetworkManager;

public class RadioApplication extends Application {

    /** Where the recordings go, as a person reads it. */
    public static final String DOWNLOAD_DIRECTORY_READABLE = Environment.DIRECTORY_MUSIC + "/" + NetworkManager.BASE_PATH;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until this runs, so getAppContext is only usable after the application has
        // started.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
