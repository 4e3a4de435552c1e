package com.renverix.everglow;

/**
 * What StreamInfoLoader found out about a track's url: where it ends after redirects and the
 * content type the server gives.
 */
public class StreamInfo {
    public final String url;
    public final String contentType;

    public StreamInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
