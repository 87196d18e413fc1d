/*
 * AsyncTask that deletes paths off the main thread and passes one combined result to a callback on
 * the main thread.
 */
package com.mitalin.sourat_al_rahman;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onFileDeleted(boolean ok);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean ok = true;
    for (String path : paths) {
      File file = new File(path);
      // A path that is already gone counts as deleted. A non-empty folder fails both tests and
      // turns ok false, while &= still tries every later path.
      ok &= file.delete() || !file.exists();
    }
    return ok;
  }

  @Override
  protected void onPostExecute(Boolean ok) {
    callback.onFileDeleted(ok);
  }
}
