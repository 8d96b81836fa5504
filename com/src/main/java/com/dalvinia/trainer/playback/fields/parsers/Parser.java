package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;

public interface Parser {
    /**
     * Display name, which may be localized; identity, not name, is what matching uses.
     */
    public String getName();
    
    /**
     * May be null; ParserPreferences then falls back to the identity.
     */
    public ParserConfiguration getConfiguration();
    
    /**
     * Gets the identity for this parser.  The identity is specifically a unique id for this object.
     * If a match occurs to a specific parser from an identity, then that same parser will be used
     * for the parsing decision making operations.
     * <p>
     * The ID is a relative ID.  It is the same for multiple occurrences of the identical parser.
     * The field facade identity is unique in a specific scenario and is used to identify a specific
     * instance of a parser.
     */
    public FieldFacadeRelativeUID getIdentity();

}
