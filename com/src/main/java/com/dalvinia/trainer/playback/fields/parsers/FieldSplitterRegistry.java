package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class is a pretty profound hack. It adds to its parent parser registry
 * a set of patternized field splitters. Whenever the FieldSplitter "string parsers"
 * are called back, this registry will try to find 'collisions' to activate a 'merge' action.
 * When a merge action is detected, it will just return the normal field splitters plus
 * a special 'collision' FieldSplitter which causes the collisions to get merged.
 */
class FieldSplitterRegistry extends InheritableParserRegistry
{
    private final Set<? extends PatternizedParser> _pattern_parsers;

    /**
     * The unchecked raw empty set gives this registry no binary parsers of its own; the pattern
     * parsers serve as its string parsers.
     */
    @SuppressWarnings("unchecked")
    public FieldSplitterRegistry(ParserRegistry parent, Set<? extends PatternizedParser> patternParsers)
    {
        super(parent, Collections.EMPTY_SET, patternParsers);
        _pattern_parsers = patternParsers;
    }

    @Override
    public Set<? extends StringParser> selectParsers(StringFieldFacade field)
    {
        //get set of pattern parsers that ought to be invoked
        Set<? extends PatternizedParser> pattern_parsers = filterParsers(_pattern_parsers, field);
        // Pattern parsers are filtered per field, so the collision path depends on how many apply
        // to this field.
        int num_pattern_parsers = pattern_parsers.size();
        
        //if one or fewer pattern parser, don't try and collide
        if (num_pattern_parsers <= 1)
            return CollectionUtils.join(pattern_parsers, _parent.selectParsers(field));
        
        //otherwise since there are many pattern parsers, organize some collisions
        Set<StringParser> collided_parsers = new LinkedHashSet<StringParser>(
                num_pattern_parsers + 4);
        collided_parsers.add(new MergedFieldSplitterParser(new LinkedHashSet<PatternizedParser>(pattern_parsers)));
        collided_parsers.addAll(pattern_parsers);
        collided_parsers.addAll(_parent.selectParsers(field));
        return collided_parsers;
    }
    
    @Override
    public Set<Parser> allAvailableParsers()
    {
        // Pattern parsers are added here because the superclass result is extended rather than
        // replaced.
        Set<Parser> available_parsers = super.allAvailableParsers();
        available_parsers.addAll(_pattern_parsers);
        return available_parsers;
    }
}
