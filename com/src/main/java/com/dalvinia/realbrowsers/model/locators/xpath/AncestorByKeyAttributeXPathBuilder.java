/*
 * Anchors an XPath at the nearest ancestor carrying a given key attribute, then adds positional
 * steps down to the element; the search starts at the parent, so the element's own key attribute
 * is not used.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class AncestorByKeyAttributeXPathBuilder extends RawXPathBuilder {

	private String _key_attribute_name;

	public AncestorByKeyAttributeXPathBuilder(String keyAttributeName) {
		_key_attribute_name = keyAttributeName;
	}
	
	public WeightedXPath getXPath(Element e) {
		if (e.parentElement == null) return null;
		WeightedXPath parentPath = getXPathForNode(e.parentElement, 0);
		if (parentPath != null) {
			return new WeightedXPath(parentPath.getDistance()+1, parentPath.getXPath() + "/" + buildNodePath(e, e.parentElement.children));
		} else {
			return null;
		}
	}
	
	protected WeightedXPath getXPathForNode(Element e, int distance) {
		String keyAttributeValue = e.getAttribute(_key_attribute_name);
		if (keyAttributeValue != null) {
			return new WeightedXPath(distance, "//*[@" + _key_attribute_name + "=\"" + keyAttributeValue + "\"]");
		} else {
			if (e.parentElement == null) return null;
			return super.getXPathForNode(e, distance);
		}
	}
	
}
