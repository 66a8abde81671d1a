/*
 * Hands out increasing int ids from one shared atomic counter; the first call returns 1.
 */
package net.quatalor.shariah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: a new one on every call, from any thread.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int nextId() {
		return last.incrementAndGet();
	}
}
