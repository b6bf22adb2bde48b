package com.lanbelio.app;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable that fetches search results one page at a time; the one-element arrays are shared state
 * so every call, including the re-run passed as self, sees the same loading, ended and next-page
 * values.
 */
class MainActivity$2 implements Runnable {
    final MainActivity activity;
    final String query;
    final View skeleton;
    final RecyclerView grid;
    final List items;
    final AnimeAdapter adapter;
    final int token;
    final int[] nextPage;
    final boolean[] loading;
    final ProgressBar bottomLoading;
    final boolean[] ended;

    MainActivity$2(MainActivity activity, boolean[] loading, boolean[] ended, int[] nextPage,
            ProgressBar bottomLoading, String query, int token, View skeleton, RecyclerView grid, List items,
            AnimeAdapter adapter) {
        this.activity = activity;
        this.loading = loading;
        this.ended = ended;
        this.nextPage = nextPage;
        this.bottomLoading = bottomLoading;
        this.query = query;
        this.token = token;
        this.skeleton = skeleton;
        this.grid = grid;
        this.items = items;
        this.adapter = adapter;
    }

    // Loads the next search page in the background unless a load is running or the results have ended.
    @Override
    public void run() {
        if (loading[0] || ended[0]) {
            return;
        }
        loading[0] = true;
        // The bottom spinner shows only for later pages; the first page is covered by the skeleton
        // view.
        if (nextPage[0] > 1) {
            bottomLoading.setVisibility(View.VISIBLE);
        }
        final int page = nextPage[0];
        // Page is captured before the background task starts, so the request and the later
        // nextPage update refer to the same number.
        activity.io.execute(() -> loadPage(query, page, token, loading, bottomLoading, skeleton, grid, items, ended, nextPage, adapter, this));
    }

    private void loadPage(String query, int page, int token, boolean[] loading, ProgressBar bottomLoading,
                          View skeleton, RecyclerView grid, List<AnimeItem> items, boolean[] ended,
                          int[] nextPage, AnimeAdapter adapter, Runnable self) {
        try {
            final List<AnimeItem> more = activity.api.search(query, "", page);
            activity.main.post(() -> applyPage(token, loading, bottomLoading, skeleton, grid, items, more, ended, page, nextPage, adapter, self));
        } catch (Exception e) {
            activity.main.post(() -> {
                // A stale token means the user left this search screen; the result is dropped and
                // loading stays true, so this runnable never fetches again.
                if (!activity.isScreenToken(token, "search")) return;
                loading[0] = false;
                bottomLoading.setVisibility(View.GONE);
                int skeletonIndex = activity.contentRows.indexOfChild(skeleton);
                if (skeletonIndex >= 0) activity.contentRows.removeViewAt(skeletonIndex);
                grid.setVisibility(View.VISIBLE);
                activity.stopRefreshing();
                // A failure after some results marks the list ended instead of hiding what was
                // already shown.
                if (items.isEmpty()) activity.showSearchEmpty("Not Found", "Search failed.");
                else ended[0] = true;
            });
        }
    }

    private void applyPage(int token, boolean[] loading, ProgressBar bottomLoading, View skeleton,
                           RecyclerView grid, List<AnimeItem> items, List<AnimeItem> more, boolean[] ended,
                           int page, int[] nextPage, AnimeAdapter adapter, Runnable self) {
        // Same token check as the failure path, so results from an abandoned search never touch
        // the views.
        if (!activity.isScreenToken(token, "search")) return;
        loading[0] = false;
        bottomLoading.setVisibility(View.GONE);
        int skeletonIndex = activity.contentRows.indexOfChild(skeleton);
        if (skeletonIndex >= 0) activity.contentRows.removeViewAt(skeletonIndex);
        grid.setVisibility(View.VISIBLE);
        activity.stopRefreshing();
        int beforeCount = items.size();
        activity.appendUnique(items, more);
        // Counting after appendUnique means duplicates already in the list count as nothing new.
        int addedCount = items.size() - beforeCount;
        // Nothing new: stop paging unless the first page came back non-empty.
        if (addedCount == 0) ended[0] = page > 1 || more == null || more.isEmpty();
        else nextPage[0] = page + 1;
        if (items.isEmpty()) activity.showSearchEmpty("Not Found", "Try another keyword or use filters.");
        else {
            adapter.submit(new ArrayList<>(items));
            activity.updatePagedGridHeight(grid, items.size());
            // Passing self lets a short grid that does not fill the screen request the next page
            // without a scroll.
            activity.maybeLoadMoreAfterLayout(token, "search", null, self);
        }
    }

}
