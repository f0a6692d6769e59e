/*
 * A plain serializable data holder handed to list adapters. getItemType exposes styleType so that
 * a multi-type adapter can choose the row layout. Serialization writes every field except view,
 * which is transient and comes back null. obj must itself be serializable for the write to
 * succeed.
 */
package cn.nr19.u.view.list.i;

import android.view.View;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * One row of the list views. styleType picks the row layout of a multi-type adapter; the other
 * fields are free for callers.
 */
public class IListItem implements MultiItemEntity, Serializable {
    public int id;
    public long id2;
    public String name;
    public String msg;
    public String msg2;
    public String url;
    public String img;
    public int imgId;
    public int imgWidth;
    public int imgHeight;
    public int type;
    public int type2;
    public int styleType;
    public String t;
    public int z;
    public boolean b;
    public boolean select;
    public int color;
    public String button;
    public int button2;
    public boolean banClick;
    public transient View view;
    public Object obj;

    public IListItem() {
    }

    public IListItem(String name) {
        this.name = name;
    }

    public IListItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * The argument order picks the field: (String, int) sets imgId, while (int, String) sets id.
     */
    public IListItem(String name, int imgId) {
        this.name = name;
        this.imgId = imgId;
    }

    public IListItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public IListItem(int id, String name, String msg) {
        this(id, name);
        this.msg = msg;
    }

    /**
     * Sets z, unlike the (int, String, String) form, which sets msg.
     */
    public IListItem(int id, String name, int z) {
        this(id, name);
        this.z = z;
    }

    @Override
    public int getItemType() {
        return styleType;
    }
}
