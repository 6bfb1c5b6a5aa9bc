/*
 * Serves files exactly as FileProvider does, except that each query result is wrapped in a
 * LegacyCursor before it reaches the caller.
 */
package com.solnotra.mesinkasir;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;
import compat.cursor.wrapper.legacy.LegacyCursor;

public class LegacyCompatFileProvider extends FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new LegacyCursor(super.query(uri, projection, selection, selectionArgs, sortOrder));
    }
}
