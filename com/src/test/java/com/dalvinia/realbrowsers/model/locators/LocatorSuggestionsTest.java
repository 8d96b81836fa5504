package com.dalvinia.realbrowsers.model.locators;

import static org.junit.Assert.assertEquals;

import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Locators suggested for a recorded element (as the recorder receives it, in JSON), best first.
 */
public class LocatorSuggestionsTest
{
	private static List<String> suggest(String element_json) throws Exception
	{
		List<String> out = new ArrayList<String>();
		// Each locator is written as its class name without "Locator" and "Element", plus its
		// fixed value. The cast fails for any locator without a single fixed source.
		for (ElementLocator locator : LocatorSuggestions.suggestLocators(Element.fromJSON(new JSONObject(element_json))))
			out.add(locator.getClass().getSimpleName().replace("Locator", "").replace("Element", "") + " "
				+ ((FixedValueSource<?>)((ElementLocatorWithSingleDatasource)locator).getDatasource()).getContent());
		return out;
	}

	/**
	 * A field: name first; XPaths by distance (nearest keyed sibling, keyed ancestor, raw path);
	 * a class locator per class; CSS selectors by class, by each attribute but id/class/name and
	 * empty ones, and by keyed ancestor; the value as text; XPaths by attribute, where layout
	 * attributes (type, style, ...) are left out too.
	 */
	@Test
	public void fieldLocatorsInOrder() throws Exception
	{
		// The capitalised "Name" still gives the field name. The empty data-x is left out. type
		// and style make CSS selectors but no XPaths.
		List<String> got = suggest("{\"tagName\":\"INPUT\",\"attributes\":{\"Name\":\"q\",\"class\":\"big wide\",\"title\":\"Search\",\"type\":\"text\","
			+ "\"style\":\"x\",\"data-x\":\"\"},\"value\":\"find\",\"index\":1,"
			+ "\"parentElement\":{\"tagName\":\"div\",\"attributes\":{},\"index\":0,\"children\":[{\"tagName\":\"label\",\"attributes\":{\"id\":\"lbl\"}},{\"tagName\":\"input\",\"attributes\":{}}],"
			+ "\"parentElement\":{\"tagName\":\"form\",\"attributes\":{\"id\":\"f\"},\"children\":[{\"tagName\":\"div\",\"attributes\":{}}]}}}");
		// The first eight come in a fixed order.
		assertEquals(Arrays.asList("FieldName q", "XPath //*[@id=\"lbl\"]/../input", "XPath //*[@id=\"f\"]/div/input", "XPath /form/div/input",
			"CssClass big", "CssClass wide", "CssSelector input.big", "CssSelector input.wide"), got.subList(0, 8));
		// the attribute selectors come in no set order
		assertEquals(new HashSet<String>(Arrays.asList("CssSelector input[style='x']", "CssSelector input[title='Search']", "CssSelector input[type='text']")),
			new HashSet<String>(got.subList(8, 11)));
		// Only title gives an attribute XPath, since type and style are layout attributes.
		assertEquals(Arrays.asList("CssSelector form[id=\"f\"] > div > input", "ByText find", "XPath //input[@title='Search']"), got.subList(11, got.size()));
	}

	/**
	 * Text in a link: a text unique on the page (and among links) puts link text and text first;
	 * a repeated text gives the n-th-of-that-text XPaths instead, and the link text, taken from
	 * the enclosing A and trimmed, comes after the XPaths.
	 */
	@Test
	public void linkTextIsPromotedOnlyWhenUnique() throws Exception
	{
		// Counts of 1 on the page and among the same tag make the text unique.
		assertEquals(Arrays.asList("LinkByText Sign in", "ByText Sign in", "XPath /a", "CssSelector a[href='/login']", "XPath //a[@href='/login']"),
			suggest("{\"tagName\":\"a\",\"attributes\":{\"href\":\"/login\"},\"text\":\"Sign in\",\"text_count\":1,\"text_count_same_tag\":1}"));
		// text_count 3 gives [3] over any tag, text_count_same_tag 2 gives [2] over span. The link
		// text " Sign in \n" is taken trimmed.
		assertEquals(Arrays.asList("XPath (//span[text()='Sign in'])[2]", "XPath (//*[text()='Sign in'])[3]", "XPath /a/span", "LinkByText Sign in", "ByText Sign in"),
			suggest("{\"tagName\":\"span\",\"attributes\":{},\"text\":\"Sign in\",\"text_count\":3,\"text_count_same_tag\":2,\"index\":0,"
				+ "\"parentElement\":{\"tagName\":\"a\",\"attributes\":{},\"text\":\" Sign in \\n\",\"children\":[{\"tagName\":\"span\",\"attributes\":{}}]}}"));
	}

	/**
	 * A repeated text with an apostrophe, as ordinary prose has, is quoted with double quotes so
	 * that the n-th-of-that-text XPaths stay valid.
	 */
	@Test
	public void textWithApostropheGivesValidXPaths() throws Exception
	{
		List<String> got = suggest("{\"tagName\":\"span\",\"attributes\":{},\"text\":\"Don't\",\"text_count\":3,\"text_count_same_tag\":2,\"index\":0}");
		// The apostrophe forces double quotes around the text.
		assertEquals(Arrays.asList("XPath (//span[text()=\"Don't\"])[2]", "XPath (//*[text()=\"Don't\"])[3]"), got.subList(0, 2));
	}

	/**
	 * In a table cell: positions count only siblings of the same tag; a keyed ancestor or sibling
	 * nearer to the cell comes first, a named one before an id'd one at the same distance.
	 */
	@Test
	public void nearerKeyedNeighboursComeFirst() throws Exception
	{
		// The children td, th, td, td make the cell the second td, so td[2]; the th is not
		// counted. Row index 1 gives tr[2]. The named row comes first, as the nearest key.
		assertEquals(Arrays.asList("XPath //*[@name=\"row\"]/td[2]", "XPath //*[@name=\"c4\"]/../td[2]", "XPath //*[@id=\"t\"]/tr[2]/td[2]",
			"XPath /table/tr[2]/td[2]", "XPath //*[@id=\"c1\"]/../td[2]", "CssSelector tr[name=\"row\"] > td", "CssSelector table[id=\"t\"] > tr > td"),
			suggest("{\"tagName\":\"td\",\"attributes\":{},\"index\":2,\"parentElement\":{\"tagName\":\"tr\",\"attributes\":{\"name\":\"row\"},\"index\":1,"
				+ "\"children\":[{\"tagName\":\"td\",\"attributes\":{\"id\":\"c1\"}},{\"tagName\":\"th\",\"attributes\":{}},{\"tagName\":\"td\",\"attributes\":{}},{\"tagName\":\"td\",\"attributes\":{\"name\":\"c4\"}}],"
				+ "\"parentElement\":{\"tagName\":\"table\",\"attributes\":{\"id\":\"t\"},\"children\":[{\"tagName\":\"tr\",\"attributes\":{}},{\"tagName\":\"tr\",\"attributes\":{}}]}}}"));
	}
}
