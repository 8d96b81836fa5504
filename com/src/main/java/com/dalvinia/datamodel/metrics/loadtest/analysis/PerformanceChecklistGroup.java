/*
 * Collects performance checks under a name and tracks whether any of them is in alert.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.ArrayList;
import java.util.List;

public class PerformanceChecklistGroup {

    public PerformanceChecklistGroup(String name) {
        _name = name;
    }

    public void addCheck(PerformanceCheck check) {
        _checks.add(check);
        if (check.isAlert()) {
            // The flag is sticky: once an added check alerts, later passing checks never clear it.
            _alert = true;
        }
    }

    public boolean isAlert() {
        return _alert;
    }

    public String getName() {
        return _name;
    }

    public List<PerformanceCheck> getChecks() {
        // Returns the backing list itself.
        return _checks;
    }

    public int getNumberChecks() {
        return _checks.size();
    }

    private List<PerformanceCheck> _checks = new ArrayList<PerformanceCheck>();
    String _name;
    boolean _alert = false;

}
