/*
 * Tests SecondaryClient and AniSkipService with StubServer started before each test.
 * SecondaryClient must turn a title into anineko.to slugs, a detail and per-language sources, and
 * AniSkipService must turn an episode title, number and length into opening and ending intervals
 * in milliseconds.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelio.stubs.StubServer;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The secondary site's sources and AniSkip's skip times. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    @Before
    public void setUp() {
        StubServer.start();
    }

    @Test
    public void secondaryClientFindsSlugsAndSources() throws Exception {
        SecondaryClient neko = new SecondaryClient(new OkHttpClient());
        assertEquals(List.of("glass-harbor-nocturne"), neko.searchSlugs("Glass Harbor Nocturne"));
        // The name with a suffix after the colon must still give the base title's slug, so the
        // client cannot rely on a search for the full name alone.
        assertEquals(List.of("glass-harbor-nocturne"), neko.searchSlugs("Glass Harbor Nocturne: Director's Cut"));
        assertTrue(neko.searchSlugs("Unheard Of").isEmpty());
        assertEquals("12", neko.detail("glass-harbor-nocturne").episode);
        // Episode 2 is asked for, so both expected URLs below end in that episode's number.
        List<VideoSource> sources = neko.resolveVideoSources("glass-harbor-nocturne", 2);
        assertEquals(List.of("Sub", "Dub"), sources.stream().map(s -> s.language).collect(Collectors.toList()));
        assertEquals("https://anineko.to/subs/glass-harbor-nocturne/2.vtt", sources.get(0).subtitleUrl);
        assertNull(sources.get(1).subtitleUrl);
        assertEquals("https://anineko.to/stream/glass-harbor-nocturne/2/dub/master.m3u8", sources.get(1).url);
    }

    @Test
    public void aniSkipGivesOpeningAndEnding() throws Exception {
        AniSkipService skip = new AniSkipService();
        // 1_440_000 ms is a 24-minute episode, the length of the streams served here (four
        // 360-second segments).
        List<SkipInterval> times = skip.skipTimes("Lantern Keepers Episode 3 (Sub)", 3, 1_440_000);
        assertEquals(2, times.size());
        // Opening first, then ending, each checked as start and end in milliseconds.
        assertEquals(List.of(90_000L, 180_000L, 1_300_000L, 1_390_000L), List.of(times.get(0).startMs, times.get(0).endMs, times.get(1).startMs, times.get(1).endMs));
        assertTrue(times.get(1).isEnding());
        // A known title with a 90-minute length (5_400_000 ms) and an unknown title must both give
        // an empty list rather than fail.
        assertTrue(skip.skipTimes("Quiet Comet", 1, 5_400_000).isEmpty());
        assertTrue(skip.skipTimes("Unheard Of", 1, 1_440_000).isEmpty());
    }
}
