package com.aldelix.util;

/**
 * Average of the last few integer samples: once the window is full, each new sample replaces
 * the oldest.
 */
public class RollingIntegerCalculator
{
    /**
     * @param window_size number of most recent samples averaged.
     */
    public RollingIntegerCalculator(int window_size)
    {
        if (window_size < 1)
            throw new IllegalArgumentException("window size: " + window_size);
        _samples = new int[window_size];
    }

    public synchronized void addSample(int sample)
    {
        // Before the window is full the slot being overwritten still holds 0, so subtracting it
        // changes nothing.
        _sum -= _samples[_next];
        _samples[_next] = sample;
        _sum += sample;
        // With a window of 3, the samples 1, 2, 3, 4 leave 2, 3, 4 in the window, so the average
        // is 3.
        _next = (_next + 1) % _samples.length;
        if (_count < _samples.length)
            _count++;
    }

    /**
     * @return the average of the samples in the window, rounded to the nearest integer, or 0
     * before the first sample.
     */
    public synchronized int getAverage()
    {
        if (_count == 0)
            return 0;
        // Math.round rounds halves upward: a sum of 5 over 2 samples gives 3, and a sum of -5
        // gives -2.
        return (int)Math.round((double)_sum / _count);
    }

    private final int[] _samples;
    private int _next = 0;
    private int _count = 0;
    /**
     * A long sum cannot overflow even when the window is full of Integer.MAX_VALUE samples.
     */
    private long _sum = 0;
}
