var unsafeWindow = window;
var GM_info = { script: {}, scriptHandler: 'tmapi', version: '1.0' };
function GM_log(msg) { window.mbrowser.tmapi_log(String(msg)); }
function GM_addStyle(css) {
    var s = document.createElement('style');
    s.textContent = css;
    (document.head || document.documentElement).appendChild(s);
    return s;
}
function GM_setValue(key, value) { localStorage.setItem('tmapi_' + key, JSON.stringify(value)); }
function GM_getValue(key, def) {
    var v = localStorage.getItem('tmapi_' + key);
    return v === null ? def : JSON.parse(v);
}
function GM_deleteValue(key) { localStorage.removeItem('tmapi_' + key); }
function GM_listValues() {
    var r = [];
    for (var i = 0; i < localStorage.length; i++) {
        var k = localStorage.key(i);
        if (k.indexOf('tmapi_') === 0) r.push(k.substring(6));
    }
    return r;
}
function GM_openInTab(url) { window.mbrowser.openUrl(url); }
function GM_setClipboard(text) {
    var t = document.createElement('textarea');
    t.value = text;
    document.body.appendChild(t);
    t.select();
    document.execCommand('copy');
    document.body.removeChild(t);
}
function GM_registerMenuCommand(name, fn) { return name; }
function GM_xmlhttpRequest(d) {
    setTimeout(function () {
        var data = d.data;
        if (typeof data === 'string') {
            var o = {};
            data.split('&').forEach(function (p) {
                var i = p.indexOf('=');
                if (i > 0) o[decodeURIComponent(p.substring(0, i))] = decodeURIComponent(p.substring(i + 1));
            });
            data = o;
        }
        var text = window.mbrowser.xmlhttprequest(d.timeout || 0, d.method || 'GET', d.url,
            data ? JSON.stringify(data) : null, d.headers ? JSON.stringify(d.headers) : null, d.responseType || '');
        if (text === '404') {
            var err = { readyState: 4, status: 404, statusText: 'error', finalUrl: d.url, responseText: '' };
            d.onerror && d.onerror(err);
            d.onloadend && d.onloadend(err);
            return;
        }
        var x = JSON.parse(text), h = '';
        for (var k in x.responseHeaders) h += k + ': ' + x.responseHeaders[k] + '\r\n';
        var r = { readyState: 4, status: x.status, statusText: x.statusText, finalUrl: x.finalUrl,
            responseHeaders: h, responseText: x.response, response: x.response };
        if (d.responseType === 'json') { try { r.response = JSON.parse(x.response); } catch (e) {} }
        d.onreadystatechange && d.onreadystatechange(r);
        d.onload && d.onload(r);
        d.onloadend && d.onloadend(r);
    }, 0);
    return { abort: function () {} };
}
var GM = {
    info: GM_info, log: GM_log, addStyle: GM_addStyle, openInTab: GM_openInTab,
    setClipboard: GM_setClipboard, xmlHttpRequest: GM_xmlhttpRequest,
    setValue: function (k, v) { return Promise.resolve(GM_setValue(k, v)); },
    getValue: function (k, d) { return Promise.resolve(GM_getValue(k, d)); },
    deleteValue: function (k) { return Promise.resolve(GM_deleteValue(k)); },
    listValues: function () { return Promise.resolve(GM_listValues()); }
};
window.mbrowser.putScriptCallback('tmapi');
