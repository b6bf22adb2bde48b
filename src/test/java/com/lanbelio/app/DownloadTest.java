/*
 * Drives downloading from the dialog to the saved files, against StubServer. The dialog tests go
 * through DetailActivity: it loads qualities, picks episodes and, the first time, asks for a
 * folder with the document-tree picker before starting DownloadService. The service tests build
 * DownloadService directly with a DownloadQueueStore job, then inspect the job's fields, the one
 * notification left and the files written into FolderProvider's folder. StubServer.fail injects
 * HTTP errors, and StubServer.reset runs after each test.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.lanbelio.stubs.FolderProvider;
import com.lanbelio.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Downloading episodes: the dialog, the folder, the service and the saved files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.reset();
    }

    /** Iron Orchard's details (storage and notifications allowed) once its episodes are in. */
    private DetailActivity details() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent(app, DetailActivity.class).putExtra("anime", PrimaryClientTest.card(new PrimaryClient(), "Iron Orchard"));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Waiting for Episode 1 makes sure the episode list has loaded before the dialog is opened
        // and episodes are picked from it.
        Screens.waitUntil("episodes", () -> Screens.text(detail.getWindow().getDecorView(), "Episode 1") != null);
        return detail;
    }

    /** Taps Download on the details; the dialog once its qualities are in. */
    private static View dialog(DetailActivity detail) {
        // The Download label is matched with its two leading spaces.
        Screens.text(detail.getWindow().getDecorView(), "  Download").performClick();
        // The dialog is the latest one Robolectric has seen shown, so this has to run right after
        // the tap.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        qualities(dialog);
        return dialog;
    }

    /** Waits for the quality row and returns its texts. */
    private static List<String> qualities(View dialog) {
        Screens.waitUntil("qualities", () -> Screens.text(dialog, "720p") != null);
        // The quality buttons share one parent, so the texts under 720p's parent give the whole
        // row, e.g. 1080p, 720p, 480p.
        return Screens.texts((View) Screens.text(dialog, "720p").getParent());
    }

    /**
     * Download is taken as the second child of the row that holds Close, so this depends on the
     * order of that button row.
     */
    private static void download(View dialog) {
        ((ViewGroup) Screens.text(dialog, "Close").getParent()).getChildAt(1).performClick();
    }

    /** The service started last as ".DownloadService: <episodes> at <quality>", or null. */
    @SuppressWarnings("unchecked")
    private String started() {
        // getNextStartedService consumes the intent, so each start is reported at most once. Null
        // means no service was started since the last call.
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) return null;
        List<String> names = ((List<EpisodeItem>) start.getSerializableExtra("episodes")).stream().map(e -> e.name).toList();
        // For example, an intent for DownloadService with episodes 2 and 3 at 720p gives
        // ".DownloadService: Episode 2, Episode 3 at 720p".
        return start.getComponent().getShortClassName() + ": " + String.join(", ", names) + " at " + start.getStringExtra("quality");
    }

    @Test
    public void dialogListsQualitiesHighestFirstElseTheFailure() throws Exception {
        View dialog = dialog(details());
        assertEquals(List.of("1080p", "720p", "480p"), qualities(dialog));
        // The HLS host is failed only after the first row has loaded. Tapping Sub then reloads the
        // qualities, and the playlist's 503 appears as the dialog's error.
        StubServer.fail("hls.anidb.app");
        Screens.text(dialog, "Sub").performClick();
        Screens.waitUntil("the failure", () -> Screens.text(dialog, "Quality failed: Playlist HTTP 503") != null);
    }

    @Test
    public void firstDownloadAsksForTheFolderLaterOnesStartAtOnce() throws Exception {
        DetailActivity detail = details();
        ShadowActivity screen = shadowOf(detail);
        View dialog = dialog(detail);
        // Each tap reloads the quality row, so qualities waits after every tap before the next
        // one. Unselect all clears the preset picks, which leaves only episodes 2 and 3.
        for (String tap : List.of("Unselect all", "2", "3", "720p")) {
            Screens.text(dialog, tap).performClick();
            qualities(dialog);
        }
        download(dialog);
        // No folder is saved yet, so Download opens the folder picker instead of starting the
        // service.
        assertNull(started());
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri folder = FolderProvider.install();
        // The result carries read and write grant flags as a real tree pick would. The folder must
        // be saved before the waiting download starts.
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(folder, StorageSettings.downloadDir(app));
        assertEquals(".DownloadService: Episode 2, Episode 3 at 720p", started());

        // With a folder saved, the second Download starts at once with the dialog's presets, all
        // ten episodes at 1080p, and shows a progress dialog instead of the picker.
        download(dialog(detail));
        assertTrue(started().matches(".DownloadService: Episode 1, .*, Episode 10 at 1080p"));
        assertNull(screen.getNextStartedActivityForResult());
        var progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Screens.waitUntil("the progress", () -> Screens.texts(progress.getWindow().getDecorView()).containsAll(List.of("Queued", "0%  1080p")));
    }

    /** Runs DownloadService on Iron Orchard's episodes at 720p, into a picked folder. */
    private ServiceController<DownloadService> run(DownloadQueueStore.Job job, int parallel, int... numbers) throws Exception {
        // Saving a fresh folder first lets the service write into FolderProvider's folder without
        // going through the picker.
        StorageSettings.saveDownloadDir(app, FolderProvider.install());
        // startCommand(0, 1) delivers the start intent with start id 1. Later commands in the same
        // test use id 2.
        return Robolectric.buildService(DownloadService.class, start(job, parallel, numbers)).create().startCommand(0, 1);
    }

    /** The start command for Iron Orchard's episodes at 720p. */
    private Intent start(DownloadQueueStore.Job job, int parallel, int... numbers) throws Exception {
        PrimaryClient api = new PrimaryClient();
        List<EpisodeItem> all = api.episodes(PrimaryClientTest.card(api, "Iron Orchard"));
        ArrayList<EpisodeItem> episodes = new ArrayList<>();
        // Episode numbers are 1-based, so n picks all.get(n - 1).
        for (int n : numbers) episodes.add(all.get(n - 1));
        return DownloadService.startIntent(app, job, "Iron Orchard", episodes, "720p", false, parallel);
    }

    /** Waits until the worker has ended the job; the text of its notification. */
    private String ended(ServiceController<DownloadService> service) {
        // The service stopping itself marks the end of the job. Exactly one notification must be
        // left, and its EXTRA_TEXT holds the final status.
        Screens.waitUntil("the job to end", () -> shadowOf(service.get()).isStoppedBySelf());
        var shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        return String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> files() {
        return Arrays.stream(FolderProvider.folder().list()).sorted().toList();
    }

    @Test
    public void serviceSavesEachEpisodeAsItsSegmentsInOrder() throws Exception {
        var job = DownloadQueueStore.start("Iron Orchard", "720p", 2);
        String notice = ended(run(job, 4, 2, 5));
        // One list compares the status, percent and notification text together, expecting
        // Completed, 100, Completed.
        assertEquals(List.of("Completed", 100, "Completed"), List.of(job.status, job.percent, notice));
        assertEquals(List.of("Iron Orchard - Episode 2 - 720p.ts", "Iron Orchard - Episode 5 - 720p.ts"), files());
        OkHttpClient http = new OkHttpClient();
        for (int n : new int[]{2, 5}) {
            var expected = new ByteArrayOutputStream();
            // Each episode here has four 720p segments. The saved file must equal segments 0 to 3
            // fetched again and joined in order, so any gap or reordering fails the byte
            // comparison.
            for (int i = 0; i < 4; i++) {
                String url = "https://hls.anidb.app/stream/145066-" + n + "/sub/720p/seg-" + i + ".ts";
                expected.write(http.newCall(new Request.Builder().url(url).build()).execute().body().bytes());
            }
            File saved = new File(FolderProvider.folder(), "Iron Orchard - Episode " + n + " - 720p.ts");
            assertArrayEquals(saved.getName(), expected.toByteArray(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void aJobStartedDuringAnotherRunsAfterIt() throws Exception {
        var first = DownloadQueueStore.start("Iron Orchard", "720p", 1);
        var second = DownloadQueueStore.start("Iron Orchard", "720p", 1);
        var service = run(first, 4, 1);
        // The second job arrives with start id 2 while the first is still running. The service
        // must run it afterwards and stop only when both have completed.
        service.withIntent(start(second, 4, 3)).startCommand(0, 2);
        Screens.waitUntil("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(List.of("Completed", "Completed"), List.of(first.status, second.status));
        assertEquals(List.of("Iron Orchard - Episode 1 - 720p.ts", "Iron Orchard - Episode 3 - 720p.ts"), files());
    }

    @Test
    public void cancelFromTheNotificationStopsTheJob() throws Exception {
        var job = DownloadQueueStore.start("Iron Orchard", "720p", 10);
        // A parallel count of 1 and ten episodes keep the job running long enough for Cancel to
        // arrive while it is under way.
        var service = run(job, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        Screens.waitUntil("the download to start", () -> job.episodeIndex >= 1);
        Notification.Action cancel = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        // The Cancel action's PendingIntent is replayed as a new start command, which is how a tap
        // on the notification reaches the service.
        service.withIntent(shadowOf(cancel.actionIntent).getSavedIntent()).startCommand(0, 2);
        String notice = ended(service);
        assertTrue(job.cancelled);
        assertEquals(List.of("Cancelled", "Cancelled"), List.of(job.status, notice));
        // The episode under way when Cancel came is not saved, nor are those after it.
        assertTrue(files().size() < job.episodeIndex);
    }

    @Test
    public void failureEndsTheJobWithItsMessage() throws Exception {
        var job = DownloadQueueStore.start("Iron Orchard", "720p", 1);
        // Only segment 2 of episode 1 fails, so that episode cannot be finished and no file is
        // saved.
        StubServer.fail("hls.anidb.app/stream/145066-1/sub/720p/seg-2.ts");
        String notice = ended(run(job, 4, 1));
        assertTrue(job.finished && !job.cancelled);
        // The job's status and the notification both carry the segment's 503, and the folder stays
        // empty.
        assertEquals(List.of("Segment HTTP 503", "Segment HTTP 503", List.of()), List.of(job.status, notice, files()));
    }
}
