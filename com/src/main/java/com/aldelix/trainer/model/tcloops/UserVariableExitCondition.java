package com.aldelix.trainer.model.tcloops;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A <tt>LoopExitCondition</tt> that terminates according
 * to the value of a user variable.  This condition will
 * execute a loop while the user variable equals <tt>"true"</tt>
 * (<b>case insensitive</b>).  Nonexistent, <tt>null</tt>, or otherwise
 * unequal values are interpreted as false.
 */
public final class UserVariableExitCondition implements LoopExitCondition,
        Serializable
{
    // - Constructor ---------------------------------------------------------//

    /**
     * Creates a <tt>UserVariableExitCondition</tt> from the specified
     * name of the user state variable controlling this loop.
     *
     * @param user_variable_name The name of the user state variable 
     * controlling this loop.
     */
    public UserVariableExitCondition(String user_variable_name)
    {
        // The source is what getDependencies reports and what decides equality, so two conditions
        // built from the same variable name should compare equal.
        _source = new UserStateSource<Http>(
        		DataSourceInitializer.createUserInitiatedContext(), 
        		user_variable_name);
    }


    // - LoopExitCondition Implementation ------------------------------------//

    /**
     * This method returns <tt>true</tt> if this loop should enter an additional
     * iteration.  Specifically, this method throws <tt>OutOfDataError</tt>
     * if there is inadequate parmaeterization data, <tt>true</tt> if the value
     * of the user variable denoted by the variable name used to create this
     * object equals <tt>"true"</tt> (this operation ignores case), and <tt>false</tt>
     * otherwise.
     *
     * @param current_state       The current <tt>UserState</tt> for this user.
     * @param next_iteration_zero The zero-indexed iteration the loop will enter
     *                            if this method returns true
     * @return <tt>true</tt> if the value of the user variable denoted by the
     * variable name used to create this object equals <tt>"true"</tt> (this
     * operation ignores case), and <tt>false</tt> otherwise.
     * @throws OutOfDataError If there is an insufficient amount of parameterization
     *                        data for the given <tt>UserState</tt>.
     * @see LoopExitCondition#shouldEnterLoop
     */
    public boolean shouldEnterLoop(UserState current_state,
                                   int next_iteration_zero)
            throws OutOfDataError
    {
        // Get a value for our variable from the user state.
    	byte[] user_value = current_state.getVariable(getUserVariableName());

        // Determine whether or not we believe the user value
        // to be true.
        return ByteArrayUtils.equalsIgnoreCase(user_value, TRUE_BTS);
    }

    /**
     * Overrides LoopExitCondition.getDependencies().
     *
     * @see LoopExitCondition#getDependencies
     */
    public Set<DataSource<Http>> getDependencies()
    {
        // This variable must be resolved before shouldEnterLoop can read it, so it is reported as
        // the single dependency.
        return Collections.<DataSource<Http>>singleton(_source);
    }


    // - Object Overrides ----------------------------------------------------//

    /**
     * This method compares another Object for
     * equality with this UserVariableExitCondition.  Two
     * UserVariableExitConditions will be considered equal by this
     * method if their user variable sources are equal.
     *
     * @see Object#equals
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else if (!(o instanceof UserVariableExitCondition))
        {
            return false;
        }

        // Perform an actual comparison of the two
        UserVariableExitCondition that = (UserVariableExitCondition) o;
        // Equality comes from the source alone; hashCode below relies on the same field.
        boolean is_equal = (this._source.equals(that._source));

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
        // XOR with the class hash keeps equal sources giving equal hashes.
        return (this.getClass().hashCode() ^ _source.hashCode());
    }


    // - Other Public Methods -------------------------------------------------//

    /**
     * Returns the name of the UserState variable this <tt>LoopExitCondition</tt>
     * will query when determining whether or not to continue looping.
     *
     * @return The name of the UserState variable this <tt>LoopExitCondition</tt>
     *         will query when determining whether or not to continue looping.
     */
    public String getUserVariableName()
    {
        // The name is read back from the source, so it always matches the variable that
        // shouldEnterLoop queries.
        return _source.getVariableName();
    }


    // - Fields --------------------------------------------------------------//

    /**
     * Denotes the "true" string as a byte array.
     */
    private static final byte[] TRUE_BTS = "true".getBytes();

    /**
     * The user value source for our condition.
     */
    private final UserStateSource<Http> _source;

    /**
     * The default variable name used if one is not provided.
     */
    public static final String DEFAULT_VARIABLE_NAME = "$keepLooping";

    /**
     * The set version of the serialVersionUID that
     * JRE estimated as having functional equivalence with
     * prior implementations of this object.
     */
    private static final long serialVersionUID = 1L;
}
