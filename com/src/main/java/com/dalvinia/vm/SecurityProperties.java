package com.dalvinia.vm;

import com.dalvinia.filing.PreferenceFile;

import java.security.Security;

/**
 * Manages JVM security properties (java.security) with persistance.
 */
public final class SecurityProperties extends InheritablePropertiesFile {
    
    /**
     * Disabled algorithms for certificate path processing.  For SSL protocol algorithms see
     * {@link #PROPERTY_TLS_DISABLED_ALGORITHMS}.
     */
    public static final String PROPERTY_CERTPATH_DISABLED_ALGORITHMS = "jdk.certpath.disabledAlgorithms";

    /**
     * Determines disabled algorithms during SSL communication.
     */
    public static final String PROPERTY_TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";

    @Override
    protected void applyProperty(String key, String value) {
        // Changes the JVM-wide security property, affecting every user of java.security in this
        // process.
        Security.setProperty(key, value);
    }

    @Override
    protected String getActiveProperty(String key) {
        return Security.getProperty(key);
    }

    private SecurityProperties(PreferenceFile propsfile) {
        super(propsfile);
    }

    public static synchronized SecurityProperties getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SecurityProperties(new PreferenceFile("securityprops.properties"));
            // Stored overrides are applied to the JVM once, when the single instance is first
            // created.
            INSTANCE.synchronizeWithSystem();
        }
        return INSTANCE;
    }

    private static SecurityProperties INSTANCE;

}
