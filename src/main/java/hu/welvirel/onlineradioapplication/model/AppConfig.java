/*
 * Gson fills it from the config JSON; texts maps keys to the strings getLocalized returns.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.Map;

public class AppConfig {
    private int gameLayer;
    private Map<String, String> texts;

    public int getGameLayer() {
        return gameLayer;
    }

    public Map<String, String> getTexts() {
        return texts;
    }
}
