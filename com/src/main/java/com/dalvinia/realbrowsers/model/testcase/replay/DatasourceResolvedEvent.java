/*
 * Records the value a data source produced for a step. Both source and value are stored as
 * strings, so the event never holds the DataSource object itself.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;

public class DatasourceResolvedEvent extends BrowserTestcaseStepEvent {

  public DatasourceResolvedEvent(Step step, DataSource source, String value) {
    super(BrowserTestcaseStepEventType.DatasourceResolved, step);
    // The source's toString text is what appears later in the display message.
    _source = source.toString();
    _value = value;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getBaseMessage() {
    return TextFactory.getText("BrowserTestcaseStepEvent.DatasourceResolved", new Object[]{_source, _value});
  }
  
  private static final long serialVersionUID = 7845674644265738204L;
  
  private String _source;
  private String _value;
}
