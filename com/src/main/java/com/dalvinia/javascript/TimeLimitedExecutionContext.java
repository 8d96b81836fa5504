package com.dalvinia.javascript;

import com.aldelix.util.DateUtil;

import org.mozilla.javascript.Context;

/**
 *
 * Context that can be aborted due to maximum script execution time elapsing.
 *
 */
public class TimeLimitedExecutionContext extends Context {

    /** The default maximum amount of time, in milliseconds, that a script can run. */
    public static long DEFAULT_DURATION = 10 * 1000; //ten seconds

    /**
     * The clock starts when the context is built, not per script. A context reused on one thread
     * counts all of its time against the same limit.
     */
    private long _started = System.currentTimeMillis();

    /**
     * Aborts the JavaScript code once it has run longer than {@link #DEFAULT_DURATION}.
     * 
     * @param instructionCount int
     */
    protected void observeInstructionCount(int instructionCount) {
        super.observeInstructionCount(instructionCount);
        // There may be a better way to throw an error but I couldn't find one.
        long duration = System.currentTimeMillis() - _started;
        // Checked only every instruction threshold, 100000 instructions, so a script can run a
        // little past the limit; blocking Java calls are not interrupted.
        if (duration > DEFAULT_DURATION) {
            // An Error is thrown rather than an Exception so script-level catch blocks are less
            // likely to swallow it.
            throw new Error("Script execution took too long. Terminated after " //$NON-NLS-1$
                    + DateUtil.toSimpleSecondsString(duration) + "."); //$NON-NLS-1$
        }
    }
}
