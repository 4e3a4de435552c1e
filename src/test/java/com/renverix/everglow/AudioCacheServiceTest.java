/*
 * Robolectric tests that drive AudioCacheService through its bound CacheController and its start
 * commands, against a local HTTP server that answers every path with the same 100000-byte body.
 * The cache service queues follow-up services such as FileDownloader and AudioCacheSaver rather
 * than doing that work itself, so each test pops the queued intent with next() and starts it by
 * hand with run(). Results come back as local broadcasts, which the recorder keeps in arrival
 * order. The tests then poll the main looper until the expected broadcast or state shows up.
 */
package com.renverix.everglow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes shared with the service: A is followed by "action." for commands and by
	 * "broadcast." for replies, and X is the prefix of every extra key.
	 */
	static final String A = "com.example.everglow.AudioCache.", X = "com.example.everglow.extra.";
	/**
	 * Response body for every request, so a finished download's file length must equal
	 * data.length.
	 */
	final byte[] data = new byte[100000];
	/**
	 * served opens once a response has flushed its first chunk. release lets a "/slow" response
	 * send the rest; until then it waits up to 10 seconds.
	 */
	final CountDownLatch served = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * Every broadcast the recorder receives, oldest first; got() scans it for the latest of an
	 * action.
	 */
	final List<Intent> got = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { got.add(intent); }
	};
	Application app;
	HttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService svc;
	CacheController c;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			// A "/slow" path sends 10 bytes and then blocks on release. Every other path sends 0
			// bytes first, and its 0-second await returns at once.
			int skip = p.startsWith("/slow") ? 10 : 0;
			// The content type depends only on the extension, so ".html" paths give the text/html
			// body that the service must refuse.
			x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Declaring the full length gives the client a content length of 100000, which the
			// progress notification's maximum is checked against.
			x.sendResponseHeaders(200, data.length);
			OutputStream out = x.getResponseBody();
			out.write(data, 0, skip);
			out.flush();
			served.countDown();
			try { release.await(skip, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			out.write(data, skip, data.length - skip);
			out.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// The service is only created here, never started; tests feed it intents through
		// onStartCommand or its controller.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		svc = controller.get();
		// The binder hands back the same service instance as svc, seen through its CacheController
		// interface.
		c = ((LocalBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter();
		for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
			filter.addAction(A + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// Opens release first, so a handler still blocked on a slow response can finish before the
		// server stops.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Pops the next service start the app requested, or returns null when none is queued;
	 * assertNull(next()) is how a test proves that nothing was started.
	 */
	Intent next() {
		return shadowOf(app).getNextStartedService();
	}

	/** Builds the service the intent names and starts it as Android would. */
	Service run(Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/**
	 * Gives up after 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
	 * that broadcasts and results posted from worker threads are delivered.
	 */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the latest broadcast of that action, or null if none has arrived yet.
	 */
	Intent got(String broadcast) {
		Intent last = null;
		for (Intent i : got) {
			if (i.getAction().equals(A + "broadcast." + broadcast)) last = i;
		}
		return last;
	}

	Intent await(String broadcast) throws InterruptedException {
		waitFor(() -> got(broadcast) != null);
		return got(broadcast);
	}

	/**
	 * Every command sent this way carries ONLY_IF_CHANGED=true, which is why a second SAVE_CACHE
	 * with nothing changed starts no saver.
	 */
	void send(String action, String extra, String value) {
		svc.onStartCommand(new Intent(A + "action." + action).putExtra(X + extra, value).putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
	}

	/**
	 * Queues the download, runs the downloader intent it produced, and waits until the url counts
	 * as cached.
	 */
	String download(String path) throws Exception {
		String uri = url(path);
		assertTrue(c.startDownload(uri));
		run(next());
		waitFor(() -> c.isCached(uri));
		return uri;
	}

	/**
	 * Writes a cache file into app storage whose only entry is uri marked as cached.
	 */
	void writeCache(String filename, String uri) throws Exception {
		AudioCacheMap map = new AudioCacheMap(9, null);
		map.setCached(uri, true);
		map.write(app, filename);
	}

	@Test
	public void downloadFetchesIntoCacheDirectoryAndRefusesHtml() throws Exception {
		String html = url("/page.html"), song = url("/a/song.mp3");
		// The html download is queued first but run last, after the mp3 download has completed.
		assertTrue(c.startDownload(html));
		Intent htmlDownload = next();
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		svc.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", song)
				.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// A DOWNLOAD command alone only queues the item; the file is fetched when the queued
		// downloader service runs.
		assertEquals(CacheItem.Status.QUEUED, svc.getItem(song).status);
		run(next());
		assertEquals(song, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		assertNotNull(got("DOWNLOADING"));
		assertEquals(CacheItem.Status.DOWNLOADED, svc.getItem(song).status);
		File file = new File(c.getPath(song));
		assertEquals(data.length, file.length());
		// The file name is taken from the url's last path segment and placed under Everglow in the
		// public music directory.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Everglow/song.mp3"), file);
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		assertEquals(data.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// After the download completes, the AUTOPLAY_INTENT pending intent has been sent.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A repeated request is still accepted, but it answers ALREADY_IN_CACHE and queues no
		// downloader.
		assertTrue(c.startDownload(song));
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(next());

		run(htmlDownload);
		// The downloader refuses the text/html content type, records ERROR, leaves the url
		// uncached and takes the service out of the foreground.
		assertTrue(await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, svc.getItem(html).status);
		assertFalse(c.isCached(html));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		c.startDownload(uri);
		// The controller is kept so that the cancel intent can reach the same running downloader
		// as a second start command.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
		// Waiting for served guarantees the downloader is mid-transfer (10 bytes received, server
		// blocked) when the cancel arrives.
		assertTrue(served.await(9, TimeUnit.SECONDS));
		c.cancelDownload(uri);
		downloader.withIntent(next()).startCommand(0, 2);
		// Releasing the server only after the cancel shows the rest of the body is not kept: the
		// status turns CANCELLED and the partial file is removed.
		release.countDown();
		waitFor(() -> svc.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(c.isCached(uri));
		assertFalse(new File(c.getPath(uri)).exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = download("/song.mp3");
		File file = new File(c.getPath(uri));
		send("DELETE", "FROM_URI", uri);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(c.isCached(uri));
	}

	@Test
	public void saveLoadAndSwitchCacheFiles() throws Exception {
		String u = url("/u.mp3"), v = url("/v.mp3"), w = url("/w.mp3");
		writeCache("a.json", u);
		// Loading a cache file that does not exist ends with an ERROR broadcast.
		send("LOAD_CACHE", "FILENAME", "none.json");
		run(next());
		await("ERROR");

		// v is marked before the switch and w during it, yet both are still cached after a.json
		// loads: loaded entries join the current ones instead of replacing them.
		c.setCached(v, true);
		c.useCache("a.json");
		c.setCached(w, true);
		run(next());
		assertEquals("a.json", await("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(c.isCached(u) && c.isCached(v) && c.isCached(w));

		// A null FILENAME saves to the current file, a.json, and the saver runs in the foreground.
		send("SAVE_CACHE", "FILENAME", null);
		Service saver = run(next());
		assertEquals("a.json", await("SAVED").getStringExtra(X + "FILENAME"));
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		send("SAVE_CACHE", "FILENAME", null);
		assertNull(next());

		// Switching files queues two services in this order: a save of the old a.json, then a load
		// of b.json. The old entries are dropped at once.
		c.useCache("b.json");
		Intent save = next();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("a.json", save.getStringExtra(X + "FILENAME"));
		assertEquals("b.json", next().getStringExtra(X + "FILENAME"));
		assertFalse(c.isCached(u));
	}

	@Test
	public void requestMergeTakesOverAndDeletesSource() throws Exception {
		String u = url("/u.mp3");
		writeCache("src.json", u);
		// A merge loads the source file's entries into the current cache and then deletes the
		// source. A second request for the now missing file starts nothing.
		c.requestMerge("src.json");
		run(next());
		assertEquals("src.json", await("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(c.isCached(u));
		waitFor(() -> !app.getFileStreamPath("src.json").exists());
		c.requestMerge("src.json");
		assertNull(next());
	}

	@Test
	public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
		c.useCache("x.json");
		// Discards the intent queued by the first switch, so next() then returns the download.
		next();
		String uri = url("/x.mp3");
		c.startDownload(uri);
		Intent download = next();
		c.useCache("y.json");
		// The switch to y.json queues a save of x.json and a load of y.json; both are discarded
		// unrun.
		next();
		next();
		// The download started while x.json was current finishes after the switch to y.json. It
		// then queues an update service, which records the result in x.json and runs in the
		// foreground.
		run(download);
		Intent[] update = new Intent[1];
		waitFor(() -> (update[0] = next()) != null);
		Service updater = run(update[0]);
		assertEquals(uri, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		assertFalse(c.isCached(uri));
		c.useCache("x.json");
		assertTrue(c.isCached(uri));
		assertTrue(new File(c.getPath(uri)).exists());
	}

	@Test
	public void boundQueriesAndSetters() throws Exception {
		String a = url("/a/song.mp3"), b = url("/b/song.mp3");
		assertFalse(c.contains(a));
		c.setStatus(a, CacheItem.Status.QUEUED);
		Intent change = await("STATUS_CHANGE");
		assertEquals(a, change.getStringExtra(X + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
		assertTrue(c.contains(a));
		// An entry that has never been given a filename has an empty path.
		assertEquals("", c.getPath(a));
		c.setLengthAndStatus(a, 5, CacheItem.Status.ERROR);
		assertEquals(5, svc.getItem(a).length);
		assertEquals(CacheItem.Status.ERROR, svc.getItem(a).status);
		c.setLength(a, 7);
		// Marking the entry cached leaves the length set just before (7) unchanged.
		c.setCached(a, true);
		assertTrue(c.isCached(a));
		assertEquals(7, svc.getItem(a).length);

		c.startDownload(a);
		c.startDownload(b);
		assertEquals("song.mp3", c.getFilename(a));
		// Both urls end in song.mp3, so the second download gets a "-1" suffix to keep the file
		// names apart.
		assertEquals("song-1.mp3", c.getFilename(b));
		assertEquals(new File(c.getCacheDirectory(), "song-1.mp3").getPath(), c.getPath(b));
	}

	@Test
	public void sizeBoundEvictsEldestAndDeletesItsFile() throws Exception {
		String a = url("/a.mp3"), b = url("/b.mp3");
		c.startDownload(a);
		c.startDownload(b);
		c.setCached(a, true);
		File file = new File(c.getPath(a));
		assertTrue(file.createNewFile());
		c.setCached(b, true);
		// With cache size N, a, b and N-2 fillers fill the cache exactly. The entry "last" is
		// number N+1 and evicts the eldest, a, together with its file.
		for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
			c.setStatus("filler" + i, CacheItem.Status.READY);
		}
		assertTrue(c.contains(a));
		c.setStatus("last", CacheItem.Status.READY);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists() || c.contains(a));
		// Evicting b fails on its file, which was never created, so an ERROR broadcast names b
		// instead of a DELETED broadcast.
		c.setStatus("more", CacheItem.Status.READY);
		assertEquals(b, await("ERROR").getStringExtra(X + "FILE"));
		assertFalse(c.contains(b));
	}
}
