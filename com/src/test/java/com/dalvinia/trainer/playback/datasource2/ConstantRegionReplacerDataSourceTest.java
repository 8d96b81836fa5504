/*
 * Checks that replacing a region of a fixed recorded value keeps the recorded bytes on both sides
 * of that region, both in the assembled whole and in the parts taken back out of the result with
 * getSourceAt.
 */
package com.dalvinia.trainer.playback.datasource2;

import static org.junit.Assert.assertEquals;

import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import org.junit.Test;

/**
 * A recorded value with one region replaced by a new value: the parts around the replacement
 * are written as recorded.
 */
public class ConstantRegionReplacerDataSourceTest
{
    @Test
    public void baseTextJustBeforeAndJustAfterTheReplacementIsWritten() throws Exception
    {
        FixedValueSource recorded = new FixedValueSource(DataSourceInitializer.createAutomaticContext(), "abcdef");
        FixedValueSource value = new FixedValueSource(DataSourceInitializer.createAutomaticContext(), "XY");
        // Offset 3 and length 2 cover "de" in "abcdef", so the result should read "abc" + "XY" +
        // "f".
        PartitionableDataSource replaced = recorded.replaceRegion(3, 2, value, new DataSourceReplacementContext());

        DataSourceAssembler assembler = new DataSourceAssembler(UserState.createUnextractableState());
        assertEquals("abcXYf", DataSourceAssembler.getValueAsString(assembler, replaced));
        // The same assembler serves all three reads, so it is reset before each further value.
        assembler.reset();
        // Offsets here count in the replaced value "abcXYf": 0 to 2 is "abc" just before the new
        // "XY", and 5 is the "f" just after it.
        assertEquals("abc", DataSourceAssembler.getValueAsString(assembler, replaced.getSourceAt(0, 3)));
        assembler.reset();
        assertEquals("f", DataSourceAssembler.getValueAsString(assembler, replaced.getSourceAt(5, 1)));
    }
}
