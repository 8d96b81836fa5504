/*
 * Pulls samples from a CompositeAccumulator on its own thread at fixed multiples of the sample
 * period and hands each list to a VUSampleCache. Sample times are elapsed milliseconds from the
 * start time passed to start; a late wakeup skips ahead on that grid rather than catching up. stop
 * sets a flag and interrupts the thread, which collects any pending sample and then sends
 * NO_MORE_SAMPLES. Only the three-argument constructor creates a thread, and sampleNow then
 * refuses callers on any other thread.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.util.threads.ThreadUtils;

public class VUSampler implements Runnable {

	public VUSampler(long sample_period,CompositeAccumulator accumulator)
	{
		_sample_period = sample_period;
		_accumulator = accumulator;
		// With no cache no thread is built, so start and setPriority cannot be used and samples
		// are taken only through direct sampleNow calls, which then work from any thread.
		_sample_cache = null;  /* == Don't cache */
		_thread = null; 
	}
	
	public VUSampler(long sample_period,CompositeAccumulator accumulator,VUSampleCache sample_cache)
	{
		_sample_period = sample_period;
		_accumulator = accumulator;
		_sample_cache = sample_cache;
		_thread = new Thread(ThreadUtils.getWpiUtilsGroup(), this, "VUSampler for " + accumulator.getClass().getSimpleName());
	}

	public void setPriority(int new_priority)
	{
		try
		{
			// _thread is null when built without a cache; the resulting NullPointerException is
			// reported as IllegalStateException.
			_thread.setPriority(new_priority);
		}
		catch (NullPointerException npe)
		{
			/* no background thread was created */
			throw new IllegalStateException("Sampler not configured for background operation");
		}
	}
	
	public void start(long start_time)
	{
		// Written before the thread starts so run schedules from this time.
		_start_time = start_time;
		_thread.start();
	}


	/* Signals the sampling thread to stop */
	public void stop()
	{
		_stopped = true;
		// The interrupt wakes the thread from its sleep so stopping does not wait up to a whole
		// period.
		_thread.interrupt();
	}

	@Override
	public void run()
	{
		/* Collect an initial sample of data; the result is discarded */
		sampleNow(0);

		long nominal_sample_time  = 0;

		while (!_stopped)
		{
			try {
				// The next grid point after the last sample; e.g. period 10,000 and last sample
				// 20,000 give 30,000, due at start time plus 30,000 ms.
				nominal_sample_time = _last_sample_elapsed_time + _sample_period;

				long nominal_sample_timestamp = _start_time + nominal_sample_time;
				long current_time = System.currentTimeMillis();

				long sleep_time = nominal_sample_timestamp - current_time; 
				
				// More than 250 ms late: advance whole periods until the target is in the future
				// and mark it as sampled without sampling. E.g. at 32,000 ms elapsed with target
				// 30,000 and period 10,000, the target becomes 40,000 and is recorded as last, so
				// the next sample is taken at 50,000.
				if (sleep_time < -250) {
					// The last sample time is 0 only before the first scheduled sample, so
					// lateness is not reported then.
					if ( _last_sample_elapsed_time != 0 ) { handleMissedSample(nominal_sample_time,sleep_time); }

					while (nominal_sample_timestamp < System.currentTimeMillis()) {
						nominal_sample_timestamp += _sample_period;
						nominal_sample_time      += _sample_period;
					}
					
					_last_sample_elapsed_time = nominal_sample_time;

				}
				else {
					// Anything from 250 ms late to 15 ms early is sampled at once, labelled with
					// its nominal time rather than the clock.
					if ( sleep_time < 15 ) {  /* close enough to the sample time, sample immediately */
						collectSampleNow(nominal_sample_time);
					}
					else {
						Thread.sleep(sleep_time);
					    collectSampleNow(nominal_sample_time);
					}
				}
			}
			catch ( InterruptedException ie )
			{
				// After an interrupt, a target that was scheduled but not yet sampled is collected
				// before the loop checks _stopped; 0 means nothing was scheduled yet.
				if ( nominal_sample_time!=0  &&  nominal_sample_time!=_last_sample_elapsed_time )
				{
					collectSampleNow(nominal_sample_time);
				}
			}
		}
		
		/* Tell the cache that no further samples will be delivered */
		_sample_cache.cacheSamples(NO_MORE_SAMPLES);
	}
	
	private void collectSampleNow(long sample_time) {
		_sample_cache.cacheSamples(sampleNow(sample_time));
	}
	
	/**
	 * Updates the last sample time that run uses to schedule the next sample.
	 */
	public EngineSampleList sampleNow(long sample_elapsed_time)
	{
		if ( null!=_thread ) {
		  if ( Thread.currentThread() != _thread )
		  {
			throw new IllegalThreadStateException("Attempted to collect samples from unassigned thread");
		  }
		}
		
		EngineSampleList samples = _accumulator.extractSamples(sample_elapsed_time);
		_last_sample_elapsed_time = sample_elapsed_time;
		return samples;
	}

	private void handleMissedSample(long nominal_sample_time, long sleep_time_deficit) {
		Debug.log.out("VUSampler.handleMissedSample() - missed " + DateUtil.toElapsedTimeString(nominal_sample_time, 1) +
				      " sample time by " + sleep_time_deficit + " ms.");
	}

	/**
	 * Milliseconds; both constructors overwrite this default.
	 */
	private long              _sample_period = 10000;
	
	private volatile long     _start_time    = 0;
	private long              _last_sample_elapsed_time = 0;
	
	private final CompositeAccumulator _accumulator;

	private final VUSampleCache        _sample_cache;

	private final Thread               _thread;
	private volatile boolean          _stopped = false;

	/**
	 * End marker with a null test id, sent once after the loop ends so caches know sampling has
	 * finished.
	 */
	public static final EngineSampleList NO_MORE_SAMPLES = new EngineSampleList(null);
}
