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

/**
 * IntentService to load, expand and save playlists
 */
public class Audioplayer_1585847601_7e73004ee7_PlaylistManager extends IntentService {

    /**
     * Extra keys are built from this prefix, not from getActionPrefix(), so senders and receivers
     * must use these constants rather than building names themselves.
     */
    protected final static String EXTRA_PREFIX = "com.example.everglow.PlaylistManager.extra.";

    /**
     * Name of the action to load a playlist file
     */
    public static final String ACTION_LOAD = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.action.LOAD";

    /**
     * Name of the action to save the current playlist to a file
     */
    public static final String ACTION_SAVE = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.action.SAVE";

    /**
     * Name of the action to expand the current playlist
     */
    public static final String ACTION_EXPAND = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.action.EXPAND";

    /**
     * Name of the action to cancel a long-running operation
     */
    public static final String ACTION_CANCEL = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.action.CANCEL";

    /**
     * Extra to pass the playlist file name to load/save to
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra to pass the playlist id
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra to pass a flag to save the expanded playlist as a file
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra to pass the maximum age of a playlist file
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Extra to pass the string array resource ID of the track files used to expand the playlist
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Extra to pass the string array resource ID of the titles used to expand the playlist
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Extra to pass the string array resource ID of the descriptions used to expand the playlist
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra to pass the string array resource ID of the track types used to expand the playlist
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Extra to pass the current status of the playlist being loaded, etc.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the broadcast action sent after the playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Name of the broadcast action sent after the playlist has failed loading
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the broadcast action sent after the playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the broadcast action sent after the playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the broadcast action sent upon operation errors
     */
    public static final String BROADCAST_ERROR = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.broadcast.ERROR";

    /**
     * Names of the shared preferences used to persist the operation status
     */
    protected static final String PREFS_SHARED_PRIVATE = "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager";

    /**
     * Holds PlaylistStatus.name(); readStatus parses it with valueOf, so renaming an enum constant
     * makes an already stored value throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives each service instance; it lasts as long
     * as the process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and not reset in this class, so it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load, save or expand, and read from the main thread so a running read,
     * write or build can be cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;

    public Audioplayer_1585847601_7e73004ee7_PlaylistManager() {
        super(Audioplayer_1585847601_7e73004ee7_PlaylistManager.class.getSimpleName());
    }

    /**
     * This method creates an Intent to load the specific playlist
     *
     * @param context Application context
     * @param filename Playlist filename to load
     * @return The Intent to load a playlist
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent would default to 86400000 ms, which is 24 hours.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585847601_7e73004ee7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the action prefix
     *
     * @return The action prefix string
     */
    public static String getActionPrefix() {
        // Must match the start of every ACTION_ and BROADCAST_ name above, which add "action." or
        // "broadcast." after it.
        return "com.example.everglow.Audioplayer_1585847601_7e73004ee7.PlaylistManager.";
    }

    /**
     * This method returns the current playlist
     *
     * @return The current playlist (may be null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This method sets the current playlist
     *
     * @param playlist Playlist to be set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This method returns the status of expanding a playlist
     *
     * @param context Context object for the shared preferences
     * @return The status of expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reports the last status written even after the service
        // has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * This method returns the status of loading a playlist
     *
     * @param context Context object for the shared preferences
     * @return True: loading or expanding, false: loading process inactive
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This method returns the status of saving a playlist
     *
     * @param context Context object for the shared preferences
     * @return True: saving or expanding, false: saving process inactive
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This method returns the current operation status
     *
     * @param context Context used to access the shared preferences
     * @return Current operation status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_SHARED_PRIVATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        // Runs before any intent is handled, so every broadcast helper can rely on
        // localBroadcastManager being set.
        super.onCreate();

        // Enable sending local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before reading so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist;
                // A null or empty name ends the load with ERROR_LOADING. An empty name is still
                // sent in the error broadcast; a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Check for cancellation
                if (cancelled || (this.store != null && this.store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // Checked after the read, so a cancel that arrives during readFile wins. A
                    // playlist loaded in the meantime is dropped and does not become current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading and isSaving return true.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ID extras are required. A missing one gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as present here. A save is then requested, and
                    // savePlaylist rejects it with ERROR_SAVING.
                    final boolean hasFileName = !"".equals(filename);
                    final boolean saveAfterExpanding = hasFileName && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Retrieve the expanded playlist
                    final Playlist expandedPlaylist;
                    // Cancellation is checked only once before building. A cancel during the build
                    // is detected through builder.isCancelled() further down.
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources appResources = getResources();
                            if (appResources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // the build while it runs.
                                this.builder = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.title);
                                if (this.builder != null) {
                                    final String[] files = appResources.getStringArray(filesResourceId);
                                    final String[] titles = appResources.getStringArray(titlesResourceId);
                                    final String[] descriptions = appResources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = appResources.getStringArray(trackTypesResourceId);
                                    final Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                    // Header fields carry over from the current playlist. The
                                    // tracks passed to addTracks come only from the four resource
                                    // arrays.
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.imageUrl = playlist.imageUrl;
                                    playlistBuilder.author = playlist.author;
                                    playlistBuilder.link = playlist.link;
                                    expandedPlaylist = playlistBuilder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    // A cancelled builder overrides any result, so a playlist built before the
                    // cancel is neither broadcast nor saved.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service that a playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast the expanded playlist's id
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast, so receivers
                            // read the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);

                            // Save the expanded playlist
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so listeners get a SAVED or
                                // error broadcast afterwards.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (!cancelled) { // a cancel seen before building was reported above
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Reached when nothing has been loaded or set as current. No playlist id is
                    // available for the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. A null playlist or a null or empty name ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // cancel reaches work the worker thread is already doing.
                this.cancelled = true;
                if (this.store != null) {
                    this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Destroys the service. IntentService then quits its worker looper, so intents
                // queued behind the current one are not handled.
                stopSelf();
            }
        }
        // The super call queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Stop ongoing loading unless saving
        if (status != PlaylistStatus.SAVING && this.store != null && (this.store.isReading() || this.store.isWriting())) {
            this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        // Stop ongoing expanding
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        // Called last, so cancellation is requested before IntentService stops its worker looper.
        super.onDestroy();
    }

    /**
     * This method loads a playlist file
     *
     * @param filename Name of the file to load
     * @param maxAgeMilliSeconds Maximum age of the playlist file in milliseconds (0 or less: don't check)
     * @return Playlist with the tracks (if successful) or null (if not successful)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {

        // Attempt to read the playlist file
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before reading, so time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                this.store.readFile(this, filename);
                // A cancelled read returns null and leaves the status as it was, normally LOADING;
                // a failed one sets ERROR_LOADING.
                if(!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long ageOfFile = now - this.store.timestamp;
                    // maxAge <= 0 skips the check. Otherwise, with maxAge 86400000 and a file
                    // stamped 90000000 ms ago, the file is STALE. A timestamp in the future
                    // (negative age) is STALE too.
                    if (maxAgeMilliSeconds <= 0 || !(ageOfFile < 0 || ageOfFile > maxAgeMilliSeconds)) {
                        final Playlist playlist = this.store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller makes this playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * This method saves a playlist to the specified file
     *
     * @param playlist Playlist to be saved
     * @param filename Name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every rejected or failed save ends at ERROR_SAVING below, with one error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to the file specified
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store != null) {
                try {
                    this.store.writeFile(this, filename);
                    // SAVED is set only when writeFile returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This method sets the current operation status
     *
     * @param status Desired operation status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this service's broadcasts. The preference serves readStatus callers in
        // other components.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * This method broadcasts the saved playlist file name
     *
     * @param filename Name of the saved playlist file
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This method stores a status value in a preference
     *
     * @param prefKey the name of the preference to store
     * @param status  Status of the preference
     */
    private void persistStatus(String prefKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_SHARED_PRIVATE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * This method broadcasts the error status and the playlist id
     *
     * @param filename     Name of the playlist file
     * @param playlistId   Id of the playlist to be loaded or expanded
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so setStatus must run before this call; every caller here does
        // that.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // Null values are left out, so receivers get null from getStringExtra.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
