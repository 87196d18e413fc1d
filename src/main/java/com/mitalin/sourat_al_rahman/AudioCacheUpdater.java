/*
 * Foreground background worker that marks one key as downloaded in a named cache file. It updates
 * the map registered under that name if there is one, otherwise the file's contents or a new empty
 * map, then writes the whole map back. It broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
package com.mitalin.sourat_al_rahman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME. A file
 * merged away (AudioCacheService.isNotFound) is not recreated.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(2, AudioCacheSaver.savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.mitalin.sourat_al_rahman.extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra("com.mitalin.sourat_al_rahman.extra.KEY");
    String event = "CANCELLED";
    if ("com.mitalin.sourat_al_rahman.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())
        && !AudioCacheService.isNotFound(this, filename)) {
      try {
        File file = getFileStreamPath(filename);
        // Using the registered map keeps memory and file in step. A map read from the file has no
        // delete listener, so a replaced file is still deleted but the deletion is not reported.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
          cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
        }
        // The path is set first, then the flag, then the state, so a status listener told
        // DOWNLOADED finds the item already flagged and holding its path.
        cache.setPath(key, request.getStringExtra("com.mitalin.sourat_al_rahman.extra.PATH"));
        cache.setFlag(key, true);
        cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
        cache.writeTo(file);
        event = "SAVED";
      } catch (IOException e) {
        event = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitalin.sourat_al_rahman.AudioCacheUpdater.broadcast." + event)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
