/*
 * Opens an HTML article from its card, finds the DpsSystemWebView whose content entity id matches,
 * and calls that view's Cordova plugins directly with JSON argument strings. exec gives each call
 * an Answers callback that records every PluginResult, so a result sent at once and one sent later
 * from the background are read the same way. json() and error() wait for the first result and
 * require an OK or ERROR status. Error cases are compared as the message strings the plugins
 * return.
 */
package br.com.galvidor.shelf.extra.extensibility;

import android.content.Intent;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: the application, device and context plugins that config.xml declares, called on the web
 * view of an HTML article as Cordova's plugin manager calls them for the article's JavaScript.
 */
public class ApplicationDeviceContextPluginsTest extends AppTestBase {

    @Test
    public void pluginsOfTheWelcomeArticleDescribeTheAppTheDeviceAndTheArticle() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // Arguments are passed as the raw JSON array text a JavaScript call would send.
        JSONObject app = exec(plugins, "CQMApplication", "getApplicationInfo", "[]").json();
        assertEquals("br.com.galvidor.shelf.extra", app.getString("id"));
        assertEquals("1.0.0", app.getString("version"));
        assertEquals("1.0.0", app.getString("runtimeVersion"));

        assertEquals("Phone", exec(plugins, "CQMDevice", "getDeviceInfo", "[]").json().getString("class"));

        JSONObject context = exec(plugins, "CQMContext", "getInfo", "[]").json();
        assertEquals("article", context.getString("type"));
        assertEquals("urn:shelf:article:welcome", context.getJSONObject("entity").getString("id"));
        assertEquals("Welcome to Shelf", context.getJSONObject("entity").getJSONObject("metadata").getString("title"));
        assertEquals("urn:shelf:view:home", context.getJSONObject("collection").getString("id"));
        assertEquals("urn:shelf:article:insider", context.getJSONObject("nextEntity").getString("id"));
        // isNull holds both for a missing key and for a JSON null, so either one passes.
        assertTrue(context.isNull("previousEntity"));
    }

    @Test
    public void contextFindsEntitiesByNameAndRefusesWhatItCannotFind() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // Arguments are name, type and false; the capitalised type "Article" must still find the
        // entity.
        JSONObject report = exec(plugins, "CQMContext", "getEntity", "[\"report\", \"Article\", false]").json();
        assertEquals("urn:shelf:article:report", report.getString("id"));
        assertEquals("protected", report.getJSONObject("metadata").getString("accessState"));

        // An unknown name, a "layout" type and an empty name must each give their own error code
        // string.
        assertEquals("61", exec(plugins, "CQMContext", "getEntity", "[\"nowhere\", \"article\", false]").error());
        assertEquals("71", exec(plugins, "CQMContext", "getEntity", "[\"grid\", \"layout\", false]").error());
        assertEquals("10", exec(plugins, "CQMContext", "getEntity", "[\"\", \"article\", false]").error());
    }

    @Test
    public void entitlementInfoRefusesACollectionItCannotFind() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        // The argument is an array of [type, name] pairs wrapped in the call's argument array.
        assertEquals("61", exec(plugins, "CQMContext", "getEntitlementInfo", "[[[\"collection\", \"nowhere\"]]]").error());
    }

    @Test
    public void aSharingImageOfAnArticleIsRefusedOnce() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        Answers answers = exec(plugins, "CQMContext", "getSocialSharingImage", "[100, 100, \"urn:shelf:article:welcome\"]");
        assertEquals("11", answers.error());
        // After settling, there must still be only the error: the call must not send a second,
        // later result.
        settle();
        assertEquals(1, answers.results.size());
    }

    @Test
    public void unknownActionsAreLeftToCordovaAsInvalid() throws Exception {
        PluginManager plugins = openArticle("Welcome to Shelf", "urn:shelf:article:welcome");

        for (String service : new String[] { "CQMApplication", "CQMDevice", "CQMContext" }) {
            Answers answers = exec(plugins, service, "getBatteryInfo", "[]");
            // An unknown action returns false from execute and sends nothing, leaving the plugin
            // manager to report it as invalid.
            assertFalse(service, answers.handled);
            assertTrue(service, answers.results.isEmpty());
        }
    }

    /** Opens the article from its card and returns the plugin manager of the web view showing it. */
    public static PluginManager openArticle(String title, String entityId) {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, title) != null));
        // cardOf is called again because the waited-for lambda does not keep the card it found.
        cardOf(root, title).performClick();
        // A one-element array lets the lambda hand back the view it finds; if several views match,
        // the last one found is kept.
        DpsSystemWebView[] webView = new DpsSystemWebView[1];
        assertTrue(waitFor(() -> {
            for (DpsSystemWebView view : views(root, DpsSystemWebView.class)) {
                if (entityId.equals(view.getDpsWebViewContext().getContentElement().getEntityId())) {
                    webView[0] = view;
                }
            }
            return webView[0] != null;
        }));
        return webView[0].getCordovaWebView().getPluginManager();
    }

    /** Calls a plugin as PluginManager.exec does for a JavaScript call, keeping what it answers. */
    public static Answers exec(PluginManager plugins, String service, String action, String rawArgs) throws JSONException {
        CordovaPlugin plugin = plugins.getPlugin(service);
        Answers answers = new Answers(plugin.webView);
        // Uses the execute overload that takes the raw argument string and records whether the
        // plugin claimed the action.
        answers.handled = plugin.execute(action, rawArgs, answers);
        return answers;
    }

    /** The callback of one call: the results the plugin sent, now or later from the background. */
    public static class Answers extends CallbackContext {
        /**
         * A thread-safe list, because plugins may send results from background threads while the
         * test thread polls.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean handled;

        Answers(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult await(int index) {
            // Waits until at least index + 1 results have arrived; the assertion fails if they
            // never do.
            assertTrue(waitFor(() -> results.size() > index));
            return results.get(index);
        }

        public JSONObject json() throws JSONException {
            PluginResult result = await(0);
            // getStatus returns an int, so it is compared with the enum's ordinal; the message is
            // shown if the assertion fails.
            assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
            // An OK result's message must be a JSON object, since it is parsed as one.
            return new JSONObject(result.getMessage());
        }

        public String error() {
            PluginResult result = await(0);
            assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
            return result.getMessage();
        }
    }
}
