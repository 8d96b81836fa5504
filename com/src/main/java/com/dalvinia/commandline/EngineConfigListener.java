/*
 * Reports engine lifecycle events to the console by writing one line per event to standard error.
 * The failure callbacks for a forced disable, a failed auto-activation and a failed cloud state
 * change also pass the exception to the debug log. That keeps the stack trace in the log while the
 * console shows only the exception's message.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

class EngineConfigListener implements EngineActivationListener {

    public void engineConfigurationAdded(EngineConfiguration config) {
        System.err.println("Added engine configuration: " + config.getEngineName() + ".");
    }

    public void engineActivationStateChanged(EngineConfiguration config) {
        // An enabled local engine gets a fixed message; a disabled local engine or any other
        // engine reports its name, status and version.
        if (config instanceof LocalEngineConfiguration && config.isEnabled()) {
            System.err.println("Using local load engine.");
        } else {
            System.err.println("Engine " + config.getEngineName() + " is now " + config.getStatusDescription() + ". (" + config.getVersion() + ")");
        }
    }

    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition engDef, Exception e) {
        // If the exception has no message, string concatenation prints null inside the
        // parentheses.
        System.err.println("Engine " + config.getEngineName() + " was forcably disabled (" + e.getMessage() + ").");
        Debug.log.out("Engine " + config.getEngineName() + " was forcably disabled.", e);
    }

    public void engineConfigurationRemoved(EngineConfiguration config) {
        System.err.println("Removed engine configuration: " + config.getEngineName() + ".");
    }

    public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
        System.err.println("Automatic activation of engine " + config.getEngineName() + " failed (" + e.getMessage() + ").");
        Debug.log.out("Automatic activation of engine " + config.getEngineName() + " failed.", e);
    }

    /**
     * Cloud state changes report the status but not the version shown for activation changes.
     */
    public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
        System.err.println("Cloud engine " + config.getEngineName() + " is now " + config.getStatusDescription() + ".");
    }

    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) {
        System.err.println("Cloud engine " + config.getEngineName() + " failed (" + e.getMessage() + ").");
        Debug.log.out("Cloud engine " + config.getEngineName() + " failed.", e);
    }

}
