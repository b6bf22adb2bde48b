/*
 * Tests ContinueWatchingStore and DownloadQueueStore. ContinueWatchingStore keeps saved progress
 * through the application context and is queried with whole items. DownloadQueueStore hands out
 * jobs that are looked up by id with no context.
 */
package com.lanbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Builds an entry for a 24-minute episode (1_440_000 ms). The percent is position * 100 /
     * duration, so 720_000 gives 50. The episode URL joins id and episode, so a test can tell
     * which save was kept.
     */
    private static AnimeItem entry(String title, String playbackId, String episode, long positionMs) {
        AnimeItem item = new AnimeItem(title, "", "https://cdn.anidb.app/posters/" + playbackId + ".jpg");
        item.playbackId = playbackId;
        item.episode = episode;
        item.episodeUrl = "ep-" + playbackId + "-" + episode;
        item.continuePositionMs = positionMs;
        item.continueDurationMs = 1_440_000;
        item.continuePercent = (int) (positionMs * 100 / 1_440_000);
        return item;
    }

    @Test
    public void continueWatchingKeepsOneEntryPerTitleNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // Alpha is saved twice with Beta in between. The later save must replace the earlier one
        // and put Alpha back in front.
        ContinueWatchingStore.save(context, entry("Alpha", "1", "Episode 1", 60_000));
        ContinueWatchingStore.save(context, entry("Beta", "2", "Episode 4", 90_000));
        ContinueWatchingStore.save(context, entry("Alpha", "1", "Episode 2", 720_000));

        java.util.List<AnimeItem> all = ContinueWatchingStore.all(context);
        assertEquals(2, all.size());
        assertEquals("Alpha", all.get(0).title);
        assertEquals("Beta", all.get(1).title);
        // The lookup item has an empty episode and zero position, so find must match it by
        // something other than the episode, such as the title or playback id.
        AnimeItem alpha = ContinueWatchingStore.find(context, entry("Alpha", "1", "", 0));
        assertEquals("Episode 2", alpha.episode);
        assertEquals("ep-1-Episode 2", alpha.episodeUrl);
        assertEquals(720_000, alpha.continuePositionMs);
        assertEquals(1_440_000, alpha.continueDurationMs);
        assertEquals(50, alpha.continuePercent);

        // Removing Alpha must leave Beta as the only and first entry.
        ContinueWatchingStore.remove(context, alpha);
        assertNull(ContinueWatchingStore.find(context, alpha));
        assertEquals("Beta", ContinueWatchingStore.all(context).get(0).title);
    }

    @Test
    public void downloadJobIdsAreUniqueAndNullIsIgnored() {
        // Two jobs started with identical arguments must still get distinct ids.
        DownloadQueueStore.Job first = DownloadQueueStore.start("Alpha", "720p", 2);
        DownloadQueueStore.Job second = DownloadQueueStore.start("Alpha", "720p", 2);
        assertNotEquals(first.id, second.id);
        assertSame(first, DownloadQueueStore.find(first.id));
        // Null ids are accepted: find gives null and cancel must not throw.
        assertNull(DownloadQueueStore.find(null));
        assertNull(DownloadQueueStore.find("unknown"));
        DownloadQueueStore.cancel(null);
    }
}
