/*
 * Orders cloud datacenters by provider name and then by region name, comparing both with a
 * Collator for the default locale rather than by raw character codes.
 */
package com.aldelix.trainer.controller.engines;

import java.text.Collator;
import java.util.Comparator;

public class DatacenterComparator implements Comparator<CloudDatacenter>
{
    @Override
    public int compare (CloudDatacenter left, CloudDatacenter right)
    {
        if (left == right)
            return 0;
        int rslt = _name_collator.compare (left.getCloudProvider(), right.getCloudProvider());
        if (rslt == 0)
            rslt = _name_collator.compare (left.getRegionName(), right.getRegionName());
        return rslt;
    }
    
    private final Collator _name_collator = Collator.getInstance();
}
