/*
 * A subscription status with the time of its last refresh; they start at zero and false until a
 * setter changes them.
 */
package hu.welvirel.onlineradioapplication.model;

public class SubInfo {
    private long lastRefresh = 0;
    private boolean status = false;

    public long getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
