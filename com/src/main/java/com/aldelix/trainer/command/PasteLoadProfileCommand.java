/*
 * Adds a renamed deep clone of the load profile on the clipboard to a repository. The clipboard is
 * read when the command is constructed, not when it executes, and undo removes the clone that
 * execute added.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;

import java.util.Vector;

public class PasteLoadProfileCommand extends Command
{
	private Repository _repo;
	private LoadProfile _profile;
	private String _newname;
	private LoadProfile _added;

	public PasteLoadProfileCommand(Repository repo, String newName)
	{
		super("Add Load Profile", LoadProfile.class);
		_repo = repo;
		_newname = newName;
		Vector objs = getClipboard();
		// If the clipboard head is not a LoadProfile, _profile stays null.
		if (objs.get(0) instanceof LoadProfile)
			_profile = (LoadProfile) objs.get(0);
	}

	public void execute() throws Exception
	{
		try
		{
			// On CloneNotSupportedException the failure is only logged: nothing is added, _added
			// keeps its previous value, and the execute event is still sent.
			LoadProfile lp_new = (LoadProfile) _profile.deepClone();
			lp_new.setName(_newname);
			_repo.addProfile(lp_new);
			_added = lp_new;
		} catch (CloneNotSupportedException ce)
		{
			Debug.log.out("AddLoadProfileCommand.execute()", ce);
		}
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}

	protected void doUndo()
	{
		_repo.removeProfile(_added);
	}

	public boolean referencesObject(Object obj)
	{
		// Both the source profile and the added clone count as references.
		if (_profile == obj)
			return true;
		if (_added == obj)
			return true;

		return false;
	}
}
