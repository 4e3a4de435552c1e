package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class StreamInfoLoader {
    public interface ResultListener {
        void onResult(StreamInfo streamInfo);
        void onMessage(String message, int code);
    }
}
