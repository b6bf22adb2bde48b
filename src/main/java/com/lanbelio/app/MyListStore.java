/*
 * Keeps a user's list of anime items as a single JSON array string in private SharedPreferences.
 * Every public operation reads the whole list through all, changes it in memory, and writes the
 * whole array back through save. Entries are matched by the string from keyOf, not by object
 * identity. add either replaces an entry with the same key where it sits or inserts a copy at the
 * front. toJson and fromJson map thirteen string fields between items and JSON objects.
 */
package com.lanbelio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MyListStore {
    private static final String PREF = "lanbelio_my_list";
    private static final String KEY_ITEMS = "items";

    private MyListStore() {
    }

    /**
     * Scans a freshly parsed list. A null item has key "", which matches any stored entry whose
     * playbackId, url and title are all blank.
     */
    public static boolean contains(Context context, AnimeItem item) {
        String key = keyOf(item);
        List<AnimeItem> items = all(context);
        for (AnimeItem existing : items) {
            if (key.equals(keyOf(existing))) return true;
        }
        return false;
    }

    public static void add(Context context, AnimeItem item) {
        if (item == null) return;
        List<AnimeItem> items = all(context);
        String key = keyOf(item);
        // An entry with the same key is overwritten at its current position, so re-adding an item
        // keeps the list order and adds no duplicate.
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(keyOf(items.get(i)))) {
                items.set(i, copyOf(item));
                save(context, items);
                return;
            }
        }
        // New keys go to index 0, so the list runs newest first.
        items.add(0, copyOf(item));
        save(context, items);
    }

    /**
     * Rebuilds the list without any entry sharing the key, so all duplicates of that key are
     * dropped. The list is saved even when nothing matched.
     */
    public static void remove(Context context, AnimeItem item) {
        String key = keyOf(item);
        List<AnimeItem> items = all(context);
        List<AnimeItem> filtered = new ArrayList<>();
        for (AnimeItem existing : items) {
            if (!key.equals(keyOf(existing))) filtered.add(existing);
        }
        save(context, filtered);
    }

    public static List<AnimeItem> all(Context context) {
        List<AnimeItem> items = new ArrayList<>();
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key reads as an empty array, so a fresh install yields an empty list.
        String json = prefs.getString(KEY_ITEMS, "[]");
        // A parse failure is ignored, and whatever was collected so far is returned, usually an
        // empty list.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Array elements that are not JSON objects are skipped.
                JSONObject object = array.optJSONObject(i);
                if (object != null) items.add(fromJson(object));
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * The key is the trimmed playbackId, else the url, else the title. For example, playbackId "
     * 42 " gives "42", while a playbackId of "  " falls through to the url.
     */
    public static String keyOf(AnimeItem item) {
        if (item == null) return "";
        if (notBlank(item.playbackId)) return item.playbackId.trim();
        if (notBlank(item.url)) return item.url.trim();
        return item.title != null ? item.title.trim() : "";
    }

    private static void save(Context context, List<AnimeItem> items) {
        JSONArray array = new JSONArray();
        for (AnimeItem item : items) array.put(toJson(item));
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a following call to all sees the new list.
        context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ITEMS, array.toString())
                .apply();
    }

    static JSONObject toJson(AnimeItem item) {
        JSONObject object = new JSONObject();
        // Passing fields through value() turns nulls into "", so every key is always present. The
        // catch only covers the checked exception that put declares.
        try {
            object.put("title", value(item.title));
            object.put("url", value(item.url));
            object.put("thumbnail", value(item.thumbnail));
            object.put("description", value(item.description));
            object.put("genres", value(item.genres));
            object.put("studio", value(item.studio));
            object.put("episode", value(item.episode));
            object.put("quality", value(item.quality));
            object.put("year", value(item.year));
            object.put("banner", value(item.banner));
            object.put("status", value(item.status));
            object.put("rating", value(item.rating));
            object.put("playbackId", value(item.playbackId));
        } catch (Exception ignored) {
        }
        return object;
    }

    static AnimeItem fromJson(JSONObject object) {
        // Missing keys become "" rather than null, so after a round trip no field is null.
        AnimeItem item = new AnimeItem();
        item.title = object.optString("title", "");
        item.url = object.optString("url", "");
        item.thumbnail = object.optString("thumbnail", "");
        item.description = object.optString("description", "");
        item.genres = object.optString("genres", "");
        item.studio = object.optString("studio", "");
        item.episode = object.optString("episode", "");
        item.quality = object.optString("quality", "");
        item.year = object.optString("year", "");
        item.banner = object.optString("banner", "");
        item.status = object.optString("status", "");
        item.rating = object.optString("rating", "");
        item.playbackId = object.optString("playbackId", "");
        return item;
    }

    /**
     * Each field is copied into a new object, so later changes to the caller's item don't alter
     * the saved list. altTitles is copied here, but toJson does not write it.
     */
    private static AnimeItem copyOf(AnimeItem item) {
        AnimeItem copy = new AnimeItem();
        copy.title = item.title;
        copy.url = item.url;
        copy.thumbnail = item.thumbnail;
        copy.description = item.description;
        copy.genres = item.genres;
        copy.studio = item.studio;
        copy.episode = item.episode;
        copy.quality = item.quality;
        copy.year = item.year;
        copy.banner = item.banner;
        copy.status = item.status;
        copy.rating = item.rating;
        copy.playbackId = item.playbackId;
        copy.altTitles = item.altTitles;
        return copy;
    }

    /**
     * Strings made only of whitespace count as blank.
     */
    private static boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    static String value(String value) {
        return value == null ? "" : value;
    }
}
