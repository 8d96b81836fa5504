/*
 * Moves the browser one entry forward in its history through the WebDriver navigation interface.
 * It implements NavigationAction directly rather than extending BaseBrowserAction, so it supplies
 * its own empty prepareAction, and it has no data sources to report or replace.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class ForwardAction implements NavigationAction{

  private static final long serialVersionUID = 8966141168378521250L;

  /**
   * Going forward needs no setup before performAction.
   */
  @Override
  public void prepareAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
  }

  @Override
  public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
    // Any WebDriver exception here propagates unchanged; none is turned into a TestcaseFailure.
    context.getBrowserInstance().getDriver().navigate().forward();
  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources) {
    // no datasources

  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext drc) {
  // no datasources from which to replace anything

  }

  @Override
  public String toString() {
    return TranslatableTemplate.format(StepDescriptor.FORWARD.getTranslatableTemplate());
  }
}
