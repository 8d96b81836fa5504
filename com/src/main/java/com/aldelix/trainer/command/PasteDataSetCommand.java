/*
 * Adds a dataset to a repository: either a given instance, or a renamed copy of the dataset at the
 * head of the clipboard. Undo removes whichever instance was added.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;
import com.dalvinia.repository.Repository;

import java.util.Vector;

public class PasteDataSetCommand extends Command
{
	private final Repository _repo;
	private String _name;
	private DataSet _new_dataset;

	public PasteDataSetCommand(Repository repo, String name)
	{
		super("Add a DataSet to a Repository", repo.getClass());
		_repo = repo;
		_new_dataset = null;
      _name = name; 
	}

	public PasteDataSetCommand(Repository repo, DataSet dataset)
	{
		super("Add a DataSet to a Repository", repo.getClass());
		_repo = repo;
		_new_dataset = dataset;
	}

	public void execute() throws Exception
	{
		// The copy is made only while none is stored, so a later execute adds the same instance
		// again instead of copying anew.
		if (_new_dataset == null)
		{
			Vector objs = getClipboard();
			// An empty clipboard makes Vector.get throw ArrayIndexOutOfBoundsException, and a
			// non-dataset head raises IllegalArgumentException; both happen before the repository
			// is touched.
			Object o = objs.get(0);
			if(!(o instanceof com.aldelix.param.DataSet))
				throw new IllegalArgumentException("Can't paste a " + o.getClass().getSimpleName() + " into the repository as a dataset");
			
			DataSet source_set = (DataSet) objs.get(0);
			_new_dataset = DataSet.copy(source_set, _name);
		}

		_repo.addDataset(_new_dataset);
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _new_dataset.getClass()));
	}

	protected void doUndo()
	{
		_repo.removeDataset(_new_dataset);
	}

	public boolean referencesObject(Object obj)
	{
		return _new_dataset.equals(obj);
	}
}
