package com.lanbelio.app;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging runnable for list and filter grids; the data source is the supplied PagedLoader and the
 * shared arrays carry state between runs.
 */
class MainActivity$7 implements Runnable {
    final MainActivity activity;
    final View skeleton;
    final RecyclerView grid;
    final List items;
    final AnimeAdapter adapter;
    final int token;
    final MainActivity.PagedLoader loader;
    final int[] nextPage;
    final boolean[] loading;
    final ProgressBar bottomLoading;
    final boolean[] ended;

    MainActivity$7(MainActivity activity, boolean[] loading, boolean[] ended, int[] nextPage,
            ProgressBar bottomLoading, MainActivity.PagedLoader loader, int token, View skeleton, RecyclerView grid,
            List items, AnimeAdapter adapter) {
        this.activity = activity;
        this.loading = loading;
        this.ended = ended;
        this.nextPage = nextPage;
        this.bottomLoading = bottomLoading;
        this.loader = loader;
        this.token = token;
        this.skeleton = skeleton;
        this.grid = grid;
        this.items = items;
        this.adapter = adapter;
    }

    // Loads the next page of the list in the background unless a load is running or the list has ended.
    @Override
    public void run() {
        if (loading[0] || ended[0]) return;
        loading[0] = true;
        if (nextPage[0] > 1) {
            bottomLoading.setVisibility(View.VISIBLE);
        }
        final int page = nextPage[0];
        // The request runs on the io executor; all view and state changes are posted back to the
        // main handler.
        activity.io.execute(() -> loadPage(loader, page, token, bottomLoading, loading, skeleton, grid, items, ended, nextPage, adapter, this));
    }

    private void loadPage(MainActivity.PagedLoader loader, int page, int token, ProgressBar bottomLoading,
                          boolean[] loading, View skeleton, RecyclerView grid, List<AnimeItem> items,
                          boolean[] ended, int[] nextPage, AnimeAdapter adapter, Runnable self) {
        try {
            final List<AnimeItem> more = loader.run(page);
            activity.main.post(() -> applyPage(token, bottomLoading, loading, skeleton, grid, items, more, ended, page, nextPage, adapter, self));
        } catch (Exception e) {
            activity.main.post(() -> {
                // Either the grid or the filter screen may own this token; on any other screen
                // only the spinner is hidden and loading stays true.
                if (!activity.isScreenToken(token, "grid") && !activity.isScreenToken(token, "filter")) {
                    bottomLoading.setVisibility(View.GONE);
                    return;
                }
                loading[0] = false;
                // A failed first page leaves paging open for a retry; a failure on a later page
                // stops further loads.
                ended[0] = page > 1;
                bottomLoading.setVisibility(View.GONE);
                // The skeleton sits in activity.page here, not contentRows as in search, and is
                // removed only if still attached.
                int skeletonIndex = activity.page.indexOfChild(skeleton);
                if (skeletonIndex >= 0) activity.page.removeViewAt(skeletonIndex);
                grid.setVisibility(View.VISIBLE);
                activity.stopRefreshing();
            });
        }
    }

    private void applyPage(int token, ProgressBar bottomLoading, boolean[] loading, View skeleton,
                           RecyclerView grid, List<AnimeItem> items, List<AnimeItem> more,
                           boolean[] ended, int page, int[] nextPage, AnimeAdapter adapter, Runnable self) {
        if (!activity.isScreenToken(token, "grid") && !activity.isScreenToken(token, "filter")) {
            bottomLoading.setVisibility(View.GONE);
            return;
        }
        loading[0] = false;
        bottomLoading.setVisibility(View.GONE);
        int skeletonIndex = activity.page.indexOfChild(skeleton);
        if (skeletonIndex >= 0) activity.page.removeViewAt(skeletonIndex);
        grid.setVisibility(View.VISIBLE);
        activity.stopRefreshing();
        int beforeCount = items.size();
        activity.appendUnique(items, more);
        int addedCount = items.size() - beforeCount;
        // Nothing new: stop paging unless the first page came back non-empty.
        if (addedCount == 0) ended[0] = page > 1 || more == null || more.isEmpty();
        else nextPage[0] = page + 1;
        // With no items at all the empty state replaces the grid and no follow-up load is
        // scheduled.
        if (items.isEmpty()) activity.showEmptyState("Not Found", "No titles matched this list.");
        else {
            adapter.submit(new ArrayList<>(items));
            activity.updatePagedGridHeight(grid, items.size());
            // Both screen names are passed so the follow-up load checks the token against either
            // screen.
            activity.maybeLoadMoreAfterLayout(token, "grid", "filter", self);
        }
    }

}
