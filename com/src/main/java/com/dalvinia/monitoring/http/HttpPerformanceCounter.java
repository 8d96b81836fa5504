/*
 * A counter whose value is the response property named by its descriptor's HTTP key, read from the
 * monitor's loaded properties and stored through its type.
 */
package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;

public class HttpPerformanceCounter extends DataCounter
{
	public HttpPerformanceCounter(HttpMonitorImp mon_imp, CounterDescriptor desc)
	{
		super(mon_imp, desc);
		_key = desc.getHttpKey();
		// A descriptor without an HTTP key fails here at construction.
		if (_key == null)
			throw new NullPointerException();
	}

	protected void storeValueInBuffer(ByteBuffer buf) throws PerformanceMonitorException
	{
		_type.store(((HttpMonitorImp)_monitor)._properties.getProperty(_key), buf);
	}

	private final String _key;
}
