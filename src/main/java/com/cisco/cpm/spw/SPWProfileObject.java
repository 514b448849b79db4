/*
 * Holds a profile's list of Wi-Fi configurations; the setter keeps the caller's list itself
 * instead of a copy.
 */
package com.cisco.cpm.spw;

import java.util.ArrayList;

public class SPWProfileObject {
	
	ArrayList<SPWWifiConfig> arrayList = new ArrayList<SPWWifiConfig>();

    
    public void setSPWWifiConfig(ArrayList<SPWWifiConfig> ar) {
		arrayList = ar;
	}

     public ArrayList<SPWWifiConfig> getSPWWifiConfig() {
		return arrayList;
	}	
}
