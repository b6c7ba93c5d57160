// Part of the ActiveAndroid replacement (library not served by any registry): the table layout of one Model class,
// read from its @Table and @Column annotations.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    /** @Column fields of the class and its superclasses up to Model, with their column names. */
    private final Map<Field, String> mColumns = new LinkedHashMap<>();
    /** False until the CREATE statements ran outside a transaction (a rolled back transaction would undo them). */
    volatile boolean mCreated;

    TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        mIdName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                mColumns.put(field, column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public Map<Field, String> getColumns() {
        return Collections.unmodifiableMap(mColumns);
    }

    /** Model classes this table points at through foreign keys; their tables must exist first. */
    @SuppressWarnings("unchecked")
    List<Class<? extends Model>> getReferencedTypes() {
        List<Class<? extends Model>> types = new ArrayList<>();
        for (Field field : mColumns.keySet()) {
            if (Model.class.isAssignableFrom(field.getType())) types.add((Class<? extends Model>) field.getType());
        }
        return types;
    }

    /** CREATE TABLE IF NOT EXISTS with the id column first, then one definition per @Column field. */
    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> entry : mColumns.entrySet()) {
            Field field = entry.getKey();
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(entry.getValue()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                @SuppressWarnings("unchecked")
                TableInfo target = Cache.tableInfo((Class<? extends Model>) field.getType());
                sql.append(" REFERENCES ").append(target.mTableName).append('(').append(target.mIdName).append(')')
                        .append(" ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    /** One CREATE INDEX IF NOT EXISTS per column marked index = true. */
    List<String> getIndexSql() {
        List<String> statements = new ArrayList<>();
        for (Map.Entry<Field, String> entry : mColumns.entrySet()) {
            if (entry.getKey().getAnnotation(Column.class).index()) {
                statements.add("CREATE INDEX IF NOT EXISTS index_" + mTableName + "_" + entry.getValue()
                        + " ON " + mTableName + "(" + entry.getValue() + ")");
            }
        }
        return statements;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) return "TEXT";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }
}
