/*
 * Chains parser registries: each registry holds its own binary and string parsers, and on every
 * selection it adds whatever its parent registry selects for the same field.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collections;
import java.util.Set;

public class InheritableParserRegistry extends ParserRegistry
{
    protected final ParserRegistry _parent;

    public InheritableParserRegistry(
            ParserRegistry parent,
            BinaryParser... parsers)
    {
        // The varargs form registers only binary parsers, so no string parsers are added at this
        // level.
        this(parent, CollectionUtils.toSet(parsers), Collections.<StringParser>emptySet());
    }
    
    public InheritableParserRegistry(
            ParserRegistry parent,
            Set<? extends BinaryParser> parsers,
            Set<? extends StringParser> string_parsers)
    {
        super(parsers, string_parsers);
        // Both selectParsers methods call the parent without a null check, so a parent must be
        // supplied.
        _parent = parent;
    }

    public Set<? extends BinaryParser> selectParsers(BaseBinaryFieldFacade field)
    {
        //collect from this registry and the parent
		return CollectionUtils.join(super.selectParsers(field), _parent.selectParsers(field));
    }

    public Set<? extends StringParser> selectParsers(StringFieldFacade field)
    {
        //collect from this registry and the parent
        return CollectionUtils.join(super.selectParsers(field), _parent.selectParsers(field));
    }
}
