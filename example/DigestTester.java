import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.k.test.perfomance.Stuffing;
import com.k.test.perfomance.Tester;

/**
 * Example load test: each request takes a SHA-256 digest of a small buffer.
 * Arguments: request count, thread count.
 */
public class DigestTester implements Tester {
	private final byte[] buffer = new byte[1024];
	// one Tester serves all workers, so each thread keeps its own last latency
	private final ThreadLocal<Long> executingTimeNano = new ThreadLocal<Long>();

	@Override
	public long getExecutingTimeNano() {
		return executingTimeNano.get();
	}

	@Override
	public boolean process() {
		long startTime = System.nanoTime();
		try {
			MessageDigest.getInstance("SHA-256").digest(buffer);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
		executingTimeNano.set(System.nanoTime() - startTime);
		return true;
	}

	public static void main(final String[] args) {
		Stuffing.start(new DigestTester(), Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}
}
