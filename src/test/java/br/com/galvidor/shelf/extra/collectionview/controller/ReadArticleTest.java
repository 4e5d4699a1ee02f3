package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.HtmlAssetView;

import static org.junit.Assert.assertTrue;

/** Job 6: reading an article. */
public class ReadArticleTest extends AppTestBase {

    @Test
    public void tappingTheWelcomeCardDownloadsItAndShowsTheHtmlArticle() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> card(root, "Welcome to Shelf") != null));
        card(root, "Welcome to Shelf").performClick();
        boolean shown = waitFor(() -> !find(root, HtmlAssetView.class).isEmpty());
        System.out.println("TREE\n" + dump(root, ""));
        System.out.println("REQ " + server.requests);
        assertTrue(shown);
    }

    static View card(View root, String title) {
        for (ImageCardView card : find(root, ImageCardView.class)) {
            if (text(card).contains(title)) {
                return card;
            }
        }
        return null;
    }

    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static String dump(View view, String indent) {
        StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility() + " " + view.getWidth() + "x" + view.getHeight() + "\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
