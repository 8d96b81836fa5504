/*
 * Predicates that each test an EC2 InstanceState against one fixed state code, all through
 * isStateMatch, which compares only the low byte of the reported code and treats a null state or a
 * null code as no match.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.InstanceState;

/**
 * Simplifies testing of instance states.  See InstanceState for more.
 */
public abstract class InstanceStateTest
{
    /**
     * String forms of the codes that isPending and isRunning compare as integers.
     */
    public static final String STATE_CODE_PENDING = "0";
    public static final String STATE_CODE_RUNNING = "16";
    
    public static boolean isPending(InstanceState instance_state)
    {
        return isStateMatch(instance_state,0);
    }

    public static boolean isRunning(InstanceState instance_state)
    {
        return isStateMatch(instance_state,16);
    }

    public static boolean isShuttingDown(InstanceState instance_state)
    {
        return isStateMatch(instance_state,32);
    }

    public static boolean isTerminated(InstanceState instance_state)
    {
        return isStateMatch(instance_state,48);
    }
    
    public static boolean isStopping(InstanceState instance_state)
    {
        return isStateMatch(instance_state,64);
    }
    
    public static boolean isStopped(InstanceState instance_state)
    {
        return isStateMatch(instance_state,80);
    }

    /**
     * State code spec is "The low byte represents the state. The high byte is
     * an opaque internal value and should be ignored."
     */
    private static boolean isStateMatch(InstanceState instance_state,int comparand)
    {
        // Guards the comparand, not the reported code; every predicate above passes a value below
        // 256, so none of them triggers it.
        if ((comparand & 0xffffff00) != 0)
            throw new IllegalArgumentException("valid state codes only use low order byte");

        if (instance_state == null)
            return false;
        
        final Integer state_code = instance_state.getCode();
        if (state_code == null)
            return false;
        
        // The high byte is masked away before comparing: a reported code of 272 (0x110) becomes 16
        // and matches isRunning.
        return (state_code.intValue() & 0xff) == comparand;
    }
}
