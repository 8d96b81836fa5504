/*
 * Sets or removes one SystemProperties entry and then saves the properties. One argument removes
 * the key, two set the key to the value, and zero or more than two are rejected as parse errors.
 */
package com.dalvinia.agent.commands;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

public class
    SetCommand
extends AgentCommand
{
    public
    SetCommand(CommandParent parent)
    {
        // Uses the shared SystemProperties instance; the other constructor allows another instance
        // to be passed in.
        this(SystemProperties.getInstance(), parent);
    }

    public
    SetCommand(SystemProperties props, CommandParent parent)
    {
        super("set", parent);
        _props = props;
    }

    /** {@inheritDoc} */
    @Override
    protected void
    execute(CommandLine cmdline)
        throws ParseException
    {
        List<?> args = cmdline.getArgList();
        String value = null;

        switch (args.size())
        {
        case 0:
            // The localized text for "property" is reported as the missing item.
            throw new MissingArgumentException(property);

        case 1:
            break;

        case 2:
            value = (String)args.get(1);
            break;

        default:
            // For example, "set a b c" reports "c" as unrecognized.
            throw new UnrecognizedOptionException((String)args.get(2));
        }

        // no value removes the property
        String key = (String)args.get(0);
        // With a single argument, such as "set key", value stays null and the key is removed.
        if (value == null)
            _props.remove(key);
        else
            _props.put(key, value);
        try
        {
            _props.save();
        }
        catch (IOException e)
        {
            // A failed save is only logged, so the change remains in memory but is not saved.
            Debug.log.out(TextFactory.getText("SetCommand.save_error"), e);
        }
    }

    private final SystemProperties _props;
    private static final String property = TextFactory.getText("property");
}
