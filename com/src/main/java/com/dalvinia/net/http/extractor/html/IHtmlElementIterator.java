package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;

/**
 * Instances of this interface search for a specific HTML element.  While the name suggests that
 * iteration capabilities are provided by the core of the function, this is not necessarily the
 * case.
 */
public interface IHtmlElementIterator 
    extends HtmlExtractorConfigurationElement 
{
    /**
     * Finds an HTML element, and extracts some content from it if found.
     * 
     * @param content the source content to search.  Must not be null.
     * @param data_length the known length of content.  Must not be negative.
     * @param context the variable assembly routine context.
     * 
     * @return a {@link Region} containing the extracted content, or null if
     *    no element/content was found.
     *     
     * @throws OutOfDataError if the search routine cannot find a specific datum.
     */
    public Region find(byte [] content, int data_length, DataSourceAssembler context) throws OutOfDataError;
    
    /**
     * Retrieves the tag name of the element tested by this iterator.  This may be a constant or a
     * more complex construct.
     * 
     * @return a tag name.  It cannot be null.
     */
    public String getTagName();
    
    /**
     * Replaces all references to {@link DataSource} handles within the iterator.
     * @param replacementContext information about the conversion.
     * @return an iterator with all references successfully converted, or null is any
     *   reference could not be replaced.
     */
    public IHtmlElementIterator replaceReferences(DataSourceReplacementContext<Http> replacementContext);
}
