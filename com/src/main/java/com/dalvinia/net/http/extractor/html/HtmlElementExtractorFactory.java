package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Factory for {@link HtmlElementExtractor} instances.
 */
public interface HtmlElementExtractorFactory 
    extends HtmlExtractorConfigurationElement
{
    /**
     * Creates an {@link HtmlElementExtractor}.
     * 
     * @param context the {@link DataSourceAssembler} to pass to {@link DataSource} instances.
     * 
     * @return the newly created extractor.
     */
    public HtmlElementExtractor createExtractor(DataSourceAssembler context)
        throws OutOfDataError;
    
    /**
     * Narrows the return type for extractor factories; this instance is returned when nothing
     * changed, null when a reference could not be replaced.
     */
    public HtmlElementExtractorFactory replaceReferences(DataSourceReplacementContext<Http> replacementContext);
}
