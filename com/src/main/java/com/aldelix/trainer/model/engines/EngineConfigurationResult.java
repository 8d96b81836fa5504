package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representing the result of configuring a single load engine: either the configured {@link EngineConfiguration} or a message describing the outcome.
 * 
 * 
 */
public class EngineConfigurationResult {

    /**
     * Construct a new {@link EngineConfigurationResult} carrying a message instead of an engine configuration.
     * 
     * @param aMessage
     *            message describing the outcome of the configuration.
     */
    public EngineConfigurationResult(String aMessage) {
        // A message result has no engine, so validate skips it when counting.
        _message = aMessage;
        _engine = null;
    }

    /**
     * Construct a new {@link EngineConfigurationResult} specifying the successful configuration of an engine at the provided {@link EngineConfiguration}.
     * 
     * @param aEngine
     *            {@link EngineConfiguration} representing the location of the successfully configured load engine.
     */
    public EngineConfigurationResult(EngineConfiguration aEngine) {
        _message = null;
        _engine = aEngine;
    }

    /**
     * Get the disposition of the {@link EngineConfiguration} represented by this object, if it exists.
     * 
     * @return {@link EngineConfiguration} representing the location of a load engine, or null if this object carries a message.
     */
    public EngineConfiguration getEngineConfiguration() {
        return _engine;
    }

    /**
     * Get the message carried by this object, if it exists.
     * 
     * @return message describing the configuration outcome, or null if this object represents a configured engine.
     */
    public String getMessage() {
        return _message;
    }

    /**
     * Every message becomes an engine-less result, so none of these count toward validation.
     */
    public static List<EngineConfigurationResult> fromMessages(List<String> aMessages) {
        List<EngineConfigurationResult> results = new ArrayList<EngineConfigurationResult>();
        for(String message : aMessages)
            results.add(new EngineConfigurationResult(message));
        return results;
    }

    /**
     * Each engine becomes one result, in the order of the input list.
     */
    public static List<EngineConfigurationResult> fromEngineConfigurations(List<? extends EngineConfiguration> aEngines) {
        List<EngineConfigurationResult> results = new ArrayList<EngineConfigurationResult>();
        for(EngineConfiguration engine : aEngines)
            results.add(new EngineConfigurationResult(engine));
        return results;
    }

    /**
     * If set, a message describing the outcome of the configuration.
     * 
     * @readonly
     */
    private final String _message;

    /**
     * If set, the location of the single engine successfully configured.
     * 
     * @readonly
     */
    private final EngineConfiguration _engine;
}
