package hu.welvirel.onlineradioapplication.util;

import android.media.MediaMetadataRetriever;

import java.io.File;

public class Util {

    /**
     * The duration in milliseconds, or 0 when the file holds no readable audio (a cache segment).
     */
    public static long getAudioDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
