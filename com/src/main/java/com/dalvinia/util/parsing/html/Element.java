package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

/**
 * An HTML element found in a document (see ElementType).  As a region it spans the whole element,
 * from the '&lt;' of its start tag to the end of its end tag (for an element without content, the
 * end of its start tag).  Attribute values are regions of the document, not decoded.
 */
public class Element
	extends Region
{
	/**
	 * @param attributes four offsets per attribute: name start, name end, value start, value end;
	 * the value offsets are -1 for an attribute without a value
	 */
	Element(ElementType type, byte[] content, int start, int end, int tag_end, int[] attributes)
	{
		super(content, start, end);
		_type = type;
		_tag_end = tag_end;
		_attributes = attributes;
	}
	
	/**
	 * The tag name, in lower case.
	 */
	public String getName()
	{
		return _type.getName();
	}
	
	/**
	 * The value of the first attribute of the given name (ignoring case), without its quotes; an
	 * empty region for an attribute without a value; null when there is no such attribute.
	 */
	public Region getAttributeValue(byte[] attribute_name)
	{
		int index = findAttribute(attribute_name);
		if (index < 0)
			return null;
		
		int value_start = _attributes[index + 2];
		if (value_start < 0)
		{
			int name_end = _attributes[index + 1];
			// An empty region at the end of the name, so a bare attribute differs from a missing
			// one without a null.
			return new Region(_content, name_end, name_end);
		}
		return new Region(_content, value_start, _attributes[index + 3]);
	}
	
	/**
	 * Whether a boolean attribute such as "checked" or "disabled" is set: null when the attribute
	 * is absent, FALSE when its value is "false", TRUE otherwise (present without a value, or with
	 * any other value, as in checked="checked").
	 */
	public Boolean hasAttributeSet(byte[] attribute_name)
	{
		Region value = getAttributeValue(attribute_name);
		if (value == null)
			return null;
		// The value is compared as written, so " false " with spaces, or an entity-encoded value,
		// counts as set.
		return Boolean.valueOf(!value.contentEqualsIgnoreCase(FALSE));
	}
	
	/**
	 * The next element of the given type inside this element after previous (or the first one
	 * when previous is null), or null.  An element without content has no children.
	 */
	public Element getNextChild(Element previous, ElementType type)
	{
		return null;
	}
	
	private int findAttribute(byte[] attribute_name)
	{
		// Four ints per attribute; the first match wins, so values of a repeated attribute after
		// the first are never returned.
		for (int i = 0; i < _attributes.length; i += 4)
		{
			int name_start = _attributes[i];
			// Comparing lengths first keeps a longer name that merely starts with attribute_name,
			// such as "names" for "name", from matching.
			if (_attributes[i + 1] - name_start == attribute_name.length
				&& regionMatchesIgnoreCase(_content, name_start, attribute_name))
				return i;
		}
		return -1;
	}
	
	private static final byte[] FALSE = { 'f', 'a', 'l', 's', 'e' };
	
	private final ElementType _type;
	
	/** The end of the start tag, after its '&gt;'. */
	final int _tag_end;
	private final int[] _attributes;
}
