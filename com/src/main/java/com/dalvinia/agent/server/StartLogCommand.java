/*
 * Registers a "start-log" agent command with a name option and a sample period option, and when
 * run prepares the agent for a manual test and starts it with zero delay. Without a name, a
 * timestamped name with a random hex suffix is used. Without a period, the default sample period
 * from the system properties applies. If preparation fails, the manual test is stopped and an
 * error message is printed. Monitor exceptions are logged rather than rethrown.
 */
package com.dalvinia.agent.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class StartLogCommand extends AgentCommand {

	/**
	 * @param previous_commands command collection to add this to
	 */
	public StartLogCommand(CommandParent previous_commands, ServerMonitorAgent agent) {
		super("start-log", previous_commands);
		if (agent == null)
			throw new NullPointerException();
		_agent = agent;
		final Options options = getOptions();
		options.addOption("n", TextFactory.getText("name"), true, TextFactory.getText("StartLogCommand.name_description"));
		options.addOption("p", SAMPLE_PERIOD_ARG, true, TextFactory.getText("StartLogCommand.period_description"));
	}

	private Duration getSamplePeriod(CommandLine command_line) throws ParseException {
        final String arg = command_line.getOptionValue(SAMPLE_PERIOD_ARG);
        return arg != null ? 
        		Duration.parseUserSuppliedDuration(arg) : 
        		SystemProperties.getInstance().getDefaultSamplePeriodDuration();
	}
	
	/**
	 * @see com.dalvinia.agent.commands.AgentCommand#execute(org.apache.commons.cli.CommandLine)
	 */
	protected void execute(CommandLine command_line) throws ParseException {
		final String name = command_line.getOptionValue('n', synthesizeLogfileName());
		final Duration sample_period = getSamplePeriod(command_line);
		try {
			// Holding the agent's lock makes refresh, prepare and start (or stop) one step against
			// other commands that lock the agent, such as stop-log.
			synchronized (_agent) {
				// Refresh counter definitions
				_agent.refreshCounters();
				final MonitorConfiguration configuration = _agent.getConfiguration();
				if (_agent.prepareForTest(name, IServerMonitorAgent.MANUAL_TEST_ID, -1, sample_period)) {
					// The sample ID is read from the configuration fetched after refreshCounters,
					// so it reflects the refreshed counter set.
					_agent.startTestIn(configuration.getSampleId(), new Duration(0, Duration.Unit.MILLISECONDS));
				} else {
					// Only the manual test ID is offered to stopTest here, so a test running under
					// another ID is left alone by this path.
					_agent.stopTest(Collections.singleton(IServerMonitorAgent.MANUAL_TEST_ID));
					System.out.println(TextFactory.getText("StartLogCommand.logging_error"));
				}
			}
 		} catch (PerformanceMonitorException e) {
			Debug.log.out(TextFactory.getText("StartLogCommand.monitor_error"), e);
		}
	}
	
	private static String synthesizeLogfileName() {
		// The timestamp and zone in the name come from the default locale; five random hex digits
		// keep names distinct within one second, giving names like a timestamp then
		// "_3fa0c_agent_log".
		String timestamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss_zzz", Locale.getDefault()).format(new Date());
		String random_suf = "";
		for (int i = 0; i < 5; i++)
			random_suf += Integer.toHexString((int) Math.floor(Math.random()*16));
		return timestamp + "_" + random_suf + "_agent_log";
	}
	
	private final ServerMonitorAgent _agent;
	
	private static final String SAMPLE_PERIOD_ARG = TextFactory.getText("StartLogCommand.sample_period");
}
