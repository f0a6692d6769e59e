// Stand-in for LitePal's LitePalSupport: base of the stored classes, saved and deleted by their id field.
package org.litepal.crud;

public class LitePalSupport {
    public boolean save() { return org.litepal.Db.saveRow(this); }

    public int delete() { return org.litepal.Db.deleteRow(this); }
}
