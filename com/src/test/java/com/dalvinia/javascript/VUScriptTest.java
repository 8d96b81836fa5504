package com.dalvinia.javascript;

import static org.junit.Assert.assertNull;

import com.dalvinia.net.http.UserState;

import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * A VU script as a replay prepares it: asking whether it has its optional function leaves no
 * JavaScript context open on the thread, so later scripts there get their own time limit.
 */
public class VUScriptTest {

    @Test
    public void initUserStateLeavesNoContextOpen() {
        // The script defines only other(), so initUserState looks for the optional function and
        // finds none.
        new VUScript("vu", "function other() { return 1; }").initUserState(new UserState());
        assertNull(Context.getCurrentContext());
    }
}
