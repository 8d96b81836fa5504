/*
 * Contract for an owner of commands: it supplies their command set, syntax prefix and shared help
 * formatter.
 */
package com.dalvinia.agent.commands;

import org.apache.commons.cli.HelpFormatter;

public interface
    CommandParent
{
    public CommandSet
    getCommandSet();

    public StringBuilder
    getSyntax();

    public HelpFormatter
    getHelpFormatter();
}
