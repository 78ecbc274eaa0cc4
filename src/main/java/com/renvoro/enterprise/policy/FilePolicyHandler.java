package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.FileUtilities;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.StringUtility;
import com.renvoro.enterprise.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Enforces "AE File" policies. Each assigned policy gets its own enforced policy, and its file is
 * downloaded below the local file root.
 */
public class FilePolicyHandler implements IPolicyHandler 
{
	private static Logger _logger = Logger.getLogger(FilePolicyHandler.class);

	private static final String POLICY_FILE_NAME = "policy.file.name";
	private static final String POLICY_FILE_PATH = "policy.file.path";
	private static final String POLICY_FILE_DOWNLOAD_LINK = "policy.file.download.link";
	private static final String POLICY_FILE_UPDATE_TIME = "policy.file.upload.time";
	private static final String POLICY_FILE_LOCAL_PATH = "policy.file.local.path";
	private static final String  POLICY_FILE_SIZE = "policy.file.size";

	// Besides the properties copied from the assigned policy, each enforced file policy also carries
	// policy.file.local.path, the file's path relative to the local file root.
	public FilePolicyHandler() {
	}

	@Override
	public boolean enforceAssignedPolicies()
	{
		ComponentName deviceAdminComp = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
		DevicePolicyManager dpm = (DevicePolicyManager)RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Only enforce while we're an active device admin.
		if (dpm.isAdminActive(deviceAdminComp)) {
			enforceDefaultPolicies();

			// get a list of assigned policies as well as existing enforced policies.
			ArrayList<AssignedPolicy> policyList = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_FILE);
			ArrayList<EnforcedPolicy> enforcedList = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_FILE);

			// Go through the enforced list and remove things that are no longer assigned.
			for (Iterator<EnforcedPolicy> it = enforcedList.iterator(); it.hasNext();)
			{
				EnforcedPolicy existing = it.next();

				AssignedPolicy ap = getMatchingAssignedPolicy(existing, policyList, POLICY_FILE_DOWNLOAD_LINK);
				if (ap == null)
				{
					_logger.info(String.format(Locale.US, "File policy '%s' no longer assigned, removing...", existing.getName()));

					// Delete the file associated with this policy.
					String localPath = existing.getPropertyValue(POLICY_FILE_LOCAL_PATH, null);
					// A stored path that resolves outside the local root is never deleted, only
					// logged. The policy record is deleted either way.
					if (!isUnderLocalRoot(localPath) || !FileUtilities.deleteLocalFile(localPath))
						_logger.error(String.format(Locale.US, "Unable to delete associated file: %s", localPath));
					APIFactory.getPropertyStore().delete(existing);
					// Removing it from enforcedList as well keeps the loop below from matching a
					// policy that was just deleted.
					it.remove();
				}
			}

			// now iterate over assigned policies and (a) download files as needed and (b) create them if they don't exist.
			for (AssignedPolicy ap : policyList)
			{
				_logger.info(String.format(Locale.US, "Enforcing assigned FilePayload: %s (%s)", ap.getName(), ap.getGuid()));
				EnforcedPolicy enforcedPolicy = getMatchingEnforcedPolicy(ap, enforcedList, POLICY_FILE_DOWNLOAD_LINK);
				if (enforcedPolicy == null)
					enforcedPolicy = new EnforcedPolicy();
				enforcedPolicy.setDescription(ap.getDescription());
				enforcedPolicy.setGuid(ap.getGuid());
				enforcedPolicy.setRevision(ap.getRevision());
				enforcedPolicy.setName(ap.getName());
				enforcedPolicy.setTimestamp(new Timestamp(System.currentTimeMillis()));
				// This must run before POLICY_FILE_UPDATE_TIME is copied at the next steps. It
				// compares the assigned upload time with the previously enforced one, and after
				// the copy the two would always match. It also sets the local path property.
				boolean downloadNeeded = checkDownloadNeeded(ap, enforcedPolicy);

				// Copy the managed properties from the assigned policy.
				setEnforcedPolicyProperty(ap, enforcedPolicy, POLICY_FILE_NAME);
				setEnforcedPolicyProperty(ap, enforcedPolicy, POLICY_FILE_DOWNLOAD_LINK);
				setEnforcedPolicyProperty(ap, enforcedPolicy, POLICY_FILE_PATH);
				setEnforcedPolicyProperty(ap, enforcedPolicy, POLICY_FILE_UPDATE_TIME);
				setEnforcedPolicyProperty(ap, enforcedPolicy, POLICY_FILE_SIZE);
				setEnforcedPolicyProperty(ap, enforcedPolicy, IPolicy.WEBFS_TOKEN);

				// Set any additional unmanaged properties and then save before we actually download.
				for (AssignedPolicyProperty property : ap.getProperties()) {
					if (!enforcedPolicy.getProperties().containsKey(property.mName)) {
						EnforcedPolicyProperty epp = new EnforcedPolicyProperty(null, ap.getId(), property.mName, property.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED);
						enforcedPolicy.getProperties().put(property.mName, epp);
					}
				}
				// Saving before the download persists STATUS_PENDING_DOWNLOAD, so a failed or
				// unfinished download stays recorded as pending.
				APIFactory.getPropertyStore().saveEnforcedPolicy(enforcedPolicy);

				// and finally download if we need to. The local path name was already set above.
				if (downloadNeeded) {
					// a download needs a token, a source and a local path.
					if (Utilities.isNullOrEmpty(enforcedPolicy.getPropertyValue(IPolicy.WEBFS_TOKEN, ""))) {
						_logger.error("Unable to download the file, CFS token is missing.");
						downloadNeeded = false;
					}
					if (Utilities.isNullOrEmpty(enforcedPolicy.getPropertyValue(POLICY_FILE_DOWNLOAD_LINK, ""))) {
						_logger.error("Unable to download the file, source path is missing.");
						downloadNeeded = false;
					}
					if (Utilities.isNullOrEmpty(enforcedPolicy.getPropertyValue(POLICY_FILE_LOCAL_PATH, ""))) {
						_logger.error("Unable to download the file, local path is missing.");
						downloadNeeded = false;
					}
				}

				if (downloadNeeded)
				{
					_logger.info(String.format(Locale.US,"Updated file policy '%s' available for device. Starting download...", ap.getName()));
					// The download runs on its own thread and holds this same EnforcedPolicy
					// instance. This method returns before the download finishes.
					new FileDownloadThread(enforcedPolicy).start();
				}
				else
					_logger.info(String.format(Locale.US, "File policy '%s' file update not needed", ap.getName()));
			}

			return true;
		}

		// Without an active device admin nothing is enforced or removed.
		return false;
	}

	@Override
	public boolean removePolicies()
	{
		// Removes the local files of all enforced file policies, then deletes the policies.
		for (EnforcedPolicy epp : APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_FILE))
		{
			// Local files are deleted before the store entries, because the enforced policies hold
			// the file paths.
			_logger.info(String.format(Locale.US,"File policy '%s' no longer assigned, removing local file...", epp.getName()));

			// Delete the file associated with this policy.
			String localPath = epp.getPropertyValue(POLICY_FILE_LOCAL_PATH, null);
			if (!isUnderLocalRoot(localPath) || !FileUtilities.deleteLocalFile(localPath))
				_logger.error(String.format(Locale.US, "Unable to delete associated file: %s", localPath));
		}

		APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_FILE);
		APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_FILE);
		return true;
	}

	/**
	 * Sets the local file path on the enforced policy and checks whether the file of the given file policy must be downloaded,
	 * which is the case when the file does not exist locally or its upload time differs from the one already enforced.
	 * Note that this method alters the properties only in the given enforced policy; the caller must save enforced policies as needed.
	 * @param ap Assigned policy providing the file name, path and upload time.
	 * @param enforcedPolicy Enforced policy whose local path is set and whose upload time is compared.
	 * @return True if file download is necessary to take place, false if not.
	 */
	private  boolean checkDownloadNeeded(AssignedPolicy ap, EnforcedPolicy enforcedPolicy)
	{
		// to download you must have:
		//   * policy.file.name
		//   * some place to put it
		if (ap == null)
		{
			_logger.debug("checkDownloadNeeded 'false' - missing assigned policy");
			return false;
		}

		String fileName = ap.getPropertyValue(POLICY_FILE_NAME, "");
		if (Utilities.isNullOrEmpty(fileName)) {
			_logger.error(String.format(Locale.US, "checkDownloadNeeded 'false' - missing file name for policy: %s", ap.getName()));
			return false;
		}

		File localRoot = FileUtilities.getLocalFileRoot();
		if (localRoot == null) {
			_logger.error("checkDownloadNeeded 'false' - external files directory not available");
			return false;
		}

		// build the local path on disk from the relative path name on the CFS, which is also inside policy.file.path
		String relativePath = Utilities.stripLeadingAndTrailingSlashes(ap.getPropertyValue(POLICY_FILE_PATH, ""));
		StringBuilder sb = new StringBuilder(relativePath);

		// append the rest of the path
		if (!Utilities.isNullOrEmpty(relativePath))
			sb.append(File.separator);
		sb.append(fileName);

		// This rejects names or paths that climb out of the root, such as "../x". The method
		// returns before the local path property is set.
		if (!isUnderLocalRoot(sb.toString().trim())) {
			_logger.error(String.format(Locale.US, "checkDownloadNeeded 'false' - local path outside the local file root for policy: %s", ap.getName()));
			return false;
		}

		// Update the local path in the enforced policy.
		EnforcedPolicyProperty epp = enforcedPolicy.getProperty(POLICY_FILE_LOCAL_PATH);
		// A new property starts as pending with an empty value. The value is filled in below.
		if (epp == null) {
			// always assumed pending download since it could not be assigned previously
			epp = new EnforcedPolicyProperty(null, ap.getId(), POLICY_FILE_LOCAL_PATH, "", EnforcedPolicy.STATUS_PENDING_DOWNLOAD);
			enforcedPolicy.getProperties().put(POLICY_FILE_LOCAL_PATH, epp);
		}
		epp.mValue = sb.toString().trim();

		// Does the file exist on the local file system?
		File localFile = new File(localRoot, sb.toString().trim());
		if (!localFile.exists())
		{
			_logger.info("checkDownloadNeeded 'true' - no local file");
			epp.mStatus = EnforcedPolicy.STATUS_PENDING_DOWNLOAD;
			return true;
		}

		// Is the file's modification date consistent?
		if (!Utilities.nullSafeEquals(ap.getPropertyValue(POLICY_FILE_UPDATE_TIME, ""), enforcedPolicy.getPropertyValue(POLICY_FILE_UPDATE_TIME, "")))
		{
			_logger.info("checkDownloadNeeded 'true' - time mismatch");
			epp.mStatus = EnforcedPolicy.STATUS_PENDING_DOWNLOAD;
			return true;
		}
		// The file exists and the times match. A download that never finished is still pending;
		// otherwise the local path property keeps its current status.
		return EnforcedPolicy.STATUS_PENDING_DOWNLOAD.equals(epp.mStatus);
	}

	@Override
	public boolean enforceDefaultPolicies()
	{
		return true;
	}

	/**
	 * Checks that a path relative to the local file root resolves to a location below that root.
	 * A missing path or root is left to FileUtilities to handle.
	 */
	private static boolean isUnderLocalRoot(String relativePath)
	{
		File localRoot = FileUtilities.getLocalFileRoot();
		// A null path or root returns true, which leaves the handling of that case to
		// FileUtilities.
		if (relativePath == null || localRoot == null)
			return true;
		try {
			String root = localRoot.getCanonicalPath();
			String target = new File(localRoot, relativePath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/root2" from passing as being under
			// "/root". The root itself does not count as under the root. Canonical paths resolve
			// ".." and symbolic links before the comparison.
			return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException e) {
			_logger.error(e.getLocalizedMessage(), e);
			// Any path that cannot be resolved is treated as outside the root.
			return false;
		}
	}

	/**
	 * Downloads the policy's file and marks the local path property STATUS_SUCCESS once the
	 * download succeeds.
	 */
	private static class FileDownloadThread extends Thread
	{
		private EnforcedPolicy mEnforcedPolicy;

		FileDownloadThread(EnforcedPolicy enforcedPolicy) {
			super();
			mEnforcedPolicy = enforcedPolicy;
		}

		@Override
		public void run()
		{
			try
			{
				File file = null;

				EnforcedPolicyProperty epp = mEnforcedPolicy.getProperty(POLICY_FILE_LOCAL_PATH);
				String source = StringUtility.encodeUrl(mEnforcedPolicy.getPropertyValue(POLICY_FILE_DOWNLOAD_LINK, ""));
				// local path relative to the local file root
				String destination = epp.mValue;

				String token = mEnforcedPolicy.getPropertyValue(IPolicy.WEBFS_TOKEN, "");
				//try each file up to 3 times, with 3 seconds between each try.
				int tryCount = 1;
				while((file == null) && (tryCount <= 3)){
					tryCount++;
					file = FileUtilities.downloadCFSFile(source, destination, token);
					if (file == null)
					{
						try
						{
							// An interrupt is only printed, and the retry loop goes on.
							Thread.sleep(3000L);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				// On failure the property stays pending download.
				if(file != null){
					_logger.debug(String.format("File %s has successfully downloaded to device and resides at location: %s.", source, file.getPath()));
					epp.mStatus = EnforcedPolicy.STATUS_SUCCESS;
					APIFactory.getPropertyStore().saveEnforcedPolicy(mEnforcedPolicy);
				}
			}
			catch (Exception e)
			{
				// Any exception ends the thread after logging, and the property stays pending.
				_logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
}
