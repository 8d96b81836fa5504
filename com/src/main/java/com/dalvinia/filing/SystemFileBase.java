/*
 * Names well-known base folders and resolves each one to a File. Four constants read Java system
 * properties; CONFIG, PREFERENCES and WORKSPACE use SystemProperties getters instead. toString
 * renders a constant as ${variable}.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;

/** Well-known base folders, resolved from system properties */
public enum SystemFileBase implements SimpleFilePath {
    CONFIG() {
        @Override
        String getLocalFileName() {
            return SystemProperties.getConfigFileLocation();
        }
    },
    JAVA_HOME("java.home"),
    PREFERENCES() {
        @Override
        String getLocalFileName() {
            return SystemProperties.getPreferencesFileLocation();
        }
    },
    TEMP_DIR("java.io.tmpdir"),
    USER_HOME("user.home"),
    USER_WORKING_DIRECTORY("user.dir"),
    WORKSPACE() {
        @Override
        String getLocalFileName() {
            return SystemProperties.getWorkspaceLocation();
        }
    };

    @Override
    public File getFile() {
        return toFile(getLocalFileName());
    }

    private SystemFileBase(String variable) {
        _variable = variable;
    }

    private SystemFileBase() {
        // For example, WORKSPACE gets "workspace". It is used only by toString, since these
        // constants override getLocalFileName.
        _variable = name().toLowerCase();
    }

    static File toFile(String location) {
        // An unset property or location falls back to the current directory.
        if (location == null) {
            location = ".";
        }
        return new File(location);
    }

    String getLocalFileName() {
        // For example, TEMP_DIR reads java.io.tmpdir.
        return System.getProperty(_variable);
    }

    @Override
    public String toString() {
        return "${" + _variable + '}';
    }

    private final String _variable;
}
