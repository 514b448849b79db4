/*
 * Logs whether Wi-Fi is on and every saved network's SSID, adds one network configuration, then
 * logs the saved SSIDs again so both lists can be compared.
 */
package com.cisco.cpm.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWLog;

import java.util.List;

public class WifiTest extends Thread {

	/**
	 * Set by the constructor; run dereferences it, so it must be non-null.
	 */
	WifiManager wifiMgr = null;


	public WifiTest(WifiManager mgr) {
		wifiMgr = mgr;
	}

	@Override
	public void run() {

		SPWLog.getLogger().i("Wifi call start");
		Log.i(SPWConstants.LOGCAT_TAG,"Is Wifi Enabled=" + wifiMgr.isWifiEnabled());
		List<WifiConfiguration> wifiList = wifiMgr.getConfiguredNetworks();	
		int i=0;
		// A null list from the manager just skips logging.
		for ( i=0; wifiList != null && i < wifiList.size(); i++ ) {
			WifiConfiguration wifi = wifiList.get(i);
			SPWLog.getLogger().i("Wifi ID = " + wifi.SSID);
		}
		SPWLog.getLogger().i("Wifi call start1");
		WifiConfiguration wifi = new WifiConfiguration();
		// Quotes mark the SSID as a plain-text name.
		wifi.SSID="\"blizzard\"";
		wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
		wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifi.allowedAuthAlgorithms.set(3);
		SPWLog.getLogger().i("Wifi call start1a");
		wifiMgr.addNetwork(wifi);
		SPWLog.getLogger().i("Wifi call start2");
		 // Reread so the added entry can appear.
		 wifiList = wifiMgr.getConfiguredNetworks();	
		for ( i=0; wifiList != null && i < wifiList.size(); i++ ) {
			WifiConfiguration newWifi = wifiList.get(i);
			SPWLog.getLogger().i("New Wifi ID = " + newWifi.SSID);
		}

	}

}
