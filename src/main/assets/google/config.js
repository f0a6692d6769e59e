(function () {
    if (document.getElementById('google_translate_element')) return;
    var div = document.createElement('div');
    div.id = 'google_translate_element';
    div.style.cssText = 'position:fixed;top:0;right:0;z-index:2147483647;background:#fff';
    document.body.appendChild(div);
    window.googleTranslateElementInit = function () {
        new google.translate.TranslateElement({}, 'google_translate_element');
    };
    var s = document.createElement('script');
    s.src = 'https://translate.google.com/translate_a/element.js?cb=googleTranslateElementInit';
    document.body.appendChild(s);
})();
