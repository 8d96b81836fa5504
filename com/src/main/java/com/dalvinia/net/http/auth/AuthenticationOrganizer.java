/*
 * Merges the transactions of an authentication exchange into a single transaction inside the test
 * case's pages, building on the AuthenticationDetector search. Each successor passed to
 * shouldFindAnotherSuccessor is queued, and the previous match is removed from the iterator, so
 * only the source and the last match remain in the pages. findSuccessors then puts a combined
 * transaction in the slot of one of them, removes the other, and records the combined transaction
 * as ignored so later visits skip it.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthenticationOrganizer extends AuthenticationDetector
{
	/**
	 * Runs a single pass without logging.
	 */
	public static void reorganize(final HTTPTestCase httptc)
	{
		new AuthenticationOrganizer(httptc, false).run();
	}

	public AuthenticationOrganizer(final HTTPTestCase httptc, final boolean shouldLog)
	{
		super(httptc, shouldLog);
	}

	@Override
	public void run()
	{
		// Ignored transactions are cleared so that results from an earlier run do not block this
		// one.
		_ignored_transactions.clear();
		super.run();
	}

	@Override
	protected boolean shouldFindAnotherSuccessor(final TransactionIterator iterator, final HttpTransaction core_request)
	{
		// Returning true asks for more successors. Removing the earlier match keeps only the
		// latest one in the pages, and that one is handled by findSuccessors.
		_transactions.addLast(iterator.getTransaction());

		// remove transactions that should be aggregated
		if (_last_match != null)
			iterator.remove(_last_match);

		_last_match = iterator.getCursor();
		// The core request passed with the latest match replaces any earlier one.
		_core_request = core_request;
		return true;
	}

	@Override
	protected boolean findSuccessors()
	{
		// A combined transaction produced earlier in this run is not searched again.
		if (_ignored_transactions.contains(_iterator.getTransaction()))
		{
			return false;
		}

		// clear any past search history
		_transactions.clear();
		_last_match = null;
		_core_request = null;

		final boolean rc = super.findSuccessors();

		if (!_transactions.isEmpty())
		{
			// add the source transaction to the list of transactions possibly moved
			_transactions.addFirst(_iterator.getTransaction());

			TransactionCursor cursor = _iterator.getCursor();
			WebPage home_page;
			int home_index;

			// do we put the new transaction in the page from which the original transaction came or in the page to which it was moved
			if (cursor.page_index == _last_match.page_index)
			{
				home_page = _iterator.getPage();
				home_index = cursor.txn_index;
				_iterator.remove(_last_match);
			}
			else
			{
				home_page = _iterator.getTestcase().getPage(_last_match.page_index);
				home_index = _last_match.txn_index;
				_iterator.remove();
			}

			// aggregate other transactions
			final HttpTransaction combined = createCombinedTransaction();
			home_page.add(new CompositeWrapper(combined), home_index);
			// The combined transaction is inserted at home_index, which pushes the transaction
			// that held that slot to home_index+1, where it is removed.
			home_page.remove(home_index + 1);
			_ignored_transactions.add(combined);			
		}

		return rc;
	}

	/**
	 * The combined transaction takes its request from the core request, or from the last
	 * transaction when there is none, and its response and actors from the last transaction.
	 * Request and response sizes are summed, each later transaction's duration is added to the
	 * response duration, and intercepts are flattened.
	 */
	private HttpTransaction createCombinedTransaction()
	{
		// sanity check
		assert(_transactions.size() >= 2);
		final HttpTransaction combined = new HttpTransaction();

		final List<HttpTransaction> intercepts = new ArrayList<HttpTransaction>();
		HttpTransactionMetrics metrics = null;
		for (final HttpTransaction each : _transactions)
		{
			final List<HttpTransaction> existing = each.getInterceptedTransactions();
			// A transaction that already holds intercepts contributes those instead of itself, so
			// combinations are not nested.
			if (existing == null || existing.isEmpty())
			{
				intercepts.add(each);
			}
			else
			{
				Debug.log.out("AuthenticationOrganizer.createCombinedTransaction() - Intercepted transaction has pre-existing intercepts");
				intercepts.addAll(existing);
			}

			if (metrics == null)
			{
				metrics = each.getMetrics().clone();
			}
			else
			{
				final HttpTransactionMetrics src = each.getMetrics();
				metrics.setRequestSize(metrics.getRequestSize() + src.getRequestSize());
				metrics.setResponseSize(metrics.getResponseSize() + src.getResponseSize());
				metrics.setResponseDuration(metrics.getResponseDuration() + src.getDuration());
			}
		}

		// aggregate the various properties of the intercepted transactions
		final HttpTransaction last = _transactions.peekLast();
		if (_core_request == null)
			_core_request = last;
		combined.setRequest(_core_request.getRequest());
		combined.setResponse(last.getResponse());
		combined.setMetrics(metrics);
		combined.setSecure(_core_request.isSecure());

		combined.setInterceptedTransactions(intercepts.toArray(new HttpTransaction[intercepts.size()]));

		// The request data source is copied only when the core request has one.
		final RequestDataSource core_data = _core_request.peekRequestDataSource();
		if (null != core_data)
		{
			combined.setRequestDataSource(core_data);
		}

		copyActors(last.getValidators(), combined.getValidators());
		copyActors(last.getExtractors(), combined.getExtractors());
		copyActors(last.getPostProcessors(), combined.getPostProcessors());

		return combined;
	}

	/**
	 * Copies the non-null actors of src_actors into new_actors in order, skipping NtlmActor
	 * instances.
	 */
	private static <A extends Actor> void copyActors(final ActorList<A> src_actors, final ActorList<A> new_actors)
	{
		for (int i = 0; i < src_actors.size(); i++)
		{
			final Actor a = src_actors.get(i);
			if (a != null && !(a instanceof NtlmActor)) // do not include NTLM actors
			{
				((ActorList) new_actors).addActor(a);
			}
		}
	}

	private final Set<HttpTransaction> _ignored_transactions = new HashSet<HttpTransaction>();
	/**
	 * Cursor of the latest successor; findSuccessors compares its page with the source's page.
	 */
	private TransactionCursor _last_match = null;
	private final Deque<HttpTransaction> _transactions = new ArrayDeque<HttpTransaction>(8);
	private HttpTransaction _core_request;
}
