/*
 * Finds the MDM server from the stored enrollment server address, fetches the EULA for the stored
 * enrollment ID, and records which server type and ports were used. The background step first asks
 * an Avalanche transport at the parsed host and port. If that server is unavailable or not found,
 * it retries with an Atlas transport at the full address and the Atlas default ports. The chosen
 * transport is installed globally through APIFactory.setTransportAPI. The host, port and type
 * fields set in the background are persisted by onPostExecute, so those fields carry state between
 * the two steps.
 */
package com.renvoro.enterprise.tasks;

import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.AtlasTransportAPI;
import com.renvoro.enterprise.api.AvalancheTransportAPI;
import com.renvoro.enterprise.api.ITransportAPI;
import com.renvoro.enterprise.beans.AbstractNetworkResponse;
import com.renvoro.enterprise.beans.DownloadEULAResponse;
import com.renvoro.enterprise.beans.InstallCertResponse;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.network.IAtlasConstants;
import com.renvoro.enterprise.network.IAvalancheConstants;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class DownloadEULATask extends AsyncTask<String, String, AbstractNetworkResponse> {
    private static final Logger mLogger = Logger.getLogger(DownloadEULATask.class);

    public interface Callback {
        void onEULAStart();
        void onEULADownloaded(AbstractNetworkResponse response);
    }

    private Callback mCallback;
    private AbstractFragment mFragment;
    private String mHostAddress;
    private int mHostHttpsPort;
    private int mHostHttpPort;
    private String mMdmType;

    public DownloadEULATask(AbstractFragment fragment, Callback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    @Override
    protected AbstractNetworkResponse doInBackground(String... args) {
        String server = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_SERVER);
        String enrollmentId = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_ENROLLMENT_ID);
        AbstractNetworkResponse response;

        if (Utilities.isNullOrEmpty(server) || Utilities.isNullOrEmpty(enrollmentId)) {
            mLogger.error(String.format("Missing enrollment parameters: %s -- %s, unable to continue!", server, enrollmentId));
            return null;
        }

        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "https://" + server;
        }

        // -1 marks a port not yet known; URI.getPort also returns -1 when the address has no port,
        // so both cases fall through to the defaults below.
        mHostHttpsPort = -1;
        mHostHttpPort = -1;
        mMdmType = Configuration.VALUE_AVALANCHE;

        final String scheme;

        try {
            final URI u = new URI(server);

            mHostAddress = u.getHost();

            scheme = u.getScheme();

            if (scheme.equalsIgnoreCase("https"))
                mHostHttpsPort = u.getPort();
            else
                mHostHttpPort = u.getPort();
        } catch (URISyntaxException e) {
            mLogger.error(String.format("Invalid server address: %s, unable to continue!", server));
            return null;
        }

        ITransportAPI api = new AvalancheTransportAPI();

        if (mHostHttpsPort == -1) {
            mHostHttpsPort = IAvalancheConstants.DEFAULT_PORT_HTTPS;
        }

        if (mHostHttpPort == -1) {
            mHostHttpPort = IAvalancheConstants.DEFAULT_PORT_HTTP;
        }

        // The request goes to the port that matches the scheme of the stored address.
        response = api.getEULA(mHostAddress, scheme.equalsIgnoreCase("https") ? mHostHttpsPort : mHostHttpPort, enrollmentId);

        if (response == null) {
            return null;
        }

        // Atlas fallback: mHostAddress becomes the whole normalized URL, scheme and any port
        // included, the Atlas default ports replace the parsed ones, and the request always uses
        // the HTTPS port.
        if (response.getErrorCode().equals(AbstractNetworkResponse.RESULT_SERVER_UNAVAILABLE) || response.getErrorCode().equals(AbstractNetworkResponse.RESULT_ERROR_SERVER_NOT_FOUND)) {
            mHostAddress = server;
            mHostHttpsPort = IAtlasConstants.DEFAULT_PORT_HTTPS;
            mHostHttpPort = IAtlasConstants.DEFAULT_PORT_HTTP;
            mMdmType = Configuration.VALUE_LDMS;

            api = new AtlasTransportAPI();
            response = api.getEULA(mHostAddress, mHostHttpsPort, enrollmentId);

            if (response == null)
                return null;

            // The Atlas transport is installed only for error codes 0 or 2; for any other code the
            // global transport stays as it was, but the response is still returned.
            if (response.getErrorCode().equals(0) || response.getErrorCode().equals(2)) {
                APIFactory.setTransportAPI(api);
            }
        } else {
            // Any Avalanche response other than the two unavailability codes, error responses
            // included, installs the Avalanche transport.
            APIFactory.setTransportAPI(api);
        }

        return response;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Persists the server type, address and both ports left by doInBackground; it runs on the UI
     * thread after the background step has finished writing them.
     */
    private void storeServerConfiguration() {
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_TYPE, mMdmType);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_ADDRESS, mHostAddress);
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTP, String.valueOf(mHostHttpPort));
        APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_MDM_SERVER_PORT_HTTPS, String.valueOf(mHostHttpsPort));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mCallback != null) {
            mCallback.onEULAStart();
        }
    }

    @Override
    protected void onPostExecute(AbstractNetworkResponse networkResponse) {
        // Null means missing settings, a bad address or no reply; nothing is stored, but the
        // callback still receives null.
        if (networkResponse != null) {
            if (networkResponse instanceof DownloadEULAResponse) {
                // Code 0 stores the EULA text and then the server settings, code 2 stores only the
                // settings, and other codes store nothing; a certificate-install response also
                // stores the settings.
                if (networkResponse.getErrorCode().equals(0)) {
                    mLogger.info("Download of EULA was successful");
                    APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_EULA_DATA, ((DownloadEULAResponse) networkResponse).getEULA());
                    storeServerConfiguration();
                } else if (networkResponse.getErrorCode().equals(2)) {
                    storeServerConfiguration();
                } else {
                    mLogger.info(String.format(Locale.US, "Download of EULA was failed -- %d", networkResponse.getErrorCode()));
                }
            } else if (networkResponse instanceof InstallCertResponse) {
                storeServerConfiguration();
            }
        } else {
            mLogger.info("Download of EULA failed -- no response");
        }

        // The callback runs for every outcome, null included, and gets the raw response to decide
        // what follows.
        if (mCallback != null) {
            mCallback.onEULADownloaded(networkResponse);
        }
    }
}
