/*
 * Browser step that returns the WebDriver's focus from any selected frame to the page's top-level
 * document; it has no inputs, so it needs no preparation and reports no data sources.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class SelectDefaultFrameAction implements BrowserAction
{
    public SelectDefaultFrameAction()
    {
    }

    public void prepareAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException
    {
    }
    
    public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException
    {
    	// Undoes earlier frame selections in one call, however deeply frames were nested, so later
    	// element lookups search the main page.
    	context.getBrowserInstance().getDriver().switchTo().defaultContent();
	}
	
	public void getDatasources(Collection<DataSource<RealBrowser>> result)
	{		
	}
	
	public void replaceDatasources(DataSourceReplacementContext context)
	{		
	}

	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.SELECT_DEFAULT_FRAME.getTranslatableTemplate(), new Object[0]);
	}
        
    private static final long serialVersionUID = 2157407233329847481L;
}
