/*
 * Writes and reads the tags that mark EC2 instances as load engines of this installation. setTags
 * sends one tag request for all given instances with version, testcase type, installation id and a
 * descriptive marker, plus the user data name when the recipe has user data. retrieveTags does the
 * reverse on one instance, copying testcase type and user data back into the given recipe and
 * reporting whether the installation id tag matches this installation. Both methods share the key
 * constants, so renaming one stops recognition of instances tagged earlier.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;

public class AmazonCloudEngineTags {
    public static void setTags(final AmazonEC2 ec2, final Collection<String> instance_ids, final AmazonAMICloudMachineLaunchRecipe instance_type){
        final CreateTagsRequest request=new CreateTagsRequest().withResources(instance_ids);
        request.withTags(new Tag().withKey(WPI_CONTROLLER_VERSION).withValue(SystemProperties.getInstance().getSoftwareVersion().toString()),
                         new Tag().withKey(WPI_TESTCASE_TYPE).withValue(instance_type.getTestcaseType().toString()),
                         new Tag().withKey(WPI_INSTALLATION_ID).withValue(UsageLoggingManager.getInstance().getIID()),
                         new Tag().withKey(WPI_THIS_IS_A).withValue("This is a Load Engine"));
        if (instance_type.getUserData()!=null)
            request.withTags(new Tag().withKey(WPI_USER_DATA).withValue(instance_type.getUserData().getName()));
        ec2.createTags(request);
    }
    
    public static boolean retrieveTags(final Instance instance, final AmazonAMICloudMachineLaunchRecipe instance_type){
        boolean match=false;
        // When a key appears more than once the last value wins; a foreign installation id leaves
        // match false but still lets the other tags update the recipe.
        for(final Tag tag: instance.getTags()){
            if (WPI_TESTCASE_TYPE.equals(tag.getKey()))
                instance_type.setTestcaseType(new TestcaseType(tag.getValue()));
            else
            if (WPI_USER_DATA.equals(tag.getKey()))
                instance_type.setUserData(UserDataEngines.getUserDataConfigurationFile(tag.getValue()));
            else
            if (WPI_INSTALLATION_ID.equals(tag.getKey()) && UsageLoggingManager.getInstance().getIID().equals(tag.getValue()))
                match=true;
        }
        return match;
    }
    
    private static final String WPI_THIS_IS_A="wpi:this-is-a";
    private static final String WPI_CONTROLLER_VERSION="wpi:controller-version";
    private static final String WPI_TESTCASE_TYPE="wpi:testcase-type";
    private static final String WPI_USER_DATA="wpi:user-data";
    private static final String WPI_INSTALLATION_ID="wpi:controller-installation-id";
    
    private static final String WEB_PERFORMANCE_LOAD_TESTER="Web Performance Load Tester";  //not used at the moment
}
