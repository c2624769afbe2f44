/*
 * A station as Gson reads it from the stations JSON. rid keys the liked set, and r_name is shown,
 * sorted and searched. r_urlname matches deeplinks and begins recording file names, and the first
 * servers entry is the stream that is played and recorded.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.List;

public class RadioStation {
    private String rid;
    private String r_name;
    private String r_urlname;
    private List<String> servers;
    private int popularity;
    private int stationType;
    /**
     * Gson keeps this initializer when the key is absent, since the class has a no-argument
     * constructor.
     */
    private int actPodcastIndex = -1;
    private List<Podcast> podcasts;

    public String getRid() {
        return rid;
    }

    public String getR_name() {
        return r_name;
    }

    public String getR_urlname() {
        return r_urlname;
    }

    public List<String> getServers() {
        return servers;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    public int getActPodcastIndex() {
        return actPodcastIndex;
    }

    public void setActPodcastIndex(int actPodcastIndex) {
        this.actPodcastIndex = actPodcastIndex;
    }

    public List<Podcast> getPodcasts() {
        return podcasts;
    }
}
