/*
 * Stores each search history entry as a LitePal row; id has only a getter, so callers can read it
 * but not set it.
 */
package cn.wellalix.config.sql;

import org.litepal.crud.LitePalSupport;

public class SearchHistorySql extends LitePalSupport {
    private int id;

    public int getId() { return id; }

    // 内容
    public String value;

    // 搜索引擎id
    public int searchEngineId;

    public long time;

}
