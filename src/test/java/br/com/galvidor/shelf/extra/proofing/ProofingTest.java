/*
 * Tests proofing over the local network. ProofingActivity asks ProofingService to start, the
 * service registers an mDNS entry through NsdManager, and a TCP client on that entry's port sends
 * a command per line and reads a line back. Robolectric records the screen's service intents
 * without running them. deliver therefore builds the service once per test into _service and feeds
 * it each intent in order. advertised reads the registration back from the NsdManager shadow, and
 * ask opens a fresh socket per command. Each test signs in first, since getAccount answers with
 * the session's account ID.
 */
package br.com.galvidor.shelf.extra.proofing;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.Switch;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: proofing over the local network, advertised over mDNS and answered on its socket. */
@Config(application = AppTestBase.PreflightApplication.class)
public class ProofingTest extends AppTestBase {

    /**
     * Built on the first delivered intent and reused, so the enable and disable requests reach the
     * same service and its registration.
     */
    private ServiceController<ProofingService> _service;

    @Before
    public void signIn() {
        AdobeUXAuthManager.getSharedAuthManager().login(null);
    }

    @After
    public void signOut() {
        if (AdobeUXAuthManager.getSharedAuthManager().isAuthenticated()) {
            AdobeUXAuthManager.getSharedAuthManager().logout();
        }
    }

    @Test
    public void proofingAnswersTheAccountAndTheDeviceNameOnTheAdvertisedPort() throws Exception {
        ProofingActivity activity = launch(ProofingActivity.class, new Intent());
        // The screen's start request is its next started service; delivering it makes the service
        // advertise.
        deliver(shadowOf(activity).getNextStartedService());
        NsdServiceInfo advertised = advertised();
        assertNotNull(advertised);
        assertEquals("_http._tcp.", advertised.getServiceType());

        // Each question opens its own connection, so the service must accept more than one client
        // in a row.
        assertEquals(AdobeUXAuthManager.getSharedAuthManager().getUserProfile().getAdobeID(), ask(advertised.getPort(), "getAccount"));
        String deviceName = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName();
        assertEquals(deviceName, ask(advertised.getPort(), "getDeviceName"));
    }

    @Test
    public void proofingAnswersTwoCommandsOnOneConnection() throws Exception {
        ProofingActivity activity = launch(ProofingActivity.class, new Intent());
        deliver(shadowOf(activity).getNextStartedService());
        NsdServiceInfo advertised = advertised();
        assertNotNull(advertised);

        // Both commands share one socket here, so the service must keep reading after its first
        // answer.
        try (Socket socket = new Socket("127.0.0.1", advertised.getPort())) {
            // A 10-second bound on readLine makes a silent service fail the test instead of
            // hanging it.
            socket.setSoTimeout(10000);
            // Autoflush sends each println at once; without it the command could sit in the buffer
            // while readLine waits.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("getAccount");
            assertEquals(AdobeUXAuthManager.getSharedAuthManager().getUserProfile().getAdobeID(), in.readLine());
            out.println("getDeviceName");
            assertEquals(MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getDeviceReadableName(), in.readLine());
        }
    }

    @Test
    public void turningProofingOffStopsTheAdvertisingAndClosesTheScreen() {
        ProofingActivity activity = launch(ProofingActivity.class, new Intent());
        deliver(shadowOf(activity).getNextStartedService());
        assertNotNull(advertised());

        // The first Switch on the screen is the proofing toggle; the tap turns proofing off.
        views(activity.getWindow().getDecorView(), Switch.class).get(0).performClick();
        Intent off = shadowOf(activity).getNextStartedService();
        assertEquals("dps.action.DISABLE_PROOFING", off.getAction());
        deliver(off);
        // Once the service handles the disable request, no listener is registered for the key and
        // advertised returns null.
        assertNull(advertised());
        assertTrue(activity.isFinishing());
    }

    /** The proofing service gets the intent the screen sent it. */
    private void deliver(Intent intent) {
        // The target is checked before running the intent, since the screen's intents are only
        // recorded.
        assertEquals(ProofingService.class.getName(), intent.getComponent().getClassName());
        if (_service == null) {
            _service = Robolectric.buildService(ProofingService.class, intent).create();
        }
        // Each delivery runs onStartCommand with flags 0 and start id 1; settle then lets the
        // service's queued work run.
        _service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    /** What the device advertises over mDNS under the proofing service's name, or null. */
    private static NsdServiceInfo advertised() {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager shadow = shadowOf(nsd);
        // The lookup key carries only the name and type the service registers under.
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("DPS Preflight");
        key.setServiceType("_http._tcp.");
        NsdManager.RegistrationListener listener = shadow.getRegistrationListener(key);
        // Null when nothing is registered under the key, else the info the service registered.
        return listener == null ? null : shadow.getRegisteredServiceInfo(listener);
    }

    /** A proofing client's command on its own connection, and the line it gets back. */
    private static String ask(int port, String command) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // The reply is the first line read; the socket closes after it.
            new PrintWriter(socket.getOutputStream(), true).println(command);
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
