// Reports the page's touch events to the viewer, which decides from them whether the page or the
// viewer owns a gesture: _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dX, dY, consumed).
(function (win) {
    var bridge = win.dpsEventBridge;
    if (!bridge) {
        var lastX = 0, lastY = 0;
        bridge = win.dpsEventBridge = {
            // Listens on the given window once; frames are attached by adobedps_walk_dom_elements.js.
            attach: function (target) {
                if (target.dpsEventBridgeAttached) {
                    return;
                }
                target.dpsEventBridgeAttached = true;
                ["touchstart", "touchmove", "touchend", "touchcancel"].forEach(function (type) {
                    target.addEventListener(type, function (e) {
                        var touch = e.changedTouches[0] || { screenX: lastX, screenY: lastY };
                        // dX, dY: finger movement since the previous event, in screen pixels.
                        var dX = (type === "touchstart") ? 0 : Math.round(touch.screenX - lastX);
                        var dY = (type === "touchstart") ? 0 : Math.round(touch.screenY - lastY);
                        var scrollX = Math.round(target.pageXOffset);
                        var scrollY = Math.round(target.pageYOffset);
                        lastX = touch.screenX;
                        lastY = touch.screenY;
                        // Page handlers run after this capturing listener, so whether one of them
                        // consumed the event (preventDefault) is read once the dispatch is over.
                        win.setTimeout(function () {
                            win._adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dX, dY, e.defaultPrevented);
                        }, 0);
                    }, true);
                });
            }
        };
    }
    bridge.attach(win);
})(window);

// Receives the viewer's answer to adobeDPSHTMLNative.setViewerNavigationEnabled(isEnabled):
// the viewer calls adobeDPS.Gesture.navigationChangedSignal.dispatch(isEnabled).
(function (win) {
    var dps = win.adobeDPS = win.adobeDPS || {};
    var gesture = dps.Gesture = dps.Gesture || {};
    if (!gesture.navigationChangedSignal) {
        var handlers = [];
        gesture.navigationChangedSignal = {
            add: function (handler) {
                handlers.push(handler);
            },
            remove: function (handler) {
                var index = handlers.indexOf(handler);
                if (index >= 0) {
                    handlers.splice(index, 1);
                }
            },
            dispatch: function (isEnabled) {
                handlers.slice().forEach(function (handler) {
                    handler(isEnabled);
                });
            }
        };
    }
})(window);
