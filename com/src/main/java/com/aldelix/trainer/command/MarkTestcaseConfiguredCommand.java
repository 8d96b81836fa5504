/*
 * Sets an HTTP test case's configured flag to a given state and can switch it back. Execute swaps
 * the stored value with the test case's current one, so each call toggles between the two states,
 * and doUndo simply runs execute again.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;

public class MarkTestcaseConfiguredCommand extends Command
{
	private final HTTPTestCase _testcase;
	private boolean _configured;

	public MarkTestcaseConfiguredCommand(HTTPTestCase aTestcase, boolean aNewConfigured_State)
	{
		super("Mark Testcase Configured", HTTPTestCase.class);
		_testcase = aTestcase;
		_configured = aNewConfigured_State;
	}

	@Override
	protected void doUndo() 
	{
		execute();
	}
	
	@Override
	public void execute()
	{
		// Example: stored true and test case false makes the test case true and keeps false for
		// the next swap. Unlike the other commands here, no execute event is sent.
		boolean old_value = _configured;
		_configured = _testcase.isConfigured();
		_testcase.setConfigured(old_value);
		return;
	}

	@Override
	public boolean referencesObject(Object anObj) 
	{
		return anObj != null && anObj == _testcase;
	}
}
