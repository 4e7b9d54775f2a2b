// Stand-in for ActiveAndroid's table mapping: a Model subclass's @Table and @Column fields, read by reflection.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Columns may be String (TEXT), Date (millis), int/Integer, long/Long or boolean/Boolean (INTEGER). */
public final class TableInfo {
    private static final List<Class<?>> INTEGER_TYPES = List.of(Date.class, int.class, Integer.class,
            long.class, Long.class, boolean.class, Boolean.class);

    private final Class<? extends Model> type;
    private final String quotedName;
    private final List<Field> fields = new ArrayList<>();

    public TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        quotedName = quote(table != null ? table.name() : type.getSimpleName());
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    // In this stub any other field type throws, unlike ActiveAndroid, which also
                    // maps types such as double, float and byte[] and accepts more through
                    // registered type serializers.
                    if (field.getType() != String.class && !INTEGER_TYPES.contains(field.getType())) {
                        throw new IllegalArgumentException("Unsupported column type of " + field);
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public String getQuotedName() {
        return quotedName;
    }

    public void createIfMissing(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(quote(column(field))).append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(')').toString());
    }

    ContentValues toValues(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            Object value = field.get(model);
            if (value == null) {
                values.putNull(column(field));
            } else if (value instanceof String) {
                values.put(column(field), (String) value);
            } else {
                long number = value instanceof Date ? ((Date) value).getTime()
                        : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
                values.put(column(field), number);
            }
        }
        return values;
    }

    /** Builds a model from the cursor's current row. */
    public Model fromCursor(Cursor cursor) throws ReflectiveOperationException {
        Constructor<? extends Model> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Model model = constructor.newInstance();
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : fields) {
            int index = cursor.getColumnIndexOrThrow(column(field));
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(model, null);
                }
            } else if (t == String.class) {
                field.set(model, cursor.getString(index));
            } else if (t == Date.class) {
                field.set(model, new Date(cursor.getLong(index)));
            } else if (t == int.class || t == Integer.class) {
                field.set(model, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(model, cursor.getLong(index));
            } else {
                field.set(model, cursor.getLong(index) != 0);
            }
        }
        return model;
    }

    private static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
