/*
 * Background worker, run as a foreground service, that serializes the map registered with
 * AudioCacheService under FILENAME into the app's files dir. It broadcasts SAVED, ERROR on a write
 * failure, or CANCELLED when no map is registered under that name, always with the request's
 * extras.
 */
package com.mitalin.sourat_al_rahman;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's files dir under that name.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Started with startForegroundService, like AudioCacheUpdater, which shows this too.
   */
  static Notification savingNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Id 1 keeps this notification distinct from AudioCacheUpdater's, which uses 2.
    startForeground(1, savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String event = "CANCELLED";
    // With no registered map there is nothing to write, so no file is touched.
    if (cache != null) {
      try {
        cache.writeTo(getFileStreamPath(filename));
        event = "SAVED";
      } catch (IOException e) {
        event = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitalin.sourat_al_rahman.AudioCacheSaver.broadcast." + event)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
