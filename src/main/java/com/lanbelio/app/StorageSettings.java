/*
 * Keeps user settings in one private SharedPreferences file as static getter/setter pairs, one
 * pair per key. Each setter uses apply(), which updates the in-memory values at once and writes to
 * disk in the background, so a getter called right after sees the new value. Folders are stored as
 * URI strings, where an empty string means none. The frame-capture position is stored as fractions
 * clamped to [0,1], and -1 means it was never saved.
 */
package com.lanbelio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

public final class StorageSettings {
    /**
     * Renaming PREF or any KEY string leaves earlier saved values unread.
     */
    public static final String PREF = "lanbelio_storage";
    public static final String KEY_FRAME_DIR = "frame_dir_uri";
    public static final String KEY_DOWNLOAD_DIR = "download_dir_uri";

    // Subtitle styling preferences
    public static final String KEY_SUBTITLE_FONT_SIZE = "subtitle_font_size";
    public static final String KEY_SUBTITLE_FONT_COLOR = "subtitle_font_color";
    public static final String KEY_SUBTITLE_FONT_STYLE = "subtitle_font_style";
    public static final String KEY_SUBTITLE_BG_OPACITY = "subtitle_bg_opacity";
    public static final String KEY_SUBTITLE_BOTTOM_PADDING = "subtitle_bottom_padding";
    public static final String KEY_SUBTITLE_CUSTOM_FONT_PATH = "subtitle_custom_font_path";

    public static final String KEY_FRAME_CAPTURE_ENABLED = "frame_capture_enabled";
    public static final String KEY_FRAME_CAPTURE_ALWAYS_VISIBLE = "frame_capture_always_visible";
    public static final String KEY_FRAME_CAPTURE_POS_X = "frame_capture_pos_x";
    public static final String KEY_FRAME_CAPTURE_POS_Y = "frame_capture_pos_y";

    public static final int REQUEST_FRAME_DIR = 7104;
    public static final int REQUEST_DOWNLOAD_DIR = 7105;

    private StorageSettings() {
    }

    /**
     * Returns 1.0 when the value was never set. The setters in this class do no range checks, so
     * any stored value comes back unchanged.
     */
    public static float getSubtitleFontSize(Context context) {
        return prefs(context).getFloat(KEY_SUBTITLE_FONT_SIZE, 1.0f);
    }

    public static void setSubtitleFontSize(Context context, float size) {
        prefs(context).edit().putFloat(KEY_SUBTITLE_FONT_SIZE, size).apply();
    }

    /**
     * The colour is a packed ARGB int and defaults to white.
     */
    public static int getSubtitleFontColor(Context context) {
        return prefs(context).getInt(KEY_SUBTITLE_FONT_COLOR, Color.WHITE);
    }

    public static void setSubtitleFontColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_SUBTITLE_FONT_COLOR, color).apply();
    }

    /**
     * Stores any int given; the default is Typeface.NORMAL.
     */
    public static int getSubtitleFontStyle(Context context) {
        return prefs(context).getInt(KEY_SUBTITLE_FONT_STYLE, Typeface.NORMAL);
    }

    public static void setSubtitleFontStyle(Context context, int style) {
        prefs(context).edit().putInt(KEY_SUBTITLE_FONT_STYLE, style).apply();
    }

    /**
     * Defaults to 0 and is not range-checked.
     */
    public static int getSubtitleBgOpacity(Context context) {
        return prefs(context).getInt(KEY_SUBTITLE_BG_OPACITY, 0);
    }

    public static void setSubtitleBgOpacity(Context context, int opacity) {
        prefs(context).edit().putInt(KEY_SUBTITLE_BG_OPACITY, opacity).apply();
    }

    public static int getSubtitleBottomPadding(Context context) {
        return prefs(context).getInt(KEY_SUBTITLE_BOTTOM_PADDING, 0);
    }

    public static void setSubtitleBottomPadding(Context context, int padding) {
        prefs(context).edit().putInt(KEY_SUBTITLE_BOTTOM_PADDING, padding).apply();
    }

    /**
     * An empty string is the no-font default. Passing null to the setter removes the key, so the
     * value reads back as "".
     */
    public static String getSubtitleCustomFontPath(Context context) {
        return prefs(context).getString(KEY_SUBTITLE_CUSTOM_FONT_PATH, "");
    }

    public static void setSubtitleCustomFontPath(Context context, String path) {
        prefs(context).edit().putString(KEY_SUBTITLE_CUSTOM_FONT_PATH, path).apply();
    }

    /**
     * A blank or whitespace-only value maps to null. Any other value is parsed as is, with no
     * check that the folder is still reachable.
     */
    public static Uri frameDir(Context context) {
        String value = prefs(context).getString(KEY_FRAME_DIR, "");
        return value == null || value.trim().isEmpty() ? null : Uri.parse(value);
    }

    /**
     * A null uri is stored as "", which frameDir reads back as null.
     */
    public static void saveFrameDir(Context context, Uri uri) {
        prefs(context).edit().putString(KEY_FRAME_DIR, uri == null ? "" : uri.toString()).apply();
    }

    /**
     * Same blank-to-null rule as frameDir, applied to the download folder.
     */
    public static Uri downloadDir(Context context) {
        String value = prefs(context).getString(KEY_DOWNLOAD_DIR, "");
        return value == null || value.trim().isEmpty() ? null : Uri.parse(value);
    }

    public static void saveDownloadDir(Context context, Uri uri) {
        prefs(context).edit().putString(KEY_DOWNLOAD_DIR, uri == null ? "" : uri.toString()).apply();
    }

    /**
     * Frame capture is on by default, while always-visible is off by default.
     */
    public static boolean isFrameCaptureEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FRAME_CAPTURE_ENABLED, true);
    }

    public static void setFrameCaptureEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_FRAME_CAPTURE_ENABLED, enabled).apply();
    }

    public static boolean isFrameCaptureAlwaysVisible(Context context) {
        return prefs(context).getBoolean(KEY_FRAME_CAPTURE_ALWAYS_VISIBLE, false);
    }

    public static void setFrameCaptureAlwaysVisible(Context context, boolean visible) {
        prefs(context).edit().putBoolean(KEY_FRAME_CAPTURE_ALWAYS_VISIBLE, visible).apply();
    }

    /**
     * -1 can never be saved, since saveFrameCapturePosition clamps into [0,1], so it marks a
     * position that was never stored.
     */
    public static float frameCapturePosX(Context context) {
        return prefs(context).getFloat(KEY_FRAME_CAPTURE_POS_X, -1f);
    }

    public static float frameCapturePosY(Context context) {
        return prefs(context).getFloat(KEY_FRAME_CAPTURE_POS_Y, -1f);
    }

    /**
     * Both values go through one editor so they apply together. For example, 1.3 is stored as 1.0
     * and -0.2 as 0.
     */
    public static void saveFrameCapturePosition(Context context, float xPct, float yPct) {
        prefs(context).edit()
                .putFloat(KEY_FRAME_CAPTURE_POS_X, Math.max(0, Math.min(1, xPct)))
                .putFloat(KEY_FRAME_CAPTURE_POS_Y, Math.max(0, Math.min(1, yPct)))
                .apply();
    }

    /**
     * Labels only the frame folder; downloadDisplayName does the same for the download folder.
     */
    public static String displayName(Context context) {
        return displayName(frameDir(context));
    }

    /**
     * A null uri gives "No folder selected", and a null or blank last segment gives "Selected
     * folder". Otherwise only the text after the last ':' is kept, so "primary:Movies/Frames"
     * becomes "Movies/Frames". A trailing colon, as in "primary:", fails the length check and the
     * segment is returned whole.
     */
    public static String displayName(Uri uri) {
        if (uri == null) {
            return "No folder selected";
        }

        String path = uri.getLastPathSegment();
        if (path == null || path.trim().isEmpty()) {
            return "Selected folder";
        }

        int separator = path.lastIndexOf(':');
        if (separator >= 0 && separator + 1 < path.length()) {
            path = path.substring(separator + 1);
        }
        return path.isEmpty() ? "Selected folder" : path;
    }

    public static String downloadDisplayName(Context context) {
        return displayName(downloadDir(context));
    }

    private static SharedPreferences prefs(Context context) {
        // The application context keeps the caller's context from being held. Android caches the
        // preferences object by name, so calling this on every access does not reread the file.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
