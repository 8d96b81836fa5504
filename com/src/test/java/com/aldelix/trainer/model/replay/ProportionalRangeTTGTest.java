/*
 * Tests ProportionalRangeTTG in two ways: by running its main and parsing the "name = number"
 * lines it prints, and by calling the generator directly. The first test sends System.out into a
 * buffer while main runs. It checks every printed time against the bounds for 50%..200% of 100 ms,
 * then checks the printed min, max and avg. The second test checks the average and the text form
 * for one range, then changes each bound and checks that the new range takes effect at once.
 */
package com.aldelix.trainer.model.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ProportionalRangeTTG: scales a page's think time by a random factor between two percentages;
 * its main prints the spread for 50%..200% of 100 ms.
 */
public class ProportionalRangeTTGTest {

    /**
     * Finds the first whole line "name = digits" in multiline mode and fails the test if there is
     * none; the names used are plain words, so nothing needs quoting in the pattern.
     */
    private static long value(String output, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + " = (\\d+)$").matcher(output);
        assertTrue(name + " printed", m.find());
        return Long.parseLong(m.group(1));
    }

    @Test(timeout = 30000)
    public void mainPrintsTheSpreadOfFiftyToTwoHundredPercent() {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush passes each printed line on to the buffer; the finally block puts the console
        // back even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            ProportionalRangeTTG.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String output = new String(captured.toByteArray(), StandardCharsets.UTF_8);

        Matcher times = Pattern.compile("(?m)^time = (\\d+)$").matcher(output);
        int count = 0;
        while (times.find()) {
            long time = Long.parseLong(times.group(1));
            // 50% of 100 ms is 50 and 200% is 200, with the upper bound excluded, so a valid time
            // lies in 50..199.
            assertTrue("time " + time, time >= 50 && time < 200);
            count++;
        }
        // main is expected to print exactly 10000 time lines.
        assertEquals(10000, count);
        long min = value(output, "min");
        long max = value(output, "max");
        long avg = value(output, "avg");
        // Over 10000 draws the extremes land near the ends of the range, and the average lands
        // near the midpoint (50 + 200) / 2 = 125; the bands leave room for sampling noise.
        assertTrue("min " + min, min >= 50 && min <= 52);
        assertTrue("max " + max, max >= 197 && max <= 199);
        assertTrue("avg " + avg, avg >= 121 && avg <= 128);
    }

    @Test
    public void theFactorRunsFromTheLowerToTheUpperPercentage() {
        ProportionalRangeTTG generator = new ProportionalRangeTTG(50, 200);
        // The average factor is the midpoint of 50% and 200%, which is 125%, so 1000 gives 1250.
        assertEquals("the middle factor, 1.25", 1250, generator.getAverageThinkTime(1000));
        assertEquals("50% - 200%", generator.toString());

        // each setter recalculates: 100%..100% keeps the recorded time
        generator.setNegativeVariation(100);
        generator.setPositiveVariation(100);
        // With both bounds at 100% the factor is exactly 1, so every draw returns the recorded
        // 1000.
        for (int i = 0; i < 100; i++)
            assertEquals(1000, generator.getThinkTime(1000));

        generator.setPositiveVariation(300);
        for (int i = 0; i < 1000; i++) {
            long time = generator.getThinkTime(1000);
            assertTrue("time " + time, time >= 1000 && time < 3000);
        }
        // 100%..300% has its midpoint at 200%, so 1000 gives 2000.
        assertEquals(2000, generator.getAverageThinkTime(1000));
    }
}
