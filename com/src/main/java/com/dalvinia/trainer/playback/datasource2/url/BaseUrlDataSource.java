package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * URL source built from three children written in order: protocol, host/port, then path. Host/port
 * may be null when the recorded request had no Host header and was not proxified.
 */
public class BaseUrlDataSource extends AbstractCompoundDataSource<Http> implements UrlDataSource, LabeledDataSource<Http>
{
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 6248768645416204896L;
	
	private final DataSource<Http> _protocol;
	private final DataSource<Http> _host_port;
	private final DataSource<Http> _path;
	
	/**
	 * Creates a new {@link BaseUrlDataSource} which splits the URL of the given
	 * recorded request into protocol, host/port and path components.
	 * @param initializer the {@link DataSourceInitializer} which should be used as the main
	 * initializer for this source.
	 * @param replaced_init the {@link DataSourceInitializer} which is used to initialize the
	 * sources created for the recorded host/port and path values.
	 * @param t the recorded {@link HttpRequest} which this source will be replacing parts of.
	 */
	public BaseUrlDataSource(DataSourceInitializer initializer, DataSourceInitializer replaced_init, HttpRequest t)
	{
		super(initializer);
		_protocol = new TransactionProtocolSource(initializer);
		RequestLine rl = t.getRequestLine();
		// A proxified request line carries the absolute URL, so host/port and path are both cut
		// from the request line itself; otherwise host/port comes from the Host header and the
		// path is the whole request-line URL.
		if (rl.isProxified())
		{
			final HttpUrlMap map = rl.getUrl().getMap();
			final int host_port_start = map.getHostStart();
			final int host_port_end = map.getHostPortEnd();
			ByteArrayDataSource bads = new ByteArrayDataSource(
					replaced_init, rl.peekBytes());
			// Length is end minus start; for example a host starting at 11 and ending at 25 gives
			// a 14-byte slice.
			_host_port = bads.getSourceAt(host_port_start, host_port_end - host_port_start);
			// The path runs from the end of host/port to the end of the URL, so it includes any
			// query string.
			_path = bads.getSourceAt(host_port_end, rl.getUrlStart()+rl.getUrlLength()-host_port_end);
		}
		else // conversely, if this is a request recorded without a proxy ...
		{
			HeaderSet hs = t.getHeaders();
			// Look for the Host: header ...
			int host_ix;
			if ((host_ix = hs.findHeaderByID(HeaderID.HOST)) >= 0)
			{
				// If one is found, then use this value as the host + port.
				_host_port = ByteArrayDataSource.createFromByteArray(
						replaced_init, hs.peekBytes(), 
						hs.getHeaderValueStart(host_ix), hs.getHeaderValueLength(host_ix));
			}
			else // If none is found then there is no host + port. This would be a technically invalid request ...
				_host_port = null;
			_path = ByteArrayDataSource.createFromByteArray(
					replaced_init, rl.peekBytes(), rl.getUrlStart(), rl.getUrlLength());
		}
	}

	/**
	 * Used only when rebuilding after replacement; protocol and path must be non-null, host/port
	 * may be null.
	 */
	private BaseUrlDataSource(DataSourceInitializer initializer,
			DataSource<Http> protocol, DataSource<Http> host_port,
			DataSource<Http> path)
	{
		super(initializer);
		if (protocol == null)
			throw new NullPointerException("protocol");
		_protocol = protocol;
		_host_port = host_port;
		if (path == null)
			throw new NullPointerException("path");
		_path = path;
	} // end constructor.

	/**
	 * Writes the protocol, host/port and path components to the current transaction.
	 */
	@Override
	public void write(Http t) throws OutOfDataError
	{
		// write each component field individually ...
		DataSourceAssembler.write(t, _protocol);
		// Host/port may be null here.
		DataSourceAssembler.write(t, _host_port);
		DataSourceAssembler.write(t, _path);
	} // end write method.
	
	@Override
	public DataSource<Http> getProtocolSource()
	{
		return _protocol;
	}
	
	@Override
	public DataSource<Http> getHostAddressSource()
	{
		return _host_port;
	}
	
	@Override
	public DataSource<Http> getPathSource()
	{
		return _path;
	}
	
	@Override
	protected DataSource<Http> wrapChildReplacements(
			DataSourceReplacementContext<Http> context)
	{
		// A null result from replaceReferences is treated as removal; the protocol is then
		// regenerated from the transaction rather than left empty.
		DataSource<Http> protocol = _protocol.replaceReferences(context);
		if (protocol == null)
		{
			// According to the global transaction context ...
			protocol = new TransactionProtocolSource(
					context.getRemovalContext().getAutomatedDataSourceInitializer());
		}
		// Stays null if there was no host/port to begin with, and also if it was removed and the
		// recorded request has no Host header.
		DataSource<Http> host_port = null;
		if (_host_port != null)
		{
			host_port = _host_port.replaceReferences(context);
			if (host_port == null)
			{
				DataSourceRemovalContext ctx = context.getRemovalContext();
				HttpRequest t = ctx.getRecordedRequest();
				RequestLine rl = t.getRequestLine();
				// Same slicing rules as the public constructor, but reading the recorded request
				// from the removal context.
				if (rl.isProxified())
				{
					final HttpUrlMap map = rl.getUrl().getMap();
					final int host_port_start = map.getHostStart();
					final int host_port_end = map.getHostPortEnd();
					host_port = ByteArrayDataSource.createFromByteArray(
							ctx.getRecordedValueInitializer(),
							rl.peekBytes(), 
							host_port_start, host_port_end - host_port_start);
				}
				else // conversely, if this is a request recorded without a proxy ...
				{
					HeaderSet hs = t.getHeaders();
					// Look for the Host: header ...
					int host_ix;
					if ((host_ix = hs.findHeaderByID(HeaderID.HOST)) >= 0)
					{
						// If one is found, then use this value as the host + port.
						host_port = ByteArrayDataSource.createFromByteArray(
								ctx.getRecordedValueInitializer(),
								hs.peekBytes(), 
								hs.getHeaderValueStart(host_ix), hs.getHeaderValueLength(host_ix));
					}
				}
			}
		}
		// Unlike host/port, the path is never left null, because the private constructor rejects a
		// null path.
		DataSource<Http> path = _path.replaceReferences(context);
		if (path == null)
		{
			// Fall back to the path of the recorded request line ...
			DataSourceRemovalContext ctx = context.getRemovalContext();
			RequestLine rl = ctx.getRecordedRequest().getRequestLine();
			if (rl.isProxified())
			{
				final HttpUrlMap map = rl.getUrl().getMap();
				final int host_port_end = map.getHostPortEnd();
				final int uri_end = rl.getUrlStart()+rl.getUrlLength();
				path = ByteArrayDataSource.createFromByteArray(
						ctx.getRecordedValueInitializer(),
						rl.peekBytes(), host_port_end, uri_end - host_port_end);
			}
			else // conversely, if this is a request recorded without a proxy ...
			{
				path = ByteArrayDataSource.createFromByteArray(
						ctx.getRecordedValueInitializer(),
						rl.peekBytes(), rl.getUrlStart(), rl.getUrlLength());
			}
			// Only the path fallback is suggested to the context as a replacement for the old path
			// source.
			context.suggestReplacement(_path, path);
		}
		// Identity comparison: a new instance is built only if some child actually changed;
		// otherwise this instance is reused.
		if ((_protocol != protocol) || (_host_port != host_port)
				|| (_path != path))
		{
			return new BaseUrlDataSource(
					DataSourceInitializer.createCopyContext(this), protocol, host_port, path);
		}
		return this;
	} // end wrapChildReplacements method.
	
	@Override
	public Collection<DataSource<Http>> getReferences()
	{
		// The list may contain a null entry when there is no host/port.
		return Arrays.asList(_protocol, _host_port, _path);
	} // end getReferences method.

	@Override
	public String getLabelForChild(DataSource child)
	{
		if (child != null)
		{
			// Identity comparison, so only the exact child instances held here get a label;
			// anything else yields null.
			if (child == _protocol)
				return TextFactory.getText("protocol");
			else if (child == _host_port)
				return TextFactory.getText("Host_and_maybe_port");
			else if (child == _path)
				return TextFactory.getText("Path_and_Query");
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("URL");
	} // end toString method.

} // end BaseUrlDataSource class.
