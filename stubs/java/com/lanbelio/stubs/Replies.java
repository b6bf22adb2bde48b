// Stand-in replies for the app's web hosts, each computed from the Catalogue and the request:
// anidb.app (browse, home and title pages; schedule, episode and language JSON; embed pages),
// hls.anidb.app (HLS playlists and segments), cdn.anidb.app (posters), graphql.anilist.co
// (the GraphQL queries the app sends), api.jikan.moe (v4 top, search, upcoming season),
// api.aniskip.com (v2 skip times) and anineko.to (search JSON, watch, episode and embed pages,
// and their HLS streams).
package com.lanbelio.stubs;

import static com.lanbelio.stubs.Catalogue.byId;
import static com.lanbelio.stubs.Catalogue.find;
import static com.lanbelio.stubs.Catalogue.ids;
import static com.lanbelio.stubs.Catalogue.where;

import com.lanbelio.stubs.Catalogue.Title;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Replies {
    /** Smaller than the catalogue, so browsing has several pages. */
    static final int PAGE_SIZE = 8;
    static final int SEGMENTS = 4;
    /** The master playlist's variants, deliberately not in height order. */
    static final int[] HEIGHTS = {480, 1080, 720};
    private static final Pattern HLS = Pattern.compile("/stream/(.+)/(?:master\\.m3u8|(\\d+)p/(?:index\\.m3u8|seg-(\\d+)\\.ts))");

    private Replies() {
    }

    static MockResponse reply(String host, RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        switch (host) {
            case "anidb.app": return anidb(path, url);
            case "hls.anidb.app": return hls(path, Replies::primaryStream);
            case "cdn.anidb.app": return poster(path);
            case "graphql.anilist.co": return "POST".equals(request.getMethod()) ? anilist(new JSONObject(request.getBody().readUtf8())) : notFound();
            case "api.jikan.moe": return jikan(path, url);
            case "api.aniskip.com": return aniskip(path, url);
            case "anineko.to": return anineko(path, url);
            default: return notFound();
        }
    }

    // ── anidb.app ──────────────────────────────────────────────────────

    private static MockResponse anidb(String path, HttpUrl url) throws Exception {
        Matcher m;
        if (path.equals("/browse")) return html("Browse — AniDB", browse(url));
        if (path.equals("/home")) {
            List<Title> trending = where(t -> !t.upcoming());
            trending.sort(Comparator.comparing((Title t) -> !t.airing()).thenComparingInt(t -> -t.members));
            return html("Home — AniDB", "<section><h2>Trending</h2><div class=\"anime-grid\">" + cards(trending.subList(0, 10)) + "</div></section>");
        }
        if ((m = match("/anime/[^/]*-(\\d+)", path)) != null) {
            Title t = byId(Integer.parseInt(m.group(1)));
            if (t == null) return notFound();
            String head = "<meta property=\"og:title\" content=\"" + esc(t.en) + " — AniDB\"><meta property=\"og:image\" content=\"" + t.poster() + "\">"
                    + "<meta name=\"description\" content=\"" + esc(t.synopsis) + "\">";
            return html(t.en + " — Watch Online Free — AniDB", titlePage(t), head);
        }
        if (path.equals("/api/frontend/schedule")) return schedule(url.queryParameter("date"), url.queryParameter("tz"));
        if ((m = match("/api/frontend/anime/(\\d+)/episodes", path)) != null) {
            Title t = byId(Integer.parseInt(m.group(1)));
            if (t == null) return notFound();
            JSONArray eps = new JSONArray();
            for (int n = 1; !t.upcoming() && n <= t.eps; n++) eps.put(new JSONObject().put("id", t.id + "-" + n).put("number", n).put("title", "Episode " + n));
            return json(new JSONObject().put("anime_id", t.id).put("episodes", eps));
        }
        if ((m = match("/api/frontend/episode/(\\d+-\\d+)/languages", path)) != null) {
            Title t = episode(m.group(1));
            if (t == null) return notFound();
            JSONArray langs = new JSONArray();
            for (String code : t.langs) {
                String name = code.equals("dub") ? "English (Dub)" : "Japanese (Sub)";
                langs.put(new JSONObject().put("code", code).put("name", name).put("embed_url", "https://anidb.app/embed/" + m.group(1) + "/" + code));
            }
            return json(new JSONObject().put("episode_id", m.group(1)).put("languages", langs));
        }
        if ((m = match("/embed/(\\d+-\\d+/\\w+)", path)) != null) {
            return primaryStream(m.group(1)) ? player("https://hls.anidb.app/stream/" + m.group(1) + "/master.m3u8") : notFound();
        }
        return notFound();
    }

    /** The title of an episode id "<anime id>-<number>", or null when there is no such episode. */
    private static Title episode(String episodeId) {
        Matcher m = match("(\\d+)-(\\d+)", episodeId);
        Title t = m == null ? null : byId(Integer.parseInt(m.group(1)));
        return t != null && !t.upcoming() && Integer.parseInt(m.group(2)) >= 1 && Integer.parseInt(m.group(2)) <= t.eps ? t : null;
    }

    /** Whether a stream key "<episode id>/<sub|dub>" names a language the episode has. */
    private static boolean primaryStream(String key) {
        String[] parts = key.split("/");
        return parts.length == 2 && episode(parts[0]) != null && episode(parts[0]).langs.contains(parts[1]);
    }

    private static String browse(HttpUrl url) {
        String q = param(url, "q"), type = param(url, "type"), status = param(url, "status"), genre = param(url, "genre");
        List<Title> list = where(t -> (q.isEmpty() || t.named(q)) && (type.isEmpty() || t.type.equalsIgnoreCase(type))
                && (status.isEmpty() || t.status.equalsIgnoreCase(status)) && (genre.isEmpty() || t.hasGenre(genre)));
        list.sort(switch (param(url, "sort")) {
            case "order_updated" -> Comparator.comparing(Title::upcoming).thenComparing(t -> t.premiere, Comparator.reverseOrder());
            case "order_favorites" -> Comparator.comparingInt(t -> -t.favorites());
            case "order_score" -> Comparator.comparingDouble(t -> -t.score);
            case "order_top_airing" -> Comparator.comparing((Title t) -> !t.airing()).thenComparingDouble(t -> -t.score);
            default -> Comparator.comparingInt(t -> -t.members);
        });
        int page = intParam(url, "page", 1);
        String next = page * PAGE_SIZE >= list.size() ? ""
                : "<nav class=\"pager\"><a href=\"/browse?" + url.newBuilder().setQueryParameter("page", String.valueOf(page + 1)).build().encodedQuery() + "\">Next</a></nav>";
        return "<h1>Browse</h1><div class=\"anime-grid\">" + cards(Catalogue.page(list, page, PAGE_SIZE)) + "</div>" + next;
    }

    private static String titlePage(Title t) {
        StringBuilder b = new StringBuilder("<h1>").append(esc(t.en)).append("</h1><p class=\"romaji\">").append(esc(t.ro)).append("</p>");
        b.append("<section><h2>Synopsis</h2><p>").append(esc(t.synopsis)).append("</p></section><dl>");
        String[][] facts = {{"Type", t.type}, {"Status", t.status}, {"Premiered", t.season()}, {"Episodes", String.valueOf(t.eps)},
                {"Genres", String.join(", ", t.genres)}, {"Score", score(t)}};
        for (String[] f : facts) b.append("<dt>").append(f[0]).append(":</dt><dd>").append(esc(f[1])).append("</dd>");
        b.append("</dl><div class=\"genres\">");
        for (String g : t.genres) b.append("<a class=\"filter-chip\" href=\"/browse?genre=").append(enc(g)).append("\">").append(esc(g)).append("</a>");
        b.append("</div>");
        Map<Title, String> relations = Catalogue.relations(t);
        if (!relations.isEmpty()) {
            b.append("<section><div><h3>Relations</h3></div><div class=\"anime-grid\">");
            relations.forEach((r, type) -> b.append("<div class=\"relation\"><span class=\"relation-type\">").append(type.charAt(0))
                    .append(type.substring(1).toLowerCase().replace('_', ' ')).append("</span>").append(cards(List.of(r))).append("</div>"));
            b.append("</div></section>");
        }
        List<Title> seasons = Catalogue.seasons(t);
        if (!seasons.isEmpty()) {
            b.append("<section><div><h3>Seasons</h3></div><div class=\"overflow-x-auto\"><div class=\"flex\">");
            for (int i = 0; i < seasons.size(); i++) {
                Title s = seasons.get(i);
                b.append("<div class=\"season\">").append(link(s, "<span class=\"absolute top-2 left-2\">" + (i + 1) + "</span>"))
                        .append("<span class=\"badge badge-orange\">").append(s.type).append("</span></div>");
            }
            b.append("</div></div></section>");
        }
        if (!t.recs.isEmpty()) {
            b.append("<section><h2>You Might Also Like</h2><div class=\"anime-grid\">").append(cards(ids(t.recs))).append("</div></section>");
        }
        return b.toString();
    }

    private static String cards(List<Title> titles) {
        StringBuilder b = new StringBuilder();
        for (Title t : titles) {
            String badges = "<span class=\"badge badge-orange\">" + t.type + "</span><span class=\"badge badge-gray\">" + (t.score > 0 ? "★ " : "") + score(t) + "</span>";
            b.append("<div class=\"card\">").append(link(t, badges)).append("</div>");
        }
        return b.toString();
    }

    /** A title's link: its poster, the given badges and its year. */
    private static String link(Title t, String badges) {
        return "<a href=\"" + t.path() + "\" title=\"" + esc(t.en) + "\"><img src=\"" + t.poster() + "\" alt=\"" + esc(t.en) + "\">" + badges
                + " <span class=\"year\">" + t.premiere.getYear() + "</span></a>";
    }

    /** Titles airing on the weekday of date, with the episode due that day and its time in tz. */
    private static MockResponse schedule(String date, String tz) throws Exception {
        LocalDate day;
        ZoneId zone;
        try {
            day = LocalDate.parse(date);
            zone = ZoneId.of(tz);
        } catch (DateTimeException | NullPointerException e) {
            return json(new JSONObject().put("error", "date and tz are required"), 422);
        }
        JSONArray rows = new JSONArray();
        for (Title t : where(Title::airing)) {
            long weeks = ChronoUnit.WEEKS.between(t.premiere, day);
            if (t.premiere.getDayOfWeek() != day.getDayOfWeek() || day.isBefore(t.premiere) || weeks >= t.eps) continue;
            rows.put(new JSONObject().put("anime_id", String.valueOf(t.id)).put("anime_title", t.en).put("anime_url", "https://anidb.app" + t.path())
                    .put("anime_poster", t.poster()).put("episode_name", "Episode " + (weeks + 1))
                    .put("airing_at", ZonedDateTime.of(day, LocalTime.of(17 + t.id % 6, 30), zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
        }
        return json(new JSONObject().put("date", date).put("tz", tz).put("schedules", rows));
    }

    // ── HLS (hls.anidb.app, and anineko.to's own streams) ───────────────

    /** Master playlist (variants not in height order), media playlists and segments of a known stream. */
    private static MockResponse hls(String path, Predicate<String> known) {
        Matcher m = HLS.matcher(path);
        if (!m.matches() || !known.test(m.group(1))) return notFound();
        String type = "application/vnd.apple.mpegurl";
        if (m.group(2) == null) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (int h : HEIGHTS) {
                b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(h * h * 4).append(",RESOLUTION=").append(h * 16 / 9).append('x').append(h).append('\n');
                b.append(h).append("p/index.m3u8\n");
            }
            return text(b.toString(), type);
        }
        int height = Integer.parseInt(m.group(2));
        if (Arrays.stream(HEIGHTS).noneMatch(h -> h == height)) return notFound();
        if (m.group(3) == null) {
            // Four six-minute segments make a 24-minute episode, the length the skip times assume.
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:360\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < SEGMENTS; i++) b.append("#EXTINF:360.000,\nseg-").append(i).append(".ts\n");
            return text(b.append("#EXT-X-ENDLIST\n").toString(), type);
        }
        int index = Integer.parseInt(m.group(3));
        if (index >= SEGMENTS) return notFound();
        // Transport-stream sized packets (sync byte 0x47), more of them for higher qualities, filled
        // with bytes seeded by stream, quality and index so that every segment differs.
        byte[] data = new byte[188 * height / 60];
        new Random((m.group(1) + "/" + height + "/" + index).hashCode()).nextBytes(data);
        for (int p = 0; p < data.length; p += 188) data[p] = 0x47;
        return bytes(data, "video/mp2t");
    }

    // ── cdn.anidb.app ──────────────────────────────────────────────────

    /** A small PNG in one colour picked from the title's id. */
    private static MockResponse poster(String path) throws Exception {
        Matcher m = match("/posters/(\\d+)\\.jpg", path);
        Title t = m == null ? null : byId(Integer.parseInt(m.group(1)));
        if (t == null) return notFound();
        BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((t.id * 47 % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return bytes(out.toByteArray(), "image/png");
    }

    // ── graphql.anilist.co ─────────────────────────────────────────────

    /** Answers Page { media(...) } and Media(id | search) with recommendations, relations or fields. */
    private static MockResponse anilist(JSONObject body) throws Exception {
        String query = body.optString("query");
        JSONObject vars = body.optJSONObject("variables") == null ? new JSONObject() : body.optJSONObject("variables");
        String search = arg(query, vars, "search"), status = arg(query, vars, "status"), id = arg(query, vars, "id");
        if (query.contains("Page(")) {
            List<Title> list = search != null ? Catalogue.search(search) : where(t -> true);
            list.removeIf(t -> status != null && !status.equals(aniListStatus(t)));
            // Only START_DATE changes the order here. Other AniList sort values, such as
            // POPULARITY_DESC or SCORE_DESC, are ignored, and the search or catalogue order stays.
            if ("START_DATE".equals(arg(query, vars, "sort"))) list.sort(Comparator.comparing(t -> t.premiere));
            // perPage has no upper bound here, while AniList caps a page at 50 items.
            int page = Math.max(1, intArg(query, vars, "page", 1)), perPage = intArg(query, vars, "perPage", 50);
            JSONArray media = new JSONArray();
            for (Title t : Catalogue.page(list, page, perPage)) media.put(aniListMedia(t));
            JSONObject info = new JSONObject().put("currentPage", page).put("perPage", perPage).put("hasNextPage", page * perPage < list.size());
            return json(new JSONObject().put("data", new JSONObject().put("Page", new JSONObject().put("pageInfo", info).put("media", media))));
        }
        List<Title> hits = id != null ? where(x -> String.valueOf(x.id).equals(id)) : search != null ? Catalogue.search(search) : List.of();
        Title t = hits.isEmpty() ? null : hits.get(0);
        if (t == null || !query.contains("Media(")) {
            JSONArray errors = new JSONArray().put(new JSONObject().put("message", "Not Found.").put("status", 404));
            return json(new JSONObject().put("errors", errors).put("data", new JSONObject().put("Media", JSONObject.NULL)), 404);
        }
        // The fields come from a fixed set whatever the query selects. A query for recommendations
        // or relations gets only that one field back, whereas a GraphQL server returns exactly the
        // selected fields.
        JSONObject media = aniListMedia(t);
        if (query.contains("recommendations(")) {
            JSONArray nodes = new JSONArray();
            for (Title r : Catalogue.page(ids(t.recs), intArg(query, vars, "page", 1), intArg(query, vars, "perPage", 25))) {
                nodes.put(new JSONObject().put("mediaRecommendation", aniListMedia(r)));
            }
            media = new JSONObject().put("recommendations", new JSONObject().put("nodes", nodes));
        } else if (query.contains("relations")) {
            JSONArray edges = new JSONArray();
            for (Map.Entry<Title, String> r : Catalogue.relations(t).entrySet()) {
                edges.put(new JSONObject().put("relationType", r.getValue()).put("node", aniListMedia(r.getKey())));
            }
            media = new JSONObject().put("relations", new JSONObject().put("edges", edges));
        }
        return json(new JSONObject().put("data", new JSONObject().put("Media", media)));
    }

    private static JSONObject aniListMedia(Title t) throws Exception {
        return new JSONObject().put("id", t.id).put("idMal", t.mal).put("title", new JSONObject().put("romaji", t.ro).put("english", t.en))
                .put("coverImage", new JSONObject().put("extraLarge", t.poster()).put("large", t.poster())).put("bannerImage", JSONObject.NULL)
                .put("format", t.type.toUpperCase()).put("status", aniListStatus(t)).put("episodes", t.eps).put("genres", new JSONArray(t.genres))
                .put("averageScore", t.score > 0 ? (Object) Math.round(t.score * 10) : JSONObject.NULL)
                .put("startDate", new JSONObject().put("year", t.premiere.getYear()).put("month", t.premiere.getMonthValue()).put("day", t.premiere.getDayOfMonth()));
    }

    private static String aniListStatus(Title t) { return t.upcoming() ? "NOT_YET_RELEASED" : t.airing() ? "RELEASING" : "FINISHED"; }

    /** The value of argument name in the query text (not in its declarations), resolving $variables. */
    private static String arg(String query, JSONObject vars, String name) {
        // A regular expression over the query text stands in for GraphQL parsing. The first
        // argument with this name anywhere in the query is taken, whichever field it belongs to. A
        // malformed query or an unknown field draws no error, unlike AniList.
        Matcher m = Pattern.compile("(?<![$\\w])" + name + "\\s*:\\s*(\\$\\w+|\"[^\"]*\"|[\\w.]+)").matcher(query);
        if (!m.find()) return null;
        String v = m.group(1);
        if (!v.startsWith("$")) return v.replace("\"", "");
        Object value = vars.opt(v.substring(1));
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static int intArg(String query, JSONObject vars, String name, int fallback) {
        String v = arg(query, vars, name);
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : fallback;
    }

    // ── api.jikan.moe/v4 ───────────────────────────────────────────────

    private static MockResponse jikan(String path, HttpUrl url) throws Exception {
        List<Title> list;
        if (path.equals("/v4/top/anime")) {
            String type = param(url, "type"), filter = param(url, "filter");
            // Jikan's filter=upcoming gives only titles that have not aired yet. Here it falls to
            // the default branch, which keeps every title and orders them by score.
            Predicate<Title> keep = switch (filter) {
                case "airing" -> Title::airing;
                case "" -> t -> t.score > 0;
                default -> t -> true;
            };
            list = where(t -> keep.test(t) && (type.isEmpty() || t.type.equalsIgnoreCase(type)));
            list.sort(switch (filter) {
                case "bypopularity" -> Comparator.comparingInt(t -> -t.members);
                case "favorite" -> Comparator.comparingInt(t -> -t.favorites());
                default -> Comparator.comparingDouble(t -> -t.score);
            });
        } else if (path.equals("/v4/anime")) {
            list = Catalogue.search(param(url, "q"));
        } else if (path.equals("/v4/seasons/upcoming")) {
            list = where(Title::upcoming);
            list.sort(Comparator.comparing(t -> t.premiere));
        } else {
            return notFound();
        }
        int page = intParam(url, "page", 1), limit = Math.max(1, Math.min(25, intParam(url, "limit", 25)));
        JSONArray data = new JSONArray();
        for (Title t : Catalogue.page(list, page, limit)) {
            JSONArray genres = new JSONArray();
            for (String g : t.genres) genres.put(new JSONObject().put("name", g));
            String rating = t.hasGenre("Horror") || t.hasGenre("Thriller") ? "R - 17+ (violence & profanity)" : t.hasGenre("Music") ? "G - All Ages" : "PG-13 - Teens 13 or older";
            JSONObject images = new JSONObject().put("jpg", new JSONObject().put("image_url", t.poster()).put("large_image_url", t.poster()));
            data.put(new JSONObject().put("mal_id", t.mal).put("images", images)
                    .put("title", t.ro).put("title_english", t.en).put("type", t.type).put("episodes", t.eps).put("status", t.status)
                    .put("aired", new JSONObject().put("from", t.premiere + "T00:00:00+00:00")).put("score", t.score > 0 ? (Object) t.score : JSONObject.NULL)
                    .put("members", t.members).put("favorites", t.favorites()).put("year", t.premiere.getYear()).put("rating", rating)
                    .put("synopsis", t.synopsis).put("genres", genres));
        }
        JSONObject items = new JSONObject().put("count", data.length()).put("total", list.size()).put("per_page", limit);
        JSONObject pagination = new JSONObject().put("last_visible_page", Math.max(1, (list.size() + limit - 1) / limit))
                .put("has_next_page", page * limit < list.size()).put("current_page", page).put("items", items);
        return json(new JSONObject().put("pagination", pagination).put("data", data));
    }

    // ── api.aniskip.com ────────────────────────────────────────────────

    private static MockResponse aniskip(String path, HttpUrl url) throws Exception {
        Matcher m = match("/v2/skip-times/(\\d+)/(\\d+)", path);
        if (m == null) return notFound();
        Title t = find(x -> String.valueOf(x.mal).equals(m.group(1)));
        int episode = Integer.parseInt(m.group(2));
        JSONArray results = new JSONArray();
        for (String type : url.queryParameterValues("types")) {
            List<Integer> interval = t == null || episode < 1 || episode > t.eps ? List.of() : type.equals("op") ? t.op : type.equals("ed") ? t.ed : List.of();
            if (interval.size() != 2) continue;
            // episodeLength is only echoed back and never filters the results. AniSkip itself uses
            // it to pick submissions made for an episode of about that length, with 0 accepting
            // any.
            results.put(new JSONObject().put("interval", new JSONObject().put("startTime", interval.get(0)).put("endTime", interval.get(1)))
                    .put("skipType", type).put("skipId", t.mal + "-" + episode + "-" + type).put("episodeLength", intParam(url, "episodeLength", 0)));
        }
        boolean found = results.length() > 0;
        String message = found ? "Successfully found skip times" : "No skip times found";
        return json(new JSONObject().put("found", found).put("results", results).put("message", message).put("statusCode", found ? 200 : 404), found ? 200 : 404);
    }

    // ── anineko.to ─────────────────────────────────────────────────────

    private static MockResponse anineko(String path, HttpUrl url) throws Exception {
        if (path.equals("/ajax/search")) {
            String q = param(url, "q").trim();
            JSONArray results = new JSONArray();
            for (Title t : q.isEmpty() ? List.<Title>of() : Catalogue.search(q)) {
                if (t.neko.isEmpty()) continue;
                results.put(new JSONObject().put("title", t.en).put("url", "/watch/" + t.slug()).put("image", t.poster()).put("meta", t.type + " • " + t.premiere.getYear()));
            }
            return json(new JSONObject().put("success", true).put("results", results));
        }
        if (path.startsWith("/stream/")) return hls(path, key -> nekoEpisode(key) != null);
        Matcher m = match("/(watch|embed)/([a-z0-9-]+)(?:/ep-(\\d+)|/(\\d+)/(\\w+))?", path);
        Title t = m == null ? null : nekoTitle(m.group(2));
        if (t == null) return notFound();
        String slug = t.slug();
        if (m.group(1).equals("watch") && m.group(3) == null && m.group(4) == null) {
            StringBuilder b = new StringBuilder("<h1>").append(esc(t.en)).append("</h1><span class=\"nv-pill\">").append(t.status).append("</span>")
                    .append("<p class=\"description\">").append(esc(t.synopsis)).append("</p><div class=\"episodes\">");
            for (int n = 1; n <= t.eps; n++) b.append("<a href=\"/watch/").append(slug).append("/ep-").append(n).append("\">EP ").append(n).append("</a>");
            String head = "<meta property=\"og:image\" content=\"" + t.poster() + "\"><meta property=\"og:description\" content=\"" + esc(t.synopsis) + "\">";
            return html("Watch " + t.en + " — AniNeko", b.append("</div>").toString(), head);
        }
        if (m.group(1).equals("watch") && m.group(3) != null && nekoEpisode(slug + "/" + m.group(3)) != null) {
            StringBuilder b = new StringBuilder("<h1>").append(esc(t.en)).append(" Episode ").append(m.group(3)).append("</h1><div class=\"servers\">");
            for (String code : t.neko) {
                String embed = "https://anineko.to/embed/" + slug + "/" + m.group(3) + "/" + code;
                if (code.equals("sub")) embed += "?sub=" + enc("https://anineko.to/subs/" + slug + "/" + m.group(3) + ".vtt");
                b.append("<button class=\"server\" data-tab=\"").append(code).append("\" data-video=\"").append(esc(embed)).append("\">")
                        .append("HD-").append(t.neko.indexOf(code) + 1).append(" <span>").append(code.equals("dub") ? "Dub" : "Sub").append("</span></button>");
            }
            return html("Watch " + t.en + " Episode " + m.group(3) + " — AniNeko", b.append("</div>").toString());
        }
        if (m.group(1).equals("embed") && m.group(4) != null && nekoEpisode(slug + "/" + m.group(4) + "/" + m.group(5)) != null) {
            return player("https://anineko.to/stream/" + slug + "/" + m.group(4) + "/" + m.group(5) + "/master.m3u8");
        }
        return notFound();
    }

    private static Title nekoTitle(String slug) { return find(t -> !t.neko.isEmpty() && t.slug().equals(slug)); }

    /** The title of an anineko episode key "<slug>/<number>" or "<slug>/<number>/<sub|dub>", or null. */
    private static Title nekoEpisode(String key) {
        String[] parts = key.split("/");
        Title t = nekoTitle(parts[0]);
        boolean ok = t != null && (parts.length == 2 || parts.length == 3 && t.neko.contains(parts[2])) && parts[1].matches("\\d+")
                && Integer.parseInt(parts[1]) >= 1 && Integer.parseInt(parts[1]) <= t.eps;
        return ok ? t : null;
    }

    // ── helpers ────────────────────────────────────────────────────────

    private static MockResponse player(String m3u8) {
        return html("Player", "<div id=\"player\"></div><script>const source = \"" + m3u8 + "\";\nplayer.load({ file: source });</script>");
    }

    private static MockResponse html(String title, String body) { return html(title, body, ""); }

    private static MockResponse html(String title, String body, String head) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + head + "</head>"
                + "<body><main>" + body + "</main></body></html>";
        return text(page, "text/html; charset=utf-8");
    }

    private static MockResponse json(JSONObject o) { return json(o, 200); }

    private static MockResponse json(JSONObject o, int code) { return text(o.toString(), "application/json").setResponseCode(code); }

    private static MockResponse notFound() { return text("Not Found", "text/plain").setResponseCode(404); }

    private static MockResponse text(String body, String type) { return bytes(body.getBytes(StandardCharsets.UTF_8), type); }

    private static MockResponse bytes(byte[] data, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String param(HttpUrl url, String name) { return url.queryParameter(name) == null ? "" : url.queryParameter(name); }

    private static int intParam(HttpUrl url, String name, int fallback) {
        return param(url, name).matches("\\d+") ? Integer.parseInt(param(url, name)) : fallback;
    }

    private static String score(Title t) { return t.score > 0 ? String.valueOf(t.score) : "N/A"; }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
