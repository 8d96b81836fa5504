/*
 * Deletes list items as ListDeleteCommand does, then puts the deleted items on the clipboard in
 * the reverse index order they were collected in; undo is the inherited reinsertion.
 */
package com.aldelix.trainer.command;

import java.util.List;

public class ListCutCommand extends ListDeleteCommand
{
	public ListCutCommand(List aList, int[] anIndexes) throws ClassNotFoundException
	{
		super (aList, anIndexes);
	}

	public void execute() throws Exception
	{
		// Deletion runs first, so the clipboard receives _vecDeleted only if super.execute returns
		// without throwing.
		super.execute();
		// copy to clipboard
		setClipboard(_vecDeleted);
	}

	public void prepare() { }

	public void running() { }

	public void finish() { }
}
