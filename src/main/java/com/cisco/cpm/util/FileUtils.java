/*
 * Static file helpers that report failure through a false or null result and an SPWLog entry:
 * moving a file by reading it whole and writing it out, finding a removable vfat mount in
 * /proc/mounts, choosing the external Downloads folder when it exists, and matching a name in a
 * directory without regard to case.
 */
package com.cisco.cpm.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
	/** Copies src to dst, then deletes src */
	public static boolean copy(File src, File dst) {
		InputStream sourceCerts = null;
		OutputStream targetCerts = null;
		try {
			sourceCerts = new FileInputStream(src);
			targetCerts = new FileOutputStream(dst);

			// The whole file is held in memory in a buffer sized by src.length(); readFully throws
			// EOFException, caught below, if fewer bytes arrive, and FileOutputStream truncates an
			// existing dst.
			byte[] buf = new byte[(int)src.length()];
			new DataInputStream(sourceCerts).readFully(buf);
			targetCerts.write(buf);

			sourceCerts.close();
			targetCerts.close();
			// src is removed only after both closes succeed, so a failed copy leaves it in place;
			// true is returned whatever delete() reports.
			src.delete();

			SPWLog.getLogger().i("Copied from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
			return true;

		} catch (IOException e) {
			SPWLog.getLogger().e("Unable to copy file", e);
		} finally {
			try {
				if (sourceCerts != null)
					sourceCerts.close();
			} catch (IOException e) {
			}
			try {
				if (targetCerts != null)
					targetCerts.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	/** Find SDCard path*/
	public static String getExternalSDCardDir() {
		BufferedReader br = null;
		FileInputStream fs = null;
		DataInputStream in = null;

		String path = null;

		try {
			fs = new FileInputStream("/proc/mounts");
			in = new DataInputStream(fs);
			br = new BufferedReader(new InputStreamReader(in));

			String strLine;
			while ((strLine = br.readLine()) != null) {
				// For a line "/dev/sdb1 /mnt/extsd vfat rw 0 0", j is 10, the line is cut to
				// "/mnt/extsd vfat rw 0 0", vfat is found, and the first token "/mnt/extsd" is
				// returned since it neither contains "secure" nor equals "/mnt/sdcard".
				int j = strLine.indexOf("/mnt");
				if (j > 0) {
					strLine = strLine.substring(j);
					j = strLine.indexOf("vfat");
					if (j > 0) {
						if (!((strLine.substring(0, strLine.indexOf(" "))).contains("secure"))) {
							if (!((strLine.substring(0, strLine.indexOf(" "))).equals("/mnt/sdcard"))) {
								path = strLine.substring(0, strLine
										.indexOf(" "));
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			SPWLog.getLogger().e("Unable to read /proc/mounts file", e);
		} finally {
			try {
				// Closing the DataInputStream also closes the FileInputStream it wraps.
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return path;
	}

	public static File getDefaultCertStorageDir() {
		File storageRoot = Environment.getExternalStorageDirectory();
		File storageRootDownloads = new File(storageRoot, Environment.DIRECTORY_DOWNLOADS);
		if (storageRootDownloads.exists()) {
			storageRoot = storageRootDownloads;
		}
		return storageRoot;
	}

	public static boolean isFileExists(String dirpath, String filename) {
		boolean status = false;
		File parent = new File(dirpath);
		String[] filelist = parent.list();
		// list() returns null when the directory is missing or unreadable
		if (filelist != null) {
			for (String file : filelist) {
				if (file.equalsIgnoreCase(filename)) {
					status = true;
					break;
				}
			}
		}
		SPWLog.getLogger().i("isFileExists returning :" + status);
		return status;
	}
}
