/*
 * Orders parsed fields by where they start in their source, earliest first.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Comparator;

public class ParseResultComparator implements Comparator<ParsedFieldData> {

	/**
	 * Holds no state, so one shared instance does for every sort.
	 */
	static public final ParseResultComparator INSTANCE = new ParseResultComparator();

    public int compare(ParsedFieldData p1, ParsedFieldData p2) {
        return p1.getSourceOffset() - p2.getSourceOffset();
    }
}
