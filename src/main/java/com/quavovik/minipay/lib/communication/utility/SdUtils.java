package com.quavovik.minipay.lib.communication.utility;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its files: the external storage when mounted, else its own files folder.
 */
public class SdUtils {

	public static String getStorgePath(Context ctx) {
		// Storage mounted read-only has state MEDIA_MOUNTED_READ_ONLY, so it falls through to the
		// files folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return ctx.getFilesDir().getPath();
	}
}
