/*
 * Rebuilds the whole list from disk on every refresh. The only state kept between taps is
 * nOpenDirs, the relative paths of open folders, and nSelected, the relative path of the chosen
 * file. inin must run first, because it sets the root and the listener. Paths in the list are
 * relative to the root; only the listener gets full paths.
 */
package cn.wellalix.extensions.filelist

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.wellalix.R
import cn.wellalix.config.AppInfo
import java.io.File

/**
 * The files of one extension (AppInfo.extensionsPath + sign) as a tree; tapping a folder opens or
 * shuts it, tapping a file selects it and reports its full path. start.json is always listed.
 */
class ExtensionsFileListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val mList = ArrayList<ExtensionsFileItem>()
    private val nAdapter = ExtensionsFileListAdapter(R.layout.item_extensions_file, mList)
    private val nOpenDirs = HashSet<String>()
    private var nSelected = ""
    private var nRoot = ""
    private var onSelect: ((path: String, type: ExtensionsFileType) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = nAdapter
        nAdapter.setOnItemClickListener { _, _, position ->
            val item = mList[position]
            if (item.fileType == ExtensionsFileType.dir) {
                // remove returns false when the folder was shut, so this one line toggles it.
                if (!nOpenDirs.remove(item.path)) nOpenDirs.add(item.path)
            } else {
                nSelected = item.path
                onSelect?.invoke(nRoot + item.path, item.fileType)
            }
            refresh()
        }
    }

    fun inin(sign: String, listener: (path: String, type: ExtensionsFileType) -> Unit) {
        nRoot = AppInfo.extensionsPath + sign + "/"
        onSelect = listener
        refresh()
    }

    fun refresh() {
        mList.clear()
        // When start.json is absent, an entry with no file behind it is shown first. When the file
        // is present, addDir lists it.
        if (!File(nRoot + "start.json").exists()) add("start.json", ExtensionsFileType.start)
        addDir(File(nRoot), "")
        nAdapter.notifyDataSetChanged()
    }

    private fun addDir(dir: File, rel: String) {
        // Folders sort first, because false orders before true, and then entries sort by name. A
        // missing folder lists nothing.
        dir.listFiles()?.sortedWith(compareBy({ it.isFile }, { it.name }))?.forEach {
            val type = when {
                it.isDirectory -> ExtensionsFileType.dir
                // Only the top-level start.json gets the start type; one in a subfolder counts as
                // plain json.
                rel.isEmpty() && it.name == "start.json" -> ExtensionsFileType.start
                else -> when (it.extension.lowercase()) {
                    "json" -> ExtensionsFileType.json
                    "js" -> ExtensionsFileType.js
                    "html", "htm" -> ExtensionsFileType.html
                    else -> ExtensionsFileType.t
                }
            }
            val item = add(rel + it.name, type)
            // For folders, selected means open, so only open folders are walked. For example, an
            // open "lib" holding "a.js" yields "lib" and then "lib/a.js".
            if (item.selected && type == ExtensionsFileType.dir) addDir(it, item.path + "/")
        }
    }

    private fun add(path: String, type: ExtensionsFileType) = ExtensionsFileItem().also {
        it.name = File(path).name
        it.path = path
        it.fileType = type
        it.selected = if (type == ExtensionsFileType.dir) path in nOpenDirs else path == nSelected
        mList.add(it)
    }
}
