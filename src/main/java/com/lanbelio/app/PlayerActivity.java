package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays one episode ("episode" extra) of a list ("episodes"), from "resume_position_ms" when
 * given: the primary site's stream (dub preferred), else the secondary site's first. Offers to
 * skip the intro and outro AniSkip knows, goes on to the next episode, and saves where the user
 * left off for Continue watching.
 */
public class PlayerActivity extends AppCompatActivity {
    private final PrimaryClient api = new PrimaryClient();
    /** One thread: AniSkipService is not thread-safe. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AniSkipService aniSkip = new AniSkipService();
    private final Runnable tick = this::updateSkip;
    private VideoView video;
    private TextView titleView;
    private TextView statusView;
    private TextView skip;
    private TextView next;
    private EpisodeItem episode;
    private List<EpisodeItem> episodes;
    private List<SkipInterval> intervals = new ArrayList<>();
    /** Changes with every episode played, so late results for an earlier one are dropped. */
    private int playToken;
    /** Where a prepare starts: the resume position, then where onPause last left the episode. */
    private long resumeMs;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.updateScreen("Player");
        episode = (EpisodeItem) getIntent().getSerializableExtra("episode");
        episodes = (List<EpisodeItem>) getIntent().getSerializableExtra("episodes");
        if (episode == null) {
            finish();
            return;
        }
        if (episodes == null) episodes = new ArrayList<>();
        buildUi();
        play(episode, getIntent().getLongExtra("resume_position_ms", 0));
    }

    @Override
    protected void onPause() {
        savePosition();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacks(tick);
        io.shutdownNow();
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16), 0);
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        back.setColorFilter(Color.WHITE);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        top.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        titleView = Ui.text(this, "", 16, Color.WHITE, Typeface.BOLD);
        titleView.setMaxLines(1);
        texts.addView(titleView);
        statusView = Ui.text(this, "", 12, Ui.MUTED, Typeface.NORMAL);
        texts.addView(statusView);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, 0, Ui.dp(this, 24), Ui.dp(this, 72));
        root.addView(actions, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        skip = Ui.pill(this, "Skip Intro", false);
        skip.setVisibility(View.GONE);
        actions.addView(skip);
        next = Ui.pill(this, "Next", true);
        next.setOnClickListener(v -> playNext());
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nextParams.leftMargin = Ui.dp(this, 12);
        actions.addView(next, nextParams);
        setContentView(root);
    }

    private void play(EpisodeItem item, long startMs) {
        episode = item;
        resumeMs = startMs;
        int token = ++playToken;
        intervals = new ArrayList<>();
        main.removeCallbacks(tick);
        skip.setVisibility(View.GONE);
        next.setVisibility(nextEpisode() != null ? View.VISIBLE : View.GONE);
        titleView.setText(item.postTitle == null ? item.name : item.postTitle + " • " + item.name);
        statusView.setText("Loading " + item.name + "...");
        io.execute(() -> {
            VideoSource source;
            try {
                source = api.resolveVideo(item);
            } catch (Exception primaryError) {
                List<VideoSource> others = api.trySecondarySources(item);
                source = others == null || others.isEmpty() ? null : others.get(0);
            }
            VideoSource found = source;
            main.post(() -> {
                if (token != playToken || isFinishing()) return;
                if (found == null) statusView.setText("No source found for " + item.name);
                else start(found, token);
            });
        });
    }

    private void start(VideoSource source, int token) {
        statusView.setText(source.title + " • " + source.language);
        video.setOnPreparedListener(player -> {
            if (resumeMs > 0) video.seekTo((int) resumeMs);
            video.start();
            long duration = player.getDuration();
            io.execute(() -> {
                try {
                    List<SkipInterval> found = aniSkip.skipTimes(episode.postTitle, (int) episode.number, duration);
                    main.post(() -> {
                        if (token == playToken) intervals = found;
                    });
                } catch (Exception ignored) {
                }
            });
            main.removeCallbacks(tick);
            main.post(tick);
        });
        video.setOnErrorListener((player, what, extra) -> {
            statusView.setText("Playback failed (" + what + ")");
            return true;
        });
        video.setVideoURI(Uri.parse(source.url));
    }

    /** Shows the skip pill while the position is inside an interval; checked twice a second. */
    private void updateSkip() {
        long position = video.getCurrentPosition();
        SkipInterval inside = null;
        for (SkipInterval interval : intervals) {
            if (position >= interval.startMs && position < interval.endMs) inside = interval;
        }
        if (inside == null) {
            skip.setVisibility(View.GONE);
        } else {
            SkipInterval target = inside;
            skip.setText(target.isEnding() ? "Skip Outro" : "Skip Intro");
            skip.setOnClickListener(v -> {
                video.seekTo((int) target.endMs);
                skip.setVisibility(View.GONE);
            });
            skip.setVisibility(View.VISIBLE);
        }
        main.postDelayed(tick, 500);
    }

    private EpisodeItem nextEpisode() {
        for (int i = 0; i < episodes.size() - 1; i++) {
            EpisodeItem item = episodes.get(i);
            if (item.url != null ? item.url.equals(episode.url) : item.name != null && item.name.equals(episode.name)) {
                return episodes.get(i + 1);
            }
        }
        return null;
    }

    private void playNext() {
        EpisodeItem following = nextEpisode();
        if (following == null) return;
        savePosition();
        video.stopPlayback();
        play(following, 0);
    }

    /** Saves where the current episode was left, once playback has moved past 0. */
    private void savePosition() {
        if (video == null) return;
        long position = video.getCurrentPosition();
        if (position <= 0) return;
        resumeMs = position;
        long duration = video.getDuration();
        AnimeItem entry = new AnimeItem(episode.postTitle, null, episode.thumbnail);
        entry.playbackId = episode.playbackId;
        entry.episode = episode.name;
        entry.episodeName = episode.name;
        entry.episodeUrl = episode.url;
        entry.continuePositionMs = position;
        entry.continueDurationMs = Math.max(0, duration);
        entry.continuePercent = duration > 0 ? (int) Math.min(100, position * 100 / duration) : 0;
        entry.continueUpdatedAt = System.currentTimeMillis();
        ContinueWatchingStore.save(this, entry);
    }
}
