/*
 * Applies the downloaded Wi-Fi profile to the device off the UI thread. It uses
 * WifiConfiguratorUtility below API 18 (JELLY_BEAN_MR2) and WifiConfiguratorUitility43 from API 18
 * on, and each is given the shared AsynchTaskParameter. A false result or an exception yields
 * FALSE. onPostExecute then checks retry flags on the config to choose between retrying and
 * reporting an error.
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
import com.cisco.cpm.util.WifiConfiguratorUitility43;
import com.cisco.cpm.util.WifiConfiguratorUtility;

public class ISEProfileSettingsAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Boolean> {

    AsynchTaskParameter[]   params                          = null;
    SPWProfileObject        profileObject                   = new SPWProfileObject();
    Boolean                 conditionSignal                 = new Boolean(false);
    /**
     * doInBackground replaces this with the shared config, and onPostExecute reads its retry flags
     * from that object.
     */
    SPWWifiConfig           config                          = new SPWWifiConfig();

    @Override
    protected Boolean doInBackground (AsynchTaskParameter... params) {
        this.params = params;
        this.config = params[0].getSPWWifiConfig();

        boolean flag = true;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WifiConfiguratorUtility util = new WifiConfiguratorUtility(params[0]);
                flag  = util.setConfig();
            } else {
                WifiConfiguratorUitility43 util = new WifiConfiguratorUitility43(params[0]);
                flag = util.setConfig();
            }

        } catch (Exception e) {
            // Any exception counts as failure; onPostExecute still checks the config's retry flags
            // afterwards.
            SPWLog.getLogger().e("ProfileSettingsAsynchTask", e);
            SPWLog.getLogger().e(e.getMessage());
            return Boolean.FALSE;
        }

        return new Boolean(flag);
    }

    @Override
    protected void onPostExecute (Boolean result) {
        Message msg = params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        // Order matters: success comes first, then a retry after deleting the existing Wi-Fi
        // configuration, then the unlock retry, which is considered only on API 18 and above, and
        // only then a generic error.
        if (result){
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.PROFILE_APPLIED.toString());
            msg.what = STATEENUM.PROFILE_APPLIED.ordinal();
        } else if (config.getCurrentConnectionSetting().getRetryAfterDeletingWiFiConf()) {
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.RETRY_AFTER_DEL_WIFI.toString());
            msg.what = STATEENUM.RETRY_AFTER_DEL_WIFI.ordinal();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && config.getretryUnlock()) {
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.RETRY_UNLOCK.toString());
            msg.what = STATEENUM.RETRY_UNLOCK.ordinal();
        }
        else {
            bundle.putString(SPWConstants.ENUM_STATE,
                    STATEENUM.EXCEPTION.toString());
            bundle.putString(SPWConstants.ERRORCODE_KEY,
                    params[0].getMainActivity().getString(R.string.unable_to_apply_pro));
            msg.what = STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(bundle);
        params[0].handler.dispatchMessage(msg);
    }

}
