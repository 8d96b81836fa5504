/*
 * Serializable snapshot of a test's id, name and metric definitions, taken from a LoadtestResult
 * at construction. The two constructors differ in where the summary definitions come from: the
 * test's own definition, leaving engine definitions null, or a supplied engine metric set
 * definition.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.io.Serializable;
import java.util.UUID;

/**
 * Serializable description of a test's configuration: id, name and metric definitions
 */
public class TestConfigurationDescription implements Serializable
    {
    public TestConfigurationDescription(LoadtestResult test)
        {
        this._test_id= test.getTestId();
        this._name= test.getName();
        // With no engine definition, getEngineDefinitions returns null, so callers must handle
        // that case.
        _engine_definitions= null;
        _test_definitions= test.getDefinition().getTestSummaryDefinition();
        }
    
    public TestConfigurationDescription(LoadtestResult test, EngineMetricSetDefinition engine_definition)
        {
        this._test_id= test.getTestId();
        this._name= test.getName();
        _engine_definitions= engine_definition;
        // Summary definitions here come from the engine definition rather than the test; a null
        // engine definition fails at this line.
        _test_definitions= _engine_definitions.getTestSummaryDefinition();
        }
    
    public String getName()
        { return _name; }

    public UUID getTestId()
        { return _test_id; }
    
    public TestSummaryMetricDefinition getTestDefinitions()
        { return _test_definitions; }
    
    public EngineMetricSetDefinition getEngineDefinitions()
        { return _engine_definitions; }
    
   private final UUID _test_id;

	private final EngineMetricSetDefinition _engine_definitions;
	private final TestSummaryMetricDefinition _test_definitions;


	private final String _name;

    /** Increment ONLY when the persistent structure changes */
    private static final long serialVersionUID= -3545410381033561654L;
}
