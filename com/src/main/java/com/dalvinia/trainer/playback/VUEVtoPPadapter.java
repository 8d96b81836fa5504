/*
 * Relays VU events to a ParameterProvider so it finishes its URL, page, test case and user work at
 * the matching points.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

public class VUEVtoPPadapter extends BaseVUListener
{
	public VUEVtoPPadapter(ParameterProvider provider)
	{
		_param_provider = provider;
	}
	
	@Override
	public void bcEnded(boolean b)
	{
		_param_provider.finishTestCase();
		_loop_ended = false;
	}

	@Override
	public void pageEnded(Object page, boolean forced)
	{
		_param_provider.finishWebPage();
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection)
	{
		_param_provider.finishURL();
	}

	/**
	 * A failed transaction finishes the URL just as a completed response does.
	 */
	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler connection, com.aldelix.util.Error err)
	{
		_param_provider.finishURL();
	}

	@Override
	public void stop()
	{
		_param_provider.finishUser();
	}

	@Override
	public void loopStarted()
	{
		// A loop starting after an ended one first finishes the test case; bcEnded clears the
		// flag, so each loopEnded yields at most one such finish.
		if (_loop_ended)
		{
			bcEnded(false);
		}
	}

	@Override
	public void loopEnded(boolean loopingStopped)
	{
		_loop_ended = true;
	}

	private boolean _loop_ended = false;
	private final ParameterProvider _param_provider;
}
