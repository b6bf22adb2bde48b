/*
 * Calls PrimaryClient directly against StubServer's hosts and checks what each catalogue call
 * returns: browse pages, details, episodes, relations, seasons, related titles, the schedule and
 * the upcoming season. Several tests break a host partway through with StubServer.fail and call
 * again, to show which source answers then: the title page when AniList fails, AniList when Jikan
 * fails, and Jikan when the browse page fails. titles and card are package-level helpers that
 * PlayerActivityTest also uses.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelio.stubs.StubServer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue calls of PrimaryClient against the stand-in hosts (see stubs/data/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class PrimaryClientTest {
    private PrimaryClient api;

    @Before
    public void setUp() {
        StubServer.start();
        // A new client for each test, so no state carries over between tests.
        api = new PrimaryClient();
    }

    @After
    public void tearDown() {
        // Undoes the fail calls, which several tests here make partway through.
        StubServer.reset();
    }

    static List<String> titles(List<AnimeItem> items) {
        return items.stream().map(item -> item.title).collect(Collectors.toList());
    }

    /** The card that a search for its exact title gives, as the browse grids give it. */
    static AnimeItem card(PrimaryClient api, String title) throws Exception {
        // Searches page 1 with an empty second argument. orElseThrow fails the calling test if no
        // card has exactly that title.
        return api.search(title, "", 1).stream().filter(item -> item.title.equals(title)).findFirst().orElseThrow();
    }

    @Test
    public void browseRowsFillAndPage() throws Exception {
        List<AnimeItem> first = api.latest(1), second = api.latest(2);
        assertEquals(8, first.size());
        assertFalse(second.isEmpty());
        // Page 2 shares no title with page 1, so paging moves on rather than repeating.
        assertTrue(Collections.disjoint(titles(first), titles(second)));
        // A page past the end gives an empty list, not an error.
        assertTrue(api.latest(5).isEmpty());
        AnimeItem card = first.get(0);
        assertEquals("https://anidb.app/anime/hollow-crown-arena-147388", card.url);
        // The playbackId equals the number at the end of the card's URL.
        assertEquals(List.of("147388", "TV", "8.2", "2026"), List.of(card.playbackId, card.quality, card.rating, card.year));
        assertEquals(10, api.home().size());
    }

    @Test
    public void detailsReadSynopsisAndFacts() throws Exception {
        AnimeItem details = api.details(card(api, "Iron Orchard"));
        assertEquals("Farm robots keep tending fruit trees long after the farmers have gone.", details.description);
        // Details fills status, type, genres, rating and season on top of the card's fields.
        assertEquals(List.of("Iron Orchard", "Finished Airing", "ONA", "Sci-Fi, Drama", "7.6", "Winter 2023"),
                List.of(details.title, details.status, details.quality, details.genres, details.rating, details.year));
    }

    @Test
    public void episodesListEveryAiredEpisode() throws Exception {
        List<EpisodeItem> episodes = api.episodes(card(api, "Iron Orchard"));
        assertEquals(10, episodes.size());
        EpisodeItem last = episodes.get(9);
        // The last episode's own playbackId differs from the title's id, and postTitle names the
        // show.
        assertEquals(List.of("Episode 10", "145066", "Iron Orchard"), List.of(last.name, last.playbackId, last.postTitle));
        assertEquals(10f, last.number, 0f);
    }

    @Test
    public void relationsSeasonsAndRelatedTitlesFromAniListElseTheTitlePage() throws Exception {
        AnimeItem first = card(api, "Lantern Keepers");
        List<String> neighbours = List.of("Lantern Keepers II", "Lantern Keepers: Night Shift"), liked = List.of("Thousand Step Shrine", "Hollow Crown Arena", "Northbound Garden");
        List<AnimeItem> relations = api.relations(first);
        assertEquals(neighbours, titles(relations));
        // Relations carry their relation type in the quality field.
        assertEquals(List.of("SEQUEL", "SIDE_STORY"), relations.stream().map(item -> item.quality).collect(Collectors.toList()));
        // Seasons keep only the sequel among the relations.
        assertEquals(List.of("Lantern Keepers II"), titles(api.seasons(first)));
        assertEquals(liked, titles(api.related(first)));

        StubServer.fail("graphql.anilist.co");
        // With AniList failing, relations still come back the same, from the title page.
        assertEquals(neighbours, titles(api.relations(first)));
        List<AnimeItem> seasons = api.seasons(first);
        assertEquals(List.of("Lantern Keepers II", "Lantern Keepers III", "Lantern Keepers: Last Light"), titles(seasons));
        // The title-page fallback lists more seasons and labels them in the episode field as
        // "Season N".
        assertEquals(List.of("Season 2", "Season 3", "Season 4"), seasons.stream().map(item -> item.episode).collect(Collectors.toList()));
        assertEquals(liked, titles(api.related(first)));
        AnimeItem comet = card(api, "Quiet Comet");
        // A title with no related entries gives empty lists, not an error.
        assertTrue(api.relations(comet).isEmpty());
        assertTrue(api.seasons(comet).isEmpty());
    }

    @Test
    public void scheduleListsTitlesAiringOnThatWeekday() throws Exception {
        AnimeItem airing = api.schedule("2026-10-17", "Asia/Tokyo").get(0);
        // The airing time is kept in the year field as an ISO time with the Tokyo offset.
        assertEquals(List.of("Lantern Keepers III", "Episode 3", "2026-10-17T17:30:00+09:00"), List.of(airing.title, airing.episode, airing.year));
    }

    @Test
    public void upcomingSeasonComesFromJikanElseAniList() throws Exception {
        List<AnimeItem> jikan = api.upcomingSeason(1);
        assertEquals(List.of("Lantern Keepers: Last Light", "Driftwood Knights", "Paper Moon Courier: Return Route", "Aurora Switchback"), titles(jikan));
        StubServer.fail("api.jikan.moe");
        List<AnimeItem> aniList = api.upcomingSeason(1);
        // With Jikan failing, AniList gives the same titles and premiere date.
        assertEquals(titles(jikan), titles(aniList));
        assertEquals(List.of("2027-08-20", "2027-08-20"), List.of(jikan.get(0).premiereDate, aniList.get(0).premiereDate));
        // The two sources' playbackIds differ, which shows the second list really came from
        // AniList.
        assertNotEquals(jikan.get(0).playbackId, aniList.get(0).playbackId);
    }

    @Test
    public void failingCataloguePageFallsBackToJikan() throws Exception {
        AnimeItem site = api.popular(1).get(0);
        StubServer.fail("anidb.app/browse");
        AnimeItem jikan = api.popular(1).get(0);
        assertEquals(site.title, jikan.title);
        // Jikan fills the same first title when the browse page fails, with its own id.
        assertNotEquals(site.playbackId, jikan.playbackId);
    }
}
