/*
 * Unlike the device, which sorts by the order argument and returns every column for a null
 * projection, query here ignores the order and by default gives only the _ID, DISPLAY_NAME and
 * SIZE columns.
 */
package app.alteria.android.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store (authority "media"): rows of the Downloads and Images
 * collections held in memory, each backed by a file under the app's files directory. It does
 * insert (a taken name in the same folder becomes "name (1).ext", as the device does), query of
 * the stored columns plus _size, update (IS_PENDING among others), delete, getType and openFile.
 * Selections are "COLUMN=?" terms joined by AND.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private final Map<Long, String> collections = new LinkedHashMap<>();
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    private File file(long id) {
        File folder = new File(getContext().getFilesDir(), "media-store");
        folder.mkdirs();
        return new File(folder, Long.toString(id));
    }

    /** The row id of an item URI, or -1 for a collection URI. */
    private static long id(Uri uri) {
        try { return ContentUris.parseId(uri); } catch (RuntimeException e) { return -1; }
    }

    private static String collection(Uri uri) {
        String path = uri.getPath();
        return id(uri) < 0 ? path : path.substring(0, path.lastIndexOf('/'));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (folder != null && !folder.endsWith("/")) values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name != null) {
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
            for (int copy = 1; taken(collection(uri), values, name); copy++) name = stem + " (" + copy + ")" + extension;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        long id = next++;
        values.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, values);
        collections.put(id, collection(uri));
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    private boolean taken(String collection, ContentValues values, String name) {
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (collections.get(row.getKey()).equals(collection)
                    && name.equals(row.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
                    && String.valueOf(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
                        .equals(String.valueOf(row.getValue().getAsString(MediaStore.MediaColumns.RELATIVE_PATH))))
                return true;
        }
        return false;
    }

    private List<Long> select(Uri uri, String selection, String[] arguments) {
        List<Long> found = new ArrayList<>();
        long only = id(uri);
        String[] terms = selection == null || selection.isEmpty() ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (only >= 0 ? row.getKey() != only : !collections.get(row.getKey()).equals(collection(uri))) continue;
            boolean matches = true;
            for (int i = 0; i < terms.length && matches; i++) {
                String column = terms[i].replaceAll("\\s*=\\s*\\?\\s*$", "").trim();
                matches = arguments[i].equals(row.getValue().getAsString(column));
            }
            if (matches) found.add(row.getKey());
        }
        return found;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) {
        List<Long> found = select(uri, selection, arguments);
        String[] columns = projection != null ? projection : new String[] {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (long id : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Any name in the projection, even one the device does not know, is answered from
                // the stored values and gives null when absent, where the device rejects an
                // unknown column.
                values[i] = columns[i].equals(MediaStore.MediaColumns.SIZE) ? file(id).length()
                        : rows.get(id).get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        List<Long> found = select(uri, selection, arguments);
        for (long id : found) rows.get(id).putAll(values);
        return found.size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] arguments) {
        List<Long> found = select(uri, selection, arguments);
        for (long id : found) {
            rows.remove(id);
            collections.remove(id);
            file(id).delete();
        }
        return found.size();
    }

    @Override public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (this) {
            if (!rows.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
