// Hands links that ask for a new window (a target other than _self, _parent or _top, or
// window.open) to the viewer: _adobedps_native_overlay.openInNewWindow(href).
(function () {
    if (window.dpsNewWindows) {
        return;
    }
    window.dpsNewWindows = true;

    function open(href) {
        var a = document.createElement("a");
        a.href = href;
        window._adobedps_native_overlay.openInNewWindow(a.href);
    }

    window.open = function (url) {
        if (url) {
            open(String(url));
        }
        return null;
    };

    document.addEventListener("click", function (e) {
        var a = e.target;
        while (a && a.nodeName !== "A") {
            a = a.parentNode;
        }
        if (a && a.href && a.target && !/^_(self|parent|top)$/i.test(a.target) && !e.defaultPrevented) {
            e.preventDefault();
            open(a.href);
        }
    }, false);
})();
