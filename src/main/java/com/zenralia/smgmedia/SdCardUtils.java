package com.zenralia.smgmedia;

import android.os.Environment;

import java.io.File;

public class SdCardUtils {

	/**
	 * The path of a second, removable external storage, from the SECONDARY_STORAGE list the
	 * device sets; null when it has none.
	 */
	public static String getSecondExterPath() {
		String strList = System.getenv("SECONDARY_STORAGE");
		if (strList == null || strList.isEmpty())
			return null;
		String strPrimary = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (String strPath : strList.split(File.pathSeparator)) {
			File file = new File(strPath);
			if (file.isDirectory() && !file.getAbsolutePath().equals(strPrimary))
				return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * The second storage when there is one, else the primary external storage; never null.
	 */
	public static File getExternalSDCardDirectory() {
		String strPath = getSecondExterPath();
		if (strPath != null)
			return new File(strPath);
		return Environment.getExternalStorageDirectory();
	}
}
