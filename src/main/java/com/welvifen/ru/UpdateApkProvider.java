/*
 * Serves one downloaded APK from the app cache as a read-only stream, so that another app such as
 * the system installer can open it through a content URI. Both openFile and query turn the URI
 * into a file through resolve, which checks the authority, the file name pattern, the resolved
 * parent directory and that a regular file exists. query reports only the display name and size
 * columns. Writes always throw, and getType always returns the APK MIME type.
 */
package com.welvifen.ru;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Отдаёт скачанный APK из кэша лаунчера только для чтения,
 * чтобы его мог открыть системный установщик.
 */
public final class UpdateApkProvider extends ContentProvider {
    /**
     * No setup is needed: the context is read inside resolve, on each request.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode string "r" is accepted, so "w", "rw" and "rwt" all fail before any
        // file lookup.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Только чтение");
        }
        return ParcelFileDescriptor.open(resolve(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            File apk = resolve(uri);
            // A null projection falls back to name and size; any other requested column is filled
            // with null.
            String[] columns = projection != null
                    ? projection
                    : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add(apk.getName());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(apk.length());
                } else {
                    row.add(null);
                }
            }
            return cursor;
        } catch (FileNotFoundException e) {
            // A URI that does not resolve yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Только чтение");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Только чтение");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Только чтение");
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        // The context is null until the provider is attached, so lookups fail until then.
        if (context == null
                || !"com.welvifen.ru.reborn.update-apk".equals(uri.getAuthority())) {
            throw new FileNotFoundException("Неверный authority");
        }
        String name = uri.getLastPathSegment();
        // The last path segment must be the fixed prefix, one or more digits and ".apk", so names
        // with slashes or ".." never pass.
        if (name == null || !name.matches("CABAL_RU_CBT_[0-9]+\\.apk")) {
            throw new FileNotFoundException("Неверное имя APK");
        }
        File directory = new File(context.getCacheDir(),
                "reborn-launcher");
        try {
            // Canonicalizing resolves symlinks, so the parent check below compares real
            // directories; the file must sit directly in the reborn-launcher cache folder and be a
            // regular file.
            File apk = new File(directory, name).getCanonicalFile();
            if (!apk.getParentFile().equals(directory.getCanonicalFile())
                    || !apk.isFile()) {
                throw new FileNotFoundException("APK не найден");
            }
            return apk;
        } catch (IOException e) {
            // Canonicalization failures are rethrown as FileNotFoundException so that callers only
            // have to handle that one type.
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
