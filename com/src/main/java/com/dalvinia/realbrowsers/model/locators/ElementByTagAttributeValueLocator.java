/*
 * Finds the first element in the search context whose attribute, named by one datasource, equals
 * the string from a second datasource. Both strings are resolved on each locate call and spliced
 * into an XPath; unlike the single-source locators, getDatasource gives null and setDatasource
 * does nothing, so a caller using the single-datasource interface sees no source here.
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
 * Locates element by regular attribute/value pair.
 */
public class ElementByTagAttributeValueLocator
    extends BaseLocator
{
    public ElementByTagAttributeValueLocator (
        DataSource<RealBrowser> tag_name_str,
        DataSource<RealBrowser> tag_value_str)
    {
        _name_source = tag_name_str;
        _value_source = tag_value_str;
    }

    @Override // per ElementLocator
    public ElementByTagAttributeValueLocator replaceReferences
        (DataSourceReplacementContext<RealBrowser> ctx)
    {
        // Replaces both sources and returns a new locator, leaving this one unchanged.
        return new ElementByTagAttributeValueLocator(
            _name_source.replaceReferences(ctx),
            _value_source.replaceReferences(ctx)
            );
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext search) throws TestcaseFailure
    {
        String tag_name = ctx.getValueAsString(_name_source); // "id"
        String tag_value = ctx.getValueAsString(_value_source); 
        
        try {
            WebElement e = search.findElement(By.xpath("//*["
                + "@"+tag_name+"" + "=\""+ tag_value + "\"]"));
            // Uses the two-argument getDescription below, not the inherited one-argument form.
            return new DOMElement(e, this, getDescription(tag_name, tag_value));
        }
        catch (NoSuchElementException ex)
        {
            // The failure message names both the attribute and the value that were searched for.
            throw new ElementLocatorFailure(
                getDescription(tag_name, tag_value),
                ex);
        }
    }

    public void getDatasources(Collection<DataSource<RealBrowser>> result)
    {
        // Adds the name source first, then the value source.
        result.add(_name_source);
        result.add(_value_source);
    }

    @Override
    public DataSource<RealBrowser> getDatasource()
    {
        // No single main source exists here, so null is returned.
        return null;
    }

    @Override
    public void setDatasource (DataSource<RealBrowser> source)
    {
    }

    // API {
    public String getDescription (String name, String value)
    {
        // Fills the localized template with name and value in that order.
        return TextFactory.getText("ElementByTagAttributeValueLocator.description",
            new Object[]{name, value});
    }
    // } API
    
    public String toString()
    {
        return "element[attribute "+_name_source+"="+_value_source+"]";
    }

    // Values {
    private DataSource<RealBrowser> _name_source;
    private DataSource<RealBrowser> _value_source;
    // } Values
    
    private static final long serialVersionUID = 1073809107513490839L;

}
