package com.lanbelio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where each title was left off, newest first, stored like MyListStore as a JSON array string in
 * private SharedPreferences and keyed by MyListStore.keyOf.
 */
public final class ContinueWatchingStore {
    private static final String PREF = "lanbelio_continue_watching";
    private static final String KEY_ITEMS = "items";

    private ContinueWatchingStore() {
    }

    public static AnimeItem find(Context context, AnimeItem anime) {
        String key = MyListStore.keyOf(anime);
        for (AnimeItem item : all(context)) {
            if (key.equals(MyListStore.keyOf(item))) return item;
        }
        return null;
    }

    /**
     * Replaces the entry with the same key and moves it to the front.
     */
    public static void save(Context context, AnimeItem entry) {
        if (entry == null) return;
        List<AnimeItem> items = without(all(context), MyListStore.keyOf(entry));
        items.add(0, entry);
        write(context, items);
    }

    public static void remove(Context context, AnimeItem anime) {
        write(context, without(all(context), MyListStore.keyOf(anime)));
    }

    public static List<AnimeItem> all(Context context) {
        List<AnimeItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) items.add(fromJson(object));
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    private static List<AnimeItem> without(List<AnimeItem> items, String key) {
        List<AnimeItem> kept = new ArrayList<>();
        for (AnimeItem item : items) {
            if (!key.equals(MyListStore.keyOf(item))) kept.add(item);
        }
        return kept;
    }

    private static void write(Context context, List<AnimeItem> items) {
        JSONArray array = new JSONArray();
        for (AnimeItem item : items) array.put(toJson(item));
        prefs(context).edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** MyListStore's fields, plus where the episode was left. */
    private static JSONObject toJson(AnimeItem item) {
        JSONObject object = MyListStore.toJson(item);
        try {
            object.put("episodeUrl", MyListStore.value(item.episodeUrl));
            object.put("episodeName", MyListStore.value(item.episodeName));
            object.put("continuePositionMs", item.continuePositionMs);
            object.put("continueDurationMs", item.continueDurationMs);
            object.put("continuePercent", item.continuePercent);
            object.put("continueUpdatedAt", item.continueUpdatedAt);
        } catch (Exception ignored) {
        }
        return object;
    }

    private static AnimeItem fromJson(JSONObject object) {
        AnimeItem item = MyListStore.fromJson(object);
        item.episodeUrl = object.optString("episodeUrl", "");
        item.episodeName = object.optString("episodeName", "");
        item.continuePositionMs = object.optLong("continuePositionMs", 0);
        item.continueDurationMs = object.optLong("continueDurationMs", 0);
        item.continuePercent = object.optInt("continuePercent", 0);
        item.continueUpdatedAt = object.optLong("continueUpdatedAt", 0);
        return item;
    }
}
