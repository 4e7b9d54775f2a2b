// Stand-in for ActiveAndroid's From: the table, ordering and limit of a Select or Delete, run by execute().
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /** The clause is used as given, e.g. "notifyAt DESC". */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** A Select returns the rows as models; a Delete removes them and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo table = new TableInfo(type);
        table.createIfMissing(db);
        StringBuilder rows = new StringBuilder(" FROM ").append(table.getQuotedName());
        if (orderBy != null) {
            rows.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            rows.append(" LIMIT ").append(limit.intValue());
        }
        List<T> result = new ArrayList<>();
        if (delete) {
            db.execSQL("DELETE FROM " + table.getQuotedName() + " WHERE Id IN (SELECT Id" + rows + ")");
            return result;
        }
        try (Cursor cursor = db.rawQuery("SELECT *" + rows, null)) {
            while (cursor.moveToNext()) {
                result.add((T) table.fromCursor(cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
        return result;
    }
}
