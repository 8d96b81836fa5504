package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

/***
 * Built in data sources for the software, used to determine if code was added
 * by an automated utility or was manually added.
 */
public enum AutomatedDataSourceAuthor
        implements DataSourceAuthor
{
/**
     * Author of the data comes from a series of automated steps.
     */
    Automatic,

    /**
     * Author of the data source is ASM.
     */
    ASM,

    /**
     * Authored by the web protocol authentication wizard.
     */
    AuthenticationWizard,

    /**
     * Authored by the authenticator VU.
     */
    Authenticator,

    /**
     * Recorded by the application
     */
    Recorded,

    /**
     * Authored by the redirector.
     */
    Redirector,

    /**
     * DynaTrace tagging
     */
    DynaTrace,

    /**
     * No localized text is needed; getName falls back to the constant name.
     */
    DatasetOnDemandAssistant,
    
    Preconfigured,
    Proxifier
    ;

    @Override
    public String getName()
    {
        // Uses the localized name when a text entry exists and falls back to the constant name
        // otherwise.
        if (TextFactory.isTextExists("AutomatedDataSourceAuthor." + "name." + this.name()))
        {
            return TextFactory.getText("AutomatedDataSourceAuthor." + "name." + this.name());
        }
        return name();
    }

    @Override
    public String toString()
    {
        return "AutomatedDataSourceAuthor: " + getName();
    }
    
}
