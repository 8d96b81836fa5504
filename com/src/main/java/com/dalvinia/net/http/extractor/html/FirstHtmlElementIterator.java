package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;

import java.util.Set;

/**
 * HTML Element iterator which visits the elements of a specific type with a nested
 * <code>HtmlElementExtractor</code> and yields the region it extracts.
 */
public class FirstHtmlElementIterator
	implements IHtmlElementIterator, HtmlElementExtractorFactory
{
	/**
	 * @param type type tested for by this class.  This value is mandatory and will
	 * cause a NullPointerException to result if provided null.
	 * @param extractor extractor applied to the elements of the given type.
	 */
	public FirstHtmlElementIterator( ElementType type, HtmlElementExtractorFactory extractor ) {
		// A null type fails here on getName, as documented.
		_type = type;
		_tag_name = type.getName();
		if ( extractor==null ) {
			throw new NullPointerException("extractor");
		}
		_extractor = extractor;
	}
	
	
	@Override
	public Region find( byte[] body, int start_pos, DataSourceAssembler assembler ) throws OutOfDataError {
		HtmlElementExtractor extractor = _extractor.createExtractor(assembler);
		// Visits elements of this type from start_pos using a new extractor.
		return getType().visitElementsIn( body, start_pos, extractor );
	}

	
	@Override
	public HtmlElementExtractor createExtractor( DataSourceAssembler assembler ) throws OutOfDataError {
		final HtmlElementExtractor sub_extractor = _extractor.createExtractor(assembler);
		return new HtmlElementExtractor() { 
			@Override
			public Region visit( Element element ) {
				// Only content elements have children to visit; other elements yield nothing.
				if ( element instanceof ContentElement==false ) {
					return null;
				}
				return ((ContentElement) element).visitChildren( FirstHtmlElementIterator.this.getType(), sub_extractor );
			}
		};
	}

	
	ElementType getType() {
		// Reads the volatile field once. Concurrent callers may both look the type up, which only
		// stores the same type again.
		ElementType type = _type;
		if ( type==null ) {
			type = ElementType.getType(_tag_name);
			if ( type==null ) {
				// Thrown when a deserialized tag name no longer maps to a known type.
				throw new IllegalStateException("Unrecognized type: "+_tag_name);
			}
			_type = type;
		}
		return type;
	}


	@Override
	public String getTagName() {
		return _tag_name;
	}

	
	@Override
	public void gatherDependencies( Set<? super DataSource<Http>> dependencies ) {
		_extractor.gatherDependencies(dependencies);
	}


	@Override
	public FirstHtmlElementIterator replaceReferences( DataSourceReplacementContext<Http> context ) {
		HtmlElementExtractorFactory extractor = _extractor.replaceReferences(context);
		// The iterator goes away only when its extractor does
		if ( extractor==_extractor ) {
			return this;
		}
		else if ( extractor==null ) {
			return null;
		}
		// The type is resolved here so the new iterator does not need to look it up.
		return new FirstHtmlElementIterator( getType(), extractor );
	}


	// Not serialized; looked up again from the tag name when needed
	private transient volatile ElementType _type;
	private final String _tag_name;
	private final HtmlElementExtractorFactory _extractor;
    
    private static final long serialVersionUID = 2L;


}
