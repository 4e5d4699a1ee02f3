/*
 * Walks the preflight sign-in flow. The login screen's button signs in and hands over to the
 * projects drawer. The drawer's name entry opens a profile screen, which signs out after a
 * confirmation dialog. Screens start each other by intents that Robolectric records but doesn't
 * run, so each test builds the next screen from the recorded intent. open builds each screen to
 * the resumed state, records its controller in _opened and settles. The after-method ends the
 * session and destroys every recorded screen.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: preflight sign-in to the projects screen, and sign-out from the profile. */
@Config(application = AppTestBase.PreflightApplication.class)
public class PreflightSignInTest extends AppTestBase {

    /**
     * Controllers of every screen built in a test, each destroyed by the after-method.
     */
    private final List<ActivityController<?>> _opened = new ArrayList<>();

    /** The sign-in session is process-wide: end it, and close the screens that listen to it. */
    @After
    public void signOutAndClose() {
        if (AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
            AdobeUXAuthManager.getSharedAuthManager().logout();
        }
        for (ActivityController<?> controller : _opened) {
            controller.destroy();
        }
    }

    @Test
    public void signInOpensMyProjectsWithTheAccount() {
        PreflightLoginActivity login = open(PreflightLoginActivity.class, new Intent());
        assertTrue(text(login.getWindow().getDecorView()).contains("Sign In"));
        login.findViewById(R.id.button_sign_in).performClick();
        settle();
        // The started drawer is only recorded, so the test opens it from this intent next.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PreflightDrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        PreflightDrawerActivity drawer = open(PreflightDrawerActivity.class, next);
        // The name comes from the auth manager's profile rather than a fixed string, so the test
        // follows whatever account the sign-in yields.
        String name = AdobeUXAuthManager.getSharedAuthManager().getUserProfile().getDisplayName();
        assertNotNull(withText(drawer.getWindow().getDecorView(), name));
        assertTrue(text(drawer.getWindow().getDecorView()).contains("My Projects"));
    }

    @Test
    public void signOutFromTheProfileLeadsBackToSignIn() {
        PreflightLoginActivity login = open(PreflightLoginActivity.class, new Intent());
        login.findViewById(R.id.button_sign_in).performClick();
        PreflightDrawerActivity drawer = open(PreflightDrawerActivity.class, shadowOf(login).getNextStartedActivity());
        String name = AdobeUXAuthManager.getSharedAuthManager().getUserProfile().getDisplayName();
        // The drawer shows the user's name; a tap on its nearest clickable parent opens the
        // profile.
        clickable(withText(drawer.getWindow().getDecorView(), name)).performClick();
        Intent next = shadowOf(drawer).getNextStartedActivity();
        assertEquals(PreflightProfileActivity.class.getName(), next.getComponent().getClassName());

        PreflightProfileActivity profile = open(PreflightProfileActivity.class, next);
        assertTrue(text(profile.getWindow().getDecorView()).contains(name));
        profile.findViewById(R.id.sign_out).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to sign out?", shadowOf(dialog).getMessage().toString());
        // After the confirmation and a settle, the profile must be finishing and the shared
        // session no longer authenticated.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(profile.isFinishing());
        assertFalse(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());

        // Back on the projects screen, which now sends the user to sign in
        ActivityController<PreflightDrawerActivity> controller = Robolectric.buildActivity(PreflightDrawerActivity.class, new Intent()).setup();
        _opened.add(controller);
        assertEquals(PreflightLoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        _opened.add(controller);
        // settle runs the work the new screen queued, so callers see it loaded.
        settle();
        return controller.get();
    }

    /** The view a tap on this view lands on: it or the nearest parent that answers taps. */
    static View clickable(View view) {
        // Checks the view itself first, then each parent in turn, until one has a click listener;
        // each parent is cast to View.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
