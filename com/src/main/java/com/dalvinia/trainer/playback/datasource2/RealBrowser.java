/*
 * Assembler view for real-browser playback, giving the stepped testcase execution context and a
 * Selenium WebDriver, whose lookup may throw TestcaseFailure.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.WebDriver;

public interface RealBrowser extends IDataSourceAssembler
{
   public SteppedTestcaseExecutionContext getContext();
   public WebDriver getDriver() throws TestcaseFailure;
}
