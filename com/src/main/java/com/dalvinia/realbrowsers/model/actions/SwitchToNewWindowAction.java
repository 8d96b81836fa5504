/*
 * Waits for a new browser window and switches to it. It polls the browser instance every
 * WaitAction.DEFAULT_POLL_PERIOD until the switch succeeds or WaitAction.DEFAULT_TIMEOUT has
 * passed. If time runs out, it throws a TestcaseFailure.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Switches to a new window, polling until one is available or the default timeout passes.
 * 
 */
public class SwitchToNewWindowAction extends BaseBrowserAction {

    private static final long serialVersionUID = -3368723295481785043L;

    @Override
    public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure {
        // The deadline is fixed once, before the first attempt, so time spent inside
        // switchToNewWindow counts against the timeout.
        long timeout_time = System.currentTimeMillis() + WaitAction.DEFAULT_TIMEOUT;
        while(System.currentTimeMillis() < timeout_time) {
            // Tried before any sleep, so a window that is already open is taken at once.
            if (context.getBrowserInstance().switchToNewWindow()) {
                return;
            }
            try {
                // A sleep that starts just before the deadline can run past it by up to one poll
                // period before the loop exits.
                Thread.sleep(WaitAction.DEFAULT_POLL_PERIOD);
            } catch (InterruptedException e) {
                // terminate loop when asked to do so
                return;
            }
        }
        // Reached only when the deadline passed without a successful switch.
        throw new TestcaseFailure(TextFactory.getText("SwitchToNewWindowAction.not_found"));
    }

    @Override
    public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
        // No data sources involved
    }

    @Override
    public void replaceDatasources(DataSourceReplacementContext context) {
        // No data sources involved
    }

    @Override
    public String toString() {
        // The NEW_WINDOW template is formatted with no arguments.
        return TranslatableTemplate.format(StepDescriptor.NEW_WINDOW.getTranslatableTemplate());
    }
}
