/*
 * Runs one set of checks against three IntentService playlist managers, each described by an M
 * entry that maps its differently named static methods to shared slots. Each check builds intents
 * with in() and starts them on a fresh service through send(). send() drains the service's worker
 * looper and then the main looper, and returns the broadcasts the receiver recorded, each as NAME
 * or NAME:STATUS. Playlists are compared as strings flattened by d(), and files are written, read
 * and back-dated through Playlist.PlaylistLoader and age().
 */
package com.renverix.everglow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the three playlist managers, each started by intent as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * DAY works out to 24 × 3,600,000 = 86,400,000 ms; both are offsets for age() and values for
     * the max-age extra.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /** One manager: its class, action prefix, load intent and static queries. */
    static class M {
        /**
         * p is the manager's prefix, to which in() and register() append "action." or "broadcast."
         * plus a name.
         */
        final Class<? extends IntentService> c; final String p; final BiFunction<Context, String, Intent> load;
        final Supplier<Playlist> cur; final Consumer<Playlist> set; final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The three state predicates fill the same slots for every manager, so
         * statusQueriesReadPersistedStatus expects one truth table from all of them.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;
        M(Class<? extends IntentService> c, String p, BiFunction<Context, String, Intent> load, Supplier<Playlist> cur, Consumer<Playlist> set,
          Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.c = c; this.p = p; this.load = load; this.cur = cur; this.set = set;
            this.status = status; this.loading = loading; this.saving = saving; this.expanding = expanding;
        }
    }

    /**
     * Every test loops over these three entries, so each behavior is checked once per manager.
     */
    static final M[] MS = {
        new M(Audioplayer_1585845037_0ad0382f76_PlaylistManager.class, Audioplayer_1585845037_0ad0382f76_PlaylistManager.getPrefix(),
            Audioplayer_1585845037_0ad0382f76_PlaylistManager::createLoadIntent, Audioplayer_1585845037_0ad0382f76_PlaylistManager::getPlaylist,
            Audioplayer_1585845037_0ad0382f76_PlaylistManager::setPlaylist, Audioplayer_1585845037_0ad0382f76_PlaylistManager::getStatus,
            Audioplayer_1585845037_0ad0382f76_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1585845037_0ad0382f76_PlaylistManager::isSavingOrExpanding, Audioplayer_1585845037_0ad0382f76_PlaylistManager::isExpanding),
        new M(Audioplayer_1585846613_ab225aee83_PlaylistManager.class, Audioplayer_1585846613_ab225aee83_PlaylistManager.getActionPrefix(),
            Audioplayer_1585846613_ab225aee83_PlaylistManager::newLoadIntent, Audioplayer_1585846613_ab225aee83_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1585846613_ab225aee83_PlaylistManager::setCurrentPlaylist, Audioplayer_1585846613_ab225aee83_PlaylistManager::getStatus,
            Audioplayer_1585846613_ab225aee83_PlaylistManager::isLoading, Audioplayer_1585846613_ab225aee83_PlaylistManager::isSaving,
            Audioplayer_1585846613_ab225aee83_PlaylistManager::isExpanding),
        new M(Audioplayer_1585847601_7e73004ee7_PlaylistManager.class, Audioplayer_1585847601_7e73004ee7_PlaylistManager.getActionPrefix(),
            Audioplayer_1585847601_7e73004ee7_PlaylistManager::createLoadIntent, Audioplayer_1585847601_7e73004ee7_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1585847601_7e73004ee7_PlaylistManager::setCurrentPlaylist, Audioplayer_1585847601_7e73004ee7_PlaylistManager::readStatus,
            Audioplayer_1585847601_7e73004ee7_PlaylistManager::isLoading, Audioplayer_1585847601_7e73004ee7_PlaylistManager::isSaving,
            Audioplayer_1585847601_7e73004ee7_PlaylistManager::isExpanding),
    };

    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Broadcast labels in arrival order, cleared at the start of each send().
     */
    final List<String> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent i) {
            // The status extra's name is derived from the action itself, which works because each
            // action begins with its manager's prefix.
            String s = i.getStringExtra(x(i.getAction(), "STATUS"));
            // The greedy pattern strips everything through the last "broadcast.", so an action
            // ending in broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
            // PLAYLIST_NOT_LOADED:NOT_FOUND.
            got.add(i.getAction().replaceAll(".*broadcast\\.", "") + (s == null ? "" : ":" + s));
        }
    };

    @Before public void register() {
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers 15 actions, five broadcast names for each of the three managers.
        for (M m : MS) for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) f.addAction(m.p + "broadcast." + b);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, f);
    }

    @After public void unregister() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    /** The name of an extra of the manager whose names start with prefix. */
    static String x(String prefix, String name) {
        // With a prefix such as "a.b.AudioX.", this returns "a.b.PlaylistManager.extra.STATUS"; a
        // prefix without ".Audio" makes indexOf return -1 and substring throw.
        return prefix.substring(0, prefix.indexOf(".Audio")) + ".PlaylistManager.extra." + name;
    }

    Intent in(M m, String action, String file) {
        // A null file still adds the FILENAME extra, with a null value.
        return new Intent(m.p + "action." + action, null, ctx, m.c).putExtra(x(m.p, "FILENAME"), file);
    }

    /** Starts the intents on one new service, runs its worker and returns the broadcasts sent. */
    String send(M m, Intent... intents) {
        got.clear();
        ServiceController<? extends IntentService> sc = Robolectric.buildService(m.c).create();
        // Start ids count from 1 as Android assigns them, and every intent is queued before any of
        // them is handled.
        for (int n = 0; n < intents.length; n++) sc.get().onStartCommand(intents[n], 0, n + 1);
        // IntentService keeps its worker thread's looper in the private field mServiceLooper;
        // idling it runs the queued intents in start order.
        shadowOf((Looper) ReflectionHelpers.getField(sc.get(), "mServiceLooper")).idle();
        sc.destroy();
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper must be
        // idled before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(" ", got);
    }

    static Playlist full(String id) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "T");
        b.description = "D"; b.imageUrl = "I"; b.author = "A"; b.link = "L";
        return b.addTracks(new String[] {"f.mp3"}, new String[] {"X"}, new String[] {"XD"}, new String[] {"file"}).build();
    }

    static String d(Playlist p) {
        // For full("a") this yields "aTDIAL|f.mp3XXDfile".
        String s = p.id + p.title + p.description + p.imageUrl + p.author + p.link;
        for (AudioItem t : p.tracks) s += "|" + t.path + t.title + t.description + t.type;
        return s;
    }

    void write(Playlist p, String name) throws Exception {
        new Playlist.PlaylistLoader(p).writeFile(ctx, name);
    }

    Playlist read(String name) throws Exception {
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.readFile(ctx, name);
        return l.createPlaylist(ctx);
    }

    void age(String name, long ms) {
        // Negative ms back-dates the file; assertTrue catches a failed setLastModified, which
        // would otherwise leave the age unchanged silently.
        assertTrue(ctx.getFileStreamPath(name).setLastModified(System.currentTimeMillis() + ms));
    }

    @Test public void loadPlaylistFile() throws Exception {
        // A lone '{' gives a file that exists but does not parse, so it is reported as
        // ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = ctx.openFileOutput("bad", Context.MODE_PRIVATE)) { out.write('{'); }
        for (M m : MS) {
            m.set.accept(null);
            // Rewritten on each pass, which also resets the time stamp that the previous pass
            // back-dated.
            write(full("a"), "a");
            assertEquals("PLAYLIST_LOADED", send(m, in(m, "LOAD", "a")));
            assertEquals(d(full("a")), d(m.cur.get()));
            age("a", -2 * DAY);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", send(m, in(m, "LOAD", "a")));
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(m, in(m, "LOAD", "none")));
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(m, in(m, "LOAD", "bad")));
            // An empty file name yields a general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
            assertEquals("ERROR:ERROR_LOADING", send(m, in(m, "LOAD", "")));
        }
    }

    @Test public void expandCurrentPlaylist() throws Exception {
        for (M m : MS) {
            m.set.accept(full("e"));
            Intent i = in(m, "EXPAND", "e").putExtra(x(m.p, "SAVE_AFTER_EXPANDING"), true)
                .putExtra(x(m.p, "FILES_RES_ID"), R.array.audioplayer_ab225aee83_files).putExtra(x(m.p, "TITLES_RES_ID"), R.array.audioplayer_ab225aee83_titles)
                .putExtra(x(m.p, "DESCRIPTIONS_RES_ID"), R.array.audioplayer_ab225aee83_descriptions).putExtra(x(m.p, "TRACK_TYPES_RES_ID"), R.array.audioplayer_ab225aee83_track_types);
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(m, i));
            // The metadata of full("e") is kept, but only the two tracks from the resource arrays
            // remain, so the original f.mp3 track does not survive expansion.
            assertEquals("eTDIAL|http://localhost:8765/one/radioRadio OneA live streamstream"
                + "|http://localhost:8765/one/song.mp3Song OneAn audio filefile", d(m.cur.get()));
            assertEquals(d(m.cur.get()), d(read("e")));
            // The expanded playlist must also be the very object held in AudioService's static
            // playlist field.
            assertSame(m.cur.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
            m.set.accept(null);
            // The same intent with no current playlist fails as a whole, without an expand or save
            // broadcast.
            assertEquals("ERROR:ERROR_EXPANDING", send(m, i));
        }
    }

    @Test public void saveCurrentPlaylist() {
        for (M m : MS) {
            m.set.accept(full("s"));
            assertEquals("PLAYLIST_SAVED", send(m, in(m, "SAVE", "s")));
            assertEquals("ERROR:ERROR_SAVING", send(m, in(m, "SAVE", "")));
            m.set.accept(null);
            assertEquals("ERROR:ERROR_SAVING", send(m, in(m, "SAVE", "s")));
            // Loading still yields full("s"), so neither failed save replaced the file.
            assertEquals("PLAYLIST_LOADED", send(m, in(m, "LOAD", "s")));
            assertEquals(d(full("s")), d(m.cur.get()));
        }
    }

    @Test public void cancelStopsLoadAndExpand() throws Exception {
        write(full("a"), "a");
        for (M m : MS) {
            m.set.accept(full("c"));
            // The worker is idled only after all three starts, so the cancel has already arrived
            // when the queued load and expand run, and both are expected to report cancellation.
            assertEquals("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING",
                send(m, in(m, "LOAD", "a"), in(m, "EXPAND", "c"), in(m, "CANCEL", null)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(ctx));
            // The cancelled load must leave the current playlist as it was.
            assertEquals("c", m.cur.get().id);
        }
    }

    @Test public void statusQueriesReadPersistedStatus() {
        for (M m : MS) {
            // Expected at the start of every pass, so each manager's stored status must be kept
            // apart from the one written for the previous manager.
            assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(ctx));
            send(m, in(m, "LOAD", "none"));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(ctx));
            // The status is kept under the key STATUS in a preferences file named by the prefix
            // minus its final character; commit() writes it synchronously before the query reads
            // it.
            SharedPreferences prefs = ctx.getSharedPreferences(m.p.substring(0, m.p.length() - 1), Context.MODE_PRIVATE);
            String r = "";
            for (String s : "LOADING SAVING EXPANDING FRESH".split(" ")) {
                prefs.edit().putString("STATUS", s).commit();
                r += m.status.apply(ctx) + ":" + m.loading.test(ctx) + m.saving.test(ctx) + m.expanding.test(ctx) + " ";
            }
            // EXPANDING makes all three predicates true, while FRESH makes none true.
            assertEquals("LOADING:truefalsefalse SAVING:falsetruefalse EXPANDING:truetruetrue FRESH:falsefalsefalse ", r);
        }
    }

    @Test public void maxAgeZeroDefaultExtraAndFutureTimestamp() throws Exception {
        write(full("r"), "r");
        for (M m : MS) {
            age("r", -2 * DAY);
            // The manager's own load intent accepts a file two days old, which the plain LOAD
            // intent from in() reports as STALE.
            assertEquals("PLAYLIST_LOADED", send(m, m.load.apply(ctx, "r")));
            age("r", -DAY / 2);
            assertEquals("PLAYLIST_LOADED", send(m, in(m, "LOAD", "r")));
            // Half a day old passes the default limit but fails an explicit one-hour limit.
            assertEquals("PLAYLIST_NOT_LOADED:STALE", send(m, in(m, "LOAD", "r").putExtra(x(m.p, "MAX_AGE_MILLISECS"), HOUR)));
            // A time stamp one hour in the future is also treated as stale.
            age("r", HOUR);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", send(m, in(m, "LOAD", "r")));
        }
    }

    @Test public void fileRoundTripAndCancelledLoaderAndBuilderStop() throws Exception {
        write(full("r"), "r");
        JSONObject j = new JSONObject(new String(Files.readAllBytes(ctx.getFileStreamPath("r").toPath()), "UTF-8"));
        // Fields are stored as identifier, title, annotation, image, creator and info, in the same
        // order as d() joins them.
        assertEquals("rTDIAL", j.getString("identifier") + j.getString("title") + j.getString("annotation")
            + j.getString("image") + j.getString("creator") + j.getString("info"));
        JSONObject t = j.getJSONArray("trackList").getJSONObject(0);
        assertEquals("f.mp3XXDfile", t.getString("location") + t.getString("title") + t.getString("annotation") + t.getString("type"));
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.readFile(ctx, "r");
        assertEquals(d(full("r")), d(l.createPlaylist(ctx)));
        // The loader's timestamp comes from the file's modification time.
        assertEquals(ctx.getFileStreamPath("r").lastModified(), l.timestamp);
        l = new Playlist.PlaylistLoader();
        l.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        l.readFile(ctx, "r");
        // A loader cancelled before reading returns from readFile without throwing and then
        // produces no playlist.
        assertTrue(l.isCancelled() && l.createPlaylist(ctx) == null);
        l = new Playlist.PlaylistLoader(full("w"));
        l.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        try {
            l.writeFile(ctx, "w");
            fail();
        } catch (IOException expected) {
        }
        // A cancelled write throws IOException and leaves no file behind.
        assertFalse(ctx.getFileStreamPath("w").exists());
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("b", "B");
        assertTrue(b.isPending());
        b.cancel();
        String[] a = {"x"};
        // Once cancelled, the builder ignores added tracks, and it is then neither pending nor
        // running.
        assertTrue(b.addTracks(a, a, a, a).build().tracks.isEmpty() && !b.isPending() && !b.isRunning());
    }
}
