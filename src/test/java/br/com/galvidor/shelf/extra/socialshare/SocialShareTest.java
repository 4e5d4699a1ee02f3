/*
 * Checks article sharing. The toolbar's share item is hidden on the browse page and shows once an
 * article opens, and selecting it starts a chooser around an ACTION_SEND intent. A single stub
 * text/plain target is registered with the package manager shadow, and the send intent must name
 * that target's package and carry the share text. The test then fires the IntentSender found among
 * the chooser's extras with EXTRA_CHOSEN_COMPONENT, as the system does after a pick. It expects a
 * SocialShare trackAction log naming the picked package. shareItem looks the item up by id in the
 * toolbar menu.
 */
package br.com.galvidor.shelf.extra.socialshare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the share menu item of an article opens a chooser of share targets; the pick is tracked. */
public class SocialShareTest extends AppTestBase {

    @Test
    public void shareOfAnArticleOpensTheChooserAndTracksThePickedTarget() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View decor = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> text(decor).contains("Welcome to Shelf")));
        // the top-level browse page has no sharing URL: no share item
        assertFalse(shareItem(activity).isVisible());

        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.chat";
        target.activityInfo.name = "org.example.chat.ShareActivity";
        // Only intents matching ACTION_SEND with text/plain resolve to this target.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);

        cardOf(decor, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> shareItem(activity).isVisible()));
        // Called directly rather than through a tap; true means the activity handled the item.
        assertTrue(activity.onOptionsItemSelected(shareItem(activity)));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", send.getPackage());
        // The text joins the article's title and its sharing URL with one space.
        assertEquals("Welcome to Shelf https://shelf.example/welcome", send.getStringExtra(Intent.EXTRA_TEXT));

        // the system reports the chosen target through the chooser's intent sender
        IntentSender sender = null;
        // Takes every extra of type IntentSender; if there are several, the last one iterated
        // wins.
        for (String key : chooser.getExtras().keySet()) {
            if (chooser.getExtras().get(key) instanceof IntentSender) {
                sender = (IntentSender) chooser.getExtras().get(key);
            }
        }
        assertNotNull(sender);
        // Clearing the log first means only entries written after the pick can match.
        ShadowLog.clear();
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.chat", "org.example.chat.ShareActivity")), null, null);
        // The analytics log is polled, since tracking may finish after sendIntent returns.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("MobileAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("trackAction SocialShare") && log.msg.contains("org.example.chat"))));
    }

    static MenuItem shareItem(CollectionActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.social_share_button);
    }
}
