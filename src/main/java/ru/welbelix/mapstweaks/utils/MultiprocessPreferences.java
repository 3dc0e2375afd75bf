/*
 * Keeps the module's settings in one private SharedPreferences file and serves that file to other
 * processes as a ContentProvider. Writers gather values in an Editor and commit them in a single
 * insert; readers query the typed URI that buildUri makes. Preferences holds nothing but a context
 * and only makes Editors. update, delete and getType change nothing and answer 0 or null.
 */
package ru.welbelix.mapstweaks.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/**
 * Serves the module's preferences to the hooked apps' processes. A value is read at
 * content://AUTHORITY/type/key, type being "boolean", "integer" or "long"; the answer is one row
 * with the value (a boolean as 1 or 0), or no row for a missing key.
 */
public class MultiprocessPreferences extends ContentProvider {

    public static final String AUTHORITY = "ru.welbelix.mapstweaks.preferences";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static Preferences getPreferences(Context context) {
        return new Preferences(context);
    }

    /**
     * Always the module's own authority, whatever context is passed.
     */
    public static Uri buildUri(Context context, String key, String type) {
        return CONTENT_URI.buildUpon().appendPath(type).appendPath(key).build();
    }

    public static final class Preferences {
        public final Context context;

        public Preferences(Context context) {
            this.context = context;
        }

        public Editor edit() {
            return new Editor(context);
        }
    }

    public static final class Editor {
        public final Context context;
        /**
         * ContentValues is a map, so putting the same key twice keeps only the last value.
         */
        public final ContentValues values = new ContentValues();

        public Editor(Context context) {
            this.context = context;
        }

        /**
         * Sends every value to the provider, which stores each under its key with its type.
         */
        public void commit() {
            // insert reads only the values and ignores the URI, so the bare CONTENT_URI is enough
            // here.
            context.getContentResolver().insert(CONTENT_URI, values);
        }
    }

    private SharedPreferences storage() {
        // Every read and write goes to this one file, opened in the provider's own process.
        return getContext().getSharedPreferences("multiprocess_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI must carry both segments; with fewer, get throws.
        List<String> path = uri.getPathSegments();
        String type = path.get(0);
        String key = path.get(1);
        SharedPreferences storage = storage();
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        // A missing key or an unknown type gives an empty cursor, so a reader can tell "not
        // stored" apart from a stored 0 or false.
        if (storage.contains(key)) {
            if ("boolean".equals(type)) {
                // The type in the URI must match how the key was stored, or the SharedPreferences
                // getter throws; a stored true reads back as 1.
                cursor.addRow(new Object[]{storage.getBoolean(key, false) ? 1 : 0});
            } else if ("integer".equals(type)) {
                cursor.addRow(new Object[]{storage.getInt(key, 0)});
            } else if ("long".equals(type)) {
                cursor.addRow(new Object[]{storage.getLong(key, 0)});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor = storage().edit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            // A String, Float or other value is skipped without error and is never stored.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
        }
        // commit writes synchronously, so a query made right after returning sees the new values.
        editor.commit();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
