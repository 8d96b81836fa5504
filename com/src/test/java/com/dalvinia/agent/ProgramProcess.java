package com.dalvinia.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * One of the programs started as the README starts it ("java -cp CP MAIN ARGS"), in a folder of
 * its own: the folder holds a copy of the checkout's config folder whose RMI registry port is a
 * free port of this machine, the program's preferences, and its user home (logs, agent logs). The
 * RMI host name is 127.0.0.1. What the program prints (both streams) is kept; its console is fed
 * through send().
 */
public class ProgramProcess implements AutoCloseable {

    private final Process _process;
    private final Writer _console;
    /**
     * The reader thread appends while the test thread reads, so the buffer must be synchronized.
     */
    private final StringBuffer _output = new StringBuffer();
    private final File _folder;
    private final int _registry_port;

    /** The free port written into the folder's settings as RmiRegistryPort. */
    public static int freePort() throws IOException {
        // The socket is closed when this returns so the program can bind the port. Until the
        // program binds it, another process can take the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Makes the folder (a config copy with the given registry port) without starting anything;
     * several programs may then run in it one after another.
     */
    public static void prepareFolder(File folder, int registry_port) throws IOException {
        // This path is relative, so tests must run with the checkout's module folder as working
        // directory.
        Path source = new File("config").toPath();
        Path target = new File(folder, "config").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                // Files.walk yields a directory before its contents, so each folder exists before
                // its files are copied into it.
                if (Files.isDirectory(path))
                    Files.createDirectories(copy);
                else
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // A later entry of a properties file wins over an earlier one.
        Files.write(target.resolve("SystemProperties.properties"),
                ("\nRmiRegistryPort=" + registry_port + "\n").getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
        // The program gets this as user.home. It must exist before the program writes preferences
        // or logs there.
        new File(folder, "home").mkdirs();
    }

    public ProgramProcess(File folder, int registry_port, String main_class, String... args) throws IOException {
        this(folder, registry_port, Collections.<String>emptyList(), main_class, args);
    }

    /** Also gives the java command the options (e.g. -Dname=value settings) before the main class. */
    public ProgramProcess(File folder, int registry_port, List<String> java_options, String main_class, String... args) throws IOException {
        _folder = folder;
        _registry_port = registry_port;
        List<String> command = new ArrayList<String>();
        // The child runs on the same Java installation as the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Duser.home=" + new File(folder, "home").getAbsolutePath());
        command.add("-Djava.rmi.server.hostname=127.0.0.1");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        // Surefire names the test class path here (its own java.class.path may be a manifest jar).
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.addAll(java_options);
        command.add(main_class);
        for (String arg : args)
            command.add(arg);
        // stderr is merged into stdout, so one reader drains both. If the output went unread, the
        // child could block once the pipe filled.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        _process = builder.start();
        _console = new OutputStreamWriter(_process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null)
                        _output.append(line).append('\n');
                }
                catch (IOException e) {
                    // The error becomes part of the output, so a failing waitFor shows it.
                    _output.append("(output closed: ").append(e).append(")\n");
                }
            }
        }, main_class + " output");
        // A daemon reader, still blocked on a program left running, does not keep the test virtual
        // machine alive.
        reader.setDaemon(true);
        reader.start();
    }

    public int getRegistryPort() {
        return _registry_port;
    }

    public File getFolder() {
        return _folder;
    }

    /** The program's user home (its .peltanor folder holds the log and the agent logs). */
    public File getHome() {
        return new File(_folder, "home");
    }

    public String getOutput() {
        return _output.toString();
    }

    /** Types a line on the program's console. */
    public void send(String line) throws IOException {
        _console.write(line + "\n");
        _console.flush();
    }

    /**
     * Waits until the output holds the text after the given position of the output.
     * @return the position just after the text
     * @throws AssertionError if it doesn't come within the time or the program ends first
     */
    public int waitFor(String text, int from, long timeout_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout_ms;
        while (System.currentTimeMillis() < end) {
            // Searching from an earlier returned position skips earlier matches. Chained calls
            // then check that texts appear in order.
            int index = _output.indexOf(text, from);
            if (index >= 0)
                return index + text.length();
            if (!_process.isAlive()) {
                Thread.sleep(200); // the last lines may still be on their way
                index = _output.indexOf(text, from);
                if (index >= 0)
                    return index + text.length();
                // exitValue is safe here because the process has ended.
                throw new AssertionError("the program ended (" + _process.exitValue() + ") without printing \"" + text + "\":\n" + getOutput());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + text + "\" within " + timeout_ms + " ms:\n" + getOutput());
    }

    public int waitFor(String text, long timeout_ms) throws InterruptedException {
        return waitFor(text, 0, timeout_ms);
    }

    /** @return the exit code, or null if the program is still running after the time */
    public Integer waitForExit(long timeout_ms) throws InterruptedException {
        if (_process.waitFor(timeout_ms, TimeUnit.MILLISECONDS))
            return _process.exitValue();
        return null;
    }

    /** Ends the program if it still runs. */
    @Override
    public void close() throws InterruptedException {
        if (_process.isAlive()) {
            // destroy asks the program to stop. Only if it is still running after 10 s is it
            // killed forcibly.
            _process.destroy();
            if (!_process.waitFor(10, TimeUnit.SECONDS))
                _process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
