package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

import java.util.Set;

/**
 * Composition of an element extractor and an HTML element filter.  This can be used to apply a
 * filter to an element extractor so that the extractor can specialize in extracting from a
 * specific type or class of element, such as extracting a specific attribute from all
 * elements of a given type.
 */
public final class FilteredHtmlElementExtractor
	implements HtmlElementExtractorFactory
{

	/**
	 * Applies the filter passed in to every element scanned, and accepts every extracted region.
	 *
	 * @param filter required filter that will be applied to any element scanned by this extractor.
	 * @param extractor required extractor that will perform the extraction function
	 */
	public FilteredHtmlElementExtractor( HtmlElementFilterFactory filter, HtmlElementExtractorFactory extractor ) {
		// Passing INSTANCE as the validator accepts every extracted region.
		this( filter, extractor, AcceptAllHtmlElementFilter.INSTANCE );
	}
	
	/**
	 * Accepts every element scanned, and applies the validator passed in to the element
	 * region that was extracted.
	 *
	 * @param extractor required extractor that will perform the extraction function
	 * @param validator required validator that will validate the result of the
	 * extractor.
	 */
	public FilteredHtmlElementExtractor( HtmlElementExtractorFactory extractor, HtmlElementExtractionValidatorFactory validator ) {
		this( AcceptAllHtmlElementFilter.INSTANCE, extractor, validator );
	}
	
	/**
	 * @param filter required filter that will be applied to any element scanned by this extractor.
	 * @param extractor required extractor that will perform the extraction function
	 * @param validator required validator that will validate the result of the
	 * extractor.
	 */
	public FilteredHtmlElementExtractor( HtmlElementFilterFactory filter, HtmlElementExtractorFactory extractor, HtmlElementExtractionValidatorFactory validator ) {
		// Each argument is checked before it is stored, so the fields are never null.
		if ( filter==null ) {
			throw new NullPointerException("filter");
		}
		_filter = filter;
		if ( extractor == null ) {
			throw new NullPointerException("extractor");
		}
		_extractor = extractor;
		if ( validator == null ) {
			throw new NullPointerException("validator");
		}
		_validator = validator;
	}
	
	@Override
	public HtmlElementExtractor createExtractor( DataSourceAssembler assembler ) throws OutOfDataError {
		// Each call creates new extractor, filter and validator instances from the assembler.
		final HtmlElementExtractor extractor = _extractor.createExtractor(assembler);
		final HtmlElementFilter filter = _filter.createFilter(assembler);
		final HtmlElementExtractionValidator validator = _validator.createValidator(assembler);
		
		return new HtmlElementExtractor(){
			@Override
			public Region visit( Element element ) {
				// Filter the element first, then validate what was extracted from it
				if ( filter.accept(element)==false ) {
					return null;
				}
				else {
					Region region = extractor.visit(element);
					if ( region==null ) {
						return null;
					}
					// The validator sees both the element and the region extracted from it.
					if ( validator.accept( element, region )==false ) {
						return null;
					}
					else {
						return region;
					}
				}
			}
		};
	}


	@Override
	public void gatherDependencies( Set<? super DataSource<Http>> dependencies ) {
		_filter.gatherDependencies(dependencies);
		_extractor.gatherDependencies(dependencies);
		_validator.gatherDependencies(dependencies);
	}


	@Override
	public HtmlElementExtractorFactory replaceReferences( DataSourceReplacementContext<Http> context ) {
		HtmlElementExtractorFactory extractor = _extractor.replaceReferences(context);
		// Without an extractor there is nothing left to do
		if ( extractor==null ) {
			// An extractor replaced by null removes the whole composition.
			return null;
		}
		
		HtmlElementFilterFactory filter = _filter.replaceReferences(context);
		// A removed filter accepts everything
		if ( filter==null ) {
			filter = AcceptAllHtmlElementFilter.INSTANCE;
		}
		
		HtmlElementExtractionValidatorFactory validator = _validator.replaceReferences(context);
		// A removed validator accepts everything
		if ( validator==null ) {
			validator = AcceptAllHtmlElementFilter.INSTANCE;
		}
		
		// Nothing changed
		if ( extractor==_extractor  &&
		     filter==_filter        &&
		     validator==_validator  ) {
			return this;
		}
		// Else we must create a new filter because of a change, however, if
		// no-op filter and no-op validator, then just use the raw extractor.
		if ( filter == AcceptAllHtmlElementFilter.INSTANCE && validator == AcceptAllHtmlElementFilter.INSTANCE ) {
			// Wrapping is dropped when both the filter and the validator accept everything,
			// because the wrapper would add no checks.
			return extractor;
		}
		return new FilteredHtmlElementExtractor( filter, extractor, validator );
	}


	private final HtmlElementFilterFactory _filter;
	private final HtmlElementExtractorFactory _extractor;
	private final HtmlElementExtractionValidatorFactory _validator;
	
    private static final long serialVersionUID = 3L;


	

}
