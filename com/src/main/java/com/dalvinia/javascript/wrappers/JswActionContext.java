/*
 * Exposes a stepped testcase execution context to scripts through narrow accessors: user state,
 * WebDriver, a download helper and message logging. Each accessor reads through to the context
 * when it is called, and the state and helper wrappers are built anew on every call.
 */
package com.dalvinia.javascript.wrappers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;

import org.openqa.selenium.WebDriver;

public class JswActionContext
{
   private SteppedTestcaseExecutionContext _context;
   
   public JswActionContext( SteppedTestcaseExecutionContext context )
   {
      _context = context;
   }
   
   public JswUserState getUserState()
   {
      return new JswUserState( _context.getVirtualUser().getUserState() );
   }
   
   public WebDriver getDriver() throws TestcaseFailure
   {
      return _context.getBrowserInstance().getDriver();
   }
   
   public BvuDownloadHelper getDownloadHelper() throws TestcaseFailure
   {
      // Throws when the browser instance is not a ChromeBrowserInstance, because the helper's
      // constructor checks this.
      return new BvuDownloadHelper( _context );
   }
   
   public void logMessage( String message )
   {
      _context.recordEvent( new BrowserTestcaseEvent( BrowserTestcaseEventType.UserDefined, message ) );
   }

}
