package com.renvoro.enterprise;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.StatusFragment;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.AndroidCAStore;
import standin.DnsResponder;
import standin.ManagementServer;

/** The host's part of a test: the stand-in server, the user's certificate install, the device owner. */
final class Host {
    private static ManagementServer sServer;
    private static int sNextUid = Process.FIRST_APPLICATION_UID + 100;

    private Host() {
    }

    /** The stand-in server of this sandbox, its record and devices cleared, and no certificate installed yet. */
    static ManagementServer server() throws Exception {
        if (sServer == null) {
            sServer = ManagementServer.start();
            DnsResponder.start(sServer.data().getAsJsonObject("dns"));
        }
        sServer.reset();
        AndroidCAStore.clear();
        RecordingJobScheduler.clear();
        return sServer;
    }

    /** What the user does after the agent opens KeyChain's install intent. */
    static void installServerCertificate() throws Exception {
        AndroidCAStore.install(sServer.serverCertificate());
    }

    /**
     * The platform's own trust store, which the calls that use no socket factory of the agent's go
     * through, takes the stand-in's certificate as a real server's publicly issued one.
     */
    static void trustServerAsPlatform() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(sServer.serverCertificate())));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Activates the agent's admin as device owner and grants it the policies of its device-admin xml,
     * as the platform does; an admin activated before an update that added policies lacks the withheld ones.
     */
    static void makeDeviceOwner(int... withheld) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceOwnerReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        DeviceAdminInfo info = new DeviceAdminInfo(app, receiver);
        IntStream.rangeClosed(0, DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES)
                .filter(policy -> info.usesPolicy(policy) && IntStream.of(withheld).noneMatch(w -> w == policy))
                .forEach(policy -> shadowOf(dpm).grantPolicy(admin, policy));
    }

    static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the drawer and taps the item, as the user does. */
    static void drawer(AppCompatActivity activity, int item) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enrolls through the enrollment screen, as the user does, with an id that has no EULA. */
    static void enroll(AppCompatActivity activity, String id) {
        waitFor("enrollment screen", () -> shown(activity) instanceof EnrollmentFragment);
        type(activity, id, "secret", "localhost");
        waitFor("status screen", () -> shown(activity) instanceof StatusFragment);
    }

    /** Types the enrollment form and taps Enroll, as the user does. */
    static void type(AppCompatActivity activity, String id, String password, String server) {
        ((EditText) activity.findViewById(R.id.edit_enrollmentId)).setText(id);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edit_server)).setText(server);
        activity.findViewById(R.id.btn_enroll).performClick();
    }

    /** Installs a launchable app, as the user or the store would. */
    static void installApp(String packageName) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The installer gives each app its own uid from the application range.
        info.applicationInfo.uid = sNextUid++;
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Waits for the agent to start an activity that matches, passing over the others it starts. */
    static Intent started(String what, Predicate<Intent> match) {
        Context app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(what, () -> (found[0] = shadowOf((android.app.Application) app).getNextStartedActivity()) != null && match.test(found[0]));
        return found[0];
    }

    /** Matches an activity by its flattened component name's start, such as "com.example.notes/". */
    static Predicate<Intent> component(String start) {
        return intent -> intent.getComponent() != null && intent.getComponent().flattenToString().startsWith(start);
    }

    static Predicate<Intent> action(String action) {
        return intent -> action.equals(intent.getAction());
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
