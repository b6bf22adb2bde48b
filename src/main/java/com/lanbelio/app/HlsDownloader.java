package com.lanbelio.app;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads HLS playlists and saves an episode's segments, in playlist order, as one .ts document in
 * the download folder the user chose. All calls block; run them off the main thread.
 */
public final class HlsDownloader {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=\\d+x(\\d+)");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public interface Listener {
        void onProgress(int percent, int done, int total);
    }

    private HlsDownloader() {
    }

    /**
     * One source per variant of a master playlist, named by height ("720p"), highest first. A
     * playlist with no variants is its own source.
     */
    public static List<VideoSource> qualities(String masterUrl) throws Exception {
        List<String> lines = lines(get(masterUrl));
        List<VideoSource> variants = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            String uri = nextUri(lines, i + 1);
            if (uri == null) continue;
            Matcher height = RESOLUTION.matcher(line);
            String quality = height.find() ? height.group(1) + "p" : "Auto";
            variants.add(new VideoSource(quality, resolve(masterUrl, uri), null, quality));
        }
        variants.sort(Comparator.comparingInt(v -> -Integer.parseInt("0" + v.quality.replaceAll("\\D", ""))));
        if (variants.isEmpty()) variants.add(new VideoSource("Auto", masterUrl, null, "Auto"));
        return variants;
    }

    /**
     * Downloads the media playlist at url (a master playlist: its first variant) with parallel
     * threads and writes fileName + ".ts" into the download folder. Returns early, writing nothing,
     * once cancelled turns true.
     */
    public static void download(Context context, String url, String fileName, int parallel,
                                Listener listener, BooleanSupplier cancelled) throws Exception {
        Uri tree = StorageSettings.downloadDir(context);
        if (tree == null) throw new IOException("No download folder selected");
        String playlistUrl = url;
        List<String> lines = lines(get(playlistUrl));
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                String variant = nextUri(lines, i + 1);
                if (variant == null) break;
                playlistUrl = resolve(playlistUrl, variant);
                lines = lines(get(playlistUrl));
                break;
            }
        }
        List<String> segments = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("#")) segments.add(resolve(playlistUrl, line));
        }
        if (segments.isEmpty()) throw new IOException("No segments in playlist");

        File dir = new File(context.getCacheDir(), "hls-" + System.nanoTime());
        if (!dir.mkdirs()) throw new IOException("Cannot create " + dir);
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, parallel));
        // Set once download returns; a segment finishing after that reports no progress.
        boolean[] over = {false};
        try {
            int total = segments.size();
            AtomicInteger done = new AtomicInteger();
            List<Future<?>> parts = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                String segment = segments.get(i);
                File part = new File(dir, i + ".ts");
                parts.add(pool.submit(() -> {
                    if (cancelled.getAsBoolean()) return null;
                    fetch(segment, part);
                    int count = done.incrementAndGet();
                    synchronized (over) {
                        if (!over[0]) listener.onProgress(count * 100 / total, count, total);
                    }
                    return null;
                }));
            }
            // Waits for the segments in order, checking for a cancel at least every 200 ms.
            for (Future<?> part : parts) {
                while (true) {
                    if (cancelled.getAsBoolean()) return;
                    try {
                        part.get(200, TimeUnit.MILLISECONDS);
                        break;
                    } catch (TimeoutException ignored) {
                    } catch (ExecutionException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            if (cancelled.getAsBoolean()) return;
            write(context.getContentResolver(), tree, fileName + ".ts", dir, total);
        } finally {
            synchronized (over) {
                over[0] = true;
            }
            pool.shutdownNow();
            File[] files = dir.listFiles();
            if (files != null) for (File file : files) file.delete();
            dir.delete();
        }
    }

    private static void write(ContentResolver resolver, Uri tree, String name, File dir, int total) throws Exception {
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Uri document = DocumentsContract.createDocument(resolver, parent, "video/mp2t", name);
        if (document == null) throw new IOException("Cannot create " + name);
        try (OutputStream out = resolver.openOutputStream(document)) {
            if (out == null) throw new IOException("Cannot write " + name);
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < total; i++) {
                try (InputStream in = new FileInputStream(new File(dir, i + ".ts"))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
        }
    }

    private static void fetch(String url, File file) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("Segment HTTP " + response.code());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
        }
    }

    private static String get(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("Playlist HTTP " + response.code());
            return response.body().string();
        }
    }

    private static List<String> lines(String playlist) {
        List<String> out = new ArrayList<>();
        for (String line : playlist.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) out.add(line.trim());
        }
        return out;
    }

    private static String nextUri(List<String> lines, int from) {
        for (int i = from; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("#")) return lines.get(i);
        }
        return null;
    }

    private static String resolve(String base, String uri) {
        HttpUrl parsed = HttpUrl.parse(base);
        HttpUrl resolved = parsed == null ? null : parsed.resolve(uri);
        return resolved == null ? uri : resolved.toString();
    }
}
