/*
 * Base for console commands: each command has a display name from TextFactory, its own Options and
 * a parent. Syntax strings are built by asking the parent for its prefix and appending the name,
 * so nested commands print their full path. Output and help use the HelpFormatter shared by the
 * parent. Subclasses implement execute, which CommandSet calls with the arguments parsed against
 * getOptions.
 */
package com.dalvinia.agent.commands;

import com.aldelix.util.TextFactory;

import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class
    AgentCommand
{
    protected
    AgentCommand(String commandName, CommandParent parent)
    {
        // The argument is a text key, and the looked-up text becomes the name the command is
        // registered and typed under.
        _name = TextFactory.getText(commandName);
        _parent = parent;
    }

    public String
    getName()
    {
        return _name;
    }

    protected Options
    getOptions()
    {
        return _options;
    }

    /**
     * Return the command syntax.  This is the concatenation of the parent syntax
     * with this command's name.
     * @return the command syntax
     */
    protected StringBuilder
    getSyntax()
    {
        StringBuilder b = _parent.getSyntax();
        // The top-level parent returns an empty builder, so no leading space is added; inside a
        // compound command the result looks like "group quit".
        if (b.length() != 0)
            b.append(' ');
        b.append(_name);
        return b;
    }

    protected abstract void
    execute(CommandLine cmdline)
        throws ParseException;

    public void
    out(String s)
    {
        HelpFormatter hf = getHelpFormatter();
        PrintWriter pw = new PrintWriter(System.out);

        hf.printWrapped(pw, hf.getWidth(), s);

        pw.flush();
    }

    public HelpFormatter
    getHelpFormatter()
    {
        return _parent.getHelpFormatter();
    }

    protected void
    printSyntaxHelp()
    {
        StringBuilder b = getSyntax();

        // The automatic usage line is printed only when the command has at least one option.
        _parent.getHelpFormatter().printHelp(b.toString(), _options, !_options.getOptions().isEmpty());
    }

    /**
     * Empty unless a subclass adds options through getOptions; CommandSet parses each command line
     * against it.
     */
    private final Options _options = new Options();
    private final String _name;
    protected final CommandParent _parent;
}
