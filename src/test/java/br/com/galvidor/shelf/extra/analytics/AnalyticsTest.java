package br.com.galvidor.shelf.extra.analytics;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.configuration.SettingsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: what the app reports to the analytics library, and the user's consent to it. */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void startReportsTheAppStartupAndTheBrowsePageView() {
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        // waitFor keeps polling, so reports logged after launch returns still count; the failure
        // message lists every call reported so far.
        assertTrue(reported().toString(), waitFor(() -> reported().stream()
                .anyMatch(call -> call.startsWith("trackAction AppStartup") && call.contains("dps.app.pubId=shelf"))));
        assertTrue(reported().toString(), waitFor(() -> reported().stream()
                .anyMatch(call -> call.startsWith("trackState") && call.contains("dps.state=CollectionView"))));
    }

    @Test
    public void consentIsAskedOnceAndARefusalStopsTheReports() throws Exception {
        // This must run before launch, so the activity already sees the opt-in setting when it
        // starts.
        publisherSettings().put("Analytics/ShowOptInDialog", "true");
        CollectionActivity first = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(first.getString(R.string.alert_enable_tracking), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();

        int before = reported().size();
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        // The same dialog instance as before means the second launch created no new consent
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(dialog.isShowing());
        // Only the size is compared; if it grows, the message shows the calls added since the
        // refusal.
        assertEquals(reported().subList(before, reported().size()).toString(), before, reported().size());
    }

    /** The calls that reached the analytics library, as its stand-in logs them. */
    private static List<String> reported() {
        // Only messages starting with "track" are kept, so other output logged under this tag is
        // ignored.
        return ShadowLog.getLogsForTag("MobileAnalytics").stream().map(item -> item.msg)
                .filter(call -> call.startsWith("track")).collect(Collectors.toList());
    }

    /** The publisher's settings of res/raw/application_settings.xml, as the app has read them. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> publisherSettings() throws Exception {
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        // The live map is returned, not a copy, so putting an entry changes what the running app
        // reads.
        return (Map<String, Object>) field.get(settings);
    }
}
