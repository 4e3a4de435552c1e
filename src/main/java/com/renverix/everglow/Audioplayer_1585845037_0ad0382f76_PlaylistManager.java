/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * driven by intents whose action strings share PREFIX. Each operation records its progress through
 * setStatus, which keeps the status in a field and also writes its name to private shared
 * preferences, so the static query methods can read it from any ContextWrapper. Results go out as
 * local broadcasts, and a successful load or expand replaces the static currentPlaylist, which a
 * later expand or save reads. Cancelling happens in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading and around building.
 */
package com.renverix.everglow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585845037_0ad0382f76_PlaylistManager
        extends IntentService {
    /**
     * Static, so it outlives each service instance; it is set after a successful load or expand or
     * through setPlaylist, and read as the parent for expand and the source for save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread; savePlaylist also replaces it with a loader
     * used for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile for the same cross-thread reason; it holds the builder of the latest expand so a
     * cancel can reach it while tracks are added.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set by ACTION_CANCEL and checked after a load and before an expansion is built; nothing in
     * this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFIX =
            "com.example.everglow.Audioplayer_1585845037_0ad0382f76.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.example.everglow.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.everglow.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.example.everglow.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.everglow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.example.everglow.PlaylistManager.extra.STATUS";

    /**
     * PREFIX without its trailing dot, used as the shared preferences file name.
     */
    private static final String SHARED_PREFERENCES_FILE = PREFIX.substring(0,
            PREFIX.length() - 1);
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1585845037_0ad0382f76_PlaylistManager() {
        super(Audioplayer_1585845037_0ad0382f76_PlaylistManager.class
                .getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so the one-day default in
     * onHandleIntent only applies to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585845037_0ad0382f76_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Reads filename with a new loader and returns the playlist only if reading succeeded and the
     * file is recent enough; otherwise it returns null after setting NOT_FOUND, STALE or
     * ERROR_LOADING. Example: with a max age of 86400000 and a file stamped 90000000 ms before
     * now, age exceeds the limit and the status is STALE; a negative age, from a timestamp later
     * than now, is also STALE. A max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long max_age_in_millisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before readFile, so the age is measured from before the file is
                // read.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(this, filename);
                // If the loader was cancelled, this returns null without setting a status, and the
                // caller reports the cancel.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (max_age_in_millisecs > 0
                            && (age < 0 || age > max_age_in_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the new playlist here, before the caller
                        // stores it in currentPlaylist and broadcasts it.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so code outside the service can query it; returns
     * UNKNOWN when nothing has been written yet. PlaylistStatus.valueOf throws if the stored
     * string is not one of its names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences(SHARED_PREFERENCES_FILE,
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFERENCE_STATUS)) {
                String statusName = sharedPrefs.getString(
                        SHARED_PREFERENCE_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new loader, which replaces playlistLoader. A null
     * playlist, a null or empty filename, or an IOException from writing all end in ERROR_SAVING
     * and an error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and commits the name synchronously to shared preferences, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason; filename and playlistId are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast from onHandleIntent goes through it; local
        // broadcasts stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone so a write in progress is not cut short;
        // otherwise a loader still reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long max_age_in_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age_in_millisecs);
                    // A cancel from any source takes precedence over the load result, even when
                    // loadPlaylist returned a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader
                            .isCancelled()) || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent bcintent = new Intent();

                        bcintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that receivers calling getPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        bcintent.putExtra(EXTRA_FILENAME, filename);
                        bcintent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcaster.sendBroadcast(bcintent);
                    } else {
                        Intent bcintent = new Intent();

                        bcintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason, which is STALE, NOT_FOUND or ERROR_LOADING.
                        bcintent.putExtra(EXTRA_STATUS, status.name());
                        bcintent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(bcintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand needs a playlist already in currentPlaylist; copying it to a local
                // keeps the parent fixed even if setPlaylist is called during the build.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist != null) {
                    String playlistId = parentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for id 0.
                    int files_res_id = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null filename also passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, save_after_expanding);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                    } else if (parentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(files_res_id);
                                String[] titles = resources
                                        .getStringArray(titles_res_id);
                                String[] descriptions = resources
                                        .getStringArray(descriptions_res_id);
                                String[] track_types = resources
                                        .getStringArray(track_types_res_id);

                                // Copying these from the parent keeps the expanded playlist's id,
                                // title, link, description, author and image the same as the
                                // parent's.
                                playlistExpander.link = parentPlaylist.link;
                                playlistExpander.description = parentPlaylist.description;
                                playlistExpander.author = parentPlaylist.author;
                                playlistExpander.imageUrl = parentPlaylist.imageUrl;
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }

                    // The builder's own cancel flag catches a cancel that arrived while tracks
                    // were being added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is notified and currentPlaylist replaced before the
                        // broadcast, so receivers see the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent bcintent = new Intent();

                        bcintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcintent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcaster.sendBroadcast(bcintent);

                        // Saving runs on the same worker thread after the broadcast, and its SAVED
                        // or ERROR_SAVING status replaces EXPANDED.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) { // a cancel seen before building was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the prefix shared by the action and broadcast names, which is also the preferences
     * file name plus a trailing dot.
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
