/*
 * Builds an ordered list of candidate locators for a recorded element by running a fixed sequence
 * of factories and concatenating what each returns. The ID and field-name factories always come
 * first and the XPath-attribute factory always comes last. The link-text and by-text factories are
 * placed ahead of XPath only when the recorded counts say the text occurs exactly once; otherwise
 * they run later. Either way, each of those two factories runs once per call.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.locators.factory.ByTextLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.CssClassLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.CssSelectorLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.ElementIdLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.FieldNameLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.LinkTextLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.XPathAttributeLocatorFactory;
import com.dalvinia.realbrowsers.model.locators.factory.XPathLocatorFactory;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates lists of suggested locators for an element based on its definition.
 * 
 *
 */
public class LocatorSuggestions
{
	public static List<ElementLocator> suggestLocators(Element element)
	{		
		// Entries are appended in preference order and nothing is deduplicated, so two factories
		// may contribute equivalent locators.
		List<ElementLocator> suggestions = new ArrayList<ElementLocator>();
		
		// Try to create locators for the best choices.
		suggestions.addAll(new ElementIdLocatorFactory().createLocators(element));
		suggestions.addAll(new FieldNameLocatorFactory().createLocators(element));
		
		// Only add this if it's supposed to be unique
		boolean done_link_by_text = false;
		// For example, text_count_same_tag of 1 on an A element puts link-text locators before
		// XPath. A count of 2, or a non-A tag, defers them until after XPath.
		if ((1 == element.text_count_same_tag)&&(ElementTag.A.equals(element.getTagName())))
		{
			suggestions.addAll(new LinkTextLocatorFactory().createLocators(element));
			done_link_by_text = true;
		}

		// Only add this if it's supposed to be unique
		boolean done_by_text = false;
		// A text_count of exactly 1 puts by-text locators before XPath. Any other count, including
		// 0, defers them until after the CSS factories.
		if (1 == element.text_count)
		{
			suggestions.addAll(new ByTextLocatorFactory().createLocators(element));
			done_by_text = true;
		}
		// XPath locators always sit between the text-based ones that were judged unique and those
		// that were not.
		suggestions.addAll(new XPathLocatorFactory().createLocators(element));
		
		// This flag keeps the link-text factory from running twice when it was already placed
		// early.
		if (!done_link_by_text)
		{
			suggestions.addAll(new LinkTextLocatorFactory().createLocators(element));
		}
		suggestions.addAll(new CssClassLocatorFactory().createLocators(element));
		suggestions.addAll(new CssSelectorLocatorFactory().createLocators(element));
		// This is the same guard for the by-text factory.
		if (!done_by_text)
		{
			suggestions.addAll(new ByTextLocatorFactory().createLocators(element));
		}
		suggestions.addAll(new XPathAttributeLocatorFactory().createLocators(element));
		
		// The list may be empty if no factory produced anything for this element.
		return suggestions;
	}
}
