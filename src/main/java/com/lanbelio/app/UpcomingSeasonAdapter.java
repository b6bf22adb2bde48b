/*
 * Shows upcoming anime as an endless-looking carousel of cards built in code. submit replaces the
 * backing list, getItemCount reports LOOP_MULTIPLIER copies of it, and every adapter position is
 * folded back to a list index by modulo, so scrollToMiddle can start far from both ends. buildCard
 * assembles each card with tagged child views, which Holder looks up once and bind fills for each
 * item. bind uses the static helpers splitPremiereDate and daysUntil to show the date column and
 * the countdown badge, and the detailed flag gives a larger card with a genres line.
 */
package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpcomingSeasonAdapter
        extends RecyclerView.Adapter<UpcomingSeasonAdapter.Holder> {
    // The list is repeated this many times to give an endless-looking carousel.
    static final int LOOP_MULTIPLIER = 200;

    private final Context context;
    private final Listener listener;
    /**
     * Picks the card size (300x240 dp when true, 280x170 dp otherwise) and whether bind shows the
     * genres line.
     */
    private final boolean detailed;
    /**
     * The real list; every adapter position maps into it through realIndex.
     */
    private final List<AnimeItem> items = new ArrayList<>();

    public interface Listener {
        void onAnimeClick(AnimeItem item);
    }

    public UpcomingSeasonAdapter(Context context, Listener listener) {
        this(context, listener, false);
    }

    public UpcomingSeasonAdapter(Context context, Listener listener, boolean detailed) {
        this.context = context;
        this.listener = listener;
        this.detailed = detailed;
    }

    /**
     * Copies the elements into this adapter's own list, so later changes to the caller's list have
     * no effect until the next submit; null leaves the list empty and the count at 0.
     */
    public void submit(List<AnimeItem> source) {
        items.clear();
        if (source != null) items.addAll(source);
        notifyDataSetChanged();
    }

    /**
     * Accepts any adapter position, e.g. with 3 items position 301 gives 301 % 3 = 2; the list
     * must be non-empty, because realIndex returns 0 then and get(0) has nothing to return.
     */
    public AnimeItem itemAt(int position) {
        return items.get(realIndex(position));
    }

    /**
     * The empty check avoids a modulo by zero, which would throw ArithmeticException.
     */
    private int realIndex(int position) {
        return items.isEmpty() ? 0 : position % items.size();
    }

    /**
     * The target is a whole multiple of the list size, so it maps to index 0 with 100 copies on
     * each side; e.g. 5 items give target 500 out of 1000 positions. Call it after submit, since
     * an empty list is skipped.
     */
    public void scrollToMiddle(RecyclerView recyclerView) {
        if (items.isEmpty()) return;
        int target = items.size() * (LOOP_MULTIPLIER / 2);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // With a LinearLayoutManager the first item lines up with the start edge; other managers
        // only scroll until the position is visible.
        if (manager instanceof LinearLayoutManager)
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(target, 0);
        else recyclerView.scrollToPosition(target);
    }

    @Override
    public int getItemCount() {
        // E.g. 4 items give 800 positions, enough that scrolling rarely reaches an end.
        return items.isEmpty() ? 0 : items.size() * LOOP_MULTIPLIER;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The card size is fixed in dp and does not depend on the parent's size.
        int width = Ui.dp(context, detailed ? 300 : 280);
        int height = Ui.dp(context, detailed ? 240 : 170);
        View card = buildCard();
        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        card.setLayoutParams(params);
        return new Holder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(realIndex(position)));
    }

    /**
     * The tags set here are the only link to Holder, which finds the views by them, so a renamed
     * tag must be renamed in the Holder constructor too.
     */
    private View buildCard() {
        FrameLayout root = new FrameLayout(context);
        root.setBackground(Ui.rounded(Color.WHITE, Ui.dp(context, 14)));
        root.setElevation(Ui.dp(context, 4));
        // Cuts the poster image to the rounded corners of the background drawable.
        root.setClipToOutline(true);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout date = new LinearLayout(context);
        date.setId(View.generateViewId());
        date.setOrientation(LinearLayout.VERTICAL);
        date.setGravity(Gravity.CENTER_VERTICAL);
        date.setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 10), 0);
        row.addView(date, new LinearLayout.LayoutParams(Ui.dp(context, 92), MATCH_PARENT));

        TextView month = Ui.text(context, "", 13, Ui.PRIMARY_DARK, Typeface.BOLD);
        month.setTag("month");
        date.addView(month, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView day = Ui.text(context, "", 34, Ui.PRIMARY_DARK, Typeface.BOLD);
        day.setTag("day");
        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dayParams.topMargin = Ui.dp(context, 2);
        date.addView(day, dayParams);
        TextView year = Ui.text(context, "", 13, Ui.MUTED, Typeface.NORMAL);
        year.setTag("year");
        LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        yearParams.topMargin = Ui.dp(context, 4);
        date.addView(year, yearParams);

        FrameLayout poster = new FrameLayout(context);
        poster.setTag("posterBox");
        // Width 0 with weight 1 makes the poster take all width left after the 92 dp date column.
        row.addView(poster, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        ImageView image = new ImageView(context);
        image.setTag("poster");
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(context);
        // The shade is added after the image and before the info block, so in this FrameLayout it
        // draws over the poster but under the text.
        shade.setBackgroundResource(R.drawable.gradient_bottom);
        poster.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(context, 12), 0,
                Ui.dp(context, 12), Ui.dp(context, 12));
        poster.addView(info, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        TextView title = Ui.text(context, "", 14, Color.WHITE, Typeface.BOLD);
        title.setTag("title");
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView meta = Ui.text(context, "", 11, Ui.TEXT, Typeface.NORMAL);
        meta.setTag("meta");
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden by default; only bind in detailed mode makes it visible, and only when genres are
        // present.
        meta.setVisibility(View.GONE);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        metaParams.topMargin = Ui.dp(context, 2);
        info.addView(meta, metaParams);
        TextView badge = Ui.text(context, "", 11, Color.WHITE, Typeface.BOLD);
        badge.setTag("badge");
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        badgeParams.topMargin = Ui.dp(context, 6);
        info.addView(badge, badgeParams);
        return root;
    }

    final class Holder extends RecyclerView.ViewHolder {
        private final TextView month;
        private final TextView day;
        private final TextView year;
        private final ImageView poster;
        private final TextView title;
        private final TextView meta;
        private final TextView badge;

        Holder(@NonNull View itemView) {
            super(itemView);
            month = itemView.findViewWithTag("month");
            day = itemView.findViewWithTag("day");
            year = itemView.findViewWithTag("year");
            poster = itemView.findViewWithTag("poster");
            title = itemView.findViewWithTag("title");
            meta = itemView.findViewWithTag("meta");
            badge = itemView.findViewWithTag("badge");
        }

        /**
         * Holders are reused for other items, so every view is set in both branches of each check,
         * or it would keep the values of an earlier item.
         */
        void bind(AnimeItem item) {
            String[] premiereDate = splitPremiereDate(item.premiereDate);
            // An empty month means the date was missing or unparseable, so placeholders are shown
            // instead.
            boolean knownDate = !premiereDate[0].isEmpty();
            month.setText(knownDate ? premiereDate[0] : "TBA");
            day.setText(knownDate ? premiereDate[1] : "?");
            year.setText(knownDate ? premiereDate[2] : "Unknown");

            // Uses the banner, and falls back to the thumbnail when the banner is null or empty.
            String image = item.banner != null && !item.banner.isEmpty()
                    ? item.banner : item.thumbnail;
            if (image == null || image.isEmpty()) {
                // Clears a load still pending from this holder's earlier item, so it cannot land
                // on this card later.
                Glide.with(context).clear(poster);
                poster.setImageResource(R.drawable.bg_card);
            } else {
                Glide.with(context).load(image)
                        .placeholder(R.drawable.bg_card).into(poster);
            }

            title.setText(item.title == null ? "" : item.title);
            if (detailed) {
                // Genres that are only whitespace count as missing and hide the line.
                String itemGenres = item.genres == null || item.genres.trim().isEmpty()
                        ? "" : item.genres;
                meta.setText(itemGenres);
                meta.setVisibility(itemGenres.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                meta.setVisibility(View.GONE);
            }

            // -1 covers both an unknown date and a past one, so a past premiere also shows "Not
            // announced".
            long daysLeft = knownDate ? daysUntil(item.premiereDate) : -1;
            if (daysLeft >= 0) {
                // E.g. 0 gives "TODAY" and 7 gives "7 DAYS LEFT".
                badge.setText(daysLeft == 0 ? "TODAY" : daysLeft + " DAYS LEFT");
                badge.setTextColor(Color.WHITE);
                badge.setBackground(Ui.rounded(Ui.SURFACE_2, Ui.dp(context, 6)));
                badge.setPadding(Ui.dp(context, 8), Ui.dp(context, 4),
                        Ui.dp(context, 8), Ui.dp(context, 4));
            } else {
                badge.setText("Not announced");
                badge.setTextColor(Ui.MUTED);
                // Removes the background and padding left by an earlier countdown badge.
                badge.setBackground(null);
                badge.setPadding(0, 0, 0, 0);
            }
            // The listener is set again on each bind, so a click reports the item bound now; a
            // null listener ignores clicks.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onAnimeClick(item);
            });
        }
    }

    /**
     * Reads only the first ten characters as yyyy-MM-dd and returns {upper-case month
     * abbreviation, two-digit day, year}, e.g. month 04 and day 05 give {"APR", "05", year}.
     * Short, null or unparseable input gives three empty strings. The parser is lenient by
     * default, so an out-of-range field such as month 13 rolls over instead of failing.
     */
    static String[] splitPremiereDate(String premiereDate) {
        if (premiereDate == null || premiereDate.length() < 10) {
            return new String[] {"", "", ""};
        }
        try {
            SimpleDateFormat parser =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = parser.parse(premiereDate.substring(0, 10));
            if (date == null) return new String[] {"", "", ""};
            return new String[] {
                    new SimpleDateFormat("MMM", Locale.US).format(date)
                            .toUpperCase(Locale.US),
                    new SimpleDateFormat("dd", Locale.US).format(date),
                    new SimpleDateFormat("yyyy", Locale.US).format(date)
            };
        } catch (Exception ignored) {
            return new String[] {"", "", ""};
        }
    }

    /**
     * Returns whole calendar days from today to the premiere, or -1 for null, short, unparseable
     * or past dates.
     */
    static long daysUntil(String premiereDate) {
        if (premiereDate == null || premiereDate.length() < 10) return -1;
        try {
            SimpleDateFormat parser =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = parser.parse(premiereDate.substring(0, 10));
            if (date == null) return -1;
            // Both dates are local midnights, so the difference counts calendar days: tomorrow
            // gives 1 at any time today. Rounding absorbs a 23- or 25-hour daylight-saving day.
            Date today = parser.parse(parser.format(new Date()));
            // 86400000 is the number of milliseconds in a day; e.g. a 47-hour gap across a
            // daylight-saving change gives 1.96, which rounds to 2.
            long days = Math.round((date.getTime() - today.getTime()) / 86400000d);
            // A past date returns the same -1 as an unknown one, so callers cannot tell the two
            // apart.
            return days >= 0 ? days : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }
}
