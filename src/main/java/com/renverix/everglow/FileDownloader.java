package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class FileDownloader extends android.app.IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override protected void onHandleIntent(android.content.Intent intent) {}
}
