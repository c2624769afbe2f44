/*
 * A server popup read by Gson; NotificationPopupManager stores its id so that each popup is shown
 * once.
 */
package hu.welvirel.onlineradioapplication.model;

public class NotificationPopup {
    private String id;
    private String title;
    private String message;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
