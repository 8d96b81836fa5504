package com.dalvinia.net.http;

import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.Debug;
import com.dalvinia.filing.FileContentProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A user state composed of two user states: a local one, and the original one it was created
 * from.  When finding a variable, it looks locally first, and then checks the original.
 *
 * @deprecated Splitting user state is effectively deprecated.
 */
@Deprecated
public class LocalUserState
		extends UserState
{
	private UserState _original;


	public LocalUserState(UserState local)
	{
		_original = local;

		// accesses into the cookie directly without using the access methods.
		_cookies = _original._cookies.deepClone();
	}


	/**
	 * Finds the variable, but looks up the original if the variable is not found in this local one.
	 */
	@Override
	public UserVariable findVariable(String name)
			throws MissingVariableError
	{
		try
		{
			// Local variables hide same-named ones in the original.
			return super.findVariable(name);
		}
		catch (MissingVariableError mve)
		{
			return _original.findVariable(name);
		}
	}


	/**
	 * Normally this is not called on a LocalUserState.
	 */
	@Override
	public void setParameterProvider(ParameterProvider provider)
	{
		Debug.log.out("Warning: setParameterProvider called for LocalUserState.");
		super.setParameterProvider(provider);
	}


	/**
	 * If not set on the local, the original is used.
	 */
	@Override
	public ParameterProvider getParameterProvider()
	{
		// Falls back to the original's provider until one is set on this state.
		if (super.getParameterProvider() == null) return _original.getParameterProvider();
		return super.getParameterProvider();
	}


	/**
	 * Normally this is not called on a LocalUserState.
	 */
	@Override
	public void setFileContentProvider(FileContentProvider provider)
	{
		Debug.log.out("Warning: setFileContentProvider called for LocalUserState.");
		super.setFileContentProvider(provider);
	}


	/**
	 * If not set on the local, the original is used.
	 */
	@Override
	public FileContentProvider getFileContentProvider()
	{
		if (super.getFileContentProvider() == null) return _original.getFileContentProvider();
		return super.getFileContentProvider();
	}


	@Override
	public String report()
	{
		// The local report comes first, followed by the original's report.
		return super.report() + _original.report();
	}


	@Override
	public boolean isEmpty()
	{
		// Empty only when both the local and the original state are empty.
		return super.isEmpty() && _original.isEmpty();
	}


	@Override
	public Collection<String> getUserVariableNames()
	{
		// Names held in both states show up twice.
		Collection<String> out = new ArrayList<String>();
		out.addAll(super.getUserVariableNames());
		out.addAll(_original.getUserVariableNames());
		return out;
	}

}
