/*
 * Finds an element by visible text, value or title, searching buttons, submit inputs, links,
 * labels, titled elements and exact-text nodes in one XPath union. locate resolves the string
 * through the execution context, locateWithoutExceptions probes positions 1 to 12 of that union
 * and returns the first displayed match, and a null result is turned into an ElementLocatorFailure
 * carrying the localized description.
 */
package com.dalvinia.realbrowsers.model.locators;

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
 * Locator by text.
 */
public class ByTextLocator
    extends BaseLocator
{
    public ByTextLocator (DataSource<RealBrowser> label)
    {
        _source = label;
    }

    @Override // per ElementLocator
    public ByTextLocator replaceReferences(DataSourceReplacementContext<RealBrowser> ctx)
    {
        // Builds a new locator around the replaced source rather than changing this one.
        return new ByTextLocator(_source.replaceReferences(ctx));
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext search)
        throws TestcaseFailure
    {
        // Goes through getDatasource so a subclass that overrides it supplies the text.
        String text = ctx.getValueAsString(getDatasource());

        WebElement element = locateWithoutExceptions(search, text);
        if (element == null)
            throw new ElementLocatorFailure(getDescription(text), null);
        else
            return new DOMElement(element, this, getDescription(text));
    }

    private static String constructXPathQuery (String text, int pos)
    {
        // An apostrophe in the text switches the literal to double quotes, or to concat() when
        // both quote kinds appear.
        String literal = BaseLocator.xpathLiteral(BaseLocator.escapeForXPath(text));
        String q_button = "//button[contains(., "+literal+")]";
        String q_submit = "//input[@value="+literal+"]";
        String q_link = "//a[contains(., "+literal+")]";
        String q_label = "//label[contains(., "+literal+")]";
        String q_title = "//*[@title="+literal+"]";
        String q_node = "//*[text()="+literal+"]";
        String xpath
            = "("
            + q_button
            + "|" + q_submit
            + "|" + q_link
            + "|" + q_label
            + "|" + q_title
            + "|" + q_node
            + ")["+pos+"]";
        return xpath;
    }
    
    // Tries the first matches in order and returns the first displayed one.
    private static WebElement locateWithoutExceptions (SearchContext search, String text)
    {
        try {
            // findElement throws when no node exists at pos, which ends the search early and
            // yields null; matches beyond position 12 are never considered.
            for (int pos = 1; pos <= 12; pos++)
            {
                String xpath = constructXPathQuery(text, pos);
                WebElement e = search.findElement(By.xpath(xpath));
                // Skips hidden matches, so a hidden button ahead of a visible link still lets the
                // link win.
                if (e != null && e.isDisplayed())
                    return e;
            }
            return null;
        }
        catch (org.openqa.selenium.NoSuchElementException ex)
        {
            return null;
        }
    }

    @Override // per CanReplaceDatasources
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
        _source = source;
    }
    
    public String toString()
    {
        return "text["+_source.toString()+"]";
    }

    // Values {
    private DataSource<RealBrowser> _source;
    // } Values
    
    private static final long serialVersionUID = -5077925170162913032L;
}
