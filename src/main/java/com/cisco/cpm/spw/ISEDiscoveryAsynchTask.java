/*
 * Runs one gateway request off the UI thread and turns its outcome into a single handler message.
 * doInBackground stores the parameters in the params field, and onPostExecute reads that field for
 * the handler and activity, so the background step must run first, as AsyncTask ensures. The
 * background step returns a Bundle of server, port, session and MAC, or null on any failure.
 * onPostExecute adds the state and dispatches DISCOVERY_DONE for a Bundle, or EXCEPTION with an
 * error text for null. dispatchMessage runs the handler at once on the UI thread instead of
 * queuing the message.
 */
package com.cisco.cpm.spw;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the ISE server: the network's access device answers a request to the Wi-Fi gateway with a
 * redirect to the server, whose host, port and sessionId are reported with DISCOVERY_DONE.
 */
public class ISEDiscoveryAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Bundle> {

    /**
     * Serves as both the connect and the read timeout, so a silent gateway fails after about 15 s
     * in either phase.
     */
    private static final int    TIMEOUT_MS  = 15000;

    AsynchTaskParameter[]       params      = null;

    @Override
    protected Bundle doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        try {
            WifiManager wifi = params[0].getWifiMgr();
            // The gateway address is little-endian: its lowest byte is the first octet.
            int gw = wifi.getDhcpInfo().gateway;
            // Example: gw 0x0101A8C0 gives low byte 0xC0=192, then 0xA8=168, 0x01=1 and 0x01=1, so
            // the address is 192.168.1.1.
            String gateway = (gw & 0xff) + "." + ((gw >> 8) & 0xff) + "."
                    + ((gw >> 16) & 0xff) + "." + ((gw >>> 24) & 0xff);
            URL url = new URL("http://" + gateway + "/auth/discovery");
            SPWLog.getLogger().i("Discovering ISE server through " + url);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The 3xx response itself carries the server and session in its Location header.
            // Following the redirect would return the final page and lose that header.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // code / 100 is 3 for any code from 300 to 399, so 301, 302 and 307 all qualify. A
            // 200, or a 3xx without Location, returns null, which onPostExecute reports as
            // EXCEPTION.
            if (code / 100 != 3 || location == null) {
                SPWLog.getLogger().e("No redirect from the gateway, response code " + code);
                return null;
            }
            SPWLog.getLogger().i("Redirected to " + location);

            URL redirect = new URL(location);
            String sessionId = null;
            if (redirect.getQuery() != null) {
                // Splits the query on '&' and keeps the last sessionId pair if there are several.
                // Example: "portal=x&sessionId=abc" yields "abc". The value is taken as is,
                // without URL decoding.
                for (String pair : redirect.getQuery().split("&")) {
                    if (pair.startsWith("sessionId=")) {
                        sessionId = pair.substring("sessionId=".length());
                    }
                }
            }
            // An empty "sessionId=" is treated the same as a missing one.
            if (sessionId == null || sessionId.length() == 0) {
                SPWLog.getLogger().e("No sessionId in the redirect");
                return null;
            }
            // getPort() is -1 when the URL names no port; the scheme default is then used, 443 for
            // https and 80 for http.
            int port = redirect.getPort() != -1 ? redirect.getPort() : redirect.getDefaultPort();

            Bundle bundle = new Bundle();
            bundle.putString(SPWConstants.ISESERVER_KEY, redirect.getHost());
            bundle.putString(SPWConstants.ISEPORT_KEY, String.valueOf(port));
            bundle.putString(SPWConstants.ISESESSION_KEY, sessionId);
            bundle.putString(SPWConstants.MAC_KEY, wifi.getConnectionInfo().getMacAddress());
            return bundle;
        } catch (Exception e) {
            SPWLog.getLogger().e("ISEDiscoveryAsynchTask", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        Message msg = params[0].handler.obtainMessage();
        Bundle bundle = result;
        if (result != null) {
            // The state goes into the same Bundle that holds the discovery values, so the handler
            // receives both in one message.
            bundle.putString(SPWConstants.ENUM_STATE, STATEENUM.DISCOVERY_DONE.toString());
            msg.what = STATEENUM.DISCOVERY_DONE.ordinal();
        } else {
            bundle = new Bundle();
            bundle.putString(SPWConstants.ENUM_STATE, STATEENUM.EXCEPTION.toString());
            bundle.putString(SPWConstants.ERRORCODE_KEY,
                    params[0].getMainActivity().getString(R.string.unable_to_discover));
            msg.what = STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(bundle);
        params[0].handler.dispatchMessage(msg);
    }
}
