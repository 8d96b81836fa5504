/*
 * Polls a condition until it holds or a timeout passes, then fails with a WaitTimeoutFailure that
 * carries the elapsed milliseconds. It has no data sources, so both data source hooks do nothing.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.WaitTimeoutFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class WaitAction extends BaseBrowserAction {

	public WaitAction(Condition condition) {
		_condition = condition;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure, InterruptedException {
		long start_time = System.currentTimeMillis();
		// The deadline is checked before each evaluation, so with the defaults of 30000 ms and 100
		// ms sleeps the condition runs roughly 300 times. Once a sleep ends past the deadline, no
		// further evaluation is made.
		while (System.currentTimeMillis() < start_time + DEFAULT_TIMEOUT) {
			if (_condition.evaluate(context).isTrue()) {
				return;
			} else {
				Thread.sleep(DEFAULT_POLL_PERIOD);
			}
		}
		throw new WaitTimeoutFailure(System.currentTimeMillis() - start_time);
	}

	public void getDatasources(Collection<DataSource<RealBrowser>> accumulator) { }

	public void replaceDatasources(DataSourceReplacementContext context) { }
	
	public String toString() {
		return TextFactory.getText("WaitAction.description", _condition.getDescription());
	}

	private Condition _condition;

	public static long DEFAULT_POLL_PERIOD = 100;
	public static long DEFAULT_TIMEOUT = 30000;
	
	private static final long serialVersionUID = -5224898157198059380L;

}
