/*
 * Publishes a downloaded APK into the shared Downloads collection, in a "Screen Awake" subfolder,
 * and keeps only one published copy. It inserts a MediaStore item that stays hidden while pending,
 * copies the file into it and then makes it visible. Next it stores the new item's URI in private
 * preferences and deletes the item stored before it. Any failure after the insert deletes the new
 * item and rethrows. On success the system downloads screen is opened, provided the activity is
 * still alive.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/** Copies the downloaded APK into Downloads, replacing the previously published copy. */
final class AwakeUpdateExport {
    private AwakeUpdateExport() {}

    static void publish(Activity activity, File payload, UpdateManifest release) throws Exception {
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("Export screen closed");
        }
        String rawPath = new URI(release.apkUrl()).getPath();
        // The name is the text after the last '/' of the URL path, e.g.
        // ".../lite-v0.1.28/Screen-Awake-Lite-0.1.28.apk" gives "Screen-Awake-Lite-0.1.28.apk";
        // with no slash, lastIndexOf is -1 and the whole path is used.
        String fileName = rawPath.substring(rawPath.lastIndexOf('/') + 1);
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                "application/vnd.android.package-archive");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Screen Awake");
        // A pending item is hidden from other apps until the flag is cleared after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri pending = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (pending == null) {
            throw new IllegalStateException("Downloads output unavailable");
        }
        try {
            // Both streams are closed by try-with-resources before the pending flag is cleared, so
            // the written bytes are flushed before the item becomes visible.
            try (InputStream input = new FileInputStream(payload);
                 OutputStream output = resolver.openOutputStream(pending, "w")) {
                if (output == null) {
                    throw new IllegalStateException("Downloads output stream unavailable");
                }
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            ContentValues complete = new ContentValues();
            complete.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one row must change; any other count goes to the catch below, which removes
            // the new item.
            if (resolver.update(pending, complete, null, null) != 1) {
                throw new IllegalStateException("Downloads export incomplete");
            }
            SharedPreferences store = activity.getSharedPreferences(
                    "screen_awake_updates", Activity.MODE_PRIVATE
            );
            // This is read before the new URI overwrites it; an empty string means no earlier copy
            // was recorded.
            String previous = store.getString("published_download_uri", "");
            // commit() writes synchronously, so the new URI is stored before the old item is
            // removed; if the write fails, the new item is deleted and the old copy stays.
            if (!store.edit().putString("published_download_uri",
                    pending.toString()).commit()) {
                throw new IllegalStateException("Downloads export state unavailable");
            }
            // Skipping an identical URI keeps the file just written from being deleted.
            if (!previous.isEmpty() && !pending.toString().equals(previous)) {
                // A failed delete of the old copy is ignored, and the new copy stays published.
                try {
                    resolver.delete(Uri.parse(previous), null, null);
                } catch (RuntimeException warning) {
                }
            }
        } catch (Exception failure) {
            // Cleanup is best effort, so the original failure is what reaches the caller.
            try { resolver.delete(pending, null, null); } catch (RuntimeException warning) {
            }
            throw failure;
        }
        // Posting to the UI thread lets publish run on any thread, and the liveness check is
        // repeated because the activity may close during the copy.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            }
        });
    }
}
