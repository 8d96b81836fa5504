package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;

/**
 * Object ensuring termination of all cloud engines when the user closes the Load Trainer.
 *
 */
public class TerminateCloudEnginesOnShutdown {

    /**
     * Initialize this class with a single shutdown hook ensuring termination of all cloud engines should the user suddenly close the Load Trainer.
     */
    public static void setupShutdownHook() {
        // The flag keeps the hook from being registered more than once, but the check is not
        // synchronized.
        if(_has_set_hook) return;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                // This runs while the JVM shuts down, so failures can only be reported on standard
                // error.
                EngineConfigurationManager.INSTANCE.getCloudEngineManager().terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
                    @Override
                    protected void instanceTerminationFailed(CloudAccountConfiguration aConfiguration, Exception aException) {
                        // The base handling runs before the message is written out.
                        super.instanceTerminationFailed(aConfiguration, aException);
                        System.err.println(TextFactory.getText("console.TestExecutionHandler.cloud_engine_termination_failed", new Object[] { aConfiguration, aException.getLocalizedMessage() }));
                    }
                });
            }
        }));
        _has_set_hook = true;
    }

    /**
     * True if this class has already set its shutdown hook to terminate cloud engines.
     */
    private static boolean _has_set_hook = false;

}
