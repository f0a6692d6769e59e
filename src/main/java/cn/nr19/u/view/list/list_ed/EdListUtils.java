/*
 * Copies values from newlist into list, in place, for entries whose sign matches, and returns the
 * same list.
 */
package cn.nr19.u.view.list.list_ed;

import java.util.List;

public class EdListUtils {
    // 将数据源 与 更新内容 进行比较，把更新内容更新到 list 里
    public static List<EdListItem> update(List<EdListItem> list,List<EdListItem> newlist){
        // Every item needs a non-null sign; with duplicate signs in newlist the last match wins,
        // and unmatched items keep their value.
        for (EdListItem item : list){
            for (EdListItem _new : newlist){
                if (item.sign.equals(_new.sign)){
                    item.value = _new.value;
                }
            }
        }
        return list;
    }
}
