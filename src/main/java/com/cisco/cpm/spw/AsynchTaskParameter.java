/*
 * A shared state holder passed as the single argument to each worker AsyncTask, so results one
 * task stores, such as the session, server, profile and Wi-Fi config, are visible to the next.
 * Tasks read params[0], reach the UI handler and activity through it, and report back by
 * dispatching Handler messages. It also keeps one-way flags: server certificate validation stays
 * on until allowUntrustedServerCert turns it off, and the methods here only ever set the ISE host
 * and user-instruction acknowledgements to true. mAlertType records which user alert a task is
 * waiting on.
 */
package com.cisco.cpm.spw;

import android.net.wifi.WifiManager;
import android.os.Handler;

public class AsynchTaskParameter {

    /* Types of possible user alerts raised by worker tasks */
    enum eUserAlertType {
        ISE_HOSTNAME_VERIFICATION,
        UNTRUSTED_SSL_CERT,
        USER_INSTRUCTION_DISPLAY,
    }

    /**
     * These fields are package-private, so tasks read them directly, for example params[0].handler
     * and params[0].wifiConfigObject, as well as through the getters.
     */
    Handler                 handler                 = null;
    AndroidActivity         activity                = null;
    WifiManager             mgr                     = null;
    String                  sessionID               = null;
    String                  macAddress              = null;
    String                  GUID                    = null;
    String                  iseServer               = null;
    String                  isePort                 = null;
    String                  profileXmlStr           = null;
    SPWProfileObject        profileObject           = null;
    SPWWifiConfig           wifiConfigObject        = null;
    /**
     * Defaults to true, and the enrollment task passes validateServerCert() to the SCEP client; no
     * method here sets it back once allowUntrustedServerCert has cleared it.
     */
    boolean                 validateServerCert      = true;
    /**
     * Starts at ISE_HOSTNAME_VERIFICATION, so getAlertType reports that value until one of the
     * three alert setters runs.
     */
    eUserAlertType          mAlertType              = eUserAlertType.ISE_HOSTNAME_VERIFICATION;
    boolean                 iseHostAcknowledged     = false;
    boolean                 userInstructionDisplayed= false;
    boolean                 saveNetworkConflictFlag = false;

    public AsynchTaskParameter(AndroidActivity activity, Handler handler, WifiManager mgr) {
        this.handler = handler;
        this.activity = activity;
        this.mgr = mgr;
    }

    public Handler getHandler(){
        return handler;
    }

    public AndroidActivity getMainActivity(){
        return activity;
    }

    public WifiManager getWifiMgr(){
        return mgr;
    }

    public String getMacAddress(){
        return macAddress;
    }

    public String getGUID(){
        return GUID;
    }

    public String getSessionId(){
        return sessionID;
    }

    public String getISEServer(){
        return iseServer;
    }

    public String getISEPort(){
        return isePort;
    }

    public String getProfileXmlStr(){
        return profileXmlStr;
    }

    public SPWWifiConfig getSPWWifiConfig(){
        return wifiConfigObject;
    }

    public void setSPWWifiConfig(SPWWifiConfig wifiConfigObject){
        this.wifiConfigObject = wifiConfigObject;
    }

    public void setSessionId(String sessionId) {
        this.sessionID = sessionId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    public void setISEServer(String iseServer) {
        this.iseServer = iseServer;
    }

    public void setISEPort(String isePort) {
        this.isePort = isePort;
    }

    public void setProfileXmlStr(String profileXmlStr) {
        this.profileXmlStr = profileXmlStr;
    }

    public void allowUntrustedServerCert() {
        this.validateServerCert = false;
    }

    public boolean validateServerCert() {
        return this.validateServerCert;
    }

    public void waitOnSSLCertificateAck() {
        this.mAlertType = eUserAlertType.UNTRUSTED_SSL_CERT;
    }

    public void waitOnISEHostnameAck() {
        this.mAlertType = eUserAlertType.ISE_HOSTNAME_VERIFICATION;
    }

    /**
     * Only selects USER_INSTRUCTION_DISPLAY as the pending alert type; displayUserInstruction sets
     * the displayed flag separately.
     */
    public void displayedUserInstructionAck() {
        this.mAlertType = eUserAlertType.USER_INSTRUCTION_DISPLAY;
    }

    public eUserAlertType getAlertType () {
        return this.mAlertType;
    }

    public boolean isISEHostAcknowledged() {
        return iseHostAcknowledged;
    }

    public void acknowledgeISEHost() {
        this.iseHostAcknowledged = true;
    }

    public boolean isUserInstructionDisplayed() {
        return userInstructionDisplayed;
    }

    public void displayUserInstruction() {
        this.userInstructionDisplayed = true;
    }

    public boolean getSaveNetworkConflictFlag() {
        return this.saveNetworkConflictFlag;
    }

    public void setSaveNetworkConflictFlag(boolean flag) {
        this.saveNetworkConflictFlag = flag;
    }
}
