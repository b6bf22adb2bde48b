/*
 * Stand-in for the device's media stack that Robolectric lacks: the media player learns a stream's
 * duration from its HLS playlist (the sum of its #EXTINF lengths), and a VideoView gets the video
 * surface it waits for before it opens its stream.
 */
package com.lanbelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public final class MediaStandIn {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private MediaStandIn() {
    }

    /**
     * Robolectric's own VideoView shadow only records the URI and never opens a media player; this
     * one (named in robolectric.properties) lets VideoView run its real code on a fake surface.
     */
    @Implements(VideoView.class)
    public static class PlayingVideoView extends ShadowSurfaceView {
    }

    /** Every stream the media player opens gets its playlist's duration; it prepares at once. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    /** Tells every SurfaceView under root that its surface was created (or destroyed), as a device's window would. */
    public static void showSurfaces(View root, boolean created) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) callback.surfaceCreated(holder);
                else callback.surfaceDestroyed(holder);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) showSurfaces(group.getChildAt(i), created);
        }
    }

    /** A master playlist's first variant, or the media playlist itself, summed. */
    private static int durationMs(String url) {
        try {
            String playlist = get(url);
            String variant = null;
            double seconds = 0;
            boolean nextIsVariant = false;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) nextIsVariant = true;
                else if (nextIsVariant && !line.isEmpty() && !line.startsWith("#") && variant == null) variant = line;
                else if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
            if (variant != null) return durationMs(HttpUrl.get(url).resolve(variant).toString());
            return (int) Math.round(seconds * 1000);
        } catch (Exception e) {
            // A playlist that cannot be fetched or read throws here, where a device's media player
            // reports the error through its listener.
            throw new IllegalStateException("No media info for " + url, e);
        }
    }

    private static String get(String url) throws Exception {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + " for " + url);
            return response.body().string();
        }
    }
}
