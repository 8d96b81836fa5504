/*
 * Browser step that moves the WebDriver's focus to another browser window, named by text from a
 * data source. An empty text hands the choice to the browser instance's switchToNewWindow; any
 * other text is passed to Selenium as a window name or handle.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchWindowException;

public class SelectWindowAction extends BaseBrowserAction
{
    public SelectWindowAction(DataSource window_name)
    {
    	_window_name = window_name;
    }
    
    public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		String nameOrHandle = context.getValueAsString(_window_name);
		try
		{
			if ( nameOrHandle.equals("") )
				context.getBrowserInstance().switchToNewWindow();
			else
				context.getBrowserInstance().getDriver().switchTo().window(nameOrHandle);
		}
		catch (NoSuchWindowException e)
		{
			// Selenium's NoSuchWindowException for an unknown name or handle becomes a
			// TestcaseFailure naming the requested window.
			throw new TestcaseFailure("Window '" + nameOrHandle + "' was not found");
		}
	}
	
	public void getDatasources(Collection<DataSource<RealBrowser>> result)
	{
		result.add(_window_name);
	}
	
	public void replaceDatasources(DataSourceReplacementContext context)
	{
		_window_name = _window_name.replaceReferences(context);
	}
	
	public DataSource getSource()
	{
		return _window_name;
	}

    private DataSource _window_name;
    
    private static final long serialVersionUID = 5202310768741441610L;
    
	public String toString()
	{
		// The data source object itself, not its resolved value, fills the event text.
		return TextFactory.getText("SelectWindowAction.event", new Object[]{_window_name});
	}
}
