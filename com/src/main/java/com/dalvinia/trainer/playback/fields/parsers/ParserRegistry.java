/*
 * Holds two ordered sets of parsers, one binary and one string, and picks the ones whose
 * shouldParse accepts a given field facade, returning them in registration order. A process-wide
 * registry lives in a volatile static field. When none is set, getGlobalParserRegistry builds a
 * fresh registry on each call from the default binary parsers and an empty string set. The of
 * factories wrap binary parsers only, and allAvailableParsers merges both sets for callers that
 * need every candidate.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ParserRegistry
{
	
	/**
	 * Keeps the parsers whose shouldParse accepts the facade, in iteration order. The result set
	 * is allocated only on the first match, so a facade that no parser accepts costs no allocation
	 * and gets the immutable empty set.
	 */
	protected static <P extends StringParser> Set<P> filterParsers(
			Set<? extends P> parsers, StringFieldFacade facade) {
		Set<P> selected_parsers = null;
		for (P parser : parsers){
			if (parser.shouldParse(facade)){
				if (selected_parsers == null)
					selected_parsers = new LinkedHashSet<P>(parsers.size());
				selected_parsers.add(parser);
			}
		}
		return selected_parsers==null? Collections.<P>emptySet() : selected_parsers;
	}
	public static ParserRegistry of(final BinaryParser parser){return new ParserRegistry(Collections.singleton(parser), Collections.<StringParser>emptySet());}
	public static ParserRegistry of(final BinaryParser... parser){
		// A capacity of length+2 sizes the set for the given parsers. Duplicates passed in
		// collapse to one entry, which keeps the first position.
		LinkedHashSet<BinaryParser> p = new LinkedHashSet<BinaryParser>(parser.length+2);
		Collections.addAll(p, parser);
		return new ParserRegistry(p, Collections.<StringParser>emptySet());
	}
	private final Set<? extends BinaryParser> _bin_parsers;
	private final Set<? extends StringParser> _str_parsers;
	/**
	 * Both sets are kept by reference, not copied, so later changes to them show through. A null
	 * element in either set is rejected up front, so the selection loops never call shouldParse on
	 * null.
	 */
	public ParserRegistry (Set<? extends BinaryParser> binParsers, Set<? extends StringParser> strParsers)
	{
		if (binParsers.contains(null)) throw new NullPointerException("null binary parser");
		_bin_parsers = binParsers;
		if (strParsers.contains(null)) throw new NullPointerException("null string parser");
		_str_parsers = strParsers;
	}
	
	/**
	 * Uses the same lazy allocation as filterParsers, but over the binary set. When nothing
	 * matches, the caller gets an immutable empty set and must not add to it.
	 */
	public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade facade)
	{
		Set<BinaryParser> selected_parsers = null;
		for (BinaryParser binaryParser : _bin_parsers)
		{
			if (binaryParser.shouldParse(facade))
			{
				if (selected_parsers == null)
					selected_parsers = new LinkedHashSet<BinaryParser>(_bin_parsers.size());
				
				selected_parsers.add(binaryParser);
			}
		}
		return selected_parsers==null? Collections.<BinaryParser>emptySet() : selected_parsers;
	}
	
	public Set<? extends StringParser> selectParsers(StringFieldFacade facade)
	{
		return filterParsers(_str_parsers,facade);
	}
	/**
	 * Binary parsers come first, then string parsers. A parser present in both sets appears once,
	 * at its binary position.
	 */
	public Set<Parser> allAvailableParsers() {
		LinkedHashSet<Parser> parsers = new LinkedHashSet<Parser>();
		parsers.addAll(_bin_parsers);
		parsers.addAll(_str_parsers);
		return parsers;
	}
	

	/**
	 * Returns the registry set through {@link #setGlobalParserRegistry(ParserRegistry)},
	 * or a new registry with the default parsers if none was set.
	 */
	
	public static ParserRegistry getGlobalParserRegistry()
	{
		ParserRegistry p = GLOBAL_REGISTRY;
		// With no global registry set, each call builds a new instance, so two calls return
		// different objects.
		return p != null? p 
				: new ParserRegistry(createDefaultBinaryParsers(), createDefaultStringParsers());
	}
	/** The set of field parsers that the user may choose from. */
	public static Set<Parser> userSelectableParsers() {
		// Also includes the two user-defined EXAMPLE parsers, which the default binary set leaves
		// out.
		Set<Parser> parsers = new LinkedHashSet<Parser>(5);
		parsers.add(W3FormParser.INSTANCE);
		parsers.add(MultipartParser.INSTANCE);
		parsers.add(DefaultPathSegmentParser.INSTANCE);
		parsers.add(DwrParser.INSTANCE);
		parsers.add(JSONParser.INSTANCE);
		parsers.add(com.dalvinia.trainer.playback.fields.parsers.XMLParser.INSTANCE);
		parsers.add(UserDefinedNvpParser.EXAMPLE);
		parsers.add(UserDefinedRegexParser.EXAMPLE);
		parsers.add(NullParser.INSTANCE);
		return parsers;
	}
	private static Set<BinaryParser> createDefaultBinaryParsers() {
		Set<BinaryParser> parsers = new LinkedHashSet<BinaryParser>(5);
		parsers.add(W3FormParser.INSTANCE);
		parsers.add(MultipartParser.INSTANCE);
		parsers.add(DefaultPathSegmentParser.INSTANCE);
		parsers.add(DwrParser.INSTANCE);
		parsers.add(JSONParser.INSTANCE);
		parsers.add(com.dalvinia.trainer.playback.fields.parsers.XMLParser.INSTANCE);
		parsers.add(NullParser.INSTANCE);
		return parsers;
	}
	private static Set<StringParser> createDefaultStringParsers() {
		return Collections.emptySet();
	}
	/**
	 * Declared volatile so that a registry set on one thread is seen by getGlobalParserRegistry on
	 * other threads. A null value means the defaults are used.
	 */
	private static volatile ParserRegistry GLOBAL_REGISTRY = null;
	public static void setGlobalParserRegistry(final ParserRegistry r) {
		GLOBAL_REGISTRY = r;
	}
}
