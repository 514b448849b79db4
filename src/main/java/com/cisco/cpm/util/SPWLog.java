/*
 * Singleton logger that writes each message to logcat under the SPW tag and, after init, also to
 * spw.log in external storage with a timestamp and level. The file writer is a static field shared
 * by all calls; before init or after cleanup only logcat receives output.
 */
package com.cisco.cpm.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SPWLog {

 private static PrintWriter pw = null;

 private static final SPWLog mLogger = new SPWLog();
 private SimpleDateFormat formater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
 private SPWLog()
 {
 }

 public static SPWLog getLogger() {
     return mLogger;
 }

 public void init()
 {
    File sdroot = Environment.getExternalStorageDirectory();
    File spwdir = new File(sdroot, Environment.DIRECTORY_DOWNLOADS);
    if (!spwdir.exists()) {
    	spwdir = sdroot;
    }

	// init deletes and recreates the file, so each call starts an empty log; the folder choice
	// matches FileUtils.getDefaultCertStorageDir.
	File spwlog = new File(spwdir, "spw.log");

	if (!spwlog.exists()) {
		try {
			spwlog.createNewFile();
	    } catch (IOException e1) {
	        System.out.println(e1);
	    }
	} else {
	    if (spwlog.delete()) {
                try {
                    spwlog.createNewFile();
                } catch (IOException e1) {
                    System.out.println(e1);
                }
	    } else {
	    	System.out.println("can't delete");
	    }
	}

	if (!spwlog.canWrite()) {
	    System.out.println("can't write");
	}

    try {
        // Autoflush is on, so each println reaches the file at once and lines logged before a
        // crash are kept.
        pw =  new PrintWriter(new BufferedWriter(new FileWriter(spwlog)), true);
    } catch (IOException e1) {
        e1.printStackTrace();
    }
 }

 public void i(String str) {
   Log.i(SPWConstants.LOGCAT_TAG, str);
   if(pw!=null) {
    pw.println(formater.format(new Date()) + " INFO:" + str);
   }
 }

 public void d(String str) {
  Log.d(SPWConstants.LOGCAT_TAG, str);
  if(pw!=null) {
   pw.println(formater.format(new Date()) + " DEBUG:" + str);
  }
 }

 public void e(String str, Throwable t) {
   // A null message skips logcat but is still written to the file as "ERROR:null", followed by a
   // line with the throwable's toString.
   if (str != null) {
       Log.e(SPWConstants.LOGCAT_TAG, str, t);
   }
   if(pw!=null) {
    pw.println(formater.format(new Date()) +" ERROR:"+ str);
    pw.println(formater.format(new Date()) +" ERROR:"+ t);
   }
 }

 public void e(String str) {
    if (str != null) {
       Log.e(SPWConstants.LOGCAT_TAG, str);
    }
    if(pw!=null) {
       pw.println(formater.format(new Date()) + " ERROR:" + str);
    }
 }

 @Override
  public void finalize() {
	 try {
         super.finalize();
	 } catch (Throwable e) {}
     cleanup();
  }

 public void cleanup() {
   if(pw!=null) {
     pw.flush();
     pw.close();
     // Clearing pw makes the logging methods fall back to logcat only until init is called again.
     pw = null;
   }
 }
}
