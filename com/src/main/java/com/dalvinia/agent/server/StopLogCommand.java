/*
 * Registers a "stop-log" agent command that stops the manual test and, with the -f flag, whatever
 * test is currently active. The null, false or true result of stopTest is reported on standard
 * output as three different messages. Monitor exceptions are logged, not rethrown.
 */
package com.dalvinia.agent.server;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class StopLogCommand extends AgentCommand {

	public StopLogCommand(CommandParent previous_commands, ServerMonitorAgent agent) {
		super("stop-log", previous_commands);
		if (agent == null)
			throw new NullPointerException();
		_agent = agent;
		final Options options = getOptions();
		options.addOption("f", TextFactory.getText("force"), false, TextFactory.getText("StopLogCommand.force_description"));
	}

	protected void execute(CommandLine command_line) throws ParseException {
		// The manual test ID is always authorized, so without -f only a test started by start-log
		// can be stopped.
		final Set<UUID> authorized_test_ids = new HashSet<UUID>(4);
		authorized_test_ids.add(IServerMonitorAgent.MANUAL_TEST_ID);
		final Boolean stopped_res;
		try {
			synchronized (_agent) {
				if (command_line.hasOption('f')) {
					// Reading the active test ID and stopping inside the same agent lock keeps
					// another command from replacing the test between the two calls.
					final UUID current_test_id = _agent.getActiveTestId();
					if (current_test_id != null)
						authorized_test_ids.add(current_test_id);
				}
				stopped_res = _agent.stopTest(authorized_test_ids);
			}
			if (stopped_res == null)
				System.out.println(TextFactory.getText("StopLogCommand.no_test"));
			else if (Boolean.FALSE.equals(stopped_res))
				System.out.println(TextFactory.getText("StopLogCommand.external_test"));
			else 
				System.out.println(TextFactory.getText("StopLogCommand.test_stopped"));
		} catch (PerformanceMonitorException e) {
			Debug.log.out(TextFactory.getText("StopLogCommand.stop_error"), e);
		}
	}
	
	private final ServerMonitorAgent _agent;
}
