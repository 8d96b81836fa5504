/*
 * Connection for one Amazon account that hands out EC2 clients and lists the launch recipes
 * available to it. The recipe list starts from the account's custom AMI recipes and adds a recipe
 * for each load engine image that the image query returns and that converts successfully. It also
 * creates the engine group for the account.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Image;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;

public class AmazonConnection extends CloudAccountConnection<AmazonCloudEngineConfiguration> {
    public AmazonConnection(final AmazonConfiguration account){
        super(account);
    }
    
    @Override
    public AmazonConfiguration getAccount(){
        return (AmazonConfiguration)_account;
    }
    
    public AmazonEC2 getConnection(){
        // Both accessors return the factory's async client, which also serves as the plain
        // AmazonEC2 interface.
        return Ec2ClientFactory.getAsyncClient(getAccount());
    }
    
    public AmazonEC2Async getAsyncConnection(){
        return Ec2ClientFactory.getAsyncClient(getAccount());
    }
    
    @Override
    public Collection<AmazonAMICloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception{
        final ArrayList<AmazonAMICloudMachineLaunchRecipe> cloud_launch_recipes=CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(getAccount());
        final AmazonEC2 ec2=getConnection();
        final DescribeImagesResult result=ec2.describeImages(Ec2Controller.createDescribeLoadEngineImagesRequest());
        
        // Capacity is reserved for every described image, though images that fail or convert to
        // null are not added.
        cloud_launch_recipes.ensureCapacity(cloud_launch_recipes.size()+result.getImages().size());
        for(final Image amazon_image:result.getImages()){
            try{
                final AmazonAMICloudMachineLaunchRecipe cloud_image_launch_recipe=Ec2Controller.imageToLaunchRecipe(amazon_image, getAccount());
                if (cloud_image_launch_recipe!=null)
                    cloud_launch_recipes.add(cloud_image_launch_recipe);
            }catch(Exception e){ // skip images that cannot be turned into a launch recipe
                Debug.log.out("AmazonConnection.getCloudImageDescriptors() - unrecognized AMI descriptor location: "+amazon_image.getImageLocation());
            }
        }

        return cloud_launch_recipes;
    }
    
    @Override
    public CloudEngineGroup<AmazonCloudEngineConfiguration> createNewEngineGroup(){
        return new AmazonEngineGroup(this);
    }
}
