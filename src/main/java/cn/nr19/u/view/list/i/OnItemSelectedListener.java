/*
 * Callback that receives an IListItem together with an int i.
 */
package cn.nr19.u.view.list.i;

public interface OnItemSelectedListener {
    void onClick(IListItem item, int i);
}
