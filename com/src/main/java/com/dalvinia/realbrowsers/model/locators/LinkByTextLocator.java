/*
 * Finds a link by its visible text. The text comes from a data source that is resolved against the
 * test execution context on each lookup. The data source is the only state. replaceReferences
 * returns a new locator around the substituted source, and setDatasource overwrites it in place.
 * When nothing matches, the not-found exception is wrapped in an ElementLocatorFailure described
 * with the resolved text.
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
 * This locator can locate a link by its text.
 *
 */
public class LinkByTextLocator
	extends BaseLocator
{

	/**
	 * This holds the unresolved link text; it is turned into a string only inside locate.
	 */
	private DataSource<RealBrowser> _source;
		
	private static final long serialVersionUID = -2663681551675530154L;


	// --------------------------------------------------------------
	//    Constructors
	// --------------------------------------------------------------

	/**
	 * Constructs a new instance.
	 * 
	 * @param text  The text of the link
	 */
	public LinkByTextLocator(DataSource<RealBrowser> text) 
	{
		// The reference is stored as given.
		_source = text;		
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#replaceReferences(
	 *         com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	public LinkByTextLocator replaceReferences(
		DataSourceReplacementContext<RealBrowser> replacements) 
	{
		// This returns a substituted copy and leaves the receiver unchanged.
		return new LinkByTextLocator(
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
		// The text is resolved per call, so a step can target a different link once context values
		// change.
		String text = context.getValueAsString(_source);
		
		try
		{
			// By.linkText searches within searchContext only and returns one element.
			WebElement foundElement = searchContext.findElement(By.linkText(text));
			// The resolved text feeds the description stored on the found element.
			return new DOMElement(foundElement, this, getDescription(text));
		}
		catch (NoSuchElementException nse)
		{
			// Other runtime exceptions from the search are not caught here.
			throw new ElementLocatorFailure(getDescription(text), nse);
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
		// The source is added unconditionally; duplicate handling depends on the collection passed
		// in.
		datasources.add(_source);		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		// The text is built from the data source, not from a resolved value.
		return TextFactory.getText("LinkByTextLocator.description", _source);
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
		// This mutates this locator; earlier substituted copies keep their own source.
		_source = datasource;		
	}
	

}
