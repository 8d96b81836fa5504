package com.aldelix.trainer.model.tcloops;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * Decides whether a virtual user runs its testcase once more.
 */
public interface LoopExitCondition
{
    /**
     * Returns the user state variables this condition reads.
     *
     * @return The datasources whose values the condition depends on.
     */
    public Set<DataSource<Http>> getDependencies();

    /**
     * Returns true if the user should enter another iteration of the loop.
     *
     * @param current_state       The current <tt>UserState</tt> for this user.
     * @param next_iteration_zero The zero-indexed iteration the loop will enter.
     * @return true if the loop should enter another iteration.
     * @throws OutOfDataError if a value the condition needs is not available.
     */
    public boolean shouldEnterLoop(UserState current_state, int next_iteration_zero)
            throws OutOfDataError;
}
