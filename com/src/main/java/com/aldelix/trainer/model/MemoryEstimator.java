package com.aldelix.trainer.model;

public class MemoryEstimator {
	
	/**
	 * estimate()
	 * 
	 * Estimates the average amount of memory required to store data for the specified
	 * test.
	 * 
	 * @param profile
	 * @param duration
	 * @param sample
	 * @return long
	 */
	public static long estimate(LoadProfile profile, long duration, long sample) {
		// Integer division truncates: 3600000 ms over a 5000 ms sample gives 720 samples; 10 stats
		// then need 10 × 720 × 110 = 792000 bytes. A zero sample throws ArithmeticException.
		return  ((profile.getNumberStats()) * (duration / sample) * SAMPLE_SIZE);
	}
	
	/**
	 * isMemoryAvailable()
	 * 
	 * Returns true if there appears to be enough memory available for caching the
	 * specified test.
	 * 
	 * @param profile
	 * @param duration
	 * @param sample
	 */
	public static boolean isMemoryAvailable(LoadProfile profile, long duration, long sample) {
		// Allows 50% headroom over the estimate plus a fixed 5 MB.
		long sz = (long) (estimate(profile, duration, sample) * 1.5) + (5 * 1024 * 1024);
		Runtime run = Runtime.getRuntime();
		// Free heap plus heap the JVM may still grow into before reaching its maximum.
		long avail = run.maxMemory() - run.totalMemory() + run.freeMemory();
		if ( avail < sz ) {
			return false;
		} else {
			return true;
		}
	}
	
	private static long SAMPLE_SIZE = 110;
}
