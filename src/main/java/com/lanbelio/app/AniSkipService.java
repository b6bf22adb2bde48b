/*
 * Finds opening and ending skip intervals for an episode in two steps: it resolves a free-text
 * title to an idMal through the AniList GraphQL API, then queries the AniSkip API with that id and
 * the episode number. skipTimes drives the flow, malId cleans the title and caches the id per
 * instance, and baseRequest gives both calls the same headers; network and JSON errors propagate
 * to the caller as exceptions.
 */
package com.lanbelio.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AniSkipService {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String ANILIST = "https://graphql.anilist.co";
    private static final String QUERY = "query($search:String){ Media(search:$search, type:ANIME){ idMal } }";
    /**
     * Both timeouts are 8 seconds, so a stalled server fails the call with an exception instead of
     * blocking indefinitely.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();
    /**
     * Keyed by the cleaned, lower-cased title, so titles differing only in case share one lookup;
     * failed or unmatched lookups are stored as 0 and never retried by this instance.
     */
    private final Map<String, Integer> malCache = new HashMap<>();

    public List<SkipInterval> skipTimes(String title, int episode, long durationMs) throws Exception {
        int mal = malId(title);
        // Returns an empty list, not an error, when no id was found or the episode number is not
        // positive.
        if (mal <= 0 || episode <= 0) return new ArrayList<>();
        // episodeLength is in whole seconds: 1,425,600 ms becomes 1425 by integer division, and a
        // negative duration is clamped to 0.
        String url = "https://api.aniskip.com/v2/skip-times/" + mal + "/" + episode
                + "?types=op&types=ed&episodeLength=" + Math.max(0, durationMs / 1000);
        Request request = baseRequest(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return new ArrayList<>();
            JSONObject root = new JSONObject(response.body().string());
            if (!root.optBoolean("found", false)) return new ArrayList<>();
            JSONArray results = root.optJSONArray("results");
            List<SkipInterval> out = new ArrayList<>();
            if (results == null) return out;
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.optJSONObject(i);
                if (item == null) continue;
                JSONObject interval = item.optJSONObject("interval");
                if (interval == null) continue;
                double start = interval.optDouble("startTime", -1);
                double end = interval.optDouble("endTime", -1);
                // Skips entries without a usable interval: a missing time defaults to -1, and a
                // zero-length or reversed range is dropped.
                if (start < 0 || end <= start) continue;
                // Seconds are converted to rounded milliseconds, so 89.5 becomes 89500; skipType
                // falls back to op.
                out.add(new SkipInterval(Math.round(start * 1000), Math.round(end * 1000), item.optString("skipType", "op")));
            }
            return out;
        }
    }

    private int malId(String title) throws Exception {
        String cleaned = cleanTitle(title).toLowerCase(Locale.US);
        if (cleaned.isEmpty()) return 0;
        if (malCache.containsKey(cleaned)) {
            Integer cached = malCache.get(cleaned);
            return cached == null ? 0 : cached;
        }
        JSONObject body = new JSONObject();
        body.put("query", QUERY);
        JSONObject vars = new JSONObject();
        vars.put("search", cleaned);
        body.put("variables", vars);
        Request request = baseRequest(ANILIST)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                malCache.put(cleaned, 0);
                return 0;
            }
            JSONObject root = new JSONObject(response.body().string());
            JSONObject media = root.optJSONObject("data") == null ? null : root.optJSONObject("data").optJSONObject("Media");
            int id = media == null ? 0 : media.optInt("idMal", 0);
            malCache.put(cleaned, id);
            return id;
        }
    }

    private Request.Builder baseRequest(String url) {
        return new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (WATCH_APP) Chrome/120.0")
                .header("Accept", "application/json");
    }

    private String cleanTitle(String title) {
        if (title == null) return "";
        // Example: "One  Piece Episode 5 (Sub)" loses the trailing " (Sub)", then " Episode 5",
        // then its double space, giving "One Piece"; only a parenthetical at the very end is
        // stripped, and the Episode match is case-sensitive.
        return title
                .replaceAll("\\s*\\([^)]*\\)\\s*$", "")
                .replaceAll("\\s+Episode\\s+\\d+.*$", "")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
