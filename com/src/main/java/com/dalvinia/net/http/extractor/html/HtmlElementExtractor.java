package com.dalvinia.net.http.extractor.html;

import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.html.ElementVisitor;

/**
 * Instances of this class extract Regions from HTML elements.
 */
public interface HtmlElementExtractor
    extends ElementVisitor<Region>
{
}
