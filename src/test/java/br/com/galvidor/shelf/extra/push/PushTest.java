/*
 * Covers push messaging against the stub server. Starting the collection screen queues
 * RegistrationIntentService, which each registration test runs itself before checking the form
 * posted to /push/register. A message is fed to DpsGcmListenerService as the push SDK would hand
 * it over, and the posted notification is read back from the NotificationManager shadow.
 * startedService drains the application's recorded service starts until one names the wanted
 * class. Turning push off in settings must leave a later message without a notification.
 */
package br.com.galvidor.shelf.extra.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.library.settings.SettingsActivity;
import br.com.galvidor.shelf.extra.library.settings.SettingsTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: push registration at start, and push messages shown as notifications that open the app. */
public class PushTest extends AppTestBase {

    @Test
    public void startRegistersTheDeviceWithThePublicationsPushService() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> text(activity.getWindow().getDecorView()).contains("Welcome to Shelf")));
        Intent registration = startedService(RegistrationIntentService.class);
        assertNotNull(registration);
        // The recorded service is never run by Robolectric, so it is built and handleIntent is
        // called here on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();

        // posts holds the form body sent to a path; the request list is the failure message when
        // nothing was posted.
        String form = server.posts.get("/push/register");
        assertNotNull(server.requests.toString(), form);
        // The token must be 36 characters of hex digits and dashes, the length of a UUID in its
        // 8-4-4-4-12 form.
        assertTrue(form, form.contains("deviceSegment=phone_android") && form.contains("androidProjectNumber=0")
                && form.matches(".*deviceToken=[0-9a-f-]{36}.*"));
    }

    @Test
    public void registrationWithNoActivityInTheForegroundStillRegistersTheDevice() {
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(waitFor(() -> text(controller.get().getWindow().getDecorView()).contains("Welcome to Shelf")));
        Intent registration = startedService(RegistrationIntentService.class);
        assertNotNull(registration);
        // The activity goes through pause, stop and destroy before the service runs, so no screen
        // is in the foreground.
        controller.pause().stop().destroy();
        // Dropping any form already posted at start means the one checked next comes from this
        // run.
        server.posts.remove("/push/register");
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();

        String form = server.posts.get("/push/register");
        assertNotNull(server.requests.toString(), form);
        // The form must still carry deviceDimension with no activity left to measure from.
        assertTrue(form, form.contains("deviceDimension="));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() {
        receive("A new issue is out");
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("A new issue is out", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        // This extra marks the launch as coming from a push.
        assertEquals(DpsGcmListenerService.PUSH, open.getStringExtra(DpsGcmListenerService.INTENT_SOURCE));
    }

    @Test
    public void noNotificationAfterTurningPushOffInSettings() {
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        // The tap on the Push notifications entry turns push off; the collection screen is
        // launched again before the message arrives.
        SettingsTest.clickPreference(launch(SettingsActivity.class, new Intent()), "Push notifications");
        launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));

        receive("A new issue is out");
        assertEquals(0, notifications().size());
    }

    /** A message from the push service, as the push SDK hands it to the app's listener. */
    private static void receive(String message) {
        // The sender is "0", the same value the registration form sends as androidProjectNumber,
        // and the text goes under "message".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DpsGcmListenerService.class)
                .putExtra("from", "0").putExtra("message", message);
        // Runs onStartCommand once with flags 0 and start id 1.
        Robolectric.buildService(DpsGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent startedService(Class<?> type) {
        // Each getNextStartedService call removes the intent it returns, so intents skipped here
        // are gone for later callers; null ends the loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents without a component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }
}
