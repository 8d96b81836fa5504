package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A kind of HTML element (a tag name), and the search for elements of that kind in the bytes of a
 * document.
 * <p>
 * The search is a forgiving scan rather than a full HTML parse: it finds start tags of the type
 * anywhere outside comments (also inside scripts, which callers may need to weed out), reads
 * their attributes, and for elements with content finds where the content ends: at the matching
 * end tag, where a tag ends the element implicitly (an option ends at the next option or at the
 * end of its select), or at the end of the searched range.
 */
public final class ElementType
{
	// Must be set up before the constants below register themselves.
	private static final Map<String, ElementType> TYPES = new HashMap<String, ElementType>();
	
	private static final int EMPTY = 0;		// no content, such as input
	private static final int FLAT = 1;		// ends at the first end tag, such as form
	private static final int NESTED = 2;		// may contain elements of its own type, such as div
	private static final int RAW_TEXT = 3;	// content is text up to the end tag, such as script
	
	/**
	 * Each constant registers itself in TYPES, so getType knows only these names; a repeated name
	 * would replace the earlier entry.
	 */
	public static final ElementType A = new ElementType("a", FLAT);
	public static final ElementType AREA = new ElementType("area", EMPTY);
	public static final ElementType BASE = new ElementType("base", EMPTY);
	public static final ElementType BODY = new ElementType("body", FLAT);
	public static final ElementType BR = new ElementType("br", EMPTY);
	public static final ElementType BUTTON = new ElementType("button", FLAT);
	public static final ElementType DIV = new ElementType("div", NESTED);
	public static final ElementType EMBED = new ElementType("embed", EMPTY);
	public static final ElementType FORM = new ElementType("form", FLAT);
	public static final ElementType FRAME = new ElementType("frame", EMPTY);
	public static final ElementType FRAMESET = new ElementType("frameset", NESTED);
	/**
	 * Closers stand in for a missing end tag: a head ends at a body start tag or at the html end
	 * tag.
	 */
	public static final ElementType HEAD = new ElementType("head", FLAT, "body", "/html");
	public static final ElementType HTML = new ElementType("html", FLAT);
	public static final ElementType IFRAME = new ElementType("iframe", FLAT);
	public static final ElementType IMG = new ElementType("img", EMPTY);
	public static final ElementType INPUT = new ElementType("input", EMPTY);
	public static final ElementType LABEL = new ElementType("label", FLAT);
	public static final ElementType LI = new ElementType("li", FLAT, "li", "/ul", "/ol");
	public static final ElementType LINK = new ElementType("link", EMPTY);
	public static final ElementType META = new ElementType("meta", EMPTY);
	public static final ElementType OBJECT = new ElementType("object", NESTED);
	public static final ElementType OPTGROUP = new ElementType("optgroup", FLAT, "optgroup", "/select");
	public static final ElementType OPTION = new ElementType("option", FLAT, "option", "optgroup", "/optgroup", "/select", "/datalist");
	public static final ElementType P = new ElementType("p", FLAT, "p", "div", "form", "table", "ul", "ol", "/div", "/form", "/td", "/body");
	public static final ElementType PARAM = new ElementType("param", EMPTY);
	public static final ElementType SCRIPT = new ElementType("script", RAW_TEXT);
	public static final ElementType SELECT = new ElementType("select", FLAT);
	public static final ElementType SPAN = new ElementType("span", NESTED);
	public static final ElementType STYLE = new ElementType("style", RAW_TEXT);
	public static final ElementType TABLE = new ElementType("table", NESTED);
	public static final ElementType TD = new ElementType("td", FLAT, "td", "th", "tr", "/tr", "/table");
	public static final ElementType TEXTAREA = new ElementType("textarea", RAW_TEXT);
	public static final ElementType TH = new ElementType("th", FLAT, "td", "th", "tr", "/tr", "/table");
	public static final ElementType TITLE = new ElementType("title", RAW_TEXT);
	public static final ElementType TR = new ElementType("tr", FLAT, "tr", "/table");
	public static final ElementType UL = new ElementType("ul", NESTED);
	
	/**
	 * @param closers tags that end an element of this type that has no end tag of its own: a name
	 * stands for its start tag, a name after '/' for its end tag
	 */
	private ElementType(String name, int kind, String... closers)
	{
		List<byte[]> start_closers = new ArrayList<byte[]>();
		List<byte[]> end_closers = new ArrayList<byte[]>();
		for (String closer : closers)
		{
			if (closer.startsWith("/"))
				end_closers.add(toBytes(closer.substring(1)));
			else
				start_closers.add(toBytes(closer));
		}
		
		_name = name;
		_name_bytes = toBytes(name);
		_kind = kind;
		_start_closers = start_closers.toArray(new byte[start_closers.size()][]);
		_end_closers = end_closers.toArray(new byte[end_closers.size()][]);
		TYPES.put(name, this);
	}
	
	private static byte[] toBytes(String text)
	{
		return text.getBytes(StandardCharsets.US_ASCII);
	}
	
	/**
	 * The type of the given tag name (ignoring case), or null if it is not a known type.
	 */
	public static ElementType getType(String tag_name)
	{
		// Locale.ENGLISH keeps the case folding from changing with the default locale.
		return TYPES.get(tag_name.toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * The tag name, in lower case.
	 */
	public String getName()
	{
		return _name;
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
	
	// ---------------------------------------------------------------- searching
	
	/**
	 * The first element of this type that starts between start and end of the content, or null.
	 */
	public Element find(byte[] content, int start, int end)
	{
		// The name must be followed by white space, '/', '>' or the end, so searching for "a" does
		// not stop at "<abbr".
		int tag_start = findStartTag(content, start, end, _name_bytes);
		if (tag_start < 0)
			return null;
		// An element cut off by end is read only up to end.
		return parseElement(content, tag_start, end);
	}
	
	/**
	 * Visits the elements of this type in the first end bytes of the content, in document order,
	 * until the visitor returns a result.
	 * @return the first result other than null, or null
	 */
	public <T> T visitElementsIn(byte[] content, int end, ElementVisitor<T> visitor)
	{
		return visitElementsIn(content, 0, end, visitor);
	}
	
	/**
	 * Visits the elements of this type that start between start and end of the content, in
	 * document order (an element nested in another of the same type comes after it), until the
	 * visitor returns a result.
	 * @return the first result other than null, or null
	 */
	public <T> T visitElementsIn(byte[] content, int start, int end, ElementVisitor<T> visitor)
	{
		int position = start;
		// A start at or after end visits nothing and returns null.
		while (position < end)
		{
			Element element = find(content, position, end);
			if (element == null)
				return null;
			
			T result = visitor.visit(element);
			if (result != null)
				return result;
			
			// Going on after the start tag, not after the whole element, is what makes elements
			// nested inside a found one visited too; for an empty element the two offsets are the
			// same.
			position = element._tag_end;
		}
		return null;
	}
	
	// ---------------------------------------------------------------- scanning
	
	/**
	 * The offset of the next '&lt;' + name start tag from start, skipping comments and raw text, or -1.
	 */
	private static int findStartTag(byte[] content, int start, int end, byte[] name)
	{
		int position = start;
		while (position < end)
		{
			int lt = indexOf(content, (byte) '<', position, end);
			if (lt < 0)
				return -1;
			// A comment is skipped whole, so a tag written inside it is never found; an unclosed
			// comment hides the rest of the range.
			if (isCommentAt(content, lt, end))
			{
				position = skipComment(content, lt, end);
				continue;
			}
			// Checked before the raw-text skip, so a search for script, style, title or textarea
			// still finds those tags themselves.
			if (isNameAt(content, lt + 1, end, name))
				return lt;
			// Tags written inside scripts, styles, titles and text areas are text, not elements.
			for (ElementType raw : new ElementType[] { SCRIPT, STYLE, TITLE, TEXTAREA })
			{
				// On a match lt is set one short of the offset after the raw element, so that
				// position = lt + 1 below lands on that offset.
				if (isNameAt(content, lt + 1, end, raw._name_bytes))
					lt = skipRawText(content, lt, end, raw._name_bytes) - 1;
			}
			position = lt + 1;
		}
		return -1;
	}
	
	/**
	 * Reads the element whose start tag begins at tag_start.
	 */
	private Element parseElement(byte[] content, int tag_start, int end)
	{
		// Room for four attributes; it doubles when full and is trimmed to attribute_count at the
		// end.
		int[] attributes = new int[16];
		int attribute_count = 0;
		// Just after '<' and the name; find calls this only where isNameAt matched.
		int position = tag_start + 1 + _name_bytes.length;
		// If no '>' is found before end, the start tag runs to end.
		int tag_end = end;
		boolean self_closed = false;
		
		// attributes, up to the '>' that is not inside a quoted value
		while (position < end)
		{
			byte b = content[position];
			if (isSpace(b))
			{
				position++;
				continue;
			}
			if (b == '>')
			{
				tag_end = position + 1;
				break;
			}
			if (b == '/')
			{
				// A '/' not followed by '>' is passed over, as in a '/' standing between
				// attributes.
				if (position + 1 < end && content[position + 1] == '>')
				{
					self_closed = true;
					tag_end = position + 2;
					break;
				}
				position++;
				continue;
			}
			
			int name_start = position;
			while (position < end && !isSpace(content[position]) && content[position] != '='
				   && content[position] != '>' && content[position] != '/')
				position++;
			int name_end = position;
			// Only '=' can stop a name at its first byte, since white space, '>' and '/' are
			// handled above; stepping past it keeps the loop moving.
			if (name_end == name_start)
			{
				// a stray '='
				position++;
				continue;
			}
			
			int value_start = -1;
			int value_end = -1;
			// White space is allowed around '=', as in name = "v"; without '=', position stays at
			// the end of the name and the next byte starts a new attribute.
			int after_name = skipSpaces(content, position, end);
			if (after_name < end && content[after_name] == '=')
			{
				position = skipSpaces(content, after_name + 1, end);
				if (position < end && (content[position] == '"' || content[position] == '\''))
				{
					byte quote = content[position];
					value_start = position + 1;
					// An unclosed quote runs the value to end, which leaves the tag without a '>'
					// and tag_end at end.
					int close = indexOf(content, quote, value_start, end);
					value_end = close < 0 ? end : close;
					position = close < 0 ? end : close + 1;
				}
				else
				{
					// An unquoted value ends only at white space or '>', so a '/' in it is kept,
					// as in href=a/b.
					value_start = position;
					while (position < end && !isSpace(content[position]) && content[position] != '>')
						position++;
					value_end = position;
				}
			}
			
			// Grown before the four slots of this attribute are written, so the writes below never
			// overflow.
			if (attribute_count + 4 > attributes.length)
				attributes = Arrays.copyOf(attributes, attributes.length * 2);
			attributes[attribute_count++] = name_start;
			attributes[attribute_count++] = name_end;
			attributes[attribute_count++] = value_start;
			attributes[attribute_count++] = value_end;
		}
		attributes = Arrays.copyOf(attributes, attribute_count);
		
		// An empty element is just its start tag, whatever follows it.
		if (_kind == EMPTY)
			return new Element(this, content, tag_start, tag_end, tag_end, attributes);
		// A self-closed tag, or one that reaches end, gets empty content ending at tag_end.
		if (self_closed || tag_end >= end)
			return new ContentElement(this, content, tag_start, tag_end, tag_end, attributes, tag_end);
		
		// ends[0] is where the content stops, ends[1] where the element does; they differ only
		// when the element's own end tag is found.
		int[] ends = findContentEnd(content, tag_end, end);
		return new ContentElement(this, content, tag_start, ends[1], tag_end, attributes, ends[0]);
	}
	
	/**
	 * Where the content that starts at content_start ends.
	 * @return the end of the content and the end of the element
	 */
	private int[] findContentEnd(byte[] content, int content_start, int end)
	{
		// Counts open start tags of this type, for NESTED kinds only; an end tag found at depth 0
		// is this element's own.
		int depth = 0;
		int position = content_start;
		
		while (position < end)
		{
			int lt = indexOf(content, (byte) '<', position, end);
			if (lt < 0)
				break;
			
			// Raw text is not scanned for comments, so "<!--" inside a script cannot hide its end
			// tag.
			if (_kind != RAW_TEXT && isCommentAt(content, lt, end))
			{
				position = skipComment(content, lt, end);
				continue;
			}
			
			boolean end_tag = lt + 1 < end && content[lt + 1] == '/';
			int name_position = end_tag ? lt + 2 : lt + 1;
			
			if (isNameAt(content, name_position, end, _name_bytes))
			{
				if (end_tag)
				{
					// At depth above 0 the end tag closes an inner element of the same type
					// instead.
					if (depth == 0)
						return new int[] { lt, afterTag(content, lt, end) };
					depth--;
				}
				else if (_kind == NESTED)
				{
					// A div inside a div, for example, must be closed before the outer div's end
					// tag counts.
					depth++;
				}
				else if (_kind != RAW_TEXT && isCloser(_start_closers, content, name_position, end))
				{
					// a start tag of its own type that ends this element, as with option
					return new int[] { lt, lt };
				}
			}
			else if (_kind == RAW_TEXT)
			{
				// only the end tag counts inside raw text
			}
			else if (depth == 0 && isCloser(end_tag ? _end_closers : _start_closers, content, name_position, end))
			{
				// Closers count only at depth 0 and end the element just before the closing tag,
				// so the closer itself is left for the next search, as an option ends at the next
				// "<option".
				return new int[] { lt, lt };
			}
			else if (!end_tag && (isNameAt(content, name_position, end, SCRIPT._name_bytes)
								  || isNameAt(content, name_position, end, STYLE._name_bytes)))
			{
				// Tags written inside scripts and styles do not end this element.
				byte[] raw_name = isNameAt(content, name_position, end, SCRIPT._name_bytes) ? SCRIPT._name_bytes : STYLE._name_bytes;
				// Skips the whole script or style, so tags written inside them are taken neither
				// as closers nor as end tags.
				position = skipRawText(content, lt, end, raw_name);
				continue;
			}
			// Any other tag is passed over from just after its '<', so a '<' in one of its quoted
			// attribute values is looked at too.
			position = lt + 1;
		}
		// With no end tag or closer before end, both the content and the element run to end.
		return new int[] { end, end };
	}
	
	private static boolean isCloser(byte[][] closers, byte[] content, int name_position, int end)
	{
		for (byte[] closer : closers)
		{
			if (isNameAt(content, name_position, end, closer))
				return true;
		}
		return false;
	}
	
	/**
	 * The offset after the raw text element (script or style) starting at lt.
	 */
	private static int skipRawText(byte[] content, int lt, int end, byte[] name)
	{
		// Without a matching end tag the raw text runs to end.
		int position = lt + 1;
		while (position < end)
		{
			int close = indexOf(content, (byte) '<', position, end);
			if (close < 0)
				return end;
			if (close + 1 < end && content[close + 1] == '/' && isNameAt(content, close + 2, end, name))
				return afterTag(content, close, end);
			position = close + 1;
		}
		return end;
	}
	
	/**
	 * The offset after the '&gt;' of the tag starting at lt, or end.
	 */
	private static int afterTag(byte[] content, int lt, int end)
	{
		int gt = indexOf(content, (byte) '>', lt, end);
		return gt < 0 ? end : gt + 1;
	}
	
	private static boolean isCommentAt(byte[] content, int lt, int end)
	{
		// All of "<!--" must lie before end; a shorter tail is not a comment.
		return lt + 3 < end && content[lt + 1] == '!' && content[lt + 2] == '-' && content[lt + 3] == '-';
	}
	
	/**
	 * The offset after the comment starting at lt, or end if it is not closed.
	 */
	private static int skipComment(byte[] content, int lt, int end)
	{
		// Starting at lt + 4 keeps the dashes of "<!--" from closing it, so "<!-->" alone is not a
		// closed comment.
		for (int i = lt + 4; i + 2 < end; i++)
		{
			if (content[i] == '-' && content[i + 1] == '-' && content[i + 2] == '>')
				return i + 3;
		}
		return end;
	}
	
	/**
	 * True when the tag name at position is name (ignoring case) and ends there: followed by
	 * white space, '/', '&gt;' or the end.
	 */
	private static boolean isNameAt(byte[] content, int position, int end, byte[] name)
	{
		int name_end = position + name.length;
		if (name_end > end || !Region.regionMatchesIgnoreCase(content, position, name))
			return false;
		// A name that reaches the end of the range counts as complete.
		if (name_end == end)
			return true;
		byte next = content[name_end];
		return isSpace(next) || next == '/' || next == '>';
	}
	
	private static int indexOf(byte[] content, byte b, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			if (content[i] == b)
				return i;
		}
		return -1;
	}
	
	private static int skipSpaces(byte[] content, int position, int end)
	{
		while (position < end && isSpace(content[position]))
			position++;
		return position;
	}
	
	private static boolean isSpace(byte b)
	{
		return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '\f';
	}
	
	private final String _name;
	private final byte[] _name_bytes;
	private final int _kind;
	private final byte[][] _start_closers;
	private final byte[][] _end_closers;
}
