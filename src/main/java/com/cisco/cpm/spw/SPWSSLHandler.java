/*
 * A Handler whose handleMessage ignores every message it receives.
 */
package com.cisco.cpm.spw;

import android.os.Handler;
import android.os.Message;

public class SPWSSLHandler extends Handler {
    public SPWSSLHandler(){
    }
    @Override
    public void handleMessage(Message msg) {
    }


}
