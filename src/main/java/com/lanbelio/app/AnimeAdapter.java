/*
 * Builds anime poster cards entirely in code and binds AnimeItem data to them for a RecyclerView.
 * Two flags fixed at construction choose the look: compact gives a fixed-size card, otherwise the
 * card fills the width, and continueMode turns the two corner labels into info and remove buttons
 * and shows a progress bar. submit replaces the whole list, and taps on a card go to the Listener,
 * while the continue-mode buttons act on their own.
 */
package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AnimeAdapter extends RecyclerView.Adapter<AnimeAdapter.Holder> {
    public interface Listener { void onAnimeClick(AnimeItem item); }

    private final Context context;
    private final Listener listener;
    private final List<AnimeItem> items = new ArrayList<>();
    private final boolean continueMode;
    private final boolean compact;

    public AnimeAdapter(Context context, Listener listener) {
        this(context, listener, false);
    }

    public AnimeAdapter(Context context, Listener listener, boolean compact) {
        this(context, listener, compact, false);
    }

    public AnimeAdapter(Context context, Listener listener, boolean compact, boolean continueMode) {
        this.context = context;
        this.listener = listener;
        this.compact = compact;
        this.continueMode = continueMode;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void submit(List<AnimeItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public AnimeItem first() { return items.isEmpty() ? null : items.get(0); }

    @NonNull @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout root = new FrameLayout(context);
        // Compact cards are 168 by 230 dp; other cards match the parent width and are 238 dp tall.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(compact ? Ui.dp(context,168) : MATCH_PARENT, compact ? Ui.dp(context,230) : Ui.dp(context,238));
        // The 12 dp right margin always applies, while the 12 dp bottom margin is only used for
        // non-compact cards.
        params.setMargins(0,0,Ui.dp(context,12), compact ? 0 : Ui.dp(context,12));
        root.setLayoutParams(params);
        root.setBackground(Ui.rounded(Ui.SURFACE, Ui.dp(context,6)));
        // Clips the poster and overlays to the 6 dp rounded background, so the image corners are
        // rounded too.
        root.setClipToOutline(true);

        ImageView poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children are added back to front: later FrameLayout children draw on top, so the poster
        // must come first and the shade before the text.
        root.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        View shade = new View(context);
        shade.setBackgroundResource(R.drawable.gradient_bottom);
        root.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT,Ui.dp(context,96), Gravity.BOTTOM));

        TextView title = Ui.text(context, "", 13, Color.WHITE, Typeface.BOLD);
        title.setMaxLines(continueMode ? 1 : 2);
        title.setIncludeFontPadding(false);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT, Gravity.BOTTOM);
        // In continue mode the larger 26 dp bottom margin keeps the title above the 2 dp progress
        // bar, which sits 12 dp from the bottom.
        titleParams.setMargins(Ui.dp(context,12),0,Ui.dp(context,12),continueMode ? Ui.dp(context,26) : Ui.dp(context,14));
        root.addView(title, titleParams);

        TextView badge = Ui.text(context, "", 10, Color.WHITE, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(Ui.dp(context,10),Ui.dp(context,6),Ui.dp(context,10),Ui.dp(context,6));
        // Continue mode makes the badge a 30 dp dark circle with no padding so a single glyph fits
        // centred; otherwise it is a padded label on the rating background.
        if (continueMode) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.argb(140, 0, 0, 0));
            badge.setBackground(circle);
            badge.setPadding(0,0,0,0);
        } else {
            badge.setBackgroundResource(R.drawable.background_rating);
            badge.setPadding(Ui.dp(context,10),Ui.dp(context,6),Ui.dp(context,10),Ui.dp(context,6));
        }
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(continueMode ? Ui.dp(context,30) : WRAP_CONTENT, continueMode ? Ui.dp(context,30) : WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        badgeParams.setMargins(Ui.dp(context,12), Ui.dp(context,12),0,0);
        root.addView(badge, badgeParams);

        TextView quality = Ui.text(context, "", 10, Color.WHITE, Typeface.BOLD);
        quality.setGravity(Gravity.CENTER);
        quality.setPadding(Ui.dp(context,10),Ui.dp(context,6),Ui.dp(context,10),Ui.dp(context,6));
        // Same split as the badge: a circle in continue mode, otherwise a translucent dark rounded
        // rectangle.
        if (continueMode) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.argb(140, 0, 0, 0));
            quality.setBackground(circle);
            quality.setPadding(0,0,0,0);
        } else {
            GradientDrawable dark = new GradientDrawable();
            dark.setColor(Color.argb(179,0,0,0));
            dark.setCornerRadius(Ui.dp(context,4));
            quality.setBackground(dark);
        }
        FrameLayout.LayoutParams qualityParams = new FrameLayout.LayoutParams(continueMode ? Ui.dp(context,30) : WRAP_CONTENT, continueMode ? Ui.dp(context,30) : WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        qualityParams.setMargins(0,Ui.dp(context,12),Ui.dp(context,12),0);
        root.addView(quality, qualityParams);

        View progress = new View(context);
        progress.setBackgroundColor(Ui.ACCENT);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(context,2), Gravity.BOTTOM);
        progressParams.setMargins(Ui.dp(context,12),0,Ui.dp(context,12),Ui.dp(context,12));
        progress.setVisibility(continueMode ? View.VISIBLE : View.GONE);
        root.addView(progress, progressParams);
        return new Holder(root, poster, title, badge, quality, progress);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AnimeItem item = items.get(position);
        // Continue mode shows the episode label instead of the anime title.
        holder.title.setText(continueMode ? episodeLabel(item, position) : item.title);
        if (continueMode) {
            holder.badge.setTextSize(15);
            holder.badge.setText("i");
            holder.badge.setOnClickListener(v -> {
                // The position is read at tap time rather than captured at bind time, because
                // removals shift later items; NO_POSITION means the card is no longer bound to an
                // item, so the tap is ignored.
                int p = holder.getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                Intent intent = new Intent(context, DetailActivity.class);
                // The item is passed whole as a Serializable extra under the key anime.
                intent.putExtra("anime", items.get(p));
                context.startActivity(intent);
            });
            holder.quality.setTextSize(15);
            holder.quality.setText("x");
            holder.quality.setOnClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                // Removes the entry from the store, then from this list, and notifies only that
                // row instead of refreshing the whole list.
                ContinueWatchingStore.remove(context, item);
                items.remove(p);
                notifyItemRemoved(p);
            });
            // Pivot 0 makes the bar shrink toward its left edge.
            holder.progress.setPivotX(0);
            // The percentage maps to a 0.03 to 1 scale: 45 gives 0.45, 0 gives 0.03 so a sliver
            // stays visible, and 150 is capped at 1.
            holder.progress.setScaleX(Math.max(0.03f, Math.min(1f, item.continuePercent / 100f)));
        } else {
            // Outside continue mode the left label shows the quality in upper case, defaulting to
            // HD, and the right label, despite its name, shows the rating.
            holder.badge.setText(item.quality != null && !item.quality.isEmpty() ? item.quality.toUpperCase() : "HD");
            holder.badge.setVisibility(View.VISIBLE);
            String rating = item.rating == null || item.rating.trim().isEmpty() ? "—" : item.rating;
            // Season entries show the rating without the star prefix; a blank rating shows a dash.
            holder.quality.setText((item.isSeason ? "" : "★ ") + rating);
            holder.badge.setOnClickListener(null);
            holder.quality.setOnClickListener(null);
            holder.progress.setScaleX(1f);
        }
        // Clearing first cancels any load still pending for the item previously bound to this
        // recycled view, so its poster cannot land late over the new one.
        Glide.with(context).clear(holder.poster);
        Glide.with(context).load(item.thumbnail).placeholder(R.drawable.bg_card).into(holder.poster);
        holder.itemView.setOnClickListener(v -> listener.onAnimeClick(item));
    }


    /**
     * Falls back from episode to episodeName to a 1-based label, treating whitespace-only strings
     * as missing: with both blank, position 0 becomes Episode 1.
     */
    private String episodeLabel(AnimeItem item, int position) {
        if (item.episode != null && !item.episode.trim().isEmpty()) return item.episode;
        if (item.episodeName != null && !item.episodeName.trim().isEmpty()) return item.episodeName;
        return "Episode " + (position + 1);
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Keeps direct references to each card's child views so binding does not have to look them up.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView poster; final TextView title; final TextView badge; final TextView quality; final View progress;
        Holder(@NonNull View itemView, ImageView poster, TextView title, TextView badge, TextView quality, View progress) {
            super(itemView); this.poster = poster; this.title = title; this.badge = badge; this.quality = quality; this.progress = progress;
        }
    }
}
