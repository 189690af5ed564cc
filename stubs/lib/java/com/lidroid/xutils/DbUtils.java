// Stand-in for xUtils 2 (com.lidroid.xutils): stores annotated entities in Android's SQLite, one table per class.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The id is the int field named "id" (a superclass's too): 0 means not yet stored. The other columns are the
 * non-static, non-final fields of the class and its superclasses that are not @Transient and have a supported
 * type (int, long, boolean, String, Date as millis, or a registered converter's); a field is
 * stored under its @Column name, else its own name. A table is created on the first write.
 */
public class DbUtils {
    private final SQLiteDatabase db;
    private final Set<String> createdTables = new HashSet<String>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context) {
        return new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
    }

    /** Accepted and ignored: every write is one statement. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        return this;
    }

    /** Accepted and ignored. */
    public DbUtils configDebug(boolean debug) {
        return this;
    }

    /** The first row of the table, or null when it is empty or was never written. */
    public synchronized <T> T findFirst(Class<T> entityType) throws DbException {
        List<T> list = query(entityType, " LIMIT 1");
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** All rows, or null when the table was never written. */
    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, "");
    }

    /** Inserts a new row and writes its id into entity. */
    public synchronized void save(Object entity) throws DbException {
        insert(entity, false);
    }

    /** Inserts when the id is 0 (writing the new id back), else replaces the row with that id. */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            insert(entity, idField(entity.getClass()).getInt(entity) != 0);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Inserts a new row and writes its id into entity. */
    public synchronized boolean saveBindingId(Object entity) throws DbException {
        insert(entity, false);
        return true;
    }

    /** Deletes the row with the entity's id; nothing happens when the table was never written. */
    public synchronized void delete(Object entity) throws DbException {
        try {
            String table = tableName(entity.getClass());
            if (tableExists(table)) {
                Field id = idField(entity.getClass());
                db.execSQL("DELETE FROM \"" + table + "\" WHERE \"" + columnName(id) + "\"=?",
                        new Object[] { id.getInt(entity) });
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void dropTable(Class<?> entityType) throws DbException {
        try {
            String table = tableName(entityType);
            db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
            createdTables.remove(table);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Class<T> entityType, String suffix) throws DbException {
        try {
            String table = tableName(entityType);
            if (!tableExists(table)) {
                return null;
            }
            List<T> list = new ArrayList<T>();
            List<Field> fields = columns(entityType);
            Cursor cursor = db.rawQuery("SELECT * FROM \"" + table + "\"" + suffix, null);
            try {
                while (cursor.moveToNext()) {
                    Constructor<T> constructor = entityType.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    T entity = constructor.newInstance();
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(columnName(field));
                        Object value = index < 0 ? null : read(field.getType(), cursor, index);
                        if (value != null) {
                            field.set(entity, value);
                        }
                    }
                    list.add(entity);
                }
            } finally {
                cursor.close();
            }
            return list;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Inserts entity's row (with its id when replace, as INSERT OR REPLACE) and writes the row id back. */
    private void insert(Object entity, boolean replace) throws DbException {
        try {
            Class<?> type = entity.getClass();
            String table = tableName(type);
            Field id = idField(type);
            List<Field> fields = columns(type);
            if (!createdTables.contains(table)) {
                StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                        .append("\" (\"").append(columnName(id)).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : fields) {
                    if (!field.equals(id)) {
                        create.append(", \"").append(columnName(field)).append("\" ").append(dbType(field.getType()));
                    }
                }
                db.execSQL(create.append(')').toString());
                createdTables.add(table);
            }
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List<Object> values = new ArrayList<Object>();
            for (Field field : fields) {
                if (!field.equals(id) || replace) {
                    names.append(names.length() == 0 ? "\"" : ", \"").append(columnName(field)).append('"');
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    values.add(toColumn(field.getType(), field.get(entity)));
                }
            }
            SQLiteStatement statement = db.compileStatement((replace ? "INSERT OR REPLACE" : "INSERT") + " INTO \""
                    + table + "\" (" + names + ") VALUES (" + marks + ")");
            try {
                for (int i = 0; i < values.size(); i++) {
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
                }
                id.setInt(entity, (int) statement.executeInsert());
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(String table) {
        if (createdTables.contains(table)) {
            return true;
        }
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] { table });
        try {
            if (cursor.moveToFirst()) {
                createdTables.add(table);
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getName().replace('.', '_');
    }

    private static String columnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null ? column.column() : field.getName();
    }

    /** The stored fields of type and its superclasses, made accessible. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()
                        && !field.isAnnotationPresent(Transient.class) && dbType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) throws DbException {
        // Only an int field named id can be the id here. The xUtils DbUtils also takes a field
        // marked @Id or named _id.
        for (Field field : columns(type)) {
            if (field.getName().equals("id") && field.getType() == int.class) {
                return field;
            }
        }
        throw new DbException(new IllegalArgumentException("no int id in " + type.getName()));
    }

    /** Column type of a field type, or null when such fields are not stored. */
    private static ColumnDbType dbType(Class<?> type) {
        ColumnConverter converter = ColumnConverterFactory.getColumnConverter(type);
        if (converter != null) {
            return converter.getColumnDbType();
        }
        if (type == String.class) {
            return ColumnDbType.TEXT;
        }
        if (type == int.class || type == long.class || type == boolean.class || type == Date.class) {
            return ColumnDbType.INTEGER;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object toColumn(Class<?> type, Object value) {
        ColumnConverter converter = value == null ? null : ColumnConverterFactory.getColumnConverter(type);
        if (converter != null) {
            return converter.fieldValue2ColumnValue(value);
        }
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    private static Object read(Class<?> type, Cursor cursor, int index) {
        ColumnConverter converter = ColumnConverterFactory.getColumnConverter(type);
        if (converter != null) {
            return converter.getFieldValue(cursor, index);
        }
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == int.class) {
            return cursor.getInt(index);
        }
        if (type == long.class) {
            return cursor.getLong(index);
        }
        if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getString(index);
    }
}
