package br.com.galvidor.shelf.extra.content.overlays;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

class ExploreDump {
    static String tree(View root) { return dump(root, ""); }
    static String dump(View view, String indent) {
        String n = view.getClass().getName();
        if (n.endsWith("DrawerView") || n.endsWith("Toolbar") || n.endsWith("PaywallView") || n.endsWith("SplashScreenView") || n.endsWith("BoundsLayout")) return indent + "[" + view.getClass().getSimpleName() + " vis=" + view.getVisibility() + "]\n";
        StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility() + " " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight()
                + " scroll=" + view.getScrollX() + (view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "") + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
