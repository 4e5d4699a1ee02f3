package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreT2Test extends AppTestBase {

    CollectionActivity open(String title, boolean signIn) throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        waitFor(() -> ReadArticleTest.card(root, title) != null);
        if (signIn) {
            Field f = CollectionActivity.class.getDeclaredField("_authenticationModel");
            f.setAccessible(true);
            ((AuthenticationModel) f.get(activity)).signIn("reader@shelf.test", "reader-pass");
            settle();
        }
        ReadArticleTest.card(root, title).performClick();
        settle();
        System.out.println("TREE " + title + "\n" + dump(root, ""));
        System.out.println("REQ " + server.requests);
        return activity;
    }

    @Test public void welcome() throws Exception {
        CollectionActivity activity = open("Welcome to Shelf", false);
        View root = activity.getWindow().getDecorView();
        for (DpsSystemWebView w : ReadArticleTest.find(root, DpsSystemWebView.class)) {
            shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        }
        settle();
        System.out.println("TREE2\n" + dump(root, ""));
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 235, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 235, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 235, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 50, 235, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 235, 0));
        settle();
        System.out.println("TREE3\n" + dump(root, ""));
    }
    @Test public void gallery() throws Exception { open("Gallery", false); }
    @Test public void report() throws Exception { open("Annual Report", true); }

    static String dump(View view, String indent) {
        if (view.getClass().getName().endsWith("DrawerView") || view.getClass().getName().endsWith("Toolbar") || view.getClass().getName().endsWith("PaywallView")) return indent + "[" + view.getClass().getSimpleName() + "]\n";
        StringBuilder out = new StringBuilder(indent + view.getClass().getName() + " vis=" + view.getVisibility() + " " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight()
                + " scroll=" + view.getScrollX() + " alpha=" + view.getAlpha() + (view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "") + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
