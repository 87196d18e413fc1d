/*
 * Serializable record of one key's file path, download state, stored flag and progress.
 */
package com.mitalin.sourat_al_rahman;

import java.io.Serializable;

/**
 * One cached URI. The flag marks its file as stored on disk. Saved with its map.
 */
public class CacheItem implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  /**
   * The fields are volatile so a worker thread reading the item sees the service's latest writes.
   * The path starts empty, meaning no file yet.
   */
  volatile String path = "";
  volatile CacheItemState state = CacheItemState.READY;
  volatile boolean flag;
  volatile int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }

  public CacheItemState getState() {
    return state;
  }

  public int getProgress() {
    return progress;
  }
}
