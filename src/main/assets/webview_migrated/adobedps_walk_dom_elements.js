// Walks the page's frame elements and attaches the event bridge to each frame it can reach, so
// touches inside frames are reported too.
(function () {
    var bridge = window.dpsEventBridge;
    if (!bridge) {
        return;
    }

    function walk(doc) {
        var frames = doc.querySelectorAll("iframe, frame");
        for (var i = 0; i < frames.length; i++) {
            var frame = frames[i];
            if (!frame.dpsWalked) {
                frame.dpsWalked = true;
                // A frame gets a new window on every load.
                frame.addEventListener("load", attach.bind(null, frame));
                attach(frame);
            }
        }
    }

    function attach(frame) {
        try {
            var win = frame.contentWindow;
            if (win && win.document) {
                bridge.attach(win);
                walk(win.document);
            }
        } catch (e) {
            // frames of another origin cannot be reached
        }
    }

    walk(document);
})();
