/*
 * Switches the browser back to the window it was using before the current one, delegating the
 * switch to the browser instance. A successful switch ends quietly; a false result or a missing
 * window is reported as a TestcaseFailure. It has no data sources, and its description uses the
 * CLOSE_WINDOW step template.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchWindowException;

public class ReturnToPreviousWindowAction extends BaseBrowserAction {

  public ReturnToPreviousWindowAction() {
    super();
  }
  
  @Override
  public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
    
        try {
          // A true result means the previous window was restored.
          if (context.getBrowserInstance().returnToPreviousWindow()) {
            return;
          }
        } 
        catch (NoSuchWindowException e) {
          // A missing window is only logged here, then leads to the same failure as a false
          // result.
          Debug.log.out("ReturnToPreviousWindowAction.performAction()", e);                                          
        }
        
        // previous window could not be restored
        throw new TestcaseFailure(TextFactory.getText("ReturnToPreviousWindowAction.not_found"));
    }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources) {
   // no datasources for close action
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext drc) {
   // no datasources to replace for close action
  }

  @Override
  public String toString() {
    // Uses the CLOSE_WINDOW step template with no arguments.
    return TranslatableTemplate.format(StepDescriptor.CLOSE_WINDOW.getTranslatableTemplate());
  }

  private static final long serialVersionUID = -8446364052998484936L;

}
