package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.actors.TagSearchRule;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Removes the associated Actor from an {@link HTTPTestCase} according to desired
 * tag.
 */
public class RemoveActorsCommand<A extends Actor> extends Command {
    /**
     * Every public constructor starts here to set the command name and target class.
     */
    private RemoveActorsCommand() {
        super("Remove Actors", RemoveActorsCommand.class);
    }

    /**
     * Constructor for removing predefined < a, b > pairs.  Undo/redo works. 
     */
    public RemoveActorsCommand(Collection<ActorAssignment<A>> assignments) {
        this();
        // With a fixed list, undo keeps the list, so redo deletes the same assignments again.
        _actors = assignments;
    }

    /**
     * Constructor for removing all associations starting from the testcase.
     * <p/>
     * Undo method of instances that utilize this constructor will not
     * reconstitute the <code>_actors</code> list.
     */
    public RemoveActorsCommand(
        HTTPTestCase httptc,
        String tag, ActorListAccessor<A> accessor) {

        this();
        _testcase = httptc;
        _tag = tag;
        _accessor = accessor;
    }

    /**
     * Removes predefined associations.  If none were provided, a list of
     * associations is searched for by tag and removed.
     */
    public void execute() {
        if (_actors == null) {
            ArrayList<ActorAssignment<A>> found = new ArrayList<ActorAssignment<A>>();

            // Only searches when no list is held, so after an undo that cleared the list a redo
            // searches the testcase again.
            ActorListAccessor.findActors(_testcase, _accessor, new TagSearchRule<A>(_tag), found);
            found.trimToSize();
            _actors = found;
        }

        for (ActorAssignment<?> a : _actors) {
            // Deleted in collection order; undo re-creates in the same order.
            a.delete();
        }
    }

    /**
     * Recreates the associations involved in this call.
     */
    public void doUndo() {
        for (ActorAssignment a : _actors) {
            a.create();
        }

        // For commands built by tag search, the list is dropped after undo so the next execute
        // finds the current matches.
        if (_accessor != null) {
            _actors = null;
        }
    }

    public boolean referencesObject(Object o) {
        if ((_testcase != null) && (_testcase == o)) {
            return true;
        }
        else if (_actors != null) {
            if (_actors == o) {
               return true;
            }
            else {
                for (ActorAssignment a : _actors) {
                    // Matches the assignment itself or either side of the pair it links.
                    if (a.equals(o) || a._actors.equals(o) || a._actor.equals(o)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private Collection<ActorAssignment<A>> _actors = null;
    private HTTPTestCase _testcase = null;
    private String _tag = null;
    private ActorListAccessor<A> _accessor = null;
}
