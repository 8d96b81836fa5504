/*
 * Adds the matching HTTP response to request access and narrows getCursor to a TransactionCursor.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;

public interface AssignmentSource
	extends RequestSource
{
	public HttpResponse getResponse();

	@Override
	public TransactionCursor getCursor();
}
