/*
 * Extension properties on View for the element-debug layout's list, text and two buttons. Each
 * read searches by id anew and is null when the id is absent.
 */
package kotlinx.android.synthetic.main.page_web_element_debug.view

import android.view.View
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.widget.CodeFormat.CodeFormatListView

val View.listElem get() = findViewById<CodeFormatListView>(R.id.listElem)
val View.textElem get() = findViewById<TextView>(R.id.textElem)
val View.buttonType get() = findViewById<TextView>(R.id.buttonType)
val View.buttonSelete get() = findViewById<TextView>(R.id.buttonSelete)
