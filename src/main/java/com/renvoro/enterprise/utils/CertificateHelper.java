/*
 * Static helpers for certificates. They check that a PKCS#12 client identity opens with its
 * password, convert to and from Base64, and store or load the identity certificate and its
 * password in the property store. installServerCertificate prompts the user to install the server
 * CA certificate and shows one dialog at a time, tracked in a static field. Choosing install runs
 * DownloadServerCertificateTask, parses the downloaded file as X.509 and opens the KeyChain
 * install screen, whose result returns to the activity under
 * ACTIVITY_RESULT_INSTALL_SERVER_CERTIFICATE. Rejecting or cancelling shows a failure dialog.
 */
package com.renvoro.enterprise.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.security.KeyChain;
import android.util.Base64;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.activities.AbstractCoreActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.data.model.Configuration;
import com.renvoro.enterprise.fragments.AbstractFragment;
import com.renvoro.enterprise.tasks.DownloadServerCertificateTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

@SuppressWarnings("unused")
public class CertificateHelper
{
	private static Logger mLogger = Logger.getLogger(CertificateHelper.class);
	/**
	 * The last dialog shown. A new one is built only when this is null or no longer showing.
	 */
	private	static AlertDialog	_installServerCertificateInstance = null;

	/**
	 * True means only that the PKCS#12 data loaded with this password; subjects are logged, not
	 * checked. Null or empty data, or a null password, returns false without trying, while an
	 * empty password is attempted.
	 */
	public static final boolean verifyClientIdentityCertificate(byte[] clientIdentityCertificateData, String password)
	{
		boolean verified = false;

		if ((null != clientIdentityCertificateData) &&
			(0 < clientIdentityCertificateData.length) &&
			(null != password))
		{
			try {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				InputStream stm = new ByteArrayInputStream(clientIdentityCertificateData);
				keyStore.load(stm, password.toCharArray());

				Enumeration<String> keyAliases = keyStore.aliases();
				while (keyAliases.hasMoreElements())
				{
					String 	keyAlias = keyAliases.nextElement();
					X509Certificate	cert = (X509Certificate)keyStore.getCertificate(keyAlias);
					Principal	principal = cert.getSubjectX500Principal ();

					// This placeholder is kept when toString throws.
					String subject = "(Not decodeable)";
					try {
						subject = principal.toString();
					}
					catch (Exception e)	{
						// Ignore
					}

					mLogger.debug(String.format("The certificate subject is: %s", (null == principal) ? "<null>" : subject));
				}

				// Reached only if loading and the alias loop raised none of the four caught
				// exceptions.
				verified = true;
			}
			catch (KeyStoreException e) {
				mLogger.error(e.getMessage(), e);
			}
			catch (CertificateException e) {
				mLogger.error(e.getMessage(), e);
			}
			catch (NoSuchAlgorithmException e) {
				mLogger.error(e.getMessage(), e);
			}
			catch (IOException e) {
				mLogger.error(e.getMessage(), e);
			}
		}

		return verified;
	}

	/**
	 * Null or empty input gives an empty array. Malformed Base64 makes Base64.decode throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public static final byte[] base64Decode(String base64Data)
	{
		byte[] data = new byte[0];
		if ((null != base64Data) && !base64Data.isEmpty())
		{
			data = Base64.decode(base64Data, Base64.DEFAULT);
		}
		return data;
	}

	/**
	 * Base64.DEFAULT wraps output at 76 characters and adds a trailing newline. Null or empty
	 * input gives "".
	 */
	public static final String base64EncodeToString(byte[] data)
	{
		String results = "";

		if ((null != data) && (0 < data.length)) {
			results = Base64.encodeToString(data, Base64.DEFAULT);
		}
		return results;
	}

	/**
	 * Never returns null: a missing or empty value comes back as "".
	 */
	public static final String loadClientIdentityCertificate()
	{
		String clientIdentityCert = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_IDENTITY_CERT_DATA);
		if ((null == clientIdentityCert) || clientIdentityCert.isEmpty())
		{
			clientIdentityCert = "";
		}
		return clientIdentityCert;
	}

	/**
	 * Same rule as the certificate: a missing or empty value comes back as "".
	 */
	public static final String loadClientIdentityCertificatePassword()
	{
		String pwd = APIFactory.getPropertyStore().getConfigurationValue(Configuration.NAME_IDENTITY_CERT_PWD);
		if ((null == pwd) || pwd.isEmpty())
		{
			pwd = "";
		}
		return pwd;
	}

	/**
	 * Null is stored as "", so a later load cannot tell "never set" from "cleared". Returns the
	 * property store's success flag.
	 */
	public static final boolean storeClientIdentityCertificate(String b64Cert)
	{
		b64Cert = ((null == b64Cert) ? "" : b64Cert);

		return APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_IDENTITY_CERT_DATA, b64Cert);
	}

	public static final boolean storeClientIdentityCertificatePassword(String pwd)
	{
		pwd = ((null == pwd) ? "" : pwd);
		return APIFactory.getPropertyStore().setConfiguration(Configuration.NAME_IDENTITY_CERT_PWD, pwd);
	}

	/**
	 * May be called off the UI thread, because the dialog is built and shown through
	 * runOnUiThread. The Thread object there serves only as a Runnable; no new thread is started.
	 */
	public static final void installServerCertificate(final Activity activity, final AbstractFragment.OnFragmentInteractionListener mListener, final String actionTaken)
	{
		if ((null == _installServerCertificateInstance) || !_installServerCertificateInstance.isShowing())
		{
			activity.runOnUiThread (new Thread()
									{
										public void run()
										{
											_installServerCertificateInstance =
												new AlertDialog.Builder(activity)
																	.setTitle(RenvoroAgent.getAppContext().getString(R.string.need_to_install_cert))
																	.setMessage(RenvoroAgent.getAppContext().getString(R.string.need_to_install_cert_desc))
																	.setIcon(android.R.drawable.ic_dialog_alert)
																	.setOnCancelListener((dialogInterface) ->
																	{
																		RenvoroAgent.displayFailureDialog(activity, actionTaken,
																				RenvoroAgent.getAppContext().getString(R.string.enrollment_error_server_cert_rejected),
																				RenvoroAgent.getAppContext().getString(R.string.server_cert_rejected_by_user));
																		dialogInterface.dismiss();
																	})
																	.setPositiveButton(android.R.string.no,  (dialog, which) -> {
																		RenvoroAgent.displayFailureDialog(activity, actionTaken,
																				RenvoroAgent.getAppContext().getString(R.string.enrollment_error_server_cert_rejected),
																				RenvoroAgent.getAppContext().getString(R.string.server_cert_rejected_by_user));
																		dialog.dismiss();
																	})
																	.setNegativeButton(RenvoroAgent.getAppContext().getString(R.string.install_cert),
																		new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				(new DownloadServerCertificateTask(mListener,
																				new DownloadServerCertificateTask.Callback()
																				{
																					@Override
																					public void onDownloadStarted()
																					{
																						mLogger.info("Attempting to download the MDM server certificate");
																						mListener.onStatusUpdate(true, RenvoroAgent.getAppContext().getString(R.string.server_cert_downloading), null);
																					}

																					@Override
																					public void onCertificateDownloaded(File downloadedCertFile)
																					{
																						if (null == downloadedCertFile)
																						{
																							mLogger.error("Failed to download the MDM server certificate!");
																							mListener.onStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.error_server_cert_download), null);
																						}
																						else
																						{
																							mListener.onStatusUpdate(false, RenvoroAgent.getAppContext().getString(R.string.server_cert_downloaded), null);
																							final Intent installIntent = KeyChain.createInstallIntent();
																							// Only the file name is used, so the downloaded file
																							// has to sit in the app's private files directory
																							// that openFileInput reads.
																							try (FileInputStream stm =
																									RenvoroAgent.getAppContext().openFileInput(downloadedCertFile.getName()))
																							{
																								CertificateFactory cf = CertificateFactory.getInstance("X.509");
																								X509Certificate caCert = (X509Certificate)cf.generateCertificate(stm);
																								// The certificate goes in as its DER encoding, with
																								// a display name from resources.
																								installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, caCert.getEncoded());
																								installIntent.putExtra(KeyChain.EXTRA_NAME, RenvoroAgent.getAppContext().getString(R.string.server_cert_name));
																								activity.startActivityForResult(installIntent, AbstractCoreActivity.ACTIVITY_RESULT_INSTALL_SERVER_CERTIFICATE);
																							}
																							catch (Exception e)
																							{
																								// Parse and launch errors are only logged, and the
																								// user is left with the "downloaded" status.
																								mLogger.error("Error installing server certificate", e);
																							}
																						}
																					}
																				})).execute();
																				// Dismissed right after the download task starts;
																				// the task's callbacks run independently of the
																				// dialog.
																				dialog.dismiss();
																			}
																		})
																	.create();

											_installServerCertificateInstance.show();
										}
									});
		}
	}
}
