/*
 * Stores cache entries as LitePal rows, with each public field mapped to a column.
 */
package cn.wellalix.config.sql;

import org.litepal.crud.LitePalSupport;

/**
 * 缓存
 */
public class CacheSql extends LitePalSupport {

    public int id;

    public long time;

    public int stime;

    public String sort;

    public String sign;

}
