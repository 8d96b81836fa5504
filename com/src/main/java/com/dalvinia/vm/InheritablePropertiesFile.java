/*
 * Keeps two property layers for one preference file: installed defaults read from a bundled URL,
 * and custom values read from the destination file. The custom layer uses the installed layer as
 * its defaults. Subclasses push values into a live property store and read them back through the
 * two abstract methods. setProperty keeps a custom value only when it differs from the installed
 * default, and saveCustomProperties writes the custom layer back or deletes the file.
 */
package com.dalvinia.vm;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

abstract class InheritablePropertiesFile {
    protected InheritablePropertiesFile(PreferenceFile propsfile) {
        _propsfile = propsfile;

        _installed_props = new Properties();
        URL installed = _propsfile.getInstalledSource();
        // Without an installed source, the installed layer stays empty. A read failure here or
        // below is logged, and construction continues.
        if (installed != null) {
            try {
                loadAndClose(_installed_props, installed.openStream());
            } catch (IOException e) {
                Debug.log.out("InheritablePropertiesFile.<init> unable to read file: " + installed, e);
            }
        }

        // Passing the installed layer as defaults lets getProperty on the custom layer fall back
        // to installed values.
        _custom_props = new Properties(_installed_props);
        File custom = _propsfile.getDestination();
        if (custom.exists()) {
            try {
                loadAndClose(_custom_props, new FileInputStream(custom));
            } catch (IOException e) {
                Debug.log.out("InheritablePropertiesFile.<init> unable to read file: " + custom, e);
            }
        }
    }

    /**
     * The stream is closed in the finally block even when load throws.
     */
    private static void loadAndClose(Properties vmprops, InputStream in) throws IOException {
        in = new BufferedInputStream(in);
        try {
            vmprops.load(in);
        } finally {
            in.close();
        }
    }

    public void saveCustomProperties() throws IOException {
        // isEmpty ignores defaults, so a file holding only installed values is deleted rather than
        // written.
        if (_custom_props.isEmpty()) {
            _propsfile.deleteDestination();
        } else {
            OutputStream out = _propsfile.openDestination();
            try {
                _custom_props.store(out, null);
            } finally {
                out.close();
            }
        }
    }

    public synchronized void setCustomProperties(Properties custom) {
        // Without this check, clearing would empty the argument before its entries were copied,
        // leaving nothing.
        if (custom == _custom_props) {
            return;
        }
        _custom_props.clear();
        // putAll copies only the argument's own entries, not any defaults it carries.
        _custom_props.putAll(custom);
        synchronizeWithSystem();
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    public synchronized void setProperty(String key, String value) {
        setCustomProperty(_custom_props, key, value);
        // The value is applied even when it matches the default and is not stored, so the live
        // store always reflects the call.
        applyProperty(key, value);
    }

    protected abstract void applyProperty(String key, String value);

    protected synchronized void synchronizeWithSystem() {
        // stringPropertyNames includes keys from the installed defaults, so installed values are
        // pushed as well, with custom values overriding them.
        for (String key : _custom_props.stringPropertyNames()) {
            applyProperty(key, _custom_props.getProperty(key));
        }
    }

    private static void setCustomProperty(Properties props, String key, String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }

        synchronized (props) {
            // Removing the key first makes getProperty return the installed default, or null.
            // Example: with installed a=1, setting a to 1 leaves no custom entry, while setting it
            // to 2 stores it.
            props.remove(key);

            // only store the value when it differs from the installed default
            if (!value.equals(props.getProperty(key))) {
                props.setProperty(key, value);
            }
        }
    }

    public Properties peekCustomProperties() {
        return _custom_props;
    }

    public Properties peekInstalledCustomProperties() {
        return _installed_props;
    }

    /**
     * Looks up the custom value first, then the installed default, and finally the value currently
     * active in the live store.
     */
    public String getProperty(String key) {
        String val = _custom_props.getProperty(key);
        if (val == null) {
            val = getActiveProperty(key);
        }
        return val;
    }

    protected abstract String getActiveProperty(String key);

    private final PreferenceFile _propsfile;
    private final Properties _custom_props;
    private final Properties _installed_props;
}
