package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;

/**
 * The player in the bottom bar: the now playing page and the actual station's podcast list.
 */
@EFragment(R.layout.fragment_player)
public class PlayerFragment extends Fragment {

    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;

    @FragmentById(childFragment = true)
    public NowPlayingFragment nowPlayingFragment;

    private final PodcastListFragment podcastListFragment = PodcastListFragment_.builder().build();

    @AfterViews
    void init() {
        getChildFragmentManager().beginTransaction().add(podcastListFragment, "podcastList").commit();
    }

    public PodcastListFragment getPodcastListFragment() {
        return podcastListFragment;
    }

    /**
     * Shows the actual station on the now playing page and plays it; a station opened by a
     * deeplink waits and does not connect.
     */
    public void resetToNowPlaying(Boolean openByDeeplink) {
        nowPlayingFragment.stationName.setText(radioManager.getActualStation().getR_name());
        radioManager.setCanConnect(!openByDeeplink);
        playerManager.play();
    }
}
