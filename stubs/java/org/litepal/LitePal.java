/*
 * Each call opens one shared writable database through a lazily built helper. The first time a
 * model class is touched in the process, it issues CREATE TABLE IF NOT EXISTS for that class.
 * Nothing here ever alters an existing table, whereas LitePal adds columns for new fields once the
 * litepal.xml version is raised.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Stand-in for LitePal (org.litepal, not served by any registry): keeps LitePalSupport models in
// the SQLite database "litepal.db", one table per class named after it (lower case), one column
// per non-static, non-transient field, "id" as the row id. Tables are made on first use from the
// fields, so no litepal.xml is needed; the Application calls initialize(Context) once.
public class LitePal {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sTables = new HashSet<>();

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db(modelClass).query(table(modelClass), null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields(modelClass, true)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) field.set(model, read(cursor, index, field.getType()));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    public static synchronized int deleteAll(Class<?> modelClass) {
        return db(modelClass).delete(table(modelClass), null, null);
    }

    public static synchronized void save(LitePalSupport model) {
        long id = getId(model);
        if (id > 0 && update(model, id) > 0) return;
        long rowId = db(model.getClass()).insert(table(model.getClass()), null, values(model));
        try {
            idField(model.getClass()).setLong(model, rowId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * values() writes every field, default values included, so an int left at 0 overwrites the
     * stored one; LitePal's update(id) skips fields still at their defaults unless setToDefault
     * names them.
     */
    public static synchronized int update(LitePalSupport model, long id) {
        return db(model.getClass()).update(table(model.getClass()), values(model), "id = ?",
                new String[]{String.valueOf(id)});
    }

    public static synchronized int delete(LitePalSupport model) {
        return db(model.getClass()).delete(table(model.getClass()), "id = ?",
                new String[]{String.valueOf(getId(model))});
    }

    private static SQLiteDatabase db(Class<?> modelClass) {
        if (sHelper == null) {
            if (sContext == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
            sHelper = new SQLiteOpenHelper(sContext, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sTables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass, false)) {
                Class<?> type = field.getType();
                sql.append(", \"").append(field.getName()).append("\" ").append(type == String.class ? "TEXT"
                        : type == float.class || type == double.class ? "REAL" : "INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass, boolean withId) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != LitePalSupport.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || (!withId && field.getName().equals("id"))) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> modelClass) throws NoSuchFieldException {
        for (Field field : fields(modelClass, true)) {
            if (field.getName().equals("id")) return field;
        }
        throw new NoSuchFieldException(modelClass.getName() + ".id");
    }

    private static long getId(LitePalSupport model) {
        try {
            return idField(model.getClass()).getLong(model);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentValues values(LitePalSupport model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass(), false)) {
                Object value = field.get(model);
                String name = field.getName();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Float || value instanceof Double) values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) return cursor.getString(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        return cursor.getLong(index);
    }
}
