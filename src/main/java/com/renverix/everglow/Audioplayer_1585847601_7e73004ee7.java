package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class Audioplayer_1585847601_7e73004ee7 extends android.support.v7.app.AppCompatActivity {
    String errorMessage, title, artist, album, genre, year, path;
    boolean infoReady;
    static void access$3200(Audioplayer_1585847601_7e73004ee7 player, AudioItem item, StreamInfo info) {}
    static void access$4700(Audioplayer_1585847601_7e73004ee7 player) {}
    static void access$4900(Audioplayer_1585847601_7e73004ee7 player) {}
    static void access$5100(Audioplayer_1585847601_7e73004ee7 player) {}
}
