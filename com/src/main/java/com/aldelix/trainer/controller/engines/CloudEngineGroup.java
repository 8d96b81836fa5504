package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * The cloud engines of one account, as the cloud provider knows them.
 */
public interface CloudEngineGroup<EC extends CloudEngineConfiguration>
{
    /**
     * @return the engines of the group (a read-only view)
     */
    Collection<EC> getEngines ();

    /**
     * Asks the provider for running engines of the account and adds them to the manager.
     */
    void discoverActiveEngines (EngineConfigurationManager manager) throws Exception;

    /**
     * Polls the provider and tells the listener about every engine whose state changed.
     */
    void updateEngineStates (CloudEngineStateChangeListener listener) throws Exception;

    /**
     * @throws IllegalArgumentException if the engine belongs to another account
     */
    void addEngine (CloudEngineConfiguration engine);

    /**
     * Terminates every engine of the group.
     */
    void terminateAllEngines (CloudEngineStateChangeListener listener) throws Exception;

    /**
     * The account whose engines this group holds. addEngine and scheduleTermination reject engines
     * of any other account.
     */
    CloudAccountConfiguration getAccount ();

    /**
     * Asks the provider to terminate the engine; the termination completes asynchronously.
     * @throws IllegalArgumentException if the engine belongs to another account
     */
    void scheduleTermination (CloudEngineConfiguration engine);
}
