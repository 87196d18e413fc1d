/*
 * Operations a bound client calls on the audio cache: queue a download by key, or start one with
 * explicit overwrite and autoplay options.
 */
package com.mitalin.sourat_al_rahman;

import android.app.PendingIntent;

/**
 * Downloads that a bound client can ask of the audio cache.
 */
public interface AudioCache {

  boolean enqueueDownload(String key);

  boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent);
}
