package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

/**
 * Accepts the nth matching element.
 */
public final class IndexedHtmlElementFilter 
    extends AbstractHtmlElementFilterFactory
{
    // indicates a zero-based index into the list of elements being processed.
    private final DataSource<Http>_source;
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link IndexedHtmlElementFilter}.
     * 
     * @param source a datasource that, at runtime, should be interpreted as the integer
     *    index of the element to match.  Must not be null.
     */
    public IndexedHtmlElementFilter(DataSource<Http>source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        _source = source;
    }

    /**
     * Creates an element filter.
     * 
     * @param context the value assembly context for the current session.
     * @return the newly created filter.
     * 
     * @throws OutOfDataError if the {@link IndexedHtmlElementFilter}'s datasource cannot be evaluated.
     * 
     * @throws UnresolvableFieldError if the datasource returns a value that cannot be interpreted
     *    as a non-negative integer.
     */
    public AbstractHtmlElementFilter createFilter(DataSourceAssembler context) 
        throws OutOfDataError 
    {
        // The index is read as text and parsed on each createFilter, so a data source can pick a
        // different element for each assembly.
        String index_data = DataSourceAssembler.getValueAsString(context, _source);
        try {
            // Accepts only decimal integers such as "2"; a value like "2.0" or " 2" throws
            // NumberFormatException.
            int index = Integer.parseInt(index_data);
            return new IndexedFilter(index);
        } catch (IllegalArgumentException iae) {
            throw UnresolvableFieldError.forError(index_data, new ParsingException(iae));
        }
    }

    public void gatherDependencies(Set<? super DataSource<Http>> datasources) {
        datasources.add(_source);
    }

    /**
     * Creates a copy of this {@link HtmlElementFilterFactory}, in which all references
     * to {@link DataSource} instances are replaced by a provided value (either a second
     * instance, or a static value like a string).
     * 
     * @param replacementContext information about the conversion.
     * 
     * @return a newly created HTML element filter, this filter if nothing changed, or null
     *    if the reference could not be replaced.
     */
    public IndexedHtmlElementFilter replaceReferences(DataSourceReplacementContext<Http> replacementContext) {
        DataSource<Http> replacement = _source.replaceReferences(replacementContext);
        if (replacement == _source) {
            return this;
        } else if (replacement == null) {
            return null;
        }
        return new IndexedHtmlElementFilter(replacement);
    }

    /**
     * Private implementation of the accepter.
     */
    private static final class IndexedFilter
        extends AbstractHtmlElementFilter
    {
        /**
         * Counts down once per tested element; the state is per filter, so each createFilter call
         * starts counting afresh.
         */
        private int _remaining;
        
        /**
         * Creates an indexed filter.
         * 
         * @param index a non-negative element index to match.
         * 
         * @throws IllegalArgumentException if index is negative.
         */
        public IndexedFilter(int index) {
            if (index < 0) {
                throw new IllegalArgumentException(Integer.toString(index));
            }
            _remaining = index;
        }
        
        @Override
        public boolean accept(Element element) {
            // Post-decrement: with index 2, the calls see 2, 1, 0, so the third element is
            // accepted and later ones see negative values and are rejected.
            return _remaining-- == 0;
        }
    }
}
