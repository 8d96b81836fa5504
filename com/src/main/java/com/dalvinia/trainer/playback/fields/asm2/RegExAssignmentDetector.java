/*
 * Finds where a field's recorded value could have come from a regular expression match in an
 * earlier HTTP response, and proposes extraction assignments for it. The constructor reads the
 * configuration: the search pattern, per-group name and value filters, optional qualifier groups
 * tied to a name/value pair, and an equivalency family. findAssignments then checks the content
 * type and picks the capture groups the field may come from. It runs the search pattern over the
 * response text once per transaction, drops matches whose qualifier groups disagree with the
 * field's pair, and offers one assignment per surviving match and group until the collector stops
 * accepting. Two maps keyed by transaction persist across calls: cached matches and the decoders
 * still usable for that transaction.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class RegExAssignmentDetector
    extends EncodableDetectorBase
    implements FieldAssignmentDetector
{
    /**
     * Accepts the exact class name or "read" in any letter case.
     */
    public static boolean isDetectorType(String detector_type)
    {
        return "RegExAssignmentDetector".equals(detector_type) ||
               "read".equalsIgnoreCase(detector_type);
    }
    
    public RegExAssignmentDetector(final Properties configuration, final FieldAssignmentDetectorContext context)
    {
        super(configuration);
        // The search pattern is the only required key; an invalid expression fails here through
        // Pattern.compile.
        final String search_pattern = configuration.getProperty("search.pattern");
        if (search_pattern == null) {
            throw new IllegalArgumentException("The parameter search.pattern is required");
        }
        _search_pattern = Pattern.compile(search_pattern);
        final String groups_count_attribute = configuration.getProperty("groups.count");
        // Without groups.count only group 1 gets filters; a non-numeric value throws
        // NumberFormatException.
        int groups_count = 1; // default to 1 group
        if (groups_count_attribute != null) {
            groups_count = Integer.parseInt(groups_count_attribute);            
        }
        _content_type_must_match = configuration.getProperty("content_type.pattern");
        // There is one row per capture group from 0 to groups_count, so the default count of 1
        // gives rows for groups 0 and 1. Column 0 holds the optional filter on the field name and
        // column 1 the filter on the field value, read from keys such as "group1.value.pattern".
        _must_match_patterns = new Pattern[groups_count + 1][/*name, value*/ 2];
        for (int i = 0; i <= groups_count; ++i)
        {
            _must_match_patterns[i][0] = optionalPattern(configuration, "group" + i + ".name.pattern");
            _must_match_patterns[i][1] = optionalPattern(configuration, "group" + i + ".value.pattern");
        }
        // Both qualifiers are capture group numbers, and the rest of the class treats a negative
        // value as unset.
        _name_qualifier = optionalInteger(configuration,"name-must-match");
        _value_qualifier = optionalInteger(configuration,"value-must-match");
        _equivalency_family_name = configuration.getProperty("equivalency.name.family"); 
        _equivalency_family = context.getEquivalencyContext(_equivalency_family_name);
    }
    
    /**
     * @param pattern may be null in which case the test is not carried out
     * @param field the field to test
     * @return true when the pattern is non-null and either the field is not testable by name
     *         or the name of the field doesn't match the pattern
     */
    private static boolean disqualifyByName(Pattern pattern, FieldFacade field)
    {
        // Only the value half of a name/value pair can be tested by name, and it takes its name
        // from the pair's name component. Any other child of a pair, or a pair itself, fails the
        // test whenever a pattern is given.
        if (pattern == null) { return false; }
        String name = field.getDisplayName();
        final FieldFacade parent = field.getParent();
        if (parent instanceof NameValueFieldFacade) {
            if (NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
                name = ((NameValueFieldFacade) parent).getName().getStringValue();
            } else {
            	return true;
            }
        } else if ( field instanceof NameValueFieldFacade ) {
        	return true;
        }
        return isDisqualified(pattern, name);
    }
    
    /**
     * @param pattern may be null in which case the test is not carried out
     * @param value the value to test
     * @return true when the pattern is non-null and doesn't match the value
     */
    private static boolean disqualify(final Pattern pattern, final String value)
    {
        return pattern != null && isDisqualified(pattern, value);
    }
    
    /**
     * @return true when the pattern doesn't match the value
     */
    private static boolean isDisqualified(final Pattern pattern, final String value)
    {
        return !pattern.matcher(value).matches();
    }
    
    @Override
    public void findAssignments(final FieldSource fs, final AssignmentSource source, final AssignmentCollector collector)
    {
        // only match content types given in the configuration
        if (_content_type_must_match != null) {
        	// A detector with a content type filter proposes nothing for responses of other types.
        	if (!TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, source)) {
        		return;
        	}
        }
    	final FieldFacade field = fs.getField();
        final String field_value = field.getStringValue();
        FieldFacade name = null;
        FieldFacade value = null;
        String name_value = null, value_value = null;
        // The pair's name and value are only gathered when the field sits inside a pair and at
        // least one qualifier is configured.
        if (field.getParent() instanceof NameValueFieldFacade && 
                (_name_qualifier >= 0 || _value_qualifier >= 0))
        {
            name = ((NameValueFieldFacade) field.getParent()).getName();
            value = ((NameValueFieldFacade) field.getParent()).getValue();
            if (name != null && value != null)
            {
                name_value = name.getStringValue();
                value_value = value.getStringValue();
            } else {
                // In case one goes null, discard the other so we don't get confused.
                name = value = null;
            }
            // A field that is itself the qualifying value or name is skipped, since the qualifier
            // check would then compare a match against the very value being predicted.
            if (_value_qualifier >= 0 && field.equals(value)) { return; }
            if (_name_qualifier >= 0 && field.equals(name)) { return; }
            // A component whose qualifier is unset is dropped, so the assignment neither depends
            // on it nor binds a group for it.
            if (_name_qualifier < 0) { name = null; }
            if (_value_qualifier < 0) { value = null; }
        }
        // Bit i marks capture group i as a place the value may be extracted from.
        final BitSet candidate_groups = new BitSet(_must_match_patterns.length);
        for (int i = 0; i < _must_match_patterns.length; ++i)
        {
            final Pattern[] must_match_pattern = _must_match_patterns[i];
            boolean disqualified = disqualifyByName(must_match_pattern[0], field)
                || disqualify(must_match_pattern[1], field_value);
            // Group 0, the whole match, is a candidate only when it has a filter of its own, while
            // groups 1 and up without filters pass. For example, with groups.count 1 and no
            // filters only group 1 is tried.
            if (i == 0) {
                disqualified |= must_match_pattern[0] == null && must_match_pattern[1] == null;
            }
             candidate_groups.set(i, !disqualified);
        }
        if (candidate_groups.isEmpty()) { return; }
        final HttpTransaction txn = source.getTransaction();
        // A response without content has nothing to search.
        if (txn.getResponse().getContent() == null) { return; }
        CachedMatchResult cmr;
        // The map is locked so that the match list for a transaction is built once and reused by
        // every field this detector examines.
        synchronized (_cached_matches) 
		{
        	cmr = _cached_matches.get(txn);
        	if (cmr == null)
        	{
        		cmr = new CachedMatchResult(_search_pattern, txn.getResponse().getTextContent());
        		_cached_matches.put(txn, cmr);
        	}
		}
        // Each call walks the shared cached matches with its own cursor.
        CachedMatchResult.CachedMatcher matcher = cmr.new CachedMatcher();
        FixedValueSource predicted_name_source = null;
        // The matches counter only advances for matches that pass the qualifier checks, so it is
        // the 1-based ordinal of the qualified match that the assignment will extract from.
        MatchLoop: for (int matches = 0; matcher.find(); ) // note, matches count from 1
        {
        	if (_name_qualifier > 0 || _value_qualifier > 0)
        	{
        	    if (!(field.getParent() instanceof NameValueFieldFacade)) { continue; }
        	    // The matched name is compared with the pair's name through the equivalency
        	    // family, ignoring encoding. When they are equivalent, the matched text is kept as
        	    // a fixed source for the predicted name.
        	    final RegExExtractor.EquivalencyResult equivalent = _name_qualifier < 0 ? null : RegExExtractor.equivalentIgnoreEncoding(_equivalency_family,
        		    matcher.group(_name_qualifier), name_value);
        		if (_name_qualifier > 0 && equivalent == RegExExtractor.EquivalencyResult.EQUIVALENT) {
        			predicted_name_source = new FixedValueSource(DataSourceInitializer.createAutomaticContext(),
        				matcher.group(_name_qualifier));
        		}
        		// The match is dropped when the name group differs or the value group does not
        		// equal the pair's value, ignoring encoding.
        		if ((_name_qualifier > 0 && equivalent == RegExExtractor.EquivalencyResult.DIFFERENT) ||
        			(_value_qualifier > 0 && !RegExExtractor.equalsIgnoreEncoding(matcher.group(_value_qualifier), value_value)))
        		{
        		    continue;
        		}
        	}
            ++matches;
        	int group = -1;
        	while ((group = candidate_groups.nextSetBit(group + 1)) >= 0) {
        	    // Qualifier groups carry the pair's name and value, not the value being extracted,
        	    // so they are never offered.
        	    if (group == _name_qualifier || group == _value_qualifier) { continue; }
                final String match_value = matcher.group(group);
                // A group that took no part in this match has no value to offer.
                if (match_value == null) { continue; }
                // An empty result means none of the known decodings can turn this matched text
                // into the field's value.
                final Collection<EncodingMatch> possible_decodings = getMatchOptions(
                    match_value, field, source);
                if (possible_decodings.isEmpty()) { continue; }
                final Set<IVariableDecoder> default_available_decodings = new HashSet<IVariableDecoder>();
                for (final EncodingMatch em: possible_decodings) {
                    default_available_decodings.add(em._decoder);
                }
                // The transaction's decoder set is narrowed by intersection. For example, {A,B}
                // from one candidate and then {B,C} from the next leaves {B}. The same Set object
                // is handed to every assignment for this transaction, so earlier assignments see
                // the narrowing too.
                Set<IVariableDecoder> available_decodings = _txn_decodings.get(txn);
                if (available_decodings != null) {
                    available_decodings.retainAll(default_available_decodings);
                } else { 
                    available_decodings = new HashSet<IVariableDecoder>(default_available_decodings);
                    _txn_decodings.put(txn, available_decodings);
                }
                final AssignmentConfidence maximum_confidence = getMaximumConfidence();
                final Assignment assignment = new RegExExtractionAssignment(
                    source, _search_pattern, matches, group, possible_decodings, 
                    available_decodings,
                    predicted_name_source, name, _name_qualifier,
                    value, _value_qualifier);
                collector.addAssignment(assignment, maximum_confidence);
                // Once the collector would refuse this confidence, no later match or group can be
                // accepted, so the whole search stops.
                if (!collector.willAcceptAssignments(maximum_confidence)) { break MatchLoop; }
            }
        }
    }

	@Override
	public Set<String> getFieldEquivalencyFamilies() 
	{
		// Reports the configured family, or none when equivalency.name.family is absent.
		return (_equivalency_family_name == null ? Collections.<String>emptySet() : 
			Collections.singleton(_equivalency_family_name));
	}
    	
    private final Pattern _search_pattern;
    private final String _content_type_must_match;
    private final String _equivalency_family_name;
    private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
    private final int _name_qualifier;
    private final int _value_qualifier;
    /**
     * Indexed by capture group, then 0 for the name filter and 1 for the value filter; a null
     * entry means no filter.
     */
    private final Pattern[][] _must_match_patterns;
    /*
     * Map of transactions and the decodings which have
     * been found to work; so that decoding attempts can be optimized
     */
    private final Map<HttpTransaction,Set<IVariableDecoder>> _txn_decodings = 
        new HashMap<HttpTransaction, Set<IVariableDecoder>>();
    /**
     * Match lists cached per transaction, only read or written while holding this map's lock.
     */
    private final Map<HttpTransaction,CachedMatchResult> _cached_matches = 
		new HashMap<HttpTransaction, CachedMatchResult>();
}
