/*
 * A hostname of two or more dot-separated labels, ordered label by label from the rightmost
 * leftward on the punycode form, ignoring case. Comparison against any other kind of Hostname is
 * handed to compareType.
 */
package com.dalvinia.net.hostname;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

final public class QualifiedHostname extends Hostname
{
    QualifiedHostname(String hostname) {
        super(hostname);
    }

    @Override
    public int compareTo(Hostname other) {
        if (!(other instanceof QualifiedHostname))
            return compareType(this, other);
        
        // Components are stored reversed, so "b.example.com" is walked as com, example, b; against
        // "a.example.com" the first difference is b vs a, giving a positive result.
        Iterator<String> other_it = ((QualifiedHostname)other).getComponents().iterator();
        for (String component : getComponents()) { 
            // All shared labels are equal and this name has more, so it sorts after: "a.b.com"
            // compares greater than "b.com".
            if (!other_it.hasNext())
                return 1;
            int cmp = component.compareToIgnoreCase(other_it.next());
            if (cmp != 0) {
                return cmp;
            }
        }
        if (other_it.hasNext())
            return -1;
        
        return 0;
    }

    /**
     * Splits the punycode form on dots once and caches the reversed list; synchronized so two
     * threads cannot build it at the same time.
     */
    private synchronized List<String> getComponents() {
        if (_components == null) {
            _components = new ArrayList<String>();
            StringTokenizer tokens = new StringTokenizer(getPunycodeValue(), ".");
            while (tokens.hasMoreTokens())
                _components.add(tokens.nextToken());
            Collections.reverse(_components);
        }
        return _components;
    }

    static boolean isQualifiedHostname(String s_hostname) {
        return QUALIFIED_HOSTNAME_PATTERN.matcher(s_hostname).matches();
    }

    // two or more dot-separated labels
    private static final Pattern QUALIFIED_HOSTNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)+");

    private transient List<String> _components;
}
