package com.dalvinia.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.TempFilePath;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calls a controller makes on an engine's or agent's application control (bound as
 * "PeltaNorAgentApplication"): they go through the RMI stub class AgentApplication_Stub, whose
 * method hashes must be the ones the exported AgentApplication dispatches on, or the call fails
 * with "unrecognized method hash". Exported here on loopback.
 */
public class AgentApplicationRemoteCallsTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private IAgentApplication _remote;

    @Before
    public void setUp() throws Exception {
        Remote stub = UnicastRemoteObject.exportObject(AgentApplication.getLocalInstance(), 0, new LoopbackClientSockets(), new LoopbackServerSockets());
        // With no generated stub class, RMI returns a dynamic proxy instead, and the stub's method
        // hashes would never be tested.
        assertTrue("the program's stub class is used: " + stub.getClass(), stub instanceof AgentApplication_Stub);
        _remote = (IAgentApplication) stub;
    }

    @After
    public void tearDown() throws Exception {
        // force=true ends the export even while a call is still running. The next setUp exports
        // the same singleton again, which fails for an object that is still exported.
        UnicastRemoteObject.unexportObject(AgentApplication.getLocalInstance(), true);
    }

    @Test(timeout = 30000)
    public void theControllersCallsOnFilesReachTheApplication() throws Exception {
        assertEquals(SystemProperties.getInstance().getEngineVersion().toString(), _remote.getVersion());

        File folder = _temp.newFolder("logs");
        File log = new File(folder, "test.dat");
        Files.write(log.toPath(), "samples".getBytes(StandardCharsets.UTF_8));
        assertTrue(_remote.checkWrite(at(folder)));

        Collection<FileMetaInfo> files = _remote.listAvailableFilesIn(at(folder), null);
        assertEquals(1, files.size());
        assertEquals(log.length(), files.iterator().next()._length);

        // A log the controller fetches from the agent arrives whole.
        SerializableFile download = _remote.downloadFile(at(log));
        try {
            assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(download.getFile().toPath()));
        } finally {
            download.cleanupTemporaryFiles();
        }

        // A file sent to the application (to a temporary file: only engines and agents accept others).
        SerializableFile upload = new SerializableFile(at(log), new TempFilePath("upload", ".dat", true));
        _remote.sendFile(upload);
        // The upload's temporary file is removed only after the call has sent it.
        upload.cleanupTemporaryFiles();
    }

    /** The program's paths are relative to the working directory. */
    private static FilePath at(File file) {
        // Both paths are absolute, so relativize gives a path with ".." steps. For example,
        // user.dir /work/com and folder /tmp/j1/logs give ../../tmp/j1/logs.
        return new FilePath(Paths.get(System.getProperty("user.dir")).relativize(file.toPath()).toString());
    }

    /** Connects to the exported object on 127.0.0.1, whatever host name the stub carries. */
    @SuppressWarnings("serial")
    static class LoopbackClientSockets implements RMIClientSocketFactory, Serializable {
        /**
         * The host named in the stub is ignored; only its port is used.
         */
        public Socket createSocket(String host, int port) throws IOException {
            return new Socket(InetAddress.getLoopbackAddress(), port);
        }

        /**
         * RMI compares socket factories with equals to decide whether endpoints can share
         * connections. Any two instances are interchangeable, so they are all equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof LoopbackClientSockets;
        }

        /**
         * The hash must agree with equals: every instance gives the same value.
         */
        @Override
        public int hashCode() {
            return 1;
        }
    }

    /**
     * Unlike the client factory, this one is not Serializable, because it stays in the exporting
     * virtual machine.
     */
    static class LoopbackServerSockets implements RMIServerSocketFactory {
        public ServerSocket createServerSocket(int port) throws IOException {
            // The backlog is 50 pending connections. Binding to loopback keeps the export off
            // other interfaces.
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LoopbackServerSockets;
        }

        @Override
        public int hashCode() {
            return 2;
        }
    }
}
