/*
 * Maximum-duration goal for an HTTP transaction, measured through the transaction's metrics.
 * evaluate returns a failure only when that duration exceeds the maximum, and null otherwise.
 * Unlike the page goal, its constructor leaves LAST_ENTERED untouched.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class TransactionDurationGoal extends DurationGoal implements PerformanceGoal<HttpTransaction> {
	
	public TransactionDurationGoal(int max_duration_ms) {
		super(max_duration_ms);
	}
	
	@Override
	public PerformanceGoalFailure evaluate(final HttpTransaction transaction) throws IllegalArgumentException {
		// The comparison is strict. For example, a maximum of 1000 and a duration of 1300 yield a
		// failure listing 1300, 1000 and the 300 ms overshoot, each formatted as seconds.
		if(transaction.getMetrics().getDuration() > this.getMaxDuration()) {
			return new PerformanceGoalFailure(TextFactory.getText("TransactionDurationGoal.failure", 
					new Object[]{NumberUtil.formatDurationMillisAsSeconds(transaction.getMetrics().getDuration()),
					NumberUtil.formatDurationMillisAsSeconds(this.getMaxDuration()),
					NumberUtil.formatDurationMillisAsSeconds(transaction.getMetrics().getDuration() - this.getMaxDuration())}));
		}
		return null;
	}
	
	@Override
	public String getDescription() {
		// Shows the raw millisecond number followed by the abbreviation text, not a human-readable
		// duration.
		return TextFactory.getText("Transaction_Duration") + " <= " + this.getMaxDuration() + TextFactory.getText("milliseconds.abbr");
	}
	
	/**
	 * Saves the last goal entered by the user below zero is not available.
	 */
	public static int LAST_ENTERED = -1;

	static final long serialVersionUID = -5557471148748507221L;	

}
