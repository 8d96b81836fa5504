/*
 * Combines ignore rules so that a host is ignored when any rule ignores it, and wraps a proxy
 * address factory with those rules. Rules from nested lists added through include are flattened
 * into this one list.
 */
package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.ArrayList;

public class ProxyIgnoreList implements  iProxyIgnoreCalculator,Serializable
{

	public boolean ignore(String host)
    {
        // Rules are checked newest first, and the first match returns true.
        for (int i = _filters.size() - 1; i >= 0; i--)
        {
            final iProxyIgnoreCalculator rule = _filters.get(i);
            if ( rule.ignore(host) )
                return true;
        }
        return false;
    }

    public void addFilter(iProxyIgnoreCalculator element)
    {
        _filters.add(element);
    }

    public void include(iProxyIgnoreCalculator element)
    {
        if ( element == null)
            return;
        // A nested list's rules are copied in, so rules added to that list later are not seen
        // here.
        if ( element instanceof ProxyIgnoreList)
            _filters.addAll( ((ProxyIgnoreList) element)._filters);
        else
            addFilter(element);
    }

    /**
     * With no rules, the inner factory is returned unchanged. With one rule, only that rule is
     * wrapped, so rules added later are not applied. With more, this list itself is wrapped, so
     * later additions do apply.
     */
    public iProxyAddressFactory filter(iProxyAddressFactory inner)
    {
        if ( _filters.isEmpty() )
            return inner;
        else if ( _filters.size() == 1)
        {
            return new IgnoredFilterAdapter(_filters.get(0), inner);
        }
        else
        {
            return new IgnoredFilterAdapter(this, inner);
        }

    }

    /**
     * Two lists are equal when they hold the same rules in any order. Sizes are compared first,
     * and the ordered comparison is a quick path before the two-way containment check.
     */
    public boolean equals( Object other)
    {
        if ( other == this )
            return true;
        if ( ! (other instanceof ProxyIgnoreList) )
            return false;
        ProxyIgnoreList other_filter = (ProxyIgnoreList) other;
        if ( _filters.size() != other_filter._filters.size())
            return false;
        if ( _filters.equals(other_filter._filters))
            return true;

        return _filters.containsAll(other_filter._filters) && other_filter._filters.containsAll(_filters);
    }

    /**
     * XOR ignores order, which matches equals; a rule that appears twice cancels itself out.
     */
    public int hashCode()
    {
        int seed = this.getClass().hashCode();
        for (iProxyIgnoreCalculator rule : _filters)
        {
            seed ^= rule.hashCode();
        }
        return seed;
    }


    private final ArrayList<iProxyIgnoreCalculator> _filters = new ArrayList<iProxyIgnoreCalculator>(3);

    static final long serialVersionUID = -757860965133818495L;

} //ProxyIgnoreList
