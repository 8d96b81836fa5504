/*
 * Moves the mouse pointer over a page element through a Selenium Actions chain; performAction
 * receives the element already as a DOMElement. The default locator finds an element by an id read
 * from a fixed-value source holding "id". Its description reuses the HOVER step template, so in
 * step lists it reads the same as HoverAction.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;

import org.openqa.selenium.interactions.Actions;

public class MoveMouseAction extends ElementAction {
  
  public MoveMouseAction() {
    // The default id value is wrapped in a fixed-value source with a human author.
    this(new ElementIdLocator(new FixedValueSource<RealBrowser>(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "id")));
  }
  
  public MoveMouseAction(ElementLocator locator) {
    super(locator);
  }

  @Override
  protected void performAction(DOMElement element,
                               SteppedTestcaseExecutionContext context)
      throws TestcaseFailure {
    // build().perform() sends one pointer move to the element's position.
    new Actions(context.getBrowserInstance().getDriver()).moveToElement(element.getWebElement()).build().perform();
  }

  @Override
  public String toString() {
    // Formats with the HOVER template and the locator text passed through StringUtils.limit with
    // 80.
    return TranslatableTemplate.format(StepDescriptor.HOVER.getTranslatableTemplate(),
                                   StringUtils.limit(getLocator().toString(), 80));
  }

  private static final long serialVersionUID = 5122397855690338130L;

}
