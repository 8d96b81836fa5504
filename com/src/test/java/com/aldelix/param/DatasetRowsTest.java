package com.aldelix.param;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * How data set rows reach virtual users: a row kept for the lifespan (user, testcase, ...) and
 * released at its end; single use, reusable and shared, or reusable but leased to one user at a
 * time; rows split between engines; and running out of data.
 */
public class DatasetRowsTest
{
    private static DataSet logins(int rows, boolean reusable, boolean sharable, int lifespan)
    {
        String[] users = new String[rows];
        for (int i = 0; i < rows; i++)
        {
            users[i] = "u" + i;
        }
        // The data is given column by column: one array per field, here the single user column
        // with one entry per row.
        DataSet set = new DataSet("logins", new String[] { "user" }, new String[][] { users });
        set.setReusable(reusable);
        set.setSharable(sharable);
        set.setLifespan(lifespan);
        return set;
    }

    private static final ParamID USER = new ParamID("logins", "user");

    private static void exhausted(ParameterProvider provider)
    {
        try
        {
            // If a value comes back, the failure message shows it.
            fail("got " + provider.getValue(USER));
        }
        catch (DatasetExhaustedError expected)
        {
            // The clause also catches MissingParameterException, so the type is checked to tell an
            // exhausted set from an unknown one.
            assertFalse("out of rows, not a missing field", expected instanceof MissingParameterException);
        }
    }

    @Test
    public void notReusableRowsAreSplitBetweenEnginesAndRunOut() throws Exception
    {
        // 5 rows over 2 engines: the first engine gets rows 0-2, the second rows 3-4
        ParameterSetProvider[] engines = ParameterSetProvider.createProviders(
            Collections.singletonList(logins(5, false, false, DataSet.LIFESPAN_BC)), 2);
        ParameterProvider a = new ParameterProvider(engines[0]);
        // b shares engine 0 with a.
        ParameterProvider b = new ParameterProvider(engines[0]);
        ParameterProvider c = new ParameterProvider(engines[1]);

        assertEquals("u0", a.getValue(USER));
        assertEquals("the row is kept for the testcase", "u0", a.getValue(USER));
        assertEquals("another user of the engine gets another row", "u1", b.getValue(USER));
        assertEquals("u3", c.getValue(USER));
        // Engine 0 holds rows 0-2; a has u0 and b has u1, so only u2 is left.
        assertEquals(1, a.countAvailableRows("logins"));

        a.finishWebPage();   // a shorter lifespan than the data set's: the row stays
        assertEquals("u0", a.getValue(USER));
        a.finishTestCase();
        // Rows are not reusable: the released u0 does not come back, and the next unused row is
        // taken.
        assertEquals("u2", a.getValue(USER));
        a.finishTestCase();
        exhausted(a);
        exhausted(new ParameterProvider(engines[0]));   // a new user of that engine too
        // Engine 1 still has u4 even though engine 0 is exhausted.
        assertEquals("u4", new ParameterProvider(engines[1]).getValue(USER));

        try
        {
            // A data set that was never configured gives MissingParameterException, not
            // exhaustion.
            a.getValue(new ParamID("addresses", "street"));
            fail();
        }
        catch (MissingParameterException expected)
        {
        }
    }

    @Test
    public void reusableRowsWrapAroundOrAreLeased() throws Exception
    {
        // reusable and shared: every engine sees all rows, which start over after the last
        ParameterSetProvider[] engines = ParameterSetProvider.createProviders(
            Collections.singletonList(logins(2, true, true, DataSet.LIFESPAN_BC)), 2);
        ParameterProvider p = new ParameterProvider(engines[1]);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            seen.append(p.getValue(USER)).append(' ');
            // With the testcase lifespan, each testcase end releases the row, so the next value
            // advances.
            p.finishTestCase();
        }
        assertEquals("u0 u1 u0 u1 u0 ", seen.toString());

        // reusable, not shared: a row is leased to one user until released
        ParameterSetProvider engine = new ParameterSetProvider(Arrays.asList(logins(2, true, false, DataSet.LIFESPAN_VU)), true);
        ParameterProvider a = new ParameterProvider(engine);
        ParameterProvider b = new ParameterProvider(engine);
        ParameterProvider c = new ParameterProvider(engine);
        assertEquals("u0", a.getValue(USER));
        assertEquals("u1", b.getValue(USER));
        a.finishTestCase();   // the row is the user's: a testcase end keeps it
        assertEquals("u0", a.getValue(USER));
        // Both rows are leased to a and b, so c finds none, although the set is reusable.
        exhausted(c);
        a.finishUser();
        assertEquals("a released row goes to the next user", "u0", c.getValue(USER));

        // single use: every value is a row of its own
        ParameterProvider once = new ParameterProvider(new ParameterSetProvider(logins(2, false, false, DataSet.LIFESPAN_SINGLE)));
        assertEquals("u0", once.getValue(USER));
        assertEquals("u1", once.getValue(USER));
        exhausted(once);
    }
}
