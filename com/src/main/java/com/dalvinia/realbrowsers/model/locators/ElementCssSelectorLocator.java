/*
 * Finds the first element matching a CSS selector string that a datasource supplies on each locate
 * call. Missing elements and invalid element state both end in an ElementLocatorFailure carrying
 * the raw selector, while toString and the inherited getDescription give localized text.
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
 * Locates element by general CSS selector.
 */
public class ElementCssSelectorLocator
    extends BaseLocator
{
    /**
     * Constructor for new <code>ElementCssSelectorLocator</code> instance.
     * 
     * @param css_selector source for CSS selector (string)
     */
    public ElementCssSelectorLocator(DataSource<RealBrowser> css_selector)
    {
        _source = css_selector;
    }

    @Override // per ElementLocator
    public ElementCssSelectorLocator replaceReferences(DataSourceReplacementContext<RealBrowser> ctx)
    {
        // Builds a new locator over the replaced source instead of changing this one.
        return new ElementCssSelectorLocator(_source.replaceReferences(ctx));
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext search)
            throws TestcaseFailure
    {
        String value = ctx.getValueAsString(_source);
        try {
            // Only the first match in document order is returned, even when the selector hits
            // several elements.
            WebElement e = search.findElement(By.cssSelector(value));
            return new DOMElement(e, this, getDescription(value));
        }
        catch (NoSuchElementException ex)
        {
            // The raw selector, not the localized description, becomes the failure message.
            throw new ElementLocatorFailure(value, ex);
        }
        catch (InvalidElementStateException ex)
        {
            // An invalid element state is reported the same way as a missing element.
            throw new ElementLocatorFailure(value, ex);
        }
    }

    public void getDatasources(Collection<DataSource<RealBrowser>> result)
    {
        // The single selector source is the only datasource this locator exposes.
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
        // Changes this instance in place; locate picks up the new source on its next call.
        _source = source;
    }
    
    @Override
    public String toString()
    {
        // Renders the source's own toString into the localized template, without resolving its
        // value.
        return TextFactory.getText(
            "ElementCssSelectorLocator.description",
            new Object[]{_source.toString()});
    }

    // Values {
    private DataSource<RealBrowser> _source;
    // } Values
    
    private static final long serialVersionUID = -8073751912966137304L;
}
