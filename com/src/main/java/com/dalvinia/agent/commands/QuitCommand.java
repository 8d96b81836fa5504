/*
 * Sets the processor's exit code to 0; the processor's read loop stops on any non-negative code
 * and exits the JVM with it.
 */
package com.dalvinia.agent.commands;

import org.apache.commons.cli.CommandLine;

public class
    QuitCommand
extends AgentCommand
{
    public
    QuitCommand(CommandProcessor processor)
    {
        super("quit", processor);
        _processor = processor;
    }

    /** {@inheritDoc} */
    @Override
    protected void
    execute(CommandLine cmdline)
    {
        _processor.setExitCode(0);
    }

    private final CommandProcessor _processor;
}
