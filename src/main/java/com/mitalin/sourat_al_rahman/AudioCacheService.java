/*
 * Tracks which audio URIs have been downloaded to local files for the active cache file and hands
 * the real work to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) through intents, then reacts to their local broadcasts. Commands arrive as
 * onStartCommand actions or as AudioCache calls through the binder. Every state change in the
 * active AudioCacheMap is rebroadcast and timestamped, so saves run only when something changed
 * since the last confirmed save. A static filename-to-map registry lets cache objects outlive a
 * file switch and be reused. Downloads are counted in activeDownloads and pendingDownloads, which
 * keep the service in the foreground until the count falls to zero. Saves and loads are serialized
 * through saverFilename, loaderFilename and queuedFile.
 */
package com.mitalin.sourat_al_rahman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

  /**
   * Process-wide registry of cache maps keyed by cache filename. It stays null until the first
   * registerCache call, which is why getCache checks for null. Entries survive a switch of
   * currentFile, so switching back reuses the in-memory map instead of reloading it.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Optional outside observer. cacheStatusListener calls it after sending the local STATUS_CHANGE
   * broadcast, so it sees every state change of whichever map is active.
   */
  private StatusListener statusListener;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Filename of the save in flight, or "" when none. startSaver refuses a second save of the same
   * name while it is set, loadCache defers loads while it is non-empty, and the saver receiver
   * accepts only replies that match it.
   */
  private String saverFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Filename of the load in flight, or "" when none. loadCache will not start the same load twice,
   * and CANCELLED and non-merge error replies are honoured only when they match it.
   */
  private String loaderFilename;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Stamped by cacheStatusListener and after a completed load or merge, and compared with
   * lastSavedTime in hasChanged.
   */
  private long lastChangedTime;
  private long lastSavedTime;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of started downloads whose final reply has not yet been handled. Each decrement is
   * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground(true).
   */
  private int activeDownloads;
  /**
   * URIs requested and not yet finished. The set is reset to null whenever it becomes empty, so
   * every reader must go through isPending or check for null.
   */
  private Set<String> pendingDownloads;
  LocalBroadcastManager broadcastManager;
  /**
   * Name of the cache file that cacheMap belongs to, where "" means none has been chosen. It is
   * sent with each download so replies can be matched back to the map that was active.
   */
  String currentFile = "";
  /**
   * A load deferred because a save was running. Only the latest request is kept, and a saver reply
   * starts it.
   */
  private String queuedFile = "";


  /**
   * Stores the map under the name, or removes the entry when cache is null. A null or empty
   * filename is ignored completely, and the map itself is created on first use.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cache != null) {
        caches.put(filename, cache);
      } else {
        caches.remove(filename);
      }
    }
  }

  /**
   * Reads the flag that markNotFound writes into the "AudioCacheService" preferences. The caller
   * must pass a non-null name, and an empty name or a missing key gives false.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  /**
   * Turns the outcome of a delete reported by the map into a DELETED broadcast on success or into
   * an ERROR broadcast carrying a localized message with the path.
   */
  private AudioCacheMap.DeleteResultListener deleteListener = (filename, path, result) -> {
    if (result) {
      broadcastDeleted(filename, path);
    } else {
      broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Created together with the service. onCreate replaces it if it is null or the shared EMPTY
   * instance and then attaches cacheStatusListener, which this initializer does not set.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

  /**
   * Every state change marks the cache as changed, so the next saveIfChanged writes it. The change
   * is broadcast first and then forwarded to statusListener.
   */
  private StatusListener cacheStatusListener = (filename, state) -> {
    lastChangedTime = System.currentTimeMillis();
    AudioCacheService.this.broadcastStatusChanged(filename, state);
    if (statusListener != null) {
      statusListener.onStatusChanged(filename, state);
    }
  };

  /**
   * Saves the active map under currentFile. startSaver does nothing when currentFile is still "".
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Skips when the name is empty, the map is null, or a save of the same name is already in
   * flight. The map is registered before the intent is sent because the intent carries only the
   * filename. The TIMESTAMP is the start time that the SAVED reply echoes into lastSavedTime. For
   * example, a save starting at 1000 followed by a change at 1005 leaves hasChanged true once
   * SAVED sets lastSavedTime to 1000.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saverFilename)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      registerCache(filename, cache);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILENAME", filename);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.TIMESTAMP", System.currentTimeMillis());
      saverFilename = filename;
      ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * Returns null for a null or empty name, for an unknown name, and before any registration has
   * taken place.
   */
  public static AudioCacheMap getCache(String filename) {
    AudioCacheMap cache = null;
    if (filename != null && filename.length() > 0 && caches != null) {
      cache = caches.get(filename);
    }
    return cache;
  }

  /**
   * Writes a persistent true under "notfound_"+filename. apply() writes to disk in the background,
   * but later reads through the same SharedPreferences see the new value at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Changes and saves are wall-clock stamps. A change at 1000 with the last save at 900 counts as
   * changed. lastSavedTime is set only when a SAVED reply arrives, to the time that save started.
   */
  private boolean hasChanged() {
    return (lastChangedTime > lastSavedTime);
  }

  /**
   * A generic error with an empty FILE extra and no ERROR_MESSAGE extra.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastErrorMessage(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChanged(String filename, CacheItem.CacheItemState state) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.STATUS", state.name());
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Builds the notification builder once and reuses it for the foreground start and every progress
   * update. Because it is shared, setContentText and setProgress calls stay on it for the next
   * build. The "audio_cache" channel id must match the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The set is created on demand. Adding a key that is already present changes nothing.
   */
  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  boolean isPending(String key) {
    return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns a new ServiceBinder wrapping this service on every bind.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter;

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O on. The low importance, hidden lockscreen
    // content and disabled lights and vibration keep the ongoing download notice quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The listener has to be attached here because the field initializer builds the map with only
    // the delete listener.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    cacheMap.statusListener = cacheStatusListener;

    // Each receiver is registered only if it is not already present, so a repeated onCreate does
    // not register twice. All filters also require CATEGORY_DEFAULT, which every broadcast in this
    // class adds.
    if (downloaderReceiver == null) {
      filter = new IntentFilter("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      filter = new IntentFilter("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // The busy markers start cleared, so the first save and the first load are not blocked.
      saverFilename = "";
    }

    if (loaderReceiver == null) {
      filter = new IntentFilter("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loaderFilename = "";
    }

    if (updaterReceiver == null) {
      filter = new IntentFilter("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no reply can touch the map while teardown runs.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saverFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loaderFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // This has to run before cacheMap is nulled, because startSaver reads the map and registers it
    // for the saver.
    saveIfChanged();
    // The map may still be held in the static registry, so its callbacks are detached to keep it
    // from calling back into this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action string. The START and SET_ITEM actions only make sure the service
    // is running.
    String action = intent.getAction();
    if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
      // An empty FILENAME falls back to currentFile, and ONLY_IF_CHANGED skips the save when
      // nothing changed since the last confirmed one.
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanged()) {
        saveCache(filename);
      }
    } else if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      // A different name first saves the current file and then switches to it. A same or empty
      // name reloads instead. For example, with currentFile "a", unsaved changes and a request for
      // "b", saveIfChanged sets saverFilename to "a", and loadCache inside switchCurrentFile then
      // queues "b" until the saver answers.
      if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
        saveIfChanged();
        switchCurrentFile(filename, false);
      } else {
        loadCache(filename);
      }
    } else if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.DOWNLOAD")) {
      boolean overwrite = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY_INTENT");
      startDownload(intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.mitalin.sourat_al_rahman.AudioCache.action.DELETE")) {
      deleteDownload(intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI"));
    }
    // Not restarted by the system after being killed; work resumes only on a new command or bind.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the platform call onRebind instead of onBind when clients bind again.
    return true;   // rebind
  }

  @Override
  public boolean enqueueDownload(String key) {
    // Queues a download with no overwrite and no autoplay.
    return startDownload(key, false, false, null);
  }

  @Override
  public boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent) {
    // A URI that is already pending counts as accepted and is not requested again.
    if (isPending(fromURI)) {
      return true;
    }
    if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
      // A cached entry whose file still exists is only marked READY and announced with
      // ALREADY_IN_CACHE. If the file has gone missing, the code falls through and downloads it
      // again.
      if (!overwrite && cacheMap.isCached(fromURI)) {
        String path = cacheMap.getFilePath(fromURI);
        File f = new File(path);
        if (f.exists()) {
          // already downloaded
          cacheMap.setState(fromURI, CacheItem.CacheItemState.READY);
          Intent intent = new Intent();
          intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI", fromURI);
          intent.putExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }

      // Without connectivity nothing is queued and the call returns false. The same happens when
      // cacheMap is null or the URI is empty.
      if (ConnectivityChecker.isConnected()) {
        cacheMap.setState(fromURI, CacheItem.CacheItemState.QUEUED);
        // The directory is created and a fresh path is generated and stored before the downloader
        // starts, so the TO_PATH read back from the map is the new location.
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.generatePath(fromURI);
        cacheMap.setPath(fromURI, path);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI", fromURI);
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH", cacheMap.getFilePath(fromURI));
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY", autoplay);
        // The active cache filename travels with the request and comes back in every downloader
        // broadcast. FileDownloaderReceiver uses it to tell replies for this map from replies for
        // another file.
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingAutoplayIntent != null) {
          intent.putExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
        }
        intent.putExtra("com.mitalin.sourat_al_rahman.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable to the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mitalin.sourat_al_rahman.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Counts this request and shows the shared download notification once the downloader
        // starts. Progress updates reuse the same notification id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // Marked pending only after the service has started, so isPending on a later call
        // short-circuits duplicate requests.
        addPending(fromURI);
        return true;
      }
    }
    return false;
  }

  public void setStatusListener(StatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * These setters do nothing once the map is gone, for example after onDestroy.
   */
  public void setItemState(String key, CacheItem.CacheItemState s) {
    if (cacheMap != null) {
      cacheMap.setState(key, s);
    }
  }

  public void setItemFlag(String key, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, flag);
    }
  }

  public void setItemProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  /**
   * Returns false without connectivity, without a map, for an empty key, or for an entry that is
   * not cached. An existing file is deleted in the background and the callback clears the flag,
   * resets the state to READY and broadcasts. A missing file is reset at once, and an empty stored
   * path returns true without any change.
   */
  public boolean deleteDownload(String key) {
    if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()) {
      if (cacheMap.isCached(key)) {
        String path = cacheMap.getFilePath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public void onFileDeleted(boolean ok) {
                if (ok) {
                  cacheMap.setFlag(key, false);
                  cacheMap.setState(key, CacheItem.CacheItemState.READY);
                  AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                  AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            deleteTask.execute(new String[]{path});
            return true;
          } else {
            cacheMap.setFlag(key, false);
            cacheMap.setState(key, CacheItem.CacheItemState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Falls back to CacheItem.empty() when no map is active.
   */
  public CacheItem getItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    return CacheItem.empty();
  }

  /**
   * These lookups report false, and getFilePath reports "", when no map is active.
   */
  public boolean isTracked(String key) {
    return (cacheMap != null) && cacheMap.isTracked(key);
  }

  public boolean isCached(String key) {
    return (cacheMap != null) && cacheMap.isCached(key);
  }

  public String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    } else {
      return "";
    }
  }

  /**
   * Saves the active map under the given name, which can differ from currentFile.
   */
  void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * While a save is in flight only the latest requested name is remembered. Otherwise a load
   * starts unless the same name is already loading, and a matching queuedFile is cleared so a
   * saver reply does not start it twice.
   */
  void loadCache(String filename) {

    if (saverFilename != null && saverFilename.length() > 0) {
      queuedFile = filename;
    } else if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILENAME", filename);
      loaderFilename = filename;
      startService(intent);
      if (filename.equals(queuedFile)) {
        queuedFile = "";
      }
    }
  }

  /**
   * A name already in the registry reuses that map, reattaches this service's listeners and, when
   * reuseUpdatedCache is set, merges entries from the outgoing map into it. An unknown name gets a
   * new empty map, which is registered and loaded. The non-merge LOADED handler calls back here
   * with true once the loader replies.
   */
  void switchCurrentFile(String filename, boolean reuseUpdatedCache) {
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = cacheStatusListener;
      registerCache(filename, cacheMap);
      loadCache(filename);
    } else {
      cache.deleteListener = deleteListener;
      cache.statusListener = cacheStatusListener;
      if (reuseUpdatedCache && cacheMap != null && cache != cacheMap) {
        cache.mergeFrom(cacheMap);
      }
      cacheMap = cache;
    }
    // This is set last. Loader replies arrive later as broadcasts and are checked against this
    // value.
    currentFile = filename;
  }

  void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI", key);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI", key);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Receives FileDownloader broadcasts and keeps the map, the pending set, the counter and the
   * notification up to date.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    FileDownloaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // A reply is handled when its cache filename equals currentFile or when its key is tracked
      // by the active map. Otherwise the reply is ignored, except that a DOWNLOADED reply is
      // forwarded to the updater.
      boolean currentFilesMatch = false;
      String audioCacheFilename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.AUDIO_CACHE_FILENAME");
      if (audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
        currentFilesMatch = true;
      }

      if ("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI");
        if (key != null && key.length() > 0 && (currentFilesMatch || cacheMap.isTracked(key))) {
            String path = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH");
            cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
            // Also records downloads that were not requested through startDownload, so they count
            // as pending from here on.
            addPending(key);
            broadcastDownloading(key, path);
        }
      }

      // Decides whether this reply releases one unit of activeDownloads.
      boolean lastDownload = false;
      if ("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        boolean isScheduled = false;
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (currentFilesMatch || cacheMap.isTracked(key)) {
            String path = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH");
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

            // A cancelled PendingIntent is ignored, and the rest of the handling goes on.
            boolean autoplay = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY_INTENT");
              if (pendingAutoplayIntent != null) {
                try {
                  pendingAutoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }

            // The key is removed even when it was not pending, and the set drops to null once it
            // is empty.
            isScheduled = isPending(key);
            if (currentFilesMatch || isScheduled) {
              lastDownload = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(key, path);

            // With two downloads running, activeDownloads is 2. The first DOWNLOADED leaves 1 and
            // the service stays in the foreground. The second reaches 0, saves if changed and
            // removes the notification.
            if (lastDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // The reply belongs to another cache file, so all of its extras are forwarded to
          // AudioCacheUpdater together with an explicit name, key and path so that file can be
          // updated. The outcome comes back through AudioCacheUpdaterReceiver.
          if (!currentFilesMatch) {
            String path = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH");
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {

              // update cache file instead
              Intent updaterIntent = new Intent("com.mitalin.sourat_al_rahman.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              updaterIntent.putExtras(intent.getExtras());

              updaterIntent.putExtra("com.mitalin.sourat_al_rahman.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.mitalin.sourat_al_rahman.extra.KEY", key);
              updaterIntent.putExtra("com.mitalin.sourat_al_rahman.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI");
        if (key != null && key.length() > 0 && (currentFilesMatch || cacheMap.isTracked(key))) {
          long progress = intent.getLongExtra("com.mitalin.sourat_al_rahman.extra.PROGRESS_BYTES", 0);
          long targetSize = intent.getLongExtra("com.mitalin.sourat_al_rahman.extra.TOTAL_BYTES", 0);
          // The notification shows only the last path segment, so "/dir/a.mp3" becomes "a.mp3". A
          // backslash is tried only when the path contains no slash.
          String contentText = "";
          String path = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH");
          if (path != null) {
            contentText = path;
            int separator = contentText.lastIndexOf('/');
            if (separator < 0) {
              separator = contentText.lastIndexOf('\\');
            }
            if (separator >= 0) {
              contentText = contentText.substring(separator + 1);
            }
          }
          // Byte counts are cast to int for setProgress. Posting under the same id replaces the
          // foreground notification instead of adding a new one.
          Notification notification = getNotificationBuilder()
              .setContentText(contentText)
              .setProgress((int)targetSize, (int)progress, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI");
        if (key != null && key.length() > 0 && (currentFilesMatch || cacheMap.isTracked(key))) {
          // A cancellation updates the state but sends no broadcast of its own.
          cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);
          if (currentFilesMatch || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            lastDownload = true;
          }
          if (lastDownload) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI");
        if (key != null && key.length() > 0 && (currentFilesMatch || cacheMap.isTracked(key))) {
          cacheMap.setState(key, CacheItem.CacheItemState.ERROR);
          String errorMessage = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.ERROR_MESSAGE");
          // Sends the downloader's message when one is present, otherwise the generic error.
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(key, errorMessage);
          } else {
            broadcastError();
          }
          // Errors release the counter under the same rule as cancellations: the reply must match
          // currentFile or the key must be pending.
          if (currentFilesMatch || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            lastDownload = true;
          }
          if (lastDownload) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }

    /**
     * Re-announces the start of a download under this service's own DOWNLOADING action.
     */
    void broadcastDownloading(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI", key);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
    }
  }


  /**
   * Receives AudioCacheSaver replies. Each reply is honoured only when its filename matches
   * saverFilename, so replies for other or older saves are ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    AudioCacheSaverReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        if (filename != null && filename.equals(saverFilename)) {
          // Stores the save's start time, or keeps the previous value when TIMESTAMP is missing.
          lastSavedTime = intent.getLongExtra("com.mitalin.sourat_al_rahman.extra.TIMESTAMP", lastSavedTime);
          broadcastSaved(filename);
          // saverFilename has to be cleared before the queued load starts, because loadCache would
          // otherwise queue the load again.
          saverFilename = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        if (filename != null && filename.equals(saverFilename)) {
          broadcastCancelled(filename);
          saverFilename = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        if (filename != null && filename.equals(saverFilename)) {
          broadcastError();
          saverFilename = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
    }

    void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mitalin.sourat_al_rahman.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mitalin.sourat_al_rahman.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }

  }

  /**
   * Receives AudioCacheLoader replies, both plain loads and MERGE_AND_DELETE merges of another
   * cache file into the active one.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    AudioCacheLoaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean listFullyUpdated = false;
            // The named file's map, found in the registry, becomes the active map, absorbs the
            // outgoing map's entries and is registered under currentFile. Its data file in the app
            // files directory is then deleted in the background, marked not found and dropped from
            // the registry. Nothing happens if the name is currentFile or is not registered.
            if (filename.length() > 0 && !filename.equals(currentFile)) {
              AudioCacheMap cache = getCache(filename);
              if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheStatusListener;
                if (cache != cacheMap) {
                  if (cacheMap != null) {
                    cache.mergeFrom(cacheMap);
                  }
                }
                cacheMap = cache;
                registerCache(currentFile, cacheMap);
                File dataFile = getFileStreamPath(filename);
                String dataFilePath = dataFile.getAbsolutePath();
                if (dataFile.exists()) {
                  // delete now
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean ok) {
                      // nothing to do on file deleted
                    }
                  });
                  deleteTask.execute(new String[]{dataFilePath});
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && caches != null) {
                  caches.remove(filename);
                }
                listFullyUpdated = true;
              }
            }
            // Stamping the change time makes the merged result count as unsaved, so the next
            // saveIfChanged writes it under currentFile.
            if (listFullyUpdated) {
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // from caches
            if (filename.equals(currentFile)) {
              switchCurrentFile(filename, true);
              if (filename.equals(queuedFile)) {
                queuedFile = "";
              }
              // A completed load counts as a change, so the next saveIfChanged writes the file
              // back.
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loaderFilename = "";
            }
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        if (filename != null && filename.equals(loaderFilename)) {
          broadcastCancelled(filename);
          loaderFilename = "";
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is only remembered through markNotFound. It does not send
        // an error.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loaderFilename)) {
            broadcastError();
            loaderFilename = "";
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.MERGE_AND_DELETE", false);
        // Errors from merge-mode loads are dropped, and other errors are reported only when they
        // match loaderFilename.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loaderFilename)) {
            broadcastError();
            loaderFilename = "";
          }
        }
      }
    }
  }

  /**
   * Receives AudioCacheUpdater replies for downloads that finished under another cache file and
   * settles their pending bookkeeping.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    AudioCacheUpdaterReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // cache updated
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.mitalin.sourat_al_rahman.extra.AUTOPLAY_INTENT");
            if (pendingAutoplayIntent != null) {
              try {
                pendingAutoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }

          // The key is still pending only if the downloader handler skipped it, which happens when
          // the key was not tracked in the active map, because that handler removes every tracked
          // key. In that case this reply releases the counter, and in both cases DOWNLOADED is
          // broadcast.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // cache not updated
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.KEY");
        // A failed or cancelled update only releases the pending entry and the counter and sends
        // no broadcast.
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // cache not updated
        String key = intent.getStringExtra("com.mitalin.sourat_al_rahman.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
