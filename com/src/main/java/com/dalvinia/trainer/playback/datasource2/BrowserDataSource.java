/*
 * Wraps another browser data source and hands writing and display text to it. On deserialization
 * readResolve returns the inner source, so the stream yields the wrapped source in place of this
 * wrapper.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.io.ObjectStreamException;

/***
 * Browser data source implementation.
 */
public class BrowserDataSource extends AbstractDataSource<RealBrowser>
{
	public BrowserDataSource(DataSourceInitializer ds, DataSource<RealBrowser> source)
	{
		super(ds);
		_source = source;
	}

    public DataSource<RealBrowser> getBrowserSource()
    {
        return _source;
    }

    @Override
    public void write(RealBrowser real) throws OutOfDataError
    {
        _source.write(real);
    }

    @Override
    public String toString()
    {
        return _source.toString();
    }

    // Deserializes as the wrapped source.
    private Object readResolve() throws ObjectStreamException
    {
        return _source;
    }

    private final DataSource<RealBrowser> _source;

	private static final long serialVersionUID = -8117046748424763998L;
}
