/*
 * Pastes a renamed deep clone of the test case at the head of the clipboard into a repository. The
 * clipboard is read at execute time, and undo removes the clone most recently stored in _testcase.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;

import java.util.Vector;

public class PasteTestCaseCommand extends Command
{
	private Repository _repo;
	private HTTPTestCase _testcase;
   private String _new_name; // applied to the copy when pasting

	public PasteTestCaseCommand(Repository repo, String newName)
	{
		super("Paste Test Case", HTTPTestCase.class);
		_repo = repo;
		_new_name = newName;
	}

	public void execute() throws Exception
	{
		Vector objs = getClipboard();
		Object o = objs.get(0);
		// Any other head object raises IllegalArgumentException with no event sent, and an empty
		// clipboard makes Vector.get throw ArrayIndexOutOfBoundsException.
		if(o instanceof com.aldelix.trainer.model.HTTPTestCase){
			HTTPTestCase source_tc = (HTTPTestCase) objs.get(0);
			try
			{
				// Each execute makes a fresh clone from the current clipboard head, which replaces
				// the one undo would remove.
				_testcase = (HTTPTestCase) source_tc.deepClone();
				_testcase.setName(_new_name);
				_repo.addTestcase(_testcase);
			} catch (CloneNotSupportedException ce)
			{
				// A clone failure is only logged; the event below is still sent and _testcase may
				// hold an unadded clone or an earlier one.
				Debug.log.out("PasteTestCaseCommand.processObject()", ce);
			}
	
			super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
		}
		else{
			throw new IllegalArgumentException("Can't paste a " + o.getClass().getSimpleName() + " into the repository as a testcase");
		}
	}

	protected void doUndo()
	{
		_repo.removeTestcase(_testcase);
	}

	/**
	 * @param obj Object to check if referenced by this command.
	 * @return true if the passed in object is referenced by this command.
	 */
	public boolean referencesObject(Object obj)
	{
		if (_testcase == obj)
			return true;

		return false;
	}
}
