/*
 * String parser chosen by the detector value PatternizedAnonymousUsageDetector or paud, which
 * turns each regex match into a user-defined field. A match with no capture groups becomes a
 * single leaf. Otherwise, each group that took part becomes a child of a list field spanning the
 * whole match.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.MatchResult;

class PatternizedAnonymousUsageDetector extends PatternizedParser 
{
	private ParsedListStringFieldData<BaseParsedStringFieldData> field;
	
	@Override
	public ParserConfiguration getConfiguration() {
		return null; //TODO: add configuration support for this feature
	}
	public static boolean isParserType(String parserType) {
		return "PatternizedAnonymousUsageDetector".equals(parserType)
			   || "paud".equalsIgnoreCase(parserType);
	}
	public PatternizedAnonymousUsageDetector(Properties properties) {
		super(properties);
	}
	

	
	@Override
	protected ParsedStringFieldData createChild(final MatchResult match) {
		final int start = match.start();
		final String text = match.group();
		final int groups = match.groupCount();
		// Example: the pattern id=(\d+) has groupCount 1, so it takes the list branch. A pattern
		// without parentheses gives a leaf at the match start.
		if (groups==0){
			final BaseParsedStringFieldData f = new BaseParsedStringFieldData(text, start);
			f.addType(FieldType.UserDefined);
			return f;
		}
		final List<BaseParsedStringFieldData> children = new ArrayList<BaseParsedStringFieldData>(groups);
		for (int i=1;i<=groups;++i){
			final String group_text = match.group(i);
			// Optional groups that did not take part return null and are skipped, so a list may
			// have fewer children than groups, or none at all.
			if (group_text==null) continue;
			final int offset = match.start(i);
			// Child offsets are relative to the match start: for a match at 10 whose group 1
			// starts at 13, the child offset is 3.
			final BaseParsedStringFieldData child = new BaseParsedStringFieldData(group_text, offset-start);
			child.addType(FieldType.UserDefined);
			children.add(child);
		}
		field = new ParsedListStringFieldData<BaseParsedStringFieldData>(text, start, children);
		field.addType(FieldType.UserDefined);
		return field;
	}
}
