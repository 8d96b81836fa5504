/*
 * Waits for a JavaScript alert and answers it by dismissing it, accepting it, or typing text and
 * then accepting it. performAction polls the driver for an alert every DEFAULT_POLL_PERIOD
 * milliseconds until the wait duration runs out, and then fails with a TestcaseFailure naming that
 * wait. In interactive replay mode it pauses for a second before answering, and again after
 * typing. getDatasources and replaceDatasources leave both the collection and the text source
 * untouched.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;

import java.util.Collection;

import org.openqa.selenium.Alert;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.NoAlertPresentException;

public class HandleAlertAction extends BaseBrowserAction {

  /**
   * The text to type is left null, so this form suits DISMISS or ACCEPT.
   */
  public HandleAlertAction(AlertResponse response) {
    this._response = response;
    this._text_to_type = null;
  }

  /**
   * Providing text always selects TYPE_AND_ACCEPT.
   */
  public HandleAlertAction(DataSource text_to_type) {
    this._response = AlertResponse.TYPE_AND_ACCEPT;
    this._text_to_type = text_to_type;
  }
  
  public enum AlertResponse {
    DISMISS,
    ACCEPT,
    TYPE_AND_ACCEPT
  }

  @Override
  public void performAction(SteppedTestcaseExecutionContext context)
      throws TestcaseFailure, InterruptedException {

    // start timer
    Duration wait_time = getWaitDuration();
    // Absolute deadline in milliseconds. With the default of 5 seconds it is now plus 5000, which
    // at a 100 ms poll allows roughly 50 attempts.
    long maxtime = (System.currentTimeMillis() + wait_time.toMilliSeconds());

    while (System.currentTimeMillis() < maxtime) {
      
      try { // get element
        
        // When no alert is open this throws NoAlertPresentException, which the catch below turns
        // into another poll.
        Alert alert = context.getBrowserInstance().getDriver().switchTo().alert();

        // Give some time for recording to know which dialog is present
        if(context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
          Thread.sleep(1000);
        }
        
        // switch upon the response
        switch(_response){
        case ACCEPT:
          alert.accept();
          break;
        case DISMISS:
          alert.dismiss();
          break;
        case TYPE_AND_ACCEPT:
          // The text is resolved only once an alert has been found.
          final String text_to_type = context.getValueAsString(_text_to_type);

          try {
            alert.sendKeys(text_to_type);
          }
          catch (ElementNotVisibleException e) {
            // The failure carries only the message text and does not attach the caught exception.
            throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.cannot_type_text_to_dialog"));  
          } 
          
          // Give some time for recording to know which text was sent
          if(context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)) {
            Thread.sleep(1000);
          }
          alert.accept();
          break;
        }
        
        // Returns the driver to the page's default content once the alert is handled.
        context.getBrowserInstance().getDriver().switchTo().defaultContent(); // switch back to original without altering iframe
        return; // success!
        
      } catch (NoAlertPresentException e) {
        // An interrupt during this sleep propagates as InterruptedException and ends the wait.
        Thread.sleep(DEFAULT_POLL_PERIOD);
        continue;
      }
    } // no alert present within the wait time
    throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.alert_not_found", wait_time.toString()));
  }

  @Override
  public String toString() {
    return TextFactory.getText("HandleAlertAction.event");
  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources) {
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext drc) {
  }
  
  /**
   * Public and not final, so one value is shared by all instances.
   */
  public static long DEFAULT_POLL_PERIOD = 100; // 100ms

  private static Duration DEFAULT_WAIT_PERIOD = new Duration(5, Duration.Unit.SECONDS);
  
  /**
   * With no duration set, each call returns a new Duration built from the 5-second default.
   */
  public Duration getWaitDuration() {
    if (_wait_duration == null){
      return new Duration(DEFAULT_WAIT_PERIOD);
    }
    return _wait_duration;
  }
  
  public AlertResponse getResponse(){
    return _response;
  }
  
  public DataSource getTextToType(){
    return _text_to_type;    
  }
  
  /**
   * Sets the response and its text together so they stay consistent.
   */
  public void setResponse(AlertResponse response, DataSource text){
    this._response = response;
    this._text_to_type = text;
  }

  // persistable fields
  private AlertResponse _response = AlertResponse.DISMISS;
  private DataSource _text_to_type; // for TYPE_AND_ACCEPT response - text to type
  private boolean _optional = false; // ignore if not present
  private Duration _wait_duration; // maximum time to wait to automatically complete the action if optional is false

  private static final long serialVersionUID = 5202310768741441610L;

 
}
