/*
 * Tests Stuffing.start end to end by running it in a child JVM and checking that child's merged
 * console output. The child's main installs a Tester whose behaviour depends on a mode argument. A
 * separate process keeps the reflective timeout change and the never-returning worker out of the
 * test JVM. Mixed and none modes check success counting and the zero-success report; stuck mode
 * checks that the run still ends and reports when one worker hangs.
 */
package com.k.test.perfomance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class StuffingTest {
	/**
	 * Child process: runs Stuffing.start. Arguments: mode (mixed, none, stuck), request count, thread count.
	 */
	public static void main(final String[] args) throws Exception {
		final String mode = args[0];
		if (mode.equals("stuck")) {
			Field timeout = Stuffing.class.getDeclaredField("DEFAULT_TIMEOUT");
			timeout.setAccessible(true);
			// Sets the private static timeout before Stuffing.start, so the stuck run ends well
			// inside the parent's 30-second wait.
			timeout.setInt(null, 1000);
		}
		// in stuck mode Stuffing's timer thread exists by now, so the 3 workers take the next default names
		final String lastWorker = "Thread-" + (Integer.parseInt(new Thread().getName().substring(7)) + 3);
		final AtomicInteger calls = new AtomicInteger();
		Stuffing.start(new Tester() {
			@Override
			public long getExecutingTimeNano() {
				// A constant latency keeps the report independent of real timing.
				return 1000;
			}

			@Override
			public boolean process() {
				// stuck: the last of 3 workers never returns, whatever interrupts it
				while (mode.equals("stuck") && Thread.currentThread().getName().equals(lastWorker)) {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
				}
				// mixed: every third request fails; none: all fail
				return mode.equals("stuck") || mode.equals("mixed") && calls.incrementAndGet() % 3 != 0;
			}
		}, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	private static String run(final String... args) throws Exception {
		File output = File.createTempFile("stuffing", ".txt");
		output.deleteOnExit();
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = StuffingTest.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// Waits at most 30 seconds, and destroyForcibly then ends a child that is still running.
		// The output is read before the assertions, so any failure message shows it.
		boolean finished = process.waitFor(30, TimeUnit.SECONDS);
		process.destroyForcibly();
		String report = new String(Files.readAllBytes(output.toPath()));
		assertTrue(report, finished);
		assertEquals(report, 0, process.exitValue());
		return report;
	}

	@Test
	public void reportsSuccessesOverTheRequestsThatRun() throws Exception {
		String report = run("mixed", "10", "3");
		// 10 requests over 3 threads run only 9, and failing every third one leaves 6.
		assertTrue(report, report.contains("Request success: 6 (=66%) on total 9 requests"));
		assertTrue(report, report.contains("Job name: request process"));
		assertTrue(report, report.contains("Number requests: 9"));
	}

	@Test
	public void reportsZeroSuccessWithoutSummary() throws Exception {
		String report = run("none", "10", "2");
		assertTrue(report, report.contains("Request success: 0 (=0%) on total 10 requests"));
		assertTrue(report, report.contains("Zero request success"));
		assertFalse(report, report.contains("Job name:"));
	}

	@Test
	public void endsStuckWorkerAtTimeout() throws Exception {
		String report = run("stuck", "30", "3");
		// Only the two free workers' requests succeed, which gives 20 of the 30 counted.
		assertTrue(report, report.contains("Request success: 20 (=66%) on total 30 requests"));
	}
}
