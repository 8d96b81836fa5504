package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

/**
 * Casts to a {@link ContentElement} in order to extract its inner content; elements
 * that are not content elements yield null.
 */
public final class HtmlElementInnerContentExtractor 
    implements HtmlElementExtractorFactory, HtmlElementExtractor
{
    /**
     * The class holds no state, so one instance can act as both factory and extractor.
     */
    private static final long serialVersionUID = 1L;

    public void gatherDependencies(Set<? super DataSource<Http>> datasources) {
        // no external dependencies
    }

    public Region visit(Element element) {
        // Elements that carry no inner content, such as bare tags, yield null; match filters treat
        // that as "no match".
        if (!(element instanceof ContentElement)) {
            return null;
        }
        return ((ContentElement) element).getContent();
    }

    public HtmlElementExtractor createExtractor(DataSourceAssembler context) throws OutOfDataError {
        // The extractor has no per-assembly data, so the factory itself is returned instead of a
        // new object.
        return this;
    }

    public HtmlElementExtractorFactory replaceReferences(
        DataSourceReplacementContext<Http> replacementContext)
    {
        // no external dependencies, so nothing to replace
        return this;
    }
}
