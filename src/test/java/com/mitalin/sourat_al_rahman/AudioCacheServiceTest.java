/*
 * JUnit tests, run under Robolectric, that drive AudioCacheService and its worker services end to
 * end through the AudioCacheExample host against a real loopback HTTP server. Each test starts
 * commands and lets host.run() settle every started service and broadcast. It then checks the
 * recorded broadcasts, the files in the app's dirs and the service's item state. Several tests
 * call onStartCommand directly to queue two commands before anything runs, which exposes the
 * ordering between saves, loads and downloads.
 */
package com.mitalin.sourat_al_rahman;

import static com.mitalin.sourat_al_rahman.AudioCacheExample.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mitalin.sourat_al_rahman.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives AudioCacheService from its start, as the app does, with the example's host part and a
 * local HTTP server: /a.mp3 is audio, /page is text/html, /missing is a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * 100000 bytes is more than six 16384-byte buffers, so FileDownloader needs at least seven
   * reads.
   */
  static final byte[] AUDIO = new byte[100000];

  AudioCacheExample host;
  Application app;
  HttpServer server;
  String url;

  @Before
  public void setUp() throws Exception {
    // Seed 1 fills the array with the same bytes on every run, so file contents can be compared
    // exactly.
    new Random(1).nextBytes(AUDIO);
    // Port 0 lets the system pick a free port, which is read back into url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Any path other than /a.mp3 gets the HTML body with a text/html type; only /missing also
      // gets status 404.
      byte[] body = path.equals("/a.mp3") ? AUDIO : "<html></html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", path.equals("/a.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    // A new host for each test resets the registered caches and the broadcast receivers.
    host = new AudioCacheExample();
    app = host.app;
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** The last broadcast of that short action, or null. */
  Intent received(String action) {
    // lastIndexOf picks the newest matching broadcast, since one test can record several.
    int i = host.actions.lastIndexOf(action);
    return i < 0 ? null : host.broadcasts.get(i);
  }

  static String extra(Intent intent, String name) {
    return intent.getStringExtra(PACKAGE + "extra." + name);
  }

  String download(String command) throws Exception {
    host.start(host.intent("DOWNLOAD " + command));
    // Returns the TO_PATH of the newest DOWNLOADED reply, which is where the file was saved.
    return extra(received("AudioCache.broadcast.DOWNLOADED"), "TO_PATH");
  }

  @Test
  public void startCreatesTheChannelAndTheFourReceivers() throws Exception {
    host.start(host.intent("START"));
    // A second command confirms that the service stays quiet: neither START nor SET_ITEM
    // broadcasts anything.
    host.start(host.intent("SET_ITEM"));
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
    Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
    // Four receivers registered by the service plus the one the host registers.
    assertEquals(4 + 1, receivers.size());
    assertTrue(host.actions.isEmpty());
  }

  @Test
  public void downloadFetchesTheBytesAutoplaysAndSavesAfterTheLast() throws Exception {
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    // The autoplay intent is an immutable broadcast PendingIntent, so firing it shows up as a sent
    // broadcast with the action PLAY.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
    host.start(host.intent("DOWNLOAD AUTOPLAY=true FROM_URI=" + url + "/a.mp3").putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play));
    List<String> states = new ArrayList<>();
    // Collects the STATUS extra of each STATUS_CHANGE broadcast in the order they arrived.
    for (Intent intent : host.broadcasts) {
      if (intent.getAction().endsWith("STATUS_CHANGE")) {
        states.add(extra(intent, "STATUS"));
      }
    }
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
    assertNotNull(received("AudioCache.broadcast.DOWNLOADING"));
    Intent downloaded = received("AudioCache.broadcast.DOWNLOADED");
    assertEquals(url + "/a.mp3", extra(downloaded, "FROM_URI"));
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(extra(downloaded, "TO_PATH")).toPath()));
    // Autoplay fired the PendingIntent, and its broadcast is the first one the application sent.
    assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    // After the last download the service leaves the foreground.
    assertTrue(shadowOf(host.service()).isForegroundStopped());
    // The map loaded from a.cache is saved back after the download.
    assertEquals("a.cache", received("AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
  }

  @Test
  public void cachedUriIsNotFetchedAgainUnlessOverwritten() throws Exception {
    // A first download leaves the URI cached. Clearing the records isolates the second request's
    // broadcasts.
    String path = download("FROM_URI=" + url + "/a.mp3");
    host.actions.clear();
    host.broadcasts.clear();
    host.start(host.intent("DOWNLOAD FROM_URI=" + url + "/a.mp3"));
    assertEquals(path, extra(received("AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
    // No FileDownloader work starts for a URI that is already cached.
    assertNull(received("FileDownloader.broadcast.DOWNLOADING"));
    assertTrue(shadowOf(host.service()).isForegroundStopped());

    // OVERWRITE downloads to a new generated path, and replacing the path deletes the old file,
    // reported as DELETED with the old TO_PATH.
    String newPath = download("OVERWRITE=true FROM_URI=" + url + "/a.mp3");
    assertNotEquals(path, newPath);
    assertEquals(path, extra(received("AudioCache.broadcast.DELETED"), "TO_PATH"));
    assertFalse(new File(path).exists());
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(newPath).toPath()));
  }

  @Test
  public void failedDownloadsReportAnErrorWithTheMessage() throws Exception {
    // /missing answers 404, which FileDownloader turns into an error message containing the code.
    host.start(host.intent("DOWNLOAD FROM_URI=" + url + "/missing"));
    Intent error = received("AudioCache.broadcast.ERROR");
    assertEquals(url + "/missing", extra(error, "FILE"));
    assertTrue(extra(error, "ERROR_MESSAGE").contains("404"));
    // The item keeps ERROR as its state.
    assertEquals(CacheItemState.ERROR, host.service().getItem(url + "/missing").getState());

    // /page answers 200 with text/html, and the resulting error message names that type.
    host.start(host.intent("DOWNLOAD FROM_URI=" + url + "/page"));
    assertTrue(extra(received("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE").contains("text/html"));
    assertTrue(shadowOf(host.service()).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndKeepsTheItemUnflagged() throws Exception {
    String key = url + "/a.mp3";
    String path = download("FROM_URI=" + key);
    // DELETE removes the file but leaves the key tracked, unflagged and READY.
    host.start(host.intent("DELETE FROM_URI=" + key));
    Intent deleted = received("AudioCache.broadcast.DELETED");
    assertEquals(key, extra(deleted, "FROM_URI"));
    assertEquals(path, extra(deleted, "TO_PATH"));
    assertFalse(new File(path).exists());
    AudioCacheService service = host.service();
    assertTrue(service.isTracked(key));
    assertFalse(service.isCached(key));
    assertEquals(CacheItemState.READY, service.getItem(key).getState());

    // File.delete cannot remove a folder that holds a file, so this DELETE fails. The ERROR then
    // carries the app's unable_to_delete_file text with the path.
    File busy = new File(app.getCacheDir(), "busy");
    new File(busy, "inside").mkdirs();
    // setPath on a fresh item finds an empty old path, so nothing is deleted here.
    service.cacheMap.setPath("busy", busy.getPath());
    service.setItemFlag("busy", true);
    host.start(host.intent("DELETE FROM_URI=busy"));
    assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
        extra(received("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE"));
  }

  @Test
  public void saveWritesTheMapUnlessOnlyIfChangedAndUnchanged() throws Exception {
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    download("FROM_URI=" + url + "/a.mp3");
    // Saving under a new name writes b.cache, which reads back with the downloaded URI still
    // cached.
    host.start(host.intent("SAVE_CACHE FILENAME=b.cache"));
    assertEquals("b.cache", received("AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("b.cache")).isCached(url + "/a.mp3"));

    host.actions.clear();
    // ONLY_IF_CHANGED right after a save finds nothing changed, so no saver runs and nothing is
    // broadcast.
    host.start(host.intent("SAVE_CACHE ONLY_IF_CHANGED=true"));
    assertTrue(host.actions.isEmpty());
  }

  @Test
  public void loadMakesTheFileCurrentAndAMissingFileIsAnError() throws Exception {
    // Writes b.cache directly so LOAD_CACHE has a known file to read.
    AudioCacheMap saved = new AudioCacheMap(null);
    saved.setFlag("k", true);
    saved.writeTo(app.getFileStreamPath("b.cache"));
    host.start(host.intent("LOAD_CACHE FILENAME=b.cache"));
    assertEquals("b.cache", received("AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
    assertEquals("b.cache", host.service().currentFile);
    assertTrue(host.service().isCached("k"));

    // Loading a missing file reports FILE_NOT_FOUND from the loader and ERROR from the service,
    // and afterwards the service no longer tracks k.
    host.start(host.intent("LOAD_CACHE FILENAME=none.cache"));
    assertNotNull(received("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    assertNotNull(received("AudioCache.broadcast.ERROR"));
    assertFalse(host.service().isTracked("k"));
  }

  @Test
  public void loadAskedDuringASaveWaitsForIt() throws Exception {
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    // Direct onStartCommand calls with start ids 90 and 91 queue both commands before run(), so
    // the load arrives while the save is still pending.
    host.service().onStartCommand(host.intent("SAVE_CACHE"), 0, 90);
    host.service().onStartCommand(host.intent("LOAD_CACHE"), 0, 91);
    // Only the saver has been started; the loader is held back until the save finishes.
    assertEquals(1, shadowOf(app).getAllStartedServices().size());
    host.run();
    int saved = host.actions.indexOf("AudioCacheSaver.broadcast.SAVED");
    // The saver's SAVED must come before the loader's LOADED.
    assertTrue(saved >= 0 && saved < host.actions.indexOf("AudioCacheLoader.broadcast.LOADED"));
  }

  @Test
  public void repeatDownloadOfAPendingUriStartsNothing() throws Exception {
    host.start(host.intent("START"));
    // Two DOWNLOAD commands for the same URI arrive before run(), yet only one service start is
    // recorded.
    host.service().onStartCommand(host.intent("DOWNLOAD FROM_URI=" + url + "/a.mp3"), 0, 90);
    host.service().onStartCommand(host.intent("DOWNLOAD FROM_URI=" + url + "/a.mp3"), 0, 91);
    assertEquals(1, shadowOf(app).getAllStartedServices().size());
  }

  @Test
  public void mergeAbsorbsAnOldFileThatALateDownloadDoesNotRecreate() throws Exception {
    // old.cache holds key old and is written before the service starts.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setFlag("old", true);
    old.writeTo(app.getFileStreamPath("old.cache"));
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    // Adds key new to the current map, so the merge has to keep both keys.
    host.service().setItemFlag("new", true);
    // The loader is started directly. With MERGE_AND_DELETE, its result is merged into the current
    // map and old.cache is deleted.
    host.start(new Intent(app, AudioCacheLoader.class).putExtra(PACKAGE + "extra.FILENAME", "old.cache")
        .putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
    assertEquals("old.cache", received("AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
    assertTrue(host.service().isCached("old") && host.service().isCached("new"));
    assertFalse(app.getFileStreamPath("old.cache").exists());

    // A SET_DOWNLOADED for the merged-away file arrives late; the updater cancels and does not
    // recreate old.cache.
    host.start(new Intent(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
        .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "old.cache").putExtra(PACKAGE + "extra.KEY", "late")
        .putExtra(PACKAGE + "extra.PATH", "/late"));
    assertNotNull(received("AudioCacheUpdater.broadcast.CANCELLED"));
    assertFalse(app.getFileStreamPath("old.cache").exists());
  }

  @Test
  public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
    String key = url + "/a.mp3";
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    // The download is queued, then a switch to b.cache, before anything runs.
    host.service().onStartCommand(host.intent("DOWNLOAD FROM_URI=" + key), 0, 90);
    host.service().onStartCommand(host.intent("LOAD_CACHE FILENAME=b.cache"), 0, 91);
    host.run();
    // The finished download is recorded in a.cache by AudioCacheUpdater, not in the now current
    // b.cache map.
    assertNotNull(received("AudioCacheUpdater.broadcast.SAVED"));
    assertEquals(key, extra(received("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("a.cache")).isCached(key));
    assertFalse(host.service().isTracked(key));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundClientDownloadsDeletesAndHearsStatusChanges() throws Exception {
    host.start(host.intent("START"));
    // onBind returns a ServiceBinder whose getService is the service itself, used here through the
    // AudioCache methods.
    AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.service().onBind(new Intent())).getService();
    List<CacheItemState> states = new ArrayList<>();
    // The listener sees each setState for the key, in order.
    service.setStatusListener((key, state) -> states.add(state));
    String key = url + "/a.mp3";
    assertTrue(service.enqueueDownload(key));
    host.run();
    assertEquals(Arrays.asList(CacheItemState.QUEUED, CacheItemState.DOWNLOADING, CacheItemState.DOWNLOADED), states);
    assertTrue(service.isCached(key));
    assertEquals(CacheItemState.DOWNLOADED, service.getItem(key).getState());
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
    // run() lets the deletion, which runs on a background task, finish before isCached is checked.
    assertTrue(service.deleteDownload(key));
    host.run();
    assertFalse(service.isCached(key));
  }

  @Test
  public void destroySavesTheChangedMap() throws Exception {
    host.start(host.intent("LOAD_CACHE FILENAME=a.cache"));
    // Flagging k changes the map, so destroying the service starts a saver for a.cache.
    host.service().setItemFlag("k", true);
    host.service().setItemState("k", CacheItemState.READY);
    host.destroy();
    assertEquals("a.cache", received("AudioCacheSaver.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
    assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("a.cache")).isCached("k"));
  }

  @Test
  public void downloaderKeepsAnExistingFileUnlessOverwrite() throws Exception {
    File existing = new File(app.getCacheDir(), "existing");
    Files.write(existing.toPath(), new byte[] {1});
    // FileDownloader is started directly with a TO_PATH that already holds one byte.
    Intent request = new Intent(app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", url + "/a.mp3")
        .putExtra(PACKAGE + "extra.TO_PATH", existing.getPath());
    host.start(request);
    assertNotNull(received("FileDownloader.broadcast.CANCELLED"));
    assertEquals(1, existing.length());
    // The same request with OVERWRITE replaces that byte with the full download.
    host.start(request.putExtra(PACKAGE + "extra.OVERWRITE", true));
    assertArrayEquals(AUDIO, Files.readAllBytes(existing.toPath()));
  }

  @Test
  public void mergeFromLetsTheOtherMapsItemWin() {
    AudioCacheMap map = new AudioCacheMap(null);
    AudioCacheMap other = new AudioCacheMap(null);
    // k is in both maps with different paths; only is in this map alone.
    map.setPath("k", "/mine");
    map.setProgress("only", 5);
    other.setPath("k", "/other");
    map.mergeFrom(other);
    // The other map's item replaces this map's item for k, while only stays, unflagged.
    assertEquals("/other", map.getFilePath("k"));
    assertTrue(map.isTracked("only"));
    assertFalse(map.isCached("only"));
  }
}
