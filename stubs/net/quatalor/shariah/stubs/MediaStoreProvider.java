/*
 * Stand-in for the platform's MediaStore provider (authority "media"), which the Robolectric host
 * lacks. Tests register it for MediaStore.AUTHORITY. It keeps the rows added to it in memory,
 * gives each its content uri, answers the MIME type of a row (RingtoneManager asks it before it
 * takes a sound) and deletes rows by a "column=?" selection.
 */
package net.quatalor.shariah.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows.put(++lastId, new ContentValues(values));
		return ContentUris.withAppendedId(uri, lastId);
	}

	@Override
	public synchronized String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only a leading "column=?" test against the first argument is read here; MediaStore takes
		// any SQL selection.
		String column = selection.substring(0, selection.indexOf('=')).trim();
		int count = 0;
		for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
			if (selectionArgs[0].equals(it.next().getAsString(column))) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Always null here; MediaStore returns a cursor over the matching rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
