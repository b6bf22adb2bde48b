/*
 * Builds grey placeholder view trees that pulse while real content loads. Every placeholder leaf
 * comes from block, which paints a rounded SURFACE_2 rectangle and ties its own alpha animator to
 * the view's attach state. The other builders only nest those blocks inside LinearLayout,
 * FrameLayout or GridLayout containers, with sizes given in dp and converted through Ui.dp. No
 * state is kept between calls, and each call returns a fresh, detached tree for the caller to add.
 */
package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

/**
 * Programmatic shimmer placeholders built from plain views.
 */
public final class SkeletonLoader {
    private SkeletonLoader() {
    }

    /**
     * The width and height are pixel values or MATCH_PARENT/WRAP_CONTENT, set as plain
     * ViewGroup.LayoutParams. Callers that pass their own params to addView replace these. A
     * cornerPx of 0 gives square corners.
     */
    public static View block(Context ctx, int width, int height, int cornerPx) {
        View view = new View(ctx);
        view.setBackground(Ui.rounded(Ui.SURFACE_2, cornerPx));
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        startShimmer(view);
        return view;
    }

    /**
     * Alpha runs from 0.35 to 0.85 in 900 ms and back again, repeating forever, so one full pulse
     * lasts 1.8 s. The animator starts on attach and is cancelled on detach, so it never runs for
     * a view that is off the window.
     */
    private static void startShimmer(View view) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0.35f, 0.85f);
        animator.setDuration(900);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // getAnimatedValue yields a Float for an ofFloat animator, so the cast holds.
        animator.addUpdateListener(a -> view.setAlpha((float) a.getAnimatedValue()));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancel leaves the alpha at its last value. A later attach calls start again,
                // which begins from 0.35.
                animator.cancel();
            }
        });
        // Covers a view that is already attached when the listener is added, since it would get no
        // attach callback. The blocks built in this class are always new and detached, so for them
        // the listener does the starting.
        if (view.isAttachedToWindow()) {
            animator.start();
        }
    }

    /**
     * The card is a FrameLayout with a full-size shimmer block behind a two-bar caption anchored
     * to the bottom. Width may be 0 when the caller's weighted params decide it, as grid does.
     */
    public static View posterCard(Context ctx, int width, int height) {
        FrameLayout card = new FrameLayout(ctx);
        card.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.dp(ctx, 6)));
        // Clipping to the card's 6 dp rounded outline rounds the square-cornered inner block as
        // well.
        card.setClipToOutline(true);
        card.addView(block(ctx, MATCH_PARENT, height, 0), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout caption = new LinearLayout(ctx);
        caption.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams captionParams =
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        captionParams.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 14));
        card.addView(caption, captionParams);
        // Placeholder lines for the card's title and meta text, at the bottom of the card.
        caption.addView(block(ctx, Ui.dp(ctx, 96), Ui.dp(ctx, 10), Ui.dp(ctx, 4)),
                new LinearLayout.LayoutParams(Ui.dp(ctx, 96), Ui.dp(ctx, 10)));
        // The second caption bar is 64 dp wide and sits 8 dp below the 96 dp first bar.
        LinearLayout.LayoutParams small = new LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 10));
        small.topMargin = Ui.dp(ctx, 8);
        caption.addView(block(ctx, Ui.dp(ctx, 64), Ui.dp(ctx, 10), Ui.dp(ctx, 4)), small);
        return card;
    }

    /**
     * Each card is 168x230 dp with a 12 dp right margin, after 24 dp of side padding. For count 4
     * the content is 4*(168+12)+48 = 768 dp wide, so the parent must clip or scroll it. A count of
     * 0 or less gives an empty row.
     */
    public static View row(Context ctx, int count) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 22), Ui.dp(ctx, 24), 0);
        int cardWidth = Ui.dp(ctx, 168);
        int cardHeight = Ui.dp(ctx, 230);
        for (int i = 0; i < count; i++) {
            View card = posterCard(ctx, cardWidth, cardHeight);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            lp.rightMargin = Ui.dp(ctx, 12);
            row.addView(card, lp);
        }
        return row;
    }

    /**
     * The row slot is 254 dp tall, while the row needs 22 dp of top padding plus a 230 dp card,
     * 252 dp, leaving 2 dp spare. The result is typed LinearLayout rather than View.
     */
    public static LinearLayout section(Context ctx, String title) {
        LinearLayout section = new LinearLayout(ctx);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 30), Ui.dp(ctx, 24), 0);
        section.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Width 0 with weight 1 makes the title fill the header's width.
        header.addView(Ui.text(ctx, title, 24, Ui.WHITE, Typeface.BOLD), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        section.addView(row(ctx, 4), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 254)));
        return section;
    }

    /**
     * Lays out a 56x18 dp block, a 56x72 dp poster block 26 dp to its right, then a weighted text
     * column with two bars of 160 and 100 dp. The row sets its own params with a 12 dp bottom
     * margin, so list can use addView(View) and keep the spacing.
     */
    public static View listRow(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 14), 0);
        row.setBackground(Ui.rounded(Ui.SURFACE, Ui.dp(ctx, 10)));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 112));
        rowLp.bottomMargin = Ui.dp(ctx, 12);
        row.setLayoutParams(rowLp);
        row.addView(block(ctx, Ui.dp(ctx, 56), Ui.dp(ctx, 18), Ui.dp(ctx, 4)),
                new LinearLayout.LayoutParams(Ui.dp(ctx, 56), Ui.dp(ctx, 18)));
        LinearLayout.LayoutParams poster = new LinearLayout.LayoutParams(Ui.dp(ctx, 56), Ui.dp(ctx, 72));
        poster.leftMargin = Ui.dp(ctx, 26);
        row.addView(block(ctx, Ui.dp(ctx, 56), Ui.dp(ctx, 72), Ui.dp(ctx, 6)), poster);
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        textParams.leftMargin = Ui.dp(ctx, 16);
        row.addView(text, textParams);
        text.addView(block(ctx, Ui.dp(ctx, 160), Ui.dp(ctx, 12), Ui.dp(ctx, 4)),
                new LinearLayout.LayoutParams(Ui.dp(ctx, 160), Ui.dp(ctx, 12)));
        LinearLayout.LayoutParams meta = new LinearLayout.LayoutParams(Ui.dp(ctx, 100), Ui.dp(ctx, 10));
        meta.topMargin = Ui.dp(ctx, 10);
        text.addView(block(ctx, Ui.dp(ctx, 100), Ui.dp(ctx, 10), Ui.dp(ctx, 4)), meta);
        return row;
    }

    /**
     * Each row takes 112+12 dp, so 3 rows stack to 372 dp. A count of 0 gives an empty column.
     */
    public static View list(Context ctx, int count) {
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < count; i++) {
            list.addView(listRow(ctx));
        }
        return list;
    }

    /** Fill a GridLayout episode chip grid with shimmer cells. */
    public static void fillEpisodeGrid(GridLayout grid, int count) {
        // Clearing first makes a repeated call replace the cells rather than append. The column
        // count comes from the grid itself.
        Context ctx = grid.getContext();
        grid.removeAllViews();
        int h = Ui.dp(ctx, 58);
        int m = Ui.dp(ctx, 4);
        int radius = Ui.dp(ctx, 10);
        for (int i = 0; i < count; i++) {
            // The 0 width passed here is replaced by the GridLayout params added below.
            View cell = block(ctx, 0, h, radius);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 0;
            lp.height = h;
            // Width 0 with a column weight of 1 splits each grid row's width equally between its
            // cells. The 4 dp margins put 8 dp between neighbouring cells.
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.setMargins(m, m, m, m);
            grid.addView(cell, lp);
        }
    }

    /** A row mimicking a meta line followed by three chips. */
    public static View metaRow(Context ctx) {
        // The row holds an 80 dp bar, a 48 dp bar, then three 52x26 dp chips, all 8 dp apart, for
        // 316 dp in total. A 13 dp radius is half the chip height, so the chip ends are fully
        // round.
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(block(ctx, Ui.dp(ctx, 80), Ui.dp(ctx, 16), Ui.dp(ctx, 4)),
                new LinearLayout.LayoutParams(Ui.dp(ctx, 80), Ui.dp(ctx, 16)));
        LinearLayout.LayoutParams dot = new LinearLayout.LayoutParams(Ui.dp(ctx, 48), Ui.dp(ctx, 16));
        dot.leftMargin = Ui.dp(ctx, 8);
        row.addView(block(ctx, Ui.dp(ctx, 48), Ui.dp(ctx, 16), Ui.dp(ctx, 4)), dot);
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(Ui.dp(ctx, 52), Ui.dp(ctx, 26));
            chip.leftMargin = Ui.dp(ctx, 8);
            row.addView(block(ctx, Ui.dp(ctx, 52), Ui.dp(ctx, 26), Ui.dp(ctx, 13)), chip);
        }
        return row;
    }

    /** Stacked text lines mimicking a multi-line paragraph. */
    public static View textLines(Context ctx, int lines) {
        // Each line is 12 dp tall with 8 dp gaps between lines, so 3 lines take 52 dp. With lines
        // == 1 the single line is the short 160 dp one, and 0 gives an empty column.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < lines; i++) {
            // Last line is shorter, like real wrapped text.
            int width = (i == lines - 1) ? Ui.dp(ctx, 160) : MATCH_PARENT;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, Ui.dp(ctx, 12));
            if (i > 0) {
                lp.topMargin = Ui.dp(ctx, 8);
            }
            col.addView(block(ctx, width, Ui.dp(ctx, 12), Ui.dp(ctx, 4)), lp);
        }
        return col;
    }

    /** A 2-column grid of poster cards. */
    public static View grid(Context ctx, int rows) {
        // Each row is 238 dp tall with two weighted cards that share its width, plus a 12 dp gap
        // below it.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 20), Ui.dp(ctx, 16), 0);
        int gap = Ui.dp(ctx, 12);
        for (int r = 0; r < rows; r++) {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 238));
            rowLp.bottomMargin = gap;
            col.addView(rowLayout, rowLp);
            for (int c = 0; c < 2; c++) {
                View card = posterCard(ctx, 0, Ui.dp(ctx, 238));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 238), 1);
                // The 12 dp gap between the two cards is split into 6 dp on each side. Integer
                // halving can drop a pixel: at density 2.25 the gap is 27 px and each side gets
                // 13, 26 px in total.
                if (c == 0) {
                    lp.rightMargin = gap / 2;
                } else {
                    lp.leftMargin = gap / 2;
                }
                rowLayout.addView(card, lp);
            }
        }
        return col;
    }
}
