package com.aldelix.trainer.server;

/**
 * A moving average over the most recent sample_size CPU load samples, kept in a circular buffer.
 */
public class EngineCPUFilter
{
	/**
	 * Constructor
	 */
	public EngineCPUFilter(int sample_size)
	{
		_max_samples = sample_size;
		// A sample_size of 0 makes recordSample throw, because index 0 would be out of range.
		_load_samples = new int[_max_samples];
		reset();
	}

	/**
	 * Resets the filtered sample
	 */
	public void reset()
	{
		// reset is not synchronized, unlike recordSample. Old array contents are left in place but
		// ignored, because the count drops to 0.
		_load_total = 0;
		_sample_count = 0;
		_last_sample_index = -1;
	}

	/**
	 * Records a new CPU load percent (0 to 100) sample.
	 */
	public synchronized void recordSample(int sample)
	{
		int next_write_index = _last_sample_index + 1;
		if (next_write_index == _max_samples) next_write_index = 0;
		// Once the buffer is full, the oldest sample, which sits at the write slot, is subtracted
		// before it is overwritten. Example: with size 3 holding 10, 20, 30, a new sample of 40
		// gives a total of 90 and an average of 30.
		if (_sample_count == _max_samples)
		{
			_load_total -= _load_samples[next_write_index];
			_sample_count--;
		}
		_load_samples[next_write_index] = sample;
		_load_total = _load_total + sample;
		_sample_count++;
		_last_sample_index = next_write_index;
	}

	/**
	 * Returns the average load percent (0 to 100) over the recorded samples
	 */
	public int getAverageLoad()
	{
		if (_sample_count == 0) return(0);
		// Integer division truncates the result: a total of 100 over 3 samples gives 33.
		return(_load_total / _sample_count);
	}

	private int _load_total;
	private int _sample_count;
	private int _last_sample_index;

	private final int _max_samples;
	private final int[] _load_samples;
}
