/*
 * Recognizes request fields whose name embeds the value of a sibling field, following a template
 * in which each & marks a value slot. Each instance holds the template split on & and the
 * dependent field's name. findAssignments checks the name half of a pair against the template,
 * filling each slot with the value of a sibling carrying the dependent name, and reports a
 * derived-name assignment when the whole name fits. Static helpers read and write a properties
 * file that maps each dependent field name to templates separated by spaces or semicolons, and
 * build instances from it.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class DynamicallyNamedField
	implements FieldConfigurationDetector
	{
	/**
	 * Parse a dynamic name.
	 * Ex: {@code elementName.&.subSection.&.[1].&.parentFieldName&}
	 * Each & marks a position where the value of the dependent field appears.
	 */
	public DynamicallyNamedField(final String dynamic_name, final String dependent)
		{
		// The -1 limit keeps trailing empty parts, so a.&.b& splits into a., .b and an empty last
		// part.
		_name_parts = _name_splitter.split(dynamic_name, -1);
		// At least one & is required, because each part after the first follows a value slot.
		if(_name_parts.length <= 1)
			throw new IllegalArgumentException("No dependancy specified in: " + dynamic_name);

		if(dependent == null)
			throw new NullPointerException("dependent");
		_dependant_field_name = dependent;
		}
	// FieldConfigurationDetector
	public void findAssignments(final FieldAssignmentHarness harness, final FieldSource location, final AssignmentCollector collector)
		{
		final FieldFacade name_facade = location.getField();
		if(!NameValueFieldFacade.NAME_OF_NAME.equals(name_facade.getDisplayName()))
			return;

		final FieldFacade nvf = name_facade.getParent();
		if(!(nvf instanceof NameValueFieldFacade))
			return;
		final NameValueFieldFacade nvf_field = (NameValueFieldFacade) nvf;

		final String name = name_facade.getStringValue();

		// Rejects early on the fixed prefix before any siblings are scanned.
		if(!name.startsWith(_name_parts[0]))
			return;

		final CompositeFieldFacade container = nvf_field.getContainer();
		if(container == null)
			return;

		candidates:
		for(final FieldFacade field: container.getChildren())
			{
			// Skips the pair being examined and any child that is not a name/value pair.
			if(!(field instanceof NameValueFieldFacade) || nvf_field.equals(field))
				continue;

			final NameValueFieldFacade dependant = (NameValueFieldFacade) field;
			// Only siblings named exactly after the dependent field are tried, and each one is
			// tested on its own.
			if(!_dependant_field_name.equals(dependant.getName().getStringValue()))
				continue;

			final FieldFacade value_facade = dependant.getValue();
			final String value = value_facade.getStringValue();

			// Walks past the prefix, expecting the value and then the next fixed part in turn.
			// Example: parts a., .b and an empty part, value 7, name a.7.b7: position goes 2, 3,
			// 5, 6, 6 and ends at the length 6.
			int position = _name_parts[0].length();

			for(int nindex = 1;nindex < _name_parts.length;++nindex)
				{
				if(!name.startsWith(value, position))
					continue candidates;
				position += value.length();

				final String next_part = _name_parts[nindex];
				if(!name.startsWith(next_part, position))
					continue candidates;
				position += next_part.length();
				}

			// Trailing text after the last part means the name does not fit the template.
			if(position != name.length())
				{
				continue;
				}

			// Each fitting sibling adds its own assignment.
			collector.addAssignment(new DerivedNameAssignment(value_facade, _name_parts), CONFIDENCE);
			}
		}
	public AssignmentConfidence getMaximumConfidence()
		{
		return CONFIDENCE;
		}

	private static Properties loadProps(final URL url) throws IOException
		{
		final InputStream fstream = new BufferedInputStream(url.openStream());
		try	{ final Properties props = new Properties(); props.load(fstream); return props; }
		finally { fstream.close(); }
		}

	public static Map<String, Set<String>> createIdentityToDependantView(final PreferenceFile source)
		{
		final Map<String, Set<String>> view = new TreeMap<String, Set<String>>();
		try
			{
			final URL url = source.getSource();
			if(url == null)
				return view;
			for(final Map.Entry<Object, Object> entry: loadProps(url).entrySet())
				{
				final String id = (String) entry.getKey();
				final Set<String> value_set = new TreeSet<String>();
				// Values split on spaces and semicolons, and duplicates collapse in the sorted
				// set.
				final StringTokenizer parser = new StringTokenizer((String) entry.getValue(), " ;");
				while(parser.hasMoreTokens())
					value_set.add(parser.nextToken());
				view.put(id, value_set);
				}
			}
		catch(final IOException e)
			{
			// The read happens before the loop, so a failure is logged and leaves the view empty.
			Debug.log.out(DynamicallyNamedField.class.getSimpleName() + ".createIdentityToDependantView - unable to load configuration file", e);
			}
		return view;
		}

	public static void saveIdentityDependantView(final Map<String, Set<String>> input, final PreferenceFile destination)
		throws IOException
		{
		// An empty map deletes the file, and an empty file is written only when the deletion
		// reports failure.
		if(input.isEmpty())
			if(destination.deleteDestination())
				return;
		final Properties props = new Properties();
		for(final Map.Entry<String, Set<String>> entry: input.entrySet())
			{
			final Set<String> dependants = entry.getValue();
			final Iterator<String> iter = dependants.iterator();
			// Entries with no dependants are left out of the file.
			if(!iter.hasNext())
				continue;

			final StringBuilder concatenator = new StringBuilder();
			do
				{
				// Joined with semicolons, which both readers also split on.
				concatenator.append(iter.next());
				if(iter.hasNext())
					concatenator.append(';');
				}
			while(iter.hasNext());

			props.setProperty(entry.getKey(), concatenator.toString());
			}

		final OutputStream dstream = destination.openDestination();
		try	{ props.store(dstream, null); }
		finally { dstream.close(); }
		}

	public static Collection<DynamicallyNamedField> parseConfiguration(final PreferenceFile source, final boolean ignore_invalid) throws IOException
		{
		final URL url = source.getSource();
		// A missing source URL yields an empty collection rather than an error.
		if(url == null)
			return Collections.emptyList();
		final Properties props = loadProps(url);
		final List<DynamicallyNamedField> dynamic_fields = new LinkedList<DynamicallyNamedField>();
		for(final Map.Entry<Object, Object> entry: props.entrySet())
			{
			final String identity = (String) entry.getKey();
			final StringTokenizer parser = new StringTokenizer((String) entry.getValue(), " ;");
			while(parser.hasMoreTokens())
				{
				// Each token becomes a separate instance, with the key as the dependent field
				// name.
				try	{ dynamic_fields.add(new DynamicallyNamedField(parser.nextToken(), identity)); }
				catch(final IllegalArgumentException ex)
					{
					// With ignore_invalid, a template lacking & is logged and skipped; otherwise
					// the exception ends parsing.
					if(ignore_invalid)
						Debug.log.out(DynamicallyNamedField.class.getSimpleName() + ".parseConfiguration - invalid configuration for field " + identity, ex);
					else
						throw ex;
					}
				}
			}
		return dynamic_fields;
		}
	// Fields
	final String[] _name_parts;
	private final String _dependant_field_name;

	private static final Pattern _name_splitter = Pattern.compile("\\&");
	/**
	 * This one fixed confidence is used for every assignment and is also reported as the maximum.
	 */
	private static final AssignmentConfidence CONFIDENCE = AssignmentConfidence.DEFINITE;
	}
