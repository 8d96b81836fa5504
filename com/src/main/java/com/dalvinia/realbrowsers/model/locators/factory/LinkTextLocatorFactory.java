package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LinkByTextLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.StringUtils;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes at most one link-text locator, taken from the element or its nearest A ancestor.
 */
public class LinkTextLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		
		// If this or any ancestor node is an <A>, use the text of the outermost
		// element up to and including that <A> which has text as the link text
		Element focusedElement = e;		
		// Holds the text of the outermost element with text seen so far on the walk up.
		String linkText = null;
		while (focusedElement != null) {
			// Ancestors with non-null text overwrite it, so outer text wins over inner text up to
			// the A.
			if (focusedElement.text != null) linkText = focusedElement.text;
			// An A without text seen so far does not stop the walk; the search continues to higher
			// A elements.
			if (ElementTag.A.equals(focusedElement.getTagName()) && linkText != null) {
				// If an A tag is encountered, stop at it
				// The text is trimmed of surrounding whitespace
				list.add(new LinkByTextLocator(new FixedValueSource<>(StringUtils.trimChars(linkText, new char[] {' ', '\t', '\r', '\n'}).getBytes())));
				// Only the nearest qualifying A counts; if none is found, the list stays empty.
				break;
			}
			focusedElement = focusedElement.parentElement;
		}
		return list;
	}

	private String decodeHtmlEscapes(String txt)
	{
		CharBuffer entitiesBuffer = CharBuffer.wrap(txt);
		
		EntityDecoder decoder = EntityDecoder.getHTMLEntityDecoder();
		CharSequence decodedBuffer = decoder.toDecodedForm(entitiesBuffer);
		
		return decodedBuffer.toString();
	}
}
