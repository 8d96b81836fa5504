/*
 * Finds values enclosed by a prefix and suffix produced by formatting two MessageFormat patterns
 * with a name. For each field it picks that name: the pair's name for the value part of a
 * name-value pair, nothing for the pair itself or its other parts, otherwise the field's display
 * name. Optional regexes on name and value filter fields, and a capturing group in the name regex
 * narrows the name. The formatted delimiters go to the base search as bytes, with a factory that
 * either keeps them fixed or ties them to the pair's name field.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects values delimited by a {@link MessageFormat} prefix and suffix, each
 * formatted with the variable name.
 * 
 * <pre>
 * prefix  = messageformat(prefixPattern,varName)
 * suffix = messageformat(suffixPattern,varName)
 * </pre>
 * 
 * The following configuration entries are read here:
 * 
 * <pre>
 * 
 *   string.prefix=
 *   string.suffix=
 *   accept.fieldname=
 *   accept.fieldvalue=
 * 
 * </pre>
 * 
 */

public class VariableDelimitedDetector
        extends DelimitedDetectorBase
{
    static boolean isDetectorType(String type)
    {
        // The full name must match exactly; the short form "vdd" in any case.
        return "VariableDelimitedDetector".equals(type) || "vdd".equalsIgnoreCase(type);
    }

    public VariableDelimitedDetector(Properties config)
    {
        super(config);

        this._prefix = new MessageFormat(config.getProperty("string.prefix"));
        this._suffix = new MessageFormat(config.getProperty("string.suffix"));

        // Either may be null, which findAssignments treats as no filter.
        this._accept_name_pattern = optionalPattern(config, "accept.fieldname");
        this._accept_value_pattern = optionalPattern(config, "accept.fieldvalue");

    }

    @Override
    public void findAssignments(FieldSource owner, final AssignmentSource source, AssignmentCollector collector)
    {
        FieldFacade field = owner.getField();

        {
            String name = field.getDisplayName();
            FieldFacade field_name;
            FieldFacade parent = field.getParent();
            if (parent instanceof NameValueFieldFacade)
            {
                // Only the value part of a pair goes on; the name part and any other child return
                // here.
                if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name))
                {
                    return;
                }
                field_name = ((NameValueFieldFacade) parent).getName();
                name = field_name.getStringValue();
            }
            else if (field instanceof NameValueFieldFacade)
            {
                // NameValueFieldFacades add no value to creating replacement expressions.
                return;
            }
            else
            {
                field_name = null;
            }

            String delimiter_name = name;
            if (_accept_name_pattern != null)
            {
                // matches() needs the whole name to match, e.g. pattern session_(.*) on
                // "session_id" passes and yields "id" as the delimiter name.
                Matcher matcher = _accept_name_pattern.matcher(name);

                if (!matcher.matches())
                {
                    return;
                }
                if (matcher.groupCount() >= 1)
                {
                    delimiter_name = matcher.group(1);
                }
            }

            if (this._accept_value_pattern != null)
            {
                String value = field.getStringValue();
                if (!this._accept_value_pattern.matcher(value).matches())
                {
                    return;
                }
            }

            final String[] parameters = new String[] { delimiter_name };

            byte[] mft_prefix = getDelimiter(_prefix, parameters, source);
            byte[] mft_suffix = getDelimiter(_suffix, parameters, source);

            DelimitedDetectorBase.AssignmentFactory factory;

            // Dynamic only when the name came from a pair and no group narrowed it, since the
            // dynamic assignment reformats with the name field's whole value.
            if ((field_name != null) && delimiter_name.equals(name))
            {
                factory = this.createDynamicAssignmentFactory(field_name);
            }
            else
            {
                factory = new DelimitedDetectorBase.ConstantDelimitedAssignmentFactory(mft_prefix, mft_suffix);
            }
            this.findAssignments(owner, source, collector, mft_prefix, mft_suffix, factory);
        }
    }

    private DelimitedDetectorBase.AssignmentFactory createDynamicAssignmentFactory(final FieldFacade namefield)
    {
        return new DelimitedDetectorBase.AssignmentFactory()
        {

            @Override
            public DelimitedAssignment createAssignment(AssignmentSource source, EncodableDetectorBase.EncodingMatch encmatch, DataSourceValueAdapter adapter, int match_count)
            {
                return new VariableDelimitedAssignment(source, adapter, match_count, encmatch, namefield, _prefix, _suffix);
            }
        };
    }

    private static byte[] getDelimiter(MessageFormat mft, String[] params, AssignmentSource source)
    {
        String mft_output;
        // Locked because the formats are shared with every VariableDelimitedAssignment this
        // detector creates.
        synchronized (mft)
        {
            mft_output = mft.format(params);
        }

        // Encoded with the response's content text charset.
        return mft_output.getBytes(source.getTransaction().getResponse().getContentTextCharset());
    }

    
    @Override
    public Set<String> getFieldEquivalencyFamilies() {
        return Collections.emptySet();
    }

    /**
     * Final and reachable from the anonymous factory, which hands these same instances to each new
     * assignment.
     */
    protected final MessageFormat _prefix, _suffix;
    private final Pattern _accept_name_pattern, _accept_value_pattern;
}
