package com.dalvinia.vm;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.util.Version;

import java.util.Properties;

/**
 * Manages JVM system properties with persistance.
 */
public final class VmProperties extends InheritablePropertiesFile {

    /**
     * Determines whether the JVM will allow SSL renegotiation with peers that do not support secure renegotiation.
     */
    public static final String PROPERTY_TLS_UNSAFE_RENEGOTIATION = "sun.security.ssl.allowUnsafeRenegotiation";

    /**
     * Determines whether the JVM will accept legacy SSL hello messages.
     */
    public static final String PROPERTY_TLS_LEGACY_HELLO = "sun.security.ssl.allowLegacyHelloMessages";

    /**
     * Determines whether Server Name Indication is enabled or not.
     */
    public static final String PROPERTY_TLS_ENABLE_SNI = "jsse.enableSNIExtension";

    @Override
    protected void applyProperty(String key, String value) {
        // Sets a JVM-wide system property, visible to all code in this process.
        System.setProperty(key, value);
    }

    @Override
    protected String getActiveProperty(String key) {
        return System.getProperty(key);
    }

    private VmProperties(PreferenceFile propsfile) {
        super(propsfile);
    }

    private static final Version JVM_CURRENT_VERSION = new Version(System.getProperty("java.version"));
    private static final Version JVM_VERSION_17 = new Version("1.7");

    public static boolean isSNIEnabled(Properties props) {
        String enable_v = props.getProperty(PROPERTY_TLS_ENABLE_SNI);
        // An explicit value wins; any text other than "true", ignoring case, means disabled.
        if (enable_v != null) {
            return Boolean.parseBoolean(enable_v);
        }
        // With no explicit setting, SNI is treated as on exactly when the JVM supports it.
        return isSNISupported();
    }

    public static boolean isSNIEnabled() {
        return isSNIEnabled(System.getProperties());
    }

    /** Tests whether the currently running JVM supports Server Name Indication.  It does not matter whether it is
     * enabled or disabled, this method only tests whether the JVM supports it.
     */
    public static boolean isSNISupported() {
        // Supported means the running java.version compares at or above 1.7.
        return JVM_CURRENT_VERSION.compareTo(JVM_VERSION_17) >= 0;        
    }

    public static synchronized VmProperties getInstance() {
        if (INSTANCE == null) {
            initialize();
        }
        return INSTANCE;
    }

    /**
     * Creates the instance if needed, applies its properties to the system and loads the security properties.
     */
    public static synchronized void initialize() {
        // Creation happens once, but later calls still reapply the stored properties to the
        // system.
        if (INSTANCE == null) {
            INSTANCE = new VmProperties(new PreferenceFile("vmprops.properties"));
        }
        INSTANCE.synchronizeWithSystem();
        // Ensures the security properties are loaded and applied alongside the VM properties.
        SecurityProperties.getInstance();
    }

    private static VmProperties INSTANCE;
}
