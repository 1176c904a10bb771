package com.jalnobex.boda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents built from equal intents do not replace
 * one another.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
