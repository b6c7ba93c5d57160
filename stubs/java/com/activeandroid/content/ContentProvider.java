// Replacement for ActiveAndroid's ContentProvider (library not served by any registry), written from the app's
// callers: URIs of model tables for CursorLoaders and change notifications, and queries on those tables. Registered
// in the manifest with the application's package name as authority.
package com.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

public class ContentProvider extends android.content.ContentProvider {

    @Override
    public boolean onCreate() {
        // Providers can be created before the Application; initialising twice does nothing.
        ActiveAndroid.initialize(getContext());
        return true;
    }

    /** content://&lt;package name&gt;/&lt;table name&gt;[/id]; the table of the type is created if needed. */
    public static Uri createUri(Class<? extends Model> type, Long id) {
        StringBuilder uri = new StringBuilder("content://").append(Cache.getContext().getPackageName())
                .append('/').append(Cache.getTableInfo(type).getTableName());
        if (id != null) uri.append('/').append(id);
        return Uri.parse(uri.toString());
    }

    /**
     * Queries the table named by the URI's first path segment (the id segment, if any, is not a filter: callers pass
     * the id in the selection) and watches the URI, so CursorLoaders reload on notifyChange of it or of its rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        // The URI was made by createUri, which registered the class under its table name.
        Class<? extends Model> type = Cache.getType(table);
        if (type != null) Cache.getTableInfo(type);
        Cursor cursor = Cache.openDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String kind = uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "vnd." + uri.getAuthority() + "." + uri.getPathSegments().get(0);
    }

    // The app writes through Model.save/delete and the query classes, never through a ContentResolver.

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert through Model.save()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update through Model.save()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete through Model.delete() or Delete");
    }
}
