/*
 * Drives the overlays of the gallery article with taps in a launched collection activity, then
 * checks what each tap leads to: a started activity, a confirmation dialog, a new state of a
 * multi-state overlay, or a loaded page. Each test starts from openGallery, which keeps the decor
 * view that overlay() and shownState() search. Several tests rewrite an overlay's bindings on its
 * live data object before tapping, so the next tap runs the substituted actions. A tap is followed
 * by settle() or waitFor() before any result is read.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.InAppBrowserActivity;
import br.com.galvidor.shelf.extra.WebViewFrameShadow;
import br.com.galvidor.shelf.extra.articlemodel.BindableOverlay;
import br.com.galvidor.shelf.extra.articlemodel.NextStateOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OpenLinkAction;
import br.com.galvidor.shelf.extra.articlemodel.OverlayActionGroup;
import br.com.galvidor.shelf.extra.articlemodel.SleepOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.BoundsLayout;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the overlays of the fixed-layout article "gallery" (stubs/server/content), 768 units wide
 * and shown 320 px wide, so an overlay at article x/y sits at x/y * 320 / 768 on its page.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebViewFrameShadow.class)
public class InteractiveOverlaysTest extends AppTestBase {

    private CollectionActivity _activity;
    /**
     * Decor view of the launched activity; every overlay and web view lookup in this class
     * searches under it.
     */
    private View _root;

    @Before
    public void openGallery() {
        _activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        _root = _activity.getWindow().getDecorView();
        showArticle(_root, "Gallery", ButtonOverlayView.class);
    }

    /**
     * Returns the first overlay whose data id matches and whose view is shown, so matching views
     * that are not shown are skipped; it throws rather than returning null, so a missing id fails
     * with its name.
     */
    private View overlay(String id) {
        for (IOverlayView view : views(_root, IOverlayView.class)) {
            if (id.equals(view.getData().id) && view.getView().isShown()) {
                return view.getView();
            }
        }
        throw new AssertionError("No overlay " + id);
    }

    /** The id of the overlay the multi-state overlay shows now, once its picture fills the overlay's frame on screen. */
    private String shownState(String id) {
        View overlay = overlay(id);
        // Takes the multi-state view's first child as its StateView and that child's first overlay
        // view as the current state, so this relies on the visible state sitting at index 0.
        IOverlayView state = ((StateView) ((MultiStateOverlayView) overlay).getChildAt(0)).getOverlayViews().get(0);
        Rect frame = new Rect();
        Rect shown = new Rect();
        // The state must be shown and its visible rectangle must equal the container's, so a state
        // that is set but not yet laid out inside the frame fails here.
        assertTrue(overlay.getGlobalVisibleRect(frame) && state.getView().isShown() && state.getView().getGlobalVisibleRect(shown));
        assertEquals(frame, shown);
        return state.getData().id;
    }

    @Test
    public void tappingTheHyperlinkOverlayOpensItsPageInTheInAppBrowser() {
        tap(_activity, overlay("learnMore"));
        settle();
        // The tap must start InAppBrowserActivity with the page in its "url" extra rather than
        // handing the link to another app.
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/legal/learn-more.html", started.getStringExtra("url"));
    }

    @Test
    public void everyOverlayTypeGetsItsViewAtItsPlaceOnThePage() {
        BoundsLayout page = (BoundsLayout) overlay("flip").getParent();
        // Bounds are in article units; this one gives the pixel rectangle (0,196,125,229), since
        // 470·320/768 ≈ 195.8 and 550·320/768 ≈ 229.2.
        assertPlaced(page, 0, 470, 300, 80, MultiStateOverlayView.class);
        assertPlaced(page, 0, 670, 300, 180, MultiStateOverlayView.class);
        assertPlaced(page, 0, 944, 180, 80, ScrollView2D.class);
        assertPlaced(page, 200, 944, 368, 80, CrossfadeOverlayView.class);
        assertPlaced(page, 588, 944, 180, 80, ScrollableFrameOverlayView.class);
        // A slideshow starts on its first slide.
        assertEquals("show/s1", shownState("show"));
        View web = assertPlaced(page, 468, 670, 300, 180, DpsSystemWebView.class);
        // The web overlay must be placed at its bounds and must also have loaded its page.
        assertEquals("http://127.0.0.1:18080/legal/notices.html", shadowOf((WebView) web).getLastLoadedUrl());
    }

    /** The page's view at the overlay's bounds (article units), shown on screen with their size. */
    private static View assertPlaced(BoundsLayout page, int x, int y, int width, int height, Class<?> type) {
        // Each edge is rounded on its own, so a width can differ by one pixel from a scaled and
        // rounded width: x=200 and width=368 give left 83 and right 237 (154 px), while
        // 368·320/768 rounds to 153.
        float scale = 320 / 768f;
        Rect bounds = new Rect(Math.round(x * scale), Math.round(y * scale), Math.round((x + width) * scale), Math.round((y + height) * scale));
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Children are matched by their top-left corner only, so if two children shared a
            // corner only the first would be checked.
            if (child.getLeft() == bounds.left && child.getTop() == bounds.top) {
                assertTrue(child.getClass().getName(), type.isInstance(child));
                assertEquals(bounds, new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
                assertTrue(child.isShown() && child.getGlobalVisibleRect(new Rect()));
                return child;
            }
        }
        throw new AssertionError("Nothing at " + x + "," + y);
    }

    @Test
    public void aButtonBoundToAContainerMovesItToTheNextState() {
        // "states" starts on a1, and a single tap on "flip" must move it to b1.
        assertEquals("a1", shownState("states"));
        tap(_activity, overlay("flip"));
        settle();
        assertEquals("b1", shownState("states"));
    }

    /**
     * "flip" gets as many long sleeps as run at once and "terms" its move of "states", which then
     * waits; tapping "flip" again cancels its sleeps and the waiting move runs.
     */
    @Test
    public void aRepeatedTapCancelsItsRunningActionsAndTheWaitingOneRuns() {
        BindableOverlay flip = (BindableOverlay) ((IOverlayView) overlay("flip")).getData();
        ((BindableOverlay) ((IOverlayView) overlay("terms")).getData()).bindings.set(0, flip.bindings.get(0));
        flip.bindings.clear();
        for (int i = 0; i < 8; i++) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            // Each sleep lasts 60 seconds, far longer than the test runs, so the sleeps can only
            // end by being cancelled.
            sleep.timeInMs = 60000;
            OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            click.action = sleep;
            flip.bindings.add(click);
        }
        tap(_activity, overlay("flip"));
        // The tap on terms queues its move behind the sleeps; after settling, "states" must still
        // show a1.
        tap(_activity, overlay("terms"));
        settle();
        assertEquals("a1", shownState("states"));
        // The second tap on flip cancels its running sleeps, which lets the queued move run.
        tap(_activity, overlay("flip"));
        settle();
        assertEquals("b1", shownState("states"));
    }

    @Test
    public void aTapOnASlideshowShowsItsNextSlide() {
        tap(_activity, overlay("show"));
        settle();
        assertEquals("show/s2", shownState("show"));
    }

    @Test
    public void aNavtoButtonOpensTheNamedArticle() throws Exception {
        tap(_activity, overlay("toWelcome"));
        // Polls until a shown web view has loaded a file: URL whose file contents contain the
        // welcome article's title; a null or non-file URL is skipped because it cannot be read
        // from disk.
        assertTrue(waitFor(() -> {
            for (DpsSystemWebView web : views(_root, DpsSystemWebView.class)) {
                String url = shadowOf((WebView) web).getLastLoadedUrl();
                if (web.isShown() && url != null && url.startsWith("file:")
                        && new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8).contains("Welcome to Shelf")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void aLinkThatAsksForConfirmationLeavesTheAppOnlyAfterYes() {
        String terms = "http://127.0.0.1:18080/legal/terms.html";
        // Registers an activity that resolves the terms page's ACTION_VIEW intent, so the link has
        // an outside handler to start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(terms)), browser);

        tap(_activity, overlay("terms"));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The first round answers No: the negative button must leave no started activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(shadowOf(_activity).getNextStartedActivity());

        // Clears the recorded dialog so the next getLatestDialog returns the one opened by the
        // second tap.
        ShadowAlertDialog.reset();
        tap(_activity, overlay("terms"));
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // After Yes, the link leaves the app as a plain ACTION_VIEW intent carrying the page
        // address.
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(terms, started.getDataString());
    }

    /** "terms" as an <openLink/> with no uri reads: the tap opens nothing and nothing fails. */
    @Test
    public void aLinkButtonWithoutAUriOpensNothing() {
        OnEventOverlayBinding click = (OnEventOverlayBinding) ((BindableOverlay) ((IOverlayView) overlay("terms")).getData()).bindings.get(0);
        // Replaces only the action of terms' first binding, keeping the binding itself in place.
        click.action = new OpenLinkAction(null, false, false);
        tap(_activity, overlay("terms"));
        settle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(_activity).getNextStartedActivity());
    }

    /**
     * "flip" gets a sequence and a parallel group that loop without end over steps whose target is
     * missing; tapping it again, with its own move back, cancels both loops and the move runs.
     */
    @Test
    public void loopsWithoutEndStopWhenARepeatedTapCancelsThem() {
        BindableOverlay flip = (BindableOverlay) ((IOverlayView) overlay("flip")).getData();
        // Keeps flip's move of "states" so it can be restored before the second tap.
        OnEventOverlayBinding move = (OnEventOverlayBinding) flip.bindings.get(0);
        flip.bindings.clear();
        // Builds one looping group for each value of the group type enum; the waits below look for
        // a sequence task and a parallel task.
        for (OverlayActionGroup.Type type : OverlayActionGroup.Type.values()) {
            OverlayActionGroup loop = new OverlayActionGroup(type);
            loop.loopCount = -1;
            loop.actions = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Both steps target an id that no overlay has, so each pass of a loop does nothing
                // visible and the loops can be seen only on the threads.
                NextStateOverlayAction missing = new NextStateOverlayAction(true);
                missing.target = "missing";
                loop.actions.add(missing);
            }
            OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            click.action = loop;
            flip.bindings.add(click);
        }
        tap(_activity, overlay("flip"));
        // Both loops count as running once a frame of each task class appears on some thread's
        // stack.
        assertTrue(waitFor(() -> looping("$SequenceActionTask") && looping("$ParallelActionTask")));

        flip.bindings.clear();
        // The move is restored before the second tap, so that tap both cancels the loops and runs
        // the move, which b1 then proves.
        flip.bindings.add(move);
        tap(_activity, overlay("flip"));
        assertTrue(waitFor(() -> !looping("$SequenceActionTask") && !looping("$ParallelActionTask")));
        settle();
        assertEquals("b1", shownState("states"));
    }

    /** Whether a thread is running a task of this class. */
    private static boolean looping(String task) {
        // Takes a snapshot of every live thread's stack and matches frames by the end of their
        // class name, so "$SequenceActionTask" matches a nested class of that name in any outer
        // class; waitFor repeats the check.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith(task)));
    }
}
