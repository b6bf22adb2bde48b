/*
 * Holds the app's colour palette and small helpers that build views and drawables in code. Sizes
 * given in dp are turned into pixels through the display density, and text and pill build styled
 * TextViews on top of one another. rounded and pill return new GradientDrawables on each call, so
 * changing one never affects another view.
 */
package com.lanbelio.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Ui {
    public static final int PRIMARY = Color.rgb(24, 26, 32);
    public static final int PRIMARY_DARK = Color.rgb(10, 10, 13);
    public static final int SURFACE = Color.rgb(31, 34, 42);
    public static final int SURFACE_2 = Color.rgb(43, 45, 55);
    /**
     * The accent colour, a blue (14, 165, 233): the fill of filled pills, selected tabs and
     * highlighted text.
     */
    public static final int ACCENT = Color.rgb(14, 165, 233);
    public static final int WHITE = Color.WHITE;
    public static final int TEXT = Color.rgb(212, 211, 220);
    public static final int MUTED = Color.rgb(137, 142, 154);

    private Ui() {
    }

    /**
     * Multiplies by the density and rounds to the nearest pixel. For example, 12 dp at density
     * 2.25 is 27 px, and 1 dp at 0.75 rounds up to 1.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize takes sp units, so the text follows the user's font scale. The style is applied
     * on top of Typeface.DEFAULT.
     */
    public static TextView text(Context context, String value, int sp, int color, int style) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * Builds bold 14 sp white text at least 38 dp tall. A 100 dp corner radius is far larger than
     * the pill's height, so it draws as fully rounded ends. A filled pill uses ACCENT; an unfilled
     * one is transparent with a 2 dp white stroke.
     */
    public static TextView pill(Context context, String value, boolean filled) {
        TextView view = text(context, value, 14, WHITE, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        view.setMinHeight(dp(context, 38));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(context, 100));
        bg.setColor(filled ? ACCENT : Color.TRANSPARENT);
        if (!filled) {
            bg.setStroke(dp(context, 2), WHITE);
        }
        view.setBackground(bg);
        return view;
    }

    /**
     * The radius is in pixels, and the shape is GradientDrawable's default rectangle.
     */
    public static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Does nothing when the view has no params yet, or when its params carry no margins. Setting
     * the params again makes the view lay out once more.
     */
    public static void margins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    private static class ViewGroupMarginLayoutParams extends ViewGroup.MarginLayoutParams {
        ViewGroupMarginLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
