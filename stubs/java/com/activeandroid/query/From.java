// Part of the ActiveAndroid replacement (library not served by any registry): the query returned by Select.from and
// Delete.from, with the clauses the app chains (where, orderBy) and its execution.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArguments;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        mWhere = clause;
        return this;
    }

    /** The clause's '?' are bound to args: a Model as its id, a boolean as 1/0, an enum by name, others as text. */
    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            } else if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            } else if (arg instanceof Enum) {
                arg = ((Enum<?>) arg).name();
            }
            mArguments[i] = arg == null ? null : arg.toString();
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * A select returns the rows as new model objects. A delete removes
     * the rows, tells the observers of the table's URI, and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        TableInfo info = Cache.getTableInfo(mType);
        SQLiteDatabase db = Cache.openDatabase();
        if (mDelete) {
            db.delete(info.getTableName(), mWhere, mArguments);
            Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mType, null), null);
            return null;
        }
        return (List<T>) query(db, info, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        TableInfo info = Cache.getTableInfo(mType);
        List<Model> rows = query(Cache.openDatabase(), info, "1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<Model> query(SQLiteDatabase db, TableInfo info, String limit) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(info.getTableName());
        if (mWhere != null) sql.append(" WHERE ").append(mWhere);
        if (mOrderBy != null) sql.append(" ORDER BY ").append(mOrderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        List<Model> models = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql.toString(), mArguments);
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mType.getName(), e);
        } finally {
            cursor.close();
        }
        return models;
    }
}
