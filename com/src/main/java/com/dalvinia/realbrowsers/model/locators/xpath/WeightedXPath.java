/*
 * Pairs an XPath string with a distance score; compareTo orders by distance alone, lowest first,
 * and throws IllegalArgumentException for any other type.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

public class WeightedXPath implements Comparable {

	private int _distance;
	private String _xpath;
	
	public WeightedXPath(int distance, String xpath) {
		_distance = distance;
		_xpath = xpath;
	}
	
	public String getXPath() { return _xpath; }
	public int getDistance() { return _distance; }
	
	public int compareTo(Object o) {
		if (o instanceof WeightedXPath) {
			WeightedXPath xpath = (WeightedXPath)o;
			return (new Integer(_distance)).compareTo(xpath._distance);
		}
		throw new IllegalArgumentException("Can't compare to a " + o.getClass().getSimpleName());
	}
	
}
