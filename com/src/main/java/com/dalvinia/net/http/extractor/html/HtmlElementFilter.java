package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.html.Element;

/**
 * Instances of this interface accept or reject HTML elements.
 */
public interface HtmlElementFilter {
    /**
     * Indicates whether an element is acceptable.
     * 
     * @param element an element to consider; not null.
     * @return if the element is acceptable.
     */
    public boolean accept(Element element);
}
