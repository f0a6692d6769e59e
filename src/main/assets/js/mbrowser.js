var mbrowserDebug = false;
var mbrowserElem = null;
var mbrowserOutline = '';
function mbrowserMark(el, on) {
    if (!el || !el.style) return;
    if (on) mbrowserOutline = el.style.outline;
    el.style.outline = on ? '2px solid #2196F3' : mbrowserOutline;
}
function mbrowserElementDebugStart(on) {
    mbrowserDebug = on;
    if (!on) {
        mbrowserMark(mbrowserElem, false);
        mbrowserElem = null;
    }
}
function mbrowser_element_select(el) {
    if (!mbrowserDebug || !el || el.nodeType !== 1) return;
    mbrowserMark(mbrowserElem, false);
    mbrowserElem = el;
    window.mbrowser.mbrowser_element_select_value_callback(0, el.outerHTML);
    var p = el.parentElement;
    window.mbrowser.mbrowser_element_select_value_callback(1, p ? p.outerHTML : '');
    mbrowserMark(el, true);
}
function mbrowser_element_getPatent() {
    if (mbrowserElem && mbrowserElem.parentElement) mbrowser_element_select(mbrowserElem.parentElement);
}
function mbrowser_element_editHtml(html) {
    var el = mbrowserElem;
    if (!el || !el.parentNode) return;
    var parent = el.parentNode, next = el.nextSibling;
    el.outerHTML = html;
    var n = next ? next.previousSibling : parent.lastChild;
    while (n && n.nodeType !== 1) n = n.previousSibling;
    mbrowserElem = null;
    if (n) mbrowser_element_select(n);
}
window.mbrowser.putScriptCallback('debug');
