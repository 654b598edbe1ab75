package ralrarex.android.plugin.safetynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.plugin.Utility;
import ralrarex.android.plugin.server.SafetyNetServer;

/**
 * The host app's part: it starts the server stand-in, gives the Robolectric device Google Play services
 * and calls {@link SafetyNetAttester#attest} off the main thread, then prints the result code.
 * <pre>mvn -q test -Dtest=AttestExample -Dver=3 -Dpid=1</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AttestExample {
    @Test
    public void attest() throws Exception {
        // The ver and pid system properties, set with -D, default to 3 and 1, the pair the tests
        // expect to succeed.
        int ver = Integer.getInteger("ver", 3);
        int pid = Integer.getInteger("pid", 1);
        SafetyNetServer server = new SafetyNetServer();
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Without this package, blockingConnect reports SERVICE_MISSING and attestation fails.
            installGooglePlayServices(activity);
            Utility.init(activity);
            System.out.println("attest(ver=" + ver + ", pid=" + pid + ") = " + attestOffMainThread(activity, ver, pid));
        }
        finally {
            // Stopped in finally so that port 443 is freed even when attest throws.
            server.stop();
        }
    }

    static void installGooglePlayServices(Activity activity) {
        PackageInfo googlePlayServices = new PackageInfo();
        googlePlayServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(googlePlayServices);
    }

    /** attest blocks, so it runs on a worker thread, as in a host app. */
    static int attestOffMainThread(Activity activity, int ver, int pid) throws Exception {
        // get() waits for the worker and rethrows any exception from attest wrapped in
        // ExecutionException.
        FutureTask<Integer> attest = new FutureTask<>(() -> new SafetyNetAttester().attest(activity, ver, pid));
        new Thread(attest).start();
        return attest.get();
    }
}
