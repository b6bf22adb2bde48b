/*
 * Mutable data holder for one anime or episode entry; it is Serializable so it can travel whole as
 * an Intent extra, and any of its string fields may be null.
 */
package com.lanbelio.app;

import java.io.Serializable;

public class AnimeItem implements Serializable {
    public String title;
    public String url;
    public String thumbnail;
    public String banner;
    public String episode;
    public String rating;
    public String description;
    public String quality;
    public String year;
    public String status;
    public String genres;
    public String studio;
    public String[] altTitles;
    public String premiereDate;
    public String playbackId;
    public String episodeUrl;
    public String episodeName;
    public long continuePositionMs;
    public long continueDurationMs;
    /**
     * Read by the card adapter as a percentage and clamped there for the progress bar.
     */
    public int continuePercent;
    public long continueUpdatedAt;
    public boolean isSeason;

    public AnimeItem() {}
    public AnimeItem(String title, String url, String thumbnail) {
        this.title = title; this.url = url; this.thumbnail = thumbnail;
    }
}
