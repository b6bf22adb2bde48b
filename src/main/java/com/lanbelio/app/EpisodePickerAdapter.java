/*
 * Lets the user pick episodes from a horizontal row of numbered buttons, either one at a time or
 * several at once. The selection is kept as a set of list positions. In single mode a tap replaces
 * the selection; in multi mode it toggles the tapped position. Both modes repaint the affected
 * buttons and report the tapped episode to the Listener, and selectedEpisodes turns the positions
 * back into episodes for the caller.
 */
package com.lanbelio.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EpisodePickerAdapter extends RecyclerView.Adapter<EpisodePickerAdapter.Holder> {
    public interface Listener { void onPick(EpisodeItem episode); }

    private final Context context;
    private final List<EpisodeItem> episodes;
    private final Listener listener;
    private final boolean multiSelect;
    /**
     * LinkedHashSet keeps insertion order, so selectedEpisodes returns episodes in the order they
     * were selected rather than in list order.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();

    public EpisodePickerAdapter(Context context, List<EpisodeItem> episodes, Listener listener) {
        this(context, episodes, listener, false);
    }

    public EpisodePickerAdapter(Context context, List<EpisodeItem> episodes, Listener listener, boolean multiSelect) {
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        this.multiSelect = multiSelect;
        // Multi mode starts with every episode selected; single mode starts on the first one, and
        // an empty list starts with nothing.
        if (multiSelect) {
            for (int i = 0; i < episodes.size(); i++) selected.add(i);
        } else if (!episodes.isEmpty()) {
            selected.add(0);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = Ui.text(context, "", 17, Color.WHITE, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(Ui.dp(context, 74), Ui.dp(context, 52));
        lp.setMargins(0, 0, Ui.dp(context, 10), 0);
        label.setLayoutParams(lp);
        return new Holder(label);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EpisodeItem episode = episodes.get(position);
        // The label drops any fraction of the number, so episode 12.5 shows as "12".
        holder.title.setText(String.valueOf((int) episode.number));
        holder.title.setBackgroundResource(selected.contains(position) ? R.drawable.bg_button_red : R.drawable.bg_card);
        holder.title.setOnClickListener(view -> {
            // The position is read at click time rather than captured at bind time, since items
            // can move after binding.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (multiSelect) {
                // Set has only remove(Object), so pos is boxed and removed as a value, not as an
                // index.
                if (selected.contains(pos)) selected.remove(pos);
                else selected.add(pos);
                notifyItemChanged(pos);
            } else {
                selected.clear();
                selected.add(pos);
                // A full refresh is needed so the previously selected button also loses its
                // highlight.
                notifyDataSetChanged();
            }
            // Called on every tap, including a tap that deselects in multi mode.
            listener.onPick(episodes.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    public List<EpisodeItem> selectedEpisodes() {
        List<EpisodeItem> values = new ArrayList<>();
        for (Integer index : selected) {
            // Positions beyond the current list size are skipped, because the list is held by
            // reference and may shrink.
            if (index != null && index >= 0 && index < episodes.size()) values.add(episodes.get(index));
        }
        return values;
    }

    /**
     * Passing true selects every episode in either mode. Passing false clears everything in multi
     * mode but keeps the first episode selected in single mode.
     */
    public void selectAll(boolean all) {
        selected.clear();
        if (all) {
            for (int i = 0; i < episodes.size(); i++) selected.add(i);
        } else if (!episodes.isEmpty() && !multiSelect) {
            selected.add(0);
        }
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
