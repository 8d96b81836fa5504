/*
 * Maximum-duration goal for a web page. evaluate returns a failure with a formatted message only
 * when the page took longer than the maximum, and null otherwise. Any two PageDurationGoal
 * instances compare equal when their maximums match. Every construction records its maximum in the
 * static LAST_ENTERED, which all instances share.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.List;

public class PageDurationGoal extends DurationGoal implements PerformanceGoal<WebPage> {

	public PageDurationGoal(final int max_duration_ms) {
		super(max_duration_ms);
		LAST_ENTERED = max_duration_ms;
	}

	@Override
	public PerformanceGoalFailure evaluate(final WebPage page) throws IllegalArgumentException {
		// The comparison is strict, so a page exactly at the maximum passes. For example, with a
		// maximum of 2000 and a duration of 2500, the failure gets 2500, 2000 and 500 ms, each
		// formatted as seconds.
		if(page.getDuration() > this.getMaxDuration()) {
			return new PerformanceGoalFailure(TextFactory.getText("WebPageDurationGoal.failure", 
					new Object[]{NumberUtil.formatDurationMillisAsSeconds(page.getDuration()),
					NumberUtil.formatDurationMillisAsSeconds(this.getMaxDuration()),
					NumberUtil.formatDurationMillisAsSeconds(page.getDuration() - this.getMaxDuration())}));
		}
		return null;
	}

	@Override
	public String getDescription() {
		return TextFactory.getText("PageDurationGoal.less_than", new Object[]{HumanReadableDuration.fromMilliseconds(this.getMaxDuration()).toString()});
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof PageDurationGoal 
				&& ((PageDurationGoal)o).getMaxDuration() == this.getMaxDuration())
			return true;
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.getMaxDuration() ^ this.getClass().hashCode();
	}
	
	/**
	 * Returns the first PageDurationGoal in list order, subclasses such as NoPageDurationGoal
	 * included; it returns null for a null list or when no such goal is found.
	 */
	public static PageDurationGoal find(List<PerformanceGoal> goals) {
		if(goals == null)
			return null;

		for(PerformanceGoal candidate_goal : goals) {
			if(candidate_goal instanceof PageDurationGoal) {
				return (PageDurationGoal)candidate_goal;
			}
		}

		return null;
	}

	/**
	 * This method looks up the current default page duration goal setting
	 * and returns a PageDurationGoal object with it.
	 */
	public static PageDurationGoal getDefault() {
		// Builds a new object on each call, which also overwrites LAST_ENTERED with the default
		// value.
		return new PageDurationGoal(SystemProperties.getInstance().getDefaultPageDurationGoal());
	}
	
	/**
	 * Saves the last goal entered by the user below zero is not available.
	 */
	public static int LAST_ENTERED = -1;

	private static final long serialVersionUID = 332624911586161389L;
	
	/**
	 * set does not change the goal passed in; it returns a new goal built from the duration's
	 * milliseconds.
	 */
	public static final Selector<PageDurationGoal, Duration> DURATION = new Selector<PageDurationGoal, Duration>() {
		public Duration get(PageDurationGoal rule) {
			return Duration.millisecondsToDuration(rule.getMaxDuration());
		}
		
		public PageDurationGoal set(PageDurationGoal rule, Duration duration) {
			return new PageDurationGoal((int) duration.toMilliSeconds());
		}
	};

}
