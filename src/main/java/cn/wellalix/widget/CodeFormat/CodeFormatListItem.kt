/*
 * Holds one row's display state for the code format list, plus the node it represents.
 */
package cn.wellalix.widget.CodeFormat

import android.text.SpannableString

class CodeFormatListItem {
    var sign = "1"
    var text:SpannableString? = null
    var isSelected = false
    var isOpen = false
    var isNodeStart = false
    var isNodeEnd = false

    var data = CodeFormatListNode()
}
