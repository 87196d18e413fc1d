/*
 * Background worker that reads a saved cache file from the app's files dir and passes the
 * resulting map to AudioCacheService.registerCache. It reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mitalin.sourat_al_rahman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String filename = request.getStringExtra("com.mitalin.sourat_al_rahman.extra.FILENAME");
    File file = getFileStreamPath(filename);
    String event = "FILE_NOT_FOUND";
    if (file.exists()) {
      try {
        AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
        event = "LOADED";
      } catch (IOException e) {
        event = "ERROR";
      }
    }
    // The request's extras ride along, so the receiver learns which FILENAME the result is for and
    // any other options the request carried.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitalin.sourat_al_rahman.AudioCacheLoader.broadcast." + event)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
