/*
 * Runs Analyzer.analyze on fixed figures with System.out captured, then checks the printed
 * report's count, throughput and latency lines.
 */
package com.k.test.perfomance;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

public class AnalyzerTest {
	@Test
	public void summarizesThroughputAndLatencies() throws Exception {
		// The US locale keeps a decimal point in values such as 1.00.
		Locale.setDefault(Locale.US);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// 4 × 250 gives 1000 requests, and 1000 over 2,000,000,000 ns (2 s) gives 500 per
			// second; latencies of 1000, 2000 and 6000 ns give a min of 1, a max of 6 and an
			// average of 3 µs.
			Analyzer.analyze("job", 4, 250, 2000000000L, new long[] { 2000, 1000, 6000 });
		} finally {
			System.setOut(out);
		}
		String report = bytes.toString("UTF-8");
		assertTrue(report, report.contains("Number requests: 1000"));
		assertTrue(report, report.contains("Request per second: 500"));
		assertTrue(report, report.contains("Min latency: 1.00\u00b5s="));
		assertTrue(report, report.contains("Max latency: 6.00\u00b5s="));
		assertTrue(report, report.contains("Avg latency: 3.00\u00b5s="));
	}
}
