package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * A factory for {@link HtmlElementFilter} instances.
 */
public interface HtmlElementFilterFactory
    extends HtmlExtractorConfigurationElement, HtmlElementExtractionValidatorFactory
{
    /**
     * Creates an {@link HtmlElementFilter}.
     * 
     * @param context the {@link DataSourceAssembler} to pass to {@link DataSource} instances.
     * @return the newly created filter.
     */
    public HtmlElementFilter createFilter(DataSourceAssembler context)
        throws OutOfDataError;
    
    /**
     * Narrows the return type for filter factories, following the same this/null/new-instance
     * convention as the other factories.
     */
    public HtmlElementFilterFactory replaceReferences(DataSourceReplacementContext<Http> replacementContext);
}
