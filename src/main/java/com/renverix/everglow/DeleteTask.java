package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class DeleteTask extends android.os.AsyncTask<String, Void, Boolean> {
    public interface DeleteListener { void onDeleted(boolean success); }
    public DeleteTask(DeleteListener listener) {}
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
