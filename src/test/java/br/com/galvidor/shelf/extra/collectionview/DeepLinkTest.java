/*
 * Launches the collection activity with deep-link, navto and main intents, then checks which
 * collection element has focus, the action bar title and the requests sent to the test server.
 * focused() reads the name of the content element that the focus collection fragment has in focus,
 * or null while no context or element is set. One test stops the activity and sends a navto intent
 * to the pin notification service. It then checks that the service starts an activity with a
 * finish action and that the first instance shows the named collection once it resumes.
 */
package br.com.galvidor.shelf.extra.collectionview;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: dps.shelf: deep links and navto intents open what they name. */
public class DeepLinkTest extends AppTestBase {

    @Test
    public void articleDeepLinkOpensTheArticle() {
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dps.shelf://open?entityRef=/publication/shelf/article/insider;version=1")));
        assertTrue(waitForTime(() -> "insider".equals(focused(activity)) && views(root(activity), ArticleView.class).stream().anyMatch(View::isShown)));
        // The article is found through the main view's elements with a find query for
        // article:insider, although the link gave the article's entity path.
        assertTrue(server.requests.toString(), server.requests.contains("GET /edge/publication/shelf/view/main;version=1/elements?find=article:insider"));
    }

    @Test
    public void viewDeepLinkShowsThatCollection() {
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dps.shelf://open?viewRef=/publication/shelf/view/more")));
        assertTrue(waitForTime(() -> "more".equals(focused(activity))));
        assertEquals("More", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void deepLinkOfAnotherPublicationIsIgnored() {
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dps.shelf://open?entityRef=/publication/other/article/insider")));
        assertTrue(waitFor(() -> onScreen(root(activity), "Welcome to Shelf")));
        settle();
        // Focus is read only after settle(), so the check also covers anything the link could
        // change after the first page appears; home must still have focus, and no find query may
        // have been sent.
        assertEquals("home", focused(activity));
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(request -> request.contains("find=")));
    }

    @Test
    public void navtoIntentShowsTheCollection() {
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent("dps.action.NAVTO", Uri.parse("navto://collection/more?openTo=browsePage")));
        assertTrue(waitForTime(() -> "more".equals(focused(activity))));
        assertEquals("More", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void navtoWhileInTheBackgroundIsFollowedOnReturn() {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CollectionActivity activity = controller.get();
        assertTrue(waitFor(() -> onScreen(root(activity), "Welcome to Shelf")));
        controller.pause().stop();

        Intent navTo = new Intent("dps.action.NAVTO", Uri.parse("navto://collection/more?openTo=browsePage"));
        // startCommand passes flags 0 and start id 1 to the service with the navto intent.
        Robolectric.buildService(PinNotificationService.class, navTo).create().startCommand(0, 1);

        // The service's reaction is read from the application's queue of started activities, and
        // its action must be dps.action.finish.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("dps.action.finish", started.getAction());
        // The new instance lands in the existing task (Robolectric keeps no tasks of its own).
        ActivityController<CollectionActivity> second = Robolectric.buildActivity(CollectionActivity.class, started);
        // The second instance is marked as not the task root, and it must be finishing right after
        // create.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());

        // Restarting, starting and resuming bring the first instance back to the foreground, and
        // only then must it show the collection the navto named.
        controller.restart().start().resume();
        assertTrue(waitForTime(() -> onScreen(root(activity), "Gallery")));
        assertEquals("More", activity.getSupportActionBar().getTitle());
    }

    private static View root(CollectionActivity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String focused(CollectionActivity activity) {
        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        // A missing context and a missing focused element both give null, which never equals an
        // expected name.
        return context == null || context.getCollectionElementInFocus() == null ? null
                : context.getCollectionElementInFocus().getContentElement().getName();
    }
}
