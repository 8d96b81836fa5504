package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.CanReplaceDatasources;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

import org.openqa.selenium.SearchContext;

/**
 * Interface for locating web elements.
 */
public interface ElementLocator
    extends Serializable, CanReplaceDatasources<RealBrowser>
{
    /**
     * Locate the actual DOM element in live web browser.
     * 
     * @throws TestcaseFailure
     */
    DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext root)
        throws TestcaseFailure;

    /**
     * Implementation of <code>CanReplaceDatasources</code> interface. 
     */
    void getDatasources (Collection<DataSource<RealBrowser>> result); // per CanReplaceDatasources

    /**
     * Implementation of <code>CanReplaceDatasources</code> interface. 
     */
    ElementLocator replaceReferences (DataSourceReplacementContext<RealBrowser> ctx);

    /**
     * @return force-localized description for the human.
     */
    public String getDescription(String value);
}
