/*
 * Robolectric host that plays the rest of the app around AudioCacheService. It turns short text
 * commands into service intents, starts every service the app asks for with one controller per
 * class, and waits for IntentService workers to finish. It records, and optionally prints, every
 * local broadcast the app's components send. run() must follow each start so that queued services
 * and broadcasts are processed.
 */
package com.mitalin.sourat_al_rahman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: sends AudioCacheService the intents given in -Dintents
 * ("LOAD_CACHE FILENAME=a.cache; DOWNLOAD FROM_URI=..."), runs each service that the app starts,
 * one instance per class, delivers the broadcasts and prints every one the app sends; at the end
 * destroys the service and runs what that starts. The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

  static final String PACKAGE = "com.mitalin.sourat_al_rahman.";
  /**
   * Each string is a sender's short name followed by its events. The constructor turns, for
   * example, "AudioCacheSaver SAVED" into the action PACKAGE + "AudioCacheSaver.broadcast.SAVED".
   */
  static final String[] BROADCASTS = {
      "AudioCache ERROR STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED",
      "FileDownloader DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR", "AudioCacheSaver SAVED CANCELLED ERROR",
      "AudioCacheLoader LOADED FILE_NOT_FOUND CANCELLED ERROR", "AudioCacheUpdater SAVED CANCELLED ERROR"};

  final Application app = RuntimeEnvironment.getApplication();
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** Short names of the actions broadcast so far, with the intents in the same order. */
  final List<String> actions = new ArrayList<>();
  final List<Intent> broadcasts = new ArrayList<>();
  boolean print;
  /**
   * Counts up with each started command, the way the system numbers start ids.
   */
  private int startId;

  public AudioCacheExample() {
    // Runs AsyncTask background work, such as FileDeleteTask's deletes, on the calling thread
    // instead of an executor pool.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // A new host is a new app process: no cache maps are registered yet, no receivers either.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    IntentFilter filter = new IntentFilter();
    for (String sender : BROADCASTS) {
      String[] words = sender.split(" ");
      for (int i = 1; i < words.length; i++) {
        filter.addAction(PACKAGE + words[0] + ".broadcast." + words[i]);
      }
    }
    // Every sender adds CATEGORY_DEFAULT, which the filter must list for those broadcasts to
    // match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Strips the package prefix and appends each extra by short name, giving lines like
        // "AudioCache.broadcast.SAVED FILENAME=a.cache".
        String line = intent.getAction().substring(PACKAGE.length());
        actions.add(line);
        broadcasts.add(intent);
        for (String key : intent.getExtras().keySet()) {
          line += " " + key.replace(PACKAGE + "extra.", "") + "=" + intent.getExtras().get(key);
        }
        if (print) {
          System.out.println(line);
        }
      }
    }, filter);
  }

  /** "DOWNLOAD FROM_URI=http://... OVERWRITE=true": the action's short name, then extras by short name. */
  Intent intent(String command) {
    String[] words = command.trim().split("\\s+");
    // Targets AudioCacheService by class, so every command goes through it.
    Intent intent = new Intent(app, AudioCacheService.class).setAction(PACKAGE + "AudioCache.action." + words[0]);
    for (int i = 1; i < words.length; i++) {
      // Splits at the first "=" only, so URIs containing "=" stay whole. The values "true" and
      // "false" become booleans; every other value becomes a string.
      String[] extra = words[i].split("=", 2);
      if (extra[1].equals("true") || extra[1].equals("false")) {
        intent.putExtra(PACKAGE + "extra." + extra[0], Boolean.parseBoolean(extra[1]));
      } else {
        intent.putExtra(PACKAGE + "extra." + extra[0], extra[1]);
      }
    }
    return intent;
  }

  void start(Intent intent) throws Exception {
    // Robolectric only records the start; run() then creates and drives the service.
    app.startService(intent);
    run();
  }

  AudioCacheService service() {
    // Works only after a command has started AudioCacheService through run().
    return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
  }

  /** Starts what the app started and delivers its broadcasts until nothing is left to do. */
  @SuppressWarnings("unchecked")
  void run() throws Exception {
    ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    // Repeats until a full pass leaves the main looper idle with no service start pending, since
    // each broadcast can start more services.
    do {
      mainLooper.idle();
      // Drains the starts recorded by the shadow application. The first intent for a class creates
      // its controller; later ones reuse it, so the service's state persists.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
          services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
        }
        services.get(name).withIntent(intent).startCommand(0, ++startId);
      }
      for (ServiceController<? extends Service> controller : services.values()) {
        if (controller.get() instanceof IntentService) {
          // Waits until the worker thread has handled every intent queued so far, delivering the
          // broadcasts it sends meanwhile.
          CountDownLatch done = new CountDownLatch(1);
          // mServiceLooper is the IntentService's worker looper, so the posted countdown runs only
          // after the intents queued ahead of it.
          new Handler((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).post(done::countDown);
          // Polls every 10 ms and fails through assertTrue once 30 seconds have passed.
          for (long end = System.currentTimeMillis() + 30000; !done.await(10, TimeUnit.MILLISECONDS); mainLooper.idle()) {
            assertTrue("worker still busy", System.currentTimeMillis() < end);
          }
        }
      }
    } while (!mainLooper.isIdle() || shadowOf(app).peekNextStartedService() != null);
  }

  void destroy() throws Exception {
    // Destroying the service can start more work, such as a saver, which run() then handles.
    services.get(AudioCacheService.class.getName()).destroy();
    run();
  }

  @Test
  public void start() throws Exception {
    print = true;
    // Each command is started and fully run before the next. With no property set, a single START
    // is sent.
    for (String command : System.getProperty("intents", "START").split(";")) {
      start(intent(command));
    }
    destroy();
  }
}
