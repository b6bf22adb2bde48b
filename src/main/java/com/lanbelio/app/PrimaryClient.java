/*
 * Fetches anime lists, details, related titles, episodes and stream URLs by scraping a streaming
 * site's HTML pages and JSON endpoints, and falls back to the public AniList GraphQL and Jikan
 * REST APIs when the site fails or returns nothing. List methods build a site route, parse link
 * cards into AnimeItem objects, and map AniList or Jikan records into the same shape. details,
 * related, relations and seasons each fetch the anime page again and read meta tags, labelled
 * facts and named sections. Playback runs from episodes through per-language embed pages, where a
 * regex finds the HLS master playlist; a secondary client serves as an alternative source.
 */
package com.lanbelio.app;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Holds no mutable state beyond the HTTP client and the secondary client built on it. Each public
 * method blocks on network I/O until its requests finish or fail.
 */
public class PrimaryClient {
    /**
     * Base for relative site paths in get, for resolving absolute links in Jsoup, and for the
     * Referer header. Item urls built from AniList or Jikan ids are also placed under it.
     */
    private static final String PRIMARY_BASE = "https://anidb.app";
    private static final String ANILIST = "https://graphql.anilist.co";
    private static final String JIKAN = "https://api.jikan.moe/v4";
    private static final String UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/125 Mobile Safari/537.36";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Matches a playlist link up to the first master.m3u8. The lazy quantifier and the exclusion
     * of quotes and whitespace stop the match from running past the closing quote of an attribute
     * or script string.
     */
    private static final Pattern HLS_PATTERN = Pattern.compile("https://hls\\.anidb\\.app/stream/[^'\"\\s]+?/master\\.m3u8");
    /**
     * Redirects are followed, so moved pages still return content. The connect step waits up to 20
     * s and each read up to 35 s before the call fails with an IOException.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();
    /**
     * Shares this OkHttpClient instance, so it uses the same connection pool and timeouts; in this
     * class only trySecondarySources uses it.
     */
    private final SecondaryClient secondaryClient = new SecondaryClient(client);

    /**
     * Each catalog list pairs a site browse route with the Jikan top-anime type and filter sent as
     * its fallback. Page 1 tries the site first and later pages try Jikan first (see
     * catalogOrJikan); here the type is empty and only the airing filter is sent.
     */
    public List<AnimeItem> latest(int page) throws Exception { return catalogOrJikan("/browse?sort=order_updated&page=" + page, "", "airing"); }
    public List<AnimeItem> popular(int page) throws Exception { return catalogOrJikan("/browse?sort=order_popular&page=" + page, "", "bypopularity"); }
    public List<AnimeItem> fanFavorites(int page) throws Exception { return catalogOrJikan("/browse?sort=order_favorites&page=" + page, "", "favorite"); }
    /**
     * Has no Jikan fallback, so a failed site request throws and an empty page returns an empty
     * list.
     */
    public List<AnimeItem> longRun(int page) throws Exception { return catalog("/browse?sort=order_popular&type=TV&page=" + page); }
    /**
     * Delegates to topMovie, so both return the same score-sorted Movie listing.
     */
    public List<AnimeItem> movies(int page) throws Exception { return topMovie(page); }
    /**
     * Score-sorted type listings pass the lowercase type to Jikan with no filter, so the fallback
     * is Jikan's top ranking within that type.
     */
    public List<AnimeItem> topMovie(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=Movie&page=" + page, "movie", ""); }
    public List<AnimeItem> topMusic(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=Music&page=" + page, "music", ""); }
    public List<AnimeItem> topOna(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=ONA&page=" + page, "ona", ""); }
    public List<AnimeItem> topOva(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=OVA&page=" + page, "ova", ""); }
    public List<AnimeItem> topSpecial(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=Special&page=" + page, "special", ""); }
    public List<AnimeItem> topTv(int page) throws Exception { return catalogOrJikan("/browse?sort=order_score&type=TV&page=" + page, "tv", ""); }
    /**
     * Site-only like longRun; the status value is already form-encoded, with + for spaces.
     */
    public List<AnimeItem> upcoming(int page) throws Exception { return catalog("/browse?status=Not+Yet+Aired&page=" + page); }
    /**
     * Jikan's upcoming season is tried first. Any exception or an empty result falls through to
     * AniList, whose own network errors do propagate.
     */
    public List<AnimeItem> upcomingSeason(int page) throws Exception {
        try {
            List<AnimeItem> jikan = upcomingFromJikan(page);
            if (!jikan.isEmpty()) return jikan;
        } catch (Exception ignored) {}
        return upcomingFromAniList(page);
    }
    private List<AnimeItem> upcomingFromJikan(int page) throws Exception {
        // Page is clamped to at least 1, so 0 or -3 become 1. The bare sfw parameter is sent
        // without a value.
        JSONObject root = getJsonUrl(JIKAN + "/seasons/upcoming?page=" + Math.max(1, page) + "&sfw");
        JSONArray data = root.optJSONArray("data");
        if (data == null) return Collections.emptyList();
        List<AnimeItem> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj == null) continue;
            AnimeItem item = fromJikanAnime(obj);
            JSONObject aired = obj.optJSONObject("aired");
            String premiere = aired == null ? "" : aired.optString("from", "");
            if (!premiere.isEmpty()) {
                // aired.from is a timestamp such as 2025-07-04T00:00:00+00:00. Keeping the first
                // 10 characters yields 2025-07-04, while shorter strings are stored as they are.
                if (premiere.length() >= 10) premiere = premiere.substring(0, 10);
                item.premiereDate = premiere;
            }
            // Titles without a premiere date are dropped, so the result may be shorter than the
            // page Jikan returned.
            if (item.premiereDate != null && !item.premiereDate.isEmpty()) items.add(item);
        }
        return items;
    }
    private List<AnimeItem> upcomingFromAniList(int page) throws Exception {
        JSONObject body = new JSONObject();
        // Asks for 25 not-yet-released anime per page, sorted by start date, and requests both
        // title forms, two cover sizes and the start date parts that fromAniListMedia reads.
        body.put("query", "query($page:Int){ Page(page:$page, perPage:25) { media(status: NOT_YET_RELEASED, type: ANIME, sort: START_DATE) { title { romaji english } coverImage { extraLarge large } bannerImage startDate { year month day } genres averageScore format } } }");
        JSONObject vars = new JSONObject();
        vars.put("page", Math.max(1, page));
        body.put("variables", vars);
        Request request = new Request.Builder().url(ANILIST).header("User-Agent", UA).header("Accept", "application/json").post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE)).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status or a missing body yields an empty list rather than an exception,
            // but network errors and malformed JSON still throw.
            if (!response.isSuccessful() || response.body() == null) return Collections.emptyList();
            // Each level is null-checked, so a GraphQL error response that carries no data object
            // also ends in an empty list.
            JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
            JSONObject pageObj = data == null ? null : data.optJSONObject("Page");
            JSONArray media = pageObj == null ? null : pageObj.optJSONArray("media");
            if (media == null) return Collections.emptyList();
            List<AnimeItem> items = new ArrayList<>();
            for (int i = 0; i < media.length(); i++) {
                JSONObject obj = media.optJSONObject(i);
                if (obj == null) continue;
                AnimeItem item = fromAniListMedia(obj);
                // As on the Jikan path, entries without a full year-month-day start date are left
                // out.
                if (item.premiereDate != null && !item.premiereDate.isEmpty()) items.add(item);
            }
            return items;
        }
    }
    /**
     * Shared POST helper for the id lookup, recommendation and relation queries. It returns null,
     * not an empty array, when the status is not 2xx, the body is missing or there is no data
     * object, so callers must null-check; network and JSON errors throw.
     */
    private JSONArray aniListQuery(String query, JSONObject variables) throws Exception {
        JSONObject body = new JSONObject();
        body.put("query", query);
        body.put("variables", variables);
        Request request = new Request.Builder().url(ANILIST).header("User-Agent", UA).header("Accept", "application/json").post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE)).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            JSONObject root = new JSONObject(response.body().string());
            JSONObject data = root.optJSONObject("data");
            if (data == null) return null;
            // findMediaArray picks the result array by its shape, so the caller's query decides
            // which array comes back.
            return findMediaArray(data);
        }
    }

    /**
     * This runs a depth-first search, following JSONObjects only, for a "media" array, else the
     * first other array it meets. It lets one caller serve Page.media, recommendations.nodes and
     * relations.edges shapes, provided the response has no earlier "media" key.
     */
    private JSONArray findMediaArray(JSONObject obj) {
        if (obj == null) return null;
        JSONArray direct = obj.optJSONArray("media");
        if (direct != null) return direct;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            Object value = obj.opt(keys.next());
            if (value instanceof JSONArray) return (JSONArray) value;
            if (value instanceof JSONObject) {
                JSONArray nested = findMediaArray((JSONObject) value);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Returns the AniList id of the first search hit, or 0 when nothing matches, and callers treat
     * any value not above 0 as no match. Five hits are requested but only the first is read.
     */
    private int aniListSearchId(String title) throws Exception {
        JSONObject vars = new JSONObject();
        vars.put("q", title);
        JSONArray media = aniListQuery("query($q:String){ Page(page:1, perPage:5) { media(search:$q, type:ANIME) { id } } }", vars);
        if (media == null || media.length() == 0) return 0;
        return media.optJSONObject(0).optInt("id", 0);
    }

    /**
     * Fetches page 1 of up to 18 recommendations sorted by rating. data holds no lowercase media
     * key, so findMediaArray descends through Media and recommendations and returns the nodes
     * array, where each entry wraps the recommended title in mediaRecommendation.
     */
    public List<AnimeItem> aniListRecommendations(int mediaId) throws Exception {
        JSONObject vars = new JSONObject();
        vars.put("id", mediaId);
        vars.put("page", 1);
        JSONArray recs = aniListQuery("query($id:Int, $page:Int){ Media(id:$id) { recommendations(page:$page, perPage:18, sort:RATING_DESC) { nodes { mediaRecommendation { id title { romaji english } coverImage { extraLarge large } bannerImage format genres averageScore startDate { year month day } } } } } }", vars);
        if (recs == null) return Collections.emptyList();
        List<AnimeItem> out = new ArrayList<>();
        for (int i = 0; i < recs.length(); i++) {
            JSONObject node = recs.optJSONObject(i);
            if (node == null) continue;
            JSONObject media = node.optJSONObject("mediaRecommendation");
            if (media != null) out.add(fromAniListMedia(media));
        }
        return out;
    }

    /**
     * findMediaArray returns the edges array here. Each edge's relationType, such as SEQUEL or
     * PREQUEL, replaces the format that fromAniListMedia put in quality, so callers can filter by
     * relation but lose the format.
     */
    public List<AnimeItem> aniListRelations(int mediaId) throws Exception {
        JSONObject vars = new JSONObject();
        vars.put("id", mediaId);
        JSONArray rels = aniListQuery("query($id:Int){ Media(id:$id) { relations { edges { relationType node { id title { romaji english } coverImage { extraLarge large } bannerImage format genres averageScore startDate { year month day } } } } } }", vars);
        if (rels == null) return Collections.emptyList();
        List<AnimeItem> out = new ArrayList<>();
        for (int i = 0; i < rels.length(); i++) {
            JSONObject edge = rels.optJSONObject(i);
            if (edge == null) continue;
            JSONObject node = edge.optJSONObject("node");
            if (node != null) {
                AnimeItem item = fromAniListMedia(node);
                item.quality = edge.optString("relationType", "");
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Keeps only direct SEQUEL and PREQUEL edges, so one call yields titles one step away from
     * this one rather than the whole chain.
     */
    public List<AnimeItem> aniListSeasons(int mediaId) throws Exception {
        List<AnimeItem> relations = aniListRelations(mediaId);
        List<AnimeItem> out = new ArrayList<>();
        for (AnimeItem item : relations) {
            if ("SEQUEL".equals(item.quality) || "PREQUEL".equals(item.quality)) out.add(item);
        }
        return out;
    }

    /**
     * Maps one AniList media object to AnimeItem, with the English title preferred over romaji.
     * The AniList id is placed into a primary-site path: a title Sample Show with id 42 gives a
     * url ending /anime/sample-show-42, and id 0 gives a blank playbackId and a url ending in a
     * hyphen.
     */
    private AnimeItem fromAniListMedia(JSONObject media) {
        AnimeItem item = new AnimeItem();
        JSONObject title = media.optJSONObject("title");
        item.title = title == null ? "Anime" : first(title.optString("english"), title.optString("romaji"), "Anime");
        String id = String.valueOf(media.optInt("id", 0));
        item.playbackId = id.equals("0") ? "" : id;
        item.url = PRIMARY_BASE + "/anime/" + slug(item.title) + "-" + item.playbackId;
        JSONObject cover = media.optJSONObject("coverImage");
        item.thumbnail = cover == null ? "" : first(cover.optString("extraLarge"), cover.optString("large"));
        // The banner falls back to the cover image when bannerImage is blank.
        item.banner = first(media.optString("bannerImage"), item.thumbnail);
        // The AniList format, such as TV or MOVIE, goes into quality; a blank format defaults to
        // TV.
        item.quality = first(media.optString("format"), "TV");
        item.genres = stringList(media.optJSONArray("genres"));
        int score = media.optInt("averageScore", 0);
        // averageScore is on a 0-100 scale, so 85 becomes 8.5. A score of 0 or no score leaves
        // rating blank, and Locale.US keeps the decimal separator a dot.
        item.rating = score > 0 ? String.format(Locale.US, "%.1f", score / 10.0) : "";
        JSONObject start = media.optJSONObject("startDate");
        // All three date parts must be present, so a title known only by year or month gets no
        // premiereDate and the upcoming lists filter it out. For example, 2025, 4 and 5 become
        // 2025-04-05.
        if (start != null && !start.isNull("year") && !start.isNull("month") && !start.isNull("day")) {
            item.premiereDate = String.format(Locale.US, "%04d-%02d-%02d", start.optInt("year"), start.optInt("month"), start.optInt("day"));
        }
        return item;
    }
    /**
     * Site listing of top-airing titles with status Currently Airing, using the same Jikan airing
     * fallback as latest.
     */
    public List<AnimeItem> season(int page) throws Exception { return catalogOrJikan("/browse?sort=order_top_airing&status=Currently+Airing&page=" + page, "", "airing"); }
    /**
     * Parses cards from the landing page HTML, capped at 80 like the other catalog calls.
     */
    public List<AnimeItem> home() throws Exception { return catalog("/home"); }

    /**
     * date and tz are URL-encoded and passed through unchanged. Each entry becomes an AnimeItem
     * whose missing url and poster are built from anime_id; the airing time is stored in the year
     * field and quality is fixed to Airing.
     */
    public List<AnimeItem> schedule(String date, String tz) throws Exception {
        String q = "?date=" + enc(date);
        JSONObject root = getJson("/api/frontend/schedule" + q + "&tz=" + enc(tz));
        JSONArray arr = root.optJSONArray("schedules");
        if (arr == null) return Collections.emptyList();
        List<AnimeItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if an entry is not an object, which aborts the whole schedule
            // instead of skipping that entry.
            JSONObject o = arr.getJSONObject(i);
            String id = o.optString("anime_id");
            AnimeItem item = new AnimeItem(o.optString("anime_title", "Anime"), o.optString("anime_url", PRIMARY_BASE + "/anime/anime-" + id), o.optString("anime_poster", posterUrl(id)));
            item.playbackId = id;
            item.banner = item.thumbnail;
            item.episode = o.optString("episode_name");
            item.quality = "Airing";
            item.year = o.optString("airing_at");
            out.add(item);
        }
        return out;
    }

    /**
     * Site search first, then Jikan with up to 25 results, with page clamped to 1 or more for
     * both. A site request error propagates before Jikan is tried.
     */
    public List<AnimeItem> search(String query, String scope, int page) throws Exception {
        List<AnimeItem> primary = catalog("/browse?q=" + enc(query) + "&page=" + Math.max(1, page));
        if (!primary.isEmpty()) return primary;
        List<AnimeItem> jikan = jikanSearch(query, 25, Math.max(1, page));
        if (!jikan.isEmpty()) return jikan;
        return Collections.emptyList();
    }
    /**
     * Only non-empty filters are appended, each URL-encoded: sort order_popular and genre Action
     * on page 2 give /browse?page=2&sort=order_popular&genre=Action. When a genre filter yields no
     * cards, the genre name is searched as free text instead.
     */
    public List<AnimeItem> filtered(String sort, String type, String status, String genre, int page) throws Exception {
        StringBuilder b = new StringBuilder("/browse?page=").append(Math.max(1, page));
        if (sort != null && !sort.isEmpty()) b.append("&sort=").append(enc(sort));
        if (type != null && !type.isEmpty()) b.append("&type=").append(enc(type));
        if (status != null && !status.isEmpty()) b.append("&status=").append(enc(status));
        if (genre != null && !genre.isEmpty()) b.append("&genre=").append(enc(genre));
        List<AnimeItem> out = catalog(b.toString());
        if (out.isEmpty() && genre != null && !genre.isEmpty()) {
            return search(genre, sort, page);
        }
        return out;
    }

    /**
     * Loads the anime page and falls back to a title search when the request fails. The fallback
     * writes the first hit's url and playbackId back into seed, so the caller's object changes
     * even if the second fetch also fails.
     */
    public AnimeItem details(AnimeItem seed) throws Exception {
        Document doc;
        try {
            doc = Jsoup.parse(get(animePath(seed), PRIMARY_BASE + "/"), PRIMARY_BASE);
        } catch (Exception primaryError) {
            List<AnimeItem> fallback = search(seed.title, "", 1);
            if (fallback.isEmpty()) throw primaryError;
            AnimeItem match = fallback.get(0);
            seed.url = match.url;
            seed.playbackId = match.playbackId;
            doc = Jsoup.parse(get(animePath(seed), PRIMARY_BASE + "/"), PRIMARY_BASE);
        }
        // Works on a copy, so the overlays below do not alter seed beyond the fallback fields
        // already set.
        AnimeItem item = copy(seed);
        // og:title is preferred over the document title. The site suffix is stripped, and if
        // nothing remains the seed title is kept.
        String metaTitle = cleanTitle(first(attr(doc, "meta[property=og:title]", "content"), doc.title(), seed.title));
        item.title = metaTitle.isEmpty() ? item.title : metaTitle;
        item.thumbnail = first(attr(doc, "meta[property=og:image]", "content"), item.thumbnail, posterUrl(item.playbackId));
        item.banner = item.thumbnail;
        // Synopsis text under a heading wins over the meta description, which wins over the seed's
        // description.
        item.description = first(findSynopsis(doc), attr(doc, "meta[name=description]", "content"), item.description);
        Map<String, String> facts = detailFacts(doc);
        item.status = first(facts.get("Status"), item.status);
        // Year sources in order: the Season, Released, Premiered and Year facts; the seed year
        // only if it is exactly a 19xx or 20xx number; then the first such year anywhere in the
        // page text. A Season fact like Fall 2023 is kept whole.
        item.year = first(facts.get("Season"), facts.get("Released"), facts.get("Premiered"), facts.get("Year"), looksLikeYear(item.year) ? item.year : "", inferYear(doc.text()));
        // HD is the last fallback, so quality is never blank when Jikan enrichment runs.
        item.quality = first(facts.get("Type"), item.quality, "HD");
        item.genres = first(facts.get("Genres"), facts.get("Genre"), item.genres);
        item.rating = first(facts.get("Score"), facts.get("Rating"), item.rating);
        // Jikan only fills fields that are still blank, and its errors are swallowed, so details
        // succeeds without it.
        enrichWithJikan(item);
        return item;
    }
    /**
     * Sources in order: AniList recommendations found by title lookup, the page's You Might Also
     * Like block, its Relations section, popular titles in the first genre, then a Jikan search.
     * Each step removes the current title and the first non-empty result wins. AniList errors are
     * swallowed, but a failed page fetch throws before any later fallback runs.
     */
    public List<AnimeItem> related(AnimeItem anime) throws Exception {
        try {
            int mediaId = aniListSearchId(anime.title);
            if (mediaId > 0) {
                List<AnimeItem> aniList = aniListRecommendations(mediaId);
                if (!aniList.isEmpty()) return aniList;
            }
        } catch (Exception ignored) {}
        String html = get(animePath(anime), PRIMARY_BASE + "/");
        Document doc = Jsoup.parse(html, PRIMARY_BASE);
        for (Element heading : doc.select("h2:contains(You Might Also Like)")) {
            // Cards are read from the element right after the heading. Up to 20 are parsed, and
            // after the current title is removed at most 18 are returned; subList returns a view
            // of that list.
            Element next = heading.nextElementSibling();
            if (next != null) {
                List<AnimeItem> items = withoutCurrent(parseCards(next.outerHtml(), 20), anime);
                if (!items.isEmpty()) return items.size() > 18 ? items.subList(0, 18) : items;
            }
        }
        
        for (Element h3 : doc.select("h3:contains(Relations)")) {
            // The heading's grandparent is treated as the whole section, so every grid inside it
            // is collected.
            Element section = h3.parent().parent();
            List<AnimeItem> items = new ArrayList<>();
            for (Element grid : section.select(".anime-grid")) items.addAll(parseCards(grid.outerHtml(), 20));
            if (items.isEmpty()) {
                for (Element panel : section.select("div[x-show]")) {
                    Element grid = panel.selectFirst(".anime-grid");
                    if (grid != null) items.addAll(parseCards(grid.outerHtml(), 20));
                }
            }
            if (!items.isEmpty()) {
                items = withoutCurrent(items, anime);
                if (!items.isEmpty()) return items.size() > 18 ? items.subList(0, 18) : items;
            }
        }

        // Genre-based fallback
        String genreSlug = extractFirstGenre(doc);
        // The genre comes from the page's JSON-LD or its first filter chip, and failing that from
        // a genre word in the title.
        if (genreSlug.isEmpty()) genreSlug = firstGenreLikeWord(anime.title);
        // A filtered call whose genre matches no cards may itself fall back to a free-text search
        // on that genre.
        List<AnimeItem> genreResults = genreSlug.isEmpty() ? Collections.emptyList() : filtered("order_popular", "", "", genreSlug, 1);
        genreResults = withoutCurrent(genreResults, anime);
        if (!genreResults.isEmpty()) return genreResults;
        // The last resort searches Jikan for the genre, or for the title when no genre was found,
        // limited to 18 results.
        return withoutCurrent(jikanSearch(first(genreSlug, anime.title), 18), anime);
    }

    /**
     * Reads only the first ld+json script. A parse error or a genre that is not an array falls
     * through to the filter-chip link, and an empty string means no genre was found.
     */
    private String extractFirstGenre(Document doc) {
        // Try JSON-LD genre
        Element ld = doc.selectFirst("script[type=application/ld+json]");
        if (ld != null) {
            try {
                JSONObject obj = new JSONObject(ld.data());
                JSONArray genre = obj.optJSONArray("genre");
                if (genre != null && genre.length() > 0) {
                    String g = genre.optString(0, "").trim();
                    if (!g.isEmpty()) return g;
                }
            } catch (Exception ignored) {}
        }
        // Try page genre links
        Element genreLink = doc.selectFirst("a.filter-chip");
        if (genreLink != null) {
            String g = genreLink.text().trim();
            if (!g.isEmpty()) return g;
        }
        return "";
    }
    /**
     * Same AniList-then-page order as related, but with up to 30 cards per grid and no cap on the
     * total. Only the AniList step and the Relations section are consulted, so an empty list means
     * neither had entries.
     */
    public List<AnimeItem> relations(AnimeItem anime) throws Exception {
        try {
            int mediaId = aniListSearchId(anime.title);
            if (mediaId > 0) {
                List<AnimeItem> aniList = aniListRelations(mediaId);
                if (aniList != null && !aniList.isEmpty()) return aniList;
            }
        } catch (Exception ignored) {}
        String html = get(animePath(anime), PRIMARY_BASE + "/");
        Document doc = Jsoup.parse(html, PRIMARY_BASE);
        for (Element h3 : doc.select("h3:contains(Relations)")) {
            Element section = h3.parent().parent();
            List<AnimeItem> items = new ArrayList<>();
            for (Element grid : section.select(".anime-grid")) items.addAll(parseCards(grid.outerHtml(), 30));
            if (items.isEmpty()) {
                for (Element panel : section.select("div[x-show]")) {
                    Element grid = panel.selectFirst(".anime-grid");
                    if (grid != null) items.addAll(parseCards(grid.outerHtml(), 30));
                }
            }
            // The first Relations heading whose section yields cards returns them, even if
            // removing the current title leaves the list empty.
            if (!items.isEmpty()) return withoutCurrent(items, anime);
        }
        
        return new ArrayList<>();
    }
    /**
     * AniList sequel and prequel titles come first; otherwise the page's Seasons heading is used.
     * The first heading that has a scroll container returns its cards, even if all of them are
     * filtered out as the current title.
     */
    public List<AnimeItem> seasons(AnimeItem anime) throws Exception {
        // AniList sequel/prequel chain
        try {
            int mediaId = aniListSearchId(anime.title);
            if (mediaId > 0) {
                List<AnimeItem> aniList = aniListSeasons(mediaId);
                if (aniList != null && !aniList.isEmpty()) return aniList;
            }
        } catch (Exception ignored) {}
        // HTML "Seasons" section
        String html = get(animePath(anime), PRIMARY_BASE + "/");
        Document doc = Jsoup.parse(html, PRIMARY_BASE);
        for (Element h3 : doc.select("h3:contains(Seasons)")) {
            Element scrollContainer = null;
            Element current = h3;
            // Climbs up to 10 ancestors and searches each one's whole subtree, so a scroll row
            // placed beside the heading rather than inside it is still found; the nearest ancestor
            // wins.
            for (int i = 0; i < 10 && current != null; i++) {
                scrollContainer = current.selectFirst("div.overflow-x-auto");
                if (scrollContainer != null) break;
                current = current.parent();
            }
            if (scrollContainer == null) continue;
            List<AnimeItem> seasons = parseSeasonCards(scrollContainer, 20);
            return withoutCurrent(seasons, anime);
        }
        return new ArrayList<>();
    }

    /**
     * Requires an id from playbackId or the url, else throws. Each episode takes its number from
     * the JSON, or its 1-based position when absent, so a missing number at index 2 gives Episode
     * 3 and 3.0. The anime title and id are attached for the secondary lookup and playback.
     */
    public List<EpisodeItem> episodes(AnimeItem anime) throws Exception {
        String animeId = animeId(anime);
        JSONObject root = getJson("/api/frontend/anime/" + enc(animeId) + "/episodes");
        JSONArray arr = root.optJSONArray("episodes");
        if (arr == null) return Collections.emptyList();
        List<EpisodeItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String num = o.optString("number", String.valueOf(i + 1));
            EpisodeItem episode = new EpisodeItem("Episode " + num, o.optString("id"), anime.thumbnail, (float) o.optDouble("number", i + 1));
            episode.postTitle = anime.title;
            episode.playbackId = animeId;
            out.add(episode);
        }
        return out;
    }

    public List<EpisodeItem> episodes(String animeUrl) {
        return Collections.emptyList();
    }

    public List<VideoSource> videos(String episodeId) {
        return Collections.emptyList();
    }

    /**
     * Returns the first source judged an English dub, else the first source found.
     */
    public VideoSource resolveVideo(EpisodeItem ep) throws Exception {
        List<VideoSource> sources = resolveVideoSources(ep);
        if (sources.isEmpty()) throw new IOException("HLS stream not found");
        // Prefer dub sources
        for (VideoSource s : sources) {
            if (isDubSource(s)) return s;
        }
        return sources.get(0);
    }

    /**
     * For each audio language with an embed_url, fetches the embed page and takes the first master
     * playlist URL in it. Server labels count only languages that produced a stream: if the second
     * of three has no match, the others become Server S1 and Server S2. A failed embed request
     * throws and stops the loop, discarding sources already found.
     */
    public List<VideoSource> resolveVideoSources(EpisodeItem ep) throws Exception {
        JSONObject root = getJson("/api/frontend/episode/" + enc(ep.url) + "/languages");
        JSONArray langs = root.optJSONArray("languages");
        // An absent or empty language list throws before any embed page is fetched.
        if (langs == null || langs.length() == 0) throw new IOException("No audio language found");
        List<VideoSource> sources = new ArrayList<>();
        for (int i = 0; i < langs.length(); i++) {
            JSONObject lang = langs.getJSONObject(i);
            String embed = lang.optString("embed_url");
            if (embed.isEmpty()) continue;
            String html = get(embed, PRIMARY_BASE + "/");
            Matcher matcher = HLS_PATTERN.matcher(html);
            if (matcher.find()) {
                String label = first(lang.optString("name"), lang.optString("code"), "Source");
                String serverLabel = "Server S" + (sources.size() + 1);
                VideoSource vs = new VideoSource(label, matcher.group(), label, serverLabel);
                vs.source = "primary";
                sources.add(vs);
            }
        }
        // Languages without an embed URL or without a playlist match are skipped; if all of them
        // are, the call fails here.
        if (sources.isEmpty()) throw new IOException("HLS stream not found");
        return sources;
    }

    /** Try secondary source for an episode. Returns null if not found. */
    public List<VideoSource> trySecondarySources(EpisodeItem ep) {
        // Returns null, not an empty list, when the episode has no series title or when every
        // candidate slug fails or yields nothing, so callers must check for null.
        if (ep.postTitle == null || ep.postTitle.isEmpty()) return null;
        try {
            List<String> slugs = secondaryClient.searchSlugs(ep.postTitle);
            for (String slug : slugs) {
                try {
                    // The cast truncates the episode number, so 12.5 looks up episode 12.
                    int epNum = (int) ep.number;
                    // Slugs are tried in search order, and a failure on one moves on to the next.
                    List<VideoSource> sources = secondaryClient.resolveVideoSources(slug, epNum);
                    if (sources != null && !sources.isEmpty()) return sources;
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Returns true for English dub sources based on language and quality labels. */
    public boolean isDubSource(VideoSource src) {
        // Joins language and quality, lowercases them, and looks for eng, dub or english. Language
        // English gives true, while Japanese with quality Sub gives false.
        String lang = (src.language != null ? src.language : "") + " " + (src.quality != null ? src.quality : "");
        lang = lang.toLowerCase(Locale.US);
        return lang.contains("eng") || lang.contains("dub") || lang.contains("english");
    }

    /**
     * Fetches a site route and keeps at most 80 cards with distinct ids.
     */
    private List<AnimeItem> catalog(String path) throws Exception {
        String html = get(path, PRIMARY_BASE + "/");
        return parseCards(html, 80);
    }
    /**
     * Page 1 tries the site before Jikan, and later pages ask Jikan first with the site as second
     * choice. Errors from the first two attempts are swallowed; the final Jikan call may throw or
     * return an empty list. The page number is read back out of the route string.
     */
    private List<AnimeItem> catalogOrJikan(String path, String jikanType, String filter) throws Exception {
        int page = pageFromRoute(path);
        // Later pages try Jikan first, then the upstream catalog.
        if (page > 1) {
            try {
                List<AnimeItem> jikan = jikanTop(jikanType, filter, 80, page);
                if (jikan != null && !jikan.isEmpty()) return jikan;
            } catch (Exception ignored) {}
        }
        try {
            List<AnimeItem> primary = catalog(path);
            if (primary != null && !primary.isEmpty()) return primary;
        } catch (Exception ignored) {}
        // Return whatever Jikan gives, even if it is empty.
        return jikanTop(jikanType, filter, 80, page);
    }
    private List<AnimeItem> jikanTop(String type, String filter, int limit) throws Exception { return jikanTop(type, filter, limit, 1); }
    private List<AnimeItem> jikanTop(String type, String filter, int limit, int page) throws Exception {
        // limit is clamped to 1..25 in the URL, so callers passing 80 receive at most 25 items.
        // type and filter are each optional.
        StringBuilder url = new StringBuilder(JIKAN).append("/top/anime?limit=").append(Math.max(1, Math.min(25, limit))).append("&page=").append(Math.max(1, page));
        if (type != null && !type.isEmpty()) url.append("&type=").append(enc(type));
        if (filter != null && !filter.isEmpty()) url.append("&filter=").append(enc(filter));
        JSONObject root = getJsonUrl(url.toString());
        JSONArray arr = root.optJSONArray("data");
        if (arr == null) return Collections.emptyList();
        List<AnimeItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length() && out.size() < limit; i++) {
            AnimeItem item = fromJikanAnime(arr.getJSONObject(i));
            // Entries with neither an English nor a default title are dropped.
            if (item.title != null && !item.title.isEmpty()) out.add(item);
        }
        return out;
    }

    /**
     * Collects anime links in document order, keyed by the numeric id at the end of the href, so
     * repeated links to one title count once and the first link for each id decides the card.
     */
    private List<AnimeItem> parseCards(String html, int limit) {
        Document doc = Jsoup.parse(html, PRIMARY_BASE);
        LinkedHashMap<String, AnimeItem> map = new LinkedHashMap<>();
        for (Element link : doc.select("a[href*=/anime/]")) {
            String href = link.absUrl("href");
            String id = idFromUrl(href);
            if (id.isEmpty() || map.containsKey(id)) continue;
            Element img = link.selectFirst("img");
            // The title comes from the link's title attribute, then the image alt text, then the
            // visible text; titles shorter than 2 characters are skipped.
            String title = cleanTitle(first(link.attr("title"), img == null ? "" : img.attr("alt"), link.text()));
            if (title.isEmpty() || title.length() < 2) continue;
            String image = img == null ? "" : img.absUrl("src");
            AnimeItem item = new AnimeItem(title, href, first(image, posterUrl(id)));
            item.playbackId = id;
            item.banner = item.thumbnail;
            Element typeEl = link.selectFirst(".badge.badge-orange"), ratingEl = link.selectFirst(".badge.badge-gray");
            // Badges may sit outside the link, so up to six ancestors are searched. Each badge
            // keeps the first match found, starting nearest the link.
            if (typeEl == null || ratingEl == null) {
                Element parent = link.parent();
                for (int i = 0; i < 6 && parent != null; i++, parent = parent.parent()) {
                    if (typeEl == null) typeEl = parent.selectFirst(".badge.badge-orange");
                    if (ratingEl == null) ratingEl = parent.selectFirst(".badge.badge-gray");
                    if (typeEl != null && ratingEl != null) break;
                }
            }
            // Without an orange badge, the type is guessed from the link text and defaults to HD.
            item.quality = typeEl != null ? typeEl.text().trim() : inferType(link.text());
            item.year = inferYear(link.text());
            item.genres = "";
            String rText = ratingEl == null ? "" : ratingEl.text().trim();
            // Takes the first number from the grey badge, so ★ 8.45 gives 8.45. A badge with no
            // digits keeps its text, and no badge leaves rating blank.
            Matcher m = Pattern.compile("(\\d+\\.?\\d*)").matcher(rText);
            item.rating = ratingEl != null && m.find() ? m.group(1) : rText;
            item.status = "";
            map.put(id, item);
            if (map.size() >= limit) break;
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Like parseCards, but keeps duplicates and reads a season badge: badge text 2 yields episode
     * Season 2, rating S2 and isSeason true. Cards without a badge get a blank rating, and the
     * type badge is looked for only in the link's direct parent.
     */
    private List<AnimeItem> parseSeasonCards(Element container, int limit) {
        List<AnimeItem> out = new ArrayList<>();
        for (Element link : container.select("a[href*=/anime/]")) {
            String href = link.absUrl("href");
            String id = idFromUrl(href);
            if (id.isEmpty()) continue;
            Element img = link.selectFirst("img");
            String title = cleanTitle(first(link.attr("title"), img == null ? "" : img.attr("alt"), link.text()));
            if (title.isEmpty() || title.length() < 2) continue;
            String image = img == null ? "" : img.absUrl("src");
            AnimeItem seasonItem = new AnimeItem(title, href, first(image, posterUrl(id)));
            seasonItem.playbackId = id;
            seasonItem.banner = seasonItem.thumbnail;
            Element seasonBadge = link.selectFirst("span.absolute.top-2.left-2");
            if (seasonBadge != null) {
                seasonItem.episode = "Season " + seasonBadge.text().trim();
                seasonItem.rating = "S" + seasonBadge.text().trim();
                seasonItem.isSeason = true;
            } else {
                seasonItem.rating = "";
            }
            Element typeEl = link.parent() == null ? null : link.parent().selectFirst(".badge.badge-orange");
            seasonItem.quality = typeEl != null ? typeEl.text().trim() : inferType(link.text());
            seasonItem.year = inferYear(link.text());
            seasonItem.status = "";
            out.add(seasonItem);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Uses the item's url when it contains /anime/, making it absolute if it is relative;
     * otherwise rebuilds /anime/slug-id from the title. animeId runs first, so an item with no id
     * throws even when its url would do.
     */
    private String animePath(AnimeItem anime) throws Exception {
        String id = animeId(anime);
        return anime.url != null && anime.url.contains("/anime/") ? (anime.url.startsWith("http") ? anime.url : PRIMARY_BASE + anime.url) : "/anime/" + slug(anime.title) + "-" + id;
    }
    /**
     * playbackId wins over an id parsed from the url, and a blank result throws IOException.
     */
    private String animeId(AnimeItem anime) throws IOException { String id = first(anime.playbackId, idFromUrl(anime.url)); if (id.isEmpty()) throw new IOException("Missing anime id"); return id; }
    /**
     * Takes the digits after the last hyphen at the end of the url, ignoring a trailing query or
     * fragment. For example, /anime/show-name-21?ep=3 gives 21, and a url without such a suffix
     * gives an empty string.
     */
    private String idFromUrl(String url) { if (url == null) return ""; Matcher m = Pattern.compile("-(\\d+)(?:[#?].*)?$").matcher(url); return m.find() ? m.group(1) : ""; }
    /**
     * Builds a CDN poster address from the id. A blank id gives an empty string, so first() moves
     * on to the next candidate.
     */
    private String posterUrl(String id) { return id == null || id.isEmpty() ? "" : "https://cdn.anidb.app/posters/" + id + ".jpg"; }
    /**
     * Parses the body of a site-relative or absolute GET as a JSON object and throws if it is not
     * one.
     */
    private JSONObject getJson(String path) throws Exception { return new JSONObject(get(path, PRIMARY_BASE + "/")); }
    /**
     * Relative paths get the site base prefixed. Every GET, Jikan ones included, sends the mobile
     * User-Agent and the given Referer. A non-2xx status or a missing body throws an IOException
     * carrying the status code, and the response is closed after the body is read.
     */
    private String get(String path, String referer) throws IOException {
        String url = path.startsWith("http") ? path : PRIMARY_BASE + path;
        Request request = new Request.Builder().url(url).header("User-Agent", UA).header("Accept", "text/html,application/json,*/*").header("Referer", referer).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("AniDB HTTP " + response.code());
            return response.body().string();
        }
    }

    /**
     * Form-encodes as UTF-8, so spaces become +; null is treated as empty.
     */
    private String enc(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
    /**
     * Lowercases the title and turns each run of non-alphanumerics into one hyphen, trimming
     * hyphens at either end, so Re:Zero - Starting Life gives re-zero-starting-life. A null or
     * all-symbol title gives anime.
     */
    private String slug(String title) { String s = title == null ? "anime" : title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", ""); return s.isEmpty() ? "anime" : s; }
    /**
     * Decodes a few HTML entities, removes the site-name suffix that page titles end with
     * (optionally preceded by a watch-online phrase), and collapses whitespace.
     */
    private String cleanTitle(String value) { return value == null ? "" : decode(value).replaceAll("\\s+—\\s+(?:Watch Online Free\\s+—\\s+)?AniDB$", "").replaceAll("\\s+AniDB$", "").replaceAll("\\s+", " ").trim(); }
    /**
     * Returns the first listed type found case-insensitively in the text, checked in list order,
     * so text holding both TV and Movie yields TV; no match gives HD.
     */
    private String inferType(String text) { String t = text == null ? "" : text; for (String item : new String[]{"TV", "Movie", "ONA", "OVA", "Special", "Music"}) if (t.toLowerCase(Locale.US).contains(item.toLowerCase(Locale.US))) return item; return "HD"; }
    /**
     * Returns the first standalone 19xx or 20xx number, so Aired Apr 2023 to 2024 gives 2023; no
     * match gives an empty string.
     */
    private String inferYear(String text) { Matcher m = Pattern.compile("\\b(19|20)\\d{2}\\b").matcher(text == null ? "" : text); return m.find() ? m.group() : ""; }
    /**
     * True only when the whole trimmed value is a 19xx or 20xx year, so Fall 2023 is rejected.
     */
    private boolean looksLikeYear(String value) { return value != null && Pattern.matches("(19|20)\\d{2}", value.trim()); }
    /**
     * For each heading that mentions synopsis, returns the text of the first following sibling
     * that has any. Headings with no text after them are passed over.
     */
    private String findSynopsis(Document doc) { for (Element h : doc.select("h1,h2,h3,h4")) if (h.text().toLowerCase(Locale.US).contains("synopsis")) { Element n = h.nextElementSibling(); while (n != null) { String t = n.text().trim(); if (!t.isEmpty()) return t; n = n.nextElementSibling(); } } return ""; }
    /**
     * Builds label-to-value facts, first from dt/dd pairs, then from any li, div, p or span whose
     * text has a colon within its first 18 characters and something after it, so Status: Finished
     * Airing gives Status and Finished Airing. Text labels keep only letters and spaces, and the
     * first value for a label wins, so dt/dd entries beat text matches. select returns elements in
     * document order, so an enclosing element is met before its children and its longer combined
     * text can claim a label first.
     */
    private Map<String, String> detailFacts(Document doc) {
        Map<String, String> facts = new LinkedHashMap<>();
        for (Element dt : doc.select("dt")) { Element dd = dt.nextElementSibling(); if (dd != null && "dd".equalsIgnoreCase(dd.tagName())) facts.put(dt.text().replace(":", "").trim(), dd.text().trim()); }
        for (Element el : doc.select("li,div,p,span")) { String t = el.text().replace('\u00A0', ' ').trim(); int i = t.indexOf(':'); if (i > 0 && i <= 18 && t.length() > i + 1) { String k = t.substring(0, i).replaceAll("[^A-Za-z ]", "").trim(), v = t.substring(i + 1).trim(); if (!k.isEmpty() && !v.isEmpty() && !facts.containsKey(k)) facts.put(k, v); } }
        return facts;
    }
    /**
     * Only fills fields that are still blank, because the item's own value comes first in each
     * first() call. Any Jikan error is swallowed.
     */
    private void enrichWithJikan(AnimeItem item) {
        try { List<AnimeItem> hits = jikanSearch(item.title, 1); if (!hits.isEmpty()) { AnimeItem j = hits.get(0); item.genres = first(item.genres, j.genres); item.year = first(item.year, j.year); item.rating = first(item.rating, j.rating); item.quality = first(item.quality, j.quality); item.status = first(item.status, j.status); item.banner = first(item.banner, j.banner, j.thumbnail); item.thumbnail = first(item.thumbnail, j.thumbnail); } } catch (Exception ignored) {}
    }
    private List<AnimeItem> jikanSearch(String query, int limit) throws Exception { return jikanSearch(query, limit, 1); }
    /**
     * Blank queries skip the request. limit is clamped to 1..25 for the URL and also caps the
     * loop, so limit 1 keeps only the top hit.
     */
    private List<AnimeItem> jikanSearch(String query, int limit, int page) throws Exception {
        if (query == null || query.trim().isEmpty()) return Collections.emptyList();
        JSONObject root = getJsonUrl(JIKAN + "/anime?q=" + enc(query) + "&limit=" + Math.max(1, Math.min(25, limit)) + "&page=" + Math.max(1, page));
        JSONArray arr = root.optJSONArray("data");
        if (arr == null) return Collections.emptyList();
        List<AnimeItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length() && out.size() < limit; i++) out.add(fromJikanAnime(arr.getJSONObject(i)));
        return out;
    }
    /**
     * Maps a Jikan anime object, placing mal_id into a primary-site path as is done with AniList
     * ids. Jikan's age rating goes into status, and score is formatted with one decimal, so 8.47
     * becomes 8.5; a null score leaves rating blank.
     */
    private AnimeItem fromJikanAnime(JSONObject a) {
        AnimeItem item = new AnimeItem();
        item.title = first(a.optString("title_english"), a.optString("title"));
        String id = String.valueOf(a.optInt("mal_id", 0)); item.playbackId = id.equals("0") ? "" : id;
        item.url = PRIMARY_BASE + "/anime/" + slug(item.title) + "-" + item.playbackId;
        JSONObject images = a.optJSONObject("images"); JSONObject jpg = images == null ? null : images.optJSONObject("jpg");
        item.thumbnail = jpg == null ? "" : first(jpg.optString("large_image_url"), jpg.optString("image_url")); item.banner = item.thumbnail;
        item.description = a.optString("synopsis"); item.year = a.optString("year"); item.quality = first(a.optString("type"), "HD"); item.status = a.optString("rating"); item.rating = a.isNull("score") ? "" : String.format(Locale.US, "%.1f", a.optDouble("score")); item.genres = names(a.optJSONArray("genres")); return item;
    }
    /**
     * Drops items that match the current anime by id, or by title reduced to lowercase letters and
     * digits, so Re:Zero and re zero count as equal. A blank id or title disables that test, and
     * empty input returns an immutable empty list.
     */
    private List<AnimeItem> withoutCurrent(List<AnimeItem> items, AnimeItem anime) { if (items == null || items.isEmpty()) return Collections.emptyList(); List<AnimeItem> out = new ArrayList<>(); String title = normalizeTitle(anime.title), id = first(anime.playbackId, idFromUrl(anime.url)); for (AnimeItem item : items) { String itemId = first(item.playbackId, idFromUrl(item.url)); if ((!id.isEmpty() && id.equals(itemId)) || (!title.isEmpty() && title.equals(normalizeTitle(item.title)))) continue; out.add(item); } return out; }
    /**
     * Reads the first page parameter, so /browse?sort=x&page=3 gives 3. A missing parameter, 0, or
     * more digits than an int holds gives 1.
     */
    private int pageFromRoute(String path) {
        Matcher m = Pattern.compile("[?&]page=(\\d+)").matcher(path == null ? "" : path);
        if (!m.find()) return 1;
        try { return Math.max(1, Integer.parseInt(m.group(1))); } catch (Exception ignored) { return 1; }
    }
    /**
     * Joins the name of each Jikan genre object with commas, skipping non-objects and blank names.
     */
    private String names(JSONArray arr) { if (arr == null) return ""; List<String> out = new ArrayList<>(); for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null && !o.optString("name").isEmpty()) out.add(o.optString("name")); } return String.join(", ", out); }
    /**
     * Joins AniList's plain genre strings with commas, skipping blanks.
     */
    private String stringList(JSONArray arr) { if (arr == null) return ""; List<String> out = new ArrayList<>(); for (int i = 0; i < arr.length(); i++) { String v = arr.optString(i, ""); if (!v.isEmpty()) out.add(v); } return String.join(", ", out); }
    /**
     * Returns the first listed word found anywhere in the lowercased title, checked in list order,
     * so a title containing game returns game; no match gives an empty string.
     */
    private String firstGenreLikeWord(String title) {
        String known = title == null ? "" : title.toLowerCase(Locale.US);
        for (String g : new String[]{"action", "adventure", "romance", "comedy", "drama", "fantasy", "game", "psychological", "thriller", "school", "seinen", "shounen", "supernatural"})
            if (known.contains(g)) return g;
        return "";
    }
    /**
     * Keeps only lowercase letters and digits, so punctuation and spacing do not affect the
     * comparison.
     */
    private String normalizeTitle(String value) { return value == null ? "" : value.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "").trim(); }
    private String attr(Document doc, String selector, String attr) { Element el = doc.selectFirst(selector); return el == null ? "" : el.attr(attr); }
    /**
     * Copies the listed fields one by one. premiereDate and isSeason are not among them, so they
     * keep whatever the no-arg constructor sets.
     */
    private AnimeItem copy(AnimeItem src) {
        AnimeItem out = new AnimeItem();
        out.title = src.title; out.url = src.url; out.thumbnail = src.thumbnail; out.description = src.description; out.genres = src.genres; out.studio = src.studio; out.episode = src.episode; out.quality = src.quality; out.year = src.year; out.banner = src.banner; out.status = src.status; out.rating = src.rating; out.playbackId = src.playbackId; out.altTitles = src.altTitles; return out;
    }
    /**
     * Replaces only these six entity forms and leaves any other entity as written.
     */
    private String decode(String v) { return v == null ? "" : v.replace("&amp;", "&").replace("&#039;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " "); }
    /**
     * Returns the first value that is not null, blank or the literal text null, trimmed, or an
     * empty string when none qualifies. Callers chain arguments to express their fallback order.
     */
    private String first(String... values) { for (String v : values) if (v != null && !v.trim().isEmpty() && !"null".equalsIgnoreCase(v.trim())) return v.trim(); return ""; }
    /**
     * Goes through get, so the site Referer and User-Agent are sent to the other API hosts too.
     * The body is parsed as a JSON object, and the call throws if it is not one.
     */
    private JSONObject getJsonUrl(String url) throws Exception { return new JSONObject(get(url, PRIMARY_BASE + "/")); }
}
