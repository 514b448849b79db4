/*
 * Holds one device's provisioning configuration: SCEP and EST enrollment endpoints and options,
 * identity and password, CA certificates, and two collections that a caller builds and then walks.
 * ConnectionSettings entries go into an ordered list. CertInfo entries go into a map keyed by
 * certificate template id, with a parallel set recording which ids have been seen. Each collection
 * has a cursor: a create call appends an entry and makes it current, a start call positions on the
 * first entry, and move calls advance. The iterators behind the cursors are transient, so after
 * deserialization a start call must come before any move call.
 */
package com.cisco.cpm.spw;

import java.io.File;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class SPWWifiConfig implements Serializable {

	private static final long serialVersionUID = 2647490956366923370L;

	/**
	 * Retry counts and timeouts are kept as raw strings and are null until set; nothing here
	 * parses or range-checks them.
	 */
	private String mSCEPInitialRetryCnt;
	private String mSCEPInitialTimeout;

	private String mSCEPPendingRetryCnt;
	private String mSCEPPendingTimeout;

	public X509Certificate getCaCert() {
        return caCert;
    }

    public void setCaCert(X509Certificate caCert) {
        this.caCert = caCert;
    }

	public String getSCEPInitialRetryCnt() {
		return mSCEPInitialRetryCnt;
	}

	public void setSCEPInitialRetryCnt(String mSCEPInitialRetryCnt) {
		this.mSCEPInitialRetryCnt = mSCEPInitialRetryCnt;
	}

	public String getSCEPInitialTimeout() {
		return mSCEPInitialTimeout;
	}

	public void setSCEPInitialTimeout(String mSCEPInitialTimeout) {
		this.mSCEPInitialTimeout = mSCEPInitialTimeout;
	}

	public String getSCEPPendingRetryCnt() {
		return mSCEPPendingRetryCnt;
	}

	public void setSCEPPendingRetryCnt(String mSCEPPendingRetryCnt) {
		this.mSCEPPendingRetryCnt = mSCEPPendingRetryCnt;
	}

	public String getSCEPPendingTimeout() {
		return mSCEPPendingTimeout;
	}

	public void setSCEPPendingTimeout(String mSCEPPendingTimeout) {
		this.mSCEPPendingTimeout = mSCEPPendingTimeout;
	}

	/**
	 * Only setIdentity assigns this, so it stays empty until that runs.
	 */
	private String identityWihoutSpecialChars = "";
	/**
	 * Public field; assigning it directly bypasses setIdentity and leaves
	 * identityWihoutSpecialChars out of step with it.
	 */
	public String identity = "";

	private String pkiURL = "";
	private String redirectURL = "";
	private String sessionId = "";
	private String macAddress = "";
	private String GUID = "";
	/**
	 * Exposed through the intermediate-certificate accessors; the getter returns and the setter
	 * stores this same list reference, so a caller's edits to the returned list show up here.
	 */
	private ArrayList<String> caCerts = new ArrayList<String>();
	private File certsDir = null;
	private X509Certificate caCert = null;

	private boolean retryUnlock = false;
	private String password = "";
	private boolean bRequirePwd = false;
	private boolean bHasTLS = false;

	// ISE
	private String estSvrChain = "";
	private String estSvrHostName = "";
	private String domainName = "";
	private int estSvrPort = 0;

	private boolean bUseESTNativeClient = false;
	private boolean bUseSCEPEnrollment = false;

	private boolean isWifiNetworkModified = false;

	private String serverHostName = "";

	/**
	 * Kept in creation order; startConnectionSettingIteration and moveToNextConnectionSetting walk
	 * it through connIterator, with currentConnSetting as the cursor.
	 */
	private ArrayList<ConnectionSettings> connSettings = new ArrayList<ConnectionSettings>();
	private ConnectionSettings currentConnSetting = null;
	/**
	 * Not serialized, so it is null after deserialization until startConnectionSettingIteration
	 * runs again.
	 */
	private transient Iterator<ConnectionSettings> connIterator = null;

	/**
	 * Keyed by the template id exactly as passed to createAndSetCurrentCertInfo, while each
	 * CertInfo keeps a stripped copy of that id.
	 */
	private HashMap<String, CertInfo> certsInfo = new HashMap<String, CertInfo>();
	/**
	 * Holds the same ids as the keys of certsInfo; isNewTemplate and getCertInfo consult this set
	 * rather than the map.
	 */
	private HashSet<String> uniqueCertTemplates = new HashSet<String>();
	/**
	 * Transient like connIterator; startCertInfoIteration must rebuild it before
	 * moveToNextCertInfo is used.
	 */
	private transient Iterator<Map.Entry<String, CertInfo>> certsInfoIter = null;
	private CertInfo currentCertsInfo = null;

	public File getCertsDir() {
		return certsDir;
	}

	public void setCertsDir(File certsDir) {
		this.certsDir = certsDir;
	}

	public ArrayList<String> getIntermediateCerts() {
		return caCerts;
	}

	public void setIntermediateCerts(ArrayList<String> intermediateCerts) {
		this.caCerts = intermediateCerts;
	}

	public void setPKIUrl(String pkiURL) {
		this.pkiURL = pkiURL;
	}

	public String getPKIUrl() {
		return pkiURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setMAC(String mac) {
		this.macAddress = mac;
	}

	public String getMAC() {
		return macAddress;
	}

	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	public String getGUID() {
		return GUID;
	}

	public void setSession(String session) {
		this.sessionId = session;
	}

	public String getSession() {
		return sessionId;
	}

	public boolean getretryUnlock() {
		return retryUnlock;
	}

	public void setretryUnlock(boolean retryUnlock) {
		this.retryUnlock = retryUnlock;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRequirePwd(boolean val) {
		this.bRequirePwd = val;
	}

	public boolean needPassword() {
		return bRequirePwd;
	}

	public void setHasTLS(boolean val) {
		this.bHasTLS = val;
	}

	public boolean hasTLS() {
		return bHasTLS;
	}

	public void setIsWifiNetworkModified(boolean isWifiNetworkModified) {
		this.isWifiNetworkModified = isWifiNetworkModified;
	}

	public boolean isWifiNetworkModified() {
		return isWifiNetworkModified;
	}

	public void setServerHostName(String serverHostName) {
		this.serverHostName = serverHostName;
	}

	public String getServerHostName() {
		return serverHostName;
	}

	/**
	 * Returns the literal string "null" whatever the state, so printing this object shows none of
	 * its values.
	 */
	@Override
	public String toString() {
		String result = "null";

		return result;
	}

	/**
	 * For example, "john.doe-1" is stored unchanged as identity and as "johndoe1" in the stripped
	 * copy; an identity made only of symbols yields an empty stripped copy.
	 */
	public void setIdentity(String identity){
		this.identity = identity;
		// Keep only [A-Z], [a-z] and [0-9] from the user name for the certificate subject name.
		try{
			// The find check only skips replaceAll when there is nothing to strip; both branches
			// give the same result for non-null input.
			Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
			if(pattern.matcher(identity).find()) {
			   String splEx = identity.replaceAll("[^A-Za-z0-9]", "");
		       this.identityWihoutSpecialChars = splEx;
		    } else {
		        this.identityWihoutSpecialChars = identity; //original input identity is good so retain.
		    }
		}catch(Exception e){
			// A null identity makes matcher throw, so this branch stores null as the stripped copy
			// as well.
			this.identityWihoutSpecialChars = identity;
		}
	}

	public String getIdentity(){
		return identity;
	}

	public String getIdentityWithoutSpecialCharacters(){
		return this.identityWihoutSpecialChars;
	}
	// EST
	public void setESTSvrCertChain(String chain) {
	    estSvrChain = chain;
	}

	public String getESTSvrCertChain() {
	    return estSvrChain;
	}

	public void setESTSvrHost(String host) {
	    estSvrHostName = host;
	}

	public String getESTSvrHost() {
	    return estSvrHostName;
	}

	public void setISEDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getISEDomainName() {
		return domainName;
	}

	public void setESTSvrPort(int port) {
	    estSvrPort = port;
	}

	public int getESTSvrPort() {
	    return estSvrPort;
	}

	public boolean useESTNativeClient() {
	    return bUseESTNativeClient;
	}

	public void setUseESTNativeClient(boolean usage) {

	    bUseESTNativeClient = usage;
	}

	public boolean useSCEPEnrollment() {
		return bUseSCEPEnrollment;
	}

	public void setUseSCEPEnrollment(boolean usage) {
		bUseSCEPEnrollment = usage;
	}

	/**
	 * Restarts from the first entry and skips any entry whose connection type is "wired" in any
	 * letter case, returning true at the first other one. A null connection type would throw here,
	 * though entries start with an empty type.
	 */
	public boolean startConnectionSettingIteration() {
		connIterator = connSettings.iterator();

		while (connIterator.hasNext()) {
			currentConnSetting = connIterator.next();

			if (!currentConnSetting.getConnectionType().equalsIgnoreCase("wired")) {
				return true;
			}
		}

		// False means no non-wired entry exists; currentConnSetting then still holds the last
		// entry examined, which is a wired one, or its earlier value if the list is empty.
		return false;
	}



	public ConnectionSettings getCurrentConnectionSetting() {
		return currentConnSetting;
	}

	/**
	 * Continues from the last position with the same wired-skipping rule. It needs a prior
	 * startConnectionSettingIteration on this object, since connIterator is null otherwise, and it
	 * returns false once the list is exhausted.
	 */
	public boolean moveToNextConnectionSetting() {
		while (connIterator.hasNext()) {
			currentConnSetting = connIterator.next();

			if (!currentConnSetting.getConnectionType().equalsIgnoreCase("wired")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Appends and makes the new entry current without touching connIterator; an ArrayList iterator
	 * throws ConcurrentModificationException on its next step after such an add, so iteration has
	 * to be restarted after adding.
	 */
	public boolean createAndSetCurrentConnSetting() {
		ConnectionSettings conn = new ConnectionSettings();
		connSettings.add(conn);
		currentConnSetting = conn;
		return true;
	}

	/**
	 * Positions on the first entry in HashMap order, which is unspecified and need not match
	 * insertion order. On an empty map it returns false and leaves currentCertsInfo unchanged.
	 */
	public boolean startCertInfoIteration() {
		boolean bRetVal = false;
		certsInfoIter = certsInfo.entrySet().iterator();
		if (certsInfoIter.hasNext()) {
			Map.Entry<String, CertInfo> pairs = certsInfoIter.next();
			currentCertsInfo = pairs.getValue();
			bRetVal = true;
		}
		return bRetVal;
	}

	public CertInfo getCurrentCertInfo() {
		return currentCertsInfo;
	}

	/**
	 * Unlike the connection walk, nothing is skipped; at the end it returns false with the cursor
	 * left on the last entry.
	 */
	public boolean moveToNextCertInfo() {
		boolean bRetVal = false;
		if (certsInfoIter.hasNext()) {
			Map.Entry<String, CertInfo> pairs = certsInfoIter.next();
			currentCertsInfo = pairs.getValue();
			bRetVal = true;
		}
		return bRetVal;
	}

	/**
	 * A repeated id replaces the earlier CertInfo in the map, dropping any certificate or keys
	 * stored on it; isNewTemplate lets callers check first. A null id throws inside
	 * setCertTemplateId before the set or map is touched.
	 */
	public boolean createAndSetCurrentCertInfo(String certTemplateId) {
		CertInfo cinfo = new CertInfo();
		cinfo.setCertTemplateId(certTemplateId);
		uniqueCertTemplates.add(certTemplateId);
		certsInfo.put(certTemplateId, cinfo);
		currentCertsInfo = cinfo;
		return true;
	}

	public boolean isNewTemplate(String certTemplateId) {
		return !uniqueCertTemplates.contains(certTemplateId);
	}

	/**
	 * Returns null for an id never passed to createAndSetCurrentCertInfo; the lookup uses the
	 * unstripped id.
	 */
	public CertInfo getCertInfo(String certTemplateId) {
		if (uniqueCertTemplates.contains(certTemplateId))
			return certsInfo.get(certTemplateId);
		return null;
	}

	/**
	 * Per-template record of subject, key parameters, certificate, key pair and a password string;
	 * as a static nested class it holds no reference to an enclosing SPWWifiConfig.
	 */
	public static class CertInfo implements Serializable {
	    public enum KeyType {
			RSA, EC
		}

		/**
		 * Each constant carries a hyphenated curve name, for example P256 gives "P-256" from
		 * getCurveName.
		 */
		public enum CurveType {
			P192("P-192"),
			P256("P-256"),
			P384("P-384"),
			P521("P-521");

			private final String curveName;

			CurveType(String curveName) {
				this.curveName = curveName;
			}

			public String getCurveName() {
				return curveName;
			}
		}
	    private String mChPwd;

	    private String subject = null;
	    private X509Certificate cert = null;
		private PrivateKey pkey = null;
		private PublicKey publicKey = null;
	    /**
	     * Defaults are RSA, 2048 bits and curve P-384; keySize and curveType keep their values
	     * whichever keyType is set, and nothing here links them.
	     */
	    private KeyType keyType = KeyType.RSA;
		private int keySize = 2048;
		private CurveType curveType = CurveType.P384;
		private String mCertTemplateId = null;
	    public String getSubject() {
	        return subject;
	    }

	    public void setSubject(String sub) {
	        subject = sub;
	    }
	    public int getKeySize() {
	        return keySize;
	    }

	    public void setKeySize(int keySize) {
	        this.keySize = keySize;
	    }
	    public X509Certificate getCert() {
	        return cert;
	    }

	    public void setCert(X509Certificate cert) {
	        this.cert = cert;
	    }

		public PrivateKey getPrivateKey() {
			return pkey;
		}

		public void setPrivateKey(PrivateKey key) {
			this.pkey = key;
		}

		public PublicKey getPublicKey() {
			return publicKey;
		}

		public void setPublicKey(PublicKey publicKey) {
			this.publicKey = publicKey;
		}

		public String getChPwd() {
			return mChPwd;
		}

		public void setChPwd(String chPwd) {
			this.mChPwd = chPwd;
		}

		public String getCertTemplateId() {
			return mCertTemplateId;
		}

		public void setCertTemplateId(String certTemplateId) {
			// Strips every character outside A-Z, a-z and 0-9, so "EAP-TLS_1" becomes "EAPTLS1"; a
			// null argument throws NullPointerException.
			this.mCertTemplateId = certTemplateId.replaceAll("[^A-Za-z0-9]", "");
		}

		public KeyType getKeyType() {
		    return keyType;
        }

        public void setKeyType(KeyType keyType) {
		    this.keyType = keyType;
        }

        public CurveType getCurveType() {
			return curveType;
		}

		public void setCurveType(CurveType curveType) {
			this.curveType = curveType;
		}
	}

	/**
	 * Settings for one network entry; as a non-static inner class each instance holds a reference
	 * to the SPWWifiConfig that created it, and createAndSetCurrentConnSetting creates them.
	 */
	public class ConnectionSettings implements Serializable {
		private String ssid = "";
		private String certTemplateId = null;
		private String eapOuterMethod = "";
		private String encryptionType = "";
		private boolean enableServerCertValidation = false;


		private String certificateAttributes = "";

		private String eapInnerMethod = "";
		/**
		 * The outer iteration compares this case-insensitively with "wired"; the empty default
		 * counts as non-wired.
		 */
		private String connectionType = "";

		// Proxy auto-configuration script
		private String proxyAutoConfig;
		/**
		 * Null until set; the port defaults to 8080 whether or not an address exists.
		 */
		private String mProxyAddress = null;
		private int mProxyPort = 8080;

		private boolean retryAfterDeletingWiFiConf = false;

		public String getSSID() {
			return ssid;
		}

		public String getCertTemplateId() {
			return certTemplateId;
		}

		public String getOuterEAPMethod() {
			return eapOuterMethod;
		}

		public String getInnerEAPMethod() {
			return eapInnerMethod;
		}

		public String getEncryptionType() {
			return encryptionType;
		}

		public String getConnectionType() {
			return connectionType;
		}

		public void setCertTemplateId(String certTemplateId) {
			this.certTemplateId = certTemplateId;
		}

		public void setSSID(String ssid) {
			this.ssid = ssid;
		}

		public void setConnectionType(String connectionType) {
			this.connectionType = connectionType;
		}

		public void setEncryptionType(String encryptionType) {
			this.encryptionType = encryptionType;
		}

		public void setEnableServerCertValidation(boolean enableServerCertValidation) {
			this.enableServerCertValidation = enableServerCertValidation;
		}

		public String getProxyAddress() {
			return mProxyAddress;
		}

		public void setProxyAddress(String proxyAddress) {
			this.mProxyAddress = proxyAddress;
		}

		public int getProxyPort() {
			return mProxyPort;
		}

		public void setProxyPort(int port) {
			this.mProxyPort = port;
		}

		public void setCertificateAttributes(String certificateAttributes) {
			this.certificateAttributes = certificateAttributes;
		}

		public void setOuterEAPMethod(String outerEAPMethod) {
			this.eapOuterMethod = outerEAPMethod;
		}

		public void setInnerEAPMethod(String innerEAPMethod) {
			this.eapInnerMethod = innerEAPMethod;
		}
		public String getProxyAutoConfig() {
		    return proxyAutoConfig;
		}

		public void setProxyAutoConfig(String typeValue) {
			proxyAutoConfig = typeValue;
		}
		public boolean getRetryAfterDeletingWiFiConf() { return retryAfterDeletingWiFiConf; }
		public void setRetryAfterDeletingWiFiConf(boolean retryWifi) {
			retryAfterDeletingWiFiConf = retryWifi;
		}
	}

}
