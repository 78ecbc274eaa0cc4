package com.renvoro.enterprise;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import com.renvoro.enterprise.ans.IANSSocketSerialExecutor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

import standin.AndroidCAStore;

/**
 * The host's part of the start (robolectric.properties: application=...). Robolectric does not
 * create the manifest's content providers, so the library initialisers that run from one
 * (WorkManager, ProcessLifecycleOwner) are created here as ActivityThread does on a device,
 * highest initOrder first, before RenvoroAgent.onCreate(). It also gives the device its Android id
 * and registers the stand-in for Android's user CA store.
 */
public class TestRenvoroAgent extends RenvoroAgent {
    /** The process-wide singletons that a new process starts without; each test is a new process. */
    private static final String[][] PROCESS_STATE = {
            {"com.renvoro.enterprise.api.APIFactory", "mAnsSocketSerialExecutor", "mDeviceAPI", "mPolicyAPI", "mPropertyStore", "mTransportAPI"},
            {"com.renvoro.enterprise.api.DeviceAPI", "mDeviceId", "mEnrolled", "mNotificationService"},
            {"com.renvoro.enterprise.data.DatabaseHelper", "mInstance"},
            {"com.renvoro.enterprise.network.AndroidHTTPClient", "mSSLSocketFactory", "mSSLSocketFactoryWithIdentityCertificate"},
            {"com.renvoro.enterprise.tasks.EnrollmentTask", "_runningTask"},
            {"com.renvoro.enterprise.service.SyncIntentService", "_syncInProgress"},
            {"com.renvoro.enterprise.receivers.DeviceOwnerReceiver", "_lastPasswordCheck"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] owner : PROCESS_STATE) {
                Class<?> type = Class.forName(owner[0]);
                for (int i = 1; i < owner.length; i++) {
                    Field field = type.getDeclaredField(owner[i]);
                    field.setAccessible(true);
                    if (owner[i].equals("mAnsSocketSerialExecutor") && field.get(null) != null) {
                        ((IANSSocketSerialExecutor) field.get(null)).stopAndClear(true);
                    }
                    field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : null);
                }
            }
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            ProviderInfo[] sorted = providers.clone();
            Arrays.sort(sorted, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : sorted) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot install manifest providers", e);
        }
        // The device's Android id, and Android's user CA store, which the JVM lacks.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        AndroidCAStore.register();
        super.onCreate();
    }
}
