/*
 * Base for regex-configured string parsers. The detector.pattern property gives a splitter
 * pattern, and each find of it in a field value is handed to the subclass's createChild to build a
 * child field. The optional parent.name.pattern and parent.value.pattern properties limit which
 * fields shouldParse accepts. parse gathers the non-null children into a list field over the whole
 * value.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PatternizedParser extends CustomFieldConfigurationRule implements StringParser 
{
	private final Pattern _parent_value_match;
	private final Pattern _parent_name_match;


	protected final Pattern _splitter;
	private final FieldFacadeRelativeUID _identity;
	public PatternizedParser(final Properties props){
		super(props);
		_parent_name_match = optionalPattern(props,"parent.name.pattern");
		_parent_value_match = optionalPattern(props,"parent.value.pattern");
		_identity = new FieldFacadeRelativeUID("patternized" ,props);
		// Pattern.compile throws NullPointerException when the property is absent. That exception
		// is turned into an IllegalArgumentException so the configuration loader logs it as a
		// settings error.
		try {
			_splitter= Pattern.compile(props.getProperty("detector.pattern"));
		}
		catch (NullPointerException e){
			throw new IllegalArgumentException("Missing required field detector.pattern");
		}
	}

	
	public FieldFacadeRelativeUID getIdentity() {
		return _identity;
	}


	@Override
	public boolean shouldParse(StringFieldFacade facade) {
		// A name filter requires a name, so a facade without one is refused.
		if (_parent_name_match!=null){
			String parent_name = FieldFacades.lookupName(facade);
			if (parent_name==null || !_parent_name_match.matcher(parent_name).matches())
				return false;
		}
		String parent_value = facade.getStringValue();
		if (parent_value == null) return false;
		
		boolean filter_match = true;
		// A value pattern must match the whole value. With only a name pattern, any non-null value
		// passes. With neither filter, the splitter must be found somewhere in the value, so
		// id=\d+ accepts "abc id=4" but not "abc".
		if (_parent_value_match!=null){
			filter_match = _parent_value_match.matcher(parent_value).matches();
		}
		else if (_parent_name_match==null) { // unless this pattern is anchored, usually passes
			filter_match = _splitter.matcher(parent_value).find();
		}
		return filter_match;
	}


	@Override
	public ParsedStringFieldData parse(StringValueFieldData field) {
		List<ParsedStringFieldData> found = new ArrayList<ParsedStringFieldData>();
		final String text = field.getValue();
		gatherChildren(text, found);
		// The list starts at offset 0 and spans the whole value. When there are no matches, it has
		// no children.
		return new ParsedListStringFieldData<ParsedStringFieldData>(text,0,found);
	}
	protected void gatherChildren(final String text, final List<ParsedStringFieldData> output_buffer) {
		final Matcher p = _splitter.matcher(text);
		// Each find resumes after the previous match, so the matches handed to createChild never
		// overlap.
		for (ParsedStringFieldData child_field; p.find(); ){
			child_field = createChild(p);
			if (child_field!=null)
				output_buffer.add(child_field);
		}
	}
	protected abstract ParsedStringFieldData createChild(final MatchResult match);
}
