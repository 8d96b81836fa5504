package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

/**
 * Default base implementation of HtmlElementFilter and HtmlElementExtractionValidator
 * which forwards the call for both tests to the <code>accept(Element)</code> method.
 */
abstract class AbstractHtmlElementFilter implements HtmlElementFilter, HtmlElementExtractionValidator
{

	/**
	 * Ignores the extracted region and applies the same element test used for filtering.
	 */
	@Override
	public boolean accept( Element element, Region parent )
	{
		return accept(element);
	}

}
