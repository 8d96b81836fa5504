package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

/**
 * Default no-op HTML Element filter factory which accepts all elements and produces instances
 * of <code>HtmlElementFilter</code> and <code>HtmlElementExtractionValidator</code>.
 */
public final class AcceptAllHtmlElementFilter
	extends AbstractHtmlElementFilterFactory
{
    /**
     * Private so INSTANCE remains the only instance.
     */
    private AcceptAllHtmlElementFilter()
    {
    	
    }

	
	@Override
	public AbstractHtmlElementFilter createFilter( DataSourceAssembler assembler ) throws OutOfDataError {
		// The same stateless filter is shared by every caller.
		return FILTER;
	}

	@Override
	public AbstractHtmlElementFilterFactory replaceReferences( DataSourceReplacementContext<Http> context ) {
		// Nothing to replace, so the singleton is returned unchanged.
		return this;
	}

	
	@Override
	public void gatherDependencies( Set<? super DataSource<Http>> dependencies ) {
		// Do absolutely nothing, we have no dependencies!
	}


	/**
     * Public singleton instance.
     */
    public static final AcceptAllHtmlElementFilter INSTANCE = new AcceptAllHtmlElementFilter();
	
	/**
	 * Deserialization returns INSTANCE, so identity checks against it keep working after a round
	 * trip.
	 */
	private Object readResolve() {
		return INSTANCE;
	}

	
	private static final AbstractHtmlElementFilter FILTER = new AbstractHtmlElementFilter()
    {    	
		/** All-pass filter, all elements are accepted */
		@Override
		public boolean accept( Element element ) {
			return true;
		}
    };

    
    private static final long serialVersionUID = 1L;


}
