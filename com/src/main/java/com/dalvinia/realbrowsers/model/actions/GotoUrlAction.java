package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.WebDriverException;

public class GotoUrlAction extends BaseBrowserAction implements NavigationAction {

  public GotoUrlAction(String a_url) {
    // A new initializer context with a human author is created for each source built here.
    _source = new FixedValueSource<RealBrowser>(DataSourceInitializer
                            .createNewContext(new HumanDataSourceAuthor()),a_url);
  }

  public GotoUrlAction(DataSource source) {
    _source = source;
  }

  public GotoUrlAction() {
    this("http://");
  }

  @Deprecated
  private String _url; // url is functionality superceded by datasource

  @Override
  public void performAction(SteppedTestcaseExecutionContext context)
      throws TestcaseFailure {
    // The URL is resolved before the try block, so errors while resolving the source are not
    // handled by the catch below.
    final String url = context.getValueAsString(_source);
    try {
      context.getBrowserInstance().getDriver().get(url);
    } catch (WebDriverException e) {
      // Only driver errors whose message contains "URL" become a TestcaseFailure carrying the URL;
      // any other WebDriverException is rethrown as it is.
      if(e.getMessage().contains("URL")){
        throw new TestcaseFailure(TextFactory.getText("GotoUrlFailure.description", url), e);        
      } else {
        throw e;
      }
    }
  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources) {
    datasources.add(_source);
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext drc) {
  _source = _source.replaceReferences(drc);
  }

  @Override
  public String toString() {
    // A value left in _url becomes a fixed-value source that replaces the current one, and _url is
    // cleared, so the conversion happens only once.
    if(_url != null) {
      _source = new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),_url);
      _url = null;
    }
    return TranslatableTemplate.format(StepDescriptor.GOTO.getTranslatableTemplate(), 
                                   StringUtils.limit(_source.toString(), 80));
  }

  public DataSource getSource() {
    return _source;
  }

  public void setSource(DataSource a_source) {
    this._source = a_source;
  }

  private static final long serialVersionUID = 4211514058573232325L;

  private DataSource _source;
  
  /**
   * The casts assume a SingleActionStep holding a GotoUrlAction; set changes that action in place
   * and returns the same step.
   */
  public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
    
    @Override
    public DataSource<RealBrowser> get(Step entity) {
      return ((GotoUrlAction)((SingleActionStep)entity).getAction()).getSource();
    }
    
    @Override
    public Step set(Step entity, DataSource<RealBrowser> value) {
      ((GotoUrlAction)((SingleActionStep)entity).getAction()).setSource(value);        
      return entity;
    }
  };
}
