/*
 * Finds which capture group of a regular expression, run over an HTTP response, holds the value a
 * form field was given, and offers each such group as a sticky regex extraction assignment. The
 * constructor turns properties, or a metapattern expanded through a template file, into a compiled
 * pattern with per-group name and value filters and sticky flags. findAssignments filters the
 * field, runs the pattern once per transaction through a shared cache, binds each match's sticky
 * groups to data sources, then offers the remaining candidate groups. Sticky groups are bound to
 * data sources and are never offered as the captured target.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableText;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StickyRegExAssignmentDetector extends EncodableDetectorBase implements FieldAssignmentDetector {

    /**
     * Accepts the full class name exactly, or the short alias "sread" in any letter case.
     */
    public static boolean isDetectorType(String type) {
        return "StickyRegExAssignmentDetector".equals(type) || "sread".equalsIgnoreCase(type);
    }

    /**
     * Throws IllegalArgumentException when neither a metapattern nor search.pattern yields a
     * regex, and PatternSyntaxException when the regex is invalid. The chosen regex is written
     * back into the caller's properties under search.pattern.test, so the passed object is
     * changed.
     */
    public StickyRegExAssignmentDetector(Properties p, FieldAssignmentDetectorContext context) {
        super(p);

        MetaPattern meta_pattern = assembleMetapattern(p);

        String pattern = null;
        if(meta_pattern != null) pattern = meta_pattern._pattern;

        // A metapattern that builds successfully takes precedence over search.pattern.
        if(pattern == null) pattern = p.getProperty("search.pattern");

        if(pattern == null) {
            throw new IllegalArgumentException("The parameter search.pattern is required");
        }

        _search_pattern = Pattern.compile(pattern);
        p.setProperty("search.pattern.test", pattern);

        if(p.getProperty("custom-name") != null) {
            _custom_name = TranslatableText.parse(p.getProperty("custom-name"));
        } else {
            _custom_name = null;
        }

        // The group count defaults to 1, and an explicit groups.count wins over the metapattern's
        // count. The arrays below get one extra slot because index 0 stands for the whole match.
        int capture_groups = 1;
        {
            String groups_count = p.getProperty("groups.count");
            if(groups_count != null) {
                capture_groups = Integer.parseInt(groups_count);
            } else if(meta_pattern != null) {
                capture_groups = meta_pattern._capture_groups;
            }
        }

        _content_type_must_match = p.getProperty("content_type.pattern");

        _field_must_match = new Pattern[capture_groups+1][2];
        _sticky_capture_groups = new boolean[capture_groups+1];
        for(int i=0; i<=capture_groups; ++i) {
            _field_must_match[i][0] = optionalPattern(p, "group"+i+".name.pattern");
            _field_must_match[i][1] = optionalPattern(p, "group"+i+".value.pattern");

            // A group is sticky when a group<i>.sticky property exists, whatever its value, or
            // when the metapattern marks it sticky.
            _sticky_capture_groups[i] = p.getProperty("group"+i+".sticky") != null;
            _sticky_capture_groups[i] |= meta_pattern != null && meta_pattern._sticky_capture_groups[i];
        }

        // A negative qualifier means none is configured. Otherwise it names the group that must
        // agree with the field's name or value, and it must lie within 0..groups count, or the
        // marking below throws ArrayIndexOutOfBoundsException.
        _name_qualifier = optionalInteger(p, "name-must-match");
        _value_qualifier = optionalInteger(p, "value-must-match");

        // Qualifier groups are forced sticky, so each match binds them to a data source and they
        // are never offered as the target group.
        if(_name_qualifier >= 0) _sticky_capture_groups[_name_qualifier] |= true;
        if(_value_qualifier >= 0) _sticky_capture_groups[_value_qualifier] |= true;

        _equivalency_family_name = p.getProperty("equivalency.name.family");
        _equivalency_family = context.getEquivalencyContext(_equivalency_family_name);

        // Without source-filter, the pattern runs over the response content.
        if(p.getProperty("source-filter") == null) {
            _source_filter = HttpMessageFilters.CONTENT;
        } else {
            _source_filter = HttpMessageFilters.findFilter(p.getProperty("source-filter"));
        }

        this._decodings = new HashSet<IVariableDecoder>(this._decoders);
    }

    /**
     * A search pattern generated by metapattern tools.
     * <p/>
     * <code>sticky[]</code> will align with capture groups; sticky[0] should always be false.
     */
    private static class MetaPattern {
        private String _pattern;
        private int _capture_groups;
        private boolean[] _sticky_capture_groups;

        @Override
        public String toString() {
            String value = _pattern;
            value += " -- "+_capture_groups+" capture groups: ";
            for(int i=0; i<_sticky_capture_groups.length; ++i) {
                value += (_sticky_capture_groups[i] ? "1" : "0");
            }
            return value;
        }
    }

    /**
     * Returns null when either property is missing or the template cannot be read, and the
     * constructor then falls back to search.pattern. The template maps each metapattern character
     * c to a regex fragment (key c), the number of capture groups it adds (capture.c) and an
     * optional sticky marker (sticky.c). Example: metapattern "xy" with capture.x=1, sticky.x set
     * and x=(\d+), and y unset, gives 1 group, sticky[1] true and the pattern "(\d+)y".
     */
    private static MetaPattern assembleMetapattern(Properties properties) {
        String metapattern = properties.getProperty("search.metapattern");
        String metatemplate_name = properties.getProperty("metapattern.template");

        if(metapattern == null || metatemplate_name == null) return null;

        Properties metatemplate = new Properties();
        try {
            metatemplate.load(new PreferenceFolder(TEMPLATES_FOLDER).getPreferenceFile(metatemplate_name).openSource());
        } catch (IOException e) {
            return null;
        }

        MetaPattern result = new MetaPattern();
        result._pattern = "";
        result._capture_groups = 0;
        // The first pass only sums the capture.c counts so the sticky array can be sized.
        // Characters are taken one UTF-16 unit at a time, and a non-numeric capture value throws
        // NumberFormatException.
        for(int i=0; i<metapattern.length(); ++i) {
            String c = metapattern.substring(i,i+1);

            String capture_group_value = metatemplate.getProperty("capture."+c);
            if(capture_group_value != null) {
                result._capture_groups += Integer.parseInt(capture_group_value);
            }
        }

        result._sticky_capture_groups = new boolean[result._capture_groups+1];

        // Groups are numbered from 1 in the order their characters appear; each character
        // advances the index by its capture value.
        int capture_group = 1;
        for(int i=0; i<metapattern.length(); ++i) {
            String c = metapattern.substring(i,i+1);

            if(metatemplate.getProperty("capture."+c) != null) {
                if(metatemplate.getProperty("sticky."+c) != null) {
                    result._sticky_capture_groups[capture_group] = true;
                }
                capture_group += Integer.parseInt(metatemplate.getProperty("capture."+c));
            }
        }

        // A character with no template entry is copied literally into the regex.
        for(int i=0; i<metapattern.length(); ++i) {
            String c = metapattern.substring(i,i+1);

            String value = metatemplate.getProperty(c);
            if(value == null) value = c;

            result._pattern += value;
        }

        Debug.log.out("Metapattern built: "+result.toString());
        return result;
    }

    /**
     * Returns true when a name pattern excludes the field, and a null pattern excludes nothing. In
     * a name/value pair only the value child qualifies, and it is judged by the pair's name text.
     * A pair node itself is excluded, and any other field is judged by its display name.
     */
    private static boolean disqualifyByName(Pattern pattern, FieldFacade field_facade) {
        if(pattern == null) return false;
        String name = field_facade.getDisplayName();

        FieldFacade parent = field_facade.getParent();
        if(parent instanceof NameValueFieldFacade) {
            if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
                return true;
            } else {
                name = ((NameValueFieldFacade)parent).getName().getStringValue();
            }
        } else if(field_facade instanceof NameValueFieldFacade) {
            return true;
        }

        return isDisqualified(pattern, name);
    }

    private static boolean disqualify(Pattern pattern, String suspect) {
        return pattern != null && isDisqualified(pattern, suspect);
    }

    /**
     * Uses matches(), so the pattern must cover the whole string: the pattern "id" disqualifies
     * "user_id".
     */
    private static boolean isDisqualified(Pattern pattern, String suspect) {
        Matcher m = pattern.matcher(suspect);
        return !m.matches();
    }

    /**
     * Holds the name and value fields of the enclosing name/value pair and their string values,
     * for use by the qualifier checks.
     */
    private static class FieldQualifierData {
        FieldFacade _name;
        FieldFacade _value;
        String _name_string;
        String _value_string;
    }

    /**
     * Returns null when a configured qualifier cannot be supplied, which makes findAssignments
     * skip the field. That happens when the field is not inside a name/value pair or when the pair
     * lacks a name or value. Otherwise the facade for an unconfigured qualifier is cleared, while
     * both strings are kept. With no qualifier configured, an empty holder is returned.
     */
    private FieldQualifierData getQualifierData(FieldFacade field) {
        FieldQualifierData data = new FieldQualifierData();
        if(field.getParent() instanceof NameValueFieldFacade) {
            if(_name_qualifier >= 0 || _value_qualifier >= 0) {
                data._name = ((NameValueFieldFacade) (field.getParent())).getName();
                data._value = ((NameValueFieldFacade) (field.getParent())).getValue();
                if(data._name == null || data._value == null) {
                    data._name = null;
                    data._value = null;
                } else {
                    data._name_string = data._name.getStringValue();
                    data._value_string = data._value.getStringValue();
                }

                if(_name_qualifier < 0) data._name = null;
                if(_value_qualifier < 0) data._value = null;
            }
        }

        if(_name_qualifier >= 0 && data._name == null) {
            return null;
        }

        if(_value_qualifier >= 0 && data._value == null) {
            return null;
        }

        return data;
    }

    public void findAssignments(FieldSource field_source, AssignmentSource request_source, AssignmentCollector collector) {
        // When a content-type pattern is configured, a response whose Content-Type header does not
        // fully match it is not searched.
        if(_content_type_must_match != null) {
            if(!TextContentConfigurationUtils.doesContentTypeMatch(_content_type_must_match, request_source)) {
                return;
            }
        }

        FieldFacade field_facade = field_source.getField();
        String field_string = field_facade.getStringValue();
        FieldQualifierData qualifier_data = getQualifierData(field_facade);
        if(qualifier_data == null) return;

        // Bit i marks group i as a candidate for holding the field's value. Group 0, the whole
        // match, is a candidate only when it has a name or value pattern and passes it. Other
        // groups without patterns are candidates by default.
        BitSet matching_fields = new BitSet(_field_must_match.length);
        for(int i=0; i<_field_must_match.length; ++i) {
            Pattern[] root_patterns = _field_must_match[i];

            boolean disqualifier = disqualifyByName(root_patterns[0], field_facade) || disqualify(root_patterns[1], field_string);
            if(i == 0) disqualifier |= (root_patterns[0] == null && root_patterns[1] == null);
            matching_fields.set(i, !disqualifier);
        }
        if(matching_fields.isEmpty()) return;

        HttpTransaction transaction = request_source.getTransaction();
        
        // A response with no text under the source filter is skipped before anything is cached.
        if(_source_filter.captureText(transaction.getResponse()) == null) return;

        StickyCachedMatchResult results;
        // The cache map is shared across calls, so lookup and insertion happen under its lock.
        // Each transaction's match results are computed once and reused for later fields searched
        // against it.
        synchronized(_cached_matches) {
            results = _cached_matches.get(transaction);
            if(results == null) {
                results = new StickyCachedMatchResult(_search_pattern, _sticky_capture_groups, _source_filter.captureText(transaction.getResponse()), null);
                _cached_matches.put(transaction, results);
            }
        }

        StickyCachedMatchResult.CachedMatcher cached_matcher = results.new CachedMatcher();
        MATCH_ITERATION: while(cached_matcher.find()) {
            // Both arrays are indexed by group number. Slot i of the data array holds the source
            // that sticky group i is bound to for this match, and a slot left null adds no
            // binding.
            DataSource[] sticky_data_requirements = new DataSource[_sticky_capture_groups.length];
            FieldFacade[] sticky_field_requirements = new FieldFacade[_sticky_capture_groups.length];
            for(int i=0; i<_sticky_capture_groups.length; ++i) {
                if(_sticky_capture_groups[i]) {
                    String match = cached_matcher.group(i);
                    // A sticky group that took no part in this match drops the whole match,
                    // because its binding cannot be formed.
                    if(match == null) {
                        continue MATCH_ITERATION;
                    }
                    // The name qualifier compares the captured text with the pair's name under the
                    // equivalency family. DIFFERENT drops the match, EQUIVALENT binds a fixed
                    // value of the captured text in the response charset, and EQUAL binds the name
                    // field's current data source.
                    if(i == _name_qualifier && field_facade.getParent() instanceof NameValueFieldFacade) {
                        RegExExtractor.EquivalencyResult name_equivalency = RegExExtractor.equivalentIgnoreEncoding(_equivalency_family, cached_matcher.group(_name_qualifier), qualifier_data._name_string);
                        if(name_equivalency == RegExExtractor.EquivalencyResult.DIFFERENT) {
                            continue MATCH_ITERATION;
                        } else if(name_equivalency == RegExExtractor.EquivalencyResult.EQUIVALENT) {
                            sticky_data_requirements[_name_qualifier] = new FixedValueSource(DataSourceInitializer.createAutomaticContext(), cached_matcher.group(_name_qualifier), request_source.getResponse().getSpecifiedTextCharsetName());
                        }
                        if(name_equivalency == RegExExtractor.EquivalencyResult.EQUAL) {
                            sticky_data_requirements[_name_qualifier] = qualifier_data._name.getCurrentSource(false);
                        }
                    } else if(i == _value_qualifier && field_facade.getParent() instanceof NameValueFieldFacade) {
                        // The value qualifier needs the captured text to equal the pair's value,
                        // ignoring encoding, and a mismatch drops the match. A qualifier on group
                        // 0 makes the check but binds no source.
                        boolean value_equivalency = RegExExtractor.equalsIgnoreEncoding(cached_matcher.group(_value_qualifier), qualifier_data._value_string);
                        if(!value_equivalency) {
                            continue MATCH_ITERATION;
                        } else if(_value_qualifier > 0 && value_equivalency) {
                            sticky_data_requirements[_value_qualifier] = qualifier_data._value.getCurrentSource(false);
                        }
                    } else {
                        // Every other sticky group binds to a fixed value of the text it captured
                        // in this match.
                        sticky_data_requirements[i] = new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM), cached_matcher.group(i), request_source.getResponse().getSpecifiedTextCharsetName());
                    }
                }
            }

            int i = -1;
            // Walks the candidate groups in ascending order. Sticky groups are skipped because
            // they are bound rather than captured, and groups absent from this match are skipped
            // too.
            while((i = matching_fields.nextSetBit(i+1)) >= 0) {
                if(_sticky_capture_groups.length >= i && _sticky_capture_groups[i]) continue;

                String match = cached_matcher.group(i);
                if(match == null) continue;

                // A group whose captured text yields no encoding options is not offered; otherwise
                // only the first option is used.
                Collection<EncodingMatch> decoders = getMatchOptions(match, field_facade, request_source);
                if(decoders.isEmpty()) continue;
                AssignmentConfidence confidence = getMaximumConfidence();
                // The cached matcher's match position becomes the assignment's match index, which
                // is read as 1-based when the extractor is built.
                collector.addAssignment(new StickyRegExExtractionAssignment(request_source, _search_pattern, cached_matcher.getIndex(), i, CollectionUtils.first(decoders), sticky_data_requirements, sticky_field_requirements, _source_filter, _custom_name), confidence);
                // Once the collector refuses further assignments at this confidence, the whole
                // search stops, not just this match.
                if(!collector.willAcceptAssignments(confidence)) return;
            }
        }
    }

    /**
     * Reports the configured equivalency family, or none when equivalency.name.family was not set.
     */
    public Set<String> getFieldEquivalencyFamilies() {
        if(_equivalency_family_name == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(_equivalency_family_name);
    }

    private final Pattern _search_pattern;
    private final String _content_type_must_match;
    private final String _equivalency_family_name;
    private final FieldNameEquivalencyContext.Equivalency _equivalency_family;
    private final int _name_qualifier;
    private final int _value_qualifier;
    /**
     * [group][0] is the name pattern and [group][1] the value pattern for that group; a null entry
     * imposes no constraint.
     */
    private final Pattern[][] _field_must_match;
    /**
     * Index 0 is the whole match, and index i is capture group i.
     */
    private final boolean[] _sticky_capture_groups;
    private final HttpMessageFilter _source_filter;
    private final TranslatableText _custom_name;

    /**
     * Holds one cached match result per transaction, guarded by synchronizing on the map itself.
     */
    private final Map<HttpTransaction, StickyCachedMatchResult> _cached_matches = new HashMap<HttpTransaction, StickyCachedMatchResult>();
    private final Set<IVariableDecoder> _decodings;

    private static final String TEMPLATES_FOLDER = "dfc_templates";
}
