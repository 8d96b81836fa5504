/*
 * Merges runs of neighbouring human-readable steps that describe the same state into single longer
 * steps. compact walks the list once, keeping a running merged step. join either returns the
 * merged step or returns null to end the current run. Order is kept; null input gives null, and an
 * empty list gives an empty list.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;

import java.util.ArrayList;
import java.util.List;

public class TestPlanStepCompactor {

    static public List<IHumanReadableTestPlanStep> compact(List<IHumanReadableTestPlanStep> original) {
        if (original == null) {
            return null;
        }
        List<IHumanReadableTestPlanStep> compacted = new ArrayList<IHumanReadableTestPlanStep>();
        IHumanReadableTestPlanStep current = null;
        for (IHumanReadableTestPlanStep step : original) {
            if (current == null) {
                current = step;
                continue;
            }
            IHumanReadableTestPlanStep next = join(current, step);
            if (next == null) {
                compacted.add(current);
                current = step;
            } else {
                current = next;
            }
        }
        if (current != null) {
            compacted.add(current);
        }
        return compacted;
    }

    /**
     * Steps merge only when their user level, name text, plateau flag and paused flag all match.
     * Durations are added and the earlier start is kept. For example, two 30000 ms holds at 25
     * users starting at 0 and 30000 become one 60000 ms step starting at 0. The name is compared
     * as text, but the translatable form of the first step is carried over.
     */
    static private IHumanReadableTestPlanStep join(IHumanReadableTestPlanStep current, IHumanReadableTestPlanStep next) {
        if (current.getUserLevel() != next.getUserLevel() ||
            !current.getName().equals(next.getName()) ||
            current.isPlateau() != next.isPlateau() ||
            current.isPaused() != next.isPaused()
        ) return null;
        
        HumanReadableTestPlanStep joined = new HumanReadableTestPlanStep();
        joined.setDurationMillis(current.getDurationMillis() + next.getDurationMillis());
        if (current.getStartTimeMillis() < next.getStartTimeMillis())
            joined.setStartTimeMillis(current.getStartTimeMillis());
        else
            joined.setStartTimeMillis(next.getStartTimeMillis());
        joined.setPaused(current.isPaused());
        joined.setIsPlateau(current.isPlateau());
        joined.setName(current.getNameTranslatable());
        joined.setUserLevel(current.getUserLevel());
        return joined;
    }

}
