/*
 * Key for the detector's failed-match cache. Two signatures are equal only when they hold the same
 * response object and name arrays with the same bytes.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;

import java.util.Arrays;

class MatchSignature
{
	public MatchSignature(HttpResponse response, byte[] name)
	{
		_response	= response;
		_name_match	= name;
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(!(o instanceof MatchSignature))
			return false;
		MatchSignature ms = (MatchSignature)o;
		if(_response != ms._response)
			return false;
		if(!Arrays.equals(_name_match, ms._name_match))
			return false;
		return true;
	}
	@Override
	public int hashCode()
	{
		// The identity hash agrees with the == response check in equals.
		return System.identityHashCode(_response) ^ Arrays.hashCode(_name_match);
	}

	private final HttpResponse	_response;
	private final byte[]		_name_match;
}
