/*
 * Turns plain-text test descriptions into a SteppedTestcase, one step per non-blank line. Parsing
 * is built from small regex parsers held in three lists: step sentences, quoted data values, and
 * element locators. The generic parse() helper tries each parser in turn and throws when none
 * matches. Step parsers call it on the pieces they capture, so a value or locator that cannot be
 * parsed makes the whole readText call fail.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ByTextLocator;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parser of plain text test case descriptions */
public class SteppedTestcaseParser {
    public static SteppedTestcase readText(String text) {
        // The possessive class splits on any run of CR and LF characters, so Windows line endings
        // and empty lines add no elements; lines holding only spaces are skipped just below.
        String[] lines = text.split("[\\n\\r]++");
        List<Step> steps = new ArrayList<Step>();
        for(String line : lines) {
            if(line.trim().isEmpty()) {
                continue;
            }
            // parse() throws instead of returning null when nothing matches, so a single
            // unrecognised line aborts the whole call.
            Step step = parse(STEP_PARSERS, line);
            if(step != null) {
                steps.add(step);
            }
        }
        // Steps are collected first and then added in input order, so nothing reaches the test
        // case if a later line fails.
        SteppedTestcase testcase = new SteppedTestcase();
        for(Step step : steps) {
            testcase.addStep(step);
        }
        return testcase;
    }
    
    private static interface Parser<T> {
        public T parse(String source);
    }
    
    /**
     * A parser signals "not mine" by returning null, which moves the search to the next parser in
     * list order; the first non-null result wins.
     */
    private static <T> T parse(List<Parser<T>> parsers, String text) {
        for(Parser<T> parser : parsers) {
            T value = parser.parse(text);
            if(value != null) {
                return value;
            }
        }
        throw new UnsupportedOperationException("Didn't recognize: " + text);
    }
    
    /**
     * The step parsers below read DATASOURCE_PARSERS and ELEMENT_LOCATORS only when parse() runs,
     * which is after every static block has run, so those lists can be declared later in the
     * class.
     */
    private static List<Parser<Step>> STEP_PARSERS = new ArrayList<Parser<Step>>();
    static {
        STEP_PARSERS.add(new Parser<Step>() {
            // Example: `Go to "home".` matches with group 1 = `"home"`; surrounding whitespace is
            // allowed and the final period is required.
            private final Pattern pattern = Pattern.compile("\\s*+Go\\s++to\\s++(.+?)\\.\\s*+");
            @Override
            public Step parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                // The nested parse throws on a value that is not quoted, so such a line fails here
                // rather than being offered to the other step parsers.
                DataSource url = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, matcher.group(1));
                return new SingleActionStep(new GotoUrlAction(url));
            }
            
        });
        
        STEP_PARSERS.add(new Parser<Step>() {
            // Example: `Type "abc" on element with id "name".` gives group 1 = `"abc"` and group 2
            // = `id "name"`; the unescaped dot before the trailing whitespace accepts any single
            // final character.
            private final Pattern pattern = Pattern.compile("\\s*+Type\\s++(.+?)\\s++on\\s++element\\s++with\\s++(.+?).\\s*+");
            @Override
            public Step parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                DataSource value = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, matcher.group(1));
                ElementLocator locator = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, matcher.group(2));
                return new SingleActionStep(new EnterTextAction(locator, value));
            }
            
        });
        
        STEP_PARSERS.add(new Parser<Step>() {
            // Example: `Click on element with button text "OK".` gives group 1 = `button text
            // "OK"`, which the locator parsers handle.
            private final Pattern pattern = Pattern.compile("\\s*+Click\\s++on\\s++element\\s++with\\s++(.+?).\\s*+");
            @Override
            public Step parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                ElementLocator locator = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, matcher.group(1));
                return new SingleActionStep(new ClickElementAction(locator));
            }
            
        });
    }
    
    private static List<Parser<DataSource>> DATASOURCE_PARSERS = new ArrayList<Parser<DataSource>>();
    static {
        DATASOURCE_PARSERS.add(new Parser<DataSource>() {
            // Only a double-quoted value with at least one character and no inner quotes matches,
            // so `"abc"` gives abc, while `""` or an unquoted word gives null.
            private final Pattern pattern = Pattern.compile("\"([^\"]++)\"");
            @Override
            public DataSource parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), matcher.group(1));
            }
            
        });
    }
    
    private static List<Parser<ElementLocator>> ELEMENT_LOCATORS = new ArrayList<Parser<ElementLocator>>();
    static {
        ELEMENT_LOCATORS.add(new Parser<ElementLocator>() {
            // Case-sensitive, lowercase `id` followed by a quoted value; `id "name"` gives an
            // ElementIdLocator over the value name.
            private final Pattern pattern = Pattern.compile("id\\s++(.+?)");
            @Override
            public ElementLocatorWithSingleDatasource parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                DataSource id = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, matcher.group(1));
                return new ElementIdLocator(id);
            }
            
        });
        
        ELEMENT_LOCATORS.add(new Parser<ElementLocator>() {
            // `button text "OK"` gives a ByTextLocator over OK; the id parser is tried first but
            // does not match because the text must start with `id`.
            private final Pattern pattern = Pattern.compile("button\\s++text\\s++(.+?)");
            @Override
            public ElementLocatorWithSingleDatasource parse(String text) {
                Matcher matcher = pattern.matcher(text);
                if(!matcher.matches()) {
                    return null;
                }
                DataSource text_locator = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, matcher.group(1));
                return new ByTextLocator(text_locator);
            }
            
        });
    }
}
