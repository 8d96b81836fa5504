/*
 * Decides whether an HTML element passes based on whether a named boolean attribute is set. The
 * attribute name comes from a DataSource, and each createFilter call turns it into bytes once,
 * then returns a filter that compares the element's answer with _accept_when_set.
 * gatherDependencies reports that single name source. replaceReferences rebuilds the factory
 * around a substituted source.
 */
package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

public class HasBooleanAttributeSetFilter
    extends AbstractHtmlElementFilterFactory
{
    private final DataSource<Http>_attribute_name;
    /**
     * Package-private so the anonymous filter built in createFilter can read it; true keeps
     * elements whose attribute is set, false keeps elements whose attribute is not set.
     */
    final boolean _accept_when_set;
    private static final long serialVersionUID = 1L;
    
    public HasBooleanAttributeSetFilter(DataSourceInitializer context, String attribute_name, boolean accept_when_set) {
        this(new FixedValueSource(context, attribute_name, "UTF-8"), accept_when_set);
    }
    
    public HasBooleanAttributeSetFilter(DataSource<Http>attribute_name, boolean accept_when_set) {
        super();
        _attribute_name = attribute_name;
        _accept_when_set = accept_when_set;
    }

    public void gatherDependencies(Set<? super DataSource<Http>> datasources) {
        datasources.add(_attribute_name);
    }

    public AbstractHtmlElementFilter createFilter(final DataSourceAssembler context) 
        throws OutOfDataError 
    {
        // The name is resolved once per filter, not per element; this throws OutOfDataError if the
        // source has no value.
        final byte [] attribute_name_bytes = DataSourceAssembler.getValueAsByteArray(context, _attribute_name);
        return new AbstractHtmlElementFilter() {
            public boolean accept(Element element) {
                Boolean has_attribute = element.hasAttributeSet(attribute_name_bytes);
                // A null answer counts as "not set": with _accept_when_set true the element is
                // rejected, with false it is accepted.
                if (has_attribute == null) {
                    return !_accept_when_set;
                } else {
                    // Example: attribute set (true) and _accept_when_set false gives true ==
                    // false, so the element is rejected.
                    return (has_attribute.booleanValue() == _accept_when_set);
                }
            }
        };
    }

    @Override
    public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> replacementContext) {
        DataSource<Http> replacement = _attribute_name.replaceReferences(replacementContext);
        // The same instance comes back when the source is unchanged, and null is passed up when
        // the source could not be replaced.
        if (replacement == _attribute_name) {
            return this;
        } else if (replacement == null) {
            return null;
        }
        return new HasBooleanAttributeSetFilter(replacement, _accept_when_set );
    }

}
