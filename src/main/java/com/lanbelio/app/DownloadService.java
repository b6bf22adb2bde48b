/*
 * Runs anime episode downloads in the background as a foreground service, with one progress
 * notification per job. Callers build start or cancel intents with the static helpers.
 * onStartCommand looks the job up in DownloadQueueStore, shows a "Queued" notification and hands
 * the work to a single worker thread, so jobs run one after another in arrival order. For each
 * episode, the worker resolves a dub or sub source and a matching quality variant, then downloads
 * it through HlsDownloader while copying progress into both the store and the notification. The
 * openJobs counter is shared by the main thread and the worker, and the job that ends last takes
 * the service out of the foreground and stops it.
 */
package com.lanbelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends Service {
    private static final String CHANNEL_ID = "lanbelio_downloads";
    private static final String ACTION_START = "com.lanbelio.app.DOWNLOAD_START";
    private static final String ACTION_CANCEL = "com.lanbelio.app.DOWNLOAD_CANCEL";
    private static final String EXTRA_JOB_ID = "job_id";
    private static final String EXTRA_ANIME = "anime";
    private static final String EXTRA_QUALITY = "quality";
    private static final String EXTRA_DUB = "dub";
    private static final String EXTRA_PARALLEL = "parallel";
    private static final String EXTRA_EPISODES = "episodes";

    /**
     * One thread serves all jobs, so a second start request waits in the executor queue until the
     * current job's runDownload returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Jobs handed to the worker that have not ended yet; the last one to end stops the service. */
    private final AtomicInteger openJobs = new AtomicInteger();
    private final PrimaryClient client = new PrimaryClient();

    /**
     * Packs everything the worker needs into the intent; the episode list travels as a
     * Serializable extra. Only the job's id is stored, and onStartCommand looks the job up again
     * in DownloadQueueStore.
     */
    public static Intent startIntent(Context context, DownloadQueueStore.Job job, String anime, ArrayList<EpisodeItem> episodes, String quality, boolean dub, int parallel) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_JOB_ID, job.id);
        intent.putExtra(EXTRA_ANIME, anime);
        intent.putExtra(EXTRA_QUALITY, quality);
        intent.putExtra(EXTRA_DUB, dub);
        intent.putExtra(EXTRA_PARALLEL, parallel);
        intent.putExtra(EXTRA_EPISODES, episodes);
        return intent;
    }

    /**
     * Used both by callers and by the Cancel action on each progress notification.
     */
    public static Intent cancelIntent(Context context, String jobId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later the channel must exist before any notification is posted, so it is
        // created before the first onStartCommand.
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so a killed service is not recreated and
        // unfinished jobs are not restarted automatically.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        String jobId = intent.getStringExtra(EXTRA_JOB_ID);
        // Cancel does not interrupt the worker; a running job only stops where runDownload or
        // HlsDownloader reads job.cancelled.
        if (ACTION_CANCEL.equals(action)) {
            DownloadQueueStore.Job job = DownloadQueueStore.find(jobId);
            DownloadQueueStore.cancel(job);
            updateNotification(job, "Cancelled", 0, true);
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action)) return START_NOT_STICKY;

        DownloadQueueStore.Job job = DownloadQueueStore.find(jobId);
        if (job == null) return START_NOT_STICKY;
        String anime = intent.getStringExtra(EXTRA_ANIME);
        String quality = intent.getStringExtra(EXTRA_QUALITY);
        boolean dub = intent.getBooleanExtra(EXTRA_DUB, false);
        // Download parallelism defaults to 16 when the extra is missing.
        int parallel = intent.getIntExtra(EXTRA_PARALLEL, 16);
        ArrayList<EpisodeItem> selectedEpisodes = (ArrayList<EpisodeItem>) intent.getSerializableExtra(EXTRA_EPISODES);
        // An empty selection marks the job failed without entering the foreground or touching
        // openJobs.
        if (selectedEpisodes == null || selectedEpisodes.isEmpty()) {
            DownloadQueueStore.fail(job, "No episode selected");
            updateNotification(job, "No episode selected", 0, true);
            return START_NOT_STICKY;
        }

        // Entering the foreground before queuing keeps the service in the foreground while the job
        // waits. Each start passes that job's own notification id, so a later job's notification
        // becomes the foreground one.
        startForeground(notificationId(job), buildNotification(job, "Queued", 0, false));
        // Incremented on the main thread before execute, so the counter cannot reach zero while
        // this job is still queued; the finally block in runDownload is the only place it goes
        // back down.
        openJobs.incrementAndGet();
        worker.execute(() -> runDownload(job, anime, selectedEpisodes, quality, dub, parallel));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops any jobs still queued, leaving
        // their store entries unchanged.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. Episodes are processed in list order, and the loop stops before
     * the next episode once job.cancelled is set. currentEpisode is 1-based, so the third episode
     * is reported as 3.
     */
    private void runDownload(DownloadQueueStore.Job job, String anime, List<EpisodeItem> episodes, String quality, boolean dub, int parallel) {
        try {
            for (int i = 0; i < episodes.size() && !job.cancelled; i++) {
                EpisodeItem episode = episodes.get(i);
                int currentEpisode = i + 1;
                DownloadQueueStore.update(job, currentEpisode, episode.name, 0, "Downloading");
                updateNotification(job, "Downloading " + episode.name, 0, false);
                // Each source is resolved just before its episode downloads, so an exception here
                // fails the whole job through the catch below.
                VideoSource source = resolveEpisodeQuality(episode, quality, dub);
                // Output name: anime "Show", episode "Ep 3" and quality "720p" give "Show - Ep 3 -
                // 720p".
                String file = anime + " - " + episode.name + " - " + source.quality;
                // The callback gets a percent plus done and total counts, shown for example as "Ep
                // 3 (40/120)". The last lambda returns job.cancelled each time it is called, so
                // the download can stop partway through an episode.
                HlsDownloader.download(this, source.url, file, parallel,
                        (progress, done, total) -> {
                            DownloadQueueStore.update(job, currentEpisode, episode.name, progress, "Downloading");
                            updateNotification(job, episode.name + " (" + done + "/" + total + ")", progress, false);
                        },
                        () -> job.cancelled);
            }
            // The loop ends either after the last episode or on cancellation, so this flag decides
            // which final state is recorded; a cancelled job keeps the last percent it reached.
            if (job.cancelled) {
                DownloadQueueStore.cancel(job);
                updateNotification(job, "Cancelled", job.percent, true);
            } else {
                DownloadQueueStore.finish(job);
                updateNotification(job, "Completed", 100, true);
            }
        } catch (Exception error) {
            // An exception with no message is recorded as "Failed".
            String message = error.getMessage() == null ? "Failed" : error.getMessage();
            DownloadQueueStore.fail(job, message);
            updateNotification(job, message, job.percent, true);
        } finally {
            // Passing false keeps the final notification visible after leaving the foreground;
            // the last open job stops the service on success, cancel and failure alike, so a job
            // still queued behind this one is not dropped by onDestroy.
            if (openJobs.decrementAndGet() == 0) {
                stopForeground(false);
                stopSelf();
            }
        }
    }

    /**
     * Picks the first source whose dub flag matches the request, otherwise the first source of any
     * kind. It then asks HlsDownloader for that source's variants and returns the one matching the
     * requested quality, or the first variant when none matches.
     */
    private VideoSource resolveEpisodeQuality(EpisodeItem episode, String quality, boolean dub) throws Exception {
        List<VideoSource> sources = client.resolveVideoSources(episode);
        VideoSource typeSource = null;
        for (VideoSource source : sources) {
            if (client.isDubSource(source) == dub) {
                typeSource = source;
                break;
            }
        }
        if (typeSource == null && !sources.isEmpty()) typeSource = sources.get(0);
        List<VideoSource> variants = HlsDownloader.qualities(typeSource.url);
        VideoSource fallback = variants.get(0);
        for (VideoSource variant : variants) {
            if (sameQuality(variant.quality, quality)) return variant;
        }
        return fallback;
    }

    /**
     * Compares after lowercasing and removing every "p", so "720p" matches "720" and "1080P"
     * matches "1080p". A null on either side never matches.
     */
    private boolean sameQuality(String a, String b) {
        if (a == null || b == null) return false;
        return a.toLowerCase(Locale.US).replace("p", "").trim()
                .equals(b.toLowerCase(Locale.US).replace("p", "").trim()) || a.equalsIgnoreCase(b);
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Lanbelio download progress");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Posts or replaces the notification under the job's id. A null job, as from a cancel intent
     * whose id is not in the store, is skipped.
     */
    private void updateNotification(DownloadQueueStore.Job job, String status, int percent, boolean ended) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null && job != null) manager.notify(notificationId(job), buildNotification(job, status, percent, ended));
    }

    private Notification buildNotification(DownloadQueueStore.Job job, String status, int percent, boolean ended) {
        // Tapping any job's notification opens MainActivity; every job shares request code 0 here
        // because the intent is the same for each.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | pendingImmutable());
        // The notification id is the request code, so each job gets its own PendingIntent; with a
        // shared request code, FLAG_UPDATE_CURRENT would overwrite an earlier job's id extra.
        PendingIntent cancel = PendingIntent.getService(this, notificationId(job), cancelIntent(this, job.id), PendingIntent.FLAG_UPDATE_CURRENT | pendingImmutable());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download_fill)
                .setContentTitle(job.anime)
                .setContentText(status)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(!ended)
                .setAutoCancel(ended)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // While running, the notification cannot be swiped away and shows a progress bar clamped
        // to 0..100 plus a Cancel action. Once ended, it becomes dismissable and setProgress(0, 0)
        // removes the bar.
        if (!ended) {
            builder.setProgress(100, Math.max(0, Math.min(100, percent)), false)
                    .addAction(R.drawable.ic_clear, "Cancel", cancel);
        } else {
            builder.setProgress(0, 0, false);
        }
        return builder.build();
    }

    private int notificationId(DownloadQueueStore.Job job) {
        // Maps the job id into 4200..5199. hashCode % 1000 lies in -999..999 and Math.abs folds
        // it: a hash of -12345 gives -345, then 345, so the id is 4545.
        return 4200 + Math.abs(job.id.hashCode() % 1000);
    }

    /**
     * Both notification PendingIntents add this flag, so whoever fires them cannot fill in their
     * intents.
     */
    private int pendingImmutable() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
