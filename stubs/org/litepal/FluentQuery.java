// Stand-in for LitePal's FluentQuery: select / where / order / limit, then find, findFirst or count.
package org.litepal;

import java.util.List;

public class FluentQuery {
    private String[] columns, args;
    private String where, order, limit;

    public FluentQuery select(String... columns) { this.columns = columns; return this; }
    public FluentQuery order(String column) { order = column; return this; }
    public FluentQuery limit(int n) { limit = String.valueOf(n); return this; }

    /** conditions[0] is the clause with ? marks; the rest are its values. */
    public FluentQuery where(String... conditions) {
        where = conditions[0];
        // where() with no arguments has already thrown at conditions[0] above; LitePal's own where
        // just stores the array.
        args = Db.args(conditions);
        return this;
    }

    public <T> List<T> find(Class<T> c) { return Db.query(c, columns, where, args, order, limit); }

    public <T> T findFirst(Class<T> c) {
        List<T> list = Db.query(c, columns, where, args, order, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> c) { return Db.count(c, where, args); }
}
