package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;

import java.util.Collection;
import java.util.Stack;
import java.util.Vector;

/*
 * Delete an element from the tree. Save
 * element location and it's state.
 */

public class CompositeDeleteCommand extends Command
{
	private int [] _indexes;
    protected iComposite _composite;

	/**
	 * Create a 'delete' command.
	 * @param composite a composite object whose children are being deleted
	 * @param indexes an array of indexes into the array children of
	 *   the <code>composite</code> object
	 */
	public CompositeDeleteCommand(iComposite composite, int [] indexes)
	{
		super("Delete", Object.class);
		_indexes = indexes;
		_composite = composite;
	}

	/**
	 * Create a 'delete' command.
	 * @param composite a composite object whose children are being deleted
	 * @param collection a collection of indexes into the array children of
	 *   the <code>composite</code> object. Cannot be <code>null</code>. Cannot contain
     *   <code>null</code> objects.
	 */
	public CompositeDeleteCommand(iComposite composite, Collection<Integer> collection)
	{
        super("Delete", Object.class);
		_composite = composite;
        _indexes = new int[collection.size()];

        int ix = 0;
        // Unboxing throws NullPointerException for a null element.
        for(int indexTemp : collection)
            _indexes[ix++] = indexTemp;
	}

	/**
	 * Create a 'delete' command.
	 * @param composite a composite object whose children are being deleted
	 * @param indexes an array of indexes into the array children of
	 * the <code>composite</code> object. Cannot be <code>null</code>.
	 * @param stack a destination for deleted children
	 */
	public CompositeDeleteCommand(iComposite composite, int [] indexes, Stack stack)
	{
		super("Delete", Object.class, stack);
		_indexes = indexes;
		_composite = composite;
	}

	/**
	 * Delete children of <code>composite</code> object whose indexes
	 * are stored in <code>indexes</code> array
	 */
	public void execute() throws Exception
	{
		if(_indexes.length == 0) return;

		// Removes from the highest listed index down, so each removal does not shift the positions
		// still to be removed; this needs the indexes sorted ascending. Example: indexes 2 and 5
		// delete 5 first, then 2.
		for (int i = 1; i <= _indexes.length; i++)
		{
			int count = _indexes.length - i;
			int index = _indexes[count];
			iComposite child = _composite.childAt(index);
			// The deleted children are stored in reverse index order: the child from the last
			// index comes first.
			_vecDeleted.addElement(child);
			_composite.remove(child);
		}
		
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}

	/**
	 * Tell if this command references an object being deleted
	 */
	public boolean referencesObject(Object obj)
	{
        // check if object is the composite that received a request to delete something
		if(_composite == obj) return true;
        // check if a requested object has already been deleted
		if(_vecDeleted.contains(obj)) return false;
		return false;
	}

	/**
	 * Prepare for delete.
	 */
	public void prepare()
    {}

	/**
	 * Running callback.
	 */
	public void running()
	{}

	/**
	 * Post delete cleanup
	 */
	public void finish()
	{}
	
	/**
	 * Reverse the order of deletion and place the
	 * objects back in the composite
	 */
	protected void doUndo()
    {
		for (int i = 1; i <= _indexes.length; i++)
		{
			// Re-inserts in ascending index order, taking the stored children from the end, so
			// each child returns to its old position. Example: stored child at index 5 then 2;
			// undo adds the one at 2, then the one at 5.
			iComposite com = (iComposite)_vecDeleted.elementAt(_indexes.length-i);
			int index = _indexes[i-1];
			_composite.add(com, index);
		}
	}

	protected Vector _vecDeleted = new Vector();
}
