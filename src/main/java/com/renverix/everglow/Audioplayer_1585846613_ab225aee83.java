package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class Audioplayer_1585846613_ab225aee83 extends android.support.v7.app.AppCompatActivity {
    String lastMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showInfo;
    static void access$3200(Audioplayer_1585846613_ab225aee83 player, AudioItem item, StreamInfo info) {}
    static void access$4700(Audioplayer_1585846613_ab225aee83 player) {}
    static void access$4900(Audioplayer_1585846613_ab225aee83 player) {}
    static void access$5100(Audioplayer_1585846613_ab225aee83 player) {}
}
