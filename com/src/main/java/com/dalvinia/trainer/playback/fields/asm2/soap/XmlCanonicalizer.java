/*
 * Writes one XML element and its subtree into a DataSource as markup: a start tag with namespace
 * declarations and attributes, then the value, then the end tag. canonicalize collects the
 * namespace declarations in scope above the element, keeps only those its subtree uses, sorts
 * them, and puts them on the outermost tag only. addNode and addValue then recurse through nested
 * elements. A value is written through the selector as one piece when recursion is off or when any
 * of its children is not an element, and that value is then added to the caller's used-field set.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class XmlCanonicalizer
{
	public XmlCanonicalizer(final DataSourceInitializer dsinit, final DatasourceSelector ds_selector, final boolean recursive)
	{
		_dsinit = dsinit;
		_ds_selector = ds_selector;
		_recursive = recursive;
	}
	
	private final DataSourceInitializer _dsinit;
	
	private final DatasourceSelector _ds_selector;
	
	/**
	 * When false, element values are never expanded into child elements and are always written
	 * through the selector.
	 */
	private final boolean _recursive;
	
	/**
	 * Starts from the parent, so each declaration comes from the parent or a higher XML ancestor,
	 * with the nearest one winning for each prefix.
	 */
	private static List<NamespaceReference> getRequiredNamespaces(final NameValueAttributeFieldFacade facade)
	{
		final Map<String, String> namespaces = XmlFieldFacades.getXmlNamespaceDeclarations(facade.getParent());
		final Set<String> used = XmlFieldFacades.getUsedXmlNamespaces(facade);
		
		// Removing keys through the key set also drops their map entries. For example, if the
		// parent chain declares "" and "soap" but the subtree only names "soap:Body" and
		// "soap:Fault", only "soap" is kept.
		namespaces.keySet().retainAll(used);
		
		final List<NamespaceReference> results = new ArrayList<NamespaceReference>(namespaces.size());
		
		for(final Map.Entry<String, String> e : namespaces.entrySet())
		{
			results.add(new NamespaceReference(e.getKey(), e.getValue()));
		}
		
		return results;
	}
	
	/**
	 * used_fields may be null. Otherwise it receives every value field that was written through
	 * the selector rather than expanded.
	 */
	public DataSource canonicalize(final NameValueAttributeFieldFacade xmlnode, final Set<FieldFacade> used_fields)
		throws RuntimeException
	{
		final DatasourceBuilder builder = new DatasourceBuilder(_dsinit);
		
		final List<NamespaceReference> namespaces = getRequiredNamespaces(xmlnode);
		// Sorting by prefix keeps the emitted xmlns order independent of hash map iteration, so equal
		// inputs give equal text.
		Collections.sort(namespaces);
		
		addNode(xmlnode, builder, namespaces, used_fields);
		
		return builder.build();
	}
	
	/**
	 * Nested calls pass an empty namespace list, so declarations appear only on the outermost tag.
	 */
	private void addNode(final NameValueAttributeFieldFacade node, final DatasourceBuilder builder, final List<NamespaceReference> namespaces, final Set<FieldFacade> used_fields)
	{
		final FieldFacade name = node.getName();
		
		builder.append('<');
		builder.append(name.getStringValue());
		
		// An empty prefix gives xmlns="uri" and a prefix p gives xmlns:p="uri", in the sorted
		// order.
		for(final NamespaceReference ns: namespaces)
		{
			builder.append(" xmlns");
			
			if(ns._prefix.length() > 0)
			{
				builder.append(':');
				builder.append(ns._prefix);
			}
			
			builder.append("=\"");
			builder.append(ns._uri);
			builder.append('"');
		}
		
		final FieldFacade attributes = node.getAttributes();
		
		if(attributes != null)
		{
			final Collection<? extends FieldFacade> attrs = attributes.getChildren();
			
			if(attrs != null)
			{
				for(final FieldFacade f : attrs)
				{
					// Every attribute child must be a NameValueFieldFacade, or this cast throws
					// ClassCastException.
					final NameValueFieldFacade attr = (NameValueFieldFacade) f;
					
					final FieldFacade attr_name = attr.getName();
					
					builder.append(' ');
					builder.append(attr_name.getStringValue());
					builder.append("=\"");
					builder.append(attr.getValue().getStringValue());
					builder.append('"');
				}
			}
		}
		builder.append('>');
		
		// A null value gives an empty element such as <a></a>.
		addValue(node.getValue(), builder, used_fields);
		
		builder.append("</");
		builder.append(name.getStringValue());
		builder.append('>');
	}
	
	private void addValue(final FieldFacade value, final DatasourceBuilder builder, final Set<FieldFacade> used_fields)
	{
		if(value == null) return;
		
		boolean handle_children = false;
		
		if(_recursive)
		{
			final Collection<? extends FieldFacade> children = value.getChildren();
			
			// recurse only when every child is an XML element
			if(children != null)
			{
				handle_children = true;
				
				for(final FieldFacade f : children)
				{
					handle_children &= (f instanceof NameValueAttributeFieldFacade);
				}
			}
			
			if(handle_children)
			{
				for(final FieldFacade f : children)
				{
					final NameValueAttributeFieldFacade child = (NameValueAttributeFieldFacade) f;
					
					addNode(child, builder, Collections.<NamespaceReference>emptyList(), used_fields);
				}
				return;
			}
		}
		
		// This is reached when recursion is off, when the children are null, or when at least one
		// child is not an element node.
		builder.append(_ds_selector.getSource(value, false));
		if(used_fields != null) used_fields.add(value);
	}
	
	/**
	 * A declared prefix paired with its namespace URI. The default namespace uses the empty
	 * prefix.
	 */
	private static class NamespaceReference implements Comparable<NamespaceReference>
	{
		NamespaceReference(final String prefix, final String uri)
		{
			_prefix = prefix;
			_uri = uri;
		}
		
		public final String _prefix;
		public final String _uri;
		
		public int compareTo(final NamespaceReference o)
		{
			// Orders by prefix; the default namespace has an empty prefix and so sorts first.
			return _prefix.compareTo(o._prefix);
		}
	}
}
