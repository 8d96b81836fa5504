/*
 * Builds the effective parser registry by layering user-defined parsers, read from .properties
 * files in a preference folder, over the global registry. Custom parsers are loaded lazily on the
 * first call to addParser or getParserRegistry. Each file's detector property picks a
 * PatternizedParser subclass, and parsers are sorted into field splitters (PatternizedParser
 * instances) and other string parsers. getParserRegistry wraps the global registry first for the
 * plain custom parsers, then for the splitters, and skips either layer when its set is empty.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ParserRegistryConfiguration  {
	public static final String CUSTOM_PARSER_FILE_SUFFIX = ".properties";
	private final PreferenceFolder _prefs;
	/**
	 * When true, bad configuration files are only logged. When false, configFileError rethrows the
	 * error wrapped in a RuntimeException.
	 */
	private final boolean _graceful_failures;
	private Set<StringParser> _custom_parsers;
	private Set<PatternizedParser> _custom_field_splitters;
	
	/** Sets up a parser registry loader that reads custom parser configurations
	 * from the "dfc" preference folder. Errors in those configuration files
	 * are logged rather than thrown.
	 */
	public ParserRegistryConfiguration() {this(new PreferenceFolder("dfc"), true);}
	public ParserRegistryConfiguration(final PreferenceFolder prefs, final boolean gracefulFailures) {
		if (prefs==null) throw new NullPointerException("preference folder");
		_prefs = prefs;
		_graceful_failures = gracefulFailures;
	}
	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(CUSTOM_PARSER_FILE_SUFFIX);
	}
	

	
	/**
	 * Returns null when the detector property is missing or names neither known type, and callers
	 * skip a null result. The constructors throw IllegalArgumentException for settings such as a
	 * missing detector.pattern, a bad regex or a non-numeric group number.
	 */
	public static StringParser loadParser(Properties config) {
		PatternizedParser parser_result = null;
		String parser_type = config.getProperty("detector");
		if (PatternizedAnonymousUsageDetector.isParserType(parser_type))
			parser_result = new PatternizedAnonymousUsageDetector(config);
			else if (PatternizedNameAndValueUsageDetector.isParserType(parser_type))
				parser_result = new PatternizedNameAndValueUsageDetector(config);
		return parser_result;			
	}
	
	
	
	private void configFileError(final URL file, final Exception error) {
		if (!_graceful_failures)
			throw new RuntimeException("Error in properties file "+file, error);
	}
	private void loadCustomParsers() {
		for (PreferenceFile config : getCustomDetectors()){
			// Starts from the properties that FieldConfigurationRules supplies for this file. Keys
			// loaded from the file next replace any same-named ones.
			Properties props = FieldConfigurationRules.createDefaultDetectorProperties(config);
			IOException exception = null;
			Exception error = null;
			URL src = config.getSource();
			try {
				InputStream in = src.openStream();
				props.load(in);
				in.close();
				StringParser parser = loadParser(props);
				if (parser != null)
					addParser(parser);
			}
			catch (IllegalArgumentException e) {
				// IllegalArgumentException, which includes NumberFormatException and
				// PatternSyntaxException, is caught before the broader RuntimeException so that
				// only its message is logged.
				Debug.log.out("Error in properties file "+src+": "+e.getMessage());
				error = e;
			}
			catch (RuntimeException e) {
				Debug.log.out("Failed to initialize configuration file "+src, e);
				error = e;
			}
			catch (IOException e) {
				Debug.log.out("Could not load properties file "+src, e);
				exception = e;
			}
			
			// Each file is reported at most once, and a runtime error takes precedence over an I/O
			// error. With graceful failures on, the loop then moves on to the next file.
			if (error!=null)
				configFileError(src, error);
			else if (exception!=null)
				configFileError(src, exception);
		}
	}
	/**
	 * Loads the files first, so a parser added before any registry request is kept alongside the
	 * file-defined ones.
	 */
	public void addParser(StringParser parser) {
		initCustomParsers();
		if (parser instanceof PatternizedParser)
			_custom_field_splitters.add((PatternizedParser)parser);
		else
			_custom_parsers.add(parser);
	}
	private void initCustomParsers() {
		// Both sets are assigned before loading. The addParser calls made during loading therefore
		// see them as non-null and do not restart the load.
		if (_custom_parsers == null || _custom_field_splitters == null){
			_custom_parsers = new HashSet<StringParser>();
			_custom_field_splitters = new HashSet<PatternizedParser>();
			loadCustomParsers();
		}
	}
	public ParserRegistry getParserRegistry()
	{
		initCustomParsers();
		// The global registry is read on every call, so a later setGlobalParserRegistry changes
		// the base of any registry built afterward.
		ParserRegistry registry = ParserRegistry.getGlobalParserRegistry();
		if (!_custom_parsers.isEmpty())
			registry = new InheritableParserRegistry(registry, Collections.<BinaryParser>emptySet(), _custom_parsers);
		if (!_custom_field_splitters.isEmpty())
			registry = new FieldSplitterRegistry(registry, _custom_field_splitters);
		return registry;
	}

}
