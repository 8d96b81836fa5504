package com.dalvinia.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

/**
 * Small null-safe helpers for equals, hashCode and range checks.
 */
public final class Utils
{
	private Utils()
	{
	}
	
	/** The platform's line separator. */
	public static final String EOL = System.getProperty("line.separator");
	
	/**
	 * True when both are null or a.equals(b).
	 */
	public static boolean equal(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Only a's equals is used, so for types whose equals is not symmetric, the order of the
		// arguments matters.
		return a.equals(b);
	}
	
	/**
	 * The object's hash code, 0 for null.
	 */
	public static int lookupHash(Object o)
	{
		return o == null ? 0 : o.hashCode();
	}
	
	/**
	 * The object's class, null for null.  The result is a raw Class so callers can use it as the
	 * Class of whatever type they expect.
	 */
	@SuppressWarnings("rawtypes")
	public static Class lookupClass(Object o)
	{
		return o == null ? null : o.getClass();
	}
	
	/**
	 * True when the collections hold equal elements in the same numbers, in any order; two nulls
	 * are equal.
	 */
	public static boolean collectivelyEqual(Collection<?> a, Collection<?> b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.size() != b.size())
			return false;
		
		// Each element of a uses up one equal element of b.
		List<Object> remaining = new ArrayList<Object>(b);
		for (Object element : a)
		{
			// remove takes out only the first equal element, so counts matter: [a, a, b] against
			// [a, b, b] is false. The cost grows with the square of the size.
			if (!remaining.remove(element))
				return false;
		}
		return true;
	}
	
	/**
	 * A hash of the elements that does not depend on their order, matching collectivelyEqual; 0
	 * for null.
	 */
	public static int generateHash(Collection<?> c)
	{
		int result = 0;
		if (c != null)
		{
			for (Object element : c)
				result += lookupHash(element);
		}
		return result;
	}
	
	/**
	 * True when low &lt;= value &lt;= high.
	 */
	public static boolean checkBoundries(int low, int value, int high)
	{
		return low <= value && value <= high;
	}
	
	/**
	 * The value moved into the range low..high, e.g. bind(0, 12, 10) is 10.
	 */
	public static int bind(int low, int value, int high)
	{
		// low is checked first, so when low > high, a value below low gives low.
		if (value < low)
			return low;
		if (value > high)
			return high;
		return value;
	}
	
	/**
	 * The larger of the two; a when they are equal.
	 */
	public static <T extends Comparable<? super T>> T max(T a, T b)
	{
		// A null a or b throws NullPointerException.
		return b.compareTo(a) > 0 ? b : a;
	}
	
	/**
	 * Compares so that false sorts before true.
	 */
	public static int trueLastCompare(boolean a, boolean b)
	{
		if (a == b)
			return 0;
		return a ? 1 : -1;
	}
	
	/**
	 * Compares so that true sorts before false.
	 */
	public static int trueFirstCompare(boolean a, boolean b)
	{
		return -trueLastCompare(a, b);
	}
	
	/**
	 * False for NaN and the infinities.
	 */
	public static boolean isReal(double d)
	{
		return !Double.isNaN(d) && !Double.isInfinite(d);
	}
	
	/**
	 * True when every bit set in bits is also set in container.
	 */
	public static boolean containsSetBits(BitSet container, BitSet bits)
	{
		// The clone keeps andNot from changing the caller's bits.
		BitSet missing = (BitSet) bits.clone();
		missing.andNot(container);
		return missing.isEmpty();
	}
}
