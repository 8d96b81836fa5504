/*
 * String parser chosen by the detector value PatternizedNameAndValueUsageDetector or pnavud, which
 * reads a name and a value from two capture groups of each regex match. The group numbers come
 * from detector.pattern.name.group and detector.pattern.value.group, default to 1 and 2, and are
 * checked at construction. Each match becomes a parent field spanning the whole match, with the
 * name and value as its children.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;

import java.util.Properties;
import java.util.regex.MatchResult;

public class PatternizedNameAndValueUsageDetector extends PatternizedParser 
{
	
	private final int _name_group;
	private final int _value_group;
	
	
	
	
	public static boolean isParserType(String parserType) {
		return "PatternizedNameAndValueUsageDetector".equals(parserType)
			   || "pnavud".equalsIgnoreCase(parserType);
	}
	
	public PatternizedNameAndValueUsageDetector(Properties properties) {
		super(properties);
		_name_group  = getIntProp(properties, "detector.pattern.name.group", 1);
		_value_group = getIntProp(properties, "detector.pattern.value.group", 2);
		validateGroups();
	}
	/**
	 * A non-numeric value throws NumberFormatException, which is an IllegalArgumentException, so
	 * the configuration loader reports it as an error in that file.
	 */
	private static int getIntProp(Properties props, String name, int default_value) {
		String value = props.getProperty(name);
		if (value!=null) default_value = Integer.parseInt(value);
		return default_value;
	}
	private void validateGroups() {
		// The non-short-circuit | evaluates all three tests. A group number of zero or below is
		// rejected, and so is using the same number for both name and value.
		boolean invalid = _name_group<=0 | _value_group <=0 | _name_group == _value_group;
		if (invalid)
			throw new IllegalArgumentException("Name and value must be different positive integers");
	}



	@Override
	protected ParsedStringFieldData createChild(final MatchResult match) {
		final String name= match.group(_name_group);
		// A match in which either group did not take part yields no field, and gatherChildren
		// skips the null.
		if (name==null) return null;
		final String value = match.group(_value_group);
		if (value==null) return null;
		final int start = match.start();


		// Name and value offsets are relative to the match start: with (\w+)=(\w+) matching a=1 at
		// 5, the name offset is 0 and the value offset is 2.
		final BaseParsedStringFieldData name_field = new BaseParsedStringFieldData(name, match.start(_name_group) - start);
		name_field.addType(FieldType.UserDefined);
		final BaseParsedStringFieldData value_field = new BaseParsedStringFieldData(value, match.start(_value_group) - start);
		value_field.addType(FieldType.UserDefined);
		// main item capture will be as a parent node containing name and value capture groups as child fields
		final NameValueStringFieldData field = new NameValueStringFieldData<BaseParsedStringFieldData>(match.group(), start, name_field, value_field);
		field.addType(FieldType.UserDefined);
		return field;
	}
	@Override
	public ParserConfiguration getConfiguration() {
		return null;
	}
}
