package com.dalvinia.net.http.extractor.html;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Default base implementation of HtmlElementFilterFactory and HtmlElementExtractionValidatorFactory
 * which creates a single instance for both roles.
 */
abstract class AbstractHtmlElementFilterFactory implements HtmlElementExtractionValidatorFactory, HtmlElementFilterFactory
{
	private static final long serialVersionUID = 1L;

	@Override
	abstract public AbstractHtmlElementFilter createFilter( DataSourceAssembler assembler ) throws OutOfDataError;

	@Override
	public HtmlElementExtractionValidator createValidator( DataSourceAssembler assembler ) throws OutOfDataError
	{
		// One object serves as both filter and validator, so both share the same accept(Element)
		// logic.
		return createFilter(assembler);
	}

}
