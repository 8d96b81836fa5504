/*
 * Single enum constant that carries no datasource of its own and instead borrows the locator of a
 * later step. locate looks up the current step, scans the testcase's flattened steps after it for
 * the first single-action step with an element action, and delegates to that action's locator; a
 * navigation action found first, or no match at all, makes locate throw ElementLocatorFailure.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.NavigationAction;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.ElementLocatorFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.List;

import org.openqa.selenium.SearchContext;

/**
 * Represents locator for element that will be located in next step for
 * testcase of which current step is part: the locator of the next element
 * action step is used, unless a navigation step comes first.
 */
public enum ElementLocatedInNextStep
    implements ElementLocator
{
    ELEMENT_LOCATED_IN_NEXT_STEP;

    
    @Override
    public String getDescription (String value)
    {
        // Ignores the value argument; the text is the same for every call.
        return TextFactory.getText("ElementLocatedInNextStep.description");
    }

    @Override
    public DOMElement locate(SteppedTestcaseExecutionContext ctx, SearchContext root)
        throws TestcaseFailure
    {
        ElementLocator loc = getElementLocatedInNextStep(ctx);
        if (loc != null)
        {
            // Delegates with the same context and root, so the borrowed locator searches where
            // this one was asked to.
            return loc.locate(ctx, root);
        }
        else {
            throw new ElementLocatorFailure(toString(), null);
        }
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> result)
    {
    }

    @Override
    public ElementLocatedInNextStep replaceReferences(
        DataSourceReplacementContext ctx)
    {
        // With no datasources there is nothing to replace, so the constant itself is returned.
        return this;
    }

    public String toString()
    {
        return TextFactory.getText("ElementLocatedInNextStep.description");
    }

    public static ElementLocator getElementLocatedInNextStep (SteppedTestcaseExecutionContext ctx)
    {
        Step current = ctx.getVirtualUser().getCurrentTestcaseStep();
        List<Step> lst = Steps.getAllDescendants(ctx.getVirtualUser().getTestCase().toStep());
        // If the current step is not in the list, indexOf gives -1 and the scan starts at 0.
        // Example: for steps [A, B current, C navigation, D element] the scan starts at C and
        // returns null.
        int idx = 1+lst.indexOf(current);
        for (int index = idx; index < lst.size(); index++)
        {
            // Steps of other kinds are skipped, as are single-action steps whose action is neither
            // an element nor a navigation action.
            if (lst.get(index) instanceof SingleActionStep)
            {
                Step step = lst.get(index);
                BrowserAction act = step.getAction();
                if (act instanceof ElementAction)
                {
                    return ((ElementAction)act).getLocator();
                }
                else
                if (act instanceof NavigationAction)
                    return null;
            }
        }
        return null;
    }

    private static final long serialVersionUID = -2241062325878214189L;
}
