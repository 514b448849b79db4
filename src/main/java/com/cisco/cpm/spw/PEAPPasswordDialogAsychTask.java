/*
 * Shows a password prompt for the network and reports the answer to the handler. doInBackground
 * only stores its argument, so the dialog is built in onPostExecute on the UI thread. OK saves the
 * typed text as the Wi-Fi config password and sends PASSWORD_ENTERED; Cancel sends USER_CANCELLED
 * and leaves the password unchanged.
 */
package com.cisco.cpm.spw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

public class PEAPPasswordDialogAsychTask extends AsyncTask<AsynchTaskParameter, Void, Boolean> {

    AsynchTaskParameter[] params = null;

    @Override
    protected Boolean doInBackground(AsynchTaskParameter... args) {
        this.params = args;
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AndroidActivity activity = params[0].activity;
        AlertDialog.Builder alert =  new AlertDialog.Builder(params[0].activity);
        alert.setTitle(activity.getString(R.string.network_pwd));
        alert.setMessage(activity.getString(R.string.enter_networkt_pwd));
        final EditText input = new EditText(params[0].activity);
        // The password variation combined with the text class masks the typed characters.
        input.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD |InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The password is stored before the message is dispatched, so the handler can read
                // it from the config; an empty field is stored as an empty string.
                params[0].getSPWWifiConfig().setPassword(input.getText().toString());
                Message msg = params[0].handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(SPWConstants.ENUM_STATE,
                        STATEENUM.PASSWORD_ENTERED.toString());
                msg.what = STATEENUM.PASSWORD_ENTERED.ordinal();
                msg.setData(bundle);
                params[0].handler.dispatchMessage(msg);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                SPWLog.getLogger().i("User cancelled the password dialog ");
                Message msg = params[0].handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(SPWConstants.ENUM_STATE,
                        STATEENUM.USER_CANCELLED.toString());
                msg.what = STATEENUM.USER_CANCELLED.ordinal();
                msg.setData(bundle);
                params[0].handler.dispatchMessage(msg);
            }
        });
        alert.show();
    }
}
