/*
 * Manages the field-detection configuration kept in one preference folder: ignore lists, a
 * field-name equivalency file, dynamically named fields and custom detector .properties files.
 * Assignment and configuration detectors are loaded lazily by loadDetectors the first time either
 * list is needed. Custom rules from the folder are placed ahead of the built-in ones, and the
 * lists are cached until replaced by the set and override methods. getConfigurationDetector
 * combines both lists into one composite. The _graceful_failures flag, fixed at construction,
 * decides whether configuration errors are only logged or thrown as RuntimeException through
 * configFileError.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.asm2.soap.ReferenceDigestConfigurator;
import com.dalvinia.trainer.playback.fields.asm2.soap.SignatureValueAssignmentDetector;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FieldAssignmentDetectorContext {
	public static final String DEFAULT_CONFIG_FOLDER = "dfc";
	public static final String IGNORED_FIELD_NAMES_FILE = "ignored_field_names.txt";
	public static final String IGNORED_FIELD_VALUES_FILE = "ignored_field_values.txt";
	public static final String DYNAMICALLY_NAMED_FIELDS_FILE = "DynamicFieldNames.txt";

	/**
	 * A text file that is used to associate compatible fields that have different names.
	 * This allows fields to be compared and configured using an alias instead of the original name.
	 */
	public static final String FIELD_NAME_EQUIVALENCY_FILE = "FieldNameEquivalency.txt";
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Null means not loaded yet, and the next access calls loadDetectors. Order matters: custom
	 * detectors come first and defaults last.
	 */
	private List<FieldAssignmentDetector> _assignment_detectors;
	/**
	 * Null means not loaded. Otherwise it holds the configuration detectors as loaded or as passed
	 * to an override method, without the assignment wrapper that getConfigurationDetector adds.
	 */
	private Collection<? extends FieldConfigurationDetector> _configuration_detectors;
	/**
	 * Loaded lazily on the first call to getEquivalencyContext and kept afterwards, even when
	 * loading failed, so the load is not retried.
	 */
	private FieldNameEquivalencyContext _field_name_equivs;
	private final PreferenceFolder _prefs;
	/**
	 * When true, configFileError logs problems and continues. When false, it throws, and a single
	 * assignment detector is returned unwrapped.
	 */
	private final boolean _graceful_failures;
	private ParserRegistryConfiguration _parser_config;

	/**
	 * Uses the dfc folder with graceful failures, so broken configuration files are logged rather
	 * than thrown.
	 */
	public FieldAssignmentDetectorContext() {
		this(new PreferenceFolder(DEFAULT_CONFIG_FOLDER), true);
	}

	/**
	 * Contexts built from a folder are strict: any configuration error raises a RuntimeException.
	 */
	public FieldAssignmentDetectorContext(PreferenceFolder prefs) {
		this(prefs, false);
	}

	/**
	 * Builds a folder from the given directory plus the dfc folder under the configured location,
	 * then delegates to the strict constructor.
	 */
	public FieldAssignmentDetectorContext(File prefs_folder) {
		this(new PreferenceFolder(prefs_folder, new File(SystemProperties.getConfigFileLocation(), DEFAULT_CONFIG_FOLDER)));
	}

	private FieldAssignmentDetectorContext(PreferenceFolder prefs, boolean graceful_failures) {
		if(prefs == null) { throw new NullPointerException(); }

		_prefs = prefs;
		_graceful_failures = graceful_failures;
	}

	/**
	 * Adds each line of the file, unaltered, as one entry. Duplicate lines collapse in the set,
	 * and an empty file adds nothing. A file without a source leaves the set unchanged. On a read
	 * error, lines already read stay in the set, and configFileError either logs or throws
	 * depending on the failure mode.
	 */
	public void loadIgnoreSet(PreferenceFile file, Set<String> set) {
		final URL source = file.getSource();
		if(source == null) { return; }

		try {
			// The inner catch reports the line number the reader reached. The outer catch covers
			// failures while opening the connection and while closing the reader.
			final LineNumberReader reader = new LineNumberReader(StreamUtils.openTextStream(source.openConnection(), DEFAULT_CHARSET), 2 * 1024);
			try {
				for(String name; (name = reader.readLine()) != null;) {
					set.add(name);
				}
			}
			catch(IOException ex) {
				Debug.log.out("Error reading ignore list " + source + " on line " + reader.getLineNumber(), ex);
				configFileError(source, ex);
			}
			finally {
				reader.close();
			}
		}
		catch(IOException ex) {
			Debug.log.out("Error reading ignore list " + source, ex);
			configFileError(source, ex);
		}
	}

	/**
	 * For an empty set and a removable file, the file is deleted. If deletion fails, the code
	 * falls through and writes an empty file instead. Otherwise entries are written one per line
	 * in UTF-8, in the set's iteration order.
	 */
	public void saveIgnoreSet(PreferenceFile file, Set<String> set) throws IOException {
		if(set.isEmpty() && file.isRemovable()) {
			if(file.deleteDestination()) {
				return;
			}
		}

		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(file.openDestination(), DEFAULT_CHARSET));
		try {
			for(String name : set) {
				writer.write(name);
				writer.newLine();
			}
		}
		finally {
			writer.close();
		}

	}

	public Set<String> getIgnoredFieldNames() {
		return getIgnoreSet(IGNORED_FIELD_NAMES_FILE);
	}

	public Set<String> getIgnoredFieldValues() {
		return getIgnoreSet(IGNORED_FIELD_VALUES_FILE);
	}

	/**
	 * Each call reads the file again into a new HashSet. Changes to the returned set are not kept
	 * unless they are passed to saveIgnoreSet.
	 */
	private Set<String> getIgnoreSet(String filename) {
		final Set<String> set = new HashSet<String>();
		loadIgnoreSet(getPreferenceFile(filename), set);
		return set;
	}

	/**
	 * Returns the equivalency family of the name, loading the rules first if they are not yet
	 * cached.
	 */
	public FieldNameEquivalencyContext.Equivalency getEquivalencyContext(String field_name) {
		if(field_name == null) {
			// This is a convenience operation. Clients shall be able to pass a null field name as a field argument
			// and not worry about whether or not the context for the field should be returned.
			return null;
		}

		return getEquivalencyContext().getEquivalencyFamily(field_name);
	}

	/**
	 * A missing file gives an empty context without any report, and other I/O errors go to
	 * configFileError. The reader uses the platform default charset, unlike the UTF-8 ignore
	 * lists.
	 */
	public FieldNameEquivalencyContext getEquivalencyContext() {
		if(_field_name_equivs == null) {
			_field_name_equivs = new FieldNameEquivalencyContext();
			try {
				_field_name_equivs.loadRules(new InputStreamReader(getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openSource()));
			}
			catch(FileNotFoundException ex) {
				// If the file doesn't exist, there isn't any context
			}
			catch(IOException ex) {
				configFileError(FIELD_NAME_EQUIVALENCY_FILE, ex);
			}
		}

		return _field_name_equivs;
	}

	/**
	 * Writes only if the context was already loaded through getEquivalencyContext; otherwise
	 * nothing is saved. The writer is flushed before the stream is closed, so buffered characters
	 * reach the file. It uses the platform default charset, matching how the file is read.
	 */
	public void saveEquivalencyContext() {
		if(_field_name_equivs != null) {
			try {
				final OutputStream out = getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openDestination();
				final Writer writer = new OutputStreamWriter(out);
				_field_name_equivs.storeRules(writer);
				writer.flush();
				out.close();
			}
			catch(IOException ex) {
				configFileError(FIELD_NAME_EQUIVALENCY_FILE, ex);
			}
		}
	}

	public PreferenceFile getPreferenceFile(String filename) {
		return _prefs.getPreferenceFile(filename);
	}

	/**
	 * Each new file gets a unique name from the template with the .properties suffix that
	 * getCustomDetectors lists. It is therefore picked up as a custom detector on the next load.
	 */
	public PreferenceFile createPreferenceFile(String name_template) throws IOException {
		return _prefs.createUniqueFile(name_template, ".properties");
	}

	/**
	 * An empty list yields null. A list of one detector in strict mode returns that detector
	 * itself. The same list in graceful mode is wrapped in a composite that receives the graceful
	 * flag, as is any longer list.
	 */
	private FieldAssignmentDetector getAssignmentDetector() {
		if(_assignment_detectors == null) {
			loadDetectors();
		}

		switch(_assignment_detectors.size()) {
		case 0:
			return null;
		case 1:
			if(!_graceful_failures) {
				return _assignment_detectors.get(0);
			}
			// else drop through to return a composite detector
		default:
			return new CompositeFieldAssignmentDetector(_assignment_detectors, _graceful_failures);
		}
	}

	/**
	 * Each call builds a new composite. When an assignment detector exists, it is wrapped and
	 * appended after the configuration detectors in a fresh list, so the stored collection is not
	 * changed. getAssignmentDetector may also trigger loading when its own list is still null.
	 */
	public FieldConfigurationDetector getConfigurationDetector() {
		if(_configuration_detectors == null) {
			loadDetectors();
		}

		final FieldAssignmentDetector a_detector = getAssignmentDetector();
		Collection<? extends FieldConfigurationDetector> detectors = _configuration_detectors;

		if(a_detector != null) {
			final ArrayList<FieldConfigurationDetector> l = new ArrayList<FieldConfigurationDetector>(detectors.size() + 1);
			l.addAll(detectors);
			l.add(new FieldConfigurationViaAssignmentDetector(a_detector));
			detectors = l;
		}

		return new CompositeFieldConfigurationDetector(detectors, _graceful_failures);
	}

	/**
	 * Returns new instances on each call, so every list that receives the defaults gets its own
	 * objects.
	 */
	private static FieldAssignmentDetector[] getDefaultAssignmentDetectors() {
		return new FieldAssignmentDetector[] {
			new FormFieldValueDetector(),
			new QueryFieldValueDetector(),
			new PathSegmentVariableDetector(),
			new SignatureValueAssignmentDetector(),
		};
	}

	/**
	 * Returns the live list after loading, so callers see the context's own detectors. The list
	 * set by overrideAssignmentDetector is an immutable singleton.
	 */
	public List<FieldAssignmentDetector> peekAssignmentDetectorList() {
		if(_assignment_detectors == null) {
			loadDetectors();
		}

		return _assignment_detectors;
	}

	/**
	 * Returns a list consisting of the currently loaded and/or configured assignment detectors.
	 * This method is similar to {@link #peekAssignmentDetectorList()} except that the returned list is a read-only view.
	 * @return A read-only list of assignment detectors.
	 */
	public List<FieldAssignmentDetector> getAssignmentDetectorList() {
		return Collections.unmodifiableList(peekAssignmentDetectorList());
	}

	/**
	 * Every .properties file in the preference folder is treated as a custom detector definition.
	 */
	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(".properties");
	}

	/**
	 * The "detector" property picks the rule type, and the first matching type wins. An unknown or
	 * missing type yields an empty collection, so the file contributes no rules. Exceptions from
	 * the constructors propagate to the caller, and loadDetectors catches them per file.
	 */
	public static Collection<CustomFieldConfigurationRule> loadDetector(
		Properties detector_props, FieldAssignmentDetectorContext context)
		throws RuntimeException {

		final String type = detector_props.getProperty("detector");
		final Collection<CustomFieldConfigurationRule> collection = new ArrayList<CustomFieldConfigurationRule>();

		if(CookieDetector.isDetectorType(type)) {
			collection.add(new CookieDetector(detector_props));
		}
		else if(HeaderToHeaderDetector.isDetectorType(type)) {
			collection.add(new HeaderToHeaderDetector(detector_props));
		}
		else if(StringDelimitedDetector.isDetectorType(type)) {
			collection.add(new StringDelimitedDetector(detector_props));
		}
		else if(VariableDelimitedDetector.isDetectorType(type)) {
			collection.add(new VariableDelimitedDetector(detector_props));
		}
		else if(RegExAssignmentDetector.isDetectorType(type)) {
			collection.add(new RegExAssignmentDetector(detector_props, context));
		}
		else if(StickyRegExAssignmentDetector.isDetectorType(type)) {
			collection.add(new StickyRegExAssignmentDetector(detector_props, context));
		}
		else if(DynamicPathSegmentDetector.isDetectorType(type)) {
			collection.add(new DynamicPathSegmentDetector(detector_props));
		}
		else if(NamelessQueryParameterRedirectDetector.isDetectorType(type)) {
			collection.add(new NamelessQueryParameterRedirectDetector(detector_props));
		}
		else if(FindXMLTagByNameAndAttributesDetector.isDetectorType(type)) {
			// This type produces two rules from the same properties, one per attribute quote style.
			collection.add(FindXMLTagByNameAndAttributesDetector.makeDetector(true, detector_props, context));
			collection.add(FindXMLTagByNameAndAttributesDetector.makeDetector(false, detector_props, context));
		}
		else if(DynamicRegExAssignmentDetector.isDetectorType(type)) {
			collection.add(new DynamicRegExAssignmentDetector(detector_props));
		}

		return collection;
	}

	/**
	 * Replaces the assignment detectors of this context with the given detectors followed by the default ones.
	 * @param detectors A list of detectors that should be run before the default detectors.
	 */
	public void setCustomAssignmentDetectors(FieldAssignmentDetector... detectors) {
		setCustomAssignmentDetectors(Arrays.asList(detectors));
	}

	/**
	 * Replaces the whole list, discarding any loaded or earlier custom detectors: the given
	 * detectors come first, then a fresh set of defaults. The cast only keeps a typed reference to
	 * the new list while assigning the field. Configuration detectors and any cached parser
	 * configuration are left as they are.
	 */
	@SuppressWarnings("unchecked")
	public void setCustomAssignmentDetectors(Collection<? extends FieldAssignmentDetector> detectors) {
		final FieldAssignmentDetector[] defaults = getDefaultAssignmentDetectors();
		//noinspection RedundantCast
		final ArrayList<FieldAssignmentDetector> assignment_detectors =
			(ArrayList<FieldAssignmentDetector>)(_assignment_detectors = new ArrayList<FieldAssignmentDetector>(detectors.size() + defaults.length));

		_assignment_detectors.addAll(detectors);
		Collections.addAll(assignment_detectors, defaults);
	}

	/**
	 * Null clears the list, so the next access reloads it from the folder. Otherwise the given
	 * detector becomes the only assignment detector, without the defaults, in a list that cannot
	 * be changed.
	 */
	public void overrideAssignmentDetector(FieldAssignmentDetector detector) {
		if(detector == null) {
			_assignment_detectors = null;
		}
		else {
			_assignment_detectors = Collections.singletonList(detector);
		}
	}

	/**
	 * A null array resets the field to null, which makes the next access reload configuration
	 * detectors from the folder.
	 */
	public void overrideCustomConfigurationDetectors(FieldConfigurationDetector... detectors) {
		overrideCustomConfigurationDetectors(detectors == null ? null : Arrays.asList(detectors));
	}

	/**
	 * The collection is stored as given, not copied, and it replaces the built-in configuration
	 * detectors as well.
	 */
	public void overrideCustomConfigurationDetectors(Collection<? extends FieldConfigurationDetector> detectors) {
		_configuration_detectors = detectors;
	}

	public void overrideCustomConfigurationDetector(FieldConfigurationDetector detector) {
		if(detector == null) {
			_configuration_detectors = null;
		}
		else {
			_configuration_detectors = Collections.singletonList(detector);
		}
	}

	/**
	 * In strict mode this throws a RuntimeException carrying the file and the cause. In graceful
	 * mode it only logs, and the caller continues.
	 */
	private void configFileError(Object file, Exception ex) {
		final String error_msg = "Error in configuration file " + file;
		if(!_graceful_failures) {
			throw new RuntimeException(error_msg, ex);
		}

		Debug.log.out(error_msg, ex);
	}

	/**
	 * Fills only the lists that are null: a list already set by an override or setter is kept,
	 * while custom rules still go into the other list. A rule implementing both interfaces lands
	 * in both lists. In graceful mode a bad file is logged and skipped. In strict mode the first
	 * bad file throws out of this method.
	 */
	private void loadDetectors() {
		List<FieldAssignmentDetector> a_detectors = null;

		if(_assignment_detectors == null) {
			a_detectors = new ArrayList<FieldAssignmentDetector>();
		}

		Collection<FieldConfigurationDetector> c_detectors = null;

		if(_configuration_detectors == null) {
			// These are standard implied configuration rules. Any other rules
			// are loaded from a folder on the file system.
			c_detectors = new ArrayList<FieldConfigurationDetector>();
			c_detectors.add(new FieldConfigurationMonitor());
			c_detectors.add(new ExternallyConfiguredFieldDetector());
			c_detectors.add(new ReferenceDigestConfigurator());

			try {
				// Errors of any kind from parsing the dynamically named fields file go through
				// configFileError, so graceful mode continues with the three built-in rules.
				c_detectors.addAll(DynamicallyNamedField.parseConfiguration(
					_prefs.getPreferenceFile(DYNAMICALLY_NAMED_FIELDS_FILE), _graceful_failures));
			}
			catch(Exception ex) {
				configFileError(DYNAMICALLY_NAMED_FIELDS_FILE, ex);
			}

			_configuration_detectors = c_detectors;
		}

		// Now, load all detectors from the file system and add them to the respective lists.
		Exception init_error = null;
		final Collection<PreferenceFile> col = getCustomDetectors();
		// Shared defaults for every file: each file's Properties falls back to it for keys the
		// file does not set.
		final Properties base_detector = CustomConfigurationRules.createDefaultRuleProperties(null);
		for(PreferenceFile file : col) {
			// Reset per file, so an error from one file is not reported again for the next one.
			init_error = null;
			final URL src = file.getSource();

			try {
				// Set before the file's properties are built, so lookups that fall back to the
				// defaults see the name derived from this file's URL.
				base_detector.setProperty("detector.name", CustomConfigurationRules.getDefaultDetectorName(src));
				final Properties detector_props = new Properties(base_detector);
				final InputStream contents = src.openStream();
				detector_props.load(contents);
				contents.close();

				for(CustomFieldConfigurationRule detector : loadDetector(detector_props, this)) {
					if(a_detectors != null && detector instanceof FieldAssignmentDetector) {
						a_detectors.add((FieldAssignmentDetector)detector);
					}
					if(c_detectors != null && detector instanceof FieldConfigurationDetector) {
						c_detectors.add((FieldConfigurationDetector)detector);
					}
				}
			}
			catch(IllegalArgumentException ex) {
				Debug.log.out("Error in properties file " + src + ": " + ex.getMessage());
				init_error = ex;
			}
			catch(RuntimeException ex) {
				Debug.log.out("Failed to initialize configuration file " + src, ex);
				init_error = ex;
			}
			catch(IOException ex) {
				Debug.log.out("Could not load properties file " + src, ex);
				init_error = ex;
			}

			if(init_error != null) {
				configFileError(src, init_error);
			}
		}

		// Only set when the list was null on entry; a list set by a setter keeps its own order.
		if(a_detectors != null) {
			// The default detectors go last, after the custom ones
			Collections.addAll(a_detectors, getDefaultAssignmentDetectors());
			_assignment_detectors = a_detectors;
		}

		if(c_detectors != null) {
			_configuration_detectors = c_detectors;
		}
	}

	/**
	 * Created once, on the first call, and it registers the assignment detectors loaded at that
	 * time that also act as StringParsers. Detectors set later are not added to the cached
	 * configuration.
	 */
	public ParserRegistryConfiguration getParserConfiguration() {
		if(_parser_config == null) {
			_parser_config = new ParserRegistryConfiguration(_prefs, _graceful_failures);
			for(FieldAssignmentDetector assignment_detector : peekAssignmentDetectorList()) {
				if(assignment_detector instanceof StringParser) {
					_parser_config.addParser((StringParser)assignment_detector);
				}
			}
		}
		return _parser_config;
	}
}
