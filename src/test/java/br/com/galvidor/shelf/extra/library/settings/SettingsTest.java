/*
 * Tests the settings screen opened from the collection's drawer. The first test clicks "Settings"
 * and launches the recorded intent, then checks which entries are shown and which are absent. The
 * second checks that Privacy Policy opens its page as a view intent and Acknowledgements opens an
 * activity listing libraries. The third turns usage tracking off and checks it is still off after
 * the collection and settings are launched again. Rows are found by their title and tapped through
 * ListView.performItemClick, as a user's tap on a list row goes.
 */
package br.com.galvidor.shelf.extra.library.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: the settings screen from the drawer, what its entries show, open and keep. */
public class SettingsTest extends AppTestBase {

    @Test
    public void drawerSettingsShowsTheEntriesThatApply() {
        CollectionActivity collection = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> withText(collection.getWindow().getDecorView(), "Settings") != null));
        withText(collection.getWindow().getDecorView(), "Settings").performClick();
        settle();
        // The click only records the intent, so the test launches SettingsActivity with it itself.
        Intent intent = shadowOf(collection).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        View settings = launch(SettingsActivity.class, intent).getWindow().getDecorView();
        assertTrue(onScreen(settings, "Settings"));
        String shown = text(settings);
        // "Version\n1.0.0" expects the version number on the line after its title in the collected
        // text.
        for (String entry : new String[] {"Usage tracking", "Push notifications", "Privacy Policy", "Acknowledgements", "Version\n1.0.0"}) {
            assertTrue(shown, shown.contains(entry));
        }
        // These two entries must not appear on this screen at all.
        assertFalse(shown, shown.contains("Download on mobile data") || shown.contains("Service endpoint"));
    }

    @Test
    public void privacyPolicyAndAcknowledgementsOpenTheirPages() {
        // Launched directly, without going through the drawer.
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        clickPreference(settings, "Privacy Policy");
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/legal/privacy.html", browser.getDataString());

        clickPreference(settings, "Acknowledgements");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AcknowledgementActivity.class.getName(), intent.getComponent().getClassName());
        String shown = text(launch(AcknowledgementActivity.class, intent).getWindow().getDecorView());
        assertTrue(shown, shown.contains("Apache Cordova, Dagger, OkHttp"));
    }

    @Test
    public void usageTrackingTurnedOffStaysOffWhenTheAppComesBack() {
        // The collection starts first, so settings opens as it does in the running app.
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        assertTrue(checkBox(settings, "Usage tracking").isChecked());
        clickPreference(settings, "Usage tracking");
        assertFalse(checkBox(settings, "Usage tracking").isChecked());

        // Launching the collection again stands for the app coming back; the new settings screen
        // must read the stored off value.
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertFalse(checkBox(launch(SettingsActivity.class, new Intent()), "Usage tracking").isChecked());
    }

    private static View row(Activity settings, String title) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        View row = withText(list, title);
        // Climbs from the title's view to the list's direct child, the view that
        // getPositionForView accepts.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static CheckBox checkBox(Activity settings, String title) {
        View row = row(settings, title);
        // The row's check box is found by the platform's standard checkbox id.
        return (CheckBox) row.findViewById(android.R.id.checkbox);
    }

    /** Taps the row of a preference, as a user does. */
    public static void clickPreference(Activity settings, String title) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        View row = row(settings, title);
        int position = list.getPositionForView(row);
        // The row's position and item id are passed, as the list does for a real tap, so the
        // preference's own click handling runs.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }
}
