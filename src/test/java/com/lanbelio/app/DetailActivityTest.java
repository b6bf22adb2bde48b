/*
 * Opens DetailActivity for a title looked up through PrimaryClient against StubServer, then checks
 * what the screen shows as data arrives. It checks the description and genres, the episode list
 * and its number filter, and then each lower tab's card row or its empty label. Every check waits
 * on a condition instead of asserting at once, so data that loads late still passes.
 */
package com.lanbelio.app;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanbelio.stubs.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * The card comes from PrimaryClientTest.card, so the intent carries the AnimeItem that the
     * primary client builds for that title.
     */
    private View open(String title) throws Exception {
        AnimeItem card = PrimaryClientTest.card(new PrimaryClient(), title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("anime", card);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    /** Opens a tab and waits until its row shows count cards, the first carrying the given texts. */
    private static void tab(View root, String tab, int count, String... firstCard) {
        Screens.text(root, tab).performClick();
        Screens.waitUntil(tab + " cards", () -> {
            List<RecyclerView> rows = Screens.views(root, RecyclerView.class);
            // The tab's cards are taken as the second RecyclerView, so exactly two must exist: the
            // episode list at index 0 and the tab row at 1. The child count above zero makes sure
            // the first card is laid out before its texts are read.
            return rows.size() == 2 && rows.get(1).getAdapter().getItemCount() == count && rows.get(1).getChildCount() > 0
                    && Screens.texts(rows.get(1).getChildAt(0)).containsAll(List.of(firstCard));
        });
    }

    @Test
    public void showsDetailsEpisodesAndEveryTab() throws Exception {
        View root = open("Lantern Keepers");
        List<String> details = List.of("A night watchman inherits a lantern that shows the ghosts of a sleeping city.", "Genre: Action, Fantasy");
        Screens.waitUntil("details", () -> Screens.texts(root).containsAll(details));
        RecyclerView episodes = Screens.views(root, RecyclerView.class).get(0);
        Screens.waitUntil("episodes", () -> episodes.getAdapter().getItemCount() == 12);
        // Typing 7 into the first EditText narrows the twelve episodes to one. The next wait
        // checks that by both the count and the only text left.
        Screens.views(root, EditText.class).get(0).setText("7");
        Screens.waitUntil("episode 7 alone", () -> episodes.getAdapter().getItemCount() == 1 && Screens.texts(episodes).equals(List.of("Episode 7")));
        tab(root, "More like this", 3, "Thousand Step Shrine", "★ 8.0");
        tab(root, "Relation", 2, "Lantern Keepers II", "SEQUEL");
        tab(root, "Season", 1, "Lantern Keepers II", "SEQUEL");
    }

    @Test
    public void showsEmptyLabelsWithoutRelationsOrSeasons() throws Exception {
        // This title has neither relations nor seasons, so both tabs show their empty labels
        // instead of a card row.
        View root = open("Quiet Comet");
        Screens.text(root, "Relation").performClick();
        Screens.waitUntil("no relations", () -> Screens.text(root, "No relations found") != null);
        Screens.text(root, "Season").performClick();
        Screens.waitUntil("no seasons", () -> Screens.text(root, "No season information") != null);
    }
}
