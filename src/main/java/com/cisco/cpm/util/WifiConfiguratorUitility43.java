/*
 * Applies an enterprise Wi-Fi profile held in an SPWWifiConfig through WifiManager. Below API
 * level Q it uses saved WifiConfiguration entries, and on Q and later it uses network suggestions.
 * setConfig drives the flow: it disables the current network and adds a PEAP-style entry. For
 * outer methods other than PEAP it then rebuilds the entry as EAP-TLS with the selected client
 * key, certificate and CA certificate, and finally it saves and enables the entry. Retry state
 * lives in the shared SPWWifiConfig as the retry-after-delete, retry-unlock and network-modified
 * flags, which setConfig flips so a later call can take a different branch. Proxy settings are
 * applied to WifiConfiguration objects by reflection on hidden platform fields and methods.
 */
package com.cisco.cpm.util;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.cisco.cpm.spw.AsynchTaskParameter;
import com.cisco.cpm.spw.SPWWifiConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WifiConfiguratorUitility43 extends WifiConfiguratorUtility {
    // Subject alternative name type of a dNSName entry
    private static final int ALT_DNS_NAME = 2;
    /**
     * The constructor replaces this placeholder, so every method sees the SPWWifiConfig held by
     * the task parameter.
     */
    SPWWifiConfig config = new SPWWifiConfig();

    public WifiConfiguratorUitility43(AsynchTaskParameter params) {
        // parameter must be assigned first because the next line reads the configuration from it.
        parameter = params;
        config = parameter.getSPWWifiConfig();
    }

    /**
     * Returns true in two cases: below Q when the profile was added, saved and enabled, or on Q
     * and later when the network-modified flag was already set. On Q and later a fresh run always
     * returns false after setting that flag and the retry-after-delete flag, so the caller is
     * expected to have the user remove the network and call again. Any exception is logged and
     * turned into false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean setConfig() throws Exception{
        try {
            boolean returnStatus = true;
            // Stays 0 on Q and later, where no WifiConfiguration is added; from then on it carries
            // a suggestion status instead of a network id.
            int networkId = 0;

            // On Q and later, a call made after the modified flag was set skips all work and
            // reports success.
            if ((config.isWifiNetworkModified() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)))
            {
                SPWLog.getLogger().i("WifiNetwork is already modified from Android 11 device");
            }
            else
            {
                // Disables whatever network is connected now so the new profile can take over once
                // it is enabled.
                parameter.getWifiMgr().disableNetwork(parameter.getWifiMgr().getConnectionInfo().
                        getNetworkId());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                { networkId = AddwifiConfiguration(); }

                SPWLog.getLogger().i("NetworkId value after Adding the wificonfig:" + networkId);

                if (networkId < 0)
                {
                    // The flag toggles on each failure. The first failure sets it to true so the
                    // next attempt runs after the user deletes the old network, and a second
                    // failure resets it to false so the cycle can start again.
                    if (!config.getCurrentConnectionSetting().getRetryAfterDeletingWiFiConf()) {
                        SPWLog.getLogger().e("Add configuration of " + config
                                .getCurrentConnectionSetting().getSSID() + " failed. Will " +
                                "prompt user to delete the existing network, if any, and retry");

                        config.getCurrentConnectionSetting().setRetryAfterDeletingWiFiConf(true);
                    } else {
                        config.getCurrentConnectionSetting().setRetryAfterDeletingWiFiConf(false);
                        SPWLog.getLogger().e("Add configuration of " + config
                                .getCurrentConnectionSetting().getSSID() + " failed.");
                    }

                    returnStatus = false;
                }
                else
                {
                    // Below Q the PEAP password was already set by AddwifiConfiguration, so only Q
                    // and later add a suggestion here. A negative value comes only from the -1 set
                    // when adding the suggestion throws.
                    if (config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_PEAP_METHOD))
                    {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                        {
                            networkId = AddwifiConfigurationAndroidQ();
                            SPWLog.getLogger().i("NetworkId value after Adding the wificonfig during PEAP flow for Android 11 Device:" + networkId);
                            if (networkId < 0) {
                                return false;
                            }
                        }
                    }
                    else
                    {
                        // Any outer method other than PEAP lands here, and it is turned into
                        // EAP-TLS only when it matches EAP_TLS_METHOD. Below Q the profile is
                        // rebuilt with the network id from the add above.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            networkId = ModifywifiConfigurationWithCerts(networkId);
                        } else {
                            networkId = ModifywifiConfigurationWithCertsForAndroidQ(networkId);
                        }

                        if (networkId < 0) {
                            // This uses the same toggle: the first failure sets retryUnlock so the
                            // caller can retry after the certificate store is unlocked, and the
                            // second failure clears it.
                            if (!config.getretryUnlock()) {
                                config.setretryUnlock(true);
                                SPWLog.getLogger().e("Modify configuration of EAP TLS certs "
                                        + config.getCurrentConnectionSetting().getSSID() +
                                        " failedretry after UNLOCK cert store");
                            } else {
                                config.setretryUnlock(false);
                                SPWLog.getLogger().e("Modify configuration of EAP TLS certs "
                                        + config.getCurrentConnectionSetting().getSSID() +
                                        " failed");
                            }
                            return false;
                        }
                    }

                    // The save and enable results count only below Q. On Q and later both calls
                    // still run but their results are ignored, and enableNetwork receives a
                    // suggestion status rather than a real id.
                    if (!parameter.getWifiMgr().saveConfiguration() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                        SPWLog.getLogger().e("Save configuration of " +
                                config.getCurrentConnectionSetting().getSSID() + " failed");

                        returnStatus = false;
                    } else if (!parameter.getWifiMgr().enableNetwork(networkId, true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                        SPWLog.getLogger().e("Enabling of ssid " +
                                config.getCurrentConnectionSetting().getSSID() + " failed");

                        returnStatus = false;
                    } else if (!parameter.getWifiMgr().isWifiEnabled()) {
                        // Wi-Fi being off counts as failure on every API level, even after a
                        // successful add.
                        returnStatus = false;
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        // Reaching this point on Q and later sets the modified flag, so the next
                        // call takes the early branch and returns true.
                        config.setIsWifiNetworkModified(true);
                        SPWLog.getLogger().e("For BYOD FLow from Android 11 Device, User is expected to manually delelte the wifi network.So Will prompt user to delete the existing network, if any, and retry");
                        config.getCurrentConnectionSetting().setRetryAfterDeletingWiFiConf(true);
                        returnStatus = false;
                    }
                }
            }
            // Below Q, true here means the add, save and enable steps all succeeded.
            return returnStatus;
        } catch (Exception e) {
            SPWLog.getLogger().e("Exception applying config :" + e.getMessage());
            SPWLog.getLogger().e("Exception applying config :", e);
            return false;
        }
    }


    /**
     * Builds the base profile with createwificonfiguration, attaches a PEAP enterprise config and
     * adds it. It returns the new network id, or -1 when WifiManager rejects the profile. A saved
     * network with the same SSID is removed first so the add does not collide with it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int AddwifiConfiguration()
    {
        WifiEnterpriseConfig wfe = new WifiEnterpriseConfig();

        clearStaleWiFiConfiguration(parameter.getWifiMgr());

        WifiConfiguration wConfig = createwificonfiguration();

        // The enterprise config is attached before it is filled in; the fields set below are still
        // carried by this same object when addNetwork runs.
        wConfig.enterpriseConfig = wfe;

        if(config.getIdentity() != null)
            wfe.setIdentity(config.getIdentity());

        if(config.getCurrentConnectionSetting().getOuterEAPMethod() != null)
        {
            // PEAP is chosen for every non-null outer method. The "****" password stays in place
            // unless the outer method is PEAP, in which case the stored password replaces it.
            wfe.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);

            wfe.setPassword("****");

            SPWLog.getLogger().i("Adding the following wifi configuration : " + wConfig.toString());


            if(config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_PEAP_METHOD))
                wfe.setPassword(config.getPassword());
        }

        return parameter.getWifiMgr().addNetwork(wConfig);
    }

    // Adds the network as a network suggestion
    public int AddwifiConfigurationAndroidQ()
    {
        WifiEnterpriseConfig wfe = new WifiEnterpriseConfig();
        // Becomes -1 when building or adding the suggestion throws, since 0 is WifiManager's
        // success status; setConfig treats a negative value as failure.
        int returnCodeWifiSuggestion = 0;

        // The helper passes an empty list, which removes every suggestion this app made earlier,
        // so the new suggestion replaces them rather than joining them.
        clearStaleWiFiConfigurationAndroidQ(parameter.getWifiMgr());

        if(config.getIdentity() != null)
            wfe.setIdentity(config.getIdentity());

        // The credential rules match AddwifiConfiguration: PEAP for any non-null outer method,
        // with the stored password only when the outer method is PEAP.
        if(config.getCurrentConnectionSetting().getOuterEAPMethod() != null)
        {
            wfe.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            wfe.setPassword("****");

            if(config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_PEAP_METHOD))
                wfe.setPassword(config.getPassword());
        }

        try
        {
            // Gets WifiManager's status: zero on success and a positive error code otherwise. A
            // builder failure reaches the catch because createwificonfigurationAndroidQ rethrows
            // it.
            List<WifiNetworkSuggestion> suggestionsList = createwificonfigurationAndroidQ(wfe);
            returnCodeWifiSuggestion = parameter.getWifiMgr().addNetworkSuggestions(suggestionsList);
            SPWLog.getLogger().i("Return code after Adding wifi configuration For Andorid 10 Device: " + returnCodeWifiSuggestion );
        }
        catch (Exception e)
        {
            SPWLog.getLogger().i("Exception in Adding wifi configuration For Andorid 10 Device: "  + e.toString());
            e.printStackTrace();
            returnCodeWifiSuggestion = -1;
        }

        return returnCodeWifiSuggestion;
    }

    /**
     * Builds a fresh profile for the same SSID and points it at the network id from the earlier
     * add. When the outer method is EAP-TLS, it fills in the client key, client certificate and CA
     * certificate for the selected template, then passes the profile to addNetwork. For other
     * outer methods the enterprise config carries only the identity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int ModifywifiConfigurationWithCerts(int networkId)
    {
        WifiEnterpriseConfig wfe = new WifiEnterpriseConfig();

        WifiConfiguration wConfig = createwificonfiguration();
        wConfig.enterpriseConfig = wfe;
        wConfig.networkId = networkId;

        if(config.getIdentity() != null)
            wfe.setIdentity(config.getIdentity());

        if(config.getCurrentConnectionSetting().getOuterEAPMethod() != null)
        {
            if(config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_TLS_METHOD))
            {
                String  selectedUserCertTemplateId = config.getCurrentConnectionSetting().getCertTemplateId();
                wfe.setEapMethod(WifiEnterpriseConfig.Eap.TLS);


                // The private key and the certificate both come from the certificate info of the
                // template chosen in the current connection setting, so they form one key entry.
                wfe.setClientKeyEntry(config.getCertInfo(selectedUserCertTemplateId).getPrivateKey(), config.getCertInfo(selectedUserCertTemplateId).getCert());

                wfe.setCaCertificate(config.getCaCert());

                SPWLog.getLogger().i("Updating the EAP type to EAP-TLS");
            }
        }
        return parameter.getWifiMgr().addNetwork(wConfig);
    }

    // Replaces the network suggestion with an EAP-TLS configuration
    @TargetApi(Build.VERSION_CODES.Q)
    public int ModifywifiConfigurationWithCertsForAndroidQ(int networkId)
    {
        // Works like ModifywifiConfigurationWithCerts but submits a suggestion. It returns the
        // status from addNetworkSuggestions, or -1 when any step throws, including a missing
        // certificate entry or a failed receiver registration.
        WifiEnterpriseConfig wfe = new WifiEnterpriseConfig();
        int returnCodeWifiSuggestion = 0;

        try {
            if(config.getIdentity() != null)
                wfe.setIdentity(config.getIdentity());

            if(config.getCurrentConnectionSetting().getOuterEAPMethod() != null)
            {
                if(config.getCurrentConnectionSetting().getOuterEAPMethod().equalsIgnoreCase(SPWConstants.EAP_TLS_METHOD))
                {
                    String  selectedUserCertTemplateId = config.getCurrentConnectionSetting().getCertTemplateId();
                    wfe.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                    wfe.setClientKeyEntry(config.getCertInfo(selectedUserCertTemplateId).getPrivateKey(), config.getCertInfo(selectedUserCertTemplateId).getCert());
                    wfe.setCaCertificate(config.getCaCert());

                    // Above Q the server domain is pinned. It is first set to the stored domain
                    // name, then replaced by the domains collected below when at least one is
                    // found.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)
                    {
                        SPWLog.getLogger().i("Printing Auth Server DomainName for Android 11 check:" + config.getISEDomainName());
                        wfe.setDomainSuffixMatch(config.getISEDomainName());

                        // The set drops duplicates, so a CA certificate name and a server host on
                        // the same domain yield a single entry.
                        Set<String> dnsDomainNameSet =new HashSet<String>();

                        try {
                            Collection<List<?>> alternativeNames = config.getCaCert().getSubjectAlternativeNames();
                            if (alternativeNames != null) {
                                SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = 1");
                                for (List<?> altName : alternativeNames) {
                                    SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = 2");
                                    if (altName != null) {
                                        SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = 3");
                                        // The casts follow the X.509 subject alternative name
                                        // layout, where each entry is a list holding an Integer
                                        // type and a value, and the value is a String for DNS
                                        // names.
                                        Integer altNameType = (Integer) altName.get(0);
                                        if (altNameType != null) {
                                            SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = 4");
                                            if (altNameType.intValue() == ALT_DNS_NAME) {
                                                SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = 5");
                                                String dnsName = (String) altName.get(1);
                                                SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " + dnsName);
                                                // Keeps everything after the first dot, so
                                                // "aaa.corp.example.com" gives "corp.example.com".
                                                // For a name with no dot, indexOf returns -1, the
                                                // start becomes 0, and the whole name is kept.
                                                String dnsDomain = dnsName.substring(dnsName.indexOf(".") + 1, dnsName.length());
                                                dnsDomainNameSet.add(dnsDomain);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (CertificateParsingException e) {
                            // A parse failure skips only the certificate's names; the server host
                            // below can still supply a domain.
                            SPWLog.getLogger().i("Exception from Parsing Cert" + e.toString());
                            e.printStackTrace();
                        }

                        String iseServer = parameter.getISEServer();
                        SPWLog.getLogger().i("Printing iseServer  = " + iseServer);
                        if (iseServer != null) {
                            // Applies the same trimming to the server host, so "host1.example.com"
                            // becomes "example.com". A null host adds nothing.
                            String dnsDomain = iseServer.substring(iseServer.indexOf(".") + 1, iseServer.length());
                            SPWLog.getLogger().i("Printing DNS Domain from Ise Server  = " + dnsDomain);
                            dnsDomainNameSet.add(dnsDomain);
                        }

                        // When the set is empty, the domain name set earlier stays as the suffix
                        // match.
                        if(dnsDomainNameSet != null && dnsDomainNameSet.size() == 1) {
                            for (String dnsDomain : dnsDomainNameSet) {
                            wfe.setDomainSuffixMatch(dnsDomain);
                            SPWLog.getLogger().i("Printing DNS Domain Name = " + dnsDomain);
                            }
                        }
                        else if(dnsDomainNameSet != null && dnsDomainNameSet.size() > 1)
                        {
                            // Joins the domains with semicolons, so {"a.example.com",
                            // "b.example.org"} gives "a.example.com;b.example.org". The count
                            // check stops a separator after the last entry. HashSet order is
                            // unspecified, so the joined order can vary between runs.
                            int  count =0;
                            StringBuilder dnsDomainName = new StringBuilder();

                            for (String dnsDomain : dnsDomainNameSet)
                            {
                                dnsDomainName.append(dnsDomain);
                                SPWLog.getLogger().i("Printing DNS Domain Name = " + dnsDomain);

                                if(count != dnsDomainNameSet.size()-1)
                                    dnsDomainName.append(";");

                                count++;
                            }

                            SPWLog.getLogger().i("Printing Multiple DNS Server semi collan separated = " + dnsDomainName.toString());
                            wfe.setDomainSuffixMatch(dnsDomainName.toString());
                        }
                    }
                    SPWLog.getLogger().i("Updating the EAP type to EAP-TLS");
                }
            }

            // Removes all of this app's earlier suggestions before the replacement is submitted.
            clearStaleWiFiConfigurationAndroidQ(parameter.getWifiMgr());

            List<WifiNetworkSuggestion> modifySuggestionsList = createwificonfigurationAndroidQ(wfe);
            // Removing by the new list and then adding it replaces any suggestion that matches it.
            parameter.getWifiMgr().removeNetworkSuggestions(modifySuggestionsList);
            returnCodeWifiSuggestion = parameter.getWifiMgr().addNetworkSuggestions(modifySuggestionsList);
            SPWLog.getLogger().i("ReturnCode after WifiNetworkSuggestion Modified for Android 11 Device:" + returnCodeWifiSuggestion );

            IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

            final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {}
                }
            };

            // Registration happens after the add, so if it throws, the method returns -1 even
            // though the suggestion was already submitted.
            Context context = parameter.getMainActivity().getApplicationContext();
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
        catch (Exception e)
        {
            SPWLog.getLogger().i("Exception in Modifying wifi configuration for Android 11 Devices: "  + e.toString());
            e.printStackTrace();
            returnCodeWifiSuggestion = -1;
        }

        return returnCodeWifiSuggestion;
    }

    /**
     * Wraps the enterprise config in one WifiNetworkSuggestion for the current SSID, marked
     * hidden, given priority 1000 and requiring app interaction. Above Q the suggestion is also
     * marked as shared with the user. Builder exceptions are logged and rethrown, and both callers
     * turn them into -1.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public List<WifiNetworkSuggestion> createwificonfigurationAndroidQ(WifiEnterpriseConfig wfe) {
        SPWLog.getLogger().i("Create WifiConfiguration for Android 11 Devices");
        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();

        try
        {
            String sSSID = config.getCurrentConnectionSetting().getSSID();

            // setCredentialSharedWithUser exists only from API level R, which is why the two
            // builders differ.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q)
            {
                final WifiNetworkSuggestion suggestion =
                        new WifiNetworkSuggestion.Builder()
                                .setSsid(sSSID)
                                .setIsAppInteractionRequired(true)
                                .setIsHiddenSsid(true)
                                .setPriority(1000)
                                .setCredentialSharedWithUser(true)
                                .setWpa2EnterpriseConfig(wfe)
                                .build();
                suggestionsList.add(suggestion);
            }
            else
            {
                final WifiNetworkSuggestion suggestion =
                        new WifiNetworkSuggestion.Builder()
                                .setSsid(sSSID)
                                .setIsAppInteractionRequired(true)
                                .setIsHiddenSsid(true)
                                .setPriority(1000)
                                .setWpa2EnterpriseConfig(wfe)
                                .build();
                suggestionsList.add(suggestion);
            }
        }
        catch (Exception e)
        {
            SPWLog.getLogger().i("Exception in createwificonfiguration For Android 11 Devices: "  + e.toString());
            e.printStackTrace();
            throw e;
        }

        return suggestionsList;
    }

    /**
     * Builds the shared WifiConfiguration: quoted SSID, hidden, priority 1, WPA-EAP and IEEE
     * 802.1X key management, RSN and WPA protocols, and the listed group and pairwise ciphers.
     * Proxy settings are added when the connection setting has a PAC URL or a proxy address.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public WifiConfiguration createwificonfiguration() {

        WifiConfiguration mWifiConfig = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID inside double quotes, so Corp becomes "Corp".
        // clearStaleWiFiConfiguration builds the same quoted form to match saved networks.
        mWifiConfig.SSID = "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");
        mWifiConfig.status = WifiConfiguration.Status.ENABLED;
        mWifiConfig.hiddenSSID = true;
        mWifiConfig.priority = 1;

        // Each bit set is cleared before new bits are set, so only the listed values remain.
        mWifiConfig.allowedKeyManagement.clear();
        mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        mWifiConfig.allowedAuthAlgorithms.clear();

        mWifiConfig.allowedGroupCiphers.clear();
        mWifiConfig.allowedPairwiseCiphers.clear();
        mWifiConfig.allowedProtocols.clear();

        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        try {
            if((config.getCurrentConnectionSetting().getProxyAutoConfig() != null) || (config.getCurrentConnectionSetting().getProxyAddress() != null)) {
                // Above KITKAT_WATCH the ProxyInfo path handles either a PAC URL or a static
                // proxy. Below it, only a static proxy address is supported, and a PAC-only
                // setting is logged as no proxy.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    setWifiProxySettings(mWifiConfig, config.getCurrentConnectionSetting().getProxyAutoConfig(), config.getCurrentConnectionSetting().getProxyAddress(), config.getCurrentConnectionSetting().getProxyPort());
                } else {
                    if (config.getCurrentConnectionSetting().getProxyAddress() != null) {
                        setWifiProxySettingsForLegacy(mWifiConfig, config.getCurrentConnectionSetting().getProxyAddress(), config.getCurrentConnectionSetting().getProxyPort());
                    } else {
                        SPWLog.getLogger().i("No proxy configuration available");
                    }
                }
            }
        }catch(Exception e){
            // Both proxy helpers catch their own errors, so this catch mainly sees failures from
            // the connection-setting getters. The profile is then returned without a proxy.
            SPWLog.getLogger().e("Unable to set legacy proxy configuration : "+e.toString());
        }
        return mWifiConfig;
    }

    /**
     * Removes at most one saved network whose quoted SSID matches the current one, ignoring case,
     * and stops at the first match. The result of removeNetwork is only logged.
     */
    private void clearStaleWiFiConfiguration(WifiManager wifiMgr){
        String targetSsid =  "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");
        List<WifiConfiguration> list = wifiMgr.getConfiguredNetworks();
        if(!list.equals(Collections.EMPTY_LIST)) {
            for (WifiConfiguration i : list) {
                if(targetSsid.equalsIgnoreCase(i.SSID)){
                    Boolean bReturn = wifiMgr.removeNetwork(i.networkId);
                    SPWLog.getLogger().i("Removing previous wifi network configuration for SSID = " + targetSsid + " Status: " + bReturn.toString());
                    break;
                }
            }
        }
    }

    private void clearStaleWiFiConfigurationAndroidQ(WifiManager wifiMgr){
        String targetSsid =  "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");

        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>();

        // An empty list asks WifiManager to remove all suggestions this app added, not just those
        // for the target SSID. The SSID here appears only in the log.
        int suggestionRemoveStatus = wifiMgr.removeNetworkSuggestions(suggestionsList);

        if(suggestionRemoveStatus == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            SPWLog.getLogger().i("Removing previous wifi network configuration for SSID " + targetSsid + " is success for Android 11 Devices");
        }
        else
            SPWLog.getLogger().i("Removing previous wifi network configuration for SSID " + targetSsid + " is fail for Android 11 Devices:" + suggestionRemoveStatus);
    }

    /**
     * Reads a public field by name through reflection, including inherited public fields. Throws
     * NoSuchFieldException when no such field exists.
     */
    public static Object getField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        return f.get(obj);
    }

    /**
     * Reads a field declared directly on the object's runtime class, including private ones, by
     * forcing access. Fields inherited from superclasses are not found.
     */
    public static Object getDeclaredField(Object obj, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /**
     * Sets a public enum-typed field from a constant's name. With value "STATIC", the field gets
     * the STATIC constant of its own enum type. An unknown name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public static void setEnumField(Object obj, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Field f = obj.getClass().getField(name);
        f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
    }

    /**
     * Sets the proxySettings enum field: on the WifiConfiguration in the legacy path, and on the
     * IP configuration object in the newer one.
     */
    public static void setProxySettings(String assign , Object target)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        setEnumField(target, assign, "proxySettings");
    }

    /**
     * Sets up a legacy static proxy by reflection on hidden platform classes. It builds a
     * ProxyProperties from the host, the port and an empty exclusion list, sets it on the
     * profile's linkProperties, and marks proxySettings as STATIC. Inside this method, config is
     * the WifiConfiguration parameter, which hides the SPWWifiConfig field.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void setWifiProxySettingsForLegacy(WifiConfiguration config, String proxyAddress, int port)
    {
        if(config != null)
        {
            try
            {
                // A profile without a public linkProperties field throws NoSuchFieldException
                // here; the catch below handles it and the profile keeps no proxy.
                Object linkProperties = getField(config, "linkProperties");

                if(linkProperties != null)
                {
                    Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                    Class[] setHttpProxyParams = new Class[1];
                    setHttpProxyParams[0] = proxyPropertiesClass;
                    Class linkPropertiesClass = Class.forName("android.net.LinkProperties");
                    Method setHttpProxy = linkPropertiesClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
                    setHttpProxy.setAccessible(true);
                    Class[] proxyPropertiesCtorParamTypes = new Class[3];
                    proxyPropertiesCtorParamTypes[0] = String.class;
                    proxyPropertiesCtorParamTypes[1] = int.class;
                    proxyPropertiesCtorParamTypes[2] = String.class;
                    Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(proxyPropertiesCtorParamTypes);
                    Object[] proxyPropertiesCtorParams = new Object[3];
                    String assign = "STATIC";
                    proxyPropertiesCtorParams[0] = proxyAddress;
                    proxyPropertiesCtorParams[1] = port;
                    proxyPropertiesCtorParams[2] = "";

                    Object proxyProperties = proxyPropertiesCtor.newInstance(proxyPropertiesCtorParams);
                    Object [] setHttpProxyArgs= new Object[1];
                    setHttpProxyArgs[0] = proxyProperties;
                    setHttpProxy.invoke(linkProperties, setHttpProxyArgs);
                    // The mode is set after the proxy object, so a failure in any earlier step
                    // leaves proxySettings unchanged.
                    setProxySettings(assign, config);
                }
            }catch(Exception e)
            {
                // Any reflective failure is logged and swallowed, so the caller cannot tell
                // whether the proxy was applied.
                SPWLog.getLogger().i("GOT the following exception while setting proxy: " + e.toString());
            }
        }
    }

    /**
     * Sets up a proxy for newer platforms. It builds a ProxyInfo, passes it to the hidden
     * WifiConfiguration.setHttpProxy, and sets proxySettings on the private IP configuration
     * object. A PAC URL takes precedence over a static address when both are present. Here too,
     * config is the WifiConfiguration parameter, hiding the field of the same name.
     */
    void setWifiProxySettings(WifiConfiguration config, String PAC, String proxyAddress, int port)
    {

        if(config != null)
        {
            try
            {
                Class wifiConfigurationClass = Class.forName("android.net.wifi.WifiConfiguration");
                // Only checks that the class exists; a ClassNotFoundException sends the whole
                // method to the catch.
                Class.forName("android.net.IpConfiguration");
                Class proxyInfoClass = Class.forName("android.net.ProxyInfo");
                Class[] setHttpProxyParams = new Class[1];
                setHttpProxyParams[0] = proxyInfoClass;
                // getDeclaredMethod searches only WifiConfiguration itself, not its superclasses.
                Method setHttpProxy = wifiConfigurationClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
                setHttpProxy.setAccessible(true);

                Object ipConfig = getDeclaredField(config, "mIpConfiguration");

                if(ipConfig != null)
                {
                    Object proxyInfo = null;
                    Constructor proxyInfoConstructor;
                    Class[] proxyInfoCtorParamTypes;
                    String assign = "STATIC";

                    // The PAC path uses the one-argument ProxyInfo constructor and PAC mode.
                    // Otherwise the proxy is built from host, port and an empty exclusion list,
                    // with STATIC mode.
                    if(PAC != null)
                    {
                        proxyInfoCtorParamTypes = new Class[1];
                        proxyInfoCtorParamTypes[0] = String.class;
                        proxyInfoConstructor  = proxyInfoClass.getConstructor(proxyInfoCtorParamTypes);
                        Object proxyInfoCtorParams[] = new Object[1];
                        assign = "PAC";
                        proxyInfoCtorParams[0] = PAC;
                        proxyInfo = proxyInfoConstructor.newInstance(proxyInfoCtorParams);
                    }
                    else
                    {
                        proxyInfoCtorParamTypes = new Class[3];
                        proxyInfoCtorParamTypes[0] = String.class;
                        proxyInfoCtorParamTypes[1] = int.class;
                        proxyInfoCtorParamTypes[2] = String.class;

                        proxyInfoConstructor = proxyInfoClass.getConstructor(proxyInfoCtorParamTypes);

                        Object [] proxyInfoCtorParams= new Object[3];
                        proxyInfoCtorParams[0] = proxyAddress;
                        proxyInfoCtorParams[1] = port;
                        proxyInfoCtorParams[2] = "";

                        proxyInfo = proxyInfoConstructor.newInstance(proxyInfoCtorParams);
                    }

                    Object [] setHttpProxyArgs= new Object[1];
                    setHttpProxyArgs[0] = proxyInfo;

                    // The proxy goes on the profile, but the mode is set on the IP configuration
                    // object read from mIpConfiguration.
                    setHttpProxy.invoke(config, setHttpProxyArgs);
                    setProxySettings(assign, ipConfig);

                }
            }catch(Exception e)
            {
                // Failures are only logged, and createwificonfiguration returns the profile with
                // whatever was applied before the failure.
                SPWLog.getLogger().i("GOT the following exception while setting proxy: " + e.toString());
            }
        }
    }

}
