package com.dalvinia.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Manages the thread context needed to evaluate JavaScript for the VU.
 */
public class VuContextFactory extends ContextFactory {

    /**
     * Enter and initialize the Context for the current thread of execution. This Context should be
     * exited using VuContextFactory.exitVuContext().
     * 
     * @return A Context initialized for JavaScript execution.
     */
    public static Context enterVuContext() {
        // Entering an existing context again is nested, so each enter must be paired with one
        // exit.
        Context cx = Context.getCurrentContext();
        if (cx == null) {
            cx = INSTANCE.enterContext();
        } else {
            cx = INSTANCE.enterContext(cx);
        }

        // set the class loader
        cx.setApplicationClassLoader(VuContextFactory.class.getClassLoader());
        return cx;
    }

    /**
     * Exit the Context for the current thread of execution.
     */
    public static void exitVuContext() {
        Context.exit();
    }

    /**
     * Make and setup a new Context instance for the ContextFactory implementation
     */
    protected Context makeContext() {
        TimeLimitedExecutionContext tlec = new TimeLimitedExecutionContext();
        // no interactive debugging, like Bean or the Rhino debugger
        tlec.setGeneratingDebug(false);

        // For now, let's use "Full optimization", "JIT"
	    tlec.setOptimizationLevel(9);
	    tlec.setInstructionObserverThreshold(100000);

        return tlec;
    }

    /** Instance of VuContextFactory */
    public static VuContextFactory INSTANCE = new VuContextFactory();

    static {
        // A separate global instance is installed, not INSTANCE; both make the same time-limited
        // contexts.
        ContextFactory.initGlobal(new VuContextFactory());
    }
}
