package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.Podcast;

import java.util.List;

@EFragment
public class PodcastListFragment extends Fragment {

    @Bean
    RadioManager radioManager;

    /**
     * Sets the play/pause status of the actual station's podcast at the index; an index outside
     * its list changes nothing.
     */
    public void setPausePlayPodcastStatus(int index, int status) {
        List<Podcast> podcasts = radioManager.getActualStation().getPodcasts();
        if (podcasts != null && index >= 0 && index < podcasts.size()) {
            podcasts.get(index).setStatus(status);
        }
    }
}
