package com.aldelix.trainer.command;

import static org.junit.Assert.*;

import com.aldelix.command.CommandEvent;
import com.aldelix.command.CommandListener;
import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.FormFieldFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Commands that change data sets, as the editor runs them: execute, undo, and execute again as a
 * redo; a group of scope changes that fails part way; and a test case configuration edit as its
 * listeners see it.
 */
public class DataSetCommandsTest
{
    private static DataSet set(String name)
    {
        return new DataSet(name, new String[] { "user" }, new String[][] { { "u0", "u1" } });
    }

    @Test
    public void fillIsUndoneAndRedone() throws Exception
    {
        DataSet logins = set("logins");
        FillDataSetFieldValuesCommand fill = new FillDataSetFieldValuesCommand(logins, 0, new String[] { "a", "b", "c" });

        fill.execute();
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(logins.getValues("user")));
        fill.undo();
        assertEquals(Arrays.asList("u0", "u1"), Arrays.asList(logins.getValues("user")));
        fill.execute();
        assertEquals("the redo puts the new values back", Arrays.asList("a", "b", "c"), Arrays.asList(logins.getValues("user")));
    }

    /**
     * Three data sets first used on a page before the restart page get the user lifespan; the
     * second one is still marked sharable after it was made not reusable, so its scope change
     * fails.
     */
    @Test
    public void failedScopeChangeIsNotAnnouncedNorUndoable() throws Exception
    {
        DataSet a = set("a"), b = set("b"), c = set("c");
        b.setSharable(true);
        b.setReusable(false);
        HttpTransaction txn = new HttpTransaction();
        for (DataSet s : new DataSet[] { a, b, c }) {
            txn.getFilters().addFilter(new FormFieldFilter(-1, "f" + s.getName(), new ParamID(s.getName(), "user"), 10));
        }
        HTTPTestCase testcase = new HTTPTestCase("case");
        testcase.add(new WebPage(txn));
        testcase.add(new WebPage(new HttpTransaction()));
        testcase.setOverrideRestartPage(true);
        testcase.setRestartPageIndex(1);

        AdjustDataSetLifespanCommand adjust = new AdjustDataSetLifespanCommand(testcase, Arrays.asList(a, b, c));
        final List<CommandEvent> heard = new ArrayList<CommandEvent>();
        adjust.addListener(new CommandListener() {
            public void commandExecuted(CommandEvent event) { heard.add(event); }
        });
        try {
            adjust.execute();
            fail("b cannot be sharable without being reusable");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("the failed group is not announced as executed", 0, heard.size());
        assertFalse("nor offered for undo, which would undo c that never changed", adjust.canUndo());
        assertEquals(DataSet.LIFESPAN_BC, c.getLifespan());
    }

    @Test
    public void configurationEditIsAnnouncedWithTheNewValues() throws Exception
    {
        final HTTPTestCase testcase = new HTTPTestCase("case");
        testcase.add(new WebPage(new HttpTransaction()));
        TestCaseConfigurationCommand edit = new TestCaseConfigurationCommand(testcase, "renamed", false, 0, false, 0, null, false, false);
        final List<String> heard = new ArrayList<String>();
        edit.addListener(new CommandListener() {
            public void commandExecuted(CommandEvent event) { heard.add(testcase.getName()); }
        });

        edit.execute();
        assertEquals("a view refreshed on the event shows the new name", Arrays.asList("renamed"), heard);
    }
}
