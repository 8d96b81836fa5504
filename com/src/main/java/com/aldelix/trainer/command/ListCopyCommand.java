/*
 * Places the items at given list positions on the shared clipboard without changing the list. The
 * command is marked not undoable, and its doUndo does nothing.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;

import java.util.List;
import java.util.Vector;

/**
 * copy Items designated by an array of indexes into
 * the clipboard.
 */
public class ListCopyCommand extends Command
{
	private List _list;
	private int[] _indexes;

	public ListCopyCommand(List aList, int[] anIndexs)
	{
		super("Copy", iElement.class);
		_indexes = anIndexs;
		_list = aList;
		setUndoable(false);
	}

	/**
	 Copy the Items into the clipboard.
	 */
	public void execute() throws Exception
	{
		// With no indexes, the clipboard and listeners are left untouched.
		if (_indexes.length == 0) return;

		// Indexes are read from last to first, so the clipboard holds items in reverse order: for
		// indexes [0, 2] it gets item 2, then item 0.
		for (int i=1; i<=_indexes.length; i++)
		{
			int ndx = _indexes[_indexes.length-i];
      	Object obj = _list.get(ndx);
			_vecCopied.addElement(obj);
		}

      setClipboard(_vecCopied);
		sendEvent(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));

		return;
	}

	protected void doUndo() {
	}

	public boolean referencesObject(Object obj)
	{
		if (_list == obj)
			return true;
		// Copied items count as references, as does the source list itself.
		if (_vecCopied.contains(obj))
			return true;

		return false;
	}

	private Vector _vecCopied = new Vector();
}
