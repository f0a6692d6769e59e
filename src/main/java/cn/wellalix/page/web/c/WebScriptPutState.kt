/*
 * Plain holder of a sign string and two integer codes.
 */
package cn.wellalix.page.web.c

class WebScriptPutState {

    var sign = ""

    var runat = 0

    var state = 0
}
