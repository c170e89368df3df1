package com.quavovik.minipay.lib.communication.utility;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File writing for the debug log.
 */
public class FileUtils {

	/** Appends data to the stream and flushes it; false when writing failed. */
	public static boolean saveFile(FileOutputStream fo, byte[] data) {
		try {
			fo.write(data);
			fo.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// The stream stays open either way; the caller closes it.
			return false;
		}
	}
}
