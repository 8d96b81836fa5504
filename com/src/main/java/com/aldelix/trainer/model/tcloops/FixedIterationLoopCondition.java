package com.aldelix.trainer.model.tcloops;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A <tt>LoopExitCondition</tt> that terminates after
 * a specific number of iterations.
 */
public final class FixedIterationLoopCondition implements LoopExitCondition, Serializable
{
    // - Constructor ---------------------------------------------------------//

    /**
     * Creates a <tt>FixedIterationLoopCondition</tt> from the specified number
     * of loop iterations.
     *
     * @param loop_iterations The positive number of iterations for which the
     *                        loop will run.
     * @throws IllegalArgumentException If <tt>loop_iterations</tt> is not a positive
     *                                  integer.
     */
    public FixedIterationLoopCondition(int loop_iterations)
    {
        // Zero and negative counts are rejected, so a constructed condition always allows at least
        // one iteration.
        if (loop_iterations <= 0)
        {
            throw new IllegalArgumentException(
                    "Iterations: " + loop_iterations);
        }
        _iterations = loop_iterations;
    }


    // - LoopExitCondition Implementation ------------------------------------//

    /**
     * This method returns a no user state variable dependencies
     * since this condition is entirely based on the number of loop
     * to run.
     *
     * @return The empty set.
     * @see LoopExitCondition#getDependencies
     */
    public Set<DataSource<Http>> getDependencies()
    {
        // The count depends only on the iteration number, so no user-state variables need to be
        // resolved for it.
        return Collections.emptySet();
    }

    /**
     * This method returns true if this loop should enter an additional
     * iteration.
     *
     * @param current_state       The current <tt>UserState</tt> for this user.
     * @param next_iteration_zero The zero-indexed iteration the loop will enter
     *                            if this method returns true (this value should
     *                            agree with
     *                            <tt>current_state.getIteration(...)</tt>).
     * @return true if this loop should enter another iteration.
     */
    public boolean shouldEnterLoop(UserState current_state,
                                   int next_iteration_zero)
    {
        // Iterations are zero-indexed, so with _iterations = 3 the loop is entered for indices 0,
        // 1 and 2 and refused at 3.
        return (next_iteration_zero < _iterations);
    }


    // - Object Overrides ----------------------------------------------------//

    /**
     * This method compares another Object for
     * equality with this FixedIterationLoopCondition.  Two
     * FixedIterationLoopConditions will be considered equal by this
     * method if they were constructed with the same number of
     * loop iterations.
     *
     * @see Object#equals
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (!(o instanceof FixedIterationLoopCondition))
        {
            return false;
        }

        // Perform an actual comparison of the two
        FixedIterationLoopCondition that = (FixedIterationLoopCondition) o;
        // Only the iteration count decides equality, which keeps equals consistent with hashCode
        // below.
        boolean is_equal = (this._iterations == that._iterations);

        // Return the results
        return is_equal;
    }

    /**
     * Overrides Object.hashCode().
     *
     * @see Object#hashCode
     */
    public int hashCode()
    {
        // Adding the class hash keeps this value apart from a plain int hash; equal counts always
        // give equal hashes.
        return (this.getClass().hashCode() + _iterations);
    }

    /**
     * Returns the number of loop iterations specified when this
     * object was constructed.
     *
     * @return The number of loop iterations specified when this
     *         object was constructed.
     */
    public int getLoopIterations()
    {
        return _iterations;
    }

    // - Fields --------------------------------------------------------------//

    /**
     * The number of iterations to loop for.
     */
    private final int _iterations;

    /**
     * The set version of the serialVersionUID that
     * JRE estimated as having functional equivalence with
     * prior implementations of this object.
     */
    private static final long serialVersionUID = 1L;
}
