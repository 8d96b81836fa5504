/*
 * Toggles one actor assignment. Each execute creates or deletes the assignment, depending on the
 * mode, and then flips the mode. Undo simply runs execute again, so it does the opposite of the
 * last run. assignActor starts in create mode and removeActor starts in delete mode.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;

public class ActorAssignmentCommand<A extends Actor>
        extends Command
{
    private final ActorAssignment<A> _assignment;
    private boolean _mode;

    protected ActorAssignmentCommand(String name,
                                     ActorAssignment<A> a,
                                     boolean mode)
    {
        super(name, ActorAssignmentCommand.class);
        _assignment = a;
        _mode = mode;
    }

    protected void doUndo() { execute(); }

    public void execute()
    {
        if (_mode) _assignment.create();
        else _assignment.delete();

        // Example: for assignActor, execute creates the assignment and sets the mode to false.
        // Undo then deletes it and sets the mode back to true, and a repeat creates it again.
        _mode = !_mode;
    }

    /**
     * This command never reports that it references any object.
     */
    public boolean referencesObject(Object obj) { return false; }

    public static <A extends Actor> ActorAssignmentCommand<A> assignActor(String name,
                                                                          A actor,
                                                                          ActorList<A> actors)
    {
        return new ActorAssignmentCommand<A>(name, new ActorAssignment<A>(actors, actor), true);
    }

    public static <A extends Actor> ActorAssignmentCommand<A> removeActor(String name,
                                                                          A actor,
                                                                          ActorList<A> actors)
    {
        return new ActorAssignmentCommand<A>(name, new ActorAssignment<A>(actors, actor), false);
    }
}
