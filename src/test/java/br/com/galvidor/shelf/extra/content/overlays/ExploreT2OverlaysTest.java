package br.com.galvidor.shelf.extra.content.overlays;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.BoundsLayout;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreT2OverlaysTest extends AppTestBase {

    @org.junit.BeforeClass
    public static void ownContent() throws Exception {
        server.stop();
        server = new server.ContentServer(new java.io.File("/tmp/t2-content"), 18080).start();
    }

    static View overlay(View root, String id) {
        for (IOverlayView v : views(root, IOverlayView.class)) {
            if (v.getData().id.equals(id)) return v.getView();
        }
        return null;
    }

    static String dump(View root) {
        StringBuilder out = new StringBuilder();
        for (BoundsLayout layout : views(root, BoundsLayout.class)) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View c = layout.getChildAt(i);
                out.append(c.getClass().getSimpleName()).append(c instanceof IOverlayView ? " id=" + ((IOverlayView) c).getData().id : "")
                        .append(" ").append(c.getLeft()).append(",").append(c.getTop()).append(" ").append(c.getWidth()).append("x").append(c.getHeight()).append(" vis=").append(c.getVisibility()).append("\n");
                if (c instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) c).getChildCount(); j++) {
                    View g = ((ViewGroup) c).getChildAt(j);
                    out.append("   ").append(g.getClass().getSimpleName()).append(g instanceof IOverlayView ? " id=" + ((IOverlayView) g).getData().id : "").append(" ").append(g.getWidth()).append("x").append(g.getHeight()).append("\n");
                    if (g instanceof StateView) for (IOverlayView o : ((StateView) g).getOverlayViews()) out.append("      child ").append(o.getData().id).append("\n");
                }
            }
            out.append("--\n");
        }
        return out.toString();
    }

    @Test
    public void explore() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        waitFor(() -> cardOf(root, "Gallery") != null);
        cardOf(root, "Gallery").performClick();
        settle();
        System.out.println("OVL\n" + dump(root));
        tap(activity, overlay(root, "flip")); settle();
        System.out.println("AFTER FLIP\n" + dump(root));
        tap(activity, overlay(root, "states")); settle();
        System.out.println("AFTER STATES TAP\n" + dump(root));
        tap(activity, overlay(root, "learnMore")); settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("STARTED " + started + " " + (started == null ? "" : started.getExtras()));
        tap(activity, overlay(root, "terms")); settle();
        System.out.println("DIALOG " + ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("STARTED2 " + shadowOf(activity).getNextStartedActivity());
        tap(activity, overlay(root, "toWelcome")); settle();
        System.out.println("AFTER NAVTO\n" + ExploreDump.tree(root));
    }
}
