/*
 * Drives MainActivity under Robolectric the way a user reaches its screens: the Home rows, a
 * See-all grid, Search, the filter sheet, the Profile folder picker and My List, plus one
 * UpcomingSeasonAdapter recycling case. StubServer is started before each test and reset after it,
 * so hosts a test breaks with StubServer.fail stay broken only inside that test. Loads finish on
 * other threads, so the helpers find views by their shown text through Screens and poll with
 * Screens.waitUntil instead of asserting at once. Results are read from activity.page, which sits
 * in a ScrollView inside a SwipeRefreshLayout.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanbelio.stubs.StubServer;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's screens as a user reaches them, on the stand-in catalogue. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every Home row header expected while loading. The first test only checks that each is
     * contained, so their order is not tested.
     */
    private static final String[] ROWS = {"Upcoming Season", "Trending", "Latest", "Popular", "This Season", "Fan Favorites",
            "Long Running", "Movies", "Top TV", "Top ONA", "Top OVA", "Specials", "Music", "Upcoming", "Airing Today"};

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Undoes any StubServer.fail calls from the test, so they do not reach the next test.
        StubServer.reset();
    }

    /** Taps a bottom bar item by its word. */
    static void tab(MainActivity activity, String word) {
        ((View) Screens.text(activity.findViewById(android.R.id.content), word).getParent()).performClick();
    }

    /** Waits until the page's last shown grid holds a number of items that wanted accepts. */
    private static void grid(MainActivity activity, String what, IntPredicate wanted) {
        // The last RecyclerView under page is the newest grid. When there is none, 0 is tested, so
        // a check like count == 8 keeps waiting.
        Screens.waitUntil(what, () -> {
            List<RecyclerView> grids = Screens.views(activity.page, RecyclerView.class);
            return wanted.test(grids.isEmpty() ? 0 : grids.get(grids.size() - 1).getAdapter().getItemCount());
        });
    }

    /** Waits until a Home row has loaded: its header shows "See all". */
    private static View row(MainActivity activity, String title) {
        // A row counts as loaded only when the title's parent, the header, also holds "See all".
        // The title alone is already there while the row is loading.
        Screens.waitUntil(title + " row", () -> Screens.text(activity.page, title) != null
                && Screens.text((View) Screens.text(activity.page, title).getParent(), "See all") != null);
        return (View) Screens.text(activity.page, title).getParent();
    }

    /**
     * Scrolling to page's full height reaches the bottom, which is what the grid tests rely on to
     * load the next page (8 items become 16).
     */
    private static void scrollToEnd(MainActivity activity) {
        ((ScrollView) activity.page.getParent()).scrollTo(0, activity.page.getHeight());
    }

    @Test
    public void homeShowsRowSkeletonsThenFillsItsRows() {
        // Music answers neither from the site nor from Jikan, so its row goes.
        StubServer.fail("anidb.app/browse?sort=order_score&type=Music");
        // The first catalogue request and this second one both fail, so neither source can fill
        // the Music row.
        StubServer.fail("api.jikan.moe/v4/top/anime?limit=25&page=1&type=music");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Counted down only after the loading screen has been read, which releases the four
        // blocked tasks.
        CountDownLatch release = new CountDownLatch(1);
        // Holds the loader threads, so every row is still loading when the screen is first read.
        for (int i = 0; i < 4; i++) controller.get().io.execute(() -> {
            try {
                // Each task blocks an io thread until release. They are queued before setup(), so
                // they run ahead of any loader that setup starts.
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // setup() runs create, start and resume. Because the io threads are blocked, the next read
        // shows the skeleton state.
        MainActivity activity = controller.setup().get();
        List<String> loading = Screens.texts(activity.page);
        for (String row : ROWS) assertTrue(row, loading.contains(row));
        // No "See all" anywhere means no row has finished loading yet.
        assertFalse(loading.contains("See all"));
        for (String word : new String[]{"Home", "Search", "My List", "Profile"}) assertNotNull(word, Screens.text(activity.findViewById(android.R.id.content), word));

        release.countDown();
        // Each of these six rows has to reach its loaded header once the loaders are free.
        for (String row : new String[]{"Trending", "Latest", "Popular", "Movies", "Specials", "Upcoming"}) row(activity, row);
        Screens.waitUntil("Music to go", () -> Screens.text(activity.page, "Music") == null);
        Screens.waitUntil("the upcoming season", () -> {
            // The header's grandparent holds the carousel as child 1. It counts as loaded only
            // once it is a RecyclerView that shows the premiering title.
            View carousel = ((ViewGroup) Screens.text(activity.page, "Upcoming Season").getParent().getParent()).getChildAt(1);
            return carousel instanceof RecyclerView && Screens.texts(carousel).contains("Lantern Keepers: Last Light");
        });
        // The badge counts calendar days to the premiere, whatever the time of day.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 8, 20));
        View lastLight = (View) Screens.text(activity.page, "Lantern Keepers: Last Light").getParent().getParent();
        // For example, 30 calendar days between today and the premiere gives the text "30 DAYS
        // LEFT".
        assertTrue(Screens.texts(lastLight).toString(), Screens.texts(lastLight).contains(days + " DAYS LEFT"));
        List<String> home = Screens.texts(activity.page);
        // The first text on Home is the featured title, and the later Watch Now tap opens it.
        assertEquals("Hollow Crown Arena", home.get(0));
        for (String row : new String[]{"Trending", "Latest", "Popular", "Movies", "Specials", "Upcoming"}) {
            // In page order, each loaded header title is directly followed by its "See all".
            assertEquals(row, "See all", home.get(home.indexOf(row) + 1));
        }
        assertFalse(home.contains("Music"));
        Screens.text(activity.page, "Watch Now").performClick();
        // Watch Now starts an activity and passes the AnimeItem in the "anime" extra.
        AnimeItem opened = (AnimeItem) Shadows.shadowOf(activity).getNextStartedActivity().getSerializableExtra("anime");
        assertEquals("Hollow Crown Arena", opened.title);
    }

    @Test
    public void seeAllOpensAGridThatPagesAndRefreshes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.text(row(activity, "Latest"), "See all").performClick();
        // Page 1 of Latest holds 8 items, and the grid keeps the row title above it.
        grid(activity, "page 1", count -> count == 8);
        assertNotNull(Screens.text(activity.page, "Latest"));
        scrollToEnd(activity);
        // 16 means page 2 was added to page 1 rather than replacing it.
        grid(activity, "page 2", count -> count == 16);

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.page.getParent().getParent();
        // No swipe gesture is simulated, so the listener is read from its mListener field and
        // called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // A refresh reloads from page 1, so the grid goes back from 16 to 8.
        grid(activity, "page 1 again", count -> count == 8);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void searchFindsPagesAndSaysWhenNothingIsFound() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(activity, "Search");
        EditText box = Screens.views(activity.page, EditText.class).get(0);
        box.setText("an");
        // The query is only sent when the keyboard's search action fires, so setting the text
        // alone does nothing.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        grid(activity, "page 1", count -> count == 8);
        scrollToEnd(activity);
        // Page 2 of "an" is not checked for an exact size, only that it adds items beyond the
        // first 8.
        grid(activity, "page 2", count -> count > 8);

        box.setText("Orchard");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A new query replaces the grid: "Orchard" gives just two titles.
        grid(activity, "two orchards", count -> count == 2);
        assertTrue(Screens.texts(activity.page).containsAll(List.of("Iron Orchard", "Iron Orchard Recap")));

        box.setText("zebra");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no results shows "Not Found" instead of a grid.
        Screens.waitUntil("Not Found", () -> Screens.text(activity.page, "Not Found") != null);
    }

    @Test
    public void filterChoicesGiveTheMatchingTitles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(activity, "Search");
        // The search box's grandparent is the bar, and its child 1 opens the filter choices.
        ViewGroup bar = (ViewGroup) Screens.views(activity.page, EditText.class).get(0).getParent().getParent();
        bar.getChildAt(1).performClick();
        List<Spinner> choices = Screens.views(activity.page, Spinner.class);
        // Position 2 of the second spinner is the type that the final check reads back as "Movie".
        choices.get(1).setSelection(2);
        Screens.text(activity.page, "Apply").performClick();
        grid(activity, "the movies", count -> count == 4);
        Set<String> movies = new HashSet<>(List.of("Quiet Comet", "Starfall Relay", "Ember Line", "Lantern Keepers: Last Light"));
        assertTrue(new HashSet<>(Screens.texts(activity.page)).containsAll(movies));
        // The spinners are looked up again after Apply, so this shows the choice survives the
        // rebuilt view.
        assertEquals("Movie", Screens.views(activity.page, Spinner.class).get(1).getSelectedItem());
    }

    @Test
    public void profileShowsAndChangesTheDownloadFolder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(activity, "Profile");
        // Before a folder is picked the row reads "No folder selected". Its parent is the
        // clickable row.
        View folder = (View) Screens.text(activity.page, "No folder selected").getParent();
        folder.performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies%2FAnime");
        // Sends the picked tree back as the result, as the system picker would.
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, StorageSettings.downloadDir(activity));
        // The row then shows the folder path taken from the picked tree, not the raw URI.
        assertNotNull(Screens.text(activity.page, "Movies/Anime"));
    }

    @Test
    public void aTitleBookmarkedInDetailShowsInMyList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, "My List");
        assertNotNull(Screens.text(main.page, "Your list is empty"));

        AnimeItem anime = new AnimeItem("Saved Title", "https://anidb.app/anime/saved-title-77", "");
        // A playbackId is set so the detail screen has an id for the bookmarked title.
        anime.playbackId = "77";
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("anime", anime)).setup().get();
        // The bookmark control is the next child after the title inside the title's parent.
        View title = Screens.text(detail.findViewById(android.R.id.content), "Saved Title");
        ((ViewGroup) title.getParent()).getChildAt(1).performClick();

        tab(main, "Home");
        // Leaving My List and coming back makes it rebuild from the saved list.
        tab(main, "My List");
        Screens.waitUntil("the saved title in My List", () -> Screens.text(main.page, "Saved Title") != null);
    }

    @Test
    public void aRecycledUpcomingCardKeepsNoImageOfItsEarlierItem() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(main);
        main.setContentView(parent);
        // A plain Activity hosts the cards, so only the adapter and its two holders are tested.
        UpcomingSeasonAdapter adapter = new UpcomingSeasonAdapter(main, null);
        AnimeItem posted = new AnimeItem("Posted", "https://anidb.app/anime/posted-1", "https://cdn.anidb.app/posters/149511.jpg");
        AnimeItem bare = new AnimeItem("Bare", "https://anidb.app/anime/bare-2", "");
        List<UpcomingSeasonAdapter.Holder> cards = List.of(adapter.onCreateViewHolder(parent, 0), adapter.onCreateViewHolder(parent, 0));
        // A fixed 400 by 300 size gives the cards a real layout before their images load.
        for (var card : cards) parent.addView(card.itemView, new FrameLayout.LayoutParams(400, 300));
        // The check waits for the second card to be laid out, that is, for a width above 0.
        Screens.waitUntil("the layout", () -> cards.get(1).itemView.getWidth() > 0);
        ImageView other = cards.get(1).itemView.findViewWithTag("poster"), recycled = cards.get(0).itemView.findViewWithTag("poster");
        cards.get(1).bind(posted);
        // The drawable shown while the posted image is still loading on the other card.
        Drawable loading = other.getDrawable();
        // The recycled card's earlier load is the same as the other card's, so it would end with it.
        cards.get(0).bind(posted);
        // The card is rebound to an item with an empty image URL before its earlier load can
        // finish.
        cards.get(0).bind(bare);
        Drawable placeholder = recycled.getDrawable();
        // The other card's drawable changes once the shared image has arrived.
        Screens.waitUntil("the other card's image", () -> other.getDrawable() != loading);
        // The condition is true at once. The call is only there for the looper pass its label
        // names, so pending image work can land before the check.
        Screens.waitUntil("the looper", () -> true);
        // The recycled card must still show the placeholder from binding "Bare", not the image
        // that arrived for "Posted".
        assertSame(placeholder, recycled.getDrawable());
    }
}
