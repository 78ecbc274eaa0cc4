/*
 * Downloads the MDM server's certificate over plain HTTP, saves it as server.crt and passes the
 * file, or null on failure, to the callback. The server address, HTTP port and server type come
 * from stored settings, such as those DownloadEULATask.storeServerConfiguration writes. The server
 * type selects the Avalanche or Atlas certificate path. onPreExecute and onPostExecute bracket the
 * download with the two callback methods.
 */
package com.renvoro.enterprise.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.api.DeviceAPI;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.network.IAtlasConstants;
import com.renvoro.enterprise.network.IAvalancheConstants;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class DownloadServerCertificateTask extends AsyncTask<String, String, File> {
    private static final Logger mLogger = Logger.getLogger(DownloadServerCertificateTask.class);

    private AbstractFragment.OnFragmentInteractionListener mActivity;
    private Callback mCallback;
    private static final String SERVER_CERTIFICATE_FILE = "server.crt";

    public DownloadServerCertificateTask(AbstractFragment.OnFragmentInteractionListener activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(String... args) {
        final String mdmServerType = DeviceAPI.getMDMServerType();
        // A null or empty server type counts as Avalanche.
        final boolean isAvalanche = Utilities.isNullOrEmpty(mdmServerType) || mdmServerType.equals(Configuration.VALUE_AVALANCHE);
        // Lowercased so the scheme checks below match in any case; the address setting has to
        // exist, since toLowerCase is called on it directly.
        final String mdmServer = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_MDM_SERVER_ADDRESS).toLowerCase();
        final String mdmServerAddress;

        // The certificate is always fetched over plain HTTP
        if (mdmServer.startsWith("https://"))
            mdmServerAddress = mdmServer.replace("https://", "http://");
        else if (mdmServer.startsWith("http://"))
            mdmServerAddress = mdmServer;
        else
            mdmServerAddress = "http://" + mdmServer;

        final int mdmServerPort = (APIFactory.getPropertyStore().getConfigurationValueInt(Configuration.NAME_MDM_SERVER_PORT_HTTP));
        final String serverCertificatePath = (isAvalanche ? IAvalancheConstants.SERVER_CERTIFICATE_PATH : IAtlasConstants.SERVER_CERTIFICATE_PATH);
        final String fileName = SERVER_CERTIFICATE_FILE;
        // Only the host of the stored address is used: it may also hold a port or a path.
        final String urlString = String.format(Locale.US, "http://%s:%d%s", Uri.parse(mdmServerAddress).getHost(), mdmServerPort, serverCertificatePath);

        try {
            final URL url = new URL(urlString);
            final URLConnection urlConnection = url.openConnection();

            urlConnection.setUseCaches(false);
            // Ten-second connect and read timeouts bound the wait; a timeout throws, is logged
            // below, and gives a null result.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            urlConnection.connect();

            // The response stream is passed to Utilities.storeFile under the name server.crt, and
            // the File it returns becomes the task result.
            return Utilities.storeFile(fileName, urlConnection.getInputStream());
        } catch (Exception e) {
            // Any failure, from building the URL to storing the file, is logged here and ends in a
            // null result.
            mLogger.error(e.getLocalizedMessage(), e);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mCallback != null) {
            mCallback.onDownloadStarted();
        }
    }

    @Override
    protected void onProgressUpdate(String... args) {
    }

    @Override
    protected void onPostExecute(File file) {
        mLogger.info(String.format("Downloaded server certificate file %s", file != null ? "successfully" : "failed!"));

        if (mCallback != null) {
            mCallback.onCertificateDownloaded(file);
        }
    }

    @Override
    protected void onCancelled() {
    }

    public interface Callback {
        void onDownloadStarted();
        void onCertificateDownloaded(File file);
    }
}
