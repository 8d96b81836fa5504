/*
 * Base for commands that walk a test case. Execute sends the EXECUTE event first, then runs an
 * enumerator over the test case with this command as its listener. The listener callbacks do
 * nothing here, so subclasses override the ones they need for each test case and page visited.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerator;

public abstract class TestcaseTraversalCommand extends Command implements HTTPTestCaseEnumerationListener {

  protected HTTPTestCase _testcase;

  protected TestcaseTraversalCommand(String name, HTTPTestCase testcase) {
    super(name, HTTPTestCase.class);
    this._testcase = testcase;
  }

  public void execute() {
    this.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
    TestCaseEnumerator tc_enum = new TestCaseEnumerator(_testcase, this);
    tc_enum.enumerate();
  }

  @Override
  public void testCase(HTTPTestCase tc, int repeat) {
  }

  @Override
  public void testCaseCompleted(HTTPTestCase tc) {
  }

  @Override
  public void webPage(WebPage wp, int instance) {
  }

  @Override
  public void webPageCompleted(WebPage wp) {
  }

  public boolean referencesObject(Object obj) {
    return obj == _testcase;
  }

}
