// Part of the ActiveAndroid replacement (library not served by any registry), written from the app's callers
// (Cache.getContext) and from what the rest of the replacement needs: the context, the database, the table layouts
// and the cache of rows loaded for foreign keys.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tables are created when their Model class is first used (CREATE TABLE IF NOT EXISTS, referenced tables first), and
 * at initialisation for the classes named in the AA_MODELS meta-data. Every class seen is registered under its table
 * name, which is how the ContentProvider maps a URI path back to a class: a CursorLoader's URI always comes from
 * ContentProvider.createUri(Class, ...), which registers the class.
 */
public final class Cache {

    private static final int ENTITY_CACHE_SIZE = 1024;

    private static Context sContext;
    private static SQLiteOpenHelper sDatabaseHelper;
    private static LruCache<String, Model> sEntities;
    private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends Model>> sTypesByName = new ConcurrentHashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context, String databaseName, int databaseVersion) {
        sContext = context;
        sEntities = new LruCache<>(ENTITY_CACHE_SIZE);
        sDatabaseHelper = new SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // ON DELETE / ON UPDATE of the Model-typed columns only act with enforcement on.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created per model class by getTableInfo.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration scripts ship with the app; missing tables are created by getTableInfo.
            }
        };
    }

    static synchronized boolean isInitialized() {
        return sContext != null;
    }

    static synchronized void dispose() {
        sEntities.evictAll();
        sDatabaseHelper.close();
        sDatabaseHelper = null;
        sContext = null;
        sTableInfos.clear();
        sTypesByName.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        return sDatabaseHelper.getWritableDatabase();
    }

    /** The layout of the type's table, after making sure the table (and the tables it references) exist. */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tableInfo(type);
        if (!info.mCreated) createTable(info, new HashSet<Class<?>>());
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return tableInfo(type).getTableName();
    }

    /** The class registered under a table name, or null when no class of that table has been used yet. */
    public static Class<? extends Model> getType(String tableName) {
        return sTypesByName.get(tableName);
    }

    static TableInfo tableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            TableInfo created = new TableInfo(type);
            info = sTableInfos.putIfAbsent(type, created);
            if (info == null) info = created;
            sTypesByName.put(info.getTableName(), type);
        }
        return info;
    }

    private static void createTable(TableInfo info, Set<Class<?>> visiting) {
        if (!visiting.add(info.getType())) return;
        for (Class<? extends Model> referenced : info.getReferencedTypes()) {
            TableInfo target = tableInfo(referenced);
            if (!target.mCreated) createTable(target, visiting);
        }
        SQLiteDatabase db = openDatabase();
        db.execSQL(info.getCreateSql());
        for (String sql : info.getIndexSql()) db.execSQL(sql);
        info.mCreated = !db.inTransaction();
    }

    // Rows loaded for foreign-key fields, so that a row is not read again for every row pointing at it.

    static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(getTableName(type) + "@" + id);
    }

    static void addEntity(Model entity) {
        sEntities.put(getTableName(entity.getClass()) + "@" + entity.getId(), entity);
    }

    static void removeEntity(Model entity) {
        sEntities.remove(getTableName(entity.getClass()) + "@" + entity.getId());
    }

    static void clearEntities() {
        sEntities.evictAll();
    }
}
