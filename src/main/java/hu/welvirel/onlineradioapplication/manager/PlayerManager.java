/*
 * Owns one ExoPlayer, created on the first play and reused after that. It also holds state other
 * classes share: the activity used for dialogs and whether a recording is running. RadioManager
 * decides whether play may connect and which station plays.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class PlayerManager {

    @RootContext
    Context context;

    @Bean
    RadioManager radioManager;

    private Activity activity;
    private boolean recording = false;
    private String songDetails;
    private int currentIndex = 0;
    private ExoPlayer player;

    /**
     * Plays the actual station's first server, unless connecting is not allowed now.
     */
    public void play() {
        // PlayerFragment sets canConnect false for a station opened by a deeplink, so that station
        // is shown without starting the stream.
        if (!radioManager.isCanConnect()) {
            return;
        }
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
        }
        // Each call replaces the media item with the first server of the actual station; a station
        // with an empty server list throws here.
        player.setMediaItem(MediaItem.fromUri(radioManager.getActualStation().getServers().get(0)));
        player.prepare();
        player.play();
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setSongDetails(String songDetails) {
        this.songDetails = songDetails;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
