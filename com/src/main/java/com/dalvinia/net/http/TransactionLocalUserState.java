package com.dalvinia.net.http;

import com.aldelix.param.MissingVariableError;

/**
 * A user state for work done while one response is processed: variables set here stay local to
 * the transaction, while variables not set here, the cookies, the parameters and the file content
 * come from the user's own state. It also gives the response being processed.
 */
public class TransactionLocalUserState extends UserState
{
	public TransactionLocalUserState(UserState user_state, HttpResponse response)
	{
		if (user_state == null)
			throw new NullPointerException("user state");
		_user_state = user_state;
		// The response may be null; it is only handed back by getResponse.
		_response = response;
		_cookies = user_state.getCookieJar();
		setParameterProvider(user_state.getParameterProvider());
		setFileContentProvider(user_state.getFileContentProvider());
	}


	/**
	 * A variable set in this state is found first; otherwise the user's state is asked.
	 */
	@Override
	public UserVariable findVariable(String key) throws MissingVariableError
	{
		try
		{
			return super.findVariable(key);
		}
		catch (MissingVariableError e)
		{
			// Only a missing variable falls through to the user's state, so a variable set locally
			// hides one with the same key.
			return _user_state.findVariable(key);
		}
	}


	public HttpResponse getResponse()
	{
		return _response;
	}


	private final UserState _user_state;
	private final HttpResponse _response;
}
