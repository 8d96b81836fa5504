/*
 * Adds a load profile to the repository and sends an EXECUTE event for the LoadProfile class. Undo
 * removes that same profile again.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

public class AddProfileCommand
        extends Command
{
    public AddProfileCommand(Repository repository, LoadProfile profile)
    {
        super("Add New Load Profile", LoadProfile.class);
        _repo = repository;
        _profile = profile;
    }
    
    public void execute()
            throws Exception
    {
        _repo.addProfile(_profile);

        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
    }
    
    protected void doUndo()
    {
        _repo.removeProfile(_profile);
    }
    
    public boolean referencesObject(Object obj)
    {
        // These are identity checks: only the exact repository or profile instance counts as
        // referenced.
        if (_repo == obj) return true;
        if (_profile == obj) return true;

        return false;
    }
    
    private Repository _repo;
    private LoadProfile _profile;
}
