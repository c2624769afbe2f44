/*
 * Runs as an IntentService that, on a "CONVERT_START" intent, joins the cached recording segments
 * under files/tmp into one audio file in the Music folder and registers it with MediaStore.
 * onStartCommand first promotes the service to the foreground and then hands the intent to the
 * worker that calls onHandleIntent. From Android Q on, the file is written through a MediaStore
 * entry that stays pending until a whole copy succeeds; older versions write directly under
 * external storage and insert a row with the DATA path. After the copy, RecordService downloads
 * are resumed and then all removed, and onDestroy clears RecordService.CONVERTER_RUNNING.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.util.Log;

import hu.welvirel.onlineradioapplication.RadioApplication;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordCacheConvertService extends IntentService {


    public RecordCacheConvertService() {
        super("CacheConvertService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent does nothing. Exceptions from the conversion are logged and not rethrown,
        // so the worker finishes normally.
        if (workIntent == null) return;
        if (workIntent.getAction() == "CONVERT_START") {
            try {
                convertNewCacheFilesToAudioFile();
            } catch (Exception e) {
                MyLog.addMessage("RecordCache error " + e.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Only called on Android O or later, because NotificationChannel needs that level. The channel
     * has importance NONE and hides content on the lock screen, and tapping the notification opens
     * MainActivity_.
     */
    private void startMyOwnForeground(String title){
        String NOTIFICATION_CHANNEL_ID = "hu.welvirel.onlineradioapplication_converter";
        String channelName = "Processing audio ...";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);


        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity_.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(title)
                .setContentText(RadioApplication.DOWNLOAD_DIRECTORY_READABLE + "/" +RecordService.ACT_REC_FILE_NAME+"."+RecordService.ACT_REC_FILE_EXT)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(contentIntent)
                .build();

        startForeground(25423, notification);
    }

    /**
     * The foreground start runs before super, which queues the intent for onHandleIntent. On O or
     * later the intent must carry extras with "noti_title".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground(intent.getExtras().getString("noti_title"));
        } else {
            // Versions before O get an empty notification under id 1.
            startForeground(1, new Notification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clears RecordService's running flag whenever the service ends, whether or not the
        // conversion succeeded.
        RecordService.CONVERTER_RUNNING = false;
        Log.e("k", "onDestroy CacheConverter!!!X");
        super.onDestroy();
    }


    public void convertNewCacheFilesToAudioFile() throws FileNotFoundException {
        // The Q path and the older path use the same file name built from RecordService's name and
        // extension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = getContentValues(RecordService.ACT_REC_FILE_NAME+"."+RecordService.ACT_REC_FILE_EXT);
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC+"/"+NetworkManager.BASE_PATH);
            // IS_PENDING hides the entry from other apps until the data is written. It is cleared
            // below after a whole copy.
            values.put(MediaStore.Audio.Media.IS_PENDING, true);

            // insert returns null on failure, and a failed copy stays pending.
            Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // insert returns null on failure, and a failed copy stays pending.
            if (uri != null && saveAudioToStream(getContentResolver().openOutputStream(uri))) {
                values.put(MediaStore.Audio.Media.IS_PENDING, false);
                this.getContentResolver().update(uri, values, null, null);
            }
        } else {
            // Uses a direct path under external storage, creating the folders when they are
            // missing.
            final File musicDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_MUSIC + "/" + NetworkManager.BASE_PATH);
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
            String filename = RecordService.ACT_REC_FILE_NAME+"."+RecordService.ACT_REC_FILE_EXT;
            final File audio = new File(musicDir,filename);
            // The MediaStore row is added only after saveAudioToStream reports success.
            if(saveAudioToStream(new FileOutputStream(audio)) && audio.getAbsolutePath() != null) {
                ContentValues values = getContentValues(filename);
                values.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());
                this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }


        // Runs after the copy, whole or failed: pending downloads are resumed, then all
        // RecordService downloads are removed.
        DownloadService.sendResumeDownloads(this, RecordService.class, false);
        // Resume is sent before remove, so the downloads are cleared even if they were paused.
        DownloadService.sendRemoveAllDownloads(this, RecordService.class, false);


    }




    /**
     * Takes ownership of fos and closes it. Only files one folder level below files/tmp are
     * gathered. A missing tmp directory writes nothing. Returns false when the copy failed.
     */
    private boolean saveAudioToStream(OutputStream fos) {
        // Segments are read from the tmp folder inside the application's files directory.
        File dir = new File(RadioApplication.getAppContext().getFilesDir(), "tmp");
        List<File> fileList = new ArrayList<>();
        try (fos) {
            // A missing or unreadable tmp directory returns true, so the caller still publishes an
            // empty file.
            if(dir.listFiles() == null) return true;
            for(File folder : dir.listFiles()) {
                // Entries with zero length, or whose listFiles returns null, are skipped, so only
                // children of folders with a non-zero length are gathered.
                if(folder.length() > 0 && folder.listFiles() != null) {
                    for (File child : folder.listFiles()) {
                        fileList.add(child);
                        MyLog.addMessage("ADD FILE: "+child.getAbsolutePath());
                    }
                }
            }

            // Sorted by last-modified time, oldest first, so segments are appended in the order
            // they were written.
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
            });

            // Writes every file at or after the recording start time, in sorted order, to fos.
            for (File child : fileList) {
                // Files modified before RecordTracker.RECORD_START_TIME are skipped.
                if(child.lastModified() < RecordTracker.RECORD_START_TIME) {
                    MyLog.addMessage("SKIPP "+child.getAbsolutePath());
                    continue;
                }

                // The digits right before ".v3.exo" in the path are read as the segment's start
                // time in milliseconds and are used only for the log line. For example,
                // "…/1500.v3.exo" gives 1500.
                Pattern pattern = Pattern.compile("(\\d*)\\.v3\\.exo");
                Matcher matcher = pattern.matcher(child.getAbsolutePath());
                if (matcher.find())
                {
                    Date segmentStart = new Date();
                    segmentStart.setTime(Long.parseLong(matcher.group(1)));
                    Date segmentEnd = new Date();
                    segmentEnd.setTime(child.lastModified());
                    MyLog.addMessage("REC FILE START "+new SimpleDateFormat("HH:mm:ss").format(segmentStart)+" - END "+new SimpleDateFormat("HH:mm:ss").format(segmentEnd));
                }

                MyLog.addMessage("CONCAT "+child.getAbsolutePath() +" Time: "+ Util.getAudioDuration(child));
                // Copies in 1 KB chunks. A read error is logged and rethrown, reaching the outer
                // catch, which returns false with the output only partly written.
                InputStream in = new FileInputStream(child);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                } catch(Exception e) {
                    MyLog.addMessage("ERR CONCAT "+child.getAbsolutePath(), e);
                    throw e;
                } finally {
                    in.close();
                }
            }
            return true;
        }catch (IOException e) {
            MyLog.addMessage("IOException", e);

        }catch (Exception e) {
            MyLog.addMessage("Exception", e);
            Log.e("K", "m",e);
        }
        return false;
    }

    public ContentValues getContentValues(String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Every file is labelled "audio/mp3", whatever its actual segment format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        return values;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
