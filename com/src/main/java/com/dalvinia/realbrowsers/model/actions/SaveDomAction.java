/*
 * Saves the current page's markup to a temporary HTML file for later inspection. performAction
 * reads the live DOM through JavaScript, inserts a base tag that points at the page URL just after
 * the head tag, and writes the result to disk. Every outcome is reported on standard output, and
 * none of them fails the testcase. The description given at construction labels both the log lines
 * and the step text.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.openqa.selenium.JavascriptExecutor;

public class SaveDomAction implements BrowserAction {

  private String _description;
  
  public SaveDomAction(String description) {
   _description = description;
  }

  @Override
  public void prepareAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
  }

  /**
   * For example, the description "after login" with URL u gives "after login (u)".
   */
  private String getDescription(String url) {
    return _description + " (" + url + ")";
  }
  
  @Override
  public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
    // The URL is read first and used both for the log label and for the base href.
    final String startUrl = context.getBrowserInstance().getDriver().getCurrentUrl();

    String capturedPage = null;
    try {
      System.out.println("attempting to extract DOM for " + getDescription(startUrl));
      // The driver must implement JavascriptExecutor; the script returns the root element's
      // outerHTML as a string.
      capturedPage = (String) ((JavascriptExecutor) context.getBrowserInstance().getDriver()).executeScript("return document.documentElement.outerHTML;", new Object[0]);
      if(capturedPage == null) {
        System.out.println("Unable to extract DOM (null)");
        // With no markup returned, nothing is written and the action still succeeds.
        return;
      }
      
      // base entry pointing at the page URL
      final String baseEntry = "<base href=\"" + startUrl + "\"/>";
      // find head tag
      final StringBuilder capturedPageBuilder = new StringBuilder(capturedPage);
      // Only the exact tags "<head>" and "<HEAD>" are matched; otherwise the page is saved without
      // a base tag. Both tags are six characters long, so the insert offset fits either one:
      // "<html><head><title>" finds index 6, and the base tag goes in at 12, just before
      // "<title>".
      int headIndex = capturedPage.indexOf("<head>");
      if(headIndex < 0 ) {
        headIndex = capturedPage.indexOf("<HEAD>");
      }
      if(headIndex >= 0) {
        capturedPageBuilder.insert(headIndex + "<head>".length(), baseEntry); 
        capturedPage = capturedPageBuilder.toString(); // get the modified string
      } 
      
      final FileOutputStream fos;
      // The file is created in the system temporary directory with a generated name between
      // "DOMcapture-" and ".html".
      final File f = File.createTempFile("DOMcapture-", ".html");
      System.out.println("saving DOM to file: " + f.getAbsolutePath());
      fos = new FileOutputStream(f);
      // getBytes uses the platform's default charset.
      final byte[] b = capturedPage.getBytes();
      fos.write(b);
      fos.close();
      
    } catch (IOException e) {
      // A write failure is printed along with the captured markup, and the action returns normally
      // so the testcase continues.
      System.out.println("Unable to save DOM");
      e.printStackTrace();
      System.out.println("DOM: \n" + capturedPage);
      return;
    }

  }

  @Override
  public void getDatasources(Collection<DataSource<RealBrowser>> datasources) {
    // no datasources
  }

  @Override
  public void replaceDatasources(DataSourceReplacementContext drc) {
    // no datasources
  }

  @Override
  public String toString() {
    return TextFactory.getText("SaveDomAction.event", _description);
  }

  private static final long serialVersionUID = -3660848383991993481L;
}
