/*
 * Removes the items at given list positions and can put them back at those positions. Execute
 * walks the indexes from last to first and removes each item through delete, which subclasses
 * override. The removed items are stored in _vecDeleted, and doUndo reinserts them from that
 * vector.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

import java.util.List;
import java.util.Vector;

public class ListDeleteCommand extends Command
{
	public ListDeleteCommand(List aList, int[] anIndexes)
	{
		super("Delete", Object.class);
		_list = aList;
		_indexes = anIndexes;
	}

	public void execute() throws Exception
	{
		// For ascending indexes, removing the highest first leaves lower indexes on the same
		// items; for [1, 3], item3 goes before item1, so _vecDeleted becomes [item3, item1].
		for (int i=1; i<=_indexes.length; i++)
		{
			int ndx = _indexes[_indexes.length-i];
			Object removed = _list.get(ndx);
			delete(removed);
		}
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}

	protected void delete(Object removed)
	{
		_vecDeleted.addElement(removed);
		// Removal is by value, so the first element equal to the item is the one removed.
		_list.remove(removed);
	}

	public void prepare() { }

	public void running() { }

	public void finish() { }

	protected void doUndo()
	{
		// it is imperative that we add them back into the set
		// at the _indexes they were deleted from.
		for (int i=1; i<=_indexes.length; i++)
		{
			// Reading _vecDeleted from its end pairs items with ascending indexes: for [1, 3],
			// item1 returns at 1, then item3 at 3, so each insert lands after the lower positions
			// are already restored.
			Object item = _vecDeleted.elementAt(_indexes.length-i);
			int ndx = _indexes[i-1];
			_list.add(ndx, item);
		}
	}

	public boolean referencesObject(Object obj)
	{
		if (_list == obj)
			return true;
		if (_vecDeleted.contains(obj))
			return true;

		return false;
	}

	protected List _list;
	protected int[] _indexes;
	protected Vector _vecDeleted = new Vector();
}
