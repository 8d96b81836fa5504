/*
 * Combines several descriptors for one counter, trying them in order until one creates a counter,
 * and merges all their Windows paths.
 */
package com.dalvinia.monitoring;

import java.util.ArrayList;
import java.util.List;

public class RedundantCounterDescriptor extends BaseSharedCounterDescriptor {
    private final CounterDescriptor[] _descriptors;

    /**
     * The first descriptor goes to the base class and also supplies the HTTP key; an empty
     * argument list throws ArrayIndexOutOfBoundsException. The array is stored as given.
     */
    public RedundantCounterDescriptor(CounterDescriptor... descriptors) {
        super(descriptors[0]);
        _descriptors=descriptors;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor)
            throws PerformanceMonitorException {
        PerformanceMonitorException last_exc=null;
        // Example: if A throws, B returns null and C returns a counter, C's counter is returned;
        // if only A and B exist, A's exception is thrown. Null comes back only when every
        // descriptor returns null without throwing.
        for(CounterDescriptor d:_descriptors) {
            try {
                DataCounter ret=d.createPreferredCounterFor(monitor);
                if(ret!=null)
                    return ret;
            } catch(PerformanceMonitorException pme) {
                last_exc=pme;
            }
        }
        if(last_exc!=null)
            throw last_exc;
        else
            return null;
    }

    @Override
    public String getHttpKey() {
        return _descriptors[0].getHttpKey();
    }

    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor)
            throws PerformanceMonitorException {
        List<String> ret=new ArrayList<String>();
        for(CounterDescriptor d:_descriptors)
            ret.addAll(d.getWindowsPaths(monitor));
        return ret;
    }

    private static final long serialVersionUID = -49189392330129286L;



}
