/*
 * Builds a java.net.URL from the current transaction's full request URL and its secure flag. It
 * returns null when there is no transaction and throws MalformedURLException when the text does
 * not parse.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseTransactionSource
	implements TransactionSource
{
	@Override
	public URL getUrl()
		throws MalformedURLException
	{
		HttpTransaction transaction = getTransaction();
		if( transaction == null) {
			return null;
		}
		return new URL( transaction.getRequest().getFullURL( transaction.isSecure()));
	}
}
