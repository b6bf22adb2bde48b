package com.lanbelio.app;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory register of download jobs, shared by the screen that starts a download, its progress
 * dialog and DownloadService. cancel, fail and finish each end a job.
 */
public final class DownloadQueueStore {
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    private DownloadQueueStore() {
    }

    public static final class Job {
        public final String id;
        public final String anime;
        public final String quality;
        public final int total;
        public volatile String status = "Queued";
        public volatile int percent;
        public volatile int episodeIndex;
        public volatile String currentEpisode;
        public volatile boolean finished;
        public volatile boolean cancelled;

        Job(String id, String anime, String quality, int total) {
            this.id = id;
            this.anime = anime;
            this.quality = quality;
            this.total = total;
        }
    }

    public static Job start(String anime, String quality, int total) {
        Job job = new Job(UUID.randomUUID().toString(), anime, quality, total);
        JOBS.put(job.id, job);
        return job;
    }

    public static Job find(String id) {
        return id == null ? null : JOBS.get(id);
    }

    public static void update(Job job, int index, String episodeName, int percent, String status) {
        if (job == null) return;
        synchronized (job) {
            job.episodeIndex = index;
            job.currentEpisode = episodeName;
            job.percent = percent;
            job.status = status;
        }
    }

    public static void cancel(Job job) {
        if (job == null) return;
        job.cancelled = true;
        end(job, "Cancelled", job.percent);
    }

    public static void fail(Job job, String message) {
        if (job == null) return;
        end(job, message, job.percent);
    }

    public static void finish(Job job) {
        if (job == null) return;
        end(job, "Completed", 100);
    }

    private static void end(Job job, String status, int percent) {
        synchronized (job) {
            job.status = status;
            job.percent = percent;
            job.finished = true;
        }
    }
}
