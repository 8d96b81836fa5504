/*
 * Collects session logs into per-user usage records keyed by IID and derives summary statistics
 * and period-bucketed maps from them. processLog updates a user's record and the three active-user
 * maps at once, then marks the summaries stale. The min, max and average getters rebuild those
 * summaries through recalculate only when needed. recalculate walks every user once, passing each
 * record to the registered counters, the usage-span maps, the first-usage maps and the
 * min/max/average accumulators. The span and first-usage maps are created anew on each
 * recalculation.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserStatsCalculator implements SessionLogCalculator {
    public UserStatsCalculator() {
        // Each map buckets by a fixed period (1 day, 7 days, 30 days), anchored at construction
        // time; the last argument is 30 for all three.
        _daily_active_user_map = new ActiveUserEventMap(EventMap.PERIOD_DAY, System.currentTimeMillis(),
                                                        APPROX_DAYS_PER_MONTH);

        _weekly_active_user_map = new ActiveUserEventMap(EventMap.PERIOD_WEEK, System.currentTimeMillis(),
                                                        APPROX_WEEKS_PER_MONTH);

        _monthly_active_user_map = new ActiveUserEventMap(EventMap.PERIOD_MONTH, System.currentTimeMillis(),
                                                        APPROX_MONTHS_PER_YEAR);
    }

    @Override
    public void processLog(SessionLog log) {
        // Users are keyed by IID: the first log for an IID creates its record, and later logs for
        // the same IID add to that record.
        String iid = log.getIID();
        UserStats stats = (UserStats) _users.get(iid);
        if (stats == null) {
            stats = new UserStats(iid);
            _users.put(iid, stats);            
        }
        // Only the session start time goes into the per-user record; usage counts and spans are
        // derived from these times.
        stats.recordUsage(log.getStartTime());
        _daily_active_user_map.mapUsage(log);
        _weekly_active_user_map.mapUsage(log);
        _monthly_active_user_map.mapUsage(log);

        // Only the summary fields and the span and first-usage maps depend on this flag; the
        // active-user maps above are already current.
        _dirty = true;
    }

    public void addUserCounter(UserCounter c) {
        _counters.add(c);
    }

    /**
     * Counts distinct IIDs seen so far. It needs no recalculation because processLog updates the
     * map directly.
     */
    public int getTotalUsers() {
        return _users.size();
    }

    /**
     * Each summary getter recalculates only when a log has arrived since the last pass, so
     * repeated reads are cheap. If no log was ever processed, the flag stays false and the fields
     * keep their default of zero.
     */
    public int getMinUsages() {
        if (_dirty) {
            recalculate();
        }
        return _min_usages;
    }

    public int getMaxUsages() {
        if (_dirty) {
            recalculate();
        }
        return _max_usages;
    }

    public float getAvgUsages() {
        if (_dirty) {
            recalculate();
        }
        return _avg_usages;
    }

    public int getMinUseSpan() {
        if (_dirty) {
            recalculate();
        }
        return _min_use_span;
    }

    public int getMaxUseSpan() {
        if (_dirty) {
            recalculate();
        }
        return _max_use_span;
    }

    public int getAvgUseSpan() {
        if (_dirty) {
            recalculate();
        }
        return _avg_use_span;
    }

    public int getSingleUses() {
        if (_dirty) {
            recalculate();
        }
        return _single_uses;
    }

    /**
     * Returns null until recalculate has run once, either directly or through a summary getter.
     * Each pass replaces the object, so a reference held from an earlier pass no longer changes.
     */
    public UsageSpanMap getUsageSpanDaysMap() {
        return _usage_span_days_map;
    }

    public UsageSpanMap getUsageSpanWeeksMap() {
        return _usage_span_weeks_map;
    }

    public UsageSpanMap getUsageSpanMonthsMap() {
        return _usage_span_months_map;
    }

    public ActiveUserEventMap getDailyUsageMap() {
        return _daily_active_user_map;
    }

    public ActiveUserEventMap getWeeklyUsageMap() {
        return _weekly_active_user_map;
    }

    public ActiveUserEventMap getMonthlyUsageMap() {
        return _monthly_active_user_map;
    }

    public FirstUsageEventMap getDailyFirstUsageMap() {
        return _daily_first_usage_map;
    }

    public FirstUsageEventMap getWeeklyFirstUsageMap() {
        return _weekly_first_usage_map;
    }

    public FirstUsageEventMap getMonthlyFirstUsageMap() {
        return _monthly_first_usage_map;
    }

    /**
     * Minima start at Integer.MAX_VALUE so the first compared value replaces them, and maxima
     * start at zero. Averages are left alone because recalculate always overwrites them.
     */
    public void reset() {
        _min_usages = Integer.MAX_VALUE;
        _max_usages = 0;
        _min_use_span = Integer.MAX_VALUE;
        _max_use_span = 0;
        _single_uses = 0;

        resetCounters();
    }

    /**
     * Rebuilds every derived value from scratch over all users, so the result does not depend on
     * how many logs arrived since the last pass. It clears the dirty flag when done.
     */
    public void recalculate() {
        reset();

        int total_usages = 0;
        long total_use_span = 0;
        long total_use_span_users = 0;

        // These maps are built new on each pass rather than added to, so users from earlier passes
        // are not counted twice.
        _usage_span_days_map = new UsageSpanMap(EventMap.PERIOD_DAY, APPROX_DAYS_PER_MONTH);
        _usage_span_weeks_map = new UsageSpanMap(EventMap.PERIOD_WEEK, APPROX_WEEKS_PER_MONTH);
        _usage_span_months_map = new UsageSpanMap(EventMap.PERIOD_MONTH, APPROX_MONTHS_PER_YEAR);

        // Anchored at the time of this pass, whereas the active-user maps stay anchored at
        // construction time.
        _daily_first_usage_map = new FirstUsageEventMap(EventMap.PERIOD_DAY, System.currentTimeMillis(),
                                                        APPROX_DAYS_PER_MONTH);

        _weekly_first_usage_map = new FirstUsageEventMap(EventMap.PERIOD_WEEK, System.currentTimeMillis(),
                                                         APPROX_WEEKS_PER_MONTH);

        _monthly_first_usage_map = new FirstUsageEventMap(EventMap.PERIOD_MONTH, System.currentTimeMillis(),
                                                          APPROX_MONTHS_PER_YEAR);

        // iterate through each UserStats in HashMap
        Iterator iter = _users.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            UserStats stats = (UserStats) entry.getValue();

            // The counters were reset by reset() above, so each counter sees every user exactly
            // once per pass.
            processCounters(stats);

            // handle usage span calculations
            _usage_span_days_map.mapUsage(stats);
            _usage_span_weeks_map.mapUsage(stats);
            _usage_span_months_map.mapUsage(stats);

            // map first usage
            _daily_first_usage_map.mapFirstUsage(stats);
            _weekly_first_usage_map.mapFirstUsage(stats);
            _monthly_first_usage_map.mapFirstUsage(stats);

            int usages = stats.getUsages();

            if (usages < _min_usages) {
                _min_usages = usages;
            }
            if (usages > _max_usages) {
                _max_usages = usages;
            }

            total_usages += usages;

            if (usages > 1000) {
                System.out.println("big user!");
            }

            // Example: spans 0, 10 and 20 give single uses 1, minimum 10, maximum 20, and an
            // average of 30/2 = 15.
            int use_span = stats.getUseSpan();
            // A zero span means the user was seen at one instant only. It is counted as a single
            // use and kept out of the span min, max and average.
            if (use_span == 0) {
                _single_uses++;
            } else if (use_span >= 0) {
                if (use_span < _min_use_span) {
                    _min_use_span = use_span;
                }
                if (use_span > _max_use_span) {
                    _max_use_span = use_span;
                }

                total_use_span += use_span;
                total_use_span_users++;
            } else {
                System.out.println("negative UseSpan ignored: " + DateUtil.toDurationString(use_span, 1, null));
            }
        }

        // Example: usages 1, 2 and 4 over 3 users give 7/3 ≈ 2.33. With no users this is 0f/0,
        // which yields NaN rather than throwing.
        _avg_usages = (float) total_usages / _users.size();
        // Averages only over users with a positive span. Summing into a long avoids int overflow,
        // and integer division truncates the result.
        _avg_use_span = total_use_span_users > 0 ? (int) (total_use_span / total_use_span_users) : 0;

        _dirty = false;
    }

    private void resetCounters() {
        for (int i = 0; i < _counters.size(); i++) {
            UserCounter counter = (UserCounter) _counters.get(i);
            counter.reset();
        }
    }

    private void processCounters(UserStats stats) {
        for (int i = 0; i < _counters.size(); i++) {
            UserCounter counter = (UserCounter) _counters.get(i);
            counter.processStats(stats);
        }
    }

    private static final int APPROX_DAYS_PER_MONTH = 30;
    private static final int APPROX_WEEKS_PER_MONTH = 30;
    private static final int APPROX_MONTHS_PER_YEAR = 30;

    /**
     * Maps IID to UserStats. It is a raw map, so values are cast when read.
     */
    private HashMap _users = new HashMap(100);

    /**
     * Starts false, so summary getters called before any log return the default values without
     * running recalculate.
     */
    private boolean _dirty = false;

    private int _min_usages;
    private int _max_usages;
    private float _avg_usages;

    private int _min_use_span;
    private int _max_use_span;
    private int _avg_use_span;

    private int _single_uses;

    private UsageSpanMap _usage_span_days_map;
    private UsageSpanMap _usage_span_weeks_map;
    private UsageSpanMap _usage_span_months_map;

    private ActiveUserEventMap _daily_active_user_map;
    private ActiveUserEventMap _weekly_active_user_map;
    private ActiveUserEventMap _monthly_active_user_map;

    private FirstUsageEventMap _daily_first_usage_map;
    private FirstUsageEventMap _weekly_first_usage_map;
    private FirstUsageEventMap _monthly_first_usage_map;

    /**
     * Counters are applied in registration order, and none is ever removed.
     */
    private ArrayList _counters = new ArrayList();
}
