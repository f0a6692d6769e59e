/*
 * Editor page for one extension, keyed by a sign. newPage stores the URL and puts the text after
 * "?sign=" into the arguments. onCreateView binds the views, settles the sign, makes sure a
 * database row exists for it and hands it to the file list. Picking a file closes the drawer,
 * saves the current editor, and for the start type shows a new ExtensionStartJsonView. The save
 * button refreshes the list and saves the same way.
 */
package cn.wellalix.page.extensions_fq

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import cn.wellalix.R
import cn.wellalix.config.sql.ExtensionsSql
import cn.wellalix.extensions.editor.ExtensionStartJsonView
import cn.wellalix.extensions.filelist.ExtensionsFileListView
import cn.wellalix.extensions.filelist.ExtensionsFileType
import cn.wellalix.page.Page
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import org.litepal.LitePal

class ExtensionsEditPage : Page() {

    @BindView(com.wwwie.wow.R.id.frameContent)lateinit var  frameContent:FrameLayout
    @BindView(R.id.listFileList)lateinit var listFileList: ExtensionsFileListView
    @BindView(R.id.drawerExtensionsEditing)lateinit var mDrawerLayout: DrawerLayout
    @BindView(R.id.ttTitle)lateinit var ttTitle: TextView

    private var SIGN = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.page_extensions_edit,null)
        ButterKnife.bind(this,view)
        // arguments!! throws if the page was not given arguments, as newPage does; when the check
        // on "sign" passes, a new sign is built from "ex-" and the current time.
        SIGN = if(J.empty2(arguments!!.getString("sign"))){
            Fun.getMD5("ex-${System.currentTimeMillis()}")
        }else arguments!!.getString("sign")!!
        //保存数据
        if(LitePal.where("sign=?",SIGN).findFirst(ExtensionsSql::class.java) == null){
            // A row is inserted only when no ExtensionsSql with this sign exists, so reopening the
            // same sign does not duplicate it.
            ExtensionsSql().apply {
                sign = SIGN
            }.save()
        }

        listFileList.inin(SIGN){
            path, type ->
            mDrawerLayout.closeDrawer(Gravity.START)
            // Falls back to the full path when no file name is returned.
            ttTitle.text = UUrl.getFileName(path) ?: path
            // Saving must come before the view swap so the outgoing editor is written; for other
            // file types the old view stays in place.
            saveEditorPage()
            if(type == ExtensionsFileType.start){
                frameContent.removeAllViews()
                frameContent.addView(ExtensionStartJsonView(ctx,SIGN))
            }
        }

        return view
    }

    @OnClick(R.id.btnMenu, R.id.btnMore, R.id.btnSave)
    fun onClick(v:View){
        when(v.id){
            R.id.btnMenu -> {
                if(mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START)
                else mDrawerLayout.openDrawer(Gravity.START)
            }
            R.id.btnSave ->{
                //刷新文件列表
                listFileList.refresh()
                saveEditorPage()
            }
        }
    }

    private fun saveEditorPage(){
        // Only the first child is checked, and only an ExtensionStartJsonView is saved.
        if(frameContent.childCount > 0){
            if(frameContent.getChildAt(0) is ExtensionStartJsonView){
                (frameContent.getChildAt(0) as ExtensionStartJsonView).save()
            }
        }
    }

    private fun setPage(){

    }

    companion object{

        fun newPage(url: String): ExtensionsEditPage {
            val page = ExtensionsEditPage()
            val bundle = Bundle().apply {
                // A null result is stored as an empty string, so getString in onCreateView does
                // not return null.
                putString("sign", UText.Right(url,"?sign=") ?: "")
            }
            // Keeps the full URL so getContent("url") returns it.
            page.PAGE_URL = url
            page.arguments = bundle
            return page
        }

    }

}
