package com.aldelix.trainer.model.tcloops;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A <tt>LoopExitCondition</tt> that terminates only when
 * the entire test ends.
 */
public final class LoopForTestDurationCondition implements LoopExitCondition,
        Serializable
{
    // - LoopExitCondition Implementation ------------------------------------//

    /**
     * This method returns no variable dependencies since
     * this condition simply ends when callbacks are terminated.
     *
     * @return The empty set.
     * @see LoopExitCondition#getDependencies
     */
    public Set<DataSource<Http>> getDependencies()
    {
        return Collections.emptySet();
    }

    /**
     * Replaces this instance with a global singleton instance when deserializing
     * this object.
     *
     * @return a global singleton instance of this class.
     */
    private Object readResolve()
    {
        // Deserialization hands back INSTANCE instead of a new copy, so there is only ever one
        // instance and identity comparisons against INSTANCE keep working.
        return INSTANCE;
    }

    /**
     * This method returns <tt>true</tt>.
     *
     * @param current_state       The current <tt>UserState</tt> for this user.
     * @param next_iteration_zero The zero-indexed iteration the loop will enter
     * @return true
     * @see LoopExitCondition#shouldEnterLoop
     */
    public boolean shouldEnterLoop(UserState current_state,
                                   int next_iteration_zero)
    {
        // This never exits on its own; the loop ends only when the test itself stops.
        return true;
    }


    // - Fields --------------------------------------------------------------//

    /**
     * A global instance of this class.
     */
    public static final LoopForTestDurationCondition INSTANCE =
            new LoopForTestDurationCondition();

    /**
     * The set version of the serialVersionUID that
     * JRE estimated as having functional equivalence with
     * prior implementations of this object.
     */
    private static final long serialVersionUID = 1L;
}
