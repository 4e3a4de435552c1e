package com.renverix.everglow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds out where a track's url (http(s) or file) leads: it opens the url on a worker thread and
 * reports on the main thread.
 */
public class StreamInfoLoader {

    /**
     * Receives the stream info, or a message and then null when the url gives no audio stream.
     */
    public interface ResultListener {
        void onResult(StreamInfo streamInfo);
        void onMessage(String message, int code);
    }

    /**
     * Opens the url and reports a StreamInfo (the url after redirects, the content type); when
     * it can't connect, the message has code -1, when the content is not audio, code -3.
     *
     * @param context  Context for the message texts
     * @param url      Url of the track
     * @param listener Gets the result on the main thread
     */
    static void load(final Context context, final String url, final ResultListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final URLConnection connection = new URL(url).openConnection();
                connection.getInputStream().close();
                final String contentType = connection.getContentType();
                if (contentType != null && contentType.startsWith("audio/")) {
                    final StreamInfo streamInfo = new StreamInfo(connection.getURL().toString(), contentType);
                    handler.post(() -> listener.onResult(streamInfo));
                } else {
                    reportError(handler, listener, context.getString(R.string.stream_not_audio, url), -3);
                }
            } catch (IOException e) {
                reportError(handler, listener, context.getString(R.string.stream_unreachable, url), -1);
            }
        }).start();
    }

    private static void reportError(Handler handler, final ResultListener listener, final String message, final int code) {
        handler.post(() -> {
            listener.onMessage(message, code);
            listener.onResult(null);
        });
    }
}
