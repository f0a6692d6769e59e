/*
 * A plain mutable node for the code format tree, holding start and end text, nested nodes in leaf,
 * another node in patent, and untyped extras.
 */
package cn.wellalix.widget.CodeFormat

import android.text.SpannableString

class CodeFormatListNode {
    @JvmField var a:String? = null
    @JvmField var text : SpannableString? =null
    @JvmField var endText : SpannableString? = null
    @JvmField var leaf : List<CodeFormatListNode>? = null
    @JvmField var patent : CodeFormatListNode? = null
    @JvmField var v:Any? = null
    @JvmField var sign:String? = null
}
