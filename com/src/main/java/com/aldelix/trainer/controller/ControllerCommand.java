/*
 * Thread command that runs a load test controller. Execute lowers the priority of the thread
 * running it to the minimum, then calls the controller's execute; the prepare and finish steps are
 * fixed no-ops.
 */
package com.aldelix.trainer.controller;

import com.aldelix.thread.CommandThread;
import com.aldelix.thread.iThreadCommand;

public class ControllerCommand implements iThreadCommand {
	
	public ControllerCommand(LoadtestController controller) {
		_controller = controller;
	}
	
	public void execute(CommandThread thread) {
		LoadtestController controller = getController();
		Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
		controller.execute();
	}
	
	public final void prepare(CommandThread thread) { }
	
	public final void finish(CommandThread thread)  { }
	
	protected LoadtestController getController() {
		return _controller;
	}
	
	private LoadtestController _controller;

}
