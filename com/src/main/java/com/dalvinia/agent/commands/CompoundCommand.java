/*
 * Command that holds its own nested CommandSet. Its plain arguments form a sub-command line that
 * is dispatched there. It is also a CommandParent, so the syntax help of its children starts with
 * this command's own syntax.
 */
package com.dalvinia.agent.commands;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class
    CompoundCommand
extends AgentCommand
implements CommandParent
{
    public CompoundCommand(String commandName, CommandParent parent)
    {
        super(commandName, parent);
        // The parent's set only supplies the shared parser; the nested set starts empty and has no
        // default command, so a bare compound name does nothing.
        _commands = new CommandSet(parent.getCommandSet());
    }

    /** {@inheritDoc} */
    @Override
    protected void
    execute(CommandLine cmdline)
        throws ParseException
    {
        // For example, with the input "group quit", this set receives ["quit"].
        _commands.processCommandLine(cmdline.getArgList());
    }

    /** {@inheritDoc} */
    public CommandSet
    getCommandSet()
    {
        return _commands;
    }

    public StringBuilder
    getSyntax()
    {
        return super.getSyntax();
    }

    protected final CommandSet _commands;
}
