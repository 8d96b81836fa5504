/*
 * Keeps commands in a name-sorted TreeMap and dispatches tokenized command lines to them. The
 * first token chooses the command. The remaining tokens are parsed against that command's Options
 * by the shared Parser, and the result goes to execute. An empty line runs the default command, if
 * one is set. Parse and runtime errors are printed and then swallowed, so the caller's input loop
 * goes on.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;

public class
    CommandSet
{
    /**
     * Create a processor for a set of Commands.
     * @param p parser for the command arguments
     */
    public
    CommandSet(Parser p)
    {
        _parser = p;
    }

    public
    CommandSet()
    {
        this(new PosixParser());
    }

    public
    CommandSet(CommandSet other)
    {
        // Only the parser is shared; the copy starts with no commands and no default command.
        this(other._parser);
    }

    public void
    addCommand(AgentCommand c)
    {
        // A later command with the same name replaces the earlier one; the replacement is only
        // logged.
        AgentCommand previous = _commands.put(c.getName(), c);
        if (previous != null && previous != c)
            Debug.log.out("Duplicate command name found: " + previous.getName());
    }

    public void
    createCommandsCommand(CommandParent parent)
    {
        // The live keySet view is passed, so commands added after this call still appear in the
        // listing, in sorted order.
        setDefaultCommand(new CommandsCommand(_commands.keySet(), parent));
    }

    /**
     * If no command components can be parsed from the command line, attempt to
     * execute the default command.  If no default command is defined, an empty
     * command line is ignored.
     * @param c default command
     */
    public void
    setDefaultCommand(AgentCommand c)
    {
        // The default command is also registered under its own name, so it can be typed as well.
        addCommand(c);
        _default_command = c;
    }

    public void
    processCommandLine(List<String> commandLine)
    {
        AgentCommand action = null;
        if (commandLine.isEmpty())
        {
            // When there is no default command, an empty line is silently ignored.
            if (_default_command == null)
                return;
            action = _default_command;
        }
        else
        {
            String name = commandLine.get(0);
            action = _commands.get(name);
            if (action == null)
            {
                System.out.println(TextFactory.getText("CommandProcessor.unrecognized", new Object[]{name}));
                return;
            }
            // Drops the command name; the remaining view holds only the arguments.
            commandLine = commandLine.subList(1, commandLine.size());
        }

        try
        {
            // The final true stops option parsing at the first non-option, and every token after
            // it becomes a plain argument; CompoundCommand relies on this to receive its
            // sub-command line intact.
            CommandLine cmd = _parser.parse(action.getOptions(), commandLine.toArray(StringUtils.EMPTY_STRING_ARRAY), true);
            action.execute(cmd);
        }
        catch (ParseException e)
        {
            System.out.println(TextFactory.getText("CommandProcessor.syntax_error"));
            System.out.println(e);
        }
        catch (RuntimeException e)
        {
            // The failure is reported with the command's name and then swallowed, so one failing
            // command does not end command processing.
            System.err.println(TextFactory.getText("CommandProcessor.command_error",
                                                   new Object[]{action.getName()}));
            System.err.println(e);
        }
    }

    private AgentCommand _default_command = null;
    private final Map<String, AgentCommand> _commands = new TreeMap<String, AgentCommand>();
    private final Parser _parser;
}
