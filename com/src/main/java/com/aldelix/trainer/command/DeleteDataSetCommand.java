/*
 * Deletes a dataset from a repository as an undoable command, optionally together with whatever in
 * the test cases refers to it. The static factory either returns the bare delete command or wraps
 * it in a compound command with a data source removal and the nested filter remover. In that
 * compound, references are stripped from the test cases before the dataset itself leaves the
 * repository. The filter remover records each filter it takes out so its undo can replay them,
 * while the delete's undo re-adds the same dataset instance.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.command.CompoundCommand;
import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DeleteDataSetCommand extends Command
{
	private final Repository _repo;
	private final DataSet _set;

	/**
	 * With removeRef false only the dataset is removed; with true the result is a three-step
	 * compound listed as data sources, then filters, then the dataset.
	 */
	static public Command createDeleteDatasetCommand(final Repository repo, final DataSet set, boolean removeRef)
	{
		DeleteDataSetCommand delete_cmd = new DeleteDataSetCommand(repo, set);

      if (removeRef)
		{
			CompoundCommand cmd =new CompoundCommand("Remove a dataset and references from a repository", DataSet.class, new RemoveDataSourceCommand(repo.getTestcaseList(),new DataSourceSelector<DataSource>(){

				@Override
				public boolean select(DataSource aSource) {
					// Only dataset-backed parameter sources whose parameter ID uses this dataset
					// are selected; any other kind of data source is left alone.
					if(!(aSource instanceof DatasetParameterSource))
						return false;
					DatasetParameterSource dps = (DatasetParameterSource)aSource;
					return dps.getParamID().usesDataSet(set);
				}
				
			}),

			new RemoveFiltersCommand(repo, set), delete_cmd);
		return cmd;
		}

		return delete_cmd;
	}

	/**
	 * Strips each filter that uses the dataset from every transaction of every test case in the
	 * repository and remembers each removal for undo.
	 */
	static class RemoveFiltersCommand  extends Command
	{
		final DataSet _dataset;
		RemoveFiltersCommand(Repository repo, DataSet set)
		{
			super("remove filters", HTTPTestCase.class);
			_repository = repo;
			_dataset = set;
		}
		private final Repository _repository;

		/**
		 * Rebuilt on each execute in the order filters were removed; doUndo reads it back to
		 * front.
		 */
		List<ActorAssignment<HttpFilter>> _removed_filters;
		@Override
		public void execute()
		{
			// The execute event is sent before any filter is removed.
			execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
			_removed_filters = new ArrayList<>();
			new TestCaseEnumerator(_repository.getTestcaseList(), new TestCaseEnumerationAdapter()
			{
				@Override
				public void transaction(HttpTransaction trans, int transNum)
				{
					HttpFilterList current_filters = trans.getFilters();
					// Walking from the end keeps the indexes still to be visited valid after
					// removeFilter(i) shifts later filters down; for filters [a, b, c] where a and
					// c use the dataset, c goes at index 2, then a at index 0. Null entries are
					// skipped.
					for (int i=current_filters.size()-1; i >= 0; i--)
					{
						HttpFilter filter = current_filters.getFilter(i);
						if (filter == null) continue;
						if (filter.isUsing(_dataset))
						{
							_removed_filters.add(new ActorAssignment<HttpFilter>(current_filters, filter));
							current_filters.removeFilter(i);
						}
					}
				}
			}).enumerate();
		}

		@Override
		protected void doUndo()
		{
			// Replaying the recorded assignments last-removed-first undoes the removals in reverse
			// order.
			ListIterator<ActorAssignment<HttpFilter>> i = _removed_filters.listIterator(_removed_filters.size());
			while (i.hasPrevious())
			{
				i.previous().create();
			}
		}

		@Override
		public boolean referencesObject(Object obj)
		{
			// Reports a reference for any object in the repository's test case list, not only the
			// test cases whose filters changed.
			return _repository.getTestcaseList().contains(obj);
		}

	}

	private DeleteDataSetCommand(final Repository repo, DataSet dataset)
	{
		super("Remove a DataSet from a Repository", dataset.getClass());
		_repo = repo;
		_set = dataset;
	}

	@Override
	public void execute()
	{
		// The event goes out before the dataset is removed.
		execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
		_repo.removeDataset(_set);
	}

	@Override
	protected void doUndo()
	{
		_repo.addDataset(_set);
	}

	@Override
	public boolean referencesObject(Object obj)
	{
		return _set.equals(obj);
	}
}
