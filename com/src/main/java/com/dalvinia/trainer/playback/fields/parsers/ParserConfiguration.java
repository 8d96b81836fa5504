package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;

/**
 * A serializable configuration for a parser.  This should be immutable.
 */
public interface ParserConfiguration extends Serializable {
    String getName();
    /**
     * Builds a new parser from the stored settings.
     */
    Parser construct();
}
