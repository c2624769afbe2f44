/*
 * An ExoPlayer DownloadService whose single DownloadManager saves stream data into a SimpleCache
 * folder, with no scheduler and no notification. The public static fields hold state shared with
 * the recording screen and the converter: the current file's name and extension, and whether
 * conversion is running.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Notification;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.List;

/**
 * Records a stream by downloading it into the cache under files/tmp, where
 * RecordCacheConvertService finds the segments.
 */
public class RecordService extends DownloadService {

    public static String ACT_REC_FILE_NAME = "";
    public static String ACT_REC_FILE_EXT = "mp3";
    public static boolean CONVERTER_RUNNING = false;

    /**
     * Static, so every service instance in the process reuses one manager and one SimpleCache; a
     * second SimpleCache on the same folder would fail.
     */
    private static DownloadManager downloadManager;

    public RecordService() {
        super(FOREGROUND_NOTIFICATION_ID_NONE);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(this);
            // NoOpCacheEvictor never deletes segments, so a recording stays whole until the
            // converter reads it.
            SimpleCache cache = new SimpleCache(new File(getFilesDir(), "tmp"), new NoOpCacheEvictor(), database);
            // Runnable::run makes the executor run the download work on the thread that submits
            // it, instead of on a separate pool.
            downloadManager = new DownloadManager(this, database, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        }
        return downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        // With no scheduler, downloads waiting on requirements resume only while the process is
        // still alive.
        return null;
    }

    /**
     * Not called: the service runs without a foreground notification.
     */
    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return null;
    }
}
