/*
 * Finds the element whose id attribute equals a string resolved from a datasource on each locate
 * call. Lookup failures become an ElementLocatorFailure with the localized description, toString
 * renders the source through DataSourceRenderer, and a static factory builds a sample locator over
 * a fixed value.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.DataSourceRenderer;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Locate element by its id attribute.
 */
public class ElementIdLocator
    extends BaseLocator
{
    /**
     * Constructor for new <code>ElementIdLocator</code> instance.
     * 
     * @param id_source source for the id string
     */
    public ElementIdLocator(DataSource<RealBrowser> id_source)
    {
        _source = id_source;
    }

    @Override // per ElementLocator
    public ElementIdLocator replaceReferences(DataSourceReplacementContext<RealBrowser> ctx)
    {
        // Returns a new locator over the replaced source, leaving this one unchanged.
        return new ElementIdLocator(_source.replaceReferences(ctx));
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext search)
            throws TestcaseFailure
    {
        String id = ctx.getValueAsString(_source);
        
        try {
            // Selenium returns the first element with this id in document order.
            WebElement e = search.findElement(By.id(id));
            // For the example locator the resolved id is the literal string id, so the description
            // quotes that.
            return new DOMElement(e, this, getDescription(id));
        }
        catch (NoSuchElementException ex)
        {
            // Unlike the CSS locators, a missing element reports the localized description rather
            // than the bare id.
            throw new ElementLocatorFailure(
                getDescription(id),
                ex);
        }
    }

    public void getDatasources(Collection<DataSource<RealBrowser>> result)
    {
        result.add(_source);
    }

    @Override
    public DataSource<RealBrowser> getDatasource()
    {
        return _source;
    }

    @Override
    public void setDatasource (DataSource<RealBrowser> source)
    {
        // Swaps the source in place; the next locate call resolves the new one.
        _source = source;
    }
    
    @Override
    public String toString()
    {
        // Uses DataSourceRenderer instead of the source's own toString to fill the localized
        // template.
        return TextFactory.getText("ElementIdLocator.description",
            new Object[]{DataSourceRenderer.renderToText(_source)});
    }

    /**
     * Builds a locator whose id source is the fixed value id, created in a fresh
     * DataSourceInitializer context with a HumanDataSourceAuthor; each call returns a new
     * instance.
     */
    public static ElementLocator createExampleLocator() {
        FixedValueSource<RealBrowser> dsrc = new FixedValueSource<RealBrowser>( 
                        DataSourceInitializer.<RealBrowser>createNewContext(
                                        new HumanDataSourceAuthor()), 
                        "id"
                        );
                return new ElementIdLocator(dsrc);
    }
    
    // Values {
    private DataSource<RealBrowser> _source;
    // } Values
    
    private static final long serialVersionUID = 2471649719476331301L;
}
