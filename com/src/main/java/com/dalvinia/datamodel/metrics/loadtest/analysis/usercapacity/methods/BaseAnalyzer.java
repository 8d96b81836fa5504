/*
 * Gives every performance analyzer a shared description, built by inserting the subclass's
 * getName() into the PerformanceGoalMetricDescription text.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

//The Abstract Performance Analyzer base class
public abstract class BaseAnalyzer implements PerformanceAnalyzer
{
    public String getDescription()
    {
        return TextFactory.getText("PerformanceGoalMetricDescription", new Object[]{getName()});
    }
}
