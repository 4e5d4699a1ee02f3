/*
 * Tests the CQMUser plugin on the welcome article's web view through the Cordova PluginManager,
 * using exec and Answers from another test. Tokens come from the stub entitlement service through
 * serverToken, as a web sign-in page would get them. A watch opened by watchUserInfo is read by
 * answer index: answer 0 holds no result, later ones follow sign-in and sign-out in order. Other
 * tests cover tokens the service refuses, empty tokens, a cap on tokens sent, and the sign-in
 * dialog shown only while signed out.
 */
package br.com.galvidor.shelf.extra.extensibility.user;

import android.app.DialogFragment;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.extensibility.ApplicationDeviceContextPluginsTest.Answers;

import static br.com.galvidor.shelf.extra.extensibility.ApplicationDeviceContextPluginsTest.exec;
import static br.com.galvidor.shelf.extra.extensibility.ApplicationDeviceContextPluginsTest.openArticle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 14: the user plugin on an HTML article's web view: user info and its watch, a token set from
 * JavaScript, refresh, sign out and the sign-in dialog.
 */
public class UserPluginTest extends AppTestBase {

    @Test
    public void aTokenSetFromJavaScriptSignsInAndSignOutSignsOut() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");
        assertFalse(exec(plugins, "CQMUser", "getUserInfo", "[]").json().getBoolean("isAuthenticated"));
        Answers watch = exec(plugins, "CQMUser", "watchUserInfo", "[]");
        // The watch's first answer has no result; the answers that follow carry the updates.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), watch.await(0).getStatus());

        String token = serverToken("reader@shelf.test", "reader-pass");
        // Waiting for this call's answer makes sure the sign-in is done before the state is read.
        exec(plugins, "CQMUser", "setAuthToken", "[\"" + token + "\"]").await(0);
        JSONObject info = exec(plugins, "CQMUser", "getUserInfo", "[]").json();
        assertTrue(info.getBoolean("isAuthenticated"));
        assertEquals(token, info.getString("authToken"));
        // The watch reports isAuthenticated as the string "true", while getUserInfo gives a JSON
        // boolean, hence getString here and getBoolean above.
        JSONObject watched = new JSONObject(watch.await(1).getMessage());
        assertEquals("true", watched.getString("isAuthenticated"));
        assertEquals(token, watched.getString("authToken"));

        assertEquals(PluginResult.Status.OK.ordinal(), exec(plugins, "CQMUser", "refreshSignIn", "[]").await(0).getStatus());
        // The refresh sends the current token as the authToken query parameter.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/refreshToken?") && r.contains("authToken=" + token)));

        assertEquals(PluginResult.Status.OK.ordinal(), exec(plugins, "CQMUser", "signOut", "[]").await(0).getStatus());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/signOut?")));
        assertFalse(exec(plugins, "CQMUser", "getUserInfo", "[]").json().getBoolean("isAuthenticated"));
        // The third answer of the same watch reports the sign-out.
        assertEquals("false", new JSONObject(watch.await(2).getMessage()).getString("isAuthenticated"));
    }

    @Test
    public void tokensTheServerRefusesAndEmptyTokensDoNotSignIn() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // Neither a token the stub service refuses nor an empty one signs in, each failing with
        // its own code, and signOut fails while nobody is signed in.
        assertEquals("43", exec(plugins, "CQMUser", "setAuthToken", "[\"forged-token\"]").error());
        assertEquals("10", exec(plugins, "CQMUser", "setAuthToken", "[\"\"]").error());
        assertFalse(exec(plugins, "CQMUser", "getUserInfo", "[]").json().getBoolean("isAuthenticated"));
        assertEquals("12", exec(plugins, "CQMUser", "signOut", "[]").error());
    }

    @Test
    public void moreThanTenTokensAMinuteAreNotSentToTheServer() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // Ten forged tokens each reach the server and are refused there.
        for (int i = 0; i < 10; i++) {
            assertEquals("43", exec(plugins, "CQMUser", "setAuthToken", "[\"forged-" + i + "\"]").error());
        }
        // The eleventh in the same run fails with another code, and the next check shows its token
        // never reached the server.
        assertEquals("42", exec(plugins, "CQMUser", "setAuthToken", "[\"forged-10\"]").error());
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("authToken=forged-10")));
    }

    @Test
    public void launchSignInUxShowsTheSignInDialogOnlyWhenSignedOut() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // While signed out the call answers OK and shows the dialog fragment tagged "AuthDialog"
        // in the current activity.
        assertEquals(PluginResult.Status.OK.ordinal(), exec(plugins, "CQMUser", "launchSignInUX", "[]").await(0).getStatus());
        DialogFragment dialog = (DialogFragment) MainApplication.getCurrentActivity().getFragmentManager().findFragmentByTag("AuthDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        // Dismissed before signing in, so it does not stay open for the rest of the test.
        dialog.dismiss();

        exec(plugins, "CQMUser", "setAuthToken", "[\"" + serverToken("guest@shelf.test", "guest-pass") + "\"]").await(0);
        // Once signed in as the guest, the same call fails instead of showing the dialog.
        assertEquals("12", exec(plugins, "CQMUser", "launchSignInUX", "[]").error());
    }

    /** The token the entitlement service gives for these credentials, as a web sign-in page gets it. */
    static String serverToken(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + "/entitlement/SignInWithCredentials?appId=shelf").openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<credentials><emailAddress>" + email + "</emailAddress><password>" + password + "</password></credentials>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes Scanner return the whole response as one token, which is
            // then searched for the authToken element.
            Matcher token = Pattern.compile("<authToken>(.*)</authToken>").matcher(scanner.useDelimiter("\\A").next());
            // Fails the test here if the response holds no token.
            assertTrue(token.find());
            return token.group(1);
        }
    }
}
