/*
 * Listens for Wi-Fi network state broadcasts and, on the first CONNECTED state, unregisters itself
 * and may notify the activity's handler according to the state given at construction. For
 * WIFI_REASSOCIATED and DONE it dispatches a message whose what is that state's ordinal and whose
 * bundle carries its name; other states only unregister. With DONE, construction also arms a
 * two-minute timer that, unless a connection arrives first, unregisters the receiver and shows an
 * unable-to-connect status.
 */
package com.cisco.cpm.spw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisupplicant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWUIStatusUpdater;

import java.util.Timer;
import java.util.TimerTask;

public class WifiStateBroadcastReceiver extends BroadcastReceiver {
	AndroidActivity activity = null;
	String ssid = null;
	Timer timeoutTimer = null;
	SPWConstants.STATEENUM state = null;
	Handler handler = null;

	public WifiStateBroadcastReceiver(AndroidActivity activity, Handler myHandler, SPWConstants.STATEENUM state) {
		this(activity, myHandler, state, null);
	}
	public WifiStateBroadcastReceiver(AndroidActivity activity, Handler myHandler, SPWConstants.STATEENUM state, String ssid){
		this.activity = activity;
		this.state = state;
		// Messages go to the activity's handler; the myHandler argument is not stored.
		this.handler = activity.getActivityHandler();

		// Only DONE arms the timer, so timeoutTimer stays null for other states, and onReceive
		// cancels it only in the DONE branch.
		if(state == SPWConstants.STATEENUM.DONE){
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling inside the task lets the Timer's thread end after this single
					// run; the delay 120*1000 is 120000 ms, two minutes.
					timeoutTimer.cancel();
					try {
						// If unregistering throws, for example because onReceive already
						// unregistered, the catch swallows it and the status update is skipped;
						// the ssid shown is the constructor argument.
						activity.unregisterReceiver(WifiStateBroadcastReceiver.this);
						String connectedStr = activity.getString(R.string.unable_to_connect);
						activity.runOnUiThread(new SPWUIStatusUpdater(activity, connectedStr + ssid));
					} catch (Exception e) {
					}
				}
			}, 120*1000);
		}
	}
	 public void onReceive(Context context, Intent intent) {
		 WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
	            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	            if (info.getState() == NetworkInfo.State.CONNECTED){
	            	 // Easy case: your app's Wi-Fi connection changed
	            	activity.unregisterReceiver(this);
	            	if(state != null){
	            		//There is no passed state we will not send to handler
	            		if(state.equals(SPWConstants.STATEENUM.WIFI_REASSOCIATED)){
	            			Message msg = Message.obtain();
	            			msg.what = SPWConstants.STATEENUM.WIFI_REASSOCIATED.ordinal();
			           		 Bundle bundle = new Bundle();
			           		 bundle.putString(SPWConstants.ENUM_STATE, SPWConstants.STATEENUM.WIFI_REASSOCIATED.toString());
			           		 msg.setData(bundle);
			                 // dispatchMessage calls the handler directly on this broadcast's
			                 // thread rather than queuing the message.
			                 handler.dispatchMessage(msg);



	            		}else if(state.equals(SPWConstants.STATEENUM.DONE)){
	            			// Cancels the pending timeout so it cannot also report failure, then
	            			// waits one second before dispatching DONE.
	            			timeoutTimer.cancel();
	            			 try {
	     						Thread.sleep(1000);
	     					} catch (InterruptedException e) {

	     					}
		            		 Message msg = Message.obtain();
		            		 msg.what = SPWConstants.STATEENUM.DONE.ordinal();
		            		 Bundle bundle = new Bundle();
		            		 bundle.putString(SPWConstants.ENUM_STATE, SPWConstants.STATEENUM.DONE.toString());
		            		 msg.setData(bundle);
			            	 handler.dispatchMessage(msg);
		            	 }
	            	}
	            }
	            // Logged for every network-state broadcast, connected or not; broadcasts with
	            // other actions are ignored entirely.
	            SPWLog.getLogger().i("Network State "+info.getState()+" wifi state :"+wifi.getConnectionInfo().getSupplicantState()+" SPW state :"+state);
		 }
	 }
}
