/*
 * Creates every actor assignment in a collection on execute and deletes them all on undo.
 * referencesObject matches, by identity, the collection itself, any assignment in it, or the actor
 * or actor list of any assignment.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;

import java.util.Collection;

public class CreateActorsCommand<A extends Actor>
        extends Command
{
    public CreateActorsCommand(Collection<ActorAssignment<A>> actors)
    {
        super("Create Actors", CreateActorsCommand.class);

        // A null collection is rejected here, so the loops below never have to check for it.
        if (actors == null) throw new NullPointerException();
        
        _actors = actors;
    }

    protected void doUndo() { for (ActorAssignment a : _actors) a.delete(); }

    public void execute() throws Exception
    {
        for (ActorAssignment a : _actors) a.create();
    }

    public boolean referencesObject(Object obj)
    {
        if (_actors == obj) return true;
        
        for (ActorAssignment a : _actors)
          if ((a == obj) || (a._actor == obj) || (a._actors == obj))
            return true;

        return false;
    }

    private final Collection<ActorAssignment<A>> _actors;
}
