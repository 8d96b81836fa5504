/*
 * Static helpers over XML field trees: an upward search for a named element, a child element
 * lookup, attribute lookups, root finding, and three walks (elements only, name/value nodes with
 * attributes, and ancestors). Each visitNodes overload rejects a non-XML starting node. In the
 * downward walks, COMPLETE aborts the whole walk, NEXT_SIBLING skips the node's children, and any
 * other result descends. The namespace helpers build on these walks: one gathers xmlns
 * declarations upward from a node, and the other collects the prefixes named by a node, its
 * descendants and attributes.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class XmlFieldFacades
{
	/**
	 * Starts at the node's parent, so the node itself is never tested. Returns the nearest
	 * matching ancestor element, or null once the parent chain runs out.
	 */
	public static NameValueAttributeFieldFacade findParentFieldByName(final FieldFacade node, final XmlNameMatcher name_matcher)
	{
		FieldFacade scan = node;
		
		do
		{
			scan = scan.getParent();
			
			if(scan instanceof NameValueAttributeFieldFacade)
			{
				final NameValueAttributeFieldFacade xnode = (NameValueAttributeFieldFacade) scan;
				
				if(name_matcher.isMatch(xnode))
				{
					return xnode;
				}
			}
		}
		while(scan != null);
		
		return null;
	}
	
	/**
	 * Searches the children of the node's value, not the node itself, and skips non-element
	 * children. Returns null when there is no value, no children or no match.
	 */
	public static NameValueAttributeFieldFacade getFirstChildNodeInValueByName(final NameValueAttributeFieldFacade node, final XmlNameMatcher matcher)
	{
		final FieldFacade value = node.getValue();
		
		if(value == null) return null;
		
		final Collection<? extends FieldFacade> children = value.getChildren();
		
		if(children == null) return null;
		
		for(final FieldFacade f : children)
		{
			if(f instanceof NameValueAttributeFieldFacade)
			{
				final NameValueAttributeFieldFacade xnode = (NameValueAttributeFieldFacade) f;
				if(matcher.isMatch(xnode)) return xnode;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first match in attribute order, or null.
	 */
	public static NameValueFieldFacade findXmlAttribute(final NameValueAttributeFieldFacade node, final XmlNameMatcher matcher)
	{
		final FieldFacade attrs_facade = node.getAttributes();
		
		if(attrs_facade == null) return null;
		
		for(final FieldFacade child : attrs_facade.getChildren())
		{
			if(child instanceof NameValueFieldFacade)
			{
				final NameValueFieldFacade attr = (NameValueFieldFacade) child;
				
				if(matcher.isMatch(attr))
				{
					return attr;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns every match in attribute order. When the node has no attribute container, it returns
	 * an empty immutable list.
	 */
	public static List<NameValueFieldFacade> findXmlAttributes(final NameValueAttributeFieldFacade node, final XmlNameMatcher matcher)
	{
		final FieldFacade attrs_facade = node.getAttributes();
		
		if(attrs_facade == null) return Collections.emptyList();
		
		final List<NameValueFieldFacade> results = new ArrayList<NameValueFieldFacade>(5);
		
		for(final FieldFacade child : attrs_facade.getChildren())
		{
			if(child instanceof NameValueFieldFacade)
			{
				final NameValueFieldFacade attr = (NameValueFieldFacade) child;
				
				if(matcher.isMatch(attr))
				{
					results.add(attr);
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Climbs while the parent is still XML and returns the topmost node of that unbroken XML
	 * chain, which may be the node itself.
	 */
	public static FieldFacade findXmlRoot(FieldFacade node)
	{
		if(!node.isType(FieldType.XML)) throw new IllegalArgumentException("non XML node");
		
		FieldFacade scan = node.getParent();
		
		while(scan != null && scan.isType(FieldType.XML))
		{
			node = scan;
			scan = node.getParent();
		}
		
		return node;
	}
	
	public static void visitNodes(final FieldFacade node, final XmlDescendantVisitor visitor)
	{
		if(!node.isType(FieldType.XML)) throw new IllegalArgumentException("non XML root");
		
		visitNode(node, visitor);
	}
	
	/**
	 * Returns true only to abort the walk: the true result stops every remaining sibling loop up
	 * the recursion. Non-XML nodes end their branch unvisited, and XML nodes that are not elements
	 * are passed through to their children.
	 */
	private static boolean visitNode(final FieldFacade node, final XmlDescendantVisitor visitor)
	{
		if(!node.isType(FieldType.XML)) return false;
		
		if(node instanceof NameValueAttributeFieldFacade)
		{
			final NameValueAttributeFieldFacade xnode = (NameValueAttributeFieldFacade) node;
			
			switch(visitor.visit(xnode))
			{
				case COMPLETE:
					return true;
					
				case NEXT_SIBLING:
					return false;
			}
		}
		
		final Collection<? extends FieldFacade> children = node.getChildren();
		
		if(children == null) return false;
		
		for(final FieldFacade child : children)
		{
			if(visitNode(child, visitor)) return true;
		}
		
		return false;
	}
	public static void visitNodes(final FieldFacade node, final XmlDescendantAndAttributeVisitor visitor)
	{
		if(!node.isType(FieldType.XML)) throw new IllegalArgumentException("non XML root");
		
		visitNode(node, visitor);
	}
	
	/**
	 * Children of name/value nodes come from getNaturalChildren. The walk falls back to
	 * getChildren when that returns null or when the node is not a name/value node.
	 */
	private static boolean visitNode(final FieldFacade node, final XmlDescendantAndAttributeVisitor visitor)
	{
		if(!node.isType(FieldType.XML)) return false;
		
		Collection<? extends FieldFacade> children = null;
		
		if(node instanceof NameValueFieldFacade)
		{
			final NameValueFieldFacade xnode = (NameValueFieldFacade) node;
			
			switch(visitor.visit(xnode))
			{
				case COMPLETE:
					return true;
					
				case NEXT_SIBLING:
					return false;
			}
			
			children = xnode.getNaturalChildren();
		}
		
		if(children == null)
		{
			children = node.getChildren();
			
			if(children == null) return false;
		}
		
		for(final FieldFacade child : children)
		{
			if(visitNode(child, visitor)) return true;
		}
		
		return false;
	}
	
	public static void visitNodes(final FieldFacade node, final XmlAncestorVisitor visitor)
	{
		if(!node.isType(FieldType.XML)) throw new IllegalArgumentException("non XML node");
		
		visitAncestory(node, visitor);
	}
	
	/**
	 * Visits the node itself and then each ancestor, stopping at the first non-XML node or null.
	 * There is no early exit, since the visitor returns nothing.
	 */
	private static void visitAncestory(FieldFacade node, final XmlAncestorVisitor visitor)
	{
		while(node != null && node.isType(FieldType.XML))
		{
			if(node instanceof NameValueAttributeFieldFacade)
			{
				visitor.visit((NameValueAttributeFieldFacade) node);
			}
			
			node = node.getParent();
		}
	}
	
	/**
	 * The walk runs from the node upward and containsKey keeps the first entry, so the nearest
	 * declaration wins. For example, a node declaring xmlns:s="u1" under an ancestor declaring
	 * xmlns:s="u2" gives s mapped to u1.
	 */
	public static HashMap<String, String> getXmlNamespaceDeclarations(final FieldFacade root)
	{
		final HashMap<String, String> results = new HashMap<String, String>();
		
		visitNodes(root, new XmlAncestorVisitor()
		{
			public void visit(final NameValueAttributeFieldFacade node)
			{
				final FieldFacade attrs = node.getAttributes();
				
				if(attrs == null) return;
				
				final Collection<? extends FieldFacade> children = attrs.getChildren();
				
				if(children == null) return;
				
				for(final FieldFacade child : children)
				{
					if(child instanceof NameValueFieldFacade)
					{
						examine((NameValueFieldFacade) child);
					}
				}
			}
			
			private void examine(final NameValueFieldFacade attr)
			{
				final FieldFacade name = attr.getName();
				final FieldFacade value = attr.getValue();
				
				// Attributes missing a name or a value are ignored.
				if(name != null && value != null)
				{
					final String attr_name = name.getStringValue();
					
					final Matcher m = _xmlns_attribute.matcher(attr_name);
					
					if(!m.matches()) return;
					
					// A bare "xmlns" name leaves group 1 null and maps to the default namespace
					// key "".
					String prefix = m.group(1);
					if(prefix == null) prefix = "";
					
					if(!results.containsKey(prefix))
					{
						results.put(prefix, value.getStringValue());
					}
				}
			}

			// Matches the whole name "xmlns" or "xmlns:" followed by word characters, dots or
			// hyphens.
			private final Pattern _xmlns_attribute = Pattern.compile("xmlns(?:\\:([\\w.\\-]+))?");
		});
		
		return results;
	}

	/**
	 * Walks every name/value node, attributes included, and returns NEXT_CHILD_OR_SIBLING so that
	 * nothing is skipped.
	 */
	public static Set<String> getUsedXmlNamespaces(final NameValueFieldFacade root)
	{
		final HashSet<String> results = new HashSet<String>();
		
		visitNodes(root, new XmlDescendantAndAttributeVisitor()
		{
			public NodeVisitorResult visit(final NameValueFieldFacade node)
			{
				examine(node);
				return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
			}
			
			private void examine(final NameValueFieldFacade node)
			{
				final FieldFacade name = node.getName();
				
				if(name == null) return;
				
				final String node_name = name.getStringValue();
				
				// The prefix is the text before the first colon. For example, "soap:Envelope" adds
				// "soap", "id" adds the default "", and "xmlns:soap" adds nothing.
				final int x = node_name.indexOf(':');
				
				if(x >= 0)
				{
					final String prefix = node_name.substring(0, x);
					
					if(prefix.equals("xmlns")) return;
					
					results.add(prefix);
				}
				else
				{
					results.add("");
				}
			}
		});
		
		return results;
	}
}
