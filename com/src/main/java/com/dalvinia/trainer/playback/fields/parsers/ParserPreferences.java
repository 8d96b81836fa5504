package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to store dynamic parser preferences.  Preferences are currently keyed off of a child relative id
 * of a field facade.
 */
public final class ParserPreferences implements Serializable, Cloneable {
    /**
     * Parser preference handle meant to hold a specific unique id of a parser
     * in order to attempt to match said parser for future uses.
     */
    public static final class Preference implements Serializable {
        private final String _unique_id;
        private final ParserConfiguration _config;

        /**
         * Exactly one of the two fields is set; the constructors make the id and the config
         * exclusive.
         */
        private Preference(final FieldFacadeRelativeUID uid) {
            this._unique_id = uid.getValue();
            this._config = null;
        }

        private Preference(final ParserConfiguration config) {
            this._unique_id = null;
            this._config = config;
        }
        
        private static final long serialVersionUID = 3691083620325774522L;
    }
    
    public ParserPreferences() {
        this._dictionary = new HashMap<String, Preference>();
    }
    
    public ParserPreferences(final ParserPreferences prefs) {
        // Copies the map only; Preference entries are shared, as their fields are final.
        this._dictionary = new HashMap<String, Preference>(prefs._dictionary);
    }
    
    public void setPreferredParser(final FieldFacade key, final Parser parser) {
        // Writes with the canonical field's identity, the one getPreferredParser reads with, so a
        // preference set on a view of a field is found for that view and the field alike.
        final String identity = key.getCanonicalSelf().getLocalIdentity();
        // A null parser removes the preference.
        if (parser == null) {
            this._dictionary.remove(identity);
        }
        else {
            if (parser.getConfiguration() != null) {
                this._dictionary.put(identity, new Preference(parser.getConfiguration()));
            }
            else {
                this._dictionary.put(identity, new Preference(parser.getIdentity()));
            }
        }        
    }
    

    
    /**
     * Gets the preferred parser for the field.  Pass in a list of parsers which are guaranteed
     * to parse this field.
     */
    public Parser getPreferredParser(final FieldFacade key, final Collection<Parser> associatedParsers) {
        // Reads with the canonical field's identity, as setPreferredParser writes, so the binary or
        // string view that parses a field finds the preference set on the field.
        final Preference preference = this._dictionary.get(key.getCanonicalSelf().getLocalIdentity());
        
        if (preference == null) return null;

        // the config solution is preferred
        if (preference._config != null) {
            return preference._config.construct();
        }
        
        // relative UID search
        if (preference._unique_id != null) {            
            // Registered parsers are searched before the given ones, so when identities match a
            // registry parser wins.
            Collection<Parser> allparsers = new ArrayList<Parser>();
            allparsers.addAll(ParserRegistry.userSelectableParsers());
            allparsers.addAll(ParserRegistry.getGlobalParserRegistry().allAvailableParsers());
            allparsers.addAll(associatedParsers);
            
            for (Parser parser: allparsers) {
                if (preference._unique_id.equals(parser.getIdentity().getValue())) {
                    return parser;
                }
            }
        }
        
        return null;
    }
    
    public Preference peekPreferredParser(final FieldFacade key) {
        return this._dictionary.get(key.getCanonicalSelf().getLocalIdentity());
    }

    private Map<String, Preference> _dictionary;
    
    private static final long serialVersionUID = 6449737640662184890L;
}
