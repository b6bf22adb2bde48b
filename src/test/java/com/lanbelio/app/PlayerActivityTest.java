/*
 * Opens PlayerActivity the way the app does: by tapping Detail's Play, an episode card, or Home's
 * Continue Watching card, then building the player from the intent that tap started. MediaStandIn
 * is installed before each test, and showSurfaces makes the VideoView's surface appear or go so
 * VideoView can prepare. The helper playing() waits until the status line names the source, the
 * MediaPlayer inside VideoView holds the expected stream URL, and the view reports playing. idle
 * moves the main looper's clock, and the tests read playback positions after it.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbelio.stubs.MediaStandIn;
import com.lanbelio.stubs.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays as a user would, from Detail's Play or an episode card; VideoView must open its stream. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * DUB is the status line for the default source. HLS is the stream prefix that gets
     * "<id>-<episode>/dub/master.m3u8", for example "141220-11" for episode 11.
     */
    private static final String DUB = "Server S2 • English (Dub)", HLS = "https://hls.anidb.app/stream/";

    @Before
    public void setUp() {
        StubServer.start();
        // Installed before every test, so each test's VideoView has media it can open.
        MediaStandIn.install();
    }

    @After
    public void tearDown() {
        // Clears any host failures the test set with StubServer.fail.
        StubServer.reset();
    }

    @Test
    public void playPicksThePrimaryDubElseTheSecondaryElseSaysNoSource() throws Exception {
        playing(play(detail("Lantern Keepers"), "  Play").get(), DUB, HLS + "141220-1/dub/master.m3u8");
        // This title has no dub, so the secondary source's sub stream is used instead.
        playing(play(detail("Glass Harbor Nocturne"), "  Play").get(), "secondary • HD-1 (Sub) • Sub",
                "https://anineko.to/stream/glass-harbor-nocturne/1/sub/master.m3u8");
        // A title with neither source shows "No source found" and leaves the video stopped.
        PlayerActivity none = play(detail("Velvet Static"), "  Play").get();
        Screens.waitUntil("no source", () -> shows(none, "No source found for Episode 1"));
        assertFalse(video(none).isPlaying());
    }

    @Test
    public void skipPillOffersToSkipTheOpeningAndTheEnding() throws Exception {
        PlayerActivity player = play(detail("Lantern Keepers"), "  Play").get();
        playing(player, DUB, HLS + "141220-1/dub/master.m3u8");
        VideoView video = video(player);
        // 100 seconds in falls inside the opening, where the pill offers Skip Intro.
        video.seekTo(100_000);
        Screens.waitUntil("Skip Intro", () -> shows(player, "Skip Intro"));
        click(player, "Skip Intro");
        idle(1);
        // The skip lands at 180 seconds. After one idle second the position is expected in 180000
        // to 182000 ms.
        assertTrue("at " + video.getCurrentPosition(), video.getCurrentPosition() >= 180_000 && video.getCurrentPosition() < 182_000);
        assertFalse(shows(player, "Skip Intro"));
        // 1,310,000 ms falls inside the ending, where the pill changes to Skip Outro.
        video.seekTo(1_310_000);
        Screens.waitUntil("Skip Outro", () -> shows(player, "Skip Outro"));
        // Seeking back to 600 seconds, outside both windows, hides the pill after a second.
        video.seekTo(600_000);
        idle(1);
        assertFalse(shows(player, "Skip Outro"));
    }

    @Test
    public void nextPlaysTheFollowingEpisodeAndHidesOnTheLast() throws Exception {
        // Searching "11" narrows Detail to that one episode card, which is then tapped.
        PlayerActivity player = play(search(detail("Lantern Keepers"), "11"), "Episode 11").get();
        playing(player, DUB, HLS + "141220-11/dub/master.m3u8");
        click(player, "Next");
        playing(player, DUB, HLS + "141220-12/dub/master.m3u8");
        assertTrue(shows(player, "Lantern Keepers • Episode 12"));
        // Episode 12 is the last one, so Next is no longer shown.
        assertFalse(shows(player, "Next"));
    }

    @Test
    public void leavingSavesThePlaceThatDetailAndHomeResume() throws Exception {
        DetailActivity detail = search(detail("Lantern Keepers"), "3");
        ActivityController<PlayerActivity> player = play(detail, "Episode 3");
        playing(player.get(), DUB, HLS + "141220-3/dub/master.m3u8");
        // Sixty seconds of looper time play before the activity is paused.
        idle(60);
        // To the background and back: the surface goes, and VideoView prepares again.
        MediaStandIn.showSurfaces(root(player.pause().get()), false);
        // Restarting with the surface shown again makes VideoView prepare the same stream a second
        // time.
        MediaStandIn.showSurfaces(root(player.stop().restart().resume().get()), true);
        playing(player.get(), DUB, HLS + "141220-3/dub/master.m3u8");
        // Destroying the player is what leaves exactly one saved entry behind.
        player.pause().stop().destroy();
        List<AnimeItem> saved = ContinueWatchingStore.all(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.size());
        long at = saved.get(0).continuePositionMs;
        // The saved place is the 60 idle seconds plus at most 2 seconds of slack.
        assertTrue("saved " + at, at >= 60_000 && at < 62_000);
        // 4 is the watched share of the episode as a whole percentage.
        assertEquals(List.of("Episode 3", 4), List.of(saved.get(0).episode, saved.get(0).continuePercent));

        click(detail, "  Play");
        Intent fromDetail = shadowOf(detail).getNextStartedActivity();
        assertEquals("Episode 3", ((EpisodeItem) fromDetail.getSerializableExtra("episode")).name);
        // Detail's Play resumes the saved episode and passes the position in "resume_position_ms".
        assertEquals(at, fromDetail.getLongExtra("resume_position_ms", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = Screens.text(main.page, "Continue Watching");
        // The header's grandparent holds the Continue Watching RecyclerView as child 1.
        RecyclerView row = (RecyclerView) ((ViewGroup) header.getParent().getParent()).getChildAt(1);
        Screens.waitUntil("the continue card", () -> row.getChildCount() == 1);
        ViewGroup card = (ViewGroup) row.getChildAt(0);
        assertEquals(List.of("Episode 3", "i", "x"), Screens.texts(card));
        // The last child is the progress bar, scaled to 4/100, which gives 0.04.
        assertEquals(0.04f, card.getChildAt(card.getChildCount() - 1).getScaleX(), 0.001f);

        click(main, "Episode 3");
        Intent fromHome = shadowOf(main).getNextStartedActivity();
        assertEquals(at, fromHome.getLongExtra("resume_position_ms", 0));
        PlayerActivity again = player(fromHome).get();
        playing(again, DUB, HLS + "141220-3/dub/master.m3u8");
        // The resumed player must start at or after the saved position.
        assertTrue("resumed at " + video(again).getCurrentPosition(), video(again).getCurrentPosition() >= at);

        click(main, "i");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), info.getComponent().getClassName());
        // "i" opens Detail for the title. 141220 is the title's id, not the episode's.
        assertEquals("141220", ((AnimeItem) info.getSerializableExtra("anime")).playbackId);
        click(main, "x");
        assertEquals(0, row.getAdapter().getItemCount());
        // Removing the only card hides the whole row, not just its list.
        assertEquals(View.GONE, ((View) row.getParent()).getVisibility());
        assertTrue(ContinueWatchingStore.all(main).isEmpty());
    }

    /** Detail screen of a title, once its episodes are listed. */
    private static DetailActivity detail(String title) throws Exception {
        // The card comes from a search, as PrimaryClientTest.card builds it. The test waits until
        // at least one episode card is shown.
        AnimeItem card = PrimaryClientTest.card(new PrimaryClient(), title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("anime", card);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Screens.waitUntil(title + " episodes", () -> episodes(detail).getChildCount() > 0);
        return detail;
    }

    /** Types into Detail's episode search until the list shows that one episode. */
    private static DetailActivity search(DetailActivity detail, String number) {
        // The first EditText on the Detail screen is the episode search.
        Screens.views(root(detail), EditText.class).get(0).setText(number);
        // The wait ends only when the list shows that single episode and nothing else.
        Screens.waitUntil("episode " + number, () -> Screens.texts(episodes(detail)).equals(List.of("Episode " + number)));
        return detail;
    }

    private static RecyclerView episodes(DetailActivity detail) {
        return Screens.views(root(detail), RecyclerView.class).get(0);
    }

    /** Taps a text on a screen and opens the player it starts. */
    private static ActivityController<PlayerActivity> play(Activity screen, String text) {
        click(screen, text);
        // The player is built from the intent the tap started, not from one made here.
        return player(shadowOf(screen).getNextStartedActivity());
    }

    private static ActivityController<PlayerActivity> player(Intent intent) {
        // Fails early if the tap started some other screen.
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Without a shown surface, VideoView has nothing to prepare on and does not start.
        MediaStandIn.showSurfaces(root(player.get()), true);
        return player;
    }

    /** Waits until the status line names the source and the video view plays its stream. */
    private static void playing(PlayerActivity player, String status, String url) {
        // All three conditions must hold together, so a stale status or an old stream keeps the
        // wait going.
        Screens.waitUntil(status + " playing " + url,
                () -> shows(player, status) && url.equals(stream(player)) && video(player).isPlaying());
    }

    /** Taps the shown text, or the nearest clickable view around it, as a finger would. */
    private static void click(Activity screen, String text) {
        View view = Screens.text(root(screen), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static boolean shows(Activity screen, String text) {
        return Screens.text(root(screen), text) != null;
    }

    private static View root(Activity activity) {
        // The decor view holds the whole window, so text outside the content view is found too.
        return activity.getWindow().getDecorView();
    }

    private static VideoView video(PlayerActivity player) {
        return Screens.views(root(player), VideoView.class).get(0);
    }

    /** The URL the video view's media player was given, or null before it has one. */
    private static String stream(PlayerActivity player) {
        MediaPlayer media = ReflectionHelpers.getField(video(player), "mMediaPlayer");
        // Reads the data source that Robolectric's shadow recorded for the MediaPlayer, by
        // reflection.
        return media == null ? null : ReflectionHelpers.getField(shadowOf(media).getDataSource(), "dataSource");
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock ahead so timed work and playback position advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
