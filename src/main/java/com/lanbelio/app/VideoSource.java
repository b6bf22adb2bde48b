package com.lanbelio.app;

import java.io.Serializable;

/**
 * One playable stream: a quality or language label, its URL and where it came from.
 */
public class VideoSource implements Serializable {
    public String quality;
    public String url;
    public String language;
    public String title;
    /**
     * "primary" or "secondary", set by the client that found it.
     */
    public String source;
    public String subtitleUrl;

    /**
     * Only the first four fields are set here; source and subtitleUrl stay null until a caller
     * assigns them.
     */
    public VideoSource(String quality, String url, String language, String title) {
        this.quality = quality;
        this.url = url;
        this.language = language;
        this.title = title;
    }
}
