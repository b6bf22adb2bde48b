/*
 * Shows episodes as a horizontal row of thumbnail cards built in code, each with a gradient strip,
 * a centered play icon and a one-line title. submit replaces the whole list and redraws it.
 * onBindViewHolder loads the thumbnail with Glide and wires the card's click to the Listener with
 * the bound episode.
 */
package com.lanbelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    public interface Listener { void onEpisodeClick(EpisodeItem episode); }

    private final Context context;
    private final List<EpisodeItem> items = new ArrayList<>();
    private final Listener listener;

    public EpisodeAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given list, so later changes to the caller's list are not seen; null leaves the
     * row empty. Every call redraws all cards.
     */
    public void submit(List<EpisodeItem> next) {
        items.clear();
        if (next != null) items.addAll(next);
        notifyDataSetChanged();
    }

    /**
     * The position must be within 0..getItemCount()-1, as List.get throws otherwise.
     */
    public EpisodeItem itemAt(int position) {
        return items.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout card = new FrameLayout(context);
        // Cards are a fixed 150 x 113 dp with a 12 dp gap on the right side only.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(Ui.dp(context, 150), Ui.dp(context, 113));
        lp.setMargins(0, 0, Ui.dp(context, 12), 0);
        card.setLayoutParams(lp);
        card.setBackground(Ui.rounded(Ui.SURFACE, Ui.dp(context, 8)));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail fills the card.
        card.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added after the image and before the title, so the 40 dp gradient strip is drawn over
        // the bottom of the thumbnail and under the text.
        View gradient = new View(context);
        gradient.setBackgroundResource(R.drawable.background_gradient_episode);
        card.addView(gradient, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 40), Gravity.BOTTOM));

        ImageView play = new ImageView(context);
        play.setImageResource(R.drawable.ic_play_episode);
        play.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(play, new FrameLayout.LayoutParams(Ui.dp(context, 38), Ui.dp(context, 38), Gravity.CENTER));

        TextView title = Ui.text(context, "", 12, Color.WHITE, Typeface.NORMAL);
        title.setMaxLines(1);
        title.setIncludeFontPadding(false);
        // The title is anchored to the bottom with 12 dp insets.
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        titleLp.setMargins(Ui.dp(context, 12), 0, Ui.dp(context, 12), Ui.dp(context, 12));
        card.addView(title, titleLp);

        return new Holder(card, image, title);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EpisodeItem item = items.get(position);
        holder.title.setText(item.name);
        // The placeholder shows until Glide finishes, and loading into the same ImageView on
        // rebind replaces any earlier request for the recycled card.
        Glide.with(context).load(item.thumbnail).placeholder(R.drawable.bg_card).into(holder.image);
        // The click listener captures this position's item, so it is set again on every bind to
        // follow recycling.
        holder.itemView.setOnClickListener(view -> listener.onEpisodeClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds direct references to the thumbnail and title views created in onCreateViewHolder,
     * since the card is built without view ids.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View view, ImageView image, TextView title) {
            super(view);
            this.image = image;
            this.title = title;
        }
    }
}
