/*
 * Shows a bottom-sheet dialog for browsing local storage and picking one file, optionally limited
 * to given extensions. The companion show methods build it only when the permission callback
 * receives true. The constructor shows the dialog, then load lists the remembered start directory.
 * Each listing goes through toSort, which clears the list and refills it through addItem. Tapping
 * a directory or the parent entry lists that path again, while confirming a file saves a value
 * under "fileSelector", passes the path to the listener and dismisses.
 */
package cn.wellalix.widget

import android.Manifest
import android.content.Context
import android.view.View
import android.view.ViewGroup
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.Configs
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Pw
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File

class FileSelector {
    private val ctx:Context
    private val mRoot:View
    private var nCutPath:String ?= null
    private var nLeadPath:String ?= null

    /**
     * Extension filter filled from the constructor's varargs; when it is empty, every file in a
     * directory is listed.
     */
    private val nHz:MutableList<String> ?= ArrayList()
    lateinit var mDia:BottomSheetDialog
    val mList:IListView
    private val nEvent:(String) -> Unit

    /**
     * Item type codes kept in IListItem.type2 (上级 0, 目录 1, 文件 2); addItem picks the icon from them
     * and the click handler routes on them.
     */
    var 上级 = 0
        private set

    val 目录 = 1

    val 文件 = 2

    private constructor(ctx:Context,listener: (String) -> Unit, vararg hzs:String) {
        this.ctx = ctx
        this.nEvent = listener
        this.mRoot = View.inflate(ctx, R.layout.fileselector,null)
        this.mDia = BottomSheetDialog(ctx)
            mDia.setContentView(mRoot)
        // The complete button only closes the dialog and reports no path to the listener.
        mRoot.findViewById<View>(R.id.complete).setOnClickListener{
            mDia.dismiss()
        }


        this.mList = mRoot.findViewById(R.id.list)

        for (i in hzs.indices) nHz?.add(hzs[i])

        mList.inin(R.layout.fileselector_item)

        mList.nAdapter?.setOnItemClickListener { adapter, view, position ->
            val iten = this.mList.get(position)
            if( iten != null ) {
                if( iten.type2 == 目录 || iten.type2 == 上级) {
                    this.toSort(iten.url)
                } else if( iten.type2 == 文件 ) {
                    DiaUtils.text2(App.getString(R.string.select) + " > " + iten.name.toString(),{ i ->
                        if( i == 0 ) {
                            var nName = UText.Left2(iten.url,"/")
                            if( nName == null ) nName = iten.url
                            // load reads this value back as the start directory the next time a
                            // selector opens.
                            Configs.set("fileSelector",nName)
                            listener(iten.url)
                            this.mDia.dismiss()
                        }
                    })
                }
            }

        }
        // Looked up after setContentView so the sheet container exists; turning off hideable keeps
        // a downward drag from hiding the sheet.
        val nSheetView = this.mDia.delegate.findViewById<View>(R.id.design_bottom_sheet)!!
        val bottomSheetBehavior = BottomSheetBehavior.from(nSheetView)
        bottomSheetBehavior.isHideable = false
        // If the root's parent is not a ViewGroup the cast throws, the stack trace is printed and
        // the background stays unchanged.
        try {
            (mRoot.parent as ViewGroup).setBackgroundResource(R.color.transparent)
        } catch ( e:Exception) {
            e.printStackTrace()
        }

        this.mDia.show()
        this.load()
    }

    private fun load() {
        // Falls back to AppInfo.sdcard when no pick has been confirmed yet.
        val nInfoPath = Configs.get("fileSelector",AppInfo.sdcard)


        this.toSort(nInfoPath)
    }


    /**
     * nCutPath keeps the path as passed, but the parent is computed from a copy with one trailing
     * slash removed: "/sdcard/Download/" becomes "/sdcard/Download", lastIndexOf gives 7 and
     * nLeadPath is "/sdcard".
     */
    internal fun toSort(path0:String ) {
        var path = path0
        nCutPath  = path
        nLeadPath = null
        this.mList.clear()
        if( path.substring(path.length-1) == "/") path = path.substring(0,path.length-1 )
        val nLead = path.lastIndexOf("/")
        if( nLead != -1) {
            nLeadPath = path.substring(0,nLead)
            if( !J.empty(nLeadPath)) {
                this.addItem( nLeadPath!!,上级)
            }
        }

        val files = mutableListOf<String>()
        // listFiles gives null for a non-directory or unreadable path, so the list then holds at
        // most the parent entry.
        val fs = File(path).listFiles()?.toMutableList()
        if( fs != null) {
            // folders first, then files, each by name
            fs.sortWith(Comparator<File> { file, t1 ->
                if (file.isDirectory) {
                    if (t1.isFile) return@Comparator -1
                }
                if (file.isFile) {
                    if (t1.isDirectory) return@Comparator 1
                }
                file.name.compareTo(t1.name)
            })

            fs.forEach {
                if (!it.isFile) {
                    if (it.isDirectory) {
                        // A directory is skipped whenever its path contains "/.", which hides
                        // dot-named folders and everything beneath them; files get no such check.
                        if( !it.path.contains("/.")) {
                            this.addItem(it.path, 目录)
                        }
                    }
                } else {
                    if( nHz != null && nHz.isNotEmpty() ) {
                        for( k in nHz ) {
                            // A file matches only when UUrl.getFileExt of its path equals a filter
                            // entry exactly.
                            if (UUrl.getFileExt(it.path) == k) {
                                files.add(it.path)
                            }
                        }
                    } else {
                        files.add(it.path)
                    }
                }
            }
        }
        // Files are added after the loop, so they follow every directory in the list.
        files.forEach {
            this.addItem(it, 文件)
        }
    }

    private fun addItem(path:String,type:Int) {
        val item = IListItem()
        item.name = UText.getFileName(path)
        item.url = path
        when( type ) {
            目录 -> {
                item.imgId = R.mipmap.ic_folder
            }
            文件 -> {
                item.imgId = R.mipmap.ic_file
            }
            上级 -> {
                // The parent entry gets a fixed label in place of the directory name but keeps the
                // parent path in url for navigation.
                item.name = "上级"
                item.imgId = R.mipmap.ic_back
            }
        }
        item.type2 = type

        this.mList.add(item)
    }

    companion object {
        fun show( ctx:Context ,hz:String?,event:(String) -> Unit) {
            Pw.get({
                if( it ) {
                    // The filter holds just this one extension.
                    FileSelector(ctx,event,hz!!)
                } else {
                    App.echo("未给予文件读写权限！")
                }
            },Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        fun show(ctx:Context ,event:(String) -> Unit,vararg hz:String) {
            Pw.get({
                if( it ) {
                    // Passing no extensions leaves the filter empty, so all files are shown.
                    FileSelector(ctx,event,*hz)
                } else {
                    App.echo("未给予文件读写权限！")
                }
            },Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
