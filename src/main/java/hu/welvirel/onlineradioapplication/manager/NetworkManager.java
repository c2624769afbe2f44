/*
 * Fetches the config and the station list over HTTP on background threads and hands the results
 * back on the UI thread through callbacks; it also posts logs and email text to the same server.
 * The config is kept in memory and in a private file, so getLocalized still finds its texts
 * offline after one good fetch. Failures are logged with MyLog and not thrown to callers, who get
 * cached or empty data instead.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.model.AppConfig;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.Callback2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the station server (the string resource "server", or the "server" entry of the
 * "settings" preferences) and keeps the app config with its texts.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NetworkManager {

    /** The recordings' folder under Music. */
    public static final String BASE_PATH = "OnlineRadio";

    @RootContext
    Context context;

    /**
     * Null until a fetch succeeds or the cache file is read; once set, getAppConfigFromCache
     * returns it without reading the file again.
     */
    private AppConfig appConfig;

    /**
     * Gson target for the stations response. Its field names must match the JSON keys, and a key
     * absent from the JSON keeps its empty list.
     */
    private static class StationList {
        List<RadioStation> stations = new ArrayList<>();
        List<NotificationPopup> popups = new ArrayList<>();
    }

    /**
     * Caches the server's config in files/.appConfig; the callback gets the cached config, which
     * is the last one that arrived when the server can't be reached.
     */
    @Background
    public void getAppConfig(Callback<AppConfig> callback) {
        try {
            byte[] config = request("config", null);
            // The raw response is written to the cache before it is parsed, so the file holds the
            // server's exact bytes.
            saveFile(new ByteArrayInputStream(config), configPath());
            appConfig = new Gson().fromJson(new String(config, StandardCharsets.UTF_8), AppConfig.class);
        } catch (IOException e) {
            MyLog.addMessage("getAppConfig", e);
        }
        // Runs whether or not the request worked. After a failure the callback gets the in-memory
        // or file copy, or null when neither exists.
        onUiThread(() -> callback.handle(getAppConfigFromCache()));
    }

    public AppConfig getAppConfigFromCache() {
        if (appConfig == null) {
            // With no cache file, readFile gives an empty string and Gson returns null for it, so
            // callers must handle a null config.
            appConfig = new Gson().fromJson(readFile(configPath()), AppConfig.class);
        }
        return appConfig;
    }

    /**
     * The config's text for the key, or the key itself.
     */
    public String getLocalized(String key) {
        AppConfig config = getAppConfigFromCache();
        // Example: with texts mapping app-ok to OK, the key app-ok gives OK, while an unknown key,
        // or no config at all, comes back unchanged.
        if (config != null && config.getTexts() != null && config.getTexts().containsKey(key)) {
            return config.getTexts().get(key);
        }
        return key;
    }

    /**
     * The callback gets empty lists when the server can't be reached.
     */
    @Background
    public void getRadioStations(Callback2<List<RadioStation>, List<NotificationPopup>> callback) {
        StationList list = new StationList();
        try {
            list = new Gson().fromJson(new String(request("stations", null), StandardCharsets.UTF_8), StationList.class);
        } catch (Exception e) {
            MyLog.addMessage("getRadioStations", e);
        }
        StationList result = list;
        onUiThread(() -> callback.handle(result.stations, result.popups));
    }

    public void sendLogToAdmin(Exception e) {
        sendLogToAdmin(e, "");
    }

    @Background
    public void sendLogToAdmin(Exception e, String message) {
        // The body is the message, a newline and the stack trace; the one-argument form sends an
        // empty message, so its body begins with the newline.
        post("log", message + "\n" + Log.getStackTraceString(e));
    }

    @Background
    public void sendEmail(String message) {
        post("email", message);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order, or an empty string when
     * there is none or the lookup fails.
     */
    public String getIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            MyLog.addMessage("getIpAddress", e);
        }
        return "";
    }

    public void saveFile(InputStream in, String path) {
        // Overwrites the file. Only the output stream is closed here; closing the input is left to
        // the caller.
        try (OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
        } catch (IOException e) {
            MyLog.addMessage("saveFile " + path, e);
        }
    }

    /**
     * The file's text, or "" when it is missing.
     */
    public String readFile(String path) {
        if (!new File(path).exists()) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            copy(in, out);
        } catch (IOException e) {
            // After a read error, the bytes read so far are still decoded and returned.
            MyLog.addMessage("readFile " + path, e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @UiThread
    void onUiThread(Runnable runnable) {
        runnable.run();
    }

    private void post(String path, String body) {
        try {
            request(path, body);
        } catch (IOException e) {
            MyLog.addMessage("post " + path, e);
        }
    }

    private byte[] request(String path, String body) throws IOException {
        // A server address saved in the settings preferences takes precedence over the built-in
        // string resource.
        String server = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", context.getString(R.string.server));
        // The path is appended as is, so the server value must end with its own slash, as in a
        // base ending in a slash followed by config.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        if (body != null) {
            // Turning on output makes HttpURLConnection send a POST; without a body the request
            // stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // An error status makes getInputStream throw, and the IOException reaches the caller.
        try (InputStream in = connection.getInputStream()) {
            copy(in, response);
        }
        return response.toByteArray();
    }

    private String configPath() {
        return context.getFilesDir().getAbsolutePath() + "/.appConfig";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }
}
