/*
 * Collects UI helpers for opening a file by type, filling an ImageView from a prefixed string,
 * editing a home item in a dialog, and picking one image. Work that touches views runs inside
 * App.uiThread, using the value that block receives as its context. Results return through
 * callbacks, while setImageView returns a Boolean.
 */
package cn.wellalix.utils

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.HomeItemSql
import cn.nr19.u.UApkUtils
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import com.bumptech.glide.Glide
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

object AppUtils {

    /**打开一个文件*/
    fun openFile(path:String) {
        // Paths accepted by UUrl.isVideo go to the floating player; all others are opened by
        // UFile.open on the UI thread.
        if (UUrl.isVideo(path)) {
            FloatPlayerUtils.play(path)
        }else{
            App.uiThread {
                UFile.open(it, path)
            }
        }
    }

    /**
     * Picks a loader by prefix, tested in order: m:, file, PNG data URI, http, apk:. Returns false
     * only when an m: name matches neither a mipmap nor an asset PNG; every other case returns
     * true. For example, m:logo tries mipmap logo, then assets png/logo.png.
     */
    fun setImageView(context: Context,imageView: ImageView, imgUrl: String) :Boolean{
        if(imgUrl.startsWith("m:")) {
            // getIdentifier yields 0 when no mipmap has this name, which sends control to the
            // asset fallback.
            var id = context.getResources().getIdentifier(imgUrl.substring(2), "mipmap", context.getPackageName());
            if(id!=0) {
                imageView.setImageResource(id);
                return true;
            }else{
                if(UFile.isAssetsFileExists(context,"png/${imgUrl.substring(2)}.png")) {
                    Glide.with(context).load("file:///android_asset/png/${imgUrl.substring(2)}.png").into(imageView)
                    return true
                }
            }
            return false;
        }else if(imgUrl.startsWith("file")) {
            Glide.with(context).load(imgUrl).into(imageView);
        }else if(imgUrl.startsWith("data:image/png;base64,")) {
                // A decode failure is printed, and the method still returns true.
                try {
                    val baseStr: String = imgUrl.substring("data:image/png;base64,".length)
                    val b = Base64.decode(baseStr, Base64.DEFAULT)
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.size))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }else if(imgUrl.startsWith("http")) {
            Glide.with(context).load(imgUrl).into(imageView);
        }else if(imgUrl.startsWith("apk:")) {
            imageView.setImageDrawable(UApkUtils.getApkIcon(context,imgUrl.substring(4)));
        }
        return true;
    }

    /**编辑主页项目*/
    fun editItem(title:String,item:HomeItemSql,completeCallback:()->Unit) {
        App.uiThread {
            val view = View.inflate(it, R.layout.lpage_home_edititem, null)
            var tdName = view.findViewById<EditText>(com.wwwie.wow.R.id.tdName)
            var tdUrl = view.findViewById<EditText>(com.wwwie.wow.R.id.tdUrl)
            var tdIcon = view.findViewById<EditText>(com.wwwie.wow.R.id.tdIcon)

            view.findViewById<TextView>(R.id.ttTitle).text = title;
            view.findViewById<TextView>(com.wwwie.wow.R.id.btnComplete).text = title;
            tdName.setText(item.name)
            tdIcon.setText(item.icon)
            tdUrl.setText(item.url)

            DiaUtils.newView(view) {dialog,ui->
                view.findViewById<View>(com.wwwie.wow.R.id.btnCancel).setOnClickListener {
                    dialog.dismiss()
                }
                view.findViewById<View>(com.wwwie.wow.R.id.btnComplete).setOnClickListener {
                    dialog.dismiss()
                    item.name = tdName.text.toString()
                    item.icon = tdIcon.text.toString()
                    item.url = tdUrl.text.toString()
                    item.save()
                    completeCallback();

                    // 当前页为主页时刷新
                    App.uiThread {
                        // cur() may be null, and then nothing reloads.
                        if(it.cur()?.PAGE_URL == "m:home") {
                            it.reload();
                        }
                    }
                }
            }
        }
    }

    /**从相册选择图片*/
    fun selectImage(listener: (String) -> Unit) {
        // Hands a callback and WRITE_EXTERNAL_STORAGE to Pw.get; a false Boolean shows a tip and
        // gives the listener an empty string.
        Pw.get({
            if(!it) {
                App.echo(App.getString(R.string.tips_noFileReadPw))
                listener("")
            }else{
                App.uiThread {
                    try {
                        Matisse.from(it).choose(MimeType.ofAll()).countable(false).maxSelectable(1)
                            .gridExpectedSize(300).restrictOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            ).thumbnailScale(0.85F)
                            .imageEngine(GlideEngine()).showPreview(false).forResult(3);
                        // Replaces any earlier nResultListener; the listener is called only on
                        // RESULT_OK with the first path, so a cancelled pick never calls it.
                        it.nResultListener = {requestCode,resultCode,data->
                            if (resultCode == RESULT_OK) {
                                val pathResult = Matisse.obtainPathResult(data)
                                listener(pathResult[0] ?: "")
                            }
                        }
                    } catch (e: Exception) {
                        // If starting the picker throws, the error text is shown and the listener
                        // gets an empty string.
                        DiaUtils.text(e.toString())
                        listener("")
                    }
                }
            }
        },Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

}
