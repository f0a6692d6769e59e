// Stand-in for LitePal's database core: a small ORM over android.database.sqlite; tables come from the classes in assets/litepal.xml.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.litepal.crud.LitePalSupport;

public class Db {
    /**
     * Only these field types map to columns in this stub, while LitePal also stores types such as
     * short, char, byte and java.util.Date.
     */
    private static final List<Class<?>> TYPES = Arrays.asList(int.class, Integer.class, long.class, Long.class,
            boolean.class, Boolean.class, String.class, float.class, Float.class, double.class, Double.class);
    private static Context ctx;
    private static SQLiteDatabase db;
    private static final Set<Class<?>> ready = new HashSet<>();

    public void initialize(Context context) {
        synchronized (Db.class) {
            if (db != null) db.close();
            db = null;
            ready.clear();
            ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public FluentQuery where(String... conditions) { return new FluentQuery().where(conditions); }
    public FluentQuery select(String... columns) { return new FluentQuery().select(columns); }
    public FluentQuery order(String column) { return new FluentQuery().order(column); }
    public int count(Class<?> c) { return new FluentQuery().count(c); }
    public <T> List<T> findAll(Class<T> c) { return new FluentQuery().find(c); }
    public <T> T find(Class<T> c, long id) { return new FluentQuery().where("id=?", String.valueOf(id)).findFirst(c); }
    public int delete(Class<?> c, long id) { return deleteAll(c, "id=?", String.valueOf(id)); }

    public int deleteAll(Class<?> c, String... conditions) {
        return db(c).delete(table(c), conditions.length > 0 ? conditions[0] : null, args(conditions));
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    static String table(Class<?> c) { return c.getSimpleName().toLowerCase(); }

    static synchronized SQLiteDatabase db(Class<?> c) {
        if (db == null) {
            String xml = "", name = "litepal";
            try (InputStream in = ctx.getAssets().open("litepal.xml")) {
                xml = new String(in.readAllBytes(), "UTF-8");
            } catch (Exception ignored) { }
            Matcher m = Pattern.compile("<dbname\\s+value\\s*=\\s*\"([^\"]+)\"").matcher(xml);
            if (m.find()) name = m.group(1).replaceAll("\\.db$", "");
            db = ctx.openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
            m = Pattern.compile("<mapping\\s+class\\s*=\\s*\"([^\"]+)\"").matcher(xml);
            while (m.find()) {
                try { ensure(Class.forName(m.group(1))); } catch (ClassNotFoundException ignored) { }
            }
        }
        ensure(c);
        return db;
    }

    /** Creates the table, then adds a column for each field the table lacks. */
    private static void ensure(Class<?> c) {
        if (!ready.add(c)) return;
        String t = table(c);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        try (Cursor k = db.rawQuery("PRAGMA table_info(" + t + ")", null)) {
            while (k.moveToNext()) have.add(k.getString(1).toLowerCase());
        }
        // This stub only ever adds columns, while LitePal also drops columns whose fields are gone
        // when the version in litepal.xml goes up.
        for (Field f : fields(c)) {
            if (have.contains(f.getName().toLowerCase())) continue;
            Class<?> y = f.getType();
            String type = y == String.class ? "TEXT" : TYPES.indexOf(y) >= 7 ? "REAL" : "INTEGER";
            db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + f.getName() + " " + type);
        }
    }

    static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // This stub skips only static, transient and synthetic fields, while LitePal also
                // skips fields marked @Column(ignore = true).
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !TYPES.contains(f.getType())) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static <T> List<T> query(Class<T> c, String[] columns, String where, String[] args, String order, String limit) {
        if (columns != null && !Arrays.asList(columns).contains("id")) {
            columns = Arrays.copyOf(columns, columns.length + 1);
            columns[columns.length - 1] = "id";
        }
        List<T> list = new ArrayList<>();
        try (Cursor k = db(c).query(table(c), columns, where, args, null, null, order, limit)) {
            List<Field> fields = fields(c);
            while (k.moveToNext()) {
                T o = c.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int i = k.getColumnIndex(f.getName());
                    if (i < 0 || k.isNull(i)) continue;
                    Class<?> y = f.getType();
                    Object v;
                    if (y == String.class) v = k.getString(i);
                    else if (y == int.class || y == Integer.class) v = k.getInt(i);
                    else if (y == long.class || y == Long.class) v = k.getLong(i);
                    else if (y == boolean.class || y == Boolean.class) v = k.getInt(i) != 0;
                    else if (y == float.class || y == Float.class) v = k.getFloat(i);
                    else v = k.getDouble(i);
                    f.set(o, v);
                }
                list.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    static int count(Class<?> c, String where, String[] args) {
        return (int) DatabaseUtils.queryNumEntries(db(c), table(c), where, args);
    }

    private static Field idField(Class<?> c) {
        for (Field f : fields(c)) if (f.getName().equals("id")) return f;
        // This stub throws for a class without an id field, while LitePal needs no such field
        // because it keeps the row id in LitePalSupport itself.
        throw new IllegalStateException(c + " has no id field");
    }

    /** Updates the row with the object's id, or inserts a new row and writes its id back. */
    public static boolean saveRow(Object o) {
        Class<?> c = o.getClass();
        try {
            Field idf = idField(c);
            long id = ((Number) idf.get(o)).longValue();
            ContentValues cv = new ContentValues();
            for (Field f : fields(c)) {
                String n = f.getName();
                Object v = f.get(o);
                if (n.equals("id")) continue;
                if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
                if (v == null) cv.putNull(n);
                else if (v instanceof String) cv.put(n, (String) v);
                else if (v instanceof Integer) cv.put(n, (Integer) v);
                else if (v instanceof Long) cv.put(n, (Long) v);
                else if (v instanceof Float) cv.put(n, (Float) v);
                else cv.put(n, (Double) v);
            }
            SQLiteDatabase d = db(c);
            if (id > 0 && d.update(table(c), cv, "id=?", new String[]{String.valueOf(id)}) > 0) return true;
            if (id > 0) cv.put("id", id);
            id = d.insert(table(c), null, cv);
            if (id < 0) return false;
            idf.set(o, idf.getType() == int.class || idf.getType() == Integer.class ? (Object) (int) id : (Object) id);
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public static int deleteRow(Object o) {
        Class<?> c = o.getClass();
        try {
            return db(c).delete(table(c), "id=?", new String[]{String.valueOf(idField(c).get(o))});
        } catch (IllegalAccessException e) {
            return 0;
        }
    }
}
