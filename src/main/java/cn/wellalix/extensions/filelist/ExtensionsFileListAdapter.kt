/*
 * Binds each ExtensionsFileItem to a row of a draggable list. convert fills in the name and an
 * indent built from the path, then picks the icon and background. For folders the selected flag
 * switches between the open and shut icons. For files the icon follows the file type, and the
 * selected flag switches the background instead.
 */
package cn.wellalix.extensions.filelist

import android.view.View

import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.UText

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 文件列表的显示适配器
 */
class ExtensionsFileListAdapter(layoutResId: Int, data: MutableList<ExtensionsFileItem>): BaseItemDraggableAdapter<ExtensionsFileItem, BaseViewHolder>(layoutResId,data) {

    override fun convert(helper: BaseViewHolder?, item: ExtensionsFileItem?) {
        // Both parameters are nullable in this override, so a null row or holder leaves the view
        // as it was.
        if (item == null || helper == null) return
        helper.setText(R.id.name,item.name)
        var zhanwei = ""

        // 按路径层级添加缩进占位
        for (i in 0 until UText.count(item.path, "/")) {
            // The indent grows by one " ---" per counted "/", so a count of 2 gives " --- ---".
            zhanwei += " ---"
        }
        helper.setText(R.id.zhanwei,zhanwei)

        if (item.fileType == ExtensionsFileType.dir){
            // Folder rows always keep the plain background, so selection shows only through the
            // icon.
            helper.setBackgroundRes(R.id.back,R.color.back)
            if (item.selected)
                helper.setImageResource(R.id.img,R.mipmap.ic_dir_open)
            else helper.setImageResource(R.id.img,R.mipmap.ic_dir_shut)
            helper.addOnClickListener(com.wwwie.wow.R.id.btnAdd)
            helper.getView<View>(com.wwwie.wow.R.id.btnAdd).visibility = View.GONE

        }else{
            when(item.fileType){
                ExtensionsFileType.json ->{
                    helper.setImageResource(R.id.img,R.mipmap.ic_file_json)
                }
                ExtensionsFileType.js ->{
                    helper.setImageResource(R.id.img,R.mipmap.ic_file_js)
                }
                ExtensionsFileType.html ->{
                    helper.setImageResource(R.id.img,R.mipmap.ic_file_html)
                }
                ExtensionsFileType.start ->{
                    helper.setImageResource(R.id.img,R.mipmap.ic_file_start)
                }
                else -> {
                    helper.setImageResource(R.id.img,R.mipmap.ic_file_t)
                }
            }

            // File rows show selection through the background color, since their icon is fixed by
            // type.
            if (item.selected)
                helper.setBackgroundRes(R.id.back,R.color.back2)
            else helper.setBackgroundRes(R.id.back,R.color.back)

            App.log("getColor")
        }
    }
}
