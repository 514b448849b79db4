/*
 * Fetches the profile over HTTPS in the background and reports one STATEENUM to the handler. If
 * the host is not yet acknowledged, doInBackground opens the permission dialog on the UI thread
 * and returns null, which onPostExecute treats as "send nothing". On success the raw XML and the
 * parsed SPWWifiConfig are stored on the shared AsynchTaskParameter and in the database, and
 * PROFILE_DOWNLOADED is sent. A certificate failure in the handshake yields ASK_CERT_PERMISSION,
 * and every other failure yields EXCEPTION with an error text. params is set in doInBackground and
 * read in onPostExecute.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.FileUtils;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWDatabaseHandler;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWProfileSAXHandler;
import com.cisco.cpm.util.SPWSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Downloads the profile from the discovered ISE server once the user has approved the host, and
 * stores it on the parameter and in the database. An untrusted server certificate asks the user
 * first; after Connect the download runs without validation.
 */
public class ISEDownloadProfileAsynchTask extends AsyncTask<AsynchTaskParameter, Void, STATEENUM> {

    /**
     * Serves as both the connect and the read timeout.
     */
    private static final int    TIMEOUT_MS  = 15000;

    AsynchTaskParameter[]       params      = null;

    @Override
    protected STATEENUM doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        // Declared final so the anonymous Runnable below can capture it.
        final AsynchTaskParameter parameter = params[0];
        if (!parameter.isISEHostAcknowledged()) {
            // The dialog's Proceed leads to RESUME_AFTER_ISEHOST_APPROVED, which runs this task again
            parameter.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parameter.getMainActivity().askPermissionForDownload();
                }
            });
            return null;
        }
        try {
            URL url = new URL("https://" + parameter.getISEServer() + ":"
                    + parameter.getISEPort() + "/auth/profile.xml");
            SPWLog.getLogger().i("Downloading profile from " + url);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // validateServerCert() is false only after the user accepted the untrusted
            // certificate; then SPWSSLSocketFactory replaces the default factory. Otherwise the
            // platform trust store decides.
            if (!parameter.validateServerCert()) {
                connection.setSSLSocketFactory(new SPWSSLSocketFactory());
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The session from discovery travels in a Session-Id header. A session the server does
            // not know gives a non-200 code and therefore EXCEPTION.
            connection.setRequestProperty("Session-Id", parameter.getSessionId());
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other 2xx code, or a redirect, counts as a failure.
            if (code != HttpsURLConnection.HTTP_OK) {
                SPWLog.getLogger().e("Profile download failed, response code " + code);
                return STATEENUM.EXCEPTION;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buf = new byte[4096];
            // Reads 4 KB chunks until -1. The body is decoded only once it is complete, so no
            // UTF-8 sequence is split at a chunk boundary.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            String xml = body.toString("UTF-8");

            // A null result means the XML did not parse into a profile.
            SPWWifiConfig config = new SPWProfileSAXHandler().getSPWProfileObject(xml);
            if (config == null) {
                SPWLog.getLogger().e("Unable to parse the downloaded profile");
                return STATEENUM.EXCEPTION;
            }
            // The certificate directory is set before the config is stored, so both the parameter
            // copy and the database copy carry it.
            config.setCertsDir(FileUtils.getDefaultCertStorageDir());
            parameter.setProfileXmlStr(xml);
            parameter.setSPWWifiConfig(config);
            new SPWDatabaseHandler(parameter.getMainActivity()).addObject(config);
            SPWLog.getLogger().i("Profile downloaded for session " + config.getSession());
            return STATEENUM.PROFILE_DOWNLOADED;
        } catch (SSLHandshakeException e) {
            SPWLog.getLogger().e("ISEDownloadProfileAsynchTask", e);
            // Walks the whole cause chain because the CertificateException may sit below the
            // direct cause. Other handshake failures, such as a protocol mismatch, fall through to
            // EXCEPTION.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateException) {
                    return STATEENUM.ASK_CERT_PERMISSION;
                }
            }
            return STATEENUM.EXCEPTION;
        } catch (Exception e) {
            SPWLog.getLogger().e("ISEDownloadProfileAsynchTask", e);
            return STATEENUM.EXCEPTION;
        }
    }

    @Override
    protected void onPostExecute(STATEENUM result) {
        // Null means the host dialog was shown instead; answering that dialog starts this task
        // again.
        if (result == null) {
            return;
        }
        Message msg = params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(SPWConstants.ENUM_STATE, result.toString());
        // Only EXCEPTION carries an error text; the other states carry just their name.
        if (result == STATEENUM.EXCEPTION) {
            bundle.putString(SPWConstants.ERRORCODE_KEY,
                    params[0].getMainActivity().getString(R.string.unable_to_download));
        }
        // The handler switches on the enum ordinal, so reordering STATEENUM changes every message
        // code.
        msg.what = result.ordinal();
        msg.setData(bundle);
        params[0].handler.dispatchMessage(msg);
    }
}
