/*
 * Lazily creates one shared thread pool on first request, returns that same instance afterwards,
 * and reports its task counters as text.
 */
package com.evtetor.vvm.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ConcurrencyUtil {
	private static final String TAG = ConcurrencyUtil.class.getSimpleName();
	private static final int EXECUTOR_POOL_SIZE_MAX = 128; // max pool size
	private static final int EXECUTOR_POOL_SIZE_MIN = 8; // core pool size
	private static final int EXECUTOR_POOL_KEEP_ALIVE_TIME = 20; // in seconds
	private static final int EXECUTOR_POOL_QUEUE_MAX_ELEMENTS = 5000; // pending
																		// tasks
	private static volatile ThreadPoolExecutor executor = null;

	private ConcurrencyUtil() {
	}

	public static synchronized ThreadPoolExecutor getExecutor() {
		if (null == executor) {

			// Beyond the 8 core threads, extra threads up to 128 start only once the 5000-slot
			// queue is full, and they end after 20 idle seconds.
			ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(EXECUTOR_POOL_SIZE_MIN,
					EXECUTOR_POOL_SIZE_MAX, EXECUTOR_POOL_KEEP_ALIVE_TIME,
					TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
							EXECUTOR_POOL_QUEUE_MAX_ELEMENTS));

			// With 128 threads busy and the queue full, the oldest queued task is dropped and the
			// new one is retried.
			RejectedExecutionHandler re = new ThreadPoolExecutor.DiscardOldestPolicy();
			threadPoolExecutor.setRejectedExecutionHandler(re);
			// publish only after the handler is set
			executor = threadPoolExecutor;
		}
		return executor;

	}

	/**
	 * Reads the shared executor without locking, so getExecutor must have run first.
	 */
	public static String printThreadPoolStatistics() {
		StringBuilder statsBuilder = new StringBuilder();
		statsBuilder.append("Task count: ").append(executor.getTaskCount())
				.append(", Active tasks: ").append(executor.getActiveCount())
				.append(", Completed tasks: ")
				.append(executor.getCompletedTaskCount());
		return statsBuilder.toString();
	}
}
