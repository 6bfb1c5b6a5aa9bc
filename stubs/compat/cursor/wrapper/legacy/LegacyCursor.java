/*
 * Stand-in for compat.cursor.wrapper.legacy.LegacyCursor (no artifact exists): wraps a
 * FileProvider cursor so that clients asking for the legacy "_data" and "mime_type" columns
 * find them. "_data" is null (clients then open the content Uri itself); "mime_type" is
 * guessed from the display name's extension.
 */
package compat.cursor.wrapper.legacy;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Copies every row of the given cursor into an in-memory MatrixCursor, adding the "_data" and
 * "mime_type" columns when they are missing, and closes the given cursor, so later changes to it
 * are not seen. "mime_type" is filled, from the display name's extension or as
 * "application/octet-stream", only when that column was added here.
 */
public class LegacyCursor extends CursorWrapper {
    private static final String DATA = "_data";
    private static final String MIME_TYPE = "mime_type";

    public LegacyCursor(Cursor cursor) {
        super(withLegacyColumns(cursor));
    }

    private static Cursor withLegacyColumns(Cursor cursor) {
        List<String> columns = new ArrayList<>(cursor == null ? new ArrayList<>() : Arrays.asList(cursor.getColumnNames()));
        int given = columns.size();
        if (!columns.contains(DATA)) columns.add(DATA);
        if (!columns.contains(MIME_TYPE)) columns.add(MIME_TYPE);
        MatrixCursor result = new MatrixCursor(columns.toArray(new String[0]));
        if (cursor == null) return result;
        int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < given; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                    case Cursor.FIELD_TYPE_STRING: row[i] = cursor.getString(i); break;
                    case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                    default: row[i] = null;
                }
            }
            int mime = columns.indexOf(MIME_TYPE);
            if (mime >= given && name >= 0) row[mime] = mimeType(cursor.getString(name));
            result.addRow(row);
        }
        cursor.close();
        return result;
    }

    private static String mimeType(String displayName) {
        if (displayName == null || displayName.lastIndexOf('.') < 0) return "application/octet-stream";
        String ext = displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }
}
