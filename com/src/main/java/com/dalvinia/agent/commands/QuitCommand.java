package com.dalvinia.agent.commands;

import org.apache.commons.cli.CommandLine;

public class
    QuitCommand
extends AgentCommand
{
    public
    QuitCommand(CommandProcessor process)
    {
        super("quit", process);
        _processor = process;
    }

    /** {@inheritDoc} */
    @Override
    protected void
    execute(CommandLine cmdline)
    {
        // Zero ends the processor's read loop and becomes the process exit status.
        _processor.setExitCode(0);
    }

    private final CommandProcessor _processor;
}
