package com.dalvinia.testsupport;

import com.dalvinia.commandline.CLIDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the command-line tool in this JVM as its main does, keeping its exit code and what it
 * printed to standard output and error (which is also passed on to standard output).
 */
public final class CliRun {

    /**
     * Exit code from CLIDispatcher.execute, as main would get it.
     */
    public final int exit;
    /**
     * Standard output and error together, in the order they were printed, decoded as UTF-8.
     */
    public final String output;

    private CliRun(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    public static CliRun run(String... args) {
        PrintStream original_out = System.out;
        PrintStream original_err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the buffer before it is read.
        PrintStream capture = new PrintStream(captured, true);
        System.setOut(capture);
        System.setErr(capture);
        int exit = Integer.MIN_VALUE;
        try {
            exit = new CLIDispatcher().execute(args);
        } finally {
            // Restored before the echo below, or the echo would go back into the buffer.
            System.setOut(original_out);
            System.setErr(original_err);
            // The echo runs even when execute throws, so the test log still shows what was
            // printed.
            original_out.print(new String(captured.toByteArray(), StandardCharsets.UTF_8));
        }
        return new CliRun(exit, new String(captured.toByteArray(), StandardCharsets.UTF_8));
    }
}
