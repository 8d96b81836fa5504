/*
 * Pulls the value region of a named attribute out of an HTML element. The name is held as a
 * DataSource, and createExtractor resolves it to bytes once for each extractor it builds. The
 * returned visitor then looks up that attribute on every element it visits. gatherDependencies
 * exposes the name source, and replaceReferences swaps it out. HtmlElementMatchFilter uses this
 * extractor to compare attribute values.
 */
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
 * Extracts a named attribute from an {@link Element}, using the value of the specified
 * {@link DataSource} as the attribute's name.
 */
public final class HtmlAttributeExtractor 
    implements HtmlElementExtractorFactory
{
    private final DataSource<Http>_attribute_name;
    private static final long serialVersionUID = 2L;
        
    public HtmlAttributeExtractor(DataSourceInitializer context, String attribute_name) {
        // Wraps the literal name as a fixed UTF-8 source so both constructors store a DataSource.
        this(new FixedValueSource<Http>(context, attribute_name, "UTF-8"));
    }
    
    /**
     * @param attribute_name a String or String-based {@link DataSource}.
     */
    public HtmlAttributeExtractor(DataSource<Http>attribute_name) {
        super();
        // Rejecting null here lets createExtractor, gatherDependencies and replaceReferences
        // dereference _attribute_name without checks.
        if (attribute_name == null) {
            throw new NullPointerException("datasource");
        }
        _attribute_name = attribute_name;
    }

    public HtmlElementExtractor createExtractor(DataSourceAssembler context) 
        throws OutOfDataError 
    {
        // Resolved once per extractor; OutOfDataError propagates if the source has no value.
        final byte [] attribute_name_bytes = DataSourceAssembler.getValueAsByteArray(context, _attribute_name);
        return new HtmlElementExtractor() {
            public Region visit(Element element) {
                // May return null; HtmlElementMatchFilter treats null as a non-match, and
                // validators are only called on non-null results.
                return element.getAttributeValue(attribute_name_bytes);
            }
        };
    }

    @Override
    public HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> replacementContext) {
        DataSource<Http> replacement = _attribute_name.replaceReferences(replacementContext);
        // Keeps the same instance when nothing changed; a null replacement means the name could
        // not be substituted, so null is returned.
        if (replacement == _attribute_name) {
            return this;
        } else if (replacement == null) {
            return null;
        }
        return new HtmlAttributeExtractor(replacement);
    }

    public void gatherDependencies(Set<? super DataSource<Http>> datasources) {
        datasources.add(_attribute_name);
    }

}
