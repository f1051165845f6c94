/*
 * Lets a bound screen reach the service object; serviceRef.get() returns null once the service has
 * been collected, so callers must check for that.
 */
package com.melrevik.jpisa.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService hand to the screens that bind them. It holds the service
 * weakly, so a connection that outlives the service does not keep it in memory.
 */
public class AudioServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public AudioServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
