/*
 * Groups recorded HTTP redirects with the request they finally lead to. transactionAdded routes
 * each transaction: a redirect with a Location header is appended to a chain in _redirect_chains.
 * Any other response looks for a chain whose last redirect points at its URL, moves that chain's
 * transactions onto its own page just ahead of it, and drops the chain. reset clears all pending
 * chains.
 */
package com.aldelix.net;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

class RedirectManager
{
	public void transactionAdded(TransactionTimingInfo ti, WebPage current_storage)
	{
		HttpResponse response = ti.getTransaction().getResponse();

		// 304 is excluded explicitly, so it is handled as an ordinary URL, as is a redirect-type
		// response without a Location header.
		if (HttpTypeClassifier.getResponseType(response) == 300 &&
			response.getStatusLine().getStatusCode() != 304 &&
			response.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0)
		{
			redirectAdded(ti, current_storage);
		}
		else
			urlAdded(ti, current_storage);
	}

	static URL getRequestURL(HttpTransaction txn)
	{
		try
		{
			return new URL(txn.getRequest().getFullURL(txn.isSecure()));
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first chain whose last redirect's Location resolves to this request's URL and
	 * whose response completed no earlier than REDIRECT_LATENCY before this request started.
	 * Example: with a latency of 500 and a start of 10,000, a chain last completed at 9,600
	 * matches and one at 9,400 does not.
	 */
	private LinkedList<RedirectEntry> locateRedirectChainTo(TransactionTimingInfo ti)
	{
		URL url = getRequestURL(ti._txn);

		long now = ti.getRequestStartTime() - REDIRECT_LATENCY;

		for (LinkedList<RedirectEntry> chain : _redirect_chains)
		{
			RedirectEntry last = chain.getLast();

			if (last._info.getResponseCompletedTime() >= now)
			{
				// getLocation returns null for an unparsable Location, and equals(null) is false,
				// so such a chain never matches.
				if (url.equals(last.getLocation()))
					return chain;
			}
		}
		return null;
	}

	private synchronized void redirectAdded(TransactionTimingInfo ti, WebPage current_storage)
	{
		LinkedList<RedirectEntry> chain = locateRedirectChainTo(ti);

		if (chain == null)
		{
			chain = new LinkedList<RedirectEntry>();
			_redirect_chains.add(chain);
		}

		chain.add(new RedirectEntry(ti, current_storage));
	}

	private synchronized void urlAdded(TransactionTimingInfo ti, WebPage current_storage)
	{
		LinkedList<RedirectEntry> chain = locateRedirectChainTo(ti);

		if (chain == null)
			return;

		int next_idx = current_storage.indexOf(ti.getTransaction());

		for (RedirectEntry re : chain)
		{
			if (RedirectManager._debug_regroup)
				Debug.log.out("Removing redirect: " + re +
					"\n\tFrom page: " + re._current_storage +
					"\n\tTo page: " + current_storage +
					"\n\tAt position " + next_idx);

			re.delete();
			// Deleting an entry from this same page shifts later positions down by one. Example:
			// page [X, R, T] with T at 2; deleting R gives [X, T], next_idx becomes 1, R is
			// reinserted at 1 giving [X, R, T], and next_idx moves to 2.
			if (re._current_storage == current_storage)
				next_idx--;
			current_storage.add(new CompositeWrapper(re._info._txn), next_idx++);
			WebPageGrouper.suggestStartTime(current_storage, re._info);
		}

		// The chain is consumed once regrouped, so a later request to the same URL cannot move
		// these redirects again.
		_redirect_chains.remove(chain);
	}

	public synchronized void reset()
	{
		_redirect_chains.clear();
	}

	//  1. TransactionTimingInfo object
	//  2. Current web page to which the transaction has been added
	//  3. Provides removal of redirects.
	private static class RedirectEntry
	{
		final TransactionTimingInfo _info;
		final WebPage               _current_storage;

		RedirectEntry(TransactionTimingInfo ti, WebPage current_storage)
			{ _info = ti; _current_storage = current_storage; }

		public URL getLocation()
		{
			try
			{
				// A relative Location is resolved against the redirect's own request URL, so it
				// can be compared with the next request's absolute URL.
				return new URL(RedirectManager.getRequestURL(_info._txn),
					_info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION));
			}
			catch (MalformedURLException e)
			{
				return null;
			}
		}

		void delete()
			{ _current_storage.remove(_info._txn); }

		public String toString()
		{
			return _info._txn.getRequest().getRequestLine().getUrlString() + " -> " +
				_info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION);
		}
	}

	private final Collection<LinkedList<RedirectEntry>> _redirect_chains =
		new ArrayList<LinkedList<RedirectEntry>>(10);
	private static final long REDIRECT_LATENCY =
		SystemProperties.getInstance().getRecordingRedirectAbandonedLatency();
	public static  boolean             _debug_regroup =
		DebugProperties.getDebugState("RedirectManager.regroup");
}
