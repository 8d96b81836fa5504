/*
 * Turns load test controller progress events into one-line status messages on System.err. A line
 * is suppressed when both the event type and the message equal those of the previous event.
 * Running and stopping lines also read the active user count from the LoadtestController
 * singleton.
 */
package com.dalvinia.commandline;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;

/**
 * Listens for events from the load test controller and sends them to System.err
 */
class TestStatusListener implements iProcessListener {

    private String _old_message = "";
    /**
     * These are the starting values; since every built message is non-empty, the first event is
     * always printed.
     */
    private int _old_type = 1;

    @Override
    public void update(ProcessEvent pe) {
    	LoadtestController controller = LoadtestController.getInstance();

        int type = pe.getType();

        String message = "";

        switch(type) {
            case 0:
                message = "Starting...";
                break;
            case 1:
                message = "Running:" + pe.getPercentFinished() + "%" + " (" + controller.getActiveUsers() + " active users)";
                break;
            case 2:
                message = "Stopping:" + pe.getPercentFinished() + "%" + " (" + controller.getActiveUsers() + " active users)";
                break;
            case 3:
                message = "Test error: " + pe.getMessage();
                break;
            case 4:
                message = "Status message: " + pe.getMessage();
                break;
            default:
                message = "Update: " + pe.getType() + "; " + pe.getPercentFinished() + "; " + pe.getMessage();
                break;
        }

        // Two consecutive type-1 events at 40% with 10 active users print once; a change in
        // percentage or user count prints again.
        if (type != _old_type || !_old_message.equals(message)) {
            // Only print if the status message has changed since you last cared:
            System.err.println(message);
        }

        _old_type = type;
        _old_message = message;
    }
}
