/*
 * Adds a "counters" agent command that refreshes the agent's counters, then prints a header and
 * each configured counter's metric name on its own tab-indented line to standard output; if
 * refreshing throws, only the error message is shown.
 */
package com.dalvinia.agent.server;

import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * Implements the command to list the counters collected during the test.
 */
public class CountersCommand extends AgentCommand
{
	public CountersCommand(CommandParent parent, ServerMonitorAgent agent)
	{
		super("counters", parent);
		// A null agent is rejected here, so execute can call it without checks.
		if(agent==null)
		{
			throw new NullPointerException();
		}
		_agent=agent;
	}
	
	@Override
	protected void execute(CommandLine command) throws ParseException
	{
		try
		{
			_agent.refreshCounters();
		} catch (PerformanceMonitorException ex)
		{
			out(TextFactory.getText("CountersCommand.error", new Object[] {ex}));
			// Returning here skips the header and listing, leaving the error as the only output.
			return;
		}
		MonitorConfiguration config = _agent.getConfiguration();
		System.out.println(TextFactory.getText("CountersCommand.header"));
		for(CounterDescriptor cd : config.getCounters())
		{
			System.out.print('\t');
			System.out.println(cd.getMetricDefinition().getName());
		}
	}
	
	private final ServerMonitorAgent _agent;
}
