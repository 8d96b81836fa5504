/*
 * A playback error for a denied server request, keeping the exception so its host name can be read
 * back.
 */
package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.ServerAccessDeniedException;

/**
 * A playback error recorded when access to a server is denied.
 */
@Deprecated
@SuppressWarnings("serial")
public class ServerTestAccessDeniedError extends PlaybackError
{
	public ServerTestAccessDeniedError(
		long timestamp,
		ServerAccessDeniedException cause,
		int metric_set_id)
	{
		super(timestamp, cause.getMessage(), metric_set_id);
		setException(cause);
	}

	public String getHostName()
	{
		// The constructor stores a ServerAccessDeniedException via setException, so this cast
		// relies on that.
		return ((ServerAccessDeniedException)getException()).getHostName();
	}

	private static final long serialVersionUID = 1;
}
