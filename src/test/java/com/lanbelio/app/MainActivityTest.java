package com.lanbelio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] ROWS = {"Upcoming Season", "Trending", "Latest", "Popular", "This Season", "Fan Favorites",
            "Long Running", "Movies", "Top TV", "Top ONA", "Top OVA", "Specials", "Music", "Upcoming", "Airing Today"};

    @Test
    public void startsOnHomeWithRowSkeletonsAndTheBottomBar() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        CountDownLatch release = new CountDownLatch(1);
        // Holds the loader threads, so every row is still loading when the screen is read.
        for (int i = 0; i < 4; i++) controller.get().io.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity activity = controller.setup().get();
        List<String> texts = Screens.texts(activity.page);
        for (String row : ROWS) assertTrue(row, texts.contains(row));
        assertFalse(texts.contains("See all"));
        View root = activity.findViewById(android.R.id.content);
        for (String word : new String[]{"Home", "Search", "My List", "Profile"}) assertNotNull(word, Screens.text(root, word));
        release.countDown();
    }

    @Test
    public void aTitleBookmarkedInDetailShowsInMyList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, "My List");
        assertNotNull(Screens.text(main.page, "Your list is empty"));

        AnimeItem anime = new AnimeItem("Saved Title", "https://anidb.app/anime/saved-title-77", "");
        anime.playbackId = "77";
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("anime", anime)).setup().get();
        View title = Screens.text(detail.findViewById(android.R.id.content), "Saved Title");
        ((ViewGroup) title.getParent()).getChildAt(1).performClick();

        tab(main, "Home");
        tab(main, "My List");
        Screens.waitUntil("the saved title in My List", () -> Screens.text(main.page, "Saved Title") != null);
    }

    /** Taps a bottom bar item by its word. */
    static void tab(MainActivity activity, String word) {
        ((View) Screens.text(activity.findViewById(android.R.id.content), word).getParent()).performClick();
    }
}
