/*
 * Hands out increasing request codes from 1001; the atomic counter gives each caller a different
 * code, from any thread.
 */
package com.melrevik.jpisa.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that two intents never replace each other.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return (lastCode.incrementAndGet());
	}
}
