/*
 * Prints a latency and throughput summary for one load-test run: the minimum, maximum and mean of
 * the given latencies, plus requests per second derived from the total wall time.
 */
package com.k.test.perfomance;

public class Analyzer {
	public static final void analyze(String name, int numberThread, int requestPerThread, long totalTimeNano, long[] latenciesNano) {
		long totalNano = 0;
		long maxNano = 0;
		// The minimum starts at Long.MAX_VALUE so the first sample replaces it, and the maximum
		// starts at 0 because latencies are expected to be non-negative.
		long minNano = Long.MAX_VALUE;
		for (long latNano : latenciesNano) {
			totalNano += latNano;
			if (latNano > maxNano) {
				maxNano = latNano;
			}
			if (latNano < minNano) {
				minNano = latNano;
			}
		}

		// Throughput counts every scheduled request, not only those in the array: for example, 4
		// threads × 250 requests over 2,000,000,000 ns (2 s) gives 500 per second.
		long requestPerSecond = Math.round((numberThread * requestPerThread) / (totalTimeNano / (double) 1000000000));
		// The array must not be empty, or this division throws; Stuffing.analyze checks for that
		// before calling.
		long avgNano = totalNano / latenciesNano.length;
		System.out.println("Job name: " + name);
		System.out.println("Number of threads: " + numberThread);
		System.out.println("Number requests: " + (numberThread * requestPerThread));
		System.out.println("Request per thread: " + requestPerThread);
		System.out.println("Request per second: " + requestPerSecond);
		System.out.format("Total executing time: %,.2fms=%,.2fs\n", (double) totalTimeNano / 1000000,
				(double) totalTimeNano / 1000000000);
		System.out.format("Min latency: %,.2f\u00b5s=%,.2fms=%,.2fs\n", (double) minNano / 1000, (double) minNano / 1000000,
				(double) minNano / 1000000000);
		System.out.format("Max latency: %,.2f\u00b5s=%,.2fms=%,.2fs\n", (double) maxNano / 1000, (double) maxNano / 1000000,
				(double) maxNano / 1000000000);
		System.out.format("Avg latency: %,.2f\u00b5s=%,.2fms=%,.2fs\n", (double) avgNano / 1000, (double) avgNano / 1000000,
				(double) avgNano / 1000000000);
	}
}
