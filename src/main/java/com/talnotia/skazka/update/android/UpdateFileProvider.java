/*
 * Hands the verified APK to the system installer as content://<package>.updates/<sha256>.apk.
 * Only hash-named APKs in the cache folder the coordinator downloads into are served, read-only;
 * every write is refused.
 */
package com.talnotia.skazka.update.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    /**
     * The path must be exactly one "<64 hex>.apk" segment naming an existing file, so no other
     * file of the app can be reached.
     */
    private File file(Uri uri) throws FileNotFoundException {
        var segments = uri.getPathSegments();
        if (segments.size() != 1 || !segments.get(0).matches("[a-f0-9]{64}\\.apk"))
            throw new FileNotFoundException("Unknown update file");
        var file = new File(new File(getContext().getCacheDir(), "skazka-updates"), segments.get(0));
        if (!file.isFile()) throw new FileNotFoundException("Update file missing");
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update file");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        try {
            var file = file(uri);
            var cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only update files");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only update files");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only update files");
    }
}
