package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

/**
 * An element that has content between its start and end tags, such as form, select or option.
 */
public class ContentElement
	extends Element
{
	ContentElement(ElementType type, byte[] content, int start, int end, int tag_end, int[] attributes, int content_end)
	{
		super(type, content, start, end, tag_end, attributes);
		_content_end = content_end;
	}
	
	/**
	 * The content between the start and end tags, as written in the document.
	 */
	public Region getContent()
	{
		// Empty when the tag is self-closed or reaches the end of the searched range, since both
		// offsets are then tag_end.
		return new Region(_content, _tag_end, _content_end);
	}
	
	/**
	 * Searches the content for elements of the given type, nested at any depth, in document order
	 * (see ElementType.visitElementsIn).
	 */
	public <T> T visitChildren(ElementType type, ElementVisitor<T> visitor)
	{
		return type.visitElementsIn(_content, _tag_end, _content_end, visitor);
	}
	
	@Override
	public Element getNextChild(Element previous, ElementType type)
	{
		// Searching on from the end of the previous start tag also finds elements nested in it.
		int from = previous == null ? _tag_end : Math.max(previous._tag_end, _tag_end);
		// A previous child that reaches the end of the content leaves nothing to search.
		if (from >= _content_end)
			return null;
		return type.find(_content, from, _content_end);
	}
	
	private final int _content_end;
}
