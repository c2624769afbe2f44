/*
 * Logs app messages under one tag: plain messages at debug level, exceptions at error level.
 */
package hu.welvirel.onlineradioapplication.service;

import android.util.Log;

public class MyLog {

    private static final String TAG = "MyLog";

    public static void addMessage(String message) {
        Log.d(TAG, message);
    }

    public static void addMessage(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
