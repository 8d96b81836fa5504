/*
 * Launch recipe for Amazon machine images that differs from the base recipe only by reporting the
 * fixed ID prefix as its image type identifier.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe {
    private static final long serialVersionUID = -4991737057177256495L;

    public AmazonAMICloudMachineLaunchRecipe() {}
    
    public AmazonAMICloudMachineLaunchRecipe(final String id){
        super(id);
    }

    @Override
    public String getImageTypeIdentifier() {
        return ID;
    }
    
    public static final String ID="AzAmi-";
}
