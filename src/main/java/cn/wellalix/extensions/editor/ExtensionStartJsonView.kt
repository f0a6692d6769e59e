/*
 * Edits an extension's start.json inside a view. The constructor reads the file from the
 * extension's folder into one config object, fills the attribute, variable and event lists from it
 * and wires their click handlers. Variable and event edits change the config object and the
 * matching list row together, so row positions must stay equal to list indexes in the config.
 * Attribute values are copied back only when save() runs: it writes start.json, then updates or
 * creates the database row found by SIGN. Changing the sign renames the extension folder at once,
 * before any save.
 */
package cn.wellalix.extensions.editor

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.ExtensionsSql
import cn.wellalix.extensions.ExtensionsUtils
import cn.wellalix.extensions.item.ExtensionsConfigItem
import cn.wellalix.extensions.item.ExtensionsEventItem
import cn.wellalix.extensions.item.ExtensionsVarItem
import cn.wellalix.utils.DiaUtils
import cn.nr19.u.Fun
import cn.nr19.u.UFile
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView
import com.google.gson.Gson
import org.litepal.LitePal
import java.io.File

// app / start.json
class ExtensionStartJsonView: FrameLayout {

    /**
     * The sign of the database row: the one the view was opened with, then the one last saved.
     */
    var SIGN : String ;

    /**
     * Extension folder with a trailing slash. It follows sign changes, so save() writes start.json
     * into the renamed folder.
     */
    private var tmpPath: String ;

    /**
     * Config being edited, shared by all three lists and save(). It stays the empty default unless
     * start.json exists and parses.
     */
    private var nConfigItem: ExtensionsConfigItem = ExtensionsConfigItem();


    /**
     * Filled by ButterKnife.bind in the constructor, so these lists can't be used before that
     * call.
     */
    @BindView(R.id.listAttr) lateinit var listAttr: EdListView;
    @BindView(R.id.listVar) lateinit var listVar: IListView;
    @BindView(R.id.listEvent) lateinit var listEvent: IListView;


    constructor(context: Context,SIGN: String) : super(context) {

        this.SIGN = SIGN;
        // A new extension (no start.json yet) is saved under the sign it was opened with.
        nConfigItem.sign = SIGN

        tmpPath = AppInfo.extensionsPath + SIGN + "/";

        // The layout must be inflated before bind, or the bound views would not be found.
        inflate(context, R.layout.extension_view_startjson, this);

        ButterKnife.bind(this,this);

        /** 获取数据*/
        if (UFile.has(tmpPath + "start.json")) {
            // 读取 start.json 文件
            try{
                // On a parse failure the exception is only printed and the default config stays,
                // so the lists open empty and a later save writes that default over the file.
                nConfigItem = Gson().fromJson( UFile.getFile2String(tmpPath + "start.json"), ExtensionsConfigItem::class.java);
            }catch (e: Exception){
                e.printStackTrace();
            }
        }
        // 信息列表
        listAttr.inin();
        // Four rows are built with 1 and the sign row with 0; the sign is changed only through the
        // click handler below, never typed in.
        listAttr.add(EdListItem(1,getString(R.string.name),nConfigItem.name))
        listAttr.add(EdListItem(1,getString(R.string.version),nConfigItem.version.toString()))
        listAttr.add(EdListItem(1,getString(R.string.author),nConfigItem.author))
        listAttr.add(EdListItem(1,getString(R.string.describe),nConfigItem.describe))
        listAttr.add(EdListItem(0,getString(R.string.sign),nConfigItem.sign))
        listAttr.nAdapter?.setOnItemClickListener { adapter, view, position ->
            // 点击 sign 更改
            if( listAttr.getName(position) == App.getString( R.string.sign)){
                DiaUtils.text2( getString( R.string.extensions_change_sign_tips), { i->
                    if(i == 0){
                        // The new sign is the MD5 of a fixed prefix plus the current time in
                        // milliseconds. Two changes within the same millisecond would give the
                        // same sign.
                        nConfigItem.sign = Fun.getMD5("extensions" + System.currentTimeMillis().toString() );
                        listAttr.setValue( position,nConfigItem.sign );
                        val newPath = AppInfo.extensionsPath + nConfigItem.sign + "/"
                        val file = File( tmpPath );
                        // 移动 文件夹
                        if(file.exists()){
                            // The folder moves now, but SIGN keeps the old value until save(), so
                            // the database row is still found under the old sign.
                            file.renameTo( File(newPath) );
                        }
                        tmpPath = newPath

                    }
                });
            }
        }
        // 变量列表
        listVar.inin( R.layout.item_i2 );
        // Shows a small menu at the touch X and the row's Y: 0 edits, 1 deletes.
        listVar.nAdapter?.setOnItemClickListener { adapter, view, position ->
            DiaUtils.redio_mini(this@ExtensionStartJsonView.listVar.nDownX, UView.getY(view),{ i->
                when(i){
                    0 -> { // 编辑
                        // The editor callback replaces vars[position] and refreshes that row. For
                        // a type other than the two handled, the row keeps its previous msg.
                        ExtensionsUtils.showVariableEditor(nConfigItem.vars[position],{
                            listVar.get( position )?.let { t ->
                                nConfigItem.vars[position] =  it;
                                t.type2 = it.t;
                                t.name = it.a
                                when(it.t){
                                    ExtensionsUtils.VAR_TYPE_TEXT -> {
                                        t.msg = App.getString( R.string.text);
                                    }
                                    ExtensionsUtils.VAR_TYPE_TYPEARRAY ->{
                                        t.msg = App.getString( R.string.textArray );
                                    }
                                }
                                listVar.re( position )
                            }
                        })
                    }
                    1 -> { // 删除
                        DiaUtils.text2( getString( R.string.tips_delete ), { i2 ->
                            if(i2 == 0){
                                // Removing from the config and from the list at the same index
                                // keeps the two aligned.
                                nConfigItem.vars.removeAt( position )
                                listVar.delItem( position );
                            }
                        });
                    }
                }
            },getString(R.string.edit),getString(R.string.delete))
        }
        // 载入 变量
        for(item in nConfigItem.vars){
            viewPutVarItem( item );
        }
        // 事件列表
        listEvent.inin( R.layout.item_tt );
        listEvent.nAdapter?.setOnItemClickListener { adapter, view, position ->
            DiaUtils.redio_mini(this@ExtensionStartJsonView.listEvent.nDownX, UView.getY(view),{ i->
                when(i){
                    0 -> { // 编辑
                        ExtensionsUtils.showEventEditor( nConfigItem.events[position],{
                            listEvent.get( position )?.let { t ->
                                t.name = it.event
                                t.msg = it.to;
                                nConfigItem.events[position] =  it;
                                listEvent.re( position )
                            }
                        })
                    }
                    1 -> { // 删除
                        DiaUtils.text2( getString( R.string.tips_delete ), { i2 ->
                            if(i2 == 0){
                                nConfigItem.events.removeAt( position )
                                listEvent.delItem( position );
                            }
                        });
                    }
                }
            },getString(R.string.edit),getString(R.string.delete))
        }
        // 载入 事件
        for(item in nConfigItem.events){
            viewPutEventItem( item );
        }
    }

    @OnClick(R.id.btnAttrHide,R.id.btnVarHide,
            R.id.btnVarAdd,R.id.btnEventAdd,
            R.id.btnAttrAdd,R.id.btnEventHide)
    /**
     * Hide buttons toggle their list. Add buttons open an editor with null for a new item, then
     * append it to both the config and the list.
     */
    fun onClick(v: View){
        when(v.id){
            R.id.btnAttrHide -> {
                UView.hide( v, listAttr );
            }
            R.id.btnVarHide -> {
                UView.hide( v, listVar );
            }
            R.id.btnEventHide -> {
                UView.hide( v, listEvent );
            }
            R.id.btnVarAdd -> {
                // 编辑一个 变量
                ExtensionsUtils.showVariableEditor(null,{
                    nConfigItem.vars.add( it );
                    viewPutVarItem( it );
                })
            }
            R.id.btnEventAdd -> {
                ExtensionsUtils.showEventEditor( null,{
                    nConfigItem.events.add( it );
                    viewPutEventItem( it );
                })
            }
        }
    }

    /** 保存*/
    fun save(){
        // Attribute values are read by their label, the same labels used when the rows were built.
        nConfigItem.name = listAttr.getValueTd(getString( R.string.name) );
        // A non-numeric version throws here, before anything is written to the file or the
        // database.
        nConfigItem.version = listAttr.getValueTd( getString(R.string.version) ).toInt();
        nConfigItem.author = listAttr.getValueTd( getString(R.string.author) );
        nConfigItem.describe = listAttr.getValueTd( getString(R.string.describe) );
        nConfigItem.sign = listAttr.getValue( getString(R.string.sign) );
        // 保存 基础配置端
        UFile.writeStringFile( tmpPath + "start.json", Gson().toJson(nConfigItem) );
        // 保存 到 sql
        var sql = LitePal.where("sign=?",SIGN)
                .findFirst(ExtensionsSql::class.java)
        // The lookup uses SIGN, the sign at opening or at the last save. When no row matches, a
        // new one is created.
        if(sql == null){
            sql = ExtensionsSql()
        }
        App.log("sql",sql.name,nConfigItem.sign,SIGN)
        sql.sign = nConfigItem.sign;
        sql.name = nConfigItem.name;
        // position() is called only while position is still 0, as on a new row. An existing row
        // keeps its position.
        if(sql.position == 0){
            sql.position()
        }
        sql.save()
        // From now on the row is found under the new sign, so a second save updates the same row.
        SIGN = nConfigItem.sign
    }

    /** 填充 变量列表*/
    fun viewPutVarItem(v: ExtensionsVarItem) {
        // Appends one row: type2 and name from the variable, msg set from its type. For an unknown
        // type, msg is left unset.
        IListItem().also {
            it.type2 = v.t
            it.name = v.a
            when(v.t){
                ExtensionsUtils.VAR_TYPE_TEXT -> {
                    it.msg = App.getString( R.string.text )
                }
                ExtensionsUtils.VAR_TYPE_TYPEARRAY -> {
                    it.msg = App.getString(R.string.textArray)
                }
            }
            listVar.add( it );
        }
    }
    /** 填充 事件列表*/
    fun viewPutEventItem(v: ExtensionsEventItem) {
        // Event rows show the event as name and its target as msg.
        IListItem().also {
            it.name = v.event
            it.msg = v.to
            listEvent.add( it );
        }
    }

    /**
     * Resolves strings through App, not through this view's context.
     */
    fun getString( id: Int): String {
        return App.getString( id );
    }

}
