/*
 * Callback that AudioCacheMap.setState calls with an item's key and its new state.
 */
package com.mitalin.sourat_al_rahman;

public interface StatusListener {

  void onStatusChanged(String filename, CacheItem.CacheItemState state);
}
