/*
 * Lists the given URLs in a bottom dialog, one row per URL showing its file name above the full
 * URL. Each row has three buttons that act on the URL at the clicked position. Download and play
 * pass it to WebUtils.download and FloatPlayerUtils.play. The more button opens a small menu to
 * copy the URL or open it with UUrl.open. Every chosen action first dismisses the dialog.
 */
package cn.wellalix.dialog

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.FloatPlayerUtils
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.u.USystem
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

class VideoScreenDialog(val list:List<String>): NullBottomDialogFragment() {
    init {
        onCreateCompleteEvent = {
            val listView = IListView(ctx)
            setBackColor(App.getColor(R.color.back2))
            listView.inin(R.layout.item_videoscreen)
            listView.nAdapter?.nChildButton = intArrayOf(
                com.wwwie.wow.R.id.btnMore,R.id.btnDownload,R.id.btnPlay
            )
            listView.nAdapter?.setOnItemChildClickListener { adapter, view, i ->
                when(view.id){
                    //更多
                    com.wwwie.wow.R.id.btnMore -> {
                        // The menu is anchored at the button's on-screen position.
                        var x = UView.getX(view)
                        var y = UView.getY(view)
                        // The callback index follows the order of the four labels passed last. 0
                        // copies the URL, and 2 and 3 both open it externally.
                        DiaUtils.redio_mini(x,y,{
                            dismiss()
                            when(it){
                                0 -> {
                                    USystem.copy(ctx,list[i])
                                    App.echo("copy end")
                                }
                                1 -> {
                                    App.echo("error")
                                }
                                2,3 -> {
                                    // Any exception from opening the URL is caught and shows the
                                    // tips_noapp message instead of propagating.
                                    try {
                                        UUrl.open(ctx,list[i])
                                    }catch (e:Exception){
                                        App.echo(getString(R.string.tips_noapp))
                                    }
                                }
                            }
                        },"复制连接","电视投屏","第三方下载","第三方播放")
                    }
                    //下载
                    R.id.btnDownload -> {
                        dismiss()
                        WebUtils.download(list[i])
                    }
                    //播放
                    R.id.btnPlay -> {
                        dismiss()
                        FloatPlayerUtils.play(list[i])
                    }
                }
            }
            list.forEach {
                // Rows are added in list order, so a row's position equals its URL's index, which
                // the button handlers rely on for list[i].
                val item = IListItem(it)
                item.name = UUrl.getFileName(it)
                item.msg = it
                App.log("item.name",item.name,it)
                listView.add(item)
            }
            setView(listView)
        }
    }
}
