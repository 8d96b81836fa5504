/*
 * Finds one element by its name attribute. The name is resolved from a data source against the
 * test execution context at each lookup. The data source is the locator's only state.
 * replaceReferences builds a new locator around the substituted source, whereas setDatasource
 * overwrites the field on this instance. A NoSuchElementException from the search becomes an
 * ElementLocatorFailure described with the resolved name.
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
 * This locator can locate a field by its name attribute.
 *
 */
public class FieldNameLocator
	extends BaseLocator
{
	// --------------------------------------------------------------
	//    Instance Members
	// --------------------------------------------------------------
	private DataSource<RealBrowser> _source;
	private static final long serialVersionUID = -4787731666150072316L;

	// --------------------------------------------------------------
	//    Constructors
	// --------------------------------------------------------------

	/**
	 * @param name  The name attribute of the target
	 */
	public FieldNameLocator(DataSource<RealBrowser> name) 
	{
		// The data source is kept by reference; it is only resolved when locate runs.
		_source = name;		
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#replaceReferences(
	 *         com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	public FieldNameLocator replaceReferences(
		DataSourceReplacementContext<RealBrowser> replacements) 
	{
		// A new locator is built so the receiver stays unchanged for any other holder.
		return new FieldNameLocator(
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
		// Resolution happens per call, so changes to the context's values between steps change
		// which field is found.
		String name = context.getValueAsString(_source);
		
		try
		{
			// The search is limited to searchContext, which may be a page or a container element,
			// and only one element comes back even if several share the name.
			WebElement foundElement = searchContext.findElement(By.name(name));
			// The description passed on comes from the resolved name, not from the data source.
			return new DOMElement(foundElement, this, getDescription(name));
		}
		catch (NoSuchElementException nse)
		{
			// Only the not-found case is converted to a locator failure; other runtime exceptions
			// pass through.
			throw new ElementLocatorFailure(getDescription(name), nse);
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
		// One entry is added per call, even if the collection already holds this source.
		datasources.add(_source);		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		// The text uses the data source itself, so it stays the same whatever value it resolves
		// to.
		return TextFactory.getText("FieldNameLocator.description", _source);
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
		// This replaces the source on this instance; locators produced earlier by
		// replaceReferences are not affected.
		_source = datasource;		
	}

}
