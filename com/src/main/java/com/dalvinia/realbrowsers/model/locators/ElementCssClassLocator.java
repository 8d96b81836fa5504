/*
 * Finds the first element carrying a CSS class whose name comes from a datasource resolved on each
 * locate call. Selenium's lookup failures are turned into ElementLocatorFailure, and toString
 * renders the localized description from the unresolved source.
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
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Locates element by CSS class name.
 */
public class ElementCssClassLocator
    extends BaseLocator
{
    /**
     * Constructor for new <code>ElementCssClassLocator</code> instance.
     * 
     * @param css_class source for CSS class (string)
     */
    public ElementCssClassLocator(DataSource<RealBrowser> css_class)
    {
        _source = css_class;
    }

    @Override // per ElementLocator
    public ElementCssClassLocator replaceReferences(DataSourceReplacementContext<RealBrowser> ctx)
    {
        // Returns a new locator over the replaced source; this instance is left as is.
        return new ElementCssClassLocator(_source.replaceReferences(ctx));
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext search)
        throws TestcaseFailure
    {
        String value = ctx.getValueAsString(_source);
        try {
            // Selenium matches this value as one class name against the element's class attribute.
            WebElement e = search.findElement(By.className(value));
            return new DOMElement(e, this, getDescription(value));
        }
        catch (NoSuchElementException ex)
        {
            // A missing element reports the raw class value as the failure message, not the
            // localized description.
            throw new ElementLocatorFailure(value, ex);
        }
        catch (InvalidElementStateException ex)
        {
            // This three-argument form passes a message key plus the value, giving a distinct
            // message for an invalid element state.
            throw new ElementLocatorFailure(
                "ElementLocatorFailure.cssclass.InvalidElementStateException.message", value, ex);
        }
    }

    public void getDatasources(Collection<DataSource<RealBrowser>> result)
    {
        result.add(_source);
    }

    @Override
    public DataSource<RealBrowser> getDatasource()
    {
        // Returns the same source that locate resolves.
        return _source;
    }

    @Override
    public void setDatasource (DataSource<RealBrowser> source)
    {
        // Replaces the source in place, unlike replaceReferences, which builds a new locator.
        _source = source;
    }
    
    @Override
    public String toString()
    {
        // Describes the source itself rather than a resolved value, so it works without an
        // execution context.
        return TextFactory.getText(
            "ElementCssClassLocator.description",
            new Object[]{_source.toString()});
    }

    // Values {
    private DataSource<RealBrowser> _source;
    // } Values
    
    private static final long serialVersionUID = -8073751912966137304L;
}
