/*
 * Holds a status that PodcastListFragment sets by the podcast's index.
 */
package hu.welvirel.onlineradioapplication.model;

public class Podcast {
    private int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
