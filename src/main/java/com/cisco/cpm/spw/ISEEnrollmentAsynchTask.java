/*
 * Enrolls a client certificate off the UI thread. It generates an EC or RSA key pair as the
 * current CertInfo requires, then requests a certificate through EnrollmentUtility over SCEP or
 * EST. On success it stores the certificate and both keys back into that CertInfo. The outcome is
 * mapped to RETURNVALUES, with a TLS certificate-path failure singled out as CERT_EXCEPTION.
 * onPostExecute turns that into a handler message that advances the state machine, asks the user
 * to accept the server certificate, or reports an error.
 */
package com.cisco.cpm.spw;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.SPWWifiConfig.CertInfo;
import com.cisco.cpm.spw.SPWWifiConfig.CertInfo.KeyType;
import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.EnrollmentUtility;
import com.cisco.cpm.util.FileUtils;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.RETURNVALUES;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.jce.spec.ECParameterSpec;

public class ISEEnrollmentAsynchTask extends AsyncTask<AsynchTaskParameter, Void, RETURNVALUES> {

    /**
     * Names the Spongy Castle JCE provider; key generation throws NoSuchProviderException unless
     * that provider is registered.
     */
    private static final String PROVIDER        = "SC";
    private static final String EC              = "EC";
    private static final String RSA             = "RSA";

    AsynchTaskParameter[] params                             = null;
    SPWProfileObject profileObject                       = new SPWProfileObject();
    boolean credentialPasswordRequired   = false;
    AndroidActivity activity                             = null;

    @Override
    protected RETURNVALUES doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        // Kept so onPostExecute can load the error string resource.
        this.activity = params[0].getMainActivity();
        try{
            SPWWifiConfig configObject = params[0].getSPWWifiConfig();

            SPWLog.getLogger().i("Making SCEP call");
            // The pair is made first because it is handed to EnrollmentUtility, and its keys are
            // saved only after a certificate comes back.
            KeyPair keypair = genKeyPair(configObject.getCurrentCertInfo());

            String macAddr = params[0].getMacAddress();

            // override the challenge password supplied from session
            String chPwd = configObject.getCurrentCertInfo().getChPwd();
            // A challenge password from the certificate settings takes priority; without one, the
            // session value is sent as the challenge.
            if (chPwd == null) {
                chPwd = configObject.getSession();
            }

            // EST is used only when SCEP is not requested, the native EST client is enabled and
            // the SDK is at least M (API 23). For example, SCEP off and native EST on, but running
            // on API 22, still goes through SCEP.
            EnrollmentUtility enrollUtil = null;
            // Use SCEP unless SCEP is not requested, the native EST client
            // is enabled and the platform supports it
            if (configObject.useSCEPEnrollment() == true ||
                configObject.useESTNativeClient() == false ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                SPWLog.getLogger().i("Making SCEP call");
                // The SCEP variant takes the PKI URL, the initial and pending retry counts and
                // timeouts, and whether to validate the server certificate.
                enrollUtil = new EnrollmentUtility(configObject.getIdentity(),
                            configObject.getCurrentCertInfo().getSubject(),
                            chPwd,
                            configObject.getPKIUrl(),
                            keypair,
                            macAddr,
                            configObject.getGUID(),
                            configObject.getSCEPInitialRetryCnt(),
                            configObject.getSCEPInitialTimeout(),
                            configObject.getSCEPPendingRetryCnt(),
                            configObject.getSCEPPendingTimeout(),
                            params[0].validateServerCert());
            } else {
                SPWLog.getLogger().i("Making EST call");
                // The EST variant adds the account password, the EST server host, port and
                // certificate chain, and the curve name, and does not take validateServerCert.
                enrollUtil = new EnrollmentUtility(configObject.getIdentity(),
                            configObject.getPassword(),
                            configObject.getCurrentCertInfo().getSubject(),
                            chPwd,
                            keypair,
                            macAddr,
                            configObject.getGUID(),
                            configObject.getESTSvrHost(),
                            configObject.getESTSvrPort(),
                            configObject.getCurrentCertInfo().getCurveType().getCurveName(),
                            configObject.getESTSvrCertChain());
            }
            // Blocks this worker thread for the whole network exchange; a null result counts as
            // failure rather than an exception.
            X509Certificate cert = enrollUtil.getCertificate();

            if (cert == null) {
                SPWLog.getLogger().e("Unable to download certificate "
                        + configObject.getIdentity() + " " + configObject.getSession());
                return RETURNVALUES.FAILED;
            }

            // store the enrolled certificate and key pair
            configObject.getCurrentCertInfo().setCert(cert);
            // The certificate and keys are set only after a non-null certificate arrives, so a
            // failed attempt leaves the CertInfo's earlier values in place.
            configObject.getCurrentCertInfo().setPrivateKey(keypair.getPrivate());
            configObject.getCurrentCertInfo().setPublicKey(keypair.getPublic());

        } catch(SSLHandshakeException se) {
            SPWLog.getLogger().e("ISEEnrollmentAsynchTask", se);
            SPWLog.getLogger().e(se.getMessage());
            // A handshake failure whose message mentions CertPathValidatorException means the
            // server chain did not validate, and the UI can resolve that by asking the user. Any
            // other handshake error, or a null message, is a plain failure.
            return (se.getMessage() != null && se.getMessage().contains("CertPathValidatorException"))
                        ? RETURNVALUES.CERT_EXCEPTION : RETURNVALUES.FAILED;
        } catch(Exception e) {
            SPWLog.getLogger().e("ISEEnrollmentAsynchTask", e);
            SPWLog.getLogger().e(e.getMessage());
            return RETURNVALUES.FAILED;
        }
        return RETURNVALUES.PASSED;
    }

    @Override
    protected void onPostExecute(RETURNVALUES result) {
        Message msg = params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        // PASSED advances to SCEP_DONE for both SCEP and EST enrollments.
        if (result == RETURNVALUES.PASSED){
            bundle.putString(SPWConstants.USERINPUT_KEY, SPWConstants.USERINPUT_YES);
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.SCEP_DONE.toString());
            msg.what = STATEENUM.SCEP_DONE.ordinal();
        } else if (result == RETURNVALUES.CERT_EXCEPTION) {
            // CERT_EXCEPTION leads to ASK_CERT_PERMISSION and records PROFILE_DOWNLOADED as the
            // previous state for the handler.
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.ASK_CERT_PERMISSION.toString());
            bundle.putString(SPWConstants.PREV_STATE,
                    STATEENUM.PROFILE_DOWNLOADED.toString());
            msg.what = STATEENUM.ASK_CERT_PERMISSION.ordinal();
        } else {
            // FAILED and any other value end here with the cert_gen_failed message.
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.EXCEPTION.toString());
            bundle.putString(SPWConstants.ERRORCODE_KEY,
                    activity.getString(R.string.cert_gen_failed));
            msg.what = STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(bundle);
        // Delivered synchronously on the UI thread through dispatchMessage.
        params[0].handler.dispatchMessage(msg);
    }

    @SuppressLint("TrulyRandom")
    private KeyPair genKeyPair(CertInfo certInfo)
                throws NoSuchAlgorithmException, NoSuchProviderException,
                InvalidAlgorithmParameterException {
        KeyPair keypair;

        // KeyType EC uses a named curve; every other key type falls through to RSA with
        // getKeySize().
        if (certInfo.getKeyType() == KeyType.EC) {
            String curveName = certInfo.getCurveType().getCurveName();
            SPWLog.getLogger().i("Generating EC key with curve type: " + curveName);
            // The Spongy Castle named-curve parameters are rebuilt as an ECNamedCurveSpec, which
            // is a java.security ECParameterSpec that KeyPairGenerator.initialize accepts.
            ECParameterSpec bcSpec = ECNamedCurveTable.getParameterSpec(curveName);
            java.security.spec.ECParameterSpec ecSpec =
                        new ECNamedCurveSpec(curveName, bcSpec.getCurve(),
                        bcSpec.getG(), bcSpec.getN(), bcSpec.getH(), bcSpec.getSeed());

            KeyPairGenerator gen  = KeyPairGenerator.getInstance(EC, PROVIDER);
            gen.initialize(ecSpec);
            keypair = gen.generateKeyPair();
        } else {
            int keySize = certInfo.getKeySize();
            SPWLog.getLogger().i("Generating RSA key with key size: " + keySize);

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA, PROVIDER);
            // The RSA key size comes straight from CertInfo, so 2048 gives a 2048-bit modulus,
            // seeded by a fresh SecureRandom.
            keyGen.initialize(keySize, new SecureRandom());
            keypair = keyGen.generateKeyPair();
        }
        return keypair;
    }

    // Writes the user certificate to the default certificate storage directory.
    private void writeToExternalStorage(X509Certificate cert) throws Exception{
        try{
            String certName = params[0].getSPWWifiConfig().getIdentity() + ".crt";
            File certsDir = FileUtils.getDefaultCertStorageDir();
            File f = new File(certsDir, certName);

            SPWLog.getLogger().i("writing user cert to " + f.getAbsolutePath());
            FileOutputStream fOut = new FileOutputStream(f);

            fOut.write(cert.getEncoded());
            fOut.close();
            params[0].getSPWWifiConfig().setCertsDir(certsDir);
        } catch (Exception e) {
            SPWLog.getLogger().e("Error writing cert " + params[0].getSPWWifiConfig().getIdentity(), e);
            throw e;
        }
   }
}
