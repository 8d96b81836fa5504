package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.Element;

/**
 * Validates the result produced by an {@link HtmlElementExtractor}.  This interface is designed to
 * be used in conjunction with an {@link HtmlElementFilter}, acting as an additional filter that is
 * applied late in the matching process to determine whether a particular element is a suitable match.
 * This can be used to weed out elements that are parseable but illegitimate, such as script "tags"
 * not actually contained within <code>&lt;script&gt;...&lt;/script&gt;</code>.
 */
public interface HtmlElementExtractionValidator {
    /**
     * Validates the result of an HTML element extraction.
     * 
     * @param element the extracted HTML element.
     * 
     * @param match the result returned from an {@link HtmlElementExtractor} when passed an HTML element.
     *    {@link HtmlElementExtractionValidator} is only called if an extractor returns a non-null result, so
     *    callers may assume that this value is not null.
     *    
     * @return true if the match is validated, otherwise false.
     */
    public boolean accept(Element element, Region match);
}
