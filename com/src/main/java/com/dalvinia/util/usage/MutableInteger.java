package com.dalvinia.util.usage;

/**
 * Basic wrapper for a mutable integer.
 * 
 * This is useful for storing integers in a structure like a
 * HashMap, because the integer object can then be modified
 * and updated without explicity reinserting back into the map.
 */
class MutableInteger {

	/**
	 * Access is package-private, and this class has no synchronization.
	 */
	int _value = 0;
}
