package com.dalvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The Eclipse folder the build makes (com/target/eclipse) started by Equinox's launcher in
 * this virtual machine, with its config.ini and bundles, as the README starts it with
 * "java -jar": the utilities plug-in reads the settings of its own config folder and keeps its
 * preferences in the workspace; when the framework stops, the plug-in's stop shuts the engine
 * configuration manager down.
 */
public class WpiUtilsIT {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void thePluginStartsInEquinoxAndStopsWithIt() throws Exception {
        // A relative path, so the test runs from the folder that holds the build's com/target.
        File eclipse = new File("com/target/eclipse");
        File configuration = _temp.newFolder("configuration");
        Files.copy(new File(eclipse, "configuration/config.ini").toPath(), new File(configuration, "config.ini").toPath());
        File workspace = _temp.newFolder("workspace");
        // Keeps whatever the plug-in writes under user.home inside the temporary folder.
        System.setProperty("user.home", _temp.newFolder("home").getPath());
        // the bundles named in config.ini are looked up beside the framework's jar, as "java -jar" has it
        EclipseStarter.setInitialProperties(Collections.singletonMap("osgi.syspath", new File(eclipse, "plugins").getAbsolutePath()));
        // Starts the framework with the copied configuration and the temporary workspace; returns
        // the system bundle's context.
        BundleContext context = EclipseStarter.startup(new String[] {"-configuration", configuration.getPath(), "-data", workspace.getPath()}, null);
        Bundle plugin = null;
        for (Bundle bundle : context.getBundles())
            if (WpiUtils.ID.equals(bundle.getSymbolicName()))
                plugin = bundle;
        assertEquals(Bundle.ACTIVE, plugin.getState());

        // the plug-in's classes, not this test's
        Class<?> settings = plugin.loadClass("com.aldelix.trainer.model.SystemProperties");
        // Canonical, so the expected path matches the plug-in's resolved location rather than the
        // relative path above.
        File folder = new File(eclipse, "plugins/com.dalvinia.util_5.0.0").getCanonicalFile();
        assertEquals(new File(folder, "config").getPath(), new File((String) settings.getMethod("getConfigFileLocation").invoke(null)).getPath());
        assertEquals(new File(workspace, ".metadata/.plugins/com.dalvinia.util").getCanonicalPath(), settings.getMethod("getPreferencesFileLocation").invoke(null));
        // Written into the workspace's preferences folder while the plug-in starts.
        assertTrue(new File(workspace, ".metadata/.plugins/com.dalvinia.util/CloudAccounts.log").isFile());
        Class<?> engines = plugin.loadClass("com.aldelix.trainer.controller.engines.EngineConfigurationManager");
        Object manager = engines.getField("INSTANCE").get(null);
        // The task service must be running while the plug-in is active.
        ExecutorService tasks = (ExecutorService) engines.getMethod("getEngineTaskService").invoke(manager);
        assertFalse(tasks.isShutdown());

        // Stopping the framework runs the plug-in's stop, which shuts this executor down.
        EclipseStarter.shutdown();
        assertTrue(tasks.isShutdown());
    }
}
