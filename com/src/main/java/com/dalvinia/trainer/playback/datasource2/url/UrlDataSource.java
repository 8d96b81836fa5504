/*
 * Exposes the protocol, host/port and path child sources that a compound URL source writes, in
 * that order.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

public interface UrlDataSource extends CompoundDataSource<Http>
{
	public DataSource<Http> getProtocolSource();
	
	/**
	 * May return null, as BaseUrlDataSource does when a request recorded without a proxy has no
	 * Host header.
	 */
	public DataSource<Http> getHostAddressSource();
	
	public DataSource<Http> getPathSource();
	
} // end UrlDataSource interface.
