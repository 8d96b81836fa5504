/*
 * Anchors an XPath at the closest sibling that carries a given key attribute, steps up to the
 * shared parent, then down to the element by tag and position. The distance is how many places
 * away that sibling is, and no ancestors are searched.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

public class NearestSiblingByKeyAttributeXPathBuilder extends RawXPathBuilder {

	private String _key_attribute_name;
	
	public NearestSiblingByKeyAttributeXPathBuilder(String keyAttributeName) {
		_key_attribute_name = keyAttributeName;
	}
	
	public WeightedXPath getXPath(Element e) {
		return getXPathForNode(e, 0);
	}
	
	protected WeightedXPath getXPathForNode(Element e, int distance) {
		if (e.parentElement == null) return null; //no siblings, then.
		
		Element[] siblings = e.parentElement.children;
		
		int selfIndex = -1;
		for (int i=0; i < siblings.length; i++) {
			if (siblings[i] == e) {
				selfIndex = i;
			}
		}		
		if (selfIndex == -1) {
			Debug.log.out("NearestSiblingIdXPathBuilder.getXPathForNode() - Unable to find self among siblings ?!?");
			return null;
		}
		
		for (int delta=1; delta < siblings.length; delta++) {
			String value = getSiblingValue(siblings, selfIndex-delta);
			if (value == null) value = getSiblingValue(siblings, selfIndex+delta);
			if (value != null) {
				String xpath = buildNodePath(e, siblings);
				return new WeightedXPath(distance+delta, "//*[@" + _key_attribute_name + "=\"" + value + "\"]/../" + xpath);
			}
		}

		return null;
	}
	
	private String getSiblingValue(Element[] siblings, int index) {
		if (index >= 0 && index < siblings.length) {
			return siblings[index].getAttribute(_key_attribute_name);
		} else {
			return null;
		}
	}
}
