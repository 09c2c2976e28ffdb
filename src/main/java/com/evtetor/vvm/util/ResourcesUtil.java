package com.evtetor.vvm.util;

import android.content.res.Resources;
import android.net.Uri;

/**
 * Utility methods on Resources.
 */
public final class ResourcesUtil {
	
	private ResourcesUtil() {
	}
	
	/**
	 * Returns an int array resource as a byte array.
	 * @param resources the Android {@code Resources} object
	 * @param resArrayId resource id of the int array
	 * @return the values as a byte array
	 */
	public static byte[] getBytes(Resources resources, int resArrayId) {
		int[] iKey = resources.getIntArray(resArrayId);
		byte[] key = new byte[iKey.length];
		int len = key.length;
		for (int i = 0; i < len; i++ ) {
			// The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
			key[i] = (byte) iKey[i];
		}
		return key;
	}
	
	/**
     * Retrieve the base ID from an entry Uri
     * @param uri The uri that you are trying to retrieve an ID from
     * @return The extracted ID or -1
     */
	public static long getId(Uri uri) {
		// Returns -1 when the uri has no path segment or the last one is not a decimal long;
		// ".../messages/42" gives 42.
		final String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment != null) {
			try {
				return Long.parseLong(lastPathSegment);
			} catch (NumberFormatException nfe) {
				// Ignore exception, return -1 as failure
			}
		}
		return -1;
	}
	
}
