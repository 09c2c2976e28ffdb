package com.evtetor.vvm.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import nl.prirotor.vvm.R;

public final class FileUtil {
	private static final long MEGABYTE_IN_BYTES = 1024 * 1024;

	private FileUtil() {
	}

	/**
	 * Checks whether the free data partition of the phone is less than the
	 * configured minimum in megabytes. If the memory warning is disabled this
	 * method always returns false
	 * 
	 * @return <code>true</code> if the phone has less than the minimum memory
	 *         available or false if the phone has more space available
	 */
	public static boolean hasDeviceLowMemory(Context ctx) {
		boolean lowMemory = false;

		boolean memoryWarningEnabled = ctx.getResources().getBoolean(R.bool.memory_warning);

		if (memoryWarningEnabled) {
			int megaByteMemory = ctx.getResources().getInteger(R.integer.min_memory_free);
			// Computed in long because MEGABYTE_IN_BYTES is long. For example, min_memory_free of
			// 50 gives 52,428,800 bytes.
			long minMemoryFree = MEGABYTE_IN_BYTES * megaByteMemory;
			long freeMemory = getFreeMemorySpace();

			if (minMemoryFree > freeMemory) {
				lowMemory = true;
			}
		}

		return lowMemory;
	}

	/**
	 * Gets the number of free bytes in the data partition
	 * 
	 * @return the free memory in bytes
	 */
	private static long getFreeMemorySpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		// Counts only blocks available to applications. For example, 1000 blocks of 4096 bytes
		// gives 4,096,000 bytes, and the product is taken in long.
		return availableBlocks * blockSize;
	}
}
