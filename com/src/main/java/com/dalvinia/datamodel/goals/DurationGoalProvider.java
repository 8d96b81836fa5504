/*
 * Gives one generic way to read, store and build maximum-duration goals for three kinds of target:
 * web pages, HTTP transactions and steps. Each constant is an anonymous subclass that forwards to
 * the target's own goal accessors or to the testcase, so callers can be written against the type
 * parameters instead of a concrete target. getCustomGoal reads only what is stored on the target.
 * getDefaultGoal and getGoal ask the testcase instead. The create methods build either a plain
 * goal or its no-op variant, whose evaluate always returns null.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * Factory pattern for getting duration goals for different types of targets.
 */
public abstract class DurationGoalProvider<T, G extends DurationGoal> {
	
	/**
	 * The default comes from the testcase, never from a target.
	 */
	public abstract G getDefaultGoal(final ITestcase testcase);
	/**
	 * Returns only the goal stored on the target itself: the page and transaction providers read
	 * getPerformanceGoal, and the step provider reads getDurationGoal.
	 */
	public abstract G getCustomGoal(final T target);
	public abstract void setCustomGoal(final T target, final G goal);
	/**
	 * Each provider answers this by asking the testcase for the goal that applies to the target,
	 * not by reading the target.
	 */
	public abstract G getGoal(final T target, final ITestcase testcase);
	
	/**
	 * The page and step versions go through the PageDurationGoal constructor, which also
	 * overwrites the static PageDurationGoal.LAST_ENTERED.
	 */
	public abstract G createDurationGoal(final int max_duration_ms);
	/**
	 * Produces the no-op subclass, whose maximum is 0 and whose isNoOp is true, so a maximum of 0
	 * alone does not mark a no-goal.
	 */
	public abstract G createNoDurationGoal();
	
	/**
	 * Labels are looked up through TextFactory by key, in singular and plural form.
	 */
	public abstract String getTargetTypeLabel();
	public abstract String getTargetTypeLabelPlural();
	
	public static final DurationGoalProvider<WebPage, PageDurationGoal> PAGE_GOAL_PROVIDER = new DurationGoalProvider<WebPage, PageDurationGoal>() {
		@Override
		public PageDurationGoal getDefaultGoal(final ITestcase testcase) {
			return testcase.getDefaultDurationGoal();
		}

		@Override
		public PageDurationGoal getCustomGoal(final WebPage target) {
			return target.getPerformanceGoal();
		}

		@Override
		public void setCustomGoal(WebPage page, PageDurationGoal goal) {
			page.setPerformanceGoal(goal);
		}

		@Override
		public PageDurationGoal createDurationGoal(final int max_duration_ms) {
			return new PageDurationGoal(max_duration_ms);
		}

		@Override
		public PageDurationGoal createNoDurationGoal() {
			return new NoPageDurationGoal();
		}

		@Override
		public String getTargetTypeLabel() {
			return TextFactory.getText("Web_Page");
		}

		@Override
		public String getTargetTypeLabelPlural() {
			return TextFactory.getText("Web_Pages");
		}

		@Override
		public PageDurationGoal getGoal(WebPage target,
				ITestcase testcase) {
			return testcase.getDurationGoal(target);
		} };
		/**
		 * getDefaultGoal and getGoal cast the testcase to HTTPTestCase, so any other ITestcase
		 * makes them throw ClassCastException.
		 */
		public static final DurationGoalProvider<HttpTransaction, TransactionDurationGoal> TRANSACTION_GOAL_PROVIDER = new DurationGoalProvider<HttpTransaction, TransactionDurationGoal>() {
		@Override
		public TransactionDurationGoal getDefaultGoal(final ITestcase testcase) {
			return ((HTTPTestCase)testcase).getDefaultTransactionDurationGoal();
		}

		@Override
		public TransactionDurationGoal getCustomGoal(final HttpTransaction target) {
			return target.getPerformanceGoal();
		}

		@Override
		public void setCustomGoal(HttpTransaction request, TransactionDurationGoal goal) {
			request.setPerformanceGoal(goal);
		}

		@Override
		public TransactionDurationGoal createDurationGoal(final int max_duration_ms) {
			return new TransactionDurationGoal(max_duration_ms);
		}

		@Override
		public TransactionDurationGoal createNoDurationGoal() {
			return new NoTransactionDurationGoal();
		}

		@Override
		public String getTargetTypeLabel() {
			return TextFactory.getText("Transaction");
		}

		@Override
		public String getTargetTypeLabelPlural() {
			return TextFactory.getText("Transactions");
		}

		@Override
		public TransactionDurationGoal getGoal(
				HttpTransaction target, ITestcase testcase) {
			return ((HTTPTestCase)testcase).getTransactionDurationGoal(target);
		} };
	/**
	 * Uses the same PageDurationGoal type as the page provider, so goals built by either one fit
	 * both steps and pages.
	 */
	public static final DurationGoalProvider<Step, PageDurationGoal> STEP_GOAL_PROVIDER = new DurationGoalProvider<Step, PageDurationGoal>() {
		@Override
		public PageDurationGoal getDefaultGoal(final ITestcase testcase) {
			return testcase.getDefaultDurationGoal();
		}

		@Override
		public PageDurationGoal getCustomGoal(final Step target) {
			return target.getDurationGoal();
		}

		@Override
		public void setCustomGoal(Step step, PageDurationGoal goal) {
			step.setDurationGoal(goal);;
		}

		@Override
		public PageDurationGoal createDurationGoal(final int max_duration_ms) {
			return new PageDurationGoal(max_duration_ms);
		}

		@Override
		public PageDurationGoal createNoDurationGoal() {
			return new NoPageDurationGoal();
		}

		@Override
		public String getTargetTypeLabel() {
			return TextFactory.getText("Step");
		}

		@Override
		public String getTargetTypeLabelPlural() {
			return TextFactory.getText("Steps");
		}

		@Override
		public PageDurationGoal getGoal(Step target,
				ITestcase testcase) {
			return testcase.getDurationGoal(target);
		}};

}
