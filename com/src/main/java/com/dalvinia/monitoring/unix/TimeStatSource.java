/*
 * Supplies the `NanoTime` raw counter from the JVM's monotonic clock.
 */
package com.dalvinia.monitoring.unix;

public final class TimeStatSource extends RawVmCounterSource {
	public TimeStatSource() {
		super(createBehavior());
	}
	
	TimeStatSource(final TimeStatSource source) {
		super(source);
	}
	
	public TimeStatSource cloneState() {
		return new TimeStatSource(this);
	}
	
	/**
	 * `System.nanoTime` has an arbitrary origin, so only differences between samples carry
	 * meaning.
	 */
	protected long getValue() { return System.nanoTime(); }
	
	/**
	 * This method is static, so the behavior can be built without a source instance.
	 */
	public static CounterBehavior createBehavior() {
		return new CounterBehavior(LinuxRawCounter.NanoTime, true, 64);
	}
}
