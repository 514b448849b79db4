/*
 * Runs off the UI thread. It takes the certificate bodies held in the Wi-Fi config, wraps each one
 * in PEM armour and parses it, and keeps the first certificate whose subject equals its issuer.
 * Below API 15 the chosen certificate is also written as DER to iseca.crt in the config's certs
 * directory. Any old identity certificate file is then deleted. onPostExecute turns the Boolean
 * result into a state-machine message for the handler.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.openssl.PEMReader;

/**
 * Picks the self-signed root CA out of the certificates the server sent, stores it in the Wi-Fi
 * config, and reports CA_CERT_DOWNLOADED or EXCEPTION to the handler.
 */
public class ISECACertSavingAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Boolean> {

    /**
     * File name under getCertsDir() for the DER copy of the root CA on older platforms.
     */
    static final String     CACERT_FILENAME                = "iseca.crt";

    AsynchTaskParameter[] params                             = null;
    SPWProfileObject profileObject                       = new SPWProfileObject();
    boolean credentialPasswordRequired              = false;

    @Override
    protected Boolean doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        try{
            // create ISE CA cert file
            ArrayList <String> certs = params[0].wifiConfigObject.getIntermediateCerts();
            // A null list fails the task; an empty list skips the loop and fails as "no root CA".
            if (certs == null) {
                SPWLog.getLogger().e("ERROR: No CA certs downloaded from ISE server");
                return Boolean.FALSE;
            }
            boolean bFoundRootCA = false;
            X509CertificateObject cert = null;
            for (int i=0; i<certs.size(); i++) {
                StringBuffer caCertStr = new StringBuffer();

                // Each stored string holds only the certificate body, so the PEM header and footer
                // are added here before PEMReader can parse it.
                caCertStr.append("-----BEGIN CERTIFICATE-----\n").append(certs.get(i));
                caCertStr.append("\n-----END CERTIFICATE-----");
                caCertStr.append("\n");
                SPWLog.getLogger().i("Received CA cert = " + caCertStr.toString());
                PEMReader pemReader =  new PEMReader(new StringReader(caCertStr.toString()));
                // The cast throws if the parsed object is not a certificate; the catch below then
                // turns that into a FALSE result.
                cert = (X509CertificateObject) pemReader.readObject();
                SPWLog.getLogger().i("Subject name = " + cert.getSubjectDN().toString());
                SPWLog.getLogger().i("Issuer name = " + cert.getIssuerDN().toString());
                cert.getSubjectAlternativeNames();
                // A self-signed root is recognised by a case-insensitive match of the subject and
                // issuer DN strings. For example, with [intermediate, root] the loop stops at
                // index 1 and leaves cert pointing at the root.
                if ((cert.getSubjectDN().toString().equalsIgnoreCase(cert.getIssuerDN().toString()))){
                    SPWLog.getLogger().i("Writing CA cert = " + caCertStr.toString());
                    bFoundRootCA = true;
                    break;
                }
            }
            if (bFoundRootCA==false){
                SPWLog.getLogger().e("ERROR: No Root CA downloaded from ISE server");
                return Boolean.FALSE;
            }
            params[0].getSPWWifiConfig().setCaCert(cert);
            // Only below ICE_CREAM_SANDWICH_MR1 (API 15) is the certificate also saved as a file;
            // newer versions skip the file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                writeCert(cert);
            }
            // remove any previously stored identity cert
            String identityCert =  params[0].getSPWWifiConfig().getIdentity() + ".crt";
            File f = new File(params[0].getSPWWifiConfig().getCertsDir(), identityCert);
            if(f.exists()){
                f.delete();
            }
        } catch(Exception e) {
            SPWLog.getLogger().e("ISECACertUploaderAsynchTask", e);
            SPWLog.getLogger().e(e.getMessage());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Writes the DER encoding, not PEM, and closes the stream in finally even when the write
     * fails. It relies on doInBackground having set params.
     */
    private void writeCert(X509Certificate cert) throws IOException, CertificateEncodingException  {
        File f = new File(params[0].getSPWWifiConfig().getCertsDir(), CACERT_FILENAME);
        SPWLog.getLogger().i("Writing CA cert = " + cert.toString());
        FileOutputStream fOut = new FileOutputStream(f);
        try {
            fOut.write(cert.getEncoded());
        } finally {
            fOut.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after doInBackground. dispatchMessage calls the handler
        // synchronously instead of queueing the message.
        Message msg = params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        if (result){
            // Success carries USERINPUT_YES and the state CA_CERT_DOWNLOADED, with what set to
            // that enum's ordinal so the handler can switch on either.
            bundle.putString(SPWConstants.USERINPUT_KEY, SPWConstants.USERINPUT_YES);
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.CA_CERT_DOWNLOADED.toString());
            msg.what = STATEENUM.CA_CERT_DOWNLOADED.ordinal();
        } else {
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.EXCEPTION.toString());
            bundle.putString(SPWConstants.ERRORCODE_KEY,
                    params[0].getMainActivity().getString(R.string.ca_cert_failed));
            msg.what = STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(bundle);
        params[0].handler.dispatchMessage(msg);
    }

}
