/*
 * Deletes test cases from a set and also detaches them from every load profile, so undo can
 * restore both the test case and its place in those profiles. Each delete asks every profile to
 * remove the test case and add the configurations it drops to one shared list. Each restore puts
 * the element back first, then replays and discards only the configurations that belong to it.
 */
package com.aldelix.trainer.command;

import com.aldelix.model.iElement;
import com.aldelix.model.iSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SetLoadProfiles;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class DeleteTestCaseCommand extends SetDeleteCommand
{
	private SetLoadProfiles _profiles = null;
	/**
	 * Shared across all deleted test cases; an entry stays here until its test case is restored.
	 */
	private List<LoadProfile.TestCaseConfiguration> _configurations = new ArrayList<>(5);

	public DeleteTestCaseCommand(iSet aSet, int[] aContainerIndexes, SetLoadProfiles aProfiles)
	{
		super(aSet, aContainerIndexes);
		setUndoable(true);
		_profiles = aProfiles;
	}
	@Override
	protected void delete(Object anObj)
	{
		Enumeration<LoadProfile>e = _profiles.elements();
		HTTPTestCase tc = (HTTPTestCase)anObj;
		while (e.hasMoreElements())
		{
			LoadProfile lp = e.nextElement();
			// Every profile detaches the test case and records what it held into _configurations
			// before the test case itself is deleted.
			lp.commandRemove(tc, _configurations);
		}
		super.delete(tc);
		return;
	}

	@Override
	protected void restore(iElement anElem)
	{
		// The element is restored before its configurations, which refer to the test case.
		super.restore(anElem);

		Iterator<LoadProfile.TestCaseConfiguration> i = _configurations.iterator();
		while (i.hasNext())
		{
			LoadProfile.TestCaseConfiguration cfg = i.next();
			// Only this element's configurations are restored and dropped through the iterator, so
			// those of other deleted test cases wait for their own restore.
			if (anElem.equals(cfg.getTestCase()))
			{
				cfg.restore();
				i.remove();
			}
		}
		return;
	}



	@Override
	public boolean referencesObject(Object anObj)
	{
	   if (super.referencesObject(anObj) == true)
	      return true;

		// Held configurations also count, so objects they point at stay referenced after the test
		// cases are gone.
		for (LoadProfile.TestCaseConfiguration cfg : _configurations)
		{
			if (cfg.holdsReferenceTo(anObj))
				return true;
		}

		return false;
	}
}
