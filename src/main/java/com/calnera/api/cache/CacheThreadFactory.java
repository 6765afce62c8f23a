/*
 * Names each pool thread "CacheTask #n", numbering from 1 with an atomic counter so threads
 * created at the same time never share a number.
 */
package com.calnera.api.cache;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class CacheThreadFactory implements ThreadFactory {
	private final AtomicInteger threadCounter = new AtomicInteger(1);

	public Thread newThread(Runnable r) {
		return new Thread(r, "CacheTask #" + threadCounter.getAndIncrement());
	}
}
