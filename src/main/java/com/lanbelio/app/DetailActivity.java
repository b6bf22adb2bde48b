/*
 * Shows the detail page for one anime passed in the "anime" intent extra, building its entire view
 * tree in code rather than from layout resources. onCreate builds the views first and then starts
 * five background loads: details, episodes, "more like this", relations and seasons. Each load
 * posts its result back to the main thread through the shared handler, hides its skeleton
 * placeholder and calls selectTab, so the three-tab section recomputes which rows, skeletons and
 * empty labels are visible. The unfiltered episode list lives in loadedEpisodes and is shared by
 * the search filter, the Play and resume logic, and the download dialog. Downloading runs in
 * steps: a storage permission check, then a sheet for sub or dub, parallelism, episodes and
 * quality, then an optional folder picker whose choices wait in the pending fields, and finally a
 * service start with a dialog that polls progress.
 */
package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both adapter listeners so that taps on episode cards and on related-anime cards come
 * back to this activity, through onEpisodeClick and onAnimeClick.
 */
public class DetailActivity extends AppCompatActivity implements EpisodeAdapter.Listener, AnimeAdapter.Listener {
    /**
     * Client behind every network call on this page; it is called only from tasks running on the
     * io pool, never on the main thread.
     */
    private final PrimaryClient api = new PrimaryClient();
    /**
     * Two worker threads, so of the five loads started in onCreate at most two run at once and the
     * rest wait in the queue; quality lookups from the download sheet share this pool and can wait
     * behind them.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Handler on the main looper; every view change made after a background call is posted here,
     * because views may only be touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The anime being shown; it starts as the intent extra and is replaced by the fuller copy from
     * loadDetails, and every text helper below reads from it.
     */
    private AnimeItem input;
    private EpisodeAdapter episodeAdapter;
    private ProgressBar progress;
    /**
     * Mirrors whether input is in MyListStore and drives the bookmark icon tint through
     * updateBookmarkIcon.
     */
    private boolean bookmarked;
    private ImageView bookmarkIcon;
    private TextView overviewView;
    private TextView genreView;
    private TextView ratingView;
    private TextView yearView;
    private TextView ageView;
    private TextView qualityView;
    private LinearLayout metaView;
    /**
     * Placeholder shown in place of the rating/year/tag row until details arrive; buildUi keeps
     * only one of metaView and metaSkeleton visible.
     */
    private View metaSkeleton;
    private View detailTextSkeleton;
    /**
     * Full, unfiltered episode list from the last successful load; the adapter may show a filtered
     * subset, but resume lookup, the player extra and downloads all read this list.
     */
    private final List<EpisodeItem> loadedEpisodes = new ArrayList<>();
    private RecyclerView moreRow;
    private RecyclerView relationsRow;
    private RecyclerView seasonsRow;
    private AnimeAdapter moreAdapter;
    private AnimeAdapter relationsAdapter;
    private AnimeAdapter seasonsAdapter;
    private View relationsSkeleton;
    private View seasonsSkeleton;
    private View moreRowSkeleton;
    private TextView relationsEmpty;
    private TextView seasonsEmpty;
    private TextView moreTab;
    private TextView relationTab;
    private TextView seasonTab;
    private View tabIndicator;
    /**
     * Selected tab index: 0 is "More like this", 1 is "Relation" and 2 is "Season"; loaders pass
     * it back into selectTab so a late result does not switch the tab.
     */
    private int currentTab = 0;
    /**
     * Request codes that tell onRequestPermissionsResult and onActivityResult which request a
     * callback answers.
     */
    private static final int STORAGE_REQUEST = 5002;
    private static final int NOTIFICATION_REQUEST = 5003;
    private static final int DOWNLOAD_FOLDER_REQUEST = 7105;
    /**
     * Hero icon geometry in dp: 30 from the top, 24 from the side, inside a 48 by 48 touch box.
     */
    private static final int HERO_ICON_TOP_DP = 30;
    private static final int HERO_ICON_SIDE_DP = 24;
    private static final int HERO_ICON_TOUCH_DP = 48;
    /**
     * Download choices held across the folder picker; set in the sheet's Download handler and
     * consumed once in onActivityResult.
     */
    private List<EpisodeItem> pendingDownloadQueue;
    private VideoSource pendingDownloadQuality;
    /**
     * Starts at 16, the same default as the parallelism slider in showDownloadDialog.
     */
    private int pendingDownloadParallel = 16;
    private boolean pendingDownloadDub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.updateScreen("Detail");
        CrashLogger.updateAction("Viewing anime detail");
        // The item travels as a Serializable extra; without it there is nothing to show, so the
        // activity closes before buildUi, which reads input fields from its first line.
        input = (AnimeItem) getIntent().getSerializableExtra("anime");
        if (input == null) {
            finish();
            return;
        }
        // Views must exist before the loaders run: loadEpisodes sets the spinner visible at once,
        // and every posted callback writes into the views created here.
        buildUi();
        loadDetails();
        loadEpisodes();
        loadMoreLikeThis();
        loadRelations();
        loadSeasons();
        // Applies the initial tab state: the "more" skeleton is shown, and the relations and
        // seasons rows, skeletons and empty labels are hidden until their tab is chosen.
        selectTab(0);
    }

    @Override
    protected void onDestroy() {
        // Drops queued tasks and interrupts running ones so that network calls do not outlive the
        // screen.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the screen top to bottom: a root FrameLayout holds a ScrollView with the content
     * column plus a centered spinner drawn over it. Inside the column come the hero image with
     * back and cast icons, then a padded panel with the title line, the metadata row, Play and
     * Download, genre and description, the episode header with its search box, the episode row,
     * the tab strip with its indicator, and tabContent, which stacks all three tabs' rows.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.PRIMARY);
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        FrameLayout hero = new FrameLayout(this);
        content.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 320)));
        ImageView heroImage = new ImageView(this);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(heroImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Prefers the wide banner for the 320dp hero and falls back to the thumbnail when the
        // banner is null or empty.
        String heroUrl = input.banner != null && !input.banner.isEmpty() ? input.banner : input.thumbnail;
        Glide.with(this)
            .load(heroUrl)
            .placeholder(R.drawable.bg_card)
            .override(400, 600)
            .into(heroImage);
        View heroShade = new View(this);
        heroShade.setBackgroundResource(R.drawable.background_gradient_movie_detail);
        // A 200dp gradient pinned to the top of the hero; it is added before the icons so the
        // white back and cast icons draw above it.
        hero.addView(heroShade, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 200), Gravity.TOP));
        ImageView back = imageIcon(R.drawable.ic_back, Color.WHITE);
        back.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(Ui.dp(this, HERO_ICON_TOUCH_DP), Ui.dp(this, HERO_ICON_TOUCH_DP), Gravity.TOP | Gravity.LEFT);
        backParams.setMargins(Ui.dp(this, HERO_ICON_SIDE_DP), Ui.dp(this, HERO_ICON_TOP_DP), 0, 0);
        hero.addView(back, backParams);
        ImageView cast = imageIcon(R.drawable.ic_cast_button_static, Color.WHITE);
        cast.setOnClickListener(v -> openCastSettings());
        FrameLayout.LayoutParams castParams = new FrameLayout.LayoutParams(Ui.dp(this, HERO_ICON_TOUCH_DP), Ui.dp(this, HERO_ICON_TOUCH_DP), Gravity.TOP | Gravity.RIGHT);
        castParams.setMargins(0, Ui.dp(this, HERO_ICON_TOP_DP), Ui.dp(this, HERO_ICON_SIDE_DP), 0);
        hero.addView(cast, castParams);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 42));
        content.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout titleLine = new LinearLayout(this);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(titleLine, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        titleView = Ui.text(this, input.title, 24, Color.WHITE, Typeface.BOLD);
        titleView.setSingleLine(true);
        // A single-line title that scrolls: a repeat limit of -1 loops the marquee without end,
        // and setSelected(true) is needed because a marquee only runs on a selected or focused
        // view.
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setSelected(true);
        titleView.setIncludeFontPadding(false);
        titleLine.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        bookmarkIcon = imageIcon(R.drawable.ic_bookmark, Color.WHITE);
        // Reads the saved state before the first updateBookmarkIcon call, so the icon is tinted
        // correctly from the first frame.
        bookmarked = MyListStore.contains(this, input);
        updateBookmarkIcon();
        bookmarkIcon.setOnClickListener(v -> toggleBookmark());
        titleLine.addView(bookmarkIcon, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        ImageView share = imageIcon(R.drawable.ic_share, Color.WHITE);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        shareParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        share.setOnClickListener(v -> shareAnime());
        titleLine.addView(share, shareParams);

        boolean hasGenres = input.genres != null && !input.genres.trim().isEmpty();
        LinearLayout meta = new LinearLayout(this);
        metaView = meta;
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        metaParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(meta, metaParams);
        ImageView star = imageIcon(R.drawable.ic_star, Ui.ACCENT);
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
        meta.addView(star, starParams);
        // Each metadata view is kept in a field so loadDetails can rewrite its text after the
        // fuller item arrives.
        ratingView = Ui.text(this, ratingText(), 14, Ui.ACCENT, Typeface.NORMAL);
        meta.addView(ratingView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ImageView dot = imageIcon(R.drawable.ic_arrow_right, Ui.ACCENT);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(Ui.dp(this, 16), Ui.dp(this, 16));
        dotParams.setMargins(Ui.dp(this, 8), 0, Ui.dp(this, 12), 0);
        meta.addView(dot, dotParams);
        yearView = Ui.text(this, safeYear(), 14, Color.WHITE, Typeface.NORMAL);
        yearView.setMinWidth(Ui.dp(this, 80));
        meta.addView(yearView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ageView = tag(ageRatingText());
        meta.addView(ageView);
        // Shows the item's quality upper-cased, or "HD" when it is null or empty; loadDetails
        // repeats the same rule.
        qualityView = tag(input.quality != null && !input.quality.isEmpty() ? input.quality.toUpperCase() : "HD");
        meta.addView(qualityView);
        // The SUB and DUB tags are fixed labels and are not tied to the item's data.
        meta.addView(tag("SUB"));
        meta.addView(tag("DUB"));
        // Skeleton for the metadata row; it takes the same 20dp top margin as the real row so the
        // layout does not jump when they swap.
        metaSkeleton = SkeletonLoader.metaRow(this);
        LinearLayout.LayoutParams metaSkeletonParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        metaSkeletonParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(metaSkeleton, metaSkeletonParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48));
        actionsParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(actions, actionsParams);
        // The leading two spaces are deliberate: the span below replaces the first character with
        // the icon, and the second space leaves a gap before "Play".
        SpannableString playText = new SpannableString("  Play");
        Drawable playIcon = ContextCompat.getDrawable(this, R.drawable.ic_player_play_modern);
        playIcon.setBounds(0, 0, Ui.dp(this, 20), Ui.dp(this, 20));
        // The span covers index 0 only, and the 3dp offset nudges the icon down to line up with
        // the text baseline.
        playText.setSpan(new CenteredImageSpan(playIcon, Ui.dp(this, 3)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The pill supplies the filled button style; its plain text is then replaced by the
        // spanned text carrying the icon.
        TextView play = Ui.pill(this, "  Play", true);
        play.setText(playText);
        play.setTextSize(16);
        play.setMinHeight(0);
        play.setIncludeFontPadding(false);
        // Zero top and 4dp bottom padding keep the text and icon visually centered in the 48dp
        // button once font padding is removed.
        play.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 4));
        play.setOnClickListener(v -> playFirst());
        actions.addView(play, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        // Builds the outlined Download button in code: a transparent pill with a 2dp accent stroke
        // and a corner radius large enough to round the ends fully.
        GradientDrawable downloadBg = new GradientDrawable();
        downloadBg.setShape(GradientDrawable.RECTANGLE);
        downloadBg.setCornerRadius(Ui.dp(this, 100));
        downloadBg.setColor(Color.TRANSPARENT);
        downloadBg.setStroke(Ui.dp(this, 2), Ui.ACCENT);
        TextView download = Ui.text(this, "Download", 16, Ui.ACCENT, Typeface.BOLD);
        download.setGravity(Gravity.CENTER);
        download.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        download.setMinHeight(Ui.dp(this, 48));
        download.setBackground(downloadBg);
        SpannableString dlText = new SpannableString("  Download");
        Drawable dlIcon = ContextCompat.getDrawable(this, R.drawable.ic_download_fill);
        dlIcon.setBounds(0, 0, Ui.dp(this, 20), Ui.dp(this, 20));
        // Same icon-span trick as Play, with a 2dp offset for this icon.
        dlText.setSpan(new CenteredImageSpan(dlIcon, Ui.dp(this, 2)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        download.setText(dlText);
        // The 48dp minimum set earlier is cleared here, so the height comes only from the 48dp
        // layout params given to the actions row.
        download.setMinHeight(0);
        download.setIncludeFontPadding(false);
        download.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 4));
        download.setOnClickListener(v -> downloadFirst());
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        downloadParams.setMargins(Ui.dp(this, 8), 0, 0, 0);
        actions.addView(download, downloadParams);

        genreView = Ui.text(this, "Genre: " + safe(input.genres), 12, Color.WHITE, Typeface.NORMAL);
        genreView.setMaxLines(1);
        LinearLayout.LayoutParams genreParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        genreParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(genreView, genreParams);
        overviewView = Ui.text(this, safe(input.description), 12, Color.WHITE, Typeface.NORMAL);
        // The description is cut to three lines here; "... View More" opens showFullDetails with
        // the complete text.
        overviewView.setMaxLines(3);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        descParams.setMargins(0, Ui.dp(this, 8), 0, 0);
        panel.addView(overviewView, descParams);

        detailTextSkeleton = SkeletonLoader.textLines(this, 3);
        LinearLayout.LayoutParams detailSkelParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        detailSkelParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(detailTextSkeleton, detailSkelParams);

        // Without genres the real metadata, genre and description views stay hidden behind
        // skeletons until loadDetails reveals them; with genres the skeletons are hidden at once
        // and the passed-in data shows immediately.
        if (!hasGenres) {
            metaView.setVisibility(View.GONE);
            genreView.setVisibility(View.GONE);
            overviewView.setVisibility(View.GONE);
        } else {
            metaSkeleton.setVisibility(View.GONE);
            detailTextSkeleton.setVisibility(View.GONE);
        }
        TextView more = Ui.text(this, "... View More", 12, Ui.ACCENT, Typeface.NORMAL);
        // The "View More" link stays visible in both cases and reads input when tapped, so it
        // shows refreshed details once they have loaded.
        more.setOnClickListener(v -> showFullDetails());
        panel.addView(more, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout episodesHeader = new LinearLayout(this);
        episodesHeader.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams episodesHeaderParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        episodesHeaderParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(episodesHeader, episodesHeaderParams);
        TextView episodeTitle = Ui.text(this, "Episodes", 18, Color.WHITE, Typeface.BOLD);
        episodeTitle.setIncludeFontPadding(false);
        episodesHeader.addView(episodeTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // 180 by 46dp box whose text changes filter the episode row live.
        FrameLayout epSearch = searchEpisodeBox();
        episodesHeader.addView(epSearch, new LinearLayout.LayoutParams(Ui.dp(this, 180), Ui.dp(this, 46)));

        RecyclerView episodes = new RecyclerView(this);
        episodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        episodes.setClipToPadding(false);
        // The adapter reports card taps back to onEpisodeClick; it is filled later by
        // applyEpisodeFilter.
        episodeAdapter = new EpisodeAdapter(this, this);
        episodes.setAdapter(episodeAdapter);
        LinearLayout.LayoutParams episodeRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 113));
        episodeRowParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(episodes, episodeRowParams);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        tabsParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        panel.addView(tabs, tabsParams);
        moreTab = Ui.text(this, "More like this", 16, Ui.ACCENT, Typeface.BOLD);
        moreTab.setGravity(Gravity.CENTER);
        moreTab.setIncludeFontPadding(false);
        tabs.addView(moreTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        relationTab = Ui.text(this, "Relation", 16, Ui.MUTED, Typeface.BOLD);
        relationTab.setGravity(Gravity.CENTER);
        relationTab.setIncludeFontPadding(false);
        tabs.addView(relationTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        seasonTab = Ui.text(this, "Season", 16, Ui.MUTED, Typeface.BOLD);
        seasonTab.setGravity(Gravity.CENTER);
        seasonTab.setIncludeFontPadding(false);
        tabs.addView(seasonTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        FrameLayout indicatorHost = new FrameLayout(this);
        panel.addView(indicatorHost, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 4)));
        View line = new View(this);
        line.setBackgroundColor(Ui.SURFACE_2);
        indicatorHost.addView(line, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 2), Gravity.BOTTOM));
        tabIndicator = new View(this);
        tabIndicator.setBackgroundColor(Ui.ACCENT);
        // Each tab takes a third of the screen width; the indicator is 16dp narrower. For example,
        // on a 1080px screen at density 3 it is 360 - 48 = 312px wide; selectTab moves it by
        // changing its left margin.
        int indW = getResources().getDisplayMetrics().widthPixels / 3 - Ui.dp(this, 16);
        indicatorHost.addView(tabIndicator, new FrameLayout.LayoutParams(indW, Ui.dp(this, 4), Gravity.BOTTOM | Gravity.LEFT));

        // A single column that holds the rows, skeletons and empty labels of all three tabs;
        // selectTab hides everything that does not belong to the current tab.
        tabContent = new LinearLayout(this);
        tabContent.setOrientation(LinearLayout.VERTICAL);
        panel.addView(tabContent, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Each tab row is a 264dp horizontal list padded 16dp at the sides with clipping off, so
        // cards scroll under the padding; it starts hidden and its skeleton stands in until data
        // arrives.
        moreRow = new RecyclerView(this);
        moreRow.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        moreRow.setClipToPadding(false);
        moreRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), 0);
        moreAdapter = new AnimeAdapter(this, this, true);
        moreRow.setAdapter(moreAdapter);
        tabContent.addView(moreRow, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));
        moreRow.setVisibility(View.GONE);
        moreRowSkeleton = SkeletonLoader.row(this, 4);
        tabContent.addView(moreRowSkeleton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));

        relationsRow = new RecyclerView(this);
        relationsRow.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        relationsRow.setClipToPadding(false);
        relationsRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), 0);
        relationsAdapter = new AnimeAdapter(this, this, true);
        relationsRow.setAdapter(relationsAdapter);
        tabContent.addView(relationsRow, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));
        relationsRow.setVisibility(View.GONE);
        relationsSkeleton = SkeletonLoader.row(this, 4);
        tabContent.addView(relationsSkeleton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));
        // Shown instead of the row when the relations call fails or returns an empty list;
        // selectTab repeats this rule for tab changes.
        relationsEmpty = Ui.text(this, "No relations found", 14, Ui.MUTED, Typeface.NORMAL);
        relationsEmpty.setGravity(Gravity.CENTER);
        relationsEmpty.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 40));
        tabContent.addView(relationsEmpty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        relationsEmpty.setVisibility(View.GONE);

        seasonsRow = new RecyclerView(this);
        seasonsRow.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        seasonsRow.setClipToPadding(false);
        seasonsRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), 0);
        seasonsAdapter = new AnimeAdapter(this, this, true);
        seasonsRow.setAdapter(seasonsAdapter);
        tabContent.addView(seasonsRow, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));
        seasonsRow.setVisibility(View.GONE);
        seasonsSkeleton = SkeletonLoader.row(this, 4);
        // Same empty-state rule for seasons; this view is added to tabContent before the seasons
        // skeleton, unlike the relations views.
        seasonsEmpty = Ui.text(this, "No season information", 14, Ui.MUTED, Typeface.NORMAL);
        seasonsEmpty.setGravity(Gravity.CENTER);
        seasonsEmpty.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 40));
        tabContent.addView(seasonsEmpty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        seasonsEmpty.setVisibility(View.GONE);
        tabContent.addView(seasonsSkeleton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 264)));
        // Tab taps only update currentTab and visibility; the data for all three tabs is loaded up
        // front in onCreate.
        moreTab.setOnClickListener(v -> selectTab(0));
        relationTab.setOnClickListener(v -> selectTab(1));
        seasonTab.setOnClickListener(v -> selectTab(2));

        // Centered over the whole screen and shown while episodes load; it is hidden in both
        // branches of loadEpisodes.
        progress = new ProgressBar(this);
        root.addView(progress, new FrameLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56), Gravity.CENTER));
        setContentView(root);
    }

    private LinearLayout tabContent;

    private TextView titleView;

    /**
     * Fetches the full record for input on a worker thread and refreshes every metadata view with
     * it. Whether the call succeeds or fails, the skeletons are hidden and the real views are
     * shown, so the page never stays stuck on placeholders.
     */
    private void loadDetails() {
        io.execute(() -> {
            try {
                AnimeItem details = api.details(input);
                main.post(() -> {
                    // Later reads of input, such as sharing, bookmarking, downloads and "View
                    // More", now see the detailed copy.
                    input = details;
                    titleView.setText(input.title);
                    ratingView.setText(ratingText());
                    yearView.setText(safeYear());
                    ageView.setText(ageRatingText());
                    qualityView.setText(input.quality != null && !input.quality.isEmpty() ? input.quality.toUpperCase() : "HD");
                    genreView.setText("Genre: " + safe(input.genres));
                    overviewView.setText(safe(input.description));
                    // Membership is checked again with the refreshed item, and a bookmarked item
                    // is passed to add again, giving the store the detailed fields.
                    bookmarked = MyListStore.contains(this, input);
                    updateBookmarkIcon();
                    if (bookmarked) MyListStore.add(this, input);
                    // Null checks only guard the posted code; buildUi has already set these views
                    // by the time any callback runs.
                    if (metaSkeleton != null) metaSkeleton.setVisibility(View.GONE);
                    if (detailTextSkeleton != null) detailTextSkeleton.setVisibility(View.GONE);
                    if (metaView != null) metaView.setVisibility(View.VISIBLE);
                    genreView.setVisibility(View.VISIBLE);
                    overviewView.setVisibility(View.VISIBLE);
                });
            } catch (Exception ignored) {
                // On failure the views keep the text from the passed-in item, with missing fields
                // shown as "Unknown" or "N/A", rather than leaving the skeletons up.
                main.post(() -> {
                    if (metaSkeleton != null) metaSkeleton.setVisibility(View.GONE);
                    if (detailTextSkeleton != null) detailTextSkeleton.setVisibility(View.GONE);
                    if (metaView != null) metaView.setVisibility(View.VISIBLE);
                    genreView.setVisibility(View.VISIBLE);
                    overviewView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Loads the episode list with the spinner shown; on success it replaces loadedEpisodes and
     * shows the full list, and on failure it shows the error message in a toast.
     */
    private void loadEpisodes() {
        progress.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                List<EpisodeItem> episodes = api.episodes(input);
                main.post(() -> {
                    progress.setVisibility(View.GONE);
                    // Clear then addAll keeps the same list object, which showDownloadDialog and
                    // the filter read directly.
                    loadedEpisodes.clear();
                    loadedEpisodes.addAll(episodes);
                    // An empty query submits the whole list; any text already typed in the search
                    // box is not reapplied here.
                    applyEpisodeFilter("");
                });
            } catch (Exception e) {
                main.post(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(this, "Episodes failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Loads "more like this" items. Unlike relations and seasons this section has no empty label:
     * the row is simply revealed with whatever was submitted, or with nothing on failure.
     */
    private void loadMoreLikeThis() {
        io.execute(() -> {
            try {
                List<AnimeItem> items = api.related(input);
                main.post(() -> {
                    moreAdapter.submit(items);
                    if (moreRowSkeleton != null) moreRowSkeleton.setVisibility(View.GONE);
                    // Recomputes visibility for the tab that is currently selected, so a result
                    // that arrives while another tab is open stays hidden.
                    selectTab(currentTab);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (moreRowSkeleton != null) moreRowSkeleton.setVisibility(View.GONE);
                    selectTab(currentTab);
                });
            }
        });
    }

    /**
     * Loads relations; an empty or failed result leaves the adapter unchanged and marks
     * relationsEmpty visible, and the following selectTab then keeps it only if the Relation tab
     * is current.
     */
    private void loadRelations() {
        io.execute(() -> {
            try {
                List<AnimeItem> items = api.relations(input);
                main.post(() -> {
                    if (relationsSkeleton != null) relationsSkeleton.setVisibility(View.GONE);
                    // The adapter is filled only for a non-empty list, so its item count drives
                    // the hasRelations test in selectTab.
                    if (!items.isEmpty()) {
                        relationsAdapter.submit(items);
                        relationsEmpty.setVisibility(View.GONE);
                    } else {
                        relationsEmpty.setVisibility(View.VISIBLE);
                    }
                    selectTab(currentTab);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (relationsSkeleton != null) relationsSkeleton.setVisibility(View.GONE);
                    relationsEmpty.setVisibility(View.VISIBLE);
                    selectTab(currentTab);
                });
            }
        });
    }

    /**
     * Loads seasons with the same empty and failure handling as loadRelations.
     */
    private void loadSeasons() {
        io.execute(() -> {
            try {
                List<AnimeItem> items = api.seasons(input);
                main.post(() -> {
                    if (seasonsSkeleton != null) seasonsSkeleton.setVisibility(View.GONE);
                    if (!items.isEmpty()) {
                        seasonsAdapter.submit(items);
                        seasonsEmpty.setVisibility(View.GONE);
                    } else {
                        seasonsEmpty.setVisibility(View.VISIBLE);
                    }
                    selectTab(currentTab);
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (seasonsSkeleton != null) seasonsSkeleton.setVisibility(View.GONE);
                    seasonsEmpty.setVisibility(View.VISIBLE);
                    selectTab(currentTab);
                });
            }
        });
    }

    /**
     * Play first tries to resume saved progress for this anime, then falls back to the first
     * episode the adapter shows. It does nothing while the adapter is empty, which covers both an
     * unloaded list and a search that matches nothing.
     */
    private void playFirst() {
        if (episodeAdapter.getItemCount() == 0) return;
        AnimeItem state = ContinueWatchingStore.find(this, input);
        if (state != null) {
            // The saved record is looked up in the full loadedEpisodes list, not the filtered one,
            // so resume works while a search is active.
            EpisodeItem resume = findEpisodeByUrlOrName(state.episodeUrl, state.episode);
            if (resume != null) {
                openEpisode(resume, state.continuePositionMs);
                return;
            }
        }
        // itemAt(0) is the first visible episode after filtering; for example, with the search "5"
        // showing only episode 5 and no saved progress, Play opens episode 5, with resume applied
        // through onEpisodeClick.
        onEpisodeClick(episodeAdapter.itemAt(0));
    }

    /**
     * Returns the first episode whose url equals url; if none matches, it returns the first whose
     * name equals name, and otherwise null. A null or blank argument skips that pass.
     */
    private EpisodeItem findEpisodeByUrlOrName(String url, String name) {
        if (url != null && !url.trim().isEmpty()) {
            for (EpisodeItem episode : loadedEpisodes) {
                if (url.equals(episode.url)) return episode;
            }
        }
        if (name != null && !name.trim().isEmpty()) {
            for (EpisodeItem episode : loadedEpisodes) {
                if (name.equals(episode.name)) return episode;
            }
        }
        return null;
    }

    private void openEpisode(EpisodeItem episode, long resumePositionMs) {
        // The player receives the chosen episode and a copy of the full unfiltered list, whatever
        // search is active.
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("episode", episode);
        intent.putExtra("episodes", new ArrayList<>(loadedEpisodes));
        // A zero or negative position adds no extra, so the player starts from the beginning.
        if (resumePositionMs > 0) {
            intent.putExtra("resume_position_ms", resumePositionMs);
        }
        startActivity(intent);
    }

    /**
     * Entry point of the download flow; the empty check also guarantees that loadedEpisodes.get(0)
     * inside showDownloadDialog finds an element.
     */
    private void downloadFirst() {
        if (loadedEpisodes.isEmpty()) return;
        // When permission is missing, the request is made and the flow stops here;
        // onRequestPermissionsResult opens the dialog once the permission is granted.
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return;
        }
        showDownloadDialog();
    }

    /**
     * Flips the local flag first and then writes the matching add or remove to MyListStore, so the
     * icon and the store stay in step.
     */
    private void toggleBookmark() {
        bookmarked = !bookmarked;
        if (bookmarked) MyListStore.add(this, input);
        else MyListStore.remove(this, input);
        updateBookmarkIcon();
    }

    private void updateBookmarkIcon() {
        if (bookmarkIcon != null) bookmarkIcon.setColorFilter(bookmarked ? Ui.ACCENT : Color.WHITE);
    }

    /**
     * Shares only the title, as both subject and body, through the system chooser.
     */
    private void shareAnime() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, input.title);
        intent.putExtra(Intent.EXTRA_TEXT, input.title);
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Opens a dialog with the title, a "year • quality • genres" line and the full, uncut
     * description, built fresh from input on each tap.
     */
    private void showFullDetails() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 18));
        box.addView(Ui.text(this, input.title, 20, Color.WHITE, Typeface.BOLD), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView meta = Ui.text(this, safeYear() + "  •  " + safe(input.quality) + "  •  " + safe(input.genres), 13, Ui.MUTED, Typeface.BOLD);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        metaParams.setMargins(0, Ui.dp(this, 10), 0, Ui.dp(this, 14));
        box.addView(meta, metaParams);
        TextView body = Ui.text(this, safe(input.description), 15, Color.WHITE, Typeface.NORMAL);
        body.setLineSpacing(Ui.dp(this, 3), 1.0f);
        box.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(box)
            .create();
        // The window only exists once the dialog is shown, so its rounded background is set in the
        // show listener.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(Ui.rounded(Ui.SURFACE, Ui.dp(this, 16)));
            }
        });
        dialog.show();
    }

    /**
     * Filters loadedEpisodes by a case-insensitive substring of the name, or by an exact match on
     * the rounded episode number, and submits the result. A null or blank query shows every
     * episode.
     */
    private void applyEpisodeFilter(String query) {
        String cleaned = query == null ? "" : query.trim().toLowerCase();
        if (cleaned.isEmpty()) {
            episodeAdapter.submit(loadedEpisodes);
            return;
        }
        List<EpisodeItem> filtered = new ArrayList<>();
        for (EpisodeItem item : loadedEpisodes) {
            String name = item.name == null ? "" : item.name.toLowerCase();
            // For example, the query "12" matches episode number 12.0 and also any episode whose
            // name contains "12"; "1" does not match number 12, because numbers must be equal, not
            // just contain the digits.
            String number = String.valueOf(Math.round(item.number));
            if (name.contains(cleaned) || number.equals(cleaned)) {
                filtered.add(item);
            }
        }
        episodeAdapter.submit(filtered);
    }

    /**
     * Sets the tab label colors, then decides each tab's row, skeleton and empty label from three
     * facts: whether the tab is selected, whether its load has finished, and whether its adapter
     * has items. Finally it moves the indicator under the chosen tab.
     */
    private void selectTab(int index) {
        currentTab = index;
        moreTab.setTextColor(index == 0 ? Ui.ACCENT : Ui.MUTED);
        relationTab.setTextColor(index == 1 ? Ui.ACCENT : Ui.MUTED);
        seasonTab.setTextColor(index == 2 ? Ui.ACCENT : Ui.MUTED);
        // A section is ready once its loading skeleton has been hidden
        boolean moreReady = moreRowSkeleton == null || moreRowSkeleton.getVisibility() == View.GONE;
        boolean relationsReady = relationsSkeleton == null || relationsSkeleton.getVisibility() == View.GONE;
        boolean seasonsReady = seasonsSkeleton == null || seasonsSkeleton.getVisibility() == View.GONE;
        moreRow.setVisibility(index == 0 && moreReady ? View.VISIBLE : View.GONE);
        if (moreRowSkeleton != null) moreRowSkeleton.setVisibility(index == 0 && !moreReady ? View.VISIBLE : View.GONE);
        // Item counts are read from the adapters, so the relations and seasons rows appear only
        // after a non-empty submit.
        boolean hasRelations = relationsAdapter != null && relationsAdapter.getItemCount() > 0;
        relationsRow.setVisibility(index == 1 && relationsReady && hasRelations ? View.VISIBLE : View.GONE);
        if (relationsSkeleton != null) relationsSkeleton.setVisibility(index == 1 && !relationsReady ? View.VISIBLE : View.GONE);
        if (relationsEmpty != null) relationsEmpty.setVisibility(index == 1 && relationsReady && !hasRelations ? View.VISIBLE : View.GONE);
        boolean hasSeasons = seasonsAdapter != null && seasonsAdapter.getItemCount() > 0;
        seasonsRow.setVisibility(index == 2 && seasonsReady && hasSeasons ? View.VISIBLE : View.GONE);
        if (seasonsSkeleton != null) seasonsSkeleton.setVisibility(index == 2 && !seasonsReady ? View.VISIBLE : View.GONE);
        if (seasonsEmpty != null) seasonsEmpty.setVisibility(index == 2 && seasonsReady && !hasSeasons ? View.VISIBLE : View.GONE);
        // The indicator's left edge is index times a third of the screen width; for example, on a
        // 1080px screen, index 2 gives a left margin of 720px.
        int tabW = getResources().getDisplayMetrics().widthPixels / 3;
        int indW = tabW - Ui.dp(this, 16);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.leftMargin = index * tabW;
        lp.width = indW;
        tabIndicator.setLayoutParams(lp);
    }

    /**
     * Builds and shows the download sheet. It expects loadedEpisodes to be non-empty, as both
     * callers ensure. One-element arrays hold the sub/dub flag, the parallelism, the picker
     * adapter and the chosen quality, because the lambdas below can only capture final variables
     * but must change these values.
     */
    private void showDownloadDialog() {
        final boolean[] dub = {false};
        final int[] parallel = {16};
        final EpisodePickerAdapter[] pickerRef = new EpisodePickerAdapter[1];
        final VideoSource[] selectedQuality = new VideoSource[1];
        final List<EpisodeItem> selected = new ArrayList<>(loadedEpisodes);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 24), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 24));
        scroll.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View handle = new View(this);
        handle.setBackgroundColor(Ui.SURFACE_2);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 3));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(handle, handleParams);

        TextView title = Ui.text(this, "Download", 24, Color.WHITE, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.setMargins(0, Ui.dp(this, 28), 0, Ui.dp(this, 16));
        box.addView(title, titleParams);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        box.addView(tabs, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 38)));
        TextView subTab = Ui.text(this, "Sub", 18, Ui.ACCENT, Typeface.BOLD);
        subTab.setGravity(Gravity.CENTER);
        tabs.addView(subTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        TextView dubTab = Ui.text(this, "Dub", 18, Ui.MUTED, Typeface.BOLD);
        dubTab.setGravity(Gravity.CENTER);
        tabs.addView(dubTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        FrameLayout tabHost = new FrameLayout(this);
        box.addView(tabHost, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 3)));
        View line = new View(this);
        line.setBackgroundColor(Ui.SURFACE_2);
        tabHost.addView(line, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 1), Gravity.BOTTOM));
        View indicator = new View(this);
        indicator.setBackgroundColor(Ui.ACCENT);
        int half = getResources().getDisplayMetrics().widthPixels / 2;
        // The Sub/Dub indicator is half the screen width minus 24dp and stays on the left; tapping
        // Dub changes only the label colors, not this bar.
        tabHost.addView(indicator, new FrameLayout.LayoutParams(half - Ui.dp(this, 24), Ui.dp(this, 3), Gravity.BOTTOM | Gravity.LEFT));

        LinearLayout parallelRow = new LinearLayout(this);
        parallelRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams parallelParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        parallelParams.setMargins(0, Ui.dp(this, 20), 0, 0);
        box.addView(parallelRow, parallelParams);
        TextView parallelValue = Ui.pill(this, "x" + parallel[0], false);
        parallelValue.setTextSize(14);
        parallelValue.setMinHeight(Ui.dp(this, 46));
        parallelValue.setMinWidth(Ui.dp(this, 72));
        parallelRow.addView(parallelValue, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 46)));
        SeekBar parallelBar = new SeekBar(this);
        // The slider runs 0 to 31 and stands for 1 to 32 parallel transfers; the initial progress
        // of 15 shows x16.
        parallelBar.setMax(31);
        parallelBar.setProgress(parallel[0] - 1);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        seekParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        parallelRow.addView(parallelBar, seekParams);
        parallelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress + 1 maps the slider onto 1..32; for example, progress 7 gives x8, and
                // Math.max keeps the value at least 1.
                parallel[0] = Math.max(1, progress + 1);
                parallelValue.setText("x" + parallel[0]);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Filled with a loading text, an error text or the quality pills by loadDownloadQualities.
        LinearLayout qualityRow = new LinearLayout(this);
        qualityRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams qualityRowParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 50));
        qualityRowParams.setMargins(0, Ui.dp(this, 18), 0, 0);
        box.addView(qualityRow, qualityRowParams);
        TextView unselectAll = Ui.text(this, "Unselect all", 14, Ui.ACCENT, Typeface.BOLD);
        unselectAll.setGravity(Gravity.END);
        unselectAll.setPadding(0, Ui.dp(this, 10), 0, 0);
        box.addView(unselectAll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        RecyclerView picker = new RecyclerView(this);
        picker.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Runs on each selection change in the picker: it copies the adapter's selection into
        // selected, reloads qualities for the first selected episode (or the first loaded one when
        // nothing is selected), and relabels the toggle.
        EpisodePickerAdapter adapter = new EpisodePickerAdapter(this, loadedEpisodes, item -> {
            selected.clear();
            selected.addAll(pickerRef[0].selectedEpisodes());
            EpisodeItem first = selected.isEmpty() ? loadedEpisodes.get(0) : selected.get(0);
            loadDownloadQualities(first, dub[0], qualityRow, selectedQuality);
            // The label reads "Unselect all" only when every loaded episode is selected, and
            // "Select all" otherwise.
            unselectAll.setText(selected.size() == loadedEpisodes.size() ? "Unselect all" : "Select all");
        }, true);
        // The callback above refers to the adapter through pickerRef because it is created before
        // the adapter variable is assigned.
        pickerRef[0] = adapter;
        selected.clear();
        selected.addAll(adapter.selectedEpisodes());
        picker.setAdapter(adapter);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 113));
        pickerParams.setMargins(0, Ui.dp(this, 18), 0, 0);
        box.addView(picker, pickerParams);
        // The selection is full when its size equals the number of loaded episodes; in that case
        // everything is deselected, otherwise everything is selected, and qualities are reloaded
        // for the new first episode.
        unselectAll.setOnClickListener(v -> {
            boolean allSelected = selected.size() == loadedEpisodes.size();
            adapter.selectAll(!allSelected);
            selected.clear();
            selected.addAll(adapter.selectedEpisodes());
            unselectAll.setText(allSelected ? "Select all" : "Unselect all");
            // An empty selection falls back to the full list, so get(0) always has an element.
            List<EpisodeItem> qualityTarget = selected.isEmpty() ? loadedEpisodes : selected;
            loadDownloadQualities(qualityTarget.get(0), dub[0], qualityRow, selectedQuality);
        });

        View divider = new View(this);
        divider.setBackgroundColor(Ui.SURFACE_2);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 1));
        dividerParams.setMargins(0, Ui.dp(this, 18), 0, Ui.dp(this, 18));
        box.addView(divider, dividerParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
        TextView close = Ui.pill(this, "Close", false);
        TextView download = Ui.pill(this, "Download", true);
        actions.addView(close, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout.LayoutParams downloadActionParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        downloadActionParams.setMargins(Ui.dp(this, 12), 0, 0, 0);
        actions.addView(download, downloadActionParams);

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(scroll)
            .create();

        // Stretches the sheet to the full width, anchors it to the bottom and gives it a rounded
        // surface once its window exists.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(Ui.rounded(Ui.SURFACE, Ui.dp(this, 22)));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
            }
        });

        // Switching between Sub and Dub stores the flag and reloads qualities for the same first
        // episode with the new audio choice.
        subTab.setOnClickListener(v -> {
            dub[0] = false;
            subTab.setTextColor(Ui.ACCENT);
            dubTab.setTextColor(Ui.MUTED);
            EpisodeItem first = selected.isEmpty() ? loadedEpisodes.get(0) : selected.get(0);
            loadDownloadQualities(first, false, qualityRow, selectedQuality);
        });
        dubTab.setOnClickListener(v -> {
            dub[0] = true;
            subTab.setTextColor(Ui.MUTED);
            dubTab.setTextColor(Ui.ACCENT);
            EpisodeItem first = selected.isEmpty() ? loadedEpisodes.get(0) : selected.get(0);
            loadDownloadQualities(first, true, qualityRow, selectedQuality);
        });
        close.setOnClickListener(v -> dialog.dismiss());
        download.setOnClickListener(v -> {
            // Ignored while qualities are loading or have failed, since loadDownloadQualities
            // keeps the choice null until a list arrives.
            if (selectedQuality[0] == null) return;
            // An empty selection downloads every loaded episode; either way a copy is passed so
            // later picker changes cannot alter the queue.
            List<EpisodeItem> episodes = selected.isEmpty() ? new ArrayList<>(loadedEpisodes) : new ArrayList<>(selected);
            // With no download folder saved yet, the choices are stored, the dialog closes so no
            // second tap starts them again, and the folder picker opens. onActivityResult
            // resumes the download.
            if (StorageSettings.downloadDir(this) == null) {
                pendingDownloadQueue = new ArrayList<>(episodes);
                pendingDownloadQuality = selectedQuality[0];
                pendingDownloadParallel = parallel[0];
                pendingDownloadDub = dub[0];
                dialog.dismiss();
                openDownloadFolderPicker();
                return;
            }
            // The sheet closes before the service starts so that a second tap cannot queue the
            // same job twice.
            dialog.dismiss();
            startServiceDownload(episodes, selectedQuality[0], dub[0], parallel[0]);
        });

        dialog.show();
        // Qualities for the first episode with Sub audio are requested once the sheet is on
        // screen, matching the Sub tab's initial highlight.
        loadDownloadQualities(loadedEpisodes.get(0), false, qualityRow, selectedQuality);
    }

    /**
     * Asks the system document picker for a folder; the grant flags request lasting read and write
     * access to the tree and its children, and the answer comes back in onActivityResult.
     */
    private void openDownloadFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(intent, DOWNLOAD_FOLDER_REQUEST);
    }

    /**
     * Resolves the stream sources for one episode on a worker thread, picks the first source whose
     * sub/dub flag matches dub (or the first source of any kind), reads that HLS master's variants
     * and shows one pill per variant. The chosen variant is written into selectedQuality[0], which
     * the sheet's Download handler reads.
     */
    private void loadDownloadQualities(EpisodeItem episode, boolean dub, LinearLayout qualityRow, VideoSource[] selectedQuality) {
        // Clearing the choice and showing a loading label first keeps Download inert until a fresh
        // list arrives.
        selectedQuality[0] = null;
        qualityRow.removeAllViews();
        TextView loading = Ui.text(this, "Loading qualities...", 14, Ui.MUTED, Typeface.BOLD);
        qualityRow.addView(loading, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        io.execute(() -> {
            try {
                List<VideoSource> sources = api.resolveVideoSources(episode);
                VideoSource master = null;
                for (VideoSource source : sources) {
                    if (api.isDubSource(source) == dub) {
                        master = source;
                        break;
                    }
                }
                // When no source matches the requested audio, the first source is used instead;
                // only an empty source list reaches the exception below.
                if (master == null && !sources.isEmpty()) master = sources.get(0);
                if (master == null) throw new IOException("No audio source found");
                // Both the source lookup and the variant list are network calls, so they run
                // inside this io task before anything is posted.
                List<VideoSource> qualities = HlsDownloader.qualities(master.url);
                main.post(() -> {
                    qualityRow.removeAllViews();
                    // The first variant is preselected, so Download works without a tap; the pill
                    // for it is drawn highlighted through the identity check below.
                    selectedQuality[0] = qualities.get(0);
                    for (VideoSource source : qualities) {
                        TextView option = Ui.pill(this, source.quality, source == selectedQuality[0]);
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 86), Ui.dp(this, 40));
                        p.setMargins(0, 0, Ui.dp(this, 8), 0);
                        qualityRow.addView(option, p);
                        option.setOnClickListener(v -> {
                            selectedQuality[0] = source;
                            // Every pill is reset to the plain rounded background first, then only
                            // the tapped one gets the red background, so exactly one looks
                            // selected.
                            for (int i = 0; i < qualityRow.getChildCount(); i++) {
                                qualityRow.getChildAt(i).setBackground(Ui.rounded(Ui.SURFACE_2, Ui.dp(this, 100)));
                            }
                            option.setBackgroundResource(R.drawable.bg_button_red);
                        });
                    }
                });
            } catch (Exception e) {
                // Any failure replaces the row with an error text, and selectedQuality[0] stays
                // null, which blocks the Download button.
                main.post(() -> {
                    qualityRow.removeAllViews();
                    TextView error = Ui.text(this, "Quality failed: " + e.getMessage(), 13, Ui.ACCENT, Typeface.BOLD);
                    qualityRow.addView(error, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                });
            }
        });
    }

    /**
     * Registers a job with DownloadQueueStore, starts DownloadService with the episodes, quality
     * label, audio choice and parallelism, and opens a dialog that tracks the job.
     */
    private void startServiceDownload(List<EpisodeItem> episodes, VideoSource source, boolean dub, int parallel) {
        // On API 33 and later the notification permission is requested if missing, but the
        // download is started right away without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
        }
        // Only the quality label is passed on, both to the job and to the service, not the
        // VideoSource object itself.
        DownloadQueueStore.Job job = DownloadQueueStore.start(input.title, source.quality, episodes.size());
        Intent intent = DownloadService.startIntent(this, job, input.title, new ArrayList<>(episodes), source.quality, dub, parallel);
        // From API 26 on, a service started while the app is in the background must be started as
        // a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
        showDownloadProgressDialog(job);
    }

    /**
     * Shows a non-cancellable dialog with the job status, a progress bar and a percent label,
     * refreshed from the job object every 600ms until the dialog closes or the job reports
     * finished.
     */
    private void showDownloadProgressDialog(DownloadQueueStore.Job job) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 10));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView title = Ui.text(this, "Preparing download...", 19, Color.WHITE, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = Ui.text(this, "X", 18, Color.WHITE, Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, 0, 0, 0);
        header.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 42));
        progressParams.setMargins(0, Ui.dp(this, 18), 0, Ui.dp(this, 8));
        box.addView(progressBar, progressParams);
        TextView percent = Ui.text(this, "0%", 18, Ui.ACCENT, Typeface.BOLD);
        percent.setGravity(Gravity.CENTER);
        box.addView(percent, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(box)
            .setCancelable(false)
            .create();
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(Ui.rounded(Ui.SURFACE, Ui.dp(this, 16)));
        });
        dialog.show();
        // This button is added after show; it still appears because the view tree belongs to the
        // dialog already on screen.
        TextView hide = Ui.pill(this, "Hide Process", false);
        LinearLayout.LayoutParams hideParams = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 44));
        hideParams.setMargins(0, Ui.dp(this, 16), 0, 0);
        box.addView(hide, hideParams);
        close.setOnClickListener(v -> dialog.dismiss());
        hide.setOnClickListener(v -> dialog.dismiss());
        // Polls the job state while the dialog is visible
        Runnable update = new Runnable() {
            @Override public void run() {
                // A null status shows as "Queued"; the label after the percent is the current
                // episode, or the quality label when no episode is set yet.
                title.setText(job.status == null ? "Queued" : job.status);
                progressBar.setProgress(job.percent);
                String label = job.currentEpisode == null ? job.quality : job.currentEpisode;
                percent.setText(job.percent + "%  " + label);
                // The loop ends once the dialog is gone or the job is finished, and closes the
                // dialog itself when the job finishes while it is still open.
                if (!dialog.isShowing() || job.finished) {
                    if (job.finished && dialog.isShowing()) dialog.dismiss();
                    return;
                }
                // Schedules the next refresh in 600ms; nothing else refreshes the view.
                main.postDelayed(this, 600);
            }
        };
        // The first refresh runs on the next main-loop turn rather than waiting 600ms.
        main.post(update);
    }

    /**
     * On API 33 and later it checks READ_MEDIA_VIDEO; on API 29 to 32 it always returns true, so
     * no runtime permission is asked there; below API 29 it checks WRITE_EXTERNAL_STORAGE.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles only a successful folder pick that comes with a URI. It tries to keep the access
     * grant, saves the folder, and then starts the download that was held back, if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != DOWNLOAD_FOLDER_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Only the read and write bits may be passed to takePersistableUriPermission, so the other
        // returned flags are masked out.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // A failed attempt to keep the grant is ignored, and the folder is still saved below.
            getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception ignored) {
        }
        StorageSettings.saveDownloadDir(this, uri);
        // When no download is pending, for example after a second result, the pick is saved and
        // nothing starts.
        if (pendingDownloadQueue == null || pendingDownloadQuality == null) return;
        List<EpisodeItem> episodes = new ArrayList<>(pendingDownloadQueue);
        VideoSource quality = pendingDownloadQuality;
        int parallel = pendingDownloadParallel;
        boolean dub = pendingDownloadDub;
        // The pending queue and quality are cleared before starting so the same held download
        // cannot be started twice; parallel and dub are read only while a queue is present.
        pendingDownloadQueue = null;
        pendingDownloadQuality = null;
        startServiceDownload(episodes, quality, dub, parallel);
    }

    private int parseParallel(String value) {
        try {
            int n = Integer.parseInt(value.trim());
            return Math.max(1, Math.min(32, n));
        } catch (Exception e) {
            return 16;
        }
    }

    /**
     * On API 33 and later it asks for READ_MEDIA_VIDEO; on older versions it asks for both the
     * read and write external storage permissions under the same request code.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, STORAGE_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, STORAGE_REQUEST);
        }
    }

    /**
     * A notification answer needs no action because the download it belongs to has already
     * started. For storage, only the first result is checked (READ_EXTERNAL_STORAGE before API
     * 33), and the sheet opens only if episodes are still loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_REQUEST) return;
        if (requestCode == STORAGE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !loadedEpisodes.isEmpty()) {
            showDownloadDialog();
        }
    }

    /**
     * Opens the tapped episode, resuming from the saved position only when the saved record for
     * this anime refers to the same episode by url or by name; any other episode starts at zero.
     */
    @Override
    public void onEpisodeClick(EpisodeItem episode) {
        CrashLogger.updateAction("Play:" + (episode != null ? episode.name : "?"));
        AnimeItem saved = ContinueWatchingStore.find(this, input);
        boolean sameEpisode = false;
        long resume = 0;
        if (saved != null && episode != null) {
            // A url match or a name match is enough; for example, a saved record with a null url
            // but the name "Episode 3" resumes when "Episode 3" is tapped.
            sameEpisode = (saved.episodeUrl != null && saved.episodeUrl.equals(episode.url))
                || (saved.episode != null && saved.episode.equals(episode.name));
            resume = sameEpisode ? saved.continuePositionMs : 0;
        }
        openEpisode(episode, resume);
    }

    /**
     * Opens a new detail screen for the tapped related item, stacked on top of this one.
     */
    @Override
    public void onAnimeClick(AnimeItem item) {
        startActivity(new Intent(this, DetailActivity.class).putExtra("anime", item));
    }

    private TextView icon(String label) {
        TextView text = Ui.text(this, label, 36, Color.WHITE, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundResource(R.drawable.bg_icon);
        return text;
    }

    /**
     * Builds a tinted image with 8dp padding on every side, so a 42 or 48dp box shows a smaller
     * centered glyph while keeping the larger touch area.
     */
    private ImageView imageIcon(int resId, int tint) {
        ImageView image = new ImageView(this);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        image.setColorFilter(tint);
        return image;
    }

    /**
     * The layout params are set on the view itself, so meta.addView(tag) with no params still gets
     * the 8dp left margin.
     */
    private TextView tag(String label) {
        TextView tag = Ui.text(this, label, 12, Ui.ACCENT, Typeface.BOLD);
        tag.setGravity(Gravity.CENTER);
        tag.setIncludeFontPadding(false);
        tag.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        tag.setBackgroundResource(R.drawable.bg_tag_outline);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(Ui.dp(this, 8), 0, 0, 0);
        tag.setLayoutParams(params);
        return tag;
    }

    /**
     * Builds the episode search field: a search icon on the left and a borderless EditText beside
     * it. The local EditText named input hides the activity's input field inside this method.
     */
    private FrameLayout searchEpisodeBox() {
        FrameLayout box = new FrameLayout(this);
        box.setBackgroundResource(R.drawable.bg_search);
        ImageView icon = imageIcon(R.drawable.ic_search, Color.WHITE);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32), Gravity.CENTER_VERTICAL | Gravity.LEFT);
        iconParams.setMargins(Ui.dp(this, 8), 0, 0, 0);
        box.addView(icon, iconParams);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Search episode");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(16);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters on every text change, so each keystroke rebuilds the adapter list from
            // loadedEpisodes.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyEpisodeFilter(s == null ? "" : s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The 48dp left margin clears the 32dp icon placed 8dp from the edge.
        inputParams.setMargins(Ui.dp(this, 48), 0, Ui.dp(this, 16), 0);
        box.addView(input, inputParams);
        return box;
    }

    /**
     * Falls back to "N/A" when the rating is null or empty.
     */
    private String ratingText() {
        return input.rating == null || input.rating.isEmpty() ? "N/A" : input.rating;
    }

    /**
     * Returns the trimmed year string unchanged if it contains a four-digit number starting with
     * 19 or 20, and "Unknown" otherwise.
     */
    private String safeYear() {
        if (input.year == null || input.year.isEmpty()) return "Unknown";
        String y = input.year.trim();
        // For example, "Fall 2019" is returned as "Fall 2019", while "TBA" or "1890" give
        // "Unknown".
        if (y.matches(".*(19|20)\\d{2}.*")) return y;
        return "Unknown";
    }

    private String ageRatingText() {
        // Checks run in order from the most specific to the least. "PG-13" must be tested before
        // "PG", "PG" before "G", and "R+" before "R". Anything that matches none of them is shown
        // as "R".
        String status = input.status == null ? "" : input.status.toUpperCase();
        // Worked examples after upper-casing: "PG-13 - Teens 13 or older" gives PG-13, "R+ - Mild
        // Nudity" gives R+, "R - 17+" gives R, "PG - Children" gives PG, "G - All Ages" gives G,
        // and an empty status gives R.
        if (status.contains("PG-13")) return "PG-13";
        if (status.contains("R+")) return "R+";
        if (status.contains("R -") || status.equals("R") || status.contains("17")) return "R";
        if (status.contains("PG")) return "PG";
        if (status.contains("G -") || status.equals("G")) return "G";
        return "R";
    }

    /**
     * Opens the system cast settings; any exception, such as no activity handling the action, is
     * swallowed, so the tap then does nothing.
     */
    private void openCastSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps a null or empty value to "Unknown" for display.
     */
    private String safe(String value) {
        return value == null || value.isEmpty() ? "Unknown" : value;
    }

    /**
     * An image span that centers its drawable vertically within the line box instead of sitting on
     * the baseline, then shifts it down by offsetY pixels.
     */
    private static class CenteredImageSpan extends ImageSpan {
        private final int offsetY;

        public CenteredImageSpan(Drawable d, int offsetY) {
            super(d);
            this.offsetY = offsetY;
        }

        public CenteredImageSpan(Drawable d) {
            this(d, 0);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            // Centers the drawable's height, which is bounds.bottom because the bounds start at 0,
            // in the gap from top to bottom; for example, top 0, bottom 70 and height 60 give 5,
            // and a 9px offset then draws it at 14.
            int transY = (bottom - top - b.getBounds().bottom) / 2 + top;
            // Saving and restoring the canvas keeps the translation from moving whatever is drawn
            // after the span.
            canvas.save();
            canvas.translate(x, transY + offsetY);
            b.draw(canvas);
            canvas.restore();
        }
    }
}
