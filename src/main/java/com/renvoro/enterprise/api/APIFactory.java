package com.renvoro.enterprise.api;

import android.content.Context;

import com.renvoro.enterprise.ans.ANSSocketSerialExecutor;
import com.renvoro.enterprise.ans.IANSSocketSerialExecutor;
import com.renvoro.enterprise.data.PropertyStore;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.utils.Utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides lazily created shared instances of the API components.
 */
public class APIFactory {
    private static DeviceAPI mDeviceAPI;
    private static PolicyAPI mPolicyAPI;

    private static PropertyStore mPropertyStore;

    private static ITransportAPI mTransportAPI;

    private static IANSSocketSerialExecutor mAnsSocketSerialExecutor;

    /**
     * Gets the DeviceAPI component.
     *
     * @return DeviceAPI implementation.
     */
    public static DeviceAPI getDeviceAPI() {

        if (mDeviceAPI == null) {
            mDeviceAPI = new DeviceAPI();
        }

        return mDeviceAPI;
    }

    /**
     * Gets the PolicyAPI component
     *
     * @return PolicyAPI object
     */

    public static PolicyAPI getPolicyAPI() {
        if (mPolicyAPI == null) {
            mPolicyAPI = new PolicyAPI();
        }

        return mPolicyAPI;
    }

    /**
     * Gets the PropertyStore component
     *
     * @return PropertyStore
     */

    public static PropertyStore getPropertyStore() {
        // Returns null until one of the initStore overloads has run.
        return mPropertyStore;
    }

    /**
     * Get an instance of the transport API. The real implementation will depend on if the MDM server
     * is Avalanche or Atlas.
     *
     * @return ITransportAPI
     */
    public static ITransportAPI getTransportAPI() {
        // The type is read only on the first call. Later changes to the server type have no effect
        // until setTransportAPI replaces the instance.
        if (mTransportAPI == null) {
            String MDMServerType = DeviceAPI.getMDMServerType();
            // Null, empty or exactly "AVALANCHE" gives the Avalanche transport. Any other value,
            // including other casing, gives Atlas.
            if (Utilities.isNullOrEmpty(MDMServerType)
                    || MDMServerType.equals(Configuration.VALUE_AVALANCHE))
                mTransportAPI = new AvalancheTransportAPI();
            else
                mTransportAPI = new AtlasTransportAPI();
        }
        return mTransportAPI;
    }

    /**
     * Gets the data store for all Avalanche-specific properties
     *
     * @param context The usual context.
     * @return An instance of the PropertyStore class
     */

    public static PropertyStore initStore(Context context) {
        if (mPropertyStore == null) {
            mPropertyStore = new PropertyStore(context);
        }

        return mPropertyStore;
    }

    /**
     * With overWrite, a new store replaces any existing one. Callers holding the old store keep
     * using it.
     */
    public static PropertyStore initStore(Context context, boolean overWrite) {
        if (overWrite) {
            mPropertyStore = new PropertyStore(context);
        } else {
            mPropertyStore = initStore(context);
        }

        return mPropertyStore;
    }

    /**
     * Sets the ITransportAPI implementation.
     */
    public static void setTransportAPI(ITransportAPI transportAPI) {
        // Passing null makes the next getTransportAPI rebuild from the server type.
        mTransportAPI = transportAPI;
    }

    /**
     * Gets the IANSSocketSerialExecutor component
     *
     * @return IANSSocketSerialExecutor
     */
    public static IANSSocketSerialExecutor getANSSocketSerialExecutor() {
        // Uses its own single-thread executor, separate from getSingleThreadExecutor.
        if (mAnsSocketSerialExecutor == null) {
            mAnsSocketSerialExecutor = new ANSSocketSerialExecutor(
                    Executors.newSingleThreadExecutor());
        }
        return mAnsSocketSerialExecutor;
    }

    /**
     * Gets a single thread executor
     *
     * @return ExecutorService object
     */

    public static ExecutorService getSingleThreadExecutor() {
        return SingletonHandler.mExecutorService;
    }

    /**
     * Holder class: the executor is created on the first getSingleThreadExecutor call, and JVM
     * class initialisation makes that happen once.
     */
    private static class SingletonHandler {
        private static final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    }
}
