/*
 * Counts up from 1000 with an atomic increment, so the first call returns 1001 and concurrent
 * callers never get the same number.
 */
package com.fenvetor.alabama;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids, each one once while the app runs.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
