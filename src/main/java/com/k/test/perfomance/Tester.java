/*
 * Unit of work timed by Stuffing: process reports success, then getExecutingTimeNano supplies the
 * latency.
 */
package com.k.test.perfomance;

public interface Tester {
	public long getExecutingTimeNano();
	public boolean process();
}
