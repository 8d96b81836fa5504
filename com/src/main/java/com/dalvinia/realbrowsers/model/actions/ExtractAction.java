/*
 * Reads a value from a browser data source during playback and stores its raw bytes as a named
 * variable in the virtual user's state. A new instance reads the page title into the variable
 * "foo" unless it is given another source and name. The action reports its single source through
 * getDatasources so callers can collect it and rewrite it with replaceDatasources. The two
 * Selector constants let an editor read or change the source and the variable name on a step that
 * wraps this action.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class ExtractAction extends BaseBrowserAction{

  /**
   * Defaults to the title source and the variable name "foo".
   */
  public ExtractAction(){
    this(getDefaultSource(), "foo");
  }
  
  public static DataSource<RealBrowser> getDefaultSource(){
    return BrowserSources.TITLE;
  }
  
  public ExtractAction(DataSource<RealBrowser> source, String variable_name){
    super();
    _source = source;
    _variable_name = variable_name;
  }
  
  @Override
  public void performAction(SteppedTestcaseExecutionContext context)
      throws TestcaseFailure {
    try {
      // The value is kept as bytes, so the stored variable holds the resolved data without a
      // string conversion.
      final byte[] source_bytes = DataSourceAssembler.getValueAsByteArray(context, _source);
      context.getVirtualUser().getUserState().setVariable(_variable_name, source_bytes);
    } catch (DatasetExhaustedError e) {
      // An exhausted dataset is raised as a FatalBVUFailure rather than an ordinary testcase
      // failure, with the original error kept as the cause.
      throw new FatalBVUFailure(e.toString(), e);
    } catch (OutOfDataError e) {
      final Throwable cause = e.getCause();
      // When the source failed with a TestcaseFailure of its own, that failure is rethrown
      // unwrapped so its message reaches the report; any other cause becomes a generic resolution
      // failure.
      if(cause instanceof TestcaseFailure){
        throw (TestcaseFailure)cause;
      } else {
        throw new TestcaseFailure("Unable to resolve datasource", e);     
      }
    }
  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources){
    datasources.add(_source);
  }
  
  @Override
  public String toString() {
    // The name comes from getVariableName, so a null name is shown as "foo"; both texts pass
    // through StringUtils.limit with 80 before formatting.
    return TranslatableTemplate.format(StepDescriptor.EXTRACT.getTranslatableTemplate(),
                                       StringUtils.limit(_source.toString(), 80), 
                                       StringUtils.limit(getVariableName(), 80));
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext<RealBrowser> drc) {
    // replaceReferences returns a source, and the result replaces the field.
    _source = _source.replaceReferences(drc);
  }

  private static final long serialVersionUID = 2731739793940574895L;

  private String _variable_name;

  private DataSource<RealBrowser> _source;
  
  public DataSource<RealBrowser> getSource() {
    return _source;
  }

  public void setSource(DataSource<RealBrowser> source) {
    this._source = source;
  }

  public String getVariableName() {
    // A null name is set to "foo" and kept, so later reads and toString agree.
    if(_variable_name == null){
      _variable_name = "foo";
    }
    return _variable_name;
  }

  public void setVariableName(String variable_name) {
    this._variable_name = variable_name;
  }
  
  /**
   * The casts assume a SingleActionStep whose action is an ExtractAction; any other step throws
   * ClassCastException. set changes the action in place and returns the same step.
   */
  public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
    @Override
    public DataSource<RealBrowser> get(Step step) {
      return ((ExtractAction)((SingleActionStep)step).getAction()).getSource();
    }
    @Override
    public Step set(Step step, DataSource<RealBrowser> datasrc) {
      ((ExtractAction)((SingleActionStep)step).getAction()).setSource(datasrc);
      return step;
    }
  };

  public static final Selector<Step, String> VARIABLE_NAME = new Selector<Step, String>() {
    @Override
    public String get(Step step) {
      // Reads through getVariableName, so a null name comes back as "foo".
      return ((ExtractAction)((SingleActionStep)step).getAction()).getVariableName();
    }
    @Override
    public Step set(Step step, String name) {
      ((ExtractAction)((SingleActionStep)step).getAction()).setVariableName(name);
      return step;
    }
  };
}
