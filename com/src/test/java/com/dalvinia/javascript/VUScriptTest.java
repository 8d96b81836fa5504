package com.dalvinia.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ScriptedExtractor;

import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * A VU script as a replay prepares it: asking whether it has its optional function leaves no
 * JavaScript context open on the thread, so later scripts there get their own time limit.
 */
public class VUScriptTest {

    @Test
    public void initUserStateLeavesNoContextOpen() {
        new VUScript("vu", "function other() { return 1; }").initUserState(new UserState());
        assertNull(Context.getCurrentContext());
    }

    @Test
    public void anExtractorScriptReturningATimestampStoresItWhole() throws Exception {
        ExtractorScript script = new ExtractorScript("stamp", "function extract(response, state) { return 1700000000000; }");
        UserState state = new UserState();
        new ScriptedExtractor(script, "stamp", false).extractData(null, null, state, null);
        assertEquals("1700000000000", new String(state.getVariable("stamp")));
    }
}
