package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Combines multiples instances of <code>HtmlElementFilterFactory</code> into a single filter which
 * will only extract HTML elements that are accepted by all of its filter entries.
 */
public final class CompositeHtmlElementFilter
	extends AbstractHtmlElementFilterFactory
{
    private static final long serialVersionUID = 1L;

	private final HtmlElementFilterFactory[] _filters;

	public CompositeHtmlElementFilter( List<HtmlElementFilterFactory> filters ) {
		// Copies the list into an array; the null-content check runs in the other constructor.
		this(filters.toArray( new HtmlElementFilterFactory[filters.size()]));
	}
	

	public CompositeHtmlElementFilter( HtmlElementFilterFactory... filters ) {
		// Rejects null entries up front, so createFilter and gatherDependencies can call each
		// factory without checks.
		ArrayUtils.guardAgainstNullContents(filters);
		_filters = filters;
	}
	
	
	@Override
	public AbstractHtmlElementFilter createFilter( DataSourceAssembler assembler ) throws OutOfDataError {
		// Filters are created once per call, so each result has its own set of filters.
		final HtmlElementFilter[] filters = new HtmlElementFilter[_filters.length];
		for ( int ii = 0; ii < filters.length; ii++ ) {
			filters[ii] = _filters[ii].createFilter(assembler);
		}

		return new AbstractHtmlElementFilter(){
			/** Test each filter in order, return false immediately after the first that fails */
			@Override
			public boolean accept( Element element ) {
				for ( HtmlElementFilter filter : filters ) {
					if ( filter.accept(element)==false ) {
						return false;
					}
				}
				return true;
			}
		};
	}

	
	@Override
	public void gatherDependencies( Set<? super DataSource<Http>> dependencies ) {
		for ( HtmlElementFilterFactory factory : _filters ) {
			factory.gatherDependencies(dependencies);
		}
	}


	@Override
	public AbstractHtmlElementFilterFactory replaceReferences( DataSourceReplacementContext<Http> context ) {
		List<HtmlElementFilterFactory> list = new ArrayList<HtmlElementFilterFactory>(_filters.length);
		boolean changed = false;
		for ( HtmlElementFilterFactory factory : _filters ) {
			HtmlElementFilterFactory result = factory.replaceReferences(context);
			// Identity, not equality: any replaced or removed factory counts as a change.
			changed |= (factory!=result);
			if ( result!=null ) { // Filters replaced by null are omitted
				list.add(result);
			}
		}
		
		// No change at all, don't make a new composite filter
		if ( changed==false ) {
			return this;
		}
		// Do make a composite filter
		else {
			// All filters were omitted
			if ( list.isEmpty() ) {
				// A composite with no filters is removed entirely rather than kept empty.
				return null;
			}

			return new CompositeHtmlElementFilter(list);
		}
	}
}
