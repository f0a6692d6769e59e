/*
 * Holds one row of the editable list: a label in name, a key in sign, the text in value and an
 * optional hint. getItemType returns type, so a multi-type adapter can pick the row layout.
 * Constructors that take nullable strings store null as an empty string.
 */
package cn.nr19.u.view.list.list_ed

import com.chad.library.adapter.base.entity.MultiItemEntity

import java.io.Serializable

/*
* list 源数据
*
* name 左部
*
* sign 标识
*
* value 右部 文本框内容
*
*类型 type
* 0 基础文本框
* 1 开关
* 2 按钮
* */
class EdListItem :MultiItemEntity,Serializable{

    /**
     * JvmField exposes name, sign, value and hint to Java as plain fields, while type and `in` go
     * through getters and setters.
     */
    @JvmField
    var name: String = ""

    @JvmField
    var sign : String = ""

    @JvmField
    var value : String = ""

    var type :Int = 0

    var `in` :Int = 0

    @JvmField
    var hint :String? = null

    companion object{

        /**
         * Sets only value and name, so type stays 0.
         */
        fun in2(name:String?,value: String?):EdListItem{
            val e = EdListItem()
            e.value = value ?: ""
            e.name = name ?: ""
            return e
        }

    }

    constructor() {
    }

    constructor(type: Int, name: String) {
        this.type = type
        this.name = name
    }

    /**
     * Here sign is copied from name, so the label also serves as the key.
     */
    constructor(type: Int, name: String?, value: String?) {
        this.type = type
        this.name = name ?: ""
        this.sign = name ?: ""
        this.value = value ?: ""
    }

    constructor(name: String){
        this.name = name
    }

    constructor(sign: String?,name: String?){
        this.sign = sign ?: ""
        this.name = name ?: ""
    }

    constructor(sign: String?,name: String?,intype: Int){
        this.sign = sign ?: ""
        this.name = name ?: ""
        this.`in` = intype
    }



    constructor(sign: String?,name: String?,value: String?){
        this.sign = sign ?: ""
        this.name = name ?: ""
        this.value = value ?: ""
    }


    constructor(sign: String?,name: String?,value: String?,type: Int){
        this.sign = sign ?: ""
        this.name = name ?: ""
        this.value = value ?: ""
        this.type = type
    }

    constructor(sign: String?,name: String?,value: String?,hint:String?){
        this.sign = sign ?: ""
        this.name = name ?: ""
        this.value = value ?: ""
        this.hint = hint
    }

    /**
     * The flag is stored as the text "true" or "false".
     */
    constructor(sign: String?,name: String?,value: Boolean,type: Int){
        this.sign = sign ?: ""
        this.name = name ?: ""
        this.value = value.toString()
        this.type = type
    }

    override fun getItemType(): Int {
        return type
    }
}
