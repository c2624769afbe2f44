package hu.welvirel.onlineradioapplication.service;

public class RecordTracker {
    /** When the current recording started; older cache segments belong to earlier recordings. */
    public static long RECORD_START_TIME = 0;
}
