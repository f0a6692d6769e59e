/*
 * Extension properties on View that find the lpage_home views by id. Each read runs findViewById
 * again and gives null when the id is not under that view.
 */
package kotlinx.android.synthetic.main.lpage_home.view

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.wellalix.R

val View.listView get() = findViewById<RecyclerView>(R.id.listView)
val View.btnComplete get() = findViewById<View>(R.id.btnComplete)
val View.imgLogo get() = findViewById<ImageView>(R.id.imgLogo)
val View.imageBack get() = findViewById<ImageView>(R.id.imageBack)
val View.frameSearchdiv get() = findViewById<View>(R.id.frameSearchdiv)
