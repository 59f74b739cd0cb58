/*
 * Runs a load test by splitting messageNumber calls to Tester.process across numThread threads,
 * which a latch releases together. Each call's latency goes into a shared array, and the caller
 * polls per-thread done flags until every thread has finished or been interrupted by a timer. In
 * the array, -1 means not yet run and -2 means failed, and only positive entries count as
 * completed. The run ends by printing a report through Analyzer and exiting the JVM.
 */
package com.k.test.perfomance;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class Stuffing {
	private static Timer timer = new Timer();
	/**
	 * Per-thread timeout in milliseconds; 600000 is ten minutes.
	 */
	private static int DEFAULT_TIMEOUT = 600000;
	
	private String host = null;
	private int port;
	private Thread[] threads;
	/**
	 * Set to 0 while a thread is running and 1 once it finishes or times out; getThreadActive
	 * reads these.
	 */
	private AtomicIntegerArray flags;
	private long[] latenciesNano;
	
	public static void start(final Tester tester, final int messageNumber, final int numThread) {
		new Stuffing(tester, messageNumber, numThread);
	}
	
	private Stuffing(final Tester tester, final int messageNumber, final int numThread) {
		latenciesNano = new long[messageNumber];
		threads = new Thread[numThread];
		flags = new AtomicIntegerArray(numThread);
		
		for (int i = 0; i < numThread; i++) {
			flags.set(i, 0);
		}
		
		for (int i = 0; i < messageNumber; i++) {
			latenciesNano[i] = -1;
		}
		
		final long startTime = System.nanoTime();
		// Integer division drops the remainder: 10 messages on 3 threads gives 3 each, so only 9
		// run and slot 9 stays -1.
		final int messagePerThread = messageNumber / numThread;
		// released once all worker threads are started so they begin together
		CountDownLatch latch = new CountDownLatch(1);
		for (int i = 0; i < numThread; i++) {
			final int threadId = i;
			
			threads[i] = new Thread() {
				@Override
				public void run() {
					try {
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for (int j = 0; j < messagePerThread; j++) {
						// Each thread writes its own block of slots; for example, thread 2 with 3
						// messages per thread writes slots 6 to 8.
						int messageId = (threadId * messagePerThread) + j;
						if (tester.process()) {
							latenciesNano[messageId] = tester.getExecutingTimeNano();
						} else {
							latenciesNano[messageId] = -2;
						}
					}
					flags.set(threadId, 1);
				}
			};
			threads[threadId].start();
			// The timeout clock starts here, before the latch is released.
			monitorTimeout(threadId, DEFAULT_TIMEOUT);
		}
		
		latch.countDown();
		int lastCompleted = 0;
		final int totalMessageCount = messagePerThread * numThread;
		
		// poll progress until no worker thread is active any more
		while (true) {
			try {
				Thread.sleep(5);
				int completed = getCompletedRequest();
				// Progress prints after more than a tenth of the total has completed since the
				// last print. The percentage uses integer arithmetic, so only whole numbers are
				// shown.
				if (completed - lastCompleted > totalMessageCount / 10) {
					lastCompleted = completed;
					System.out.println("request has completed: " + completed + " = " + new DecimalFormat("0.##").format(completed * 100 / totalMessageCount) + "%");
				}
				// -1 means every flag is 1, so all threads are done or timed out.
				if (getThreadActive() == -1) {
					break;
				}
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
		List<Long> successRequestLatencyList = new ArrayList<Long>();
		for (int i = 0; i < latenciesNano.length; i++) {
			// Only positive values count, so never-run (-1) and failed (-2) slots are dropped.
			if (latenciesNano[i] > 0) {
				successRequestLatencyList.add(latenciesNano[i]);
			}
		}
		
		long[] successRequestLatencies = new long[successRequestLatencyList.size()];
		for (int i = 0; i < successRequestLatencyList.size(); i++) {
			successRequestLatencies[i] = successRequestLatencyList.get(i);
		}
		
		long totalTimeNano = System.nanoTime() - startTime;
		System.out.println("************************* REPORT **************************");
		System.out.println("Request success: " + successRequestLatencies.length + " (=" + new DecimalFormat("0.##").format(successRequestLatencies.length * 100 / totalMessageCount) + "%) on total " + totalMessageCount + " requests");
		System.out.println("Timeout for 1 thread: " + DEFAULT_TIMEOUT + "ms=" + (double) DEFAULT_TIMEOUT / 1000 + "s");
		analyze(numThread, messagePerThread, totalTimeNano, successRequestLatencies);
		System.out.println("***********************************************************");
		
		// Cancels the shared timer thread; System.exit then stops any worker still running after
		// an interrupt.
		timer.cancel();
		System.exit(0);
	}
	
	private int getCompletedRequest() {
		int result = 0;
		for (int i = 0; i < latenciesNano.length; i++) {
			if (latenciesNano[i] > 0) {
				result ++;
			}
		}
		return result;
	}
	
	private void monitorTimeout(final int threadId, long timeout) {
		timer.schedule(new TimerTask() {
	        @Override 
	        public void run() {
	        	if (threads[threadId].isAlive()) {
	        		// The flag is set even if the thread ignores the interrupt, so the polling
	        		// loop can still finish.
	        		threads[threadId].interrupt();
					flags.set(threadId, 1);
	        	}
	        }
		}, timeout);
	}
	
	private int getThreadActive() {
		for (int i = 0; i < threads.length; i++) {
			if (flags.get(i) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Handles the case with no successful requests, since Analyzer divides by the array length.
	 */
	private final void analyze(int numberThread, int requestPerThread, long totalTimeNano, long[] latenciesNano) {
		if (latenciesNano.length == 0) {
			System.out.println("Zero request success");
		} else {
			Analyzer.analyze("request process", numberThread, requestPerThread, totalTimeNano, latenciesNano);	
		}
	}
}
