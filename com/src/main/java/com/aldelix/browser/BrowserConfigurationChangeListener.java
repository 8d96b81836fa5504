package com.aldelix.browser;

/**
 * Told by BrowserConfigurationManager whenever the browser configuration changes (browsers found,
 * added or removed, the default browser or a browser's settings changed).
 */
public interface BrowserConfigurationChangeListener
{
    /**
     * Carries no details; listeners re-read whatever they need from the manager.
     */
    void browserConfigurationChanged();
}
