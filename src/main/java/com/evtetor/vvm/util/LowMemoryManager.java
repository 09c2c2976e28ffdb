/*
 * Broadcasts whether the device is low on memory, as judged by FileUtil. When memory is low, it
 * sends the low-memory action and then polls on the main thread every minute until the condition
 * clears, and then it sends the clear action.
 */
package com.evtetor.vvm.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends low memory broadcasts 
 */
public final class LowMemoryManager {
	public static final String ACTION_LOW_MEMORY = "com.evtetor.vvm.util.LOW_MEMORY";
	public static final String ACTION_CLEAR_LOW_MEMORY = "com.evtetor.vvm.util.CLEAR_LOW_MEMORY";
	private static final int ONE_MINUTE_IN_MILLI_SECONDS = 1 * 60 * 1000;
	private static int checkMemoryInterval = ONE_MINUTE_IN_MILLI_SECONDS;
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	private LowMemoryManager() {
		
	}
	
	public static void handleMemorySpace(final Context ctx) {
		if (FileUtil.hasDeviceLowMemory(ctx)) {
			ctx.sendBroadcast(new Intent(ACTION_LOW_MEMORY));
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!FileUtil.hasDeviceLowMemory(ctx)){
						ctx.sendBroadcast(new Intent(ACTION_CLEAR_LOW_MEMORY));
					}else {
						// Reposts this same runnable; each call made while memory is low starts
						// its own poll loop, so several may run at once.
						handler.postDelayed(this, checkMemoryInterval);
					}
					
				}
			});
		}else {
			ctx.sendBroadcast(new Intent(ACTION_CLEAR_LOW_MEMORY));
		}
	}

}
