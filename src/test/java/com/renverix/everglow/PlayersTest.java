/*
 * Robolectric tests of the two Audioplayer activities, each opened the way the dashboard opens it.
 * open() drains every service the player starts and calls its onHandleIntent by reflection on the
 * test thread, so playlist loading, expanding and saving finish before assertions, and it counts
 * them in services. Playback and failures are checked against a local HTTP server whose paths
 * redirect, serve audio or serve html, with ShadowMediaPlayer capturing the player. Track info is
 * checked through dialogs 3 (loading) and 2 (info).
 */
package com.renverix.everglow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * ONE is the dashboard's first row and TWO its second; open() picks the row index from this.
     */
    private static final Class<Audioplayer_1585846613_ab225aee83> ONE = Audioplayer_1585846613_ab225aee83.class;
    private static final Class<Audioplayer_1585847601_7e73004ee7> TWO = Audioplayer_1585847601_7e73004ee7.class;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every player activity opened, destroyed in tearDown so none outlives its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    private Activity player;
    /**
     * Number of manager service intents the last open() ran.
     */
    private int services;

    @After
    public void tearDown() {
        opened.forEach(ActivityController::destroy);
        if (server != null) server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (bounded) for worker-thread results posted to the main looper. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        T t;
        // After 500 polls of 10 ms each (about 5 seconds) it returns null instead of failing;
        // callers assert on the value.
        for (int n = 0; (t = result.get()) == null && n < 500; n++) {
            Thread.sleep(10);
            idle();
        }
        return t;
    }

    /** Opens a player from the dashboard, as a tap there does, and runs the manager services it starts. */
    @SuppressWarnings("unchecked")
    private ListView open(Class<? extends Activity> c) throws Exception {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        idle();
        ((RecyclerView) dashboard.findViewById(R.id.recyclerView)).getChildAt(c == ONE ? 0 : 1).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(controller);
        player = controller.get();
        services = 0;
        // Loops until no start is pending, since running one manager can queue another: a first
        // opening runs a load and then an expand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; services++) {
            Class<Service> manager = (Class<Service>) Class.forName(i.getComponent().getClassName());
            Service s = Robolectric.buildService(manager, i).create().get();
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is reached by reflection, so the work runs synchronously here instead
            // of on a worker thread.
            handle.setAccessible(true);
            handle.invoke(s, i);
            // Idling after each service delivers its posted results to the activity before the
            // next service runs.
            idle();
        }
        return player.findViewById(R.id.tracks);
    }

    /** The first opening expands the playlist from the arrays and saves it; the next loads it. */
    @Test
    public void openingExpandsThenLoadsThePlaylist() throws Exception {
        Object[][] players = {{ONE, R.array.audioplayer_ab225aee83_titles, Audioplayer_1585846613_ab225aee83.PLAYLIST_FILENAME},
                {TWO, R.array.audioplayer_7e73004ee7_titles, Audioplayer_1585847601_7e73004ee7.PLAYLIST_FILENAME}};
        for (Object[] p : players) {
            String[] titles = app.getResources().getStringArray((Integer) p[1]);
            // The first pass finds no saved playlist and runs 2 services. The second finds the
            // saved file and runs 1.
            for (int expected = 2; expected > 0; expected--) { // load + expand, then load alone
                ListView list = open((Class<? extends Activity>) p[0]);
                assertEquals(expected, services);
                assertEquals(2, list.getCount());
                assertEquals(titles[1], list.getItemAtPosition(1));
                assertTrue(new File(app.getFilesDir(), (String) p[2]).exists());
            }
        }
    }

    /** A tapped track is resolved and played; the next follows; unresolved ones show the kept message. */
    @Test
    public void playingResolvesTheTrackOrShowsTheKeptMessage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every response carries Location /s. /r answers 302 so the client follows it to /s, /h is
        // typed text/html, and the length of -1 sends no body.
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            x.getResponseHeaders().add("Location", "/s");
            x.getResponseHeaders().add("Content-Type", p.equals("/h") ? "text/html" : "audio/mpeg");
            x.sendResponseHeaders(p.equals("/r") ? 302 : 200, -1);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gives every data source media info, so the shadow player can prepare and start any url.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
        // Keeps the shadow of the most recently created MediaPlayer for the assertions below.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> media[0] = shadow);

        open(ONE);
        ListView list = open(ONE); // loaded from the file, so AudioService keeps this playlist
        List<AudioItem> tracks = Audioplayer_1585846613_ab225aee83_PlaylistManager.getCurrentPlaylist().tracks;
        // The tracks are pointed at the local server after loading, so the tap must resolve them
        // over HTTP.
        tracks.get(0).path = base + "/r";
        tracks.get(1).path = base + "/h";
        list.performItemClick(null, 0, 0);
        Intent play = await(() -> shadowOf(app).getNextStartedService());
        // The player service receives the url after the redirect: /r resolves to /s.
        assertEquals(base + "/s", play.getDataString());
        Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        idle();
        assertEquals(DataSource.toDataSource(base + "/s"), media[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media[0].getState());
        // On completion the next track, /h, is started as listed: it is not resolved first, so its
        // html type is not checked.
        media[0].invokeCompletionListener();
        idle();
        assertEquals(DataSource.toDataSource(base + "/h"), media[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media[0].getState());

        list.performItemClick(null, 1, 1); // text/html: code -3
        String notAudio = app.getString(R.string.stream_not_audio, base + "/h");
        // Tapping /h directly goes through resolution; the code -3 message is shown as a toast and
        // kept in lastMessage.
        assertEquals(notAudio, await(() -> ShadowToast.getTextOfLatestToast()));
        assertEquals(notAudio, ((Audioplayer_1585846613_ab225aee83) player).lastMessage);

        server.stop(0); // nothing listens: code -1
        list = open(TWO);
        Audioplayer_1585847601_7e73004ee7_PlaylistManager.getCurrentPlaylist().tracks.get(0).path = base + "/r";
        list.performItemClick(null, 0, 0);
        String unreachable = app.getString(R.string.stream_unreachable, base + "/r");
        // Waits for this particular text, because an earlier toast may still be the latest one.
        assertEquals(unreachable, await(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()) ? unreachable : null));
        assertEquals(unreachable, ((Audioplayer_1585847601_7e73004ee7) player).errorMessage);
        // A failed resolution starts no player service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void longTap(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // A long tap shows the loading dialog, id 3, at once.
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
    }

    private String infoText() throws InterruptedException {
        // Waits for the info dialog, id 2, and checks that the loading dialog was removed.
        Dialog info = await(() -> shadowOf(player).getDialogById(2));
        assertTrue(info.isShowing());
        assertNull(shadowOf(player).getDialogById(3));
        return ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    }

    /** Loading dialog, then the info of a stream or the tags of a file, or the toast when they can't be read. */
    @Test
    public void trackInfoShowsLoadingThenInfoOrToast() throws Exception {
        ListView list = open(TWO);
        AudioItem stream = Audioplayer_1585847601_7e73004ee7_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        longTap(list, 0);
        // A stream track's info is just its path.
        assertEquals(app.getString(R.string.track_info_path, stream.path), infoText());
        // Moving the clock past the loading timeout shows no toast, so loading the info cancelled
        // the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // timeout was cancelled
        assertNull(ShadowToast.getLatestToast());

        list = open(ONE);
        AudioItem file = Audioplayer_1585846613_ab225aee83_PlaylistManager.getCurrentPlaylist().tracks.get(1);
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        longTap(list, 1);
        // A file track's info is the artist line, a newline, then the track's description.
        assertEquals(app.getString(R.string.track_info_artist, "Artist") + "\n" + file.description, infoText());

        // When metadata retrieval throws, the loading dialog is removed and a toast reports that
        // the info is unavailable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.path), new IllegalArgumentException());
        longTap(list, 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), await(() -> ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(player).getDialogById(3));
    }
}
