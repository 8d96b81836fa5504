/*
 * Assigns a field to a fixed cookie data source, which must not be null. configureField uses the
 * one-argument setFieldSource, so the field's encoding is not honored. Equality and hash add the
 * source to the base Assignment's.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

public class CookieAssignment
	extends Assignment
{
	private final DataSource<Http> _cookie_source;

	public CookieAssignment( final DataSource<Http> cookie)
	{
		if( cookie == null) {
			throw new NullPointerException( "cookie"); //$NON-NLS-1$
		}

		_cookie_source = cookie;
	}

	@Override
	public void configureField( final AssignmentContext context)
	{
		context.setFieldSource( _cookie_source);
	}

	@Override
	public boolean equals( final Object obj)
	{
		if( this == obj) {
			return true;
		}
		if( !super.equals( obj)) {
			return false;
		}
		final CookieAssignment other = (CookieAssignment)obj;
		return _cookie_source.equals( other._cookie_source);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() ^ _cookie_source.hashCode();
	}
}
