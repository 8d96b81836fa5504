/*
 * A Set of ProfileTest results. Its constructor imports an older Set, logging and throwing
 * IllegalArgumentException at the first element that is not a ProfileTest. getResult returns the
 * first result whose name equals the argument, or null.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;

import java.util.Enumeration;

public class SetTestResults extends Set
{
    static final long serialVersionUID = -2183559708871186382L;
    
    public SetTestResults()
    {
        super();
    }

    public SetTestResults(Set template)
    {
        super();

        Enumeration enumeration = template.elements();

        while (enumeration.hasMoreElements())
        {
            Object result = enumeration.nextElement();
            if (result instanceof ProfileTest == false)
            {
                String msg = "SetTestResults(Set) - unexpected element when importing 2.3(and earlier) file - expected a ProfileTest, found a " + result.getClass().getName();
                Debug.log.out(msg);
                throw new IllegalArgumentException(msg);
            }
            this.addElement(result);
        }
    }

    public ProfileTest getResult(String argResultName)
    {
        Enumeration enumeration = elements();
        while (enumeration.hasMoreElements())
        {
            ProfileTest result = (ProfileTest)enumeration.nextElement();
            // equals is called on the stored name, so a null argument simply never matches, but an
            // element whose name is null throws.
            if (result.getName().equals(argResultName))
                return result;
        }
        return null;
    }
}
