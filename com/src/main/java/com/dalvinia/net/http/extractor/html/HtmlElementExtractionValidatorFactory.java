package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * Optional interface for {@link HtmlElementExtractorFactory} instances.  If the factory implements this interface,
 * it is returned in the form of an {@link HtmlElementExtractionValidator} that is passed each match returned by
 * the corresponding {@link HtmlElementExtractor}.  If the validator returns false, the element is not considered
 * to match.
 */
public interface HtmlElementExtractionValidatorFactory 
    extends HtmlExtractorConfigurationElement
{
    /**
     * Creates an {@link HtmlElementExtractionValidator}.
     * 
     * @param context the {@link DataSourceAssembler} to pass to {@link DataSource} instances.
     * @return the newly created validator.
     */
    public HtmlElementExtractionValidator createValidator(DataSourceAssembler context)
        throws OutOfDataError;
    
    /**
     * Narrows the return type so a replaced validator factory is still a validator factory; null
     * signals a reference that could not be replaced.
     */
    public HtmlElementExtractionValidatorFactory replaceReferences(DataSourceReplacementContext<Http> replacementContext);
}
