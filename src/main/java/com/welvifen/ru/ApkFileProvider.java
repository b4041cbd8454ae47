/*
 * Serves one staged package file, kept under the app's files directory, to an installer through a
 * single read-only content address. file and uri fix the path and address that ApkSelfUpdate also
 * uses. getType, openFile and query first check that the requested URI equals that exact address,
 * and throw SecurityException otherwise. openFile also refuses any mode other than "r". insert,
 * update and delete always throw.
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

public final class ApkFileProvider extends ContentProvider {
    static File file(Context context) {
        return new File(context.getFilesDir(), ".launcher-apk/ready.apk");
    }
    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".launcher.apk/apk");
    }
    private void validate(Uri uri) {
        if (!uri.equals(uri(getContext()))) throw new SecurityException("APK_URI");
    }
    @Override public String getType(Uri uri) {
        validate(uri);
        return "application/vnd.android.package-archive";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        validate(uri);
        if (!"r".equals(mode)) throw new SecurityException("APK_READ_ONLY");
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                 String[] arguments, String sort) {
        validate(uri);
        // With no projection the cursor gets the name and size columns. Any other requested column
        // gets null. The size is read when the query runs, so it is 0 while no file is staged.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) row.add(
                OpenableColumns.DISPLAY_NAME.equals(column) ? "CABAL_Nevareth_Launcher.apk" :
                OpenableColumns.SIZE.equals(column) ? file(getContext()).length() : null);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
