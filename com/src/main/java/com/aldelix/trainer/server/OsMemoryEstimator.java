/*
 * Chooses, once at class load, how host memory usage is measured. It uses the management-bean
 * subclass when that subclass's constructor succeeds, and otherwise this class, which asks the
 * platform system object from SystemFactory.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

class OsMemoryEstimator
{
    public int getHostMemoryUsage() throws Exception
    {
        return _system.getHostMemoryUsage();
    }

    private final iSystem _system = SystemFactory.getInstance().getSystem();

// ****************************************** Static *******************************************

    private static final OsMemoryEstimator INSTANCE;
    static
    {
        OsMemoryEstimator instance;
        try
        {
            instance = new OsBeanMemoryEstimator();
        }
        catch (Exception e)
        {
            // Any exception from the subclass constructor, such as a missing bean class or method,
            // leads to this base estimator.
            Debug.log.out("OsMemoryEstimator - unable to access management bean on this platform, will use fallback counter", e);
            instance = new OsMemoryEstimator();
        }
        INSTANCE = instance;
    }

    public static OsMemoryEstimator getInstance()
    {
        return INSTANCE;
    }
}
