/*
 * Reconciles the stored customization policy with the assigned one. It takes the first assigned
 * and the first enforced entry of the customization type, copies each managed property into the
 * enforced policy with a per-property status, and saves the result. The base64 footer text is
 * decoded and split on CRLF into three line properties. Without an enabled assignment, both the
 * assigned and enforced customization entries are deleted. A detected change sends an in-process
 * broadcast with the customization-changed action.
 */
package com.renvoro.enterprise.policy;

import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.activities.AbstractCoreActivity;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.AssignedPolicyProperty;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicyProperty;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class CustomizationPolicyHandler implements IPolicyHandler {
	public static 	final String		CUSTOMIZATION_TEXT_COLOR = "policy.customization.text.color";
	public static 	final String		CUSTOMIZATION_BRAND_IMAGE = "policy.customization.brand.image.base64";
	public static 	final String		CUSTOMIZATION_BACKGROUND_COLOR = "policy.customization.background.color";
	/**
	 * Holds base64-encoded text; enforceAssignedPolicies decodes it and splits it into the three
	 * numbered footer line keys below.
	 */
	static final String CUSTOMIZATION_FOOTER_TEXT			= "policy.customization.footer.text.base64";
	public static final String CUSTOMIZATION_FOOTER_TEXT_1	= "policy.customization.footer.text.1";
	public static final String CUSTOMIZATION_FOOTER_TEXT_2	= "policy.customization.footer.text.2";
	public static final String CUSTOMIZATION_FOOTER_TEXT_3	= "policy.customization.footer.text.3";
	public static final String CUSTOMIZATION_FOOTER_TEXT_COLOR = "policy.customization.footer.text.color";
	public static final String CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE	= "policy.customization.launcher.icon.scale";
	public static final String CUSTOMIZATION_APP_LAUNCHER_ICON_JUSTIFICATION = "policy.customization.launcher.icon.justify";

	public static final String	_default_text_color_rgb = "#141414";
	public static final String	_default_background_color_rgb = "#CCCCCC";
	public static final String	_default_footer_text_color_rgb = "#000000";

	private static final String _lineDelimiter="\r\n";

	private static Logger mLogger = Logger.getLogger(CustomizationPolicyHandler.class);
	/**
	 * A justification must match one of these exactly, including case and the comma-space.
	 * Anything else, including an empty value, is still stored but with
	 * STATUS_FAILED_INVALID_VALUE.
	 */
	private static final HashSet<String> _validJustificationValues = new HashSet<String>(
			Arrays.asList(new String[] {
					"Top, Left",
					"Top, Center",
					"Top, Right",
					"Middle, Left",
					"Middle, Center",
					"Middle, Right",
					"Bottom, Left",
					"Bottom, Center",
					"Bottom, Right"
			}));


	/**
	 * Check assigned policies and update enforced policies. If anything was updated or removed, a
	 * "customization-changed" broadcast is sent.
	 * @return always true.
	 */
	@Override
	public boolean enforceAssignedPolicies() {
		ArrayList<AssignedPolicy> assignedPolicies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_CUSTOMIZATION);
		ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_CUSTOMIZATION);

		// Only the first entry of each list is used; any further assigned or enforced
		// customization entries are ignored.
		AssignedPolicy assignedPolicy = assignedPolicies != null && !assignedPolicies.isEmpty() ? assignedPolicies.get(0) : null;
		EnforcedPolicy enforcedPolicy = enforcedPolicies != null && !enforcedPolicies.isEmpty() ? enforcedPolicies.get(0) : null;

		boolean updatesFound = false;

		if (assignedPolicy != null && assignedPolicy.isEnabled()) {
			// A newly created enforced policy always counts as an update. The description is
			// copied only here, so later description changes are not carried over.
			if (enforcedPolicy == null) {
				updatesFound = true;
				enforcedPolicy = new EnforcedPolicy();
				enforcedPolicy.setDescription(assignedPolicy.getDescription());
			}

			enforcedPolicy.setGuid(assignedPolicy.getGuid());
			enforcedPolicy.setName(assignedPolicy.getName());
			enforcedPolicy.setRevision(assignedPolicy.getRevision());
			// The timestamp is refreshed on every run but never touches updatesFound, so it cannot
			// trigger a broadcast by itself.
			enforcedPolicy.setTimestamp(new Timestamp(System.currentTimeMillis()));

			// updatesFound accumulates the boolean each addOrUpdate returns; the numbered footer
			// lines below are not included in it.
			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_BRAND_IMAGE, assignedPolicy.getPropertyValue(CUSTOMIZATION_BRAND_IMAGE, ""), EnforcedPolicy.STATUS_SUCCESS);
			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_BACKGROUND_COLOR, assignedPolicy.getPropertyValue(CUSTOMIZATION_BACKGROUND_COLOR, ""), EnforcedPolicy.STATUS_SUCCESS);
			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_TEXT_COLOR, assignedPolicy.getPropertyValue(CUSTOMIZATION_TEXT_COLOR, ""), EnforcedPolicy.STATUS_SUCCESS);

			// footer text is enforced as a string and is also split below into up to three line properties
			String encodedFooterText = assignedPolicy.getPropertyValue(CUSTOMIZATION_FOOTER_TEXT, "");
			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT, encodedFooterText, EnforcedPolicy.STATUS_SUCCESS);

			String scale = assignedPolicy.getPropertyValue(CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, "");
			try {
				// The parse only validates the value; the original string is stored either way. A
				// missing scale parses "" and so is recorded as failed.
				Integer.parseInt(scale);
				updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, scale, EnforcedPolicy.STATUS_SUCCESS);
			}catch (NumberFormatException e){
				mLogger.error(String.format(Locale.US, "Received illegal value for %s of: %s", CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, scale));
				updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_APP_LAUNCHER_ICON_SCALE, scale, EnforcedPolicy.STATUS_FAILED_INVALID_VALUE);
			}

			String justification = assignedPolicy.getPropertyValue(CUSTOMIZATION_APP_LAUNCHER_ICON_JUSTIFICATION, "");
			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_APP_LAUNCHER_ICON_JUSTIFICATION, justification, _validJustificationValues.contains(justification) ? EnforcedPolicy.STATUS_SUCCESS :
					EnforcedPolicy.STATUS_FAILED_INVALID_VALUE);

			// The three line properties are always rewritten so that stale lines from an earlier
			// footer are cleared. A change in them is signalled through the encoded footer key
			// above.
			if (Utilities.isNullOrEmpty(encodedFooterText)) {
				enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_1, "", EnforcedPolicy.STATUS_SUCCESS);
				enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_2, "", EnforcedPolicy.STATUS_SUCCESS);
				enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_3, "", EnforcedPolicy.STATUS_SUCCESS);
			}
			else {
				try {
					// Malformed base64 throws IllegalArgumentException, which the catch below
					// handles by blanking all three lines.
					byte[] decoded = Base64.decode(encodedFooterText.getBytes(), Base64.DEFAULT);
					String plainText = new String(decoded, StandardCharsets.UTF_8);

					// 3 lines or less, split on \r\n and set as value.n
					int one = plainText.indexOf(_lineDelimiter);
					if (one > -1 && plainText.length() > one) {
						enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_1, plainText.substring(0, one), EnforcedPolicy.STATUS_SUCCESS);

						plainText = plainText.substring(one+_lineDelimiter.length());

						int two = plainText.indexOf(_lineDelimiter);
						if (two > -1) {
							enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_2, plainText.substring(0, two), EnforcedPolicy.STATUS_SUCCESS);
							enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_3, plainText.substring(two+_lineDelimiter.length()), EnforcedPolicy.STATUS_SUCCESS);
						}
						else {
							enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_2, plainText.trim(), EnforcedPolicy.STATUS_SUCCESS);
							enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_3, "", EnforcedPolicy.STATUS_SUCCESS);
						}
					}
					else {
						enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_1, one > 0 ? plainText.substring(0, one) : plainText.trim(), EnforcedPolicy.STATUS_SUCCESS);
						enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_2, "", EnforcedPolicy.STATUS_SUCCESS);
						enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_3, "", EnforcedPolicy.STATUS_SUCCESS);
					}
				}
				catch (IllegalArgumentException iae) {
					mLogger.error(iae.getMessage());
					enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_1, "", EnforcedPolicy.STATUS_SUCCESS);
					enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_2, "", EnforcedPolicy.STATUS_SUCCESS);
					enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_3, "", EnforcedPolicy.STATUS_SUCCESS);
				}
			}

			updatesFound |= enforcedPolicy.addOrUpdate(CUSTOMIZATION_FOOTER_TEXT_COLOR, assignedPolicy.getPropertyValue(CUSTOMIZATION_FOOTER_TEXT_COLOR, ""), EnforcedPolicy.STATUS_SUCCESS);

			// Add other unmanaged properties this assigned policy contains to the enforced policy
			for (AssignedPolicyProperty property : assignedPolicy.getProperties()) {
				// Managed keys were already added above, so only names this handler does not know
				// reach this step. They are kept with STATUS_FAILED_UNMANAGED and do not set
				// updatesFound.
				if (!enforcedPolicy.getProperties().containsKey(property.mName)) {
					mLogger.debug(String.format(Locale.US, "Found unmanaged property: %s", property.mName));
					EnforcedPolicyProperty epp = new EnforcedPolicyProperty(null, assignedPolicy.getId(), property.mName, property.mValue, EnforcedPolicy.STATUS_FAILED_UNMANAGED);
					enforcedPolicy.getProperties().put(property.mName, epp);
				}
			}

			// Saving happens once, after every property has been set, so readers never see a
			// partly updated policy from this handler.
			APIFactory.getPropertyStore().saveEnforcedPolicy(enforcedPolicy);
		} else {
			// A broadcast is sent only if an enforced policy existed to remove. A disabled
			// assignment is deleted along with it.
			updatesFound = enforcedPolicy != null;
			removePolicies();
		}

		// LocalBroadcastManager delivers only within this app's process.
		if (updatesFound) {
			Intent intent = new Intent(AbstractCoreActivity.ACTION_CUSTOMIZATION_CHANGED);
			LocalBroadcastManager.getInstance(RenvoroAgent.getAppContext()).sendBroadcast(intent);
		}

		return true;
	}

	@Override
	public boolean removePolicies() {
		// Both stores are cleared for the customization type, and true is returned regardless of
		// the outcome.
		APIFactory.getPropertyStore().deleteAssignedPolicies(IPolicy.TYPE_CUSTOMIZATION);
		APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_CUSTOMIZATION);

		return true;
	}

	@Override
	public boolean enforceDefaultPolicies() {
		// Customization has no default policy, so this step does nothing.
		return true;
	}
}
