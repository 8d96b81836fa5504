package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

/**
 * Filters elements by comparing a value extracted from each element against a match value.
 */
public final class HtmlElementMatchFilter 
    extends AbstractHtmlElementFilterFactory
{
    private final HtmlElementExtractorFactory _extractor;
    private final DataSource<Http>_match_value;
    private static final long serialVersionUID = 2L;
    
    /**
     * Neither argument is null-checked here; gatherDependencies and createFilter dereference both.
     */
    public HtmlElementMatchFilter(HtmlElementExtractorFactory extractor, DataSource<Http>match_value) { 
        super();
        _extractor = extractor;
        _match_value = match_value;
    }
    
    /**
     * Creates a filter that compares the content of a named attribute
     * against a statically specified value.
     * <p/>
     * Equivalent to <code>new HtmlElementMatchFilter(new HtmlAttributeExtractor(is, attr_name), new FixedValueSource(is, match_value, "UTF-8"))</code>
     * 
     * @param is describes the current assembly routine.
     * @param attr_name the name of the attribute to compare.
     * @param match_value the static value to match; this value is presumed to validly be encoded in UTF-8.
     * 
     * @return a fully constructed HtmlElementMatchFilter instance.
     */
    static public HtmlElementMatchFilter createAttributeMatcher(DataSourceInitializer is, String attr_name, String match_value) {
        return new HtmlElementMatchFilter(
            new HtmlAttributeExtractor(is, attr_name),
            new FixedValueSource<Http>(is, match_value, "UTF-8"));
    }
    
    /**
     * Creates a filter that compares the content of a named attribute against a
     * value derived from a {@link DataSource}
     * <p> 
     * Equivalent to <code>new HtmlElementMatchFilter(new HtmlAttributeExtractor(is, attr_name), datasource)</code>

     * @param is describes the current assembly routine.
     * @param attr_name the name of the attribute to compare.
     * @param datasource the data source to match; this value will be converted to a byte array for comparison.
     * 
     * @return a fully constructed HtmlElementMatchFilter instance.
     */
    static public HtmlElementMatchFilter createAttributeMatcher(DataSourceInitializer is, String attr_name, DataSource<Http>datasource) {
        return new HtmlElementMatchFilter(
            new HtmlAttributeExtractor(is, attr_name),
            datasource);
    }
    
    /**
     * Creates a filter that compares the content of an element with a static
     * value. 
     * <p/>
     * Equivalent to <code>new HtmlElementMatchFilter(new HtmlElementInnerContentExtractor(), new FixedValueSource(...))</code>
     * 
     * @param is describes the current assembly routine.
     * @param contents the static value to match; this value is presumed to 
     *    validly be encoded in UTF-8, 
     * 
     * @return a fully constructed HtmlElementMatchFilter instance.
     */
    static public HtmlElementMatchFilter createInnerContentMatcher(DataSourceInitializer is, String contents) {
        return new HtmlElementMatchFilter(
            new HtmlElementInnerContentExtractor(),
            new FixedValueSource<Http>(is, contents, "UTF-8"));
    }
    
    @Override
    public void gatherDependencies(Set<? super DataSource<Http>> datasources) {
        // Dependencies of the extractor are gathered first, then the match value, so the set
        // covers both halves of the comparison.
        _extractor.gatherDependencies(datasources);
        datasources.add(_match_value);
    }
    
    public AbstractHtmlElementFilter createFilter(final DataSourceAssembler context) 
        throws OutOfDataError 
    {
        // The extractor and the match bytes are resolved once, at filter creation, and then reused
        // for every element.
        final HtmlElementExtractor extractor = _extractor.createExtractor(context);
        final byte [] match_bytes = DataSourceAssembler.getValueAsByteArray(context, _match_value);
        return new AbstractHtmlElementFilter() {
            public boolean accept(Element element) {
                Region region = extractor.visit(element);
                // An element the extractor cannot read from, such as one missing the attribute,
                // never matches, even when the match value is empty.
                if (region == null) {
                    return false;
                }
                // Comparison is byte-for-byte on the raw content, so entity-encoded text only
                // matches an equally encoded match value.
                return region.contentEquals(match_bytes);
            }
        };
    }

    @Override
    public HtmlElementFilterFactory replaceReferences(
        DataSourceReplacementContext<Http> replacementContext)
    {
        HtmlElementExtractorFactory replace_attr_name = _extractor.replaceReferences(replacementContext);
        DataSource<Http> replace_attr_value = _match_value.replaceReferences(replacementContext);
        // The original is returned only when both parts are unchanged by identity; a change in
        // either part builds a new filter.
        if (_extractor == replace_attr_name && _match_value == replace_attr_value) {
            return this;
        } else if (replace_attr_name == null || replace_attr_value == null) {
            return null;
        }
        return new HtmlElementMatchFilter(
            replace_attr_name,
            replace_attr_value);
    }

}
