package com.aldelix.trainer.controller.engines;

/**
 * Identifies an engine instance at a cloud provider.
 */
public abstract class CloudEngineIdentifier
{
    /**
     * @return the account the engine runs under
     */
    public abstract CloudAccountConfiguration getAccount ();
}
