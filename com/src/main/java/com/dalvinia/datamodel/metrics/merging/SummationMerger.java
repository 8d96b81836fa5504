/*
 * Sums one metric across input samples and picks the arithmetic type from the boxed values it
 * finds. The first non-null value selects a MergeRule. Each rule sums in its own primitive type,
 * but when it meets a value belonging to a wider rule it restarts the whole sum in that wider
 * rule, so the result takes the widest type present. The stateless merger is shared through
 * INSTANCE.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class SummationMerger implements MetricMerger {


    protected SummationMerger() { }

    @Override
    public void mergeMetric(int indx, ISample[] samples, ISample out_sample, MetricSetDefinition def) {
        // When every sample holds null at indx, null is written to the output.
        Number res = calculateSum(indx, samples);
        out_sample.setMetric(indx, res);
    }

    private static Number calculateSum(int indx, ISample[] samples) {
        for (ISample sample : samples) {
            Object val = sample.getMetric(indx);
            if (val != null) {
                MergeRule rule = MergeRule.findRule(val);
                return rule.calculateSum(indx, samples);
            }
        }
        return null;
    }

    /**
     * Declaration order is the widening order, from Byte through Double. compareTo follows that
     * order, so a rule that compares greater than the current one is wider.
     */
    enum MergeRule {
        BYTE_MERGE(Byte.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                byte sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        MergeRule rule = MergeRule.findRule(val);
                        // Example: values Integer 3, Long 5 and null start in INT_MERGE, which
                        // adds 3, meets the Long, and hands the whole array to LONG_MERGE.
                        // LONG_MERGE sums 3 and 5 to Long 8.
                        if (rule.compareTo(this) > 0) {
                            return rule.calculateSum(indx, samples);
                        } else {
                            // Byte overflow wraps: Byte 100 plus Byte 100 gives -56.
                            sum += ((Number) val).byteValue();
                        }
                    }
                }
                return sum;
            }
        }, SHORT_MERGE(Short.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                short sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        MergeRule rule = MergeRule.findRule(val);
                        if (rule.compareTo(this) > 0) {
                            return rule.calculateSum(indx, samples);
                        } else {
                            // The compound assignment narrows the int result back to short.
                            sum += ((Number) val).intValue();
                        }
                    }
                }
                return sum;
            }
        }, INT_MERGE(Integer.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                int sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        MergeRule rule = MergeRule.findRule(val);
                        if (rule.compareTo(this) > 0) {
                            return rule.calculateSum(indx, samples);
                        } else {
                            sum += ((Number) val).intValue();
                        }
                    }
                }
                return sum;
            }
        }, LONG_MERGE(Long.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                long sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        MergeRule rule = MergeRule.findRule(val);
                        if (rule.compareTo(this) > 0) {
                            return rule.calculateSum(indx, samples);
                        } else {
                            sum += ((Number) val).longValue();
                        }
                    }
                }
                return sum;
            }
        }, FLOAT_MERGE(Float.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                float sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        MergeRule rule = MergeRule.findRule(val);
                        if (rule.compareTo(this) > 0) {
                            return rule.calculateSum(indx, samples);
                        } else {
                            sum += ((Number) val).floatValue();
                        }
                    }
                }
                return sum;
            }
        }, DOUBLE_MERGE(Double.class) {
            public Number calculateSum(int indx, ISample[] samples) {
                double sum = 0;
                for (ISample sample : samples) {
                    Object val = sample.getMetric(indx);
                    if (val != null) {
                        // As the last rule, this one never delegates and converts every value to
                        // double.
                        sum += ((Number) val).doubleValue();
                    }
                }
                return sum;
            }
        };

        public abstract Number calculateSum(int indx, ISample[] samples);

        private final Class<? extends Number> _type;

        MergeRule(Class<? extends Number> type) {
            _type = type;
        }

        static MergeRule findRule(Object val) {
            MergeRule[] rules = MergeRule.values();
            int index = 0;
            Class<? extends Object> type = val.getClass();
            // Matching is by exact class only. A class that matches no rule stops the scan on the
            // last entry, DOUBLE_MERGE.
            while (index + 1 < rules.length && rules[index]._type != type) {
                index++;
            }
            return rules[index];
        }
    }

    /**
     * Shared instance; with the constructor protected, other code uses this one.
     */
    public static final SummationMerger INSTANCE = new SummationMerger();

}
