/*
 * Builds one data source that joins fixed text and other data sources in the order they are
 * appended. Characters and strings collect in a pending buffer. The buffer becomes a UTF-8
 * fixed-value source whenever a data source is appended or build is called, so text and sources
 * keep their relative order.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class DatasourceBuilder
{
	public DatasourceBuilder(DataSourceInitializer init)
	{
		this._dsinit = init;
	}
	
	/**
	 * The buffer is cleared before its source is added, so a second call adds nothing. For
	 * example, append('a'), append("bc"), append(src) gives the list [fixed "abc", src].
	 */
	private void finishBuffer()
	{
		if (null == this._buffer)
			return;
		
		final StringBuilder sb = this._buffer;
		this._buffer = null;
		
		final String fixed = sb.toString();
		final FixedValueSource fvs = new FixedValueSource(this._dsinit, fixed, this._charset);
		
		this._sources.add(fvs);
	}
	
	public void append(final DataSource source)
	{
		if (null == source)
			throw new NullPointerException("source");
		this.finishBuffer();
		this._sources.add(source);
	}
	
	public void append(final char nextChar)
	{
		if (null == this._buffer)
			this._buffer = new StringBuilder();
		this._buffer.append(nextChar);
	}
	
	
	/**
	 * Starts a new buffer when none is pending, so a chunk can begin a text run just as a single
	 * character can.
	 */
	public void append(final String nextChunk)
	{
		if (null == this._buffer)
			this._buffer = new StringBuilder(nextChunk);
		else
			this._buffer.append(nextChunk);
	}

	
	/**
	 * Flushes any trailing text first; without this, text appended after the last data source
	 * would be dropped.
	 */
	public DataSource build()
	{
		this.finishBuffer();
		return new ConcatenatingDataSource<Http>(this._dsinit, this._sources);
	}

	private final List<DataSource> _sources = new ArrayList<DataSource>();
	private StringBuilder _buffer;
	
	private final Charset _charset = Charset.forName("UTF-8");
	private final DataSourceInitializer _dsinit;
}
