/*
 * Delivers one status message to the activity on a separate thread: run passes the constructor's
 * message to updateMsgText.
 */
package com.cisco.cpm.util;

import com.cisco.cpm.spw.AndroidActivity;

public class SPWUIStatusUpdater extends Thread {
	
	AndroidActivity activity = null;
	String			statusMsg = null;
	
	public SPWUIStatusUpdater(AndroidActivity activity, String msg){
		this.activity = activity;
		statusMsg = msg; 
	}
	
	public void run(){
		activity.updateMsgText(statusMsg);
	}

}
