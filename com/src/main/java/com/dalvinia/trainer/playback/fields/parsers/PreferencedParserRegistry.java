/*
 * Wraps a registry so that a ParserPreferences object can override selection. When the preferences
 * name a preferred parser for a field, out of all available parsers, only that parser is returned.
 * Otherwise selection falls back to the wrapped registry's rules.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.Collections;
import java.util.Set;

public class PreferencedParserRegistry extends InheritableParserRegistry {
	private ParserPreferences _prefs;
	public PreferencedParserRegistry(ParserRegistry wrappedRegistry, ParserPreferences prefs) {
		super(wrappedRegistry);
		_prefs = prefs;
	}
	@Override
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field) {
		Parser p = _prefs.getPreferredParser(field, allAvailableParsers());
		// A preferred parser that is not binary means the field gets no binary parser, so an empty
		// set is returned instead of falling back.
		if (p instanceof BinaryParser)
			return Collections.singleton((BinaryParser)p);
		else if (p != null) return Collections.emptySet();
		
		return super.selectParsers(field);
	}
	@Override
	public Set<? extends StringParser> selectParsers(StringFieldFacade field) {
		Parser p = _prefs.getPreferredParser(field, allAvailableParsers());
		// Here, a preferred parser of the other kind falls through to the inherited selection.
		if (p instanceof StringParser)
			return Collections.singleton((StringParser)p);

		return super.selectParsers(field);
	}
}
