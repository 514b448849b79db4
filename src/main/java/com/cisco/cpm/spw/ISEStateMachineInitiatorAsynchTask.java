/*
 * Turns a STATEENUM into a handler message, first polling in the background when the state is
 * WAIT_FOR_USER_INPUT. The constructors fix the state and an optional error text. doInBackground
 * either returns that state at once or polls the shared AsynchTaskParameter every 200 ms until the
 * current alert's flag changes. onPostExecute dispatches any non-null result. Null, from a
 * finishing activity or an interrupted sleep, sends nothing.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

/**
 * Hands a state to the parameter's handler. For WAIT_FOR_USER_INPUT it first waits in the
 * background for the user's answer to the dialog that parameter.getAlertType() names, then sends
 * the state that resumes the flow. Abort gives no answer, so the wait ends with the activity and
 * sends nothing.
 */
public class ISEStateMachineInitiatorAsynchTask extends AsyncTask<AsynchTaskParameter, Void, STATEENUM> {

    private static final long   USER_INPUT_POLL_MS  = 200;

    AsynchTaskParameter[]       params              = null;
    STATEENUM                   state               = null;
    /**
     * The error text; it is sent under ERRORCODE_KEY only when the state is EXCEPTION.
     */
    String                      msg                 = "";

    public ISEStateMachineInitiatorAsynchTask(STATEENUM state) {
        this(state, "");
    }

    public ISEStateMachineInitiatorAsynchTask(STATEENUM state, String msg) {
        this.state = state;
        this.msg = msg;
    }

    @Override
    protected STATEENUM doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        // Every state other than WAIT_FOR_USER_INPUT passes straight through to onPostExecute.
        if (state != STATEENUM.WAIT_FOR_USER_INPUT) {
            return state;
        }
        AsynchTaskParameter parameter = params[0];
        SPWLog.getLogger().i("Waiting for the user's answer to " + parameter.getAlertType());
        // getAlertType() is read again on every pass, so if the dialog changes during the wait,
        // the flag being checked changes with it.
        while (!parameter.getMainActivity().isFinishing()) {
            // An alert type with no case here matches nothing, so the loop only sleeps until the
            // activity finishes.
            switch (parameter.getAlertType()) {
                case ISE_HOSTNAME_VERIFICATION:
                    if (parameter.isISEHostAcknowledged()) {
                        return STATEENUM.RESUME_AFTER_ISEHOST_APPROVED;
                    }
                    break;
                case UNTRUSTED_SSL_CERT:
                    // On the certificate dialog, Connect shows up as validateServerCert() turning
                    // false.
                    if (!parameter.validateServerCert()) {
                        return STATEENUM.RESUME_AFTER_CERT_PERMISSION;
                    }
                    break;
                case USER_INSTRUCTION_DISPLAY:
                    if (parameter.isUserInstructionDisplayed()) {
                        return STATEENUM.USER_INSTRUCTION_DISPLAYED;
                    }
                    break;
            }
            try {
                Thread.sleep(USER_INPUT_POLL_MS);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(STATEENUM result) {
        if (result == null) {
            return;
        }
        Message message = params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(SPWConstants.ENUM_STATE, result.toString());
        if (result == STATEENUM.EXCEPTION) {
            bundle.putString(SPWConstants.ERRORCODE_KEY, msg);
        }
        message.what = result.ordinal();
        message.setData(bundle);
        params[0].handler.dispatchMessage(message);
    }
}
