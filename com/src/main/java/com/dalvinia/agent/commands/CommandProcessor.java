package com.dalvinia.agent.commands;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;

/**
 * Reads commands line by line from a Reader and dispatches each one to its CommandSet. As the root
 * parent, it starts the command syntax empty.
 */
public class
    CommandProcessor
implements Runnable,
    CommandParent
{
    /**
     * Construct a CommandProcessor instance.
     * @param input stream to process
     * @param product application name shown in the splash message
     */
    public
    CommandProcessor(Reader input, String product)
    {
        _application_name = product;
        _tokenizer = createTokenizer(input);
        _commands = new CommandSet();

        // The commands listing becomes the default, so an empty line prints every command name,
        // including ones added after this call.
        createDefaultCommands();
    }

    /**
     * Create a StreamTokenizer to split the input into distinct commands.
     * Each command is on a separate line.  Commands and their arguments are
     * separated by whitespace.
     * <p>
     * Characters from '!' through 255 are word characters, except for the
     * quote characters ' and "; whitespace characters are any ASCII control
     * characters (code < 20h) or the space character.
     * @param reader input to tokenize
     * @return appropriately configured tokenizer
     */
    private static StreamTokenizer
    createTokenizer(Reader reader)
    {
        StreamTokenizer r = new StreamTokenizer(reader);
        // resetSyntax drops number parsing and the default comment character, so digits and '/'
        // come back as parts of words.
        r.resetSyntax();
        r.whitespaceChars(0, ' ');
        r.wordChars('!', 255);
        r.quoteChar('"');
        r.quoteChar('\'');
        // Line ends are reported as tokens so that each line forms one command.
        r.eolIsSignificant(true);
        r.slashSlashComments(false);
        r.slashStarComments(false);
        return r;
    }

    private void
    createDefaultCommands()
    {
        _commands.addCommand(new QuitCommand(this));
        _commands.createCommandsCommand(this);
    }

    /** {@inheritDoc} */
    public void
    run()
    {
        System.out.println(TextFactory.getText("CommandProcessor.splash", new Object[]{_application_name}));
        try {
            processCommands();
        } catch (IOException e) {
            Debug.log.out(TextFactory.getText("CommandProcessor.input_error"), e);
        }
    }

    /**
     * Reads and executes commands until the input ends or an exit code is set.
     * @throws IOException if the input cannot be read
     */
    private void
    processCommands()
        throws IOException
    {
        List<String> cmdline = new LinkedList<String>();

        do
            switch (_tokenizer.nextToken())
            {
            // When input ends, whatever is left on the last line runs, and the method returns
            // without calling System.exit, even if quit was on that line.
            case StreamTokenizer.TT_EOF:
                _commands.processCommandLine(cmdline);
                return;

            case StreamTokenizer.TT_EOL:
                _commands.processCommandLine(cmdline);
                cmdline.clear();
                break;

            // For quoted text, nextToken returns the quote character and sval holds the text
            // without quotes, so a quoted string becomes one argument.
            case '\'':
            case '"':
            case StreamTokenizer.TT_WORD:
                cmdline.add(_tokenizer.sval);
                break;
            }
        while (_exit_code < 0);
        System.exit(_exit_code);
    }

    /** {@inheritDoc} */
    public CommandSet
    getCommandSet()
    {
        return _commands;
    }

    /** {@inheritDoc} */
    public HelpFormatter
    getHelpFormatter()
    {
        return _help_formatter;
    }

    /** {@inheritDoc} */
    public StringBuilder
    getSyntax()
    {
        // Each call returns a fresh builder because commands append their names to it.
        return new StringBuilder(80);
    }

    public void
    setExitCode(int exit_code)
    {
        _exit_code = exit_code;
    }

    /**
     * A negative value means keep reading. Zero or more ends the loop and becomes the process exit
     * status.
     */
    private int _exit_code = -1;
    private final StreamTokenizer _tokenizer;
    private final CommandSet _commands;
    private final String _application_name;
    private final HelpFormatter _help_formatter = new HelpFormatter();
}
