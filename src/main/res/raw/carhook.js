// Runs after each page load (MainActivity.injectHook) and joins the site's pages to the
// CarBridge interface:
// - a link inside an episode list <ul class="ep-list" data-vod="<vod id>" data-src="<source>">
//   plays through CarBridge.play instead of navigating;
// - a link to an .apk goes to CarBridge.update with its href as written.
// Plain ES5 for the head units' old WebViews.
(function () {
    if (window.__carHook) return;           // a second run on the same page adds nothing
    window.__carHook = true;

    function up(el, test) {
        for (; el && el.nodeType === 1; el = el.parentNode) if (test(el)) return el;
        return null;
    }

    document.addEventListener('click', function (e) {
        var a = up(e.target, function (el) { return el.tagName === 'A'; });
        if (!a) return;
        var list = up(a, function (el) { return el.hasAttribute('data-vod') && el.hasAttribute('data-src'); });
        if (list) {
            var links = list.getElementsByTagName('a'), names = [], idx = -1;
            for (var i = 0; i < links.length; i++) {
                names.push(links[i].textContent.trim());
                if (links[i] === a) idx = i;
            }
            e.preventDefault();
            CarBridge.play(a.href, names[idx], list.getAttribute('data-vod'), list.getAttribute('data-src'),
                idx, links.length, names.join('\t'));
            return;
        }
        var href = a.getAttribute('href') || '';
        if (/\.apk([?#]|$)/i.test(href)) {
            e.preventDefault();
            CarBridge.update(href);
        }
    }, true);
})();
