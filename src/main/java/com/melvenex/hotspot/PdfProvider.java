/*
 * Serves read-only files from the app cache directory: one fixed update package name, or
 * vouchers-<digits>.pdf. file() checks the last path segment against these names, so no other path
 * can be opened. openFile accepts only mode "r". query reports the name and size for the
 * OpenableColumns requested, and writes through the provider are unsupported.
 */
package com.melvenex.hotspot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PdfProvider extends ContentProvider {
    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // && binds tighter than ||, so a name is rejected if it is null or matches neither allowed
        // pattern.
        if (name == null || !name.equals("qatar-update.apk") && !name.matches("vouchers-[0-9]+\\.pdf"))
            throw new IllegalArgumentException("Invalid file");
        return new File(getContext().getCacheDir(), name);
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Any name other than the update package is typed as PDF here, without going through file().
     */
    @Override public String getType(Uri uri) { return uri.getLastPathSegment().equals("qatar-update.apk") ? "application/vnd.android.package-archive" : "application/pdf"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { if (!"r".equals(mode)) throw new FileNotFoundException(); return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * Requested columns other than DISPLAY_NAME and SIZE stay null. File.length() returns 0 for a
     * missing file.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { File file = file(uri); if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}; MatrixCursor cursor=new MatrixCursor(projection); Object[] row=new Object[projection.length]; for(int i=0;i<projection.length;i++){ if(OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i]=file.getName(); if(OpenableColumns.SIZE.equals(projection[i])) row[i]=file.length(); } cursor.addRow(row); return cursor; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
