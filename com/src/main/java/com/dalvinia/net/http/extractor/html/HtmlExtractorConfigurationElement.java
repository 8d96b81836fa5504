package com.dalvinia.net.http.extractor.html;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Set;

/**
 * An element of an {@link HtmlTagExtractor} configuration that may have
 * external (datasource) dependencies that need to have known values passed in at runtime.  
 */
interface HtmlExtractorConfigurationElement 
    extends Serializable
{
    /**
     * The charset used for strings that have a single fixed text form; the factories here pass the
     * same "UTF-8" value directly.
     */
    public static final String DEFAULT_CHARSET_FOR_UNAMBIGUOUS_STRINGS = "UTF-8";

    /**
     * Collects the {@link DataSource} instances upon which this element depends.
     * @param datasource a collection of {@link DataSource} instances.
     */
    public void gatherDependencies(Set<? super DataSource<Http>>datasource);
}
