/*
 * Finds an element in two stages. The context locator first finds a container within the given
 * search context; the target locator then searches only inside that container's web element. Both
 * stages use the same execution context. Data-source collection and reference replacement are
 * passed to both children, context first. A SubLocator can itself be either child, so chains of
 * containers are possible.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.SearchContext;

/**
 * This ElementLocator composes two ElementLocators: first one locates the context
 * and then the second one works within the context of the first one.
 *
 */
public class SubLocator
	implements ElementLocator
{
	/**
	 * This locator finds the container that bounds the target's search.
	 */
	private ElementLocator _context;
	/**
	 * This locator is resolved relative to the container, not the original search context.
	 */
	private ElementLocator _target;
		
	private static final long serialVersionUID = 7471316351082169951L;

	public SubLocator(
		ElementLocator context, 
		ElementLocator target) 
	{
		_context = context;
		_target  = target;
	}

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
		// If the container cannot be found, its exception propagates and the target locator never
		// runs.
		DOMElement container = _context.locate(context, searchContext);
		// Passing the container's WebElement as the search context limits the target's search to
		// that element.
		return _target.locate(context, container.getWebElement());
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#getDatasources(
	 *         java.util.Collection)
	 */
	public void getDatasources(
		Collection<DataSource<RealBrowser>> datasources) 
	{
		// The context's sources are added before the target's, so the collection reflects
		// evaluation order.
		_context.getDatasources(datasources);
		_target.getDatasources(datasources);		
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#replaceReferences(
	 *         com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	public SubLocator replaceReferences(
		DataSourceReplacementContext<RealBrowser> replacements) 
	{
		// Both children are substituted and a new SubLocator wraps them; the receiver is left
		// unchanged.
		return new SubLocator(
			_context.replaceReferences(replacements),
			_target.replaceReferences(replacements));
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.locators.ElementLocator#getDescription(
	 *         java.lang.String)
	 */
	public String getDescription(
		String value)
	{
		// The value argument is ignored; the description is built from the two child locators,
		// target first.
		return TextFactory.getText("SubLocator.description", _target, _context);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() 
	{
		// This fixed English text is separate from the description produced by getDescription.
		return "Element " + _target + " within element " + _context;
	}

}
