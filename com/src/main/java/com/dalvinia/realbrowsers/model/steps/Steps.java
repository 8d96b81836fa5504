/*
 * Static helpers over step trees: a uniqueness check on step ids, duration-goal checks for
 * replayed steps, and id searches. Searches work on paths: search_ returns one list per match,
 * running from the start step down to the matching step. find keeps only each path's last step,
 * and ancestors keeps everything but it. The tree walks take ToStep or Step roots, and the id
 * arguments go through StepID.resolveAll before matching.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Steps
{
	private Steps() 
	{
		// Throwing as well as being private stops instantiation even through reflection.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns false if two steps in the tree below (and including) the given step share a StepID.
	 */
	static public boolean validate(Step s)
	{
		List<Step> all = getAllDescendants(s);
		Set<StepID> o = new HashSet<StepID>();
		for (Step ss: all)
		{
			// Since getAllDescendants lists the root and every descendant once, a repeated id can
			// only come from two distinct steps.
			if (o.contains(ss.toStepID()))
				return false;
			
			o.add(ss.toStepID());
		}
		return true;
	}
	
	static public DurationGoal getGoal(BrowserStepFacade b)
	{
		if (b == null)
			return null;

		DurationGoal g = b.getDurationGoal();
		// A NoPageDurationGoal counts as no goal at all, so callers only ever see null or a real
		// limit.
		if (g instanceof NoPageDurationGoal)
			g = null;
		return g;
	}
	
	
	static public boolean isGoalSatisfied(BrowserStepFacade fac)
	{
		if (fac == null)
			return false;
		
		// A step with metrics off, no goal or no measured duration counts as satisfied; only a
		// null facade fails outright.
		if (!fac.toStep().isMetricsEnabled())
			return true;
		
		DurationGoal g = getGoal(fac);
		if (g == null)
			return true;
		
		if (fac.getDuration() == null)
			return true;
		
		// Inclusive limit, so a duration of 3000 against a max of 3000 passes and 3001 fails.
		return fac.getDuration() <= g.getMaxDuration();
		
	}

	static public List<Step> toSteps(Collection<? extends ToStep> c)
	{
		List<Step> steps = new ArrayList<Step>();
		for (ToStep s : c)
			steps.add(s.toStep());
		return steps;
	}

	
	/**
	 * Return just the Step pointed to at the far end of the step graph
	 */
	static private Step fromPath(List<Step> path)
	{
		// Paths from search_ are never empty because each gets at least its start step, so size()
		// - 1 is a valid index.
		return path.get(path.size() - 1);
	}

	public static Step find(ToStep root, ToStepID r)
	{
		return fromPath(search(root, r));
	}
	
	static public List<Step> find(ToStep root, Collection<? extends ToStepID> ids)
	{
		List<List<Step>> paths = search(root, ids);
		List<Step> out = new ArrayList<Step>(); 
		for (List<Step> path: paths)
			out.add(fromPath(path));		
		return out;
	}
	
	static public List<Step> search(ToStep root, ToStepID r)
	{
		// Exactly one path is the only accepted outcome: a duplicated id throws
		// IllegalStateException and an absent id throws IllegalArgumentException.
		List<List<Step>> paths = search(root, Collections.singleton(r));
		if (paths.size() == 1)
			return paths.get(0);
		else if (paths.size() > 1)
			throw new IllegalStateException("multiple steps with same id!");
		else
			throw new IllegalArgumentException("id not found");
			
	}

	static public List<List<Step>> search(ToStep root, Collection<? extends ToStepID> ids)
	{
		return search_(root.toStep(), StepID.resolveAll(ids));
	}

	static public List<List<Step>> search_(Step step, Set<StepID> ids)
	{ 
		List<List<Step>> results = new ArrayList<List<Step>>();
		// A matching step gets its own path, and matching descendants add further paths. With root
		// R, matched child A and matched grandchild B, the result is [R,A] and [R,A,B].
		if (ids.contains(step.toStepID()))
			results.add(new ArrayList<Step>());

		for (Step child : step.getChildSteps()) 
			if (!Collections.disjoint(child.getAllIds(), ids))
				results.addAll(search_(child, ids));

		for (List<Step> result : results)
			result.add(0, step);

		return results;
	}
	
	/**
	 * Return all steps that are ancestors of some step with a given id.
	 * Note that this will NOT include the any step with the passed in id.
	 */
	static public Set<ToStep> ancestors(ToStep step, Collection<? extends ToStepID> ids)
	{
		List<List<Step>> paths = search(step, ids);

		Set<ToStep> result = new HashSet<ToStep>();

		for (List<Step> path : paths) {
			// Dropping the last element removes the matched step itself. The path lists are
			// freshly built by search_, so this mutation stays local, and shared ancestors
			// collapse in the set.
			path.remove(path.size()-1);
			result.addAll(path);
		}

		return result;
	}

	static public List<Step> getAllDescendants(Step step) 
	{
		List<Step> list = new ArrayList<Step>();
		// Pre-order: each step comes before its children.
		list.add(step);
		for (Step child : step.getChildSteps())
			list.addAll(getAllDescendants(child));
		return list;
	}

	static public List<? extends ToStep> getAllDescendants(List<Step> steps) 
	{
		List<Step> list = new ArrayList<Step>();
		for (Step s : simplify(steps))
			list.addAll(getAllDescendants(s));
		return list;
	}

	static public List<Step> simplify(List<Step> steps)
	{
		Set<Step> seen = new HashSet<Step>();
		List<Step> out = new ArrayList<Step>();
		for (Step step : steps)
		{
			if (seen.contains(step))
				continue;
			// Steps already covered by an earlier entry are skipped, and earlier entries under
			// this step are removed. So [B, A] with B a child of A yields [A], which stops
			// getAllDescendants(List) from listing a subtree twice.
			out.removeAll(getAllDescendants(step));
			out.add(step);
			seen.addAll(getAllDescendants(step));
		}
		return out;

	}


}
