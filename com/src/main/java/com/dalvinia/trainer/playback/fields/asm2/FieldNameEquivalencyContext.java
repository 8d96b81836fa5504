/*
 * Holds named families of rules that decide when two field names count as equivalent, each rule
 * being either a literal pair or a pair of regular expressions. Rules live in a map from family
 * name to a list; equivalent tests a pair against a family's rules in order and succeeds on the
 * first match. loadRules and storeRules share a plain-text format of four lines per rule: type
 * (LITERAL or REGEX), family, source and destination.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class FieldNameEquivalencyContext {
    
    public interface Equivalency {
        boolean equivalent(String a, String b);
    }
    
    public Equivalency getEquivalencyFamily(final String familyName) {
        // The returned view looks up the family on every call, so rules added or removed later
        // change its answers, and an unknown family gives false.
        return new Equivalency() {
            public boolean equivalent(String a, String b) {
                return FieldNameEquivalencyContext.this.equivalent(familyName, a, b);
            }
        };
    }
    
    /**
     * Loads equivalency rules from a text file that was saved by the
     * storeRules method.
     * 
     * @param source A textfile containing the equivalency rules (not-null)
     * @throws java.io.IOException if the rules could not be read
     */
    public void loadRules(Reader source) throws IOException {
        // Reads every line up front; loadNextRule then consumes them one rule at a time.
        LinkedList<String> tokens = new LinkedList<String>(FileUtilities.readTextLines(source));
        tokens.listIterator();
        ListIterator<String> it = tokens.listIterator();
        try {
            while(it.hasNext()) {
                loadNextRule(it);
            }
        } catch (NoSuchElementException nsee) {
            Debug.log.out("Equivalency rules file corrupted - ", nsee);
        }
    }
    
    /**
     * Saves equivalency rules to the given output.
     * 
     * @param out An output source to which data will be saved (not null).
     * @throws java.io.IOException If the data could not be saved.
     */
    public void storeRules(Writer out) throws IOException {
        // Families with no rules write nothing, and the HashMap decides the order in which
        // families appear.
        for(Map.Entry<String, Collection<EquivalencyRule>> rules : _rules.entrySet()) {
            String family = rules.getKey();
            
            for(EquivalencyRule rule : rules.getValue()) {
                rule.store(out, family);
            }
        }
    }
    
    /**
     * Guarantees a list for the family, so loadRule and addRule can add to _rules.get(family)
     * without a null check.
     */
    private void forceFamily(String family) {
        Collection<EquivalencyRule> rules = _rules.get(family);
        if(rules == null) {
            rules = new java.util.ArrayList<EquivalencyRule>();
            _rules.put(family, rules);
        }
    }
    
    private static final String LITERAL = "LITERAL";
    private static final String REGEX = "REGEX";
    
    private void loadNextRule(ListIterator<String> it) {
        final String TYPE = it.next();
        final String FAMILY = it.next();
        
        // The family is created before the type is checked, so an unrecognised type still leaves
        // an empty family behind.
        forceFamily(FAMILY);
        
        if(TYPE.equals(LITERAL)) {
            loadRule(it, FAMILY, false);
        } else if(TYPE.equals(REGEX)) {
            loadRule(it, FAMILY, true);
        } else {
            Debug.log.out("FieldNameEquivalencyContext: Couldn't understand: " + TYPE);
        }
    }
    
    private void loadRule(ListIterator<String> it, String family, boolean regex) {
        String source = it.next();
        String destination = it.next();
        EquivalencyRule rule = new EquivalencyRule(source, destination, regex);
        Collection<EquivalencyRule> rules = _rules.get(family);
        rules.add(rule);
    }
    
    public boolean equivalent(String family, String source, String destination) {
        if(!_rules.containsKey(family)) {
            return false;
        }
        for(Equivalency rule : _rules.get(family)) {
            if (rule.equivalent(source, destination)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the map's live key set, so it reflects later changes, and removing a key drops that
     * family's rules.
     */
    public Set<String> getFamilies() {
        return _rules.keySet();
    }
    
    /**
     * Gets the rules associated with a particular family.
     * 
     * @param family The name of a family (not-null)
     * @return A list of rules associated with the family, or an empty list if none exist.
     */
    public ArrayList<EquivalencyRule> getFamily(String family) {
        Collection<EquivalencyRule> rules = _rules.get(family);
        // Returns a copy, so changing the returned list does not touch the stored rules; the rule
        // objects themselves are shared.
        return rules == null ? new ArrayList<FieldNameEquivalencyContext.EquivalencyRule>() : new ArrayList<FieldNameEquivalencyContext.EquivalencyRule>(rules);
    }
    
    public EquivalencyRule addRule(String family, String source, String destination, boolean regex) {
        EquivalencyRule rule = new EquivalencyRule(source, destination, regex);
        forceFamily(family);
        Collection<EquivalencyRule> rules = _rules.get(family);
        rules.add(rule);
        return rule;
    }
    
    /**
     * EquivalencyRule does not override equals, so only the very same rule object is removed, from
     * every family that holds it; family entries stay even when emptied.
     */
    public void removeRule(EquivalencyRule rule) {
        for(String family : _rules.keySet()) {
            Collection<EquivalencyRule> c = _rules.get(family);
            c.remove(rule);
        }
    }
    
    private Map<String, Collection<EquivalencyRule>> _rules = new HashMap<String, Collection<EquivalencyRule>>();
    
    public static class EquivalencyRule implements Equivalency {
        public EquivalencyRule(String source, String destination, boolean regex) {
            _source = source;
            _destination = destination;
            _regex = regex;
        }
        
        /**
         * Compiles both patterns on first use and caches them; returns false if either fails to
         * compile, and a source pattern that compiled stays cached.
         */
        public boolean testPattern() {
            try {
                if(_source_pattern == null) {
                    _source_pattern = Pattern.compile(_source);
                }
                if (_destination_pattern == null) {
                    _destination_pattern = Pattern.compile(_destination);
                }
                return true;
            } catch (PatternSyntaxException pse) {
                return false;
            }
        }
        
        /**
         * Both names must match their patterns in full. Example: source user_(\d+) and destination
         * uid(\d+) make user_42 and uid42 equivalent, since group 1 is 42 on both sides, but not
         * user_42 and uid7.
         */
        public boolean equivalent(String a, String b) {
            if(isRegex()) {
                if(!testPattern()) return false;
                Matcher ma = _source_pattern.matcher(a);
                Matcher mb = _destination_pattern.matcher(b);
                if(!ma.matches()) return false;
                if(!mb.matches()) return false;
                // every captured group of the source must appear among the destination's groups
                for(int index_a = 1; index_a <= ma.groupCount(); index_a++) {
                    String group_a = ma.group(index_a);
                    if(group_a != null) {
                        boolean match = false;
                        for(int index_b = 1; index_b <= mb.groupCount(); index_b++) {
                            String group_b = mb.group(index_b);
                            if(group_b != null) {
                                if(group_a.equals(group_b)) {
                                    match = true;
                                }
                            }
                        }
                        if(!match) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                // Literal rules compare exactly and in one direction: a against the source, b
                // against the destination.
                return _source.equals(a) && _destination.equals(b);
            }
        }
        
        public void store(Writer out, String family) throws IOException {
            if(isRegex()) {
                out.write(REGEX);
            } else {
                out.write(LITERAL);
            }
            out.write('\n');
            out.write(family);
            out.write('\n');
            out.write(_source);
            out.write('\n');
            out.write(_destination);
            out.write('\n');
        }
        
        /**
         * gets the source value
         * @return the source portion of the rule
         */
        public String getSourceValue() {
            return _source;
        }
        
        /**
         * gets the destination value
         * @return the destination portion of the rule
         */
        public String getDestinationValue() {
            return _destination;
        }
        
        /**
         * Clearing the cached pattern makes the next regex test compile the new text.
         */
        public void setSourceValue(String source) {
            _source = source;
            _source_pattern = null;
        }

        public void setDestinationValue(String destination) {
            _destination = destination;
            _destination_pattern = null;
        }
        
        public boolean isRegex() {
            return _regex;
        }
        
        public void setRegex(boolean regex) {
            _regex = regex;
        }

        private Pattern _source_pattern;
        private Pattern _destination_pattern;
        private String _source;
        private String _destination;
        private boolean _regex;
    }
    
}
