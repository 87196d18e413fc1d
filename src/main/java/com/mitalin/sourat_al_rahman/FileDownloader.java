/*
 * Background worker that fetches one URL over HttpURLConnection into a file and reports each step
 * as a local broadcast. It sends CANCELLED if the target exists and OVERWRITE is not set;
 * otherwise it sends DOWNLOADING, then PROGRESS updates, then DOWNLOADED or ERROR. Each reply
 * copies the request's extras, so receivers can tell which download it belongs to.
 */
package com.mitalin.sourat_al_rahman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH. Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    File file = new File(request.getStringExtra("com.mitalin.sourat_al_rahman.extra.TO_PATH"));
    // Stops before any network use when a file already exists at TO_PATH and OVERWRITE is absent
    // or false.
    if (file.exists() && !request.getBooleanExtra("com.mitalin.sourat_al_rahman.extra.OVERWRITE", false)) {
      reply(request, "CANCELLED");
      return;
    }
    reply(request, "DOWNLOADING");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra("com.mitalin.sourat_al_rahman.extra.FROM_URI")).openConnection();
      String accept = request.getStringExtra("com.mitalin.sourat_al_rahman.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Error statuses such as 404 become an IOException whose message carries the code and text,
      // which ends in the ERROR reply.
      if (connection.getResponseCode() >= 400) {
        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mitalin.sourat_al_rahman.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any parameters is compared; for example, "text/html;
      // charset=utf-8" is checked as "text/html".
      if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
        throw new IOException("Unacceptable content type " + contentType);
      }
      // Holds -1 when the server sends no length, in which case done never equals total.
      long total = connection.getContentLengthLong();
      long done = 0;
      long lastProgressTime = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          done += n;
          // lastProgressTime starts at 0, so the first chunk always sends a report. After that,
          // reports go out at most every 250 ms, plus one for the chunk that completes a known
          // length.
          if (System.currentTimeMillis() - lastProgressTime >= 250 || done == total) {
            lastProgressTime = System.currentTimeMillis();
            // A fresh intent keeps the byte counts out of request, whose extras the later replies
            // copy.
            Intent progress = new Intent().putExtras(request);
            progress.putExtra("com.mitalin.sourat_al_rahman.extra.PROGRESS_BYTES", done);
            progress.putExtra("com.mitalin.sourat_al_rahman.extra.TOTAL_BYTES", total);
            reply(progress, "PROGRESS");
          }
        }
      }
      reply(request, "DOWNLOADED");
    } catch (IOException e) {
      // Removes the target file, so a failed download leaves nothing at TO_PATH.
      file.delete();
      Intent error = new Intent().putExtras(request);
      // String.valueOf turns a missing message into "null" instead of leaving the extra null.
      error.putExtra("com.mitalin.sourat_al_rahman.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
      reply(error, "ERROR");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void reply(Intent extras, String event) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mitalin.sourat_al_rahman.FileDownloader.broadcast." + event)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
  }
}
