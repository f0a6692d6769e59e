/*
 * Holds the touch page-turn modes 0 to 3 and the page animation codes, with level at 0.
 */
package cn.wellalix.config.type

/**
 * 页面类型
 */
object PageType {

    val TouchAuto = 0 //自动，一半一半，拖拽触摸
    var TouchHalf  = 1  //一半一半，不可滑动触摸
    var TouchEdge = 2   //边缘触摸翻页
    var TouchClose = 3  //禁用触摸翻页

    var PAGEANIM_NONE = 1
    var PAGEANIM_SLIDE = 2
    var PAGEANIM_LEVEL = 0
}
