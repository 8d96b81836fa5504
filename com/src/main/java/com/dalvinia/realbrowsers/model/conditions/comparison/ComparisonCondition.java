/*
 * Holds a condition that compares two data sources with a BinaryComparison, and can be inverted.
 * On evaluation both sources are turned into strings through the execution context. The
 * comparison's result is then XORed with the inversion flag, and the outcome is wrapped with a
 * translated description. The comparison and both sides are fixed at construction, and the
 * inversion flag is the only mutable state. The two static selectors edit a side by building a new
 * condition that copies the comparison, the other side and the inversion flag.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ConditionEvaluationResult;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;

public final class ComparisonCondition
        implements
            Condition,
            Serializable
{

    /**
     * A new condition starts not inverted; callers call setInverted afterwards when needed.
     */
    public ComparisonCondition(BinaryComparison comparison, DataSource<RealBrowser> lhs, DataSource<RealBrowser> rhs)
    {
        _comparison = comparison;
        _lhs = lhs;
        _rhs = rhs;
    }

    /**
     * The left side is always the value and the right side the expectation, so for CONTAINS the
     * left string must contain the right one. The inversion uses !=, so a true comparison with
     * inversion on gives false and a false one gives true. The description is built from the
     * current inversion state, so it matches the returned verdict.
     */
    @Override
    public ConditionEvaluationResult evaluate(SteppedTestcaseExecutionContext context)
            throws TestcaseFailure,
                InterruptedException
    {

        // Both sides are resolved afresh on every call, in order left then right, and any
        // TestcaseFailure from the context propagates unchanged.
        String lhs_value = context.getValueAsString(_lhs);
        String rhs_value = context.getValueAsString(_rhs);

        // Compare
        boolean result = _comparison.compare(lhs_value, rhs_value);

        // Check for inversion
        result = result != _inverted;

        // Done
        return new ConditionEvaluationResult(result, getDescription());
    }

    public BinaryComparison getComparison()
    {
        return _comparison;
    }

    @Override
    public boolean isInverted()
    {
        return _inverted;
    }

    @Override
    public void setInverted(boolean inverted)
    {
        _inverted = inverted;
    }

    @Override
    public String getDescription()
    {
        // The template is chosen by the comparison and the inversion flag, and it receives the
        // left and right data sources themselves, not their resolved values.
        return TranslatableTemplate.format(_comparison.getTranslatableString(_inverted), new Object[]{_lhs, _rhs});
    }

    public DataSource<RealBrowser> getRHS()
    {
        return _rhs;
    }

    public DataSource<RealBrowser> getLHS()
    {
        return _lhs;
    }

    /**
     * Not final, unlike the other fields: setInverted changes it in place, and the selectors carry
     * it over to the copies they build.
     */
    private boolean _inverted;
    private final BinaryComparison _comparison;
    private final DataSource<RealBrowser> _lhs;
    private final DataSource<RealBrowser> _rhs;
    private static final long serialVersionUID = -7593483182940938161L;

    /**
     * The setter returns a new condition with the left side replaced and leaves the given
     * condition untouched, keeping its comparison, right side and inversion flag.
     */
    public static final Selector<ComparisonCondition, DataSource<RealBrowser>> LEFT_HAND_SIDE =
            new Selector<ComparisonCondition, DataSource<RealBrowser>>()
                {
                    @Override
                    public DataSource<RealBrowser> get(ComparisonCondition condition)
                    {
                        return condition._lhs;
                    }

                    @Override
                    public ComparisonCondition set(ComparisonCondition condition, DataSource<RealBrowser> lhs)
                    {
                        ComparisonCondition new_condition =
                                new ComparisonCondition(condition.getComparison(), lhs, condition._rhs);
                        new_condition.setInverted(condition.isInverted());
                        return new_condition;
                    }
                };

    /**
     * Mirrors LEFT_HAND_SIDE for the right side: the setter builds a copy with the new right side
     * and the same comparison, left side and inversion flag.
     */
    public static final Selector<ComparisonCondition, DataSource<RealBrowser>> RIGHT_HAND_SIDE =
            new Selector<ComparisonCondition, DataSource<RealBrowser>>()
                {
                    @Override
                    public DataSource<RealBrowser> get(ComparisonCondition condition)
                    {
                        return condition._rhs;
                    }

                    @Override
                    public ComparisonCondition set(ComparisonCondition condition, DataSource<RealBrowser> rhs)
                    {
                        ComparisonCondition new_condition =
                                new ComparisonCondition(condition.getComparison(), condition._lhs, rhs);
                        new_condition.setInverted(condition.isInverted());
                        return new_condition;
                    }
                };
}
