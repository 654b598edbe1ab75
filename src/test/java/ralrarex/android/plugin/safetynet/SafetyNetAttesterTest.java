package ralrarex.android.plugin.safetynet;

import static org.junit.Assert.assertEquals;
import static ralrarex.android.plugin.safetynet.AttestExample.attestOffMainThread;
import static ralrarex.android.plugin.safetynet.AttestExample.installGooglePlayServices;

import android.app.Activity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.server.SafetyNetServer;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetAttesterTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own server object.
     */
    private final SafetyNetServer server = new SafetyNetServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.init(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void attestsADeviceWithGooglePlayServices() throws Exception {
        // The stub GoogleApiClient connects only when this package is installed.
        installGooglePlayServices(activity);
        assertEquals(SafetyNetAttester.RESULT_CODE_SUCCESS, attestOffMainThread(activity, 3, 1));
    }

    @Test
    public void returnsTheCodeOfTheServersRefusal() throws Exception {
        installGooglePlayServices(activity);
        // The server refuses a ver below its app.<pkg> setting and a pid with no pid.<id> setting,
        // so version 2 and pid 9 each come back as the matching refusal code.
        assertEquals(SafetyNetAttester.RESULT_CODE_APPLI_VERSION, attestOffMainThread(activity, 2, 1));
        assertEquals(SafetyNetAttester.RESULT_CODE_PID_DEFINITION, attestOffMainThread(activity, 3, 9));
    }

    @Test
    public void skipsAttestationWhenSafetyNetIsOffForTheProduct() throws Exception {
        // Passes without Play services installed, although failsWithoutGooglePlayServices shows
        // that pid 1 then fails, so for pid 2 the attester must finish before it connects to Play
        // services.
        assertEquals(SafetyNetAttester.RESULT_CODE_SUCCESS, attestOffMainThread(activity, 3, 2));
    }

    @Test
    public void failsWithoutGooglePlayServices() throws Exception {
        // With no Play services package, the stub's blockingConnect reports SERVICE_MISSING.
        assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_GOOGLE_PLAY_SERVICES_COMMUNICATION, attestOffMainThread(activity, 3, 1));
    }

    @Test
    public void failsWhenTheServerCannotBeReached() throws Exception {
        server.stop();
        // The result is kept and the server restarted before the assertion, so a failed assertion
        // still leaves a running server for tearDown.
        int resultCode = attestOffMainThread(activity, 3, 1);
        server.start();
        assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_CHECK_ENABLED_COMMUNICATION, resultCode);
    }

    @Test
    public void failsWhenTheJwsCannotBeSent() throws Exception {
        installGooglePlayServices(activity);
        server.stop();
        // A server that answers checkenabled and getnonce, and getgift with 404.
        HttpsServer noGift = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        noGift.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        noGift.createContext("/", exchange -> {
            // Keeps only the last path segment, so the action matches whatever API prefix the
            // attester uses.
            String action = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            byte[] reply = (action.equals("checkenabled") ? "1" : "AAAAAAAAAAAAAAAAAAAAAAAA").getBytes(StandardCharsets.UTF_8);
            // Only getgift fails, so the run gets past checkenabled and getnonce and stops at the
            // JWS upload.
            exchange.sendResponseHeaders(action.equals("getgift") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        noGift.start();
        int resultCode = attestOffMainThread(activity, 3, 1);
        // The server built for this test stops before the shared one restarts, since both use the
        // same address and port.
        noGift.stop(0);
        server.start();
        assertEquals(SafetyNetAttester.RESULT_CODE_ERROR_JWS_VALIDATION_COMMUNICATION, resultCode);
    }
}
