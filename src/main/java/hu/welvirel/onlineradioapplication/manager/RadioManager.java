/*
 * Keeps the server's station list and derives the other lists from it. setRadioStationList sorts a
 * copy, filters the liked subset from that sorted copy, then runs the registered delegates. The
 * liked and search lists follow the chosen order only when they are rebuilt after it. Liked ids
 * are read from preferences on every check.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.model.OrderState;
import hu.welvirel.onlineradioapplication.model.RadioStation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The stations in the server's order, in the chosen order, the liked ones and the search results
 * (both in the chosen order), and the actual station. The liked stations' ids are kept in the
 * "default" preferences.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RadioManager {

    @RootContext
    Context context;

    private List<RadioStation> radioStationList = new ArrayList<>();
    private List<RadioStation> orderedRadioStationList = new ArrayList<>();
    private List<RadioStation> orderedLikedRadioStationList = new ArrayList<>();
    private List<RadioStation> orderedSearchRadioStationList = new ArrayList<>();
    private OrderState orderState = OrderState.DEFAULT;
    private RadioStation actualStation;
    /**
     * Read by PlayerManager.play; false keeps play from connecting.
     */
    private boolean canConnect = true;
    /**
     * Run in the order they were added, on the thread that changed the data.
     */
    private final List<Runnable> delegates = new ArrayList<>();

    public void setRadioStationList(List<RadioStation> radioStationList) {
        this.radioStationList = radioStationList;
        // Sorting comes before filtering, because the liked list is picked out of the ordered
        // list.
        orderRadioStations(orderState);
        filterLikedStations();
        runDelegates();
    }

    public void orderRadioStations(OrderState orderState) {
        this.orderState = orderState;
        // Sorts a copy, so radioStationList keeps the server's order and DEFAULT simply leaves the
        // copy unsorted.
        List<RadioStation> ordered = new ArrayList<>(radioStationList);
        // Names are compared ignoring case, and the sort is stable, so ties keep the server's
        // order. Example: popularities 5, 2, 9 become 9, 5, 2 under POP_DESC.
        Comparator<RadioStation> byName = Comparator.comparing(RadioStation::getR_name, String.CASE_INSENSITIVE_ORDER);
        Comparator<RadioStation> byPopularity = Comparator.comparingInt(RadioStation::getPopularity);
        if (orderState == OrderState.POP_ASC) {
            ordered.sort(byPopularity);
        } else if (orderState == OrderState.POP_DESC) {
            ordered.sort(byPopularity.reversed());
        } else if (orderState == OrderState.LETTER_ASC) {
            ordered.sort(byName);
        } else if (orderState == OrderState.LETTER_DESC) {
            ordered.sort(byName.reversed());
        }
        // Only this list is rebuilt; the liked and search lists keep their old order until they
        // are filtered again.
        orderedRadioStationList = ordered;
    }

    public void filterLikedStations() {
        Set<String> liked = likedIds();
        orderedLikedRadioStationList = ordered(station -> liked.contains(station.getRid()));
    }

    public void filterSearchStations(String text) {
        // Case-insensitive substring match, so rock finds Classic Rock, and an empty text keeps
        // every station.
        orderedSearchRadioStationList = ordered(station -> station.getR_name().toLowerCase().contains(text.toLowerCase()));
    }

    public boolean isLiked(RadioStation station) {
        return likedIds().contains(station.getRid());
    }

    /**
     * Adding an id that is already there, or removing an absent one, changes nothing, yet the set
     * is still saved and the delegates still run.
     */
    public void setLiked(RadioStation station, boolean liked) {
        Set<String> ids = likedIds();
        if (liked) {
            ids.add(station.getRid());
        } else {
            ids.remove(station.getRid());
        }
        preferences().edit().putStringSet("likedStations", ids).apply();
        filterLikedStations();
        runDelegates();
    }

    public boolean isNetworkAvailable() {
        // True only when there is an active network and it reports being connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The delegate runs after each change of the stations or of the liked ones.
     */
    public void addDelegate(Runnable delegate) {
        delegates.add(delegate);
    }

    public List<RadioStation> getRadioStationList() {
        return radioStationList;
    }

    public List<RadioStation> getOrderedRadioStationList() {
        return orderedRadioStationList;
    }

    public List<RadioStation> getOrderedLikedRadioStationList() {
        return orderedLikedRadioStationList;
    }

    public List<RadioStation> getOrderedSearchRadioStationList() {
        return orderedSearchRadioStationList;
    }

    public RadioStation getActualStation() {
        return actualStation;
    }

    public void setActualStation(RadioStation actualStation) {
        this.actualStation = actualStation;
    }

    public boolean isCanConnect() {
        return canConnect;
    }

    public void setCanConnect(boolean canConnect) {
        this.canConnect = canConnect;
    }

    private List<RadioStation> ordered(Predicate<RadioStation> keep) {
        List<RadioStation> kept = new ArrayList<>();
        for (RadioStation station : orderedRadioStationList) {
            if (keep.test(station)) {
                kept.add(station);
            }
        }
        return kept;
    }

    private void runDelegates() {
        for (Runnable delegate : delegates) {
            delegate.run();
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE);
    }

    private Set<String> likedIds() {
        // A copy, because the set that SharedPreferences returns must not be changed in place.
        return new HashSet<>(preferences().getStringSet("likedStations", new HashSet<>()));
    }
}
