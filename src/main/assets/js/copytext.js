function mbrowserStopEvent(e) { e.stopPropagation(); }
function startSelectText() {
    if (!document.getElementById('mbrowser_select_text')) {
        var s = document.createElement('style');
        s.id = 'mbrowser_select_text';
        s.textContent = '*{-webkit-user-select:text!important;user-select:text!important;-webkit-touch-callout:default!important}';
        (document.head || document.documentElement).appendChild(s);
    }
    ['selectstart', 'copy', 'contextmenu'].forEach(function (n) {
        window.addEventListener(n, mbrowserStopEvent, true);
    });
    document.onselectstart = document.oncopy = document.oncontextmenu = null;
    document.body && (document.body.onselectstart = document.body.oncopy = document.body.oncontextmenu = null);
    window.mbrowser.allowSelectTextMode(true);
}
function clearSelectText() {
    ['selectstart', 'copy', 'contextmenu'].forEach(function (n) {
        window.removeEventListener(n, mbrowserStopEvent, true);
    });
}
