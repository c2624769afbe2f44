/*
 * Toggles recording of the actual station from the now playing page. Starting checks the
 * subscription, then sets the shared file name, start time and extension. It then queues the first
 * stream URL with ExoPlayer's DownloadService through RecordService. Stopping pauses those
 * downloads and starts RecordCacheConvertService. PlayerManager's recording flag decides which way
 * the button acts.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.BillingFactory;
import hu.welvirel.onlineradioapplication.service.RecordCacheConvertService;
import hu.welvirel.onlineradioapplication.service.RecordService;
import hu.welvirel.onlineradioapplication.service.RecordTracker;

import java.text.SimpleDateFormat;
import java.util.Date;

@EFragment(R.layout.fragment_now_playing)
public class NowPlayingFragment extends Fragment {

    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;
    @Bean
    NetworkManager networkManager;

    @ViewById
    TextView stationName;

    @Click
    void recordButton() {
        // The next state is the opposite of PlayerManager's flag, so each tap alternates between
        // start and stop.
        playPauseRecord(!playerManager.isRecording());
    }

    /**
     * Starts recording the actual station's stream (subscribers only; others get the payment
     * layer), or stops it and has the recording joined into one audio file.
     */
    public void playPauseRecord(boolean record) {
        // Only a start is gated, so a stop always goes through.
        if (record && !BillingFactory.getInstance(getActivity()).allowRestrictedArea()) {
            BillingFactory.getInstance(getActivity()).openPaymentLayer(getActivity(), networkManager.getLocalized("app-settings-subscription"));
            return;
        }
        // Set only after the gate, so a refused start leaves the flag false and the next tap tries
        // to start again.
        playerManager.setRecording(record);
        if (record) {
            RadioStation station = radioManager.getActualStation();
            RecordTracker.RECORD_START_TIME = System.currentTimeMillis();
            // The name is the station's r_urlname, an underscore and the local time formatted as
            // yyyyMMdd_HHmmss; it also serves as the download request id below.
            RecordService.ACT_REC_FILE_NAME = station.getR_urlname() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            RecordService.ACT_REC_FILE_EXT = "mp3";
            // The last argument, false, sends the command without asking DownloadService to run in
            // the foreground.
            DownloadService.sendAddDownload(getActivity(), RecordService.class,
                    new DownloadRequest.Builder(RecordService.ACT_REC_FILE_NAME, Uri.parse(station.getServers().get(0))).build(), false);
        } else {
            DownloadService.sendPauseDownloads(getActivity(), RecordService.class, false);
            RecordService.CONVERTER_RUNNING = true;
            getActivity().startService(new Intent(getActivity(), RecordCacheConvertService.class).setAction("CONVERT_START")
                    .putExtra("noti_title", networkManager.getLocalized("app-record-converting")));
        }
    }
}
