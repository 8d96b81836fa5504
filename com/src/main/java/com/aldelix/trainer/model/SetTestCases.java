/*
 * A Set of test cases with three uses: a constructor that imports an older Set, a lookup by name,
 * and two upgrade passes. Both upgrades build a TestCaseEnumerator over this set with an anonymous
 * adapter and then call enumerate. The callbacks therefore run once per test case or once per HTTP
 * transaction, in the order the enumerator walks them.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.Set;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.FormFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.parsing.FileUploadField;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SetTestCases extends Set
{
    static final long serialVersionUID = 614721600999703945L;
    
    public SetTestCases()
    {
        super();
    }

    public SetTestCases(Set template)
    {
        super();
        
        Enumeration enumeration = template.elements();
        
        while(enumeration.hasMoreElements())
        {
            Object testcase = enumeration.nextElement();
            // The first element that is not a TestCase ends construction: the message is logged
            // and then thrown as an IllegalArgumentException.
            if(testcase instanceof TestCase==false)
            {
                String msg = "SetTestCases(Set) - unexpected element when importing 2.3(and earlier) file - expected a TestCase, found a "+testcase.getClass().getName();
                Debug.log.out(msg);
                throw new IllegalArgumentException(msg);
            }
            this.addElement(testcase);
        }
    }

    public HTTPTestCase getTestCase(String name)
    {
        Enumeration enumeration = elements();
        HTTPTestCase testcase;
        while (enumeration.hasMoreElements())
        {
            // Every element is cast to HTTPTestCase, so a plain TestCase in the set throws
            // ClassCastException here. Otherwise the first element whose name compares equal is
            // returned, or null if none does.
            testcase = (HTTPTestCase) enumeration.nextElement();
            if (testcase.getName().compareTo(name) == 0)
                return testcase;
        }
        return null;
    }

    //Upgrade
    public void upgrade31()
    {
        // Rewrites the field index of each FormFilter on POST transactions whose body contains
        // file upload fields; other transactions are left untouched.
        TestCaseEnumerator enumerator = new TestCaseEnumerator(this, new TestCaseEnumerationAdapter()
                                                               {
            public void transaction(HttpTransaction trx, int index)
            {
                if(trx.getRequest().getRequestLine().getMethod()!= HttpRequestMethod.POST)
                    return;
                HttpFilterList list = trx.getFilters();
                if(list.size()==0)
                    return;
                //Find file uploads
                BodyFieldMap map = BodyFieldMap.getMap(trx.getRequest());
                // Holds the positions of the upload fields in ascending iterator order; the break
                // in the shifting loop below depends on that order.
                List<Integer> fileUploadFields = new LinkedList<Integer>();
                ListIterator li = map.getFieldIterator();
                while(li.hasNext())
                {
                    Object o = li.next();
                    if(o instanceof FileUploadField)
                        fileUploadFields.add(li.previousIndex());
                }
                if(fileUploadFields.isEmpty())
                    return;
                // Filters are visited from last to first, and any filter that is not a FormFilter,
                // or has a negative field index, is skipped.
                for(int i=list.size()-1; i>=0; i--)
                {
                    if(!(list.getFilter(i) instanceof FormFilter))
                        continue;
                    FormFilter ff = (FormFilter)list.getFilter(i);
                    int field_index = ff.getFieldIndex();
                    if(field_index<0)
                        continue;
                    // The index is bumped once for each upload position at or below its current
                    // value. For example, with uploads at 1 and 3 and a stored index of 2: j=1
                    // gives 3, then j=3 gives 4, so the result is 4.
                    for(int j : fileUploadFields)
                    {
                        if(j<=field_index)
                            field_index++;
                        else
                            break;
                    }
                    ff.setFieldIndex(field_index);
                }
            }
                                                                   });

        enumerator.enumerate();
    }

    //Upgrade
    public void upgrade34()
    {
        TestCaseEnumerator enumerator = new TestCaseEnumerator(this, new TestCaseEnumerationAdapter()
                                                               {
            public void transaction(HttpTransaction trx, int index)
            {
            }

            // Replaces each replay's old ProfileTest with a converted result; replays without old
            // results are left as they are. This override doesn't call super, so _current_testcase
            // stays null.
            public void testCase(HTTPTestCase testcase, int index)
            {
                HTTPTestCase _testcase = testcase;
                for (int j = 0; j < _testcase.getNumberReplays(); j++)
                {
                    HTTPTestCaseReplay replay = _testcase.getReplay(j);
                    ProfileTest result = replay.getOldResults();
                    if (result != null)
                        replay.setResult(LoadtestResultUpgrader.convert(result));
                }
            }
                                                                   });
        enumerator.enumerate();
    }
}
