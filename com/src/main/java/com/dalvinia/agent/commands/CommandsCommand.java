/*
 * Lists the registered command names under a header, one tab-indented name per line. The set is
 * the live key view from CommandSet, so the listing shows every command present when it runs, in
 * sorted order.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.TextFactory;

import java.util.Set;

import org.apache.commons.cli.CommandLine;

public class
    CommandsCommand
extends AgentCommand
{
    public
    CommandsCommand(Set<String> commands, CommandParent parent)
    {
        super("commands", parent);
        this._commands = commands;
    }

    /** {@inheritDoc} */
    @Override
    protected void
    execute(CommandLine cmdline)
    {
        System.out.println(TextFactory.getText("CommandsCommand.header"));
        for (String c: _commands)
        {
            System.out.print('\t');
            System.out.println(c);
        }
    }

    private final Set<String> _commands;
}
