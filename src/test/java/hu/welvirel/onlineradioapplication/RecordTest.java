/*
 * Tests of recording: a subscriber's recording from cache download to one published audio file,
 * the payment dialog for non-subscribers, and the converter on its own. The tests drive
 * RecordService and RecordCacheConvertService by hand from the start intents the app queued. They
 * catch what the converter writes through MediaStore by registering an output stream on the shadow
 * content resolver. The recorded audio is compared byte for byte with the stream file.
 */
package hu.welvirel.onlineradioapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.service.RecordCacheConvertService;
import hu.welvirel.onlineradioapplication.service.RecordService;
import hu.welvirel.onlineradioapplication.service.RecordTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RecordTest extends AppTest {

    /** What the next audio file inserted through MediaStore receives. */
    private static <T extends OutputStream> T nextAudioFile(T out) {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The URI is the audio collection followed by the insert count plus one; with no inserts
        // yet, it ends in /1.
        resolver.registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (resolver.getInsertStatements().size() + 1)), out);
        return out;
    }

    private static Intent startedService(Class<?> service) {
        Intent intent;
        do {
            // Each call takes one queued start off the list, so starts of other services are
            // discarded while searching.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        // null when no start of that service is queued.
        return intent;
    }

    private static long cached(File tmp) {
        long bytes = 0;
        for (File folder : tmp.listFiles()) {
            // Plain files directly inside tmp are skipped; only subfolders are searched for
            // segments.
            for (File segment : folder.isDirectory() ? folder.listFiles() : new File[0]) {
                // Only .exo files count: a folder with segments of 3 and 4 bytes gives 7.
                bytes += segment.getName().endsWith(".exo") ? segment.length() : 0;
            }
        }
        return bytes;
    }

    @Test
    public void subscribersRecordingEndsAsOneAudioFile() throws Exception {
        // The expected recording: the whole file, later compared with the published audio.
        byte[] stream = Files.readAllBytes(Paths.get("stubs/server/stationserver/stream.mp3"));
        MainActivity_ activity = start();
        list(activity).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Paid status is written after the tap, before the record button is pressed.
        subscribe(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as validated before recording starts.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        click(activity, R.id.recordButton);
        // The service is created from the queued start intent and then given one start command.
        Robolectric.buildService(RecordService.class, startedService(RecordService.class)).create().startCommand(0, 1);
        File tmp = new File(activity.getFilesDir(), "tmp");
        // Waits until every byte of the stream is in the cache's segment files.
        waitFor(() -> cached(tmp) == stream.length);

        click(activity, R.id.recordButton);
        // The second tap stops recording and marks the converter as running.
        assertTrue(RecordService.CONVERTER_RUNNING);
        // Registered before the converter starts, so the converter's insert writes into this
        // stream.
        ByteArrayOutputStream audio = nextAudioFile(new ByteArrayOutputStream());
        ServiceController<RecordCacheConvertService> converter = Robolectric.buildService(RecordCacheConvertService.class, startedService(RecordCacheConvertService.class));
        converter.create().startCommand(0, 1);
        // IntentService keeps its worker looper in this private field; that looper's thread is the
        // one that does the conversion.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread worker = ((Looper) looper.get(converter.get())).getThread();
        // Waits for the next queued RecordService start before shutting the converter down.
        waitFor(() -> startedService(RecordService.class) != null);
        // Destroying the service quits its looper, so the worker thread can end.
        converter.destroy();
        // Gives that thread up to five seconds to finish.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertArrayEquals(stream, audio.toByteArray());
        // The inserted row's display name is the recording name plus .mp3.
        assertEquals(RecordService.ACT_REC_FILE_NAME + ".mp3", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
        // Recording names begin with the station's lower-case hyphenated name and an underscore.
        assertTrue(RecordService.ACT_REC_FILE_NAME.startsWith("jazz-radio_"));
        assertFalse(RecordService.CONVERTER_RUNNING);
    }

    @Test
    public void othersGetThePaymentLayer() {
        // With the store present and no paid cache, the user is not a subscriber.
        install("com.android.vending");
        MainActivity_ activity = start();
        list(activity).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.recordButton);
        // The payment dialog's yearly option is shown, and no recording service was started.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.one_year_subscription));
        assertEquals(null, startedService(RecordService.class));
    }

    @Test
    public void converterPublishesOnlyAWholeCopyOfTheNewSegments() throws Exception {
        RecordCacheConvertService converter = Robolectric.buildService(RecordCacheConvertService.class).create().get();
        ByteArrayOutputStream audio = nextAudioFile(new ByteArrayOutputStream());
        // With no cache folder at all, nothing is written to the audio file.
        converter.convertNewCacheFilesToAudioFile();
        assertEquals(0, audio.size());

        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmp/3");
        folder.mkdirs();
        // Three segments in one cache folder, with their contents written out of name order.
        File old = new File(folder, "0.0.1000.v3.exo");
        File first = new File(folder, "0.0.2000.v3.exo");
        File second = new File(folder, "0.5.3000.v3.exo");
        Files.write(old.toPath(), "old".getBytes());
        Files.write(second.toPath(), "-two".getBytes());
        Files.write(first.toPath(), "one".getBytes());
        // old, at 1,000,000 ms, is before the RECORD_START_TIME of 2,000,000 and is left out;
        // first, at 3,000,000, and second, at 4,000,000, come after it and are joined.
        old.setLastModified(1000000);
        first.setLastModified(3000000);
        second.setLastModified(4000000);
        RecordTracker.RECORD_START_TIME = 2000000;
        audio = nextAudioFile(new ByteArrayOutputStream());
        converter.convertNewCacheFilesToAudioFile();
        // "one" followed by "-two": both the names and the times put first before second.
        assertEquals("one-two", audio.toString());

        // The number of update statements so far, which a publish would raise.
        int published = shadowOf(converter.getContentResolver()).getUpdateStatements().size();
        nextAudioFile(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, as on a full disk.
                throw new IOException("No space left on device");
            }
        });
        converter.convertNewCacheFilesToAudioFile();
        // A failed copy makes no new update, so the partial file is not published.
        assertEquals(published, shadowOf(converter.getContentResolver()).getUpdateStatements().size());
    }
}
