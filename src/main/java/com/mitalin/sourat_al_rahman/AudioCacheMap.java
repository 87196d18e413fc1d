/*
 * Map from a URI key to its CacheItem, backed by a ConcurrentHashMap, with helpers for the audio
 * folder and for saving to and reading from a file by Java serialization. Setters create items on
 * demand. setState reports to statusListener, and setPath deletes a replaced file on a background
 * task and reports the result to deleteListener. Reading an unknown key gives a throwaway empty
 * item rather than null.
 */
package com.mitalin.sourat_al_rahman;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * URI -> CacheItem. Safe to read from a worker thread while the service writes. Setters create the
 * item when the key is new.
 */
public class AudioCacheMap {

  public interface DeleteResultListener {
    void onDeleteResult(String key, String path, boolean result);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  StatusListener statusListener;
  DeleteResultListener deleteListener;

  public AudioCacheMap(DeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  private CacheItem item(String key) {
    // computeIfAbsent makes creation atomic, so two threads setting the same new key share one
    // item.
    return items.computeIfAbsent(key, k -> new CacheItem());
  }

  public CacheItem getItem(String key) {
    // A null key or an unknown one yields a fresh empty item that is not stored, so writes to it
    // are lost.
    CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null) ? item : CacheItem.empty();
  }

  public boolean isTracked(String key) {
    return key != null && items.containsKey(key);
  }

  public boolean isCached(String key) {
    return isTracked(key) && getItem(key).flag;
  }

  public String getFilePath(String key) {
    return getItem(key).path;
  }

  public void setState(String key, CacheItem.CacheItemState state) {
    item(key).state = state;
    // The listener field is read once, so the null check and the call use the same value.
    StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  public void setFlag(String key, boolean flag) {
    item(key).flag = flag;
  }

  public void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  /**
   * A replaced path whose file exists has that file deleted, reported through deleteListener.
   */
  public void setPath(String key, String path) {
    CacheItem item = item(key);
    String oldPath = item.path;
    item.path = path;
    // A new item's path is the empty string, so its first setPath deletes nothing. For example,
    // replacing "/a" with "/b" while "/a" exists deletes "/a" and reports (key, "/a", ok); setting
    // the same path again does nothing.
    if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
      new FileDeleteTask(ok -> {
        DeleteResultListener listener = deleteListener;
        if (listener != null) {
          listener.onDeleteResult(key, oldPath, ok);
        }
      }).execute(oldPath);
    }
  }

  /**
   * The folder for audio files: "audio" in the temporary folder, which Android points at the app's
   * cache dir.
   */
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  }

  /**
   * A new path in getDirectory(), never that of an existing file.
   */
  public String generatePath(String uri) {
    File file;
    do {
      // The uri argument plays no part: names come from random UUIDs, retried until no file by
      // that name exists.
      file = new File(getDirectory(), UUID.randomUUID() + ".audio");
    } while (file.exists());
    return file.getPath();
  }

  /**
   * Copies every item of other in; other's item replaces this map's for the same key.
   */
  public void mergeFrom(AudioCacheMap other) {
    // putAll copies references, so both maps then hold the same CacheItem objects.
    items.putAll(other.items);
  }

  void writeTo(File file) throws IOException {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      // Writes a HashMap snapshot of the items, which readFrom casts back to a Map.
      out.writeObject(new HashMap<>(items));
    }
  }

  @SuppressWarnings("unchecked")
  static AudioCacheMap readFrom(File file) throws IOException {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      AudioCacheMap cache = new AudioCacheMap(null);
      cache.items.putAll((Map<String, CacheItem>) in.readObject());
      return cache;
    } catch (ClassNotFoundException | ClassCastException e) {
      // Class and cast failures become an IOException, so callers handle one failure type. The map
      // readFrom returns has no delete listener.
      throw new IOException(e);
    }
  }
}
