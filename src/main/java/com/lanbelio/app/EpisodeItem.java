/*
 * Serializable episode record passed between screens and in DownloadService intents; the
 * constructor leaves playbackId and postTitle null for callers to fill.
 */
package com.lanbelio.app;

import java.io.Serializable;

public class EpisodeItem implements Serializable {
    public float number;
    public String name;
    public String url;
    public String thumbnail;
    public String playbackId;
    public String postTitle;

    public EpisodeItem(String name, String url, String thumbnail, float number) {
        this.name = name;
        this.url = url;
        this.thumbnail = thumbnail;
        this.number = number;
    }
}
