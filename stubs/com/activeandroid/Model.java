// Stand-in for ActiveAndroid's Model: base class whose @Column fields are saved as one table row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    /** Row id, null until the first save. */
    Long id;

    public Model() { }

    /** Inserts this object, or updates its row once it has an id (re-inserting it if deleted). */
    public final void save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo table = new TableInfo(getClass());
        table.createIfMissing(db);
        ContentValues values;
        try {
            values = table.toValues(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id != null) {
            if (db.update(table.getQuotedName(), values, "Id = ?", new String[] {String.valueOf(id)}) > 0) {
                return;
            }
            values.put("Id", id);
        }
        id = db.insertOrThrow(table.getQuotedName(), null, values);
    }
}
