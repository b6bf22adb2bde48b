// Stand-in data: the titles (stubs/data/catalogue.json) that every stand-in host serves, in one
// place, so anidb.app, AniList, Jikan, AniSkip and anineko.to all tell the same story.
package com.lanbelio.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue {
    static final List<Title> TITLES = load();

    private Catalogue() {
    }

    static final class Title {
        final int id, mal, eps, members, seq;
        final String en, ro, type, status, synopsis;
        final LocalDate premiere;
        final double score;
        final List<String> genres, langs, neko;
        final List<Integer> side, recs, op, ed;

        Title(JSONObject o) throws Exception {
            id = o.getInt("id");
            mal = o.getInt("mal");
            eps = o.getInt("eps");
            members = o.getInt("members");
            seq = o.optInt("seq", 0);
            en = o.getString("en");
            ro = o.getString("ro");
            type = o.getString("type");
            status = o.getString("status");
            synopsis = o.getString("synopsis");
            premiere = LocalDate.parse(o.getString("premiere"));
            score = o.getDouble("score");
            genres = list(o.optJSONArray("genres"));
            langs = list(o.optJSONArray("langs"));
            neko = list(o.optJSONArray("neko"));
            side = list(o.optJSONArray("side"));
            recs = list(o.optJSONArray("recs"));
            op = list(o.optJSONArray("op"));
            ed = list(o.optJSONArray("ed"));
        }

        boolean upcoming() { return status.equals("Not Yet Aired"); }
        boolean airing() { return status.equals("Currently Airing"); }
        /** Favourites grow with members and with how far the score is above 6. */
        int favorites() { return (int) Math.max(0, members * (score - 6) / 20); }
        String slug() { return Catalogue.slug(en); }
        String path() { return "/anime/" + slug() + "-" + id; }
        String poster() { return "https://cdn.anidb.app/posters/" + id + ".jpg"; }
        boolean named(String q) { return norm(en).contains(norm(q)) || norm(ro).contains(norm(q)); }
        boolean hasGenre(String g) { return genres.stream().anyMatch(x -> norm(x).equals(norm(g))); }
        /** The season of the premiere and its year, e.g. "Fall 2026". */
        String season() { return new String[]{"Winter", "Spring", "Summer", "Fall"}[(premiere.getMonthValue() - 1) / 3] + " " + premiere.getYear(); }
    }

    static Title find(Predicate<Title> test) { return TITLES.stream().filter(test).findFirst().orElse(null); }
    static Title byId(int id) { return find(t -> t.id == id); }
    static List<Title> where(Predicate<Title> test) { return new ArrayList<>(TITLES.stream().filter(test).toList()); }
    static List<Title> ids(List<Integer> ids) { return ids.stream().map(Catalogue::byId).toList(); }

    /** Titles whose English or romaji name holds q, exact names first, then the most watched. */
    static List<Title> search(String q) {
        List<Title> out = where(t -> t.named(q));
        out.sort(Comparator.comparing((Title t) -> !norm(t.en).equals(norm(q)) && !norm(t.ro).equals(norm(q))).thenComparingInt(t -> -t.members));
        return out;
    }

    static Title prequel(Title t) { return find(p -> p.seq == t.id); }

    /** Related titles with their AniList relation type: PREQUEL, SEQUEL, SIDE_STORY, PARENT. */
    static Map<Title, String> relations(Title t) {
        // Only PREQUEL, SEQUEL, SIDE_STORY and PARENT are produced here, while AniList's relation
        // types also include others such as SPIN_OFF, ADAPTATION and ALTERNATIVE.
        Map<Title, String> out = new LinkedHashMap<>();
        if (prequel(t) != null) out.put(prequel(t), "PREQUEL");
        if (t.seq != 0) out.put(byId(t.seq), "SEQUEL");
        for (Title s : ids(t.side)) out.put(s, "SIDE_STORY");
        for (Title p : where(p -> p.side.contains(t.id))) out.put(p, "PARENT");
        return out;
    }

    /** The franchise's seasons in order: back along prequels, then forward along sequels. */
    static List<Title> seasons(Title t) {
        Title first = t;
        while (prequel(first) != null) first = prequel(first);
        List<Title> out = new ArrayList<>();
        for (Title s = first; s != null; s = s.seq == 0 ? null : byId(s.seq)) out.add(s);
        return out.size() > 1 ? out : List.of();
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), Math.max(0, page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String slug(String s) { return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", ""); }
    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", ""); }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(JSONArray arr) {
        List<T> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) out.add((T) arr.opt(i));
        return out;
    }

    private static List<Title> load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/catalogue.json")) {
            JSONArray arr = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<Title> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) out.add(new Title(arr.getJSONObject(i)));
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json could not be read", e);
        }
    }
}
