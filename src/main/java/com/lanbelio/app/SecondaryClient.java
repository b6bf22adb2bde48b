/*
 * Scrapes an external anime site over HTTP to find titles, read a title's metadata and turn an
 * episode page into playable stream entries. search calls the site's JSON search endpoint and
 * turns each result into an AnimeItem whose playbackId is the slug after "/watch/". detail and
 * resolveVideoSources fetch HTML pages keyed by that slug and parse them with Jsoup, and
 * resolveVideoSources calls extractHlsFromEmbed once for each server button. searchSlugs runs up
 * to three searches to map a free-text title to slugs. Page and search requests go through get on
 * a shorter-timeout client, while embed pages use the caller's client, and every public method
 * blocks on network I/O.
 */
package com.lanbelio.app;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * SecondaryClient — fetches anime video sources directly from anineko.to.
 * 
 * All network calls are blocking — call from background threads only.
 */
public class SecondaryClient {

    /**
     * Prefix for every page and search path, and also sent as the Referer on each request.
     */
    private static final String BASE_URL = "https://anineko.to";
    /**
     * Mobile browser User-Agent sent with page, search and embed requests alike.
     */
    private static final String UA = "Mozilla/5.0 (Android 14; Mobile) AppleWebKit/537.36";

    /**
     * Caller-supplied client, used as it is only for embed page fetches.
     */
    private final OkHttpClient client;

    private static final Pattern DIRECT_HLS = Pattern.compile("(https?://[^\"'\\s]*?\\.m3u8[^\"'\\s]*)");
    /**
     * Group 1 is the quoted value of a file, src, source or url assignment (":" or "=") that
     * contains .m3u8 or .mp4; the value may be relative.
     */
    private static final Pattern VAR_HLS = Pattern.compile("(?:file|src|source|url)\\s*[:=]\\s*[\"']([^\"']*\\.(?:m3u8|mp4)[^\"']*)[\"']", Pattern.DOTALL);
    private static final Pattern DATA_HLS = Pattern.compile("data-hls=\"([^\"]+)\"");

    /**
     * Built from the same client with an 8 s connect and 12 s read limit, and used by get.
     */
    private final OkHttpClient quickClient;

    public SecondaryClient(OkHttpClient client) {
        this.client = client;
        this.quickClient = client.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    // ── Search ──────────────────────────────────────────────────────────

    public List<AnimeItem> search(String query) throws Exception {
        // Encoding keeps spaces and symbols in a title from breaking the query string, e.g. "A: B"
        // becomes "A%3A+B".
        String encoded = URLEncoder.encode(query, "UTF-8");
        String url = BASE_URL + "/ajax/search?q=" + encoded;
        String json = get(url, true);

        JSONObject obj = new JSONObject(json);
        // A missing or false success flag is a failure, not an empty result.
        if (!obj.optBoolean("success", false)) {
            throw new IOException("Anineko search failed");
        }

        JSONArray results = obj.optJSONArray("results");
        // A response without a results array gives an empty list instead.
        if (results == null) return new ArrayList<>();

        List<AnimeItem> items = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            AnimeItem item = new AnimeItem();
            item.title = o.optString("title", "");
            item.url = o.optString("url", "");
            item.thumbnail = o.optString("image", "");
            item.quality = o.optString("meta", "");

            // Extract playback ID from URL path: /watch/{slug}
            String href = item.url;
            // Only relative "/watch/slug" URLs give a playbackId, e.g. "/watch/foo-bar" yields
            // "foo-bar"; other forms leave it unset, and searchSlugs then skips that item.
            if (href != null && href.startsWith("/watch/")) {
                item.playbackId = href.substring(7);
            }
            items.add(item);
        }
        return items;
    }

    // ── Detail ──────────────────────────────────────────────────────────

    /**
     * Fetch anime detail from /watch/{slug} HTML page.
     * Returns an AnimeItem with metadata and the highest episode number found.
     */
    public AnimeItem detail(String playbackId) throws Exception {
        // playbackId is inserted unencoded, so it is expected to be a slug as returned by search.
        String url = BASE_URL + "/watch/" + playbackId;
        String html = get(url, false);
        Document doc = Jsoup.parse(html);

        AnimeItem item = new AnimeItem();
        item.playbackId = playbackId;
        item.url = "/watch/" + playbackId;

        // Title from h1
        Element h1 = doc.selectFirst("h1");
        if (h1 != null) item.title = h1.text().trim();

        // Thumbnail from og:image
        Element ogImage = doc.selectFirst("meta[property=og:image]");
        if (ogImage != null) item.thumbnail = ogImage.attr("content");

        // Description
        Element descEl = doc.selectFirst("meta[property=og:description], meta[name=description]");
        if (descEl != null) item.description = descEl.attr("content");
        // Paragraph text is a fallback used only when neither meta tag gave a description.
        if (item.description == null || item.description.isEmpty()) {
            Element descP = doc.selectFirst("p[class*=description], .description p, [class*=desc] p");
            if (descP != null) item.description = descP.text().trim();
        }

        // Status
        Element statusEl = doc.selectFirst("span.nv-pill, [class*=pill]");
        if (statusEl != null) item.status = statusEl.text().trim();

        // Max episode from watch links
        int maxEp = 0;
        // Only links to this slug's own episode pages are counted.
        Elements watchLinks = doc.select("a[href*='/watch/" + playbackId + "/ep-']");
        Pattern epPat = Pattern.compile("/ep-(\\d+)");
        for (Element link : watchLinks) {
            Matcher ep = epPat.matcher(link.attr("href"));
            if (ep.find()) {
                try {
                    int n = Integer.parseInt(ep.group(1));
                    // The largest number wins whatever the link order, e.g. ep-1, ep-12 and ep-3
                    // give 12; numbers too long for an int are skipped by the catch.
                    if (n > maxEp) maxEp = n;
                } catch (Exception ignored) {}
            }
        }
        // No episode links leaves maxEp at 0, stored as an empty string rather than "0".
        item.episode = maxEp > 0 ? String.valueOf(maxEp) : "";

        return item;
    }

    // ── Episode HLS resolution ──────────────────────────────────────────

    /**
     * Extract HLS streams from the anineko watch page.
     * Each server button carries an embed URL; HLS URLs are read from those embed pages.
     *
     * @param watchSlug playbackId from detail/search result
     * @param ep episode number
     * @return list of VideoSource with embedded HLS URLs, or embed URLs if HLS not extractable
     */
    public List<VideoSource> resolveVideoSources(String watchSlug, int ep) throws Exception {
        // e.g. slug "foo" with ep 3 gives "/watch/foo/ep-3".
        String url = BASE_URL + "/watch/" + watchSlug + "/ep-" + ep;
        String html = get(url, false);
        Document doc = Jsoup.parse(html);

        List<VideoSource> sources = new ArrayList<>();
        Elements buttons = doc.select("button[data-video]");
        for (Element btn : buttons) {
            String videoUrl = btn.attr("data-video");
            String tab = btn.attr("data-tab");
            if (videoUrl == null || videoUrl.isEmpty()) continue;

            String label = btn.ownText().trim();
            // Unlabelled buttons are named by how many sources were kept so far, e.g. the third
            // kept button with no text becomes "HD-3".
            if (label.isEmpty()) label = "HD-" + (sources.size() + 1);
            Element meta = btn.selectFirst("span");
            String metaText = meta != null ? meta.text().trim() : "";

            // Extract direct HLS from the embed iframe page
            String hlsUrl = null;
            try {
                // A failing embed is swallowed so one bad server does not drop the others; the
                // entry then keeps the embed URL.
                hlsUrl = extractHlsFromEmbed(videoUrl);
            } catch (Exception ignored) {}

            // Dub only when the span text contains "dub" in any case; any other text, or no span,
            // means Sub.
            String type = metaText.toLowerCase().contains("dub") ? "Dub" : "Sub";
            String title = "secondary • " + label;
            if (!metaText.isEmpty()) title += " (" + metaText + ")";

            VideoSource vs = new VideoSource(
                    !metaText.isEmpty() ? metaText : label,
                    hlsUrl != null ? hlsUrl : videoUrl,
                    type,
                    title
            );
            vs.source = "secondary";
            // Extract subtitle URL from iframe query params (sub=encoded_url)
            if (videoUrl != null) {
                // The sub parameter may be first or later in the query; both "?sub=" and "&sub="
                // are five characters, hence the +5.
                int si = videoUrl.indexOf("?sub=");
                if (si < 0) si = videoUrl.indexOf("&sub=");
                if (si >= 0) {
                    String subEnc = videoUrl.substring(si + 5);
                    int amp = subEnc.indexOf('&');
                    // Cutting at the next "&" keeps only the sub value, e.g.
                    // "&sub=a%2Fb.vtt&lang=en" decodes to "a/b.vtt".
                    if (amp >= 0) subEnc = subEnc.substring(0, amp);
                    if (!subEnc.isEmpty()) {
                        try {
                            vs.subtitleUrl = URLDecoder.decode(subEnc, "UTF-8");
                        } catch (Exception ignored) {}
                    }
                }
            }
            sources.add(vs);
        }
        return sources;
    }

    /**
     * Fetch the embed page and extract the HLS URL via regex.
     * Tries sources in order: direct HLS, var HLS, data-hls attr.
     */
    public String extractHlsFromEmbed(String embedUrl) throws Exception {
        // Sent through the caller's client, so its timeouts apply instead of quickClient's.
        Request req = new Request.Builder()
                .url(embedUrl)
                .header("User-Agent", UA)
                .header("Referer", BASE_URL + "/")
                .build();
        Response resp = client.newCall(req).execute();
        // A non-2xx response is closed and thrown; resolveVideoSources catches this and falls back
        // to the embed URL.
        if (!resp.isSuccessful() || resp.body() == null) {
            resp.close();
            throw new IOException("Embed HTTP " + resp.code());
        }

        String html = resp.body().string();
        // Checks run in order: an absolute .m3u8 URL anywhere, then a file/src assignment, then a
        // data-hls attribute.
        Matcher direct = DIRECT_HLS.matcher(html);
        if (direct.find()) return direct.group(1);

        Matcher varMatch = VAR_HLS.matcher(html);
        if (varMatch.find()) {
            String path = varMatch.group(1);
            // A protocol-relative "//cdn/x.m3u8" gets "https:" prepended.
            if (path.startsWith("//")) path = "https:" + path;
            else if (path.startsWith("/") && embedUrl.startsWith("https")) {
                // Root-relative path: resolve against the embed page's host
                HttpUrl base = HttpUrl.parse(embedUrl);
                HttpUrl resolved = base != null ? base.resolve(path) : null;
                path = resolved != null ? resolved.toString() : "https:" + path;
            }
            return path;
        }

        Matcher data = DATA_HLS.matcher(html);
        // The data-hls value is returned as found, without resolving.
        if (data.find()) return data.group(1);

        throw new IOException("HLS URL not found in embed");
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Public-Slug Mapping
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Search anineko for all slug candidates matching a title.
     * Tries exact query → key-terms splitting → first-word fallback.
     */
    public List<String> searchSlugs(String title) throws Exception {
        // Drops duplicate slugs but keeps result order, so searchSlug gets the first slug of the
        // first pass that found any.
        LinkedHashSet<String> slugs = new LinkedHashSet<>();

        // Pass 1: exact query
        for (AnimeItem item : search(title)) {
            if (item.playbackId != null && !item.playbackId.isEmpty()) {
                slugs.add(item.playbackId);
            }
        }

        // Pass 2: key terms (if first attempt found nothing)
        if (slugs.isEmpty()) {
            // e.g. "Re:Zero - Starting Life" becomes "Re Zero Starting Life", and the query is "Re
            // Zero".
            String clean = title.replaceAll("[:'\\-–—,;!?()]+", " ")
                    .replaceAll("\\s+", " ").trim();
            String[] words = clean.split(" ");
            // Titles of two words or fewer skip this pass.
            if (words.length > 2) {
                String q = words[0] + " " + words[1];  // first two words
                for (AnimeItem item : search(q)) {
                    if (item.playbackId != null && !item.playbackId.isEmpty()) {
                        slugs.add(item.playbackId);
                    }
                }
            }
        }

        // Pass 3: first word only (broadest match)
        if (slugs.isEmpty()) {
            // Splits the original title on colons, apostrophes, hyphens and whitespace, e.g.
            // "Re:Zero" gives "Re".
            String firstWord = title.split("[:'\\-\\s]+")[0];
            for (AnimeItem item : search(firstWord)) {
                if (item.playbackId != null && !item.playbackId.isEmpty()) {
                    slugs.add(item.playbackId);
                }
            }
        }

        // Empty when all three passes find nothing.
        return new ArrayList<>(slugs);
    }

    /**
     * Single-slug convenience wrapper — returns the first match or null.
     */
    public String searchSlug(String title) throws Exception {
        List<String> slugs = searchSlugs(title);
        // null when searchSlugs returns no slugs.
        return slugs.isEmpty() ? null : slugs.get(0);
    }

    // ── HTTP helper ─────────────────────────────────────────────────────

    private String get(String url, boolean json) throws Exception {
        Request.Builder rb = new Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Referer", BASE_URL + "/");
        // Search requests get AJAX-style headers; page requests ask for HTML.
        if (json) {
            rb.header("Accept", "application/json,text/html,*/*");
            rb.header("X-Requested-With", "XMLHttpRequest");
        } else {
            rb.header("Accept", "text/html,application/xhtml+xml,*/*");
        }
        // quickClient's timeouts bound every page and search request.
        Response resp = quickClient.newCall(rb.build()).execute();
        // Non-2xx responses are closed and throw, and the URL is included in the message.
        if (!resp.isSuccessful() || resp.body() == null) {
            resp.close();
            throw new IOException("HTTP " + resp.code() + ": " + url);
        }
        // The whole body is read into memory as a string.
        return resp.body().string();
    }
}
