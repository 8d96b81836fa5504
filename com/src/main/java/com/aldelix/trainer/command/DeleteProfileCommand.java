/*
 * Removes a load profile from a repository, and undo adds the same profile instance back. The
 * execute event is sent only after the removal returns.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

public class DeleteProfileCommand extends Command
{
   private Repository _repo;
   private LoadProfile _profile;

	public DeleteProfileCommand(Repository repo, LoadProfile profile)
	{
		super("Add New Load Profile", LoadProfile.class);
		_repo = repo;
		_profile = profile;
	}

	public void execute() throws Exception
	{
		_repo.removeProfile(_profile);
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}

	protected void doUndo()
	{
		_repo.addProfile(_profile);
	}

	public boolean referencesObject(Object obj)
	{
      // References are matched by identity, against either the repository or the profile.
      if (_repo == obj)
         return true;
      if (_profile == obj)
         return true;
      return false;
	}
}
