package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element of the page an event happened on, as the browser extension describes it: tag,
 * attributes, text and value, and the chain of its ancestors (parentElement), each with its
 * children, so locators (XPath, CSS selectors) can be built for it. An element is among its
 * parent's children as the same object.
 * <p/>
 * JSON form: {"tagName": "input", "attributes": {"name": "q"}, "text": "...", "value": "...",
 * "visible": true, "selected": false, "text_count": 1, "text_count_same_tag": 1, "index": 2,
 * "parentElement": {..., "children": [...]}}, where index is the element's position among its
 * parent's children.
 */
public class Element implements Serializable
{
	/**
	 * Attribute keys are stored as given, but getAttribute and hasAttribute look up the
	 * lower-cased name, so keys must already be lower case to be found. A null map means no
	 * attributes.
	 */
	public Element(ElementTag tag, Map<String, String> attributes)
	{
		if (tag == null)
			throw new NullPointerException();
		_tag = tag;
		if (attributes != null)
			this.attributes.putAll(attributes);
	}

	/**
	 * Reads an element and its ancestors.
	 *
	 * @throws JSONException if the object does not describe an element
	 */
	public static Element fromJSON(JSONObject json) throws JSONException
	{
		Element element = readElement(json);
		// Ancestors are read after the element itself, recursing once per level up to the root.
		JSONObject parent_json = json.optJSONObject("parentElement");
		if (parent_json != null)
		{
			Element parent = fromJSON(parent_json);
			element.parentElement = parent;
			int index = json.optInt("index", -1);
			// The parent's readElement built its own copy of this element as a child. Putting this
			// object at its index makes the element and its parent's child the same object. A
			// missing or out-of-range index (default -1) leaves the copy in place.
			if (parent.children != null && index >= 0 && index < parent.children.length)
				parent.children[index] = element;
		}
		return element;
	}

	/** Reads the element itself and its children (not its ancestors). */
	private static Element readElement(JSONObject json) throws JSONException
	{
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		JSONObject attribute_json = json.optJSONObject("attributes");
		if (attribute_json != null)
		{
			for (Iterator<String> i = attribute_json.keys(); i.hasNext(); )
			{
				String name = i.next();
				// Names are lower-cased. If two names differ only in case, the later value wins
				// but keeps the earlier position. A JSON null value gives "".
				attributes.put(new AttributeName(name).toString(), attribute_json.optString(name, ""));
			}
		}
		// tagName is required: without it getString throws JSONException.
		Element element = new Element(new ElementTag(json.getString("tagName")), attributes);
		element.text = optString(json, "text");
		element.value = optString(json, "value");
		element.text_count = json.optInt("text_count", 0);
		element.text_count_same_tag = json.optInt("text_count_same_tag", 0);
		element._visible = json.optBoolean("visible", true);
		element._selected = json.optBoolean("selected", false);
		JSONArray children_json = json.optJSONArray("children");
		if (children_json != null)
		{
			element.children = new Element[children_json.length()];
			for (int i = 0; i < element.children.length; i++)
			{
				Element child = readElement(children_json.getJSONObject(i));
				child.parentElement = element;
				element.children[i] = child;
			}
		}
		return element;
	}

	static String optString(JSONObject json, String key)
	{
		// org.json's optString turns JSON null into the text "null". isNull maps it, and a missing
		// key, to Java null instead.
		return json.isNull(key) ? null : json.optString(key, null);
	}

	public ElementTag getTagName()
	{
		return _tag;
	}

	/** @return the attribute's value, null if the element does not have it */
	public String getAttribute(String name)
	{
		return attributes.get(new AttributeName(name).toString());
	}

	public boolean hasAttribute(String name)
	{
		return attributes.containsKey(new AttributeName(name).toString());
	}

	/** @return the id attribute, null if none */
	public String getId()
	{
		return getAttribute(AttributeName.ID.toString());
	}

	/** @return the name attribute, null if none */
	public String getName()
	{
		return getAttribute(AttributeName.NAME.toString());
	}

	/** False if the element was not shown on the page when the event happened. */
	public boolean isVisible()
	{
		return _visible;
	}

	/** True for a selected OPTION (or a checked box). */
	public boolean isSelected()
	{
		return _selected;
	}

	/**
	 * @return the first selected OPTION among the children of this SELECT (also inside OPTGROUPs),
	 * null if none is selected
	 */
	public Element getSelectedOption()
	{
		if (children == null)
			return null;
		// Searches in document order, descending only into OPTGROUP children, so an OPTION wrapped
		// in any other element is not found.
		for (Element child : children)
		{
			if (ElementTag.OPTION.equals(child.getTagName()) && child.isSelected())
				return child;
			if (ElementTag.OPTGROUP.equals(child.getTagName()))
			{
				Element option = child.getSelectedOption();
				if (option != null)
					return option;
			}
		}
		return null;
	}

	public Map<String, String> getAttributes()
	{
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<").append(_tag);
		for (Map.Entry<String, String> attribute : attributes.entrySet())
			sb.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
		sb.append('>');
		if (text != null)
			sb.append(text);
		return sb.toString();
	}

	/** attribute names (lower case) and values, in the order the page has them */
	public final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/** the element's text, null if none */
	public String text;
	/** a field's value, null if none */
	public String value;
	/** how many elements on the page have this text (the element is the text_count-th of them) */
	public int text_count;
	/** how many elements with this tag have this text (the element is the text_count_same_tag-th) */
	public int text_count_same_tag;
	/** null for the root element */
	public Element parentElement;
	/** null if the extension did not describe them */
	public Element[] children;

	private final ElementTag _tag;
	private boolean _visible = true;
	private boolean _selected = false;

	private static final long serialVersionUID = 1L;
}
