/*
 * Applies WiFi policies from the property store to the device's saved networks through
 * WifiManager, and removes them again. enforceAssignedPolicies walks each assigned WiFi policy and
 * finds or creates the matching WifiConfiguration by SSID. It fills in key management, EAP
 * settings, certificates, pre-shared key, hidden flag and proxy, then adds or updates the network
 * when the device admin is active on Android M or later. Per-property statuses go on an
 * EnforcedPolicy that is saved after each policy. Client and CA certificates come from assigned
 * certificate policies whose UUID matches, decoded from Base64 PKCS#12 by getCert, and proxies use
 * the public API from Android O and reflection on framework classes below it.
 */
package com.renvoro.enterprise.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.api.APIFactory;
import com.renvoro.enterprise.beans.AssignedPolicy;
import com.renvoro.enterprise.beans.EnforcedPolicy;
import com.renvoro.enterprise.beans.IPolicy;
import com.renvoro.enterprise.receivers.DeviceOwnerReceiver;
import com.renvoro.enterprise.utils.Logger;
import com.renvoro.enterprise.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WifiPolicyHandler implements IPolicyHandler 
{        
    private static Logger _logger = Logger.getLogger(WifiPolicyHandler.class);
    /**
     * Property keys read from an assigned WiFi policy; the public ones can also be referenced from
     * other classes, and the keys double as the property names that statuses are recorded under.
     */
    public static final String WIFI_EAP_IDENTITY = "policy.wifi.username";
    public static final String WIFI_EAP_PASSWORD = "policy.wifi.password";
    private static final String WIFI_EAP_ANON_IDENT = "policy.wifi.androidEAPAnonIdent";
    private static final String WIFI_DOMAIN = "policy.wifi.domain";    
    /**
     * Values of WIFI_SECURITY_TYPE, compared case-insensitively; any other value, including an
     * empty one, produces an open network with KeyMgmt.NONE.
     */
    private static final String SECURITY_EAP = "802.1x EAP";
    private static final String SECURITY_WPA = "WPA / WPA2";
    private static final String WIFI_SECURITY_TYPE = "policy.wifi.security";
    private static final String WIFI_SSID = "policy.wifi.ssid";
    private static final String WIFI_PASSWORD = "policy.wifi.wireless.password";
    private static final String WIFI_HIDDEN_NETWORK = "policy.wifi.hidden";
    /**
     * Expected values are exactly "PEAP", "TLS" or "TTLS"; any other value leaves the EAP method
     * of the configuration as it was.
     */
    private static final String WIFI_EAP_TYPE = "policy.wifi.androidEAPType";    
    private static final String WIFI_EAP_PHASE2_AUTH = "policy.wifi.eapPhase2Auth";    
    /**
     * UUIDs that point at an assigned certificate policy, resolved against CERT_UUID by
     * processServerCertificate and processUserCertificate.
     */
    public static final String WIFI_SERVER_CERT_UUID = "policy.wifi.server.cert.uuid";
    public static final String WIFI_USER_CERT_UUID = "policy.wifi.user.cert.uuid";
    private static final String WIFI_ANDROID_PROXY_BYPASS = "policy.wifi.proxy.bypass";
    private static final String WIFI_PROXY_TYPE = "policy.wifi.proxy.type";
    private static final String WIFI_PROXY_AUTO_SERVER_URL = "policy.wifi.proxy.server.url";
    private static final String WIFI_PROXY_MANUAL_SERVER = "policy.wifi.proxy.server";
    private static final String WIFI_PROXY_MANUAL_PORT = "policy.wifi.proxy.server.port";
    /**
     * Values of WIFI_PROXY_TYPE, matched case-sensitively in a switch; an unrecognised value is
     * handled like PROXY_NONE.
     */
    private static final String PROXY_NONE = "None";
    private static final String PROXY_AUTOMATIC = "Auto";
    private static final String PROXY_MANUAL = "Manual";
    /**
     * Keys read from certificate policies: the UUID used for matching, the Base64 PKCS#12 data and
     * the keystore password.
     */
    private static final String CERT_UUID = "policy.cert.uuid";
    private static final String CERT_CONTENTS = "policy.cert.data";
    private static final String CERT_PASSWORD = "policy.cert.password";
    /**
     * Obtained once in the constructor from the application context and shared by every
     * enforcement and removal call on this instance.
     */
    private WifiManager mWifiManager;
    
    public WifiPolicyHandler() 
    {
        mWifiManager = (WifiManager) RenvoroAgent.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Does no work and always reports success.
     */
    public boolean enforceDefaultPolicies() 
    {
        
        return true;
    }

    /**
     * Returns false only when setting a client or CA certificate threw; add, update, enable and OS
     * or admin failures are reported through the saved per-property statuses instead.
     */
    public boolean enforceAssignedPolicies() 
    {
        _logger.info("Enforcing assigned WiFi policies...");

        boolean success = true;
        // Network id of a policy network that matches the current connection; stays -1 when none
        // does, and the last matching policy wins.
        int reconnectNetworkId = -1;
        ComponentName deviceAdmin = DeviceOwnerReceiver.getComponentName(RenvoroAgent.getAppContext());
        DevicePolicyManager dpm = (DevicePolicyManager)RenvoroAgent.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Network writes below happen only when this app's device admin component is active.
        boolean isAdminActive = dpm.isAdminActive(deviceAdmin);
        
        ArrayList<AssignedPolicy> policies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_WIFI);
        ArrayList<EnforcedPolicy> enforcedPolicies = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_WIFI);
        // Certificate policies are loaded once and searched by UUID for every EAP policy in the
        // loop.
        ArrayList<AssignedPolicy> certificatePolicies = APIFactory.getPropertyStore().getAssignedPolicies(IPolicy.TYPE_CERTIFICATE);
        Set<String> assignedSsids = new HashSet<>();
        
        // Snapshot taken before the loop; findWifiConfiguration searches this list, so networks
        // added during this run are not found by later policies.
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        WifiInfo currentNetwork = mWifiManager.getConnectionInfo();
        // Holds the SSID exactly as WifiManager reports it, later compared case-insensitively with
        // the normalised policy SSID to decide on a reconnect.
        String ssid = (currentNetwork == null || currentNetwork.getSSID().isEmpty() ? null : currentNetwork.getSSID());
        
        for (AssignedPolicy policy : policies) 
        {
            // An earlier record is reused when getMatchingEnforcedPolicy returns one; otherwise a
            // fresh record is created, and only then is the description copied.
            EnforcedPolicy ep = getMatchingEnforcedPolicy(policy, enforcedPolicies, WIFI_SSID);
            
            if (ep == null) 
            {
                ep = new EnforcedPolicy();
                ep.setDescription(policy.getDescription());
            }
            
            // Identity, revision and timestamp are refreshed on every run, whether the record is
            // new or reused.
            ep.setGuid(policy.getGuid());
            ep.setName(policy.getName());
            ep.setRevision(policy.getRevision());
            ep.setTimestamp(new Timestamp(System.currentTimeMillis()));

            _logger.info(String.format(Locale.US, "Enforcing assigned WiFi policy: %s", policy.getName()));

            // A 64-character hex SSID is kept as-is, any other non-empty SSID goes through
            // Utilities.getQuotedString, and an empty SSID stays empty.
            String tmpSsid = policy.getPropertyValue(WIFI_SSID, "");
            _logger.info(String.format(Locale.US, "\t ssid=%s", tmpSsid));
            
            // If SSID is a hex string, then don't quote it
            if(!Utilities.isNullOrEmpty(tmpSsid) && !tmpSsid.matches("[0-9A-Fa-f]{64}"))
                tmpSsid = Utilities.getQuotedString(tmpSsid);
            
            boolean addNetwork;

            // A null result means no saved network matched, so a new configuration is built and
            // later added instead of updated.
            WifiConfiguration mWifiConfiguration = findWifiConfiguration(configuredNetworks, tmpSsid);

            if (mWifiConfiguration == null) 
            {
                addNetwork = true;
                mWifiConfiguration = new WifiConfiguration();
                mWifiConfiguration.SSID = tmpSsid;
            } 
            else
            {
                addNetwork = false;
            }
            
            String tmpSecurity = policy.getPropertyValue(WIFI_SECURITY_TYPE, "");
            // A stored network's earlier key management goes; the type below sets it anew.
            mWifiConfiguration.allowedKeyManagement.clear();
            // RSN is added to the allowed protocols; protocol bits already set on a stored network
            // are left in place.
            mWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            _logger.info(String.format(Locale.US, "\t security=%s", tmpSecurity));
            
            // For example "wpa / wpa2" matches here despite the case, and only WPA_PSK is enabled.
            if (tmpSecurity.equalsIgnoreCase(SECURITY_WPA)) 
            {
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } 
            else if (tmpSecurity.equalsIgnoreCase(SECURITY_EAP)) 
            {
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                String eapType = policy.getPropertyValue(WIFI_EAP_TYPE, "");
                
                // Sets the outer EAP method; the same string then selects the phase-2 branch or
                // the client certificate branch below.
                switch(eapType)
                {
                    case "PEAP": mWifiConfiguration.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP); break;
                    case "TLS": mWifiConfiguration.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS); break;
                    case "TTLS": mWifiConfiguration.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS); break;
                }

                // Phase-2 names must match exactly, e.g. "MSCHAPv2"; an unknown or empty value
                // leaves the phase-2 method unchanged.
                if(eapType.equals("TTLS") || eapType.equals("PEAP"))
                {
                    String auth = policy.getPropertyValue(WIFI_EAP_PHASE2_AUTH, "");
                    
                    switch(auth)
                    {
                        case "PAP": mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP); break;
                        case "MSCHAP": mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP); break;
                        case "MSCHAPv2": mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2); break;
                        case "GTC": mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC); break;
                        case "None": mWifiConfiguration.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE); break;
                    }
                }
                else if(eapType.equals("TLS"))
                {
                    // Extract user certificate
                    WifiCert userCert = processUserCertificate(policy, certificatePolicies);

                    if (userCert != null) 
                    {
                        try 
                        {
                            // Set client key entry from PKCS#12 keystore
                            mWifiConfiguration.enterpriseConfig.setClientKeyEntry(userCert.privateKey, userCert.cert);
                        } 
                        catch (Exception e) 
                        {
                            _logger.error(String.format("Error setting user cert: %s", e.getMessage()));
                            success = false;
                        }
                    } 
                    else 
                    {
                        // With no usable client certificate, any client key entry already on the
                        // configuration is cleared.
                        mWifiConfiguration.enterpriseConfig.setClientKeyEntry(null, null);
                    }
                }
                
                // Extract server certificate
                try 
                {
                    // A null certificate from processServerCertificate is passed straight to
                    // setCaCertificate, so no CA is configured in that case.
                    mWifiConfiguration.enterpriseConfig.setCaCertificate(processServerCertificate(policy, certificatePolicies));
                } 
                catch (Exception e) 
                {
                    _logger.error(String.format("Error setting CA cert: %s", e.getMessage()));
                    success = false;
                }

                // Set domain match if possible
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
                    mWifiConfiguration.enterpriseConfig.setDomainSuffixMatch(policy.getPropertyValue(WIFI_DOMAIN, ""));
                
                // These three values are applied for every EAP method, each defaulting to an empty
                // string when the policy lacks it.
                mWifiConfiguration.enterpriseConfig.setAnonymousIdentity(policy.getPropertyValue(WIFI_EAP_ANON_IDENT, ""));
                mWifiConfiguration.enterpriseConfig.setIdentity(policy.getPropertyValue(WIFI_EAP_IDENTITY, ""));
                mWifiConfiguration.enterpriseConfig.setPassword(policy.getPropertyValue(WIFI_EAP_PASSWORD, ""));
            } 
            else
            {
                // Covers an empty or unknown security type, producing an open network.
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            
            String wifiPassword = policy.getPropertyValue(WIFI_PASSWORD, "");
            _logger.info(String.format(Locale.US, "\t password=%s", (Utilities.isNullOrEmpty(wifiPassword)? "empty" : "set")));
            
            // Applied for any security type; with no password in the policy, a stored network
            // keeps its previous pre-shared key.
            if(!Utilities.isNullOrEmpty(wifiPassword))
            {
                // If password is hex, then don't quote it
                if(wifiPassword.matches("[0-9A-Fa-f]{64}"))
                    mWifiConfiguration.preSharedKey = wifiPassword;
                else
                    mWifiConfiguration.preSharedKey = Utilities.getQuotedString(wifiPassword);
            }
            
            boolean hiddenNetwork = policy.getPropertyBoolValue(WIFI_HIDDEN_NETWORK, false);
            _logger.info(String.format(Locale.US, "\t hidden=%s", hiddenNetwork));
            mWifiConfiguration.hiddenSSID = hiddenNetwork;

            // Both conditions are required to write the network; otherwise the policy is only
            // recorded with a failure status.
            if(isAdminActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Handle proxy setting
                boolean proxyFailed = !handleProxyConfiguration(mWifiConfiguration, policy, ep);
                
                int updateStatus;
            
                // Both calls return the network id, or -1 when the framework rejects the
                // configuration.
                if (addNetwork) 
                    updateStatus = mWifiManager.addNetwork(mWifiConfiguration);                        
                else 
                    updateStatus = mWifiManager.updateNetwork(mWifiConfiguration);

                if (updateStatus == -1) 
                {
                    _logger.error(String.format(Locale.US, "Failed to %s Wifi network '%s'", (addNetwork ? "add" : "update"), mWifiConfiguration.SSID));
                    setKnownPropertyStatus(policy, ep, EnforcedPolicy.STATUS_FAILED_API, proxyFailed);
                } 
                else
                {
                    // Passing false enables this network without disabling the others; switching
                    // is done once after the loop.
                    boolean enabled = mWifiManager.enableNetwork(updateStatus, false);
                    
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        enabled = enabled | mWifiManager.saveConfiguration();
                    
                    if (enabled) 
                    {
                        setKnownPropertyStatus(policy, ep, EnforcedPolicy.STATUS_SUCCESS, proxyFailed);
                        
                        // Remember the network matching the current connection so it can be reconnected
                        if(ssid != null && ssid.equalsIgnoreCase(tmpSsid))
                            reconnectNetworkId = updateStatus;
                    } 
                    else 
                    {
                        // Only a network added in this run is removed again; an updated network
                        // that could not be enabled stays configured.
                        if (addNetwork) 
                        {
                            mWifiManager.removeNetwork(updateStatus);
                            setKnownPropertyStatus(policy, ep, EnforcedPolicy.STATUS_FAILED_API_SAVE, proxyFailed);
                        }
                    }
                }
            } 
            else 
            {
                _logger.error(String.format(Locale.US, (isAdminActive ? 
                        "Failed enforcing WiFi policy '%s' - OS version less than Nougat" :
                        "Failed enforcing WiFi policy '%s' - device admin is not active"), policy.getName()));
                // An active admin implies the SDK check failed, giving STATUS_FAILED_OS_SUPPORT;
                // an inactive admin gives STATUS_FAILED_GENERAL, and proxy statuses are recorded
                // too.
                setKnownPropertyStatus(policy, ep, (isAdminActive ? EnforcedPolicy.STATUS_FAILED_OS_SUPPORT : EnforcedPolicy.STATUS_FAILED_GENERAL), false);
            }
            
            // Runs for every policy whatever the outcome, and the record is saved right after it.
            markUnmanagedProperties(policy, ep);
            APIFactory.getPropertyStore().saveEnforcedPolicy(ep);
        }
        
        // Disabling and then enabling with disableOthers set to true makes the device reconnect
        // with the updated settings.
        if(reconnectNetworkId > -1) 
        {
            mWifiManager.disableNetwork(reconnectNetworkId);
            mWifiManager.enableNetwork(reconnectNetworkId, true);
        }
        
        return success;
    }
        
    /**
     * Resolves the policy's user-certificate UUID to a certificate policy and parses its PKCS#12
     * data with the leaf certificate selected.
     */
    public WifiCert processUserCertificate(AssignedPolicy mPolicy, List<AssignedPolicy> certPolicies)
    {
        WifiCert result = null;
        String userCertUUID = "";
        String userCertContents = "";
        String userCertPassword = "";
        
        // Extract the user certificate
        userCertUUID = mPolicy.getPropertyValue(WIFI_USER_CERT_UUID, "");
        
        if (!Utilities.isNullOrEmpty(userCertUUID))
        {
            _logger.info(String.format("User certificate received, UUID: %s", userCertUUID));
            
            // The first certificate policy with an equal UUID wins; later duplicates are ignored.
            for (AssignedPolicy apCert: certPolicies)
            {
                String certUUID = apCert.getPropertyValue(CERT_UUID, "");
                
                if (certUUID.equals(userCertUUID))
                {
                    userCertContents = apCert.getPropertyValue(CERT_CONTENTS, "");
                    userCertPassword = apCert.getPropertyValue(CERT_PASSWORD, "");
                    break;
                }
            }
            
            // Both contents and password must be non-empty; data without a password is reported as
            // not found.
            if ((!Utilities.isNullOrEmpty(userCertContents)) && (!Utilities.isNullOrEmpty(userCertPassword)))
            {
                _logger.info("User certificate successfully found in assigned policies, parsing it");
                result = getCert(userCertContents, userCertPassword, false);
                
                if (result != null)
                {
                    _logger.info("User certificate successfully parsed");
                }
                else
                {
                    _logger.info("User certificate could NOT be parsed");
                }
            }
            else
            {
                _logger.info("User certificate NOT found in assigned policies");
            }
        }
        else
        {
            _logger.info("User certificate not received");
        }
        
        return result;
    }

    /**
     * Same lookup as processUserCertificate, but parses with cacert set, keeps only the
     * certificate, and drops the private key.
     */
    public X509Certificate processServerCertificate(AssignedPolicy mPolicy, List<AssignedPolicy> certPolicies)
    {
        X509Certificate x509Result = null;
        WifiCert result = null;
        String serverCertUUID = "";
        String serverCertContents = "";
        String serverCertPassword = "";
        
        // Extract the server certificate
        serverCertUUID = mPolicy.getPropertyValue(WIFI_SERVER_CERT_UUID, "");
        
        if (!Utilities.isNullOrEmpty(serverCertUUID))
        {
            _logger.info(String.format("Server certificate received, UUID: %s", serverCertUUID));
            
            for (AssignedPolicy apCert : certPolicies)
            {
                String certUUID = apCert.getPropertyValue(CERT_UUID, "");
                
                if (certUUID.equals(serverCertUUID))
                {
                    serverCertContents = apCert.getPropertyValue(CERT_CONTENTS, "");
                    serverCertPassword = apCert.getPropertyValue(CERT_PASSWORD, "");
                    break;
                }
            }
            
            if ((!Utilities.isNullOrEmpty(serverCertContents)) && (!Utilities.isNullOrEmpty(serverCertPassword)))
            {
                _logger.info("Server certificate successfully found in assigned policies, parsing it");
                // The parsed result can be non-null and still carry a null certificate when no CA
                // certificate was present in the chain.
                result = getCert(serverCertContents, serverCertPassword, true);
                
                if (result != null)
                {
                    x509Result = result.cert;
                    _logger.info("Server certificate successfully parsed");
                }
                else
                {
                    _logger.info("Server certificate could NOT be parsed");
                }
            }
            else
            {
                _logger.info("Server certificate NOT found in assigned policies");
            }
        }
        else
        {
            _logger.info("Server certificate not received");
        }
        
        return x509Result;
    }
    
    /**
     * Removes every network named by a stored WiFi enforcement record, then deletes all those
     * records; always returns true whatever removeNetwork reports.
     */
    public boolean removePolicies() 
    {
        ArrayList<EnforcedPolicy> enforcedList = APIFactory.getPropertyStore().getEnforcedPolicies(IPolicy.TYPE_WIFI);
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        
        for (EnforcedPolicy ep : enforcedList) 
        {
            String ssid = ep.getPropertyValue(WIFI_SSID, "");
            
            // If SSID is hex then don't quote it
            if(!Utilities.isNullOrEmpty(ssid) && !ssid.matches("[0-9A-Fa-f]{64}"))
                ssid = Utilities.getQuotedString(ssid);
            
            WifiConfiguration wc = findWifiConfiguration(configuredNetworks, ssid);

            if (wc != null) 
            {
                boolean status = mWifiManager.removeNetwork(wc.networkId);
                _logger.info(String.format(Locale.US, "Removing all WiFi '%s' - %s", ssid, (status? "success" : "failed")));
            }
        }

        // Records are deleted even when a network could not be found or removed.
        APIFactory.getPropertyStore().deleteEnforcedPolicies(IPolicy.TYPE_WIFI);
        
        return true;
    }

    /**
     * Returns the first saved network whose SSID equals the given one ignoring case, or null for a
     * null or empty list or an empty SSID.
     */
    private WifiConfiguration findWifiConfiguration(List<WifiConfiguration> configuredNetworks, String ssid) 
    {
        WifiConfiguration result = null;
        
        if (configuredNetworks != null && !configuredNetworks.isEmpty() && !Utilities.isNullOrEmpty(ssid)) 
        {
            for (WifiConfiguration curConfig : configuredNetworks) 
            {
                // Comparison is against the stored form, so a quoted policy SSID only matches a
                // quoted stored SSID, and a hex SSID a hex one.
                if (curConfig.SSID.equalsIgnoreCase(ssid)) 
                {
                    result = curConfig;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Records one status against the four core WiFi properties, and against the proxy properties
     * only when wasFailed is false.
     */
    private void setKnownPropertyStatus(AssignedPolicy ap, EnforcedPolicy ep, Integer status, boolean wasFailed) 
    {       
        setEnforcedPolicyProperty(ap, ep, WIFI_SSID, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_HIDDEN_NETWORK, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_PASSWORD, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_SECURITY_TYPE, status);
        
        // A failed proxy setup has already recorded its own status
        if(!wasFailed) setProxyPropertyStatus(ap, ep, status);
    }
    
    /**
     * Records one status against all five proxy property keys, whichever proxy type the policy
     * uses.
     */
    private void setProxyPropertyStatus(AssignedPolicy ap, EnforcedPolicy ep, Integer status)
    {
        setEnforcedPolicyProperty(ap, ep, WIFI_PROXY_TYPE, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_PROXY_MANUAL_SERVER, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_PROXY_MANUAL_PORT, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_PROXY_AUTO_SERVER_URL, status);
        setEnforcedPolicyProperty(ap, ep, WIFI_ANDROID_PROXY_BYPASS, status);
    }
    
    /**
     * Puts the policy's proxy on the configuration. It returns false only for a null argument or
     * when a pre-O reflective call throws, after STATUS_FAILED_LEGACY_API has been recorded for
     * the proxy properties.
     */
    private boolean handleProxyConfiguration(WifiConfiguration config, AssignedPolicy mPolicy, EnforcedPolicy ep)
    {
        boolean success = true;
        
        if (config != null && mPolicy != null)
        {
            ProxyInfo pi = null;
            // An absent type defaults to PROXY_NONE, which clears any proxy on the network.
            String tmpProxyType = mPolicy.getPropertyValue(WIFI_PROXY_TYPE, PROXY_NONE);
            _logger.info(String.format(Locale.US, "\t proxy=%s", tmpProxyType));
            
            String tmpProxyServer = mPolicy.getPropertyValue(WIFI_PROXY_MANUAL_SERVER, "");
            // A missing port reads as 0, which the manual case treats as incomplete.
            int tmpProxyPort = mPolicy.getPropertyIntValue(WIFI_PROXY_MANUAL_PORT, 0);
            String tmpProxyBypass = mPolicy.getPropertyValue(WIFI_ANDROID_PROXY_BYPASS, "");

            String tmpProxyServerURL = mPolicy.getPropertyValue(WIFI_PROXY_AUTO_SERVER_URL, "");

            switch (tmpProxyType)
            {
            // Unknown types share this branch, so for example "auto" in lower case clears the
            // proxy instead of setting a PAC URL.
            case PROXY_NONE:
            default:
                
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    config.setHttpProxy(null);
                }
                else
                {
                    _logger.info(String.format(Locale.US, "The device does not support Wifi proxy via API, using legacy methods. SDK=%d (26 required)", Build.VERSION.SDK_INT));
                    
                    try
                    {
                        enforceLegacyProxyNone(config);
                    }
                    catch (Exception e)
                    {
                        _logger.error(e);
                        setProxyPropertyStatus(mPolicy, ep, EnforcedPolicy.STATUS_FAILED_LEGACY_API);
                        success = false;
                    }
                }
                
                break;
                
            case PROXY_AUTOMATIC:
                _logger.info(String.format(Locale.US, "\t proxy server=%s", tmpProxyServerURL));
                // The URL is parsed as given; an empty URL is not rejected here.
                pi = ProxyInfo.buildPacProxy(Uri.parse(tmpProxyServerURL));
                
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    config.setHttpProxy(pi);
                }
                else
                {
                    _logger.info(String.format(Locale.US, "The device does not support Wifi proxy via API, using legacy methods. SDK=%d (26 required)", Build.VERSION.SDK_INT));
                    
                    try
                    {
                        enforceLegacyProxyAutomatic(config, tmpProxyServerURL);
                    }
                    catch (Exception e)
                    {
                        _logger.error(e);
                        setProxyPropertyStatus(mPolicy, ep, EnforcedPolicy.STATUS_FAILED_LEGACY_API);
                        success = false;
                    }
                }
                
                break;
                
            case PROXY_MANUAL:
                _logger.info(String.format(Locale.US, "\t proxy server=%s", tmpProxyServer));
                _logger.info(String.format(Locale.US, "\t proxy port=%d", tmpProxyPort));
                _logger.info(String.format(Locale.US, "\t proxy bypass=%s", tmpProxyBypass));
                
                // With a missing server or a port of 0 or less, nothing is changed and the method
                // still returns true, so any existing proxy stays.
                if ((Utilities.isNullOrEmpty(tmpProxyServer) || tmpProxyPort <= 0))
                {
                    _logger.info("Not setting manual proxy, incomplete data");
                }
                else
                {
                    if (Utilities.isNullOrEmpty(tmpProxyBypass))
                        pi = ProxyInfo.buildDirectProxy(tmpProxyServer, tmpProxyPort);
                    else
                    {
                        // The list is split on commas without trimming, e.g. "a.com,b.com" gives
                        // ["a.com", "b.com"], while "a.com, b.com" keeps the leading space on the
                        // second entry.
                        List<String> exclusionList = new ArrayList<>(Arrays.asList(tmpProxyBypass.split(","))); 
                        pi = ProxyInfo.buildDirectProxy(tmpProxyServer, tmpProxyPort, exclusionList);
                    }
                    
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        config.setHttpProxy(pi);
                    }
                    else
                    {
                        _logger.info(String.format(Locale.US, "The device does not support Wifi proxy via API, using legacy methods. SDK=%d (26 required)", Build.VERSION.SDK_INT));
                        
                        try
                        {
                            enforceLegacyProxyManual(config, tmpProxyServer, tmpProxyPort, tmpProxyBypass);
                        }
                        catch (Exception e)
                        {
                            _logger.error(e);
                            setProxyPropertyStatus(mPolicy, ep, EnforcedPolicy.STATUS_FAILED_LEGACY_API);
                            success = false;
                        }
                    }
                }
                
                break;
            }
        } 
        else
        {
            success = false;
            _logger.info("handleProxyConfiguration failed -- missing parameter");
        }
        
        return success;
    }
    
    /**
     * Sets the network's proxy settings to ProxySettings.NONE through reflection, for releases
     * before Android O; any reflection failure propagates to the caller.
     */
    private void enforceLegacyProxyNone(WifiConfiguration config) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException, NoSuchFieldException, NoSuchMethodException
    {
        Class proxySettings = Class.forName("android.net.IpConfiguration$ProxySettings");
        Field f = proxySettings.getField("NONE");
        // Because NONE is a static enum field, Field.get ignores its argument, so the
        // getProxySettings result only serves as that ignored argument.
        config.getClass().getMethod("setProxySettings", proxySettings).invoke(config, f.get(config.getClass().getMethod("getProxySettings").invoke(config)));
    }

    /**
     * Builds a ProxyInfo from the PAC URL through its String constructor and stores it with
     * ProxySettings.PAC by reflectively calling setProxy.
     */
    private void enforceLegacyProxyAutomatic(WifiConfiguration config, String tmpProxyServerURL) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchFieldException
    {
        Class proxyInfo = Class.forName("android.net.ProxyInfo");
        // Resolved at run time; a missing constructor raises NoSuchMethodException, which
        // handleProxyConfiguration turns into a legacy failure status.
        Constructor ctor = proxyInfo.getConstructor(String.class);
        Object info = ctor.newInstance(tmpProxyServerURL);
        Class proxySettings = Class.forName("android.net.IpConfiguration$ProxySettings");
        Field f = proxySettings.getField("PAC");
        config.getClass().getMethod("setProxy", proxySettings, proxyInfo).invoke(config, f.get(config.getClass().getMethod("getProxySettings").invoke(config)), info);
    }

    /**
     * Builds a ProxyInfo from host, port and the raw comma-separated bypass string, then stores it
     * with ProxySettings.STATIC via setProxy.
     */
    private void enforceLegacyProxyManual(WifiConfiguration config, String tmpProxyServer, int tmpProxyPort, String tmpProxyBypass) throws ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        Class proxyInfo = Class.forName("android.net.ProxyInfo");
        Constructor ctor = proxyInfo.getConstructor(String.class, int.class, String.class);
        Object info = ctor.newInstance(tmpProxyServer, tmpProxyPort, tmpProxyBypass);
        Class proxySettings = Class.forName("android.net.IpConfiguration$ProxySettings");
        Field f = proxySettings.getField("STATIC");
        config.getClass().getMethod("setProxy", proxySettings, proxyInfo).invoke(config, f.get(config.getClass().getMethod("getProxySettings").invoke(config)), info);
    }
    
    /**
     * Decodes Base64 PKCS#12 data and returns the private key of the first X.509 entry, plus
     * either its own certificate or, when cacert is set, the first CA certificate in its chain;
     * returns null on empty data or any exception.
     */
    private WifiCert getCert(String configData, String configPassword, boolean cacert)
    {
        WifiCert result = null;
        
        if (Utilities.isNullOrEmpty(configData))
            return null;
        
        try 
        {
            PrivateKey privateKey = null;
            X509Certificate cert = null;
            // Base64.DEFAULT decoding; malformed input throws and lands in the catch below, giving
            // null.
            byte[] decodedBytes = Base64.decode(configData, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(decodedBytes);
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            // The same password unlocks both the keystore and each entry's private key.
            p12.load(bis, configPassword.toCharArray());
            Enumeration<String> e = p12.aliases();
            
            while (e.hasMoreElements()) 
            {
                String alias = e.nextElement();
                // Every alias is cast to a private key entry; an alias holding only a certificate
                // makes the cast throw, and the whole parse returns null.
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)p12.getEntry(alias, new KeyStore.PasswordProtection(configPassword.toCharArray()));
                
                // Only the first entry whose certificate type is X.509 is used; the break below
                // stops at it.
                if (pkEntry.getCertificate().getType().equals("X.509"))
                {    
                    privateKey = pkEntry.getPrivateKey();
                    
                    if (cacert)
                    {
                        Certificate[] chain = pkEntry.getCertificateChain();
                        
                        for (Certificate certificate : chain)
                        {
                            // getBasicConstraints returns -1 for a non-CA certificate and the path
                            // length otherwise, so a chain [leaf -1, intermediate 0, root
                            // 2147483647] yields the intermediate.
                            if (((X509Certificate) certificate).getBasicConstraints() >= 0)
                            {
                                cert = (X509Certificate) certificate;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // For the user certificate the entry's own certificate is taken, paired
                        // with its private key for TLS client authentication.
                        cert = (X509Certificate) pkEntry.getCertificate();
                    }
                    
                    break;
                }
            }
            
            // A result is built even when no X.509 entry was found, holding null certificate and
            // key.
            result = new WifiCert(cert, privateKey);
        } 
        catch (Exception ex) 
        {
            result = null;
            _logger.error(ex);
        }
        
        return result;
    }
    
    /**
     * Pairs a certificate with its private key; the fields are package-private and read directly
     * by enforceAssignedPolicies and processServerCertificate.
     */
    public class WifiCert
    {
        X509Certificate cert;
        PrivateKey privateKey;
        
        WifiCert(X509Certificate cert, PrivateKey privateKey)
        {
            this.cert = cert;
            this.privateKey = privateKey;
        }
    }
}
