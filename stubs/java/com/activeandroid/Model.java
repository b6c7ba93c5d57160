// Replacement for ActiveAndroid's Model (library not served by any registry), written from the app's callers:
// a row of the table named by the subclass's @Table, with its @Column fields.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public abstract class Model {

    private static final int HASH_PRIME = 739;

    /**
     * The row id (column named by @Table(id)). It is the only field of this class, so Gson reads and writes it under
     * the key "id", the key the backend sends; ids set from the server are kept as the rows' ids by save().
     */
    private Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    /**
     * Updates the row of this id, or inserts the row (with this id when one is set, so server ids stay the row
     * ids). An update rather than INSERT OR REPLACE, which would delete the old row and with it, through ON DELETE
     * CASCADE, the rows pointing at it. Returns the id, -1 when the insert failed.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        for (Map.Entry<Field, String> entry : info.getColumns().entrySet()) {
            putValue(values, entry.getValue(), readField(entry.getKey()));
        }
        if (id == null || db.update(info.getTableName(), values, info.getIdName() + "=?",
                new String[]{id.toString()}) == 0) {
            if (id != null) values.put(info.getIdName(), id);
            id = db.insert(info.getTableName(), null, values);
        }
        // Rows pointing at this one load the saved state from now on.
        Cache.removeEntity(this);
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(getClass(), id), null);
        return id;
    }

    public final void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{String.valueOf(id)});
        Cache.removeEntity(this);
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(getClass(), id), null);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).getIdName() + "=?", id).executeSingle();
    }

    /**
     * Fills the id and the @Column fields from the cursor's columns of the same names; columns the cursor lacks and
     * NULL values leave the field as it is. A Model-typed field gets the row its column points at, shared through
     * the cache of referenced rows (emptied by ActiveAndroid.clearCache, an entry dropped when its row is saved or
     * deleted).
     */
    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) id = cursor.getLong(idIndex);
        for (Map.Entry<Field, String> entry : info.getColumns().entrySet()) {
            int index = cursor.getColumnIndex(entry.getValue());
            if (index < 0 || cursor.isNull(index)) continue;
            Field field = entry.getKey();
            Class<?> type = field.getType();
            Object value;
            if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type.isEnum()) {
                value = Enum.valueOf((Class<Enum>) type, cursor.getString(index));
            } else if (Model.class.isAssignableFrom(type)) {
                long referencedId = cursor.getLong(index);
                Model entity = Cache.getEntity((Class<? extends Model>) type, referencedId);
                if (entity == null) {
                    entity = load((Class<? extends Model>) type, referencedId);
                    if (entity != null) Cache.addEntity(entity);
                }
                value = entity;
            } else {
                throw new IllegalArgumentException("Unsupported column type " + type.getName());
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The rows of type whose column foreignKey holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", getId()).execute();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && id != null) {
            Model other = (Model) obj;
            return id.equals(other.id) && Cache.getTableName(getClass()).equals(Cache.getTableName(other.getClass()));
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int hash = HASH_PRIME;
        hash += HASH_PRIME * (id == null ? super.hashCode() : id.hashCode());
        hash += HASH_PRIME * Cache.getTableName(getClass()).hashCode();
        return hash;
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else {
            throw new IllegalArgumentException("Unsupported column value " + value.getClass().getName());
        }
    }
}
