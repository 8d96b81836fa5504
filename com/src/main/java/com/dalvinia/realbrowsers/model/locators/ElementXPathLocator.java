/*
 * Finds one element by XPath. The XPath string comes from a data source, which is resolved against
 * the test execution context each time a lookup runs. The data source is the only state.
 * replaceReferences returns a new locator holding the substituted source and leaves this one
 * unchanged, while setDatasource swaps the source in place. A missing element is rethrown as
 * ElementLocatorFailure, carrying a description built from the resolved XPath. A static helper
 * builds an XPath that matches any element by its id attribute.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * This locater locates the target using a string XPath.
 *
 */
public class ElementXPathLocator
	extends BaseLocator
{
	// --------------------------------------------------------------
	//    Instance Members
	// --------------------------------------------------------------
	private DataSource<RealBrowser> _source;
		
	private static final long serialVersionUID = 479573111377713891L;

	// --------------------------------------------------------------
	//    Constructors
	// --------------------------------------------------------------

	/**
	 * @param xpath  The XPath to use to find the target.
	 */
	public ElementXPathLocator(DataSource<RealBrowser> xpath) 
	{
		// The reference is stored as given, so the locator resolves whatever this data source
		// yields at lookup time.
		_source = xpath;		
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#replaceReferences(
	 *         com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	public ElementXPathLocator replaceReferences(
		DataSourceReplacementContext<RealBrowser> replacements) 
	{
		// A fresh locator is returned and this one is left as it was, so anything still holding
		// the original keeps its unsubstituted source.
		return new ElementXPathLocator(
			_source.replaceReferences(replacements));
	}
	
	// --------------------------------------------------------------
	//   ElementLocator Implementation
	// --------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#locate(
	 *         com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext, 
	 *         org.openqa.selenium.SearchContext)
	 */
	public DOMElement locate(
		SteppedTestcaseExecutionContext context, 
		SearchContext                   searchContext) 
		throws TestcaseFailure
	{
		// The XPath is resolved on every call, so the same locator can find different elements as
		// the context's values change.
		String xpath = context.getValueAsString(_source);
		
		try
		{
			// The search runs inside searchContext, which SubLocator sets to a container element.
			// findElement returns a single element even when several match.
			WebElement foundElement = searchContext.findElement(By.xpath(xpath));
			// The result keeps a reference back to this locator and the description of the
			// resolved XPath.
			return new DOMElement(foundElement, this, getDescription(xpath));
		}
		catch (NoSuchElementException nse)
		{
			// Only NoSuchElementException is translated; any other runtime exception from the
			// search propagates unchanged.
			throw new ElementLocatorFailure(getDescription(xpath), nse);
		}
	}
	
	// --------------------------------------------------------------
	//   Datasources
	// --------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#getDatasources(
	 *         java.util.Collection)
	 */
	public void getDatasources(
		Collection<DataSource<RealBrowser>> datasources) 
	{
		// The single source is appended without checking for duplicates, so the collection type
		// decides whether repeats are kept.
		datasources.add(_source);		
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#getDatasource()
	 */
	public DataSource<RealBrowser> getDatasource() 
	{
		return _source;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#setDatasource(
	 *         com.dalvinia.trainer.playback.datasource2.DataSource)
	 */
	public void setDatasource(
		DataSource<RealBrowser> datasource) 
	{
		// This changes the locator in place, unlike replaceReferences; copies made earlier keep
		// their own source.
		_source = datasource;		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		// The text is built from the unresolved data source, not from a resolved XPath value.
		return TextFactory.getText("ElementXPathLocator.description", _source);
	}

	/**
	 * Returns an XPath that specifies having an ID attribute
	 */
	public static String createXPathForID(String element_id)
	{
		return "//*[@id=\"" + element_id + "\"]";
	}

}
