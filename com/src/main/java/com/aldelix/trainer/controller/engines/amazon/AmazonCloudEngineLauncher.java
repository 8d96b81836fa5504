/*
 * Launches a requested number of Amazon load engines for one account. launchEngines resolves a
 * launch recipe from the provider and a security group, then dry-runs a single request for the
 * whole count. It then sends the count in batches, tagging each batch's instances and wrapping
 * every instance in a configuration. Each configuration is added to the global manager, registered
 * with the connection monitor when there is one, and returned. validateCanLaunchEngines performs
 * only the dry run and never sets up a security group, and batch sizes are checked to add up to
 * the requested count.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DryRunResult;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.util.Base64;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AmazonCloudEngineLauncher extends CloudEngineLauncher {
    AmazonCloudEngineLauncher(final AmazonConfiguration account, final ICloudMachineLaunchRecipeProvider provider, final int cloud_engine_count, final CloudEngineConnectionMonitor connection_monitor) {
        super(cloud_engine_count);
        _account=account;
        _provider=provider;
        _connection_monitor=connection_monitor;
    }
    
    @Override
    public List<CloudEngineConfiguration> launchEngines() throws Exception {
        final ArrayList<CloudEngineConfiguration> launched=new ArrayList<CloudEngineConfiguration>();
        
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);
        
        final AmazonConnection connection=new AmazonConnection(_account);
        final AmazonEC2 ec2=connection.getConnection();
        // The provider must return an Amazon AMI recipe here; any other recipe type fails the cast
        // with ClassCastException.
        final AmazonAMICloudMachineLaunchRecipe recipe=(AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
        // Passing false lets getSecurityGroup block while it sets up the load engine group when
        // the recipe names none.
        final GroupIdentifier group=getSecurityGroup(recipe, ec2, false);
        
        //validate first
        final DryRunResult validation_result=ec2.dryRun(createLaunchRequest(connection, recipe, group, _cloud_engine_count));
        if (!validation_result.isSuccessful())
            throw new Exception(validation_result.getMessage());
        
        for(final RunInstancesRequest launch_request: createLaunchRequests(connection, recipe, group)){
            Thread.sleep(500); //pause between launch requests
            final RunInstancesResult result=ec2.runInstances(launch_request);
            final Set<String> instance_ids=new HashSet();
            for(final Instance description: result.getReservation().getInstances())
                instance_ids.add(description.getInstanceId());
            // Tags go on the whole batch in one call before its configurations are created.
            AmazonCloudEngineTags.setTags(ec2, instance_ids, recipe);

            for(final Instance description: result.getReservation().getInstances()){
                final AmazonCloudEngineConfiguration engine_description=new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(description, connection), description, recipe);
                EngineConfigurationManager.INSTANCE.addConfiguration(engine_description);

                // register the engine connection with the monitor before returning from engine creation
                if (_connection_monitor!=null)
                    _connection_monitor.registerPendingCloudEngineConnection(engine_description);
                
                launched.add(engine_description);
            }
        }
        
        return launched;
    }
    
    @Override
    public List<String> validateCanLaunchEngines() throws Exception {
        final AmazonConnection connection=new AmazonConnection(_account);
        final AmazonEC2 ec2=connection.getConnection();
        final AmazonAMICloudMachineLaunchRecipe recipe=(AmazonAMICloudMachineLaunchRecipe)_provider.getCloudMachineLaunchRecipe(connection);
        // Passing true means a recipe without its own group id yields no group, so this dry run is
        // built without one.
        final RunInstancesRequest request=createLaunchRequest(connection, recipe, getSecurityGroup(recipe, ec2, true), _cloud_engine_count);
        final DryRunResult validation_result=ec2.dryRun(request);
        if (!validation_result.isSuccessful())
            throw new Exception(validation_result.getMessage());
        return Collections.singletonList("Validated: "+request);
    }
    
    private List<RunInstancesRequest> createLaunchRequests(final AmazonConnection connection, final AmazonAMICloudMachineLaunchRecipe recipe, final GroupIdentifier group) throws Exception {
        final int requests_per_instance[]=splitEngineLaunchRequests();
        final List<RunInstancesRequest> requests=new ArrayList(requests_per_instance.length);
        for(final int engines_this_request: requests_per_instance)
            requests.add(createLaunchRequest(connection, recipe, group, engines_this_request));
        assertNumOfExpectedEngines(requests);
        return requests;
    }
    
    //just to make sure there isn't some bug
    private final void assertNumOfExpectedEngines(final List<RunInstancesRequest> requests){
        int count=0;
        for(final RunInstancesRequest request: requests)
            count+=request.getMaxCount();
        // Sums maxCount, which createLaunchRequest sets equal to minCount, so this is the exact
        // number of instances requested.
        if (count!=_cloud_engine_count)
            throw new RuntimeException("software bug - wrong number of engines");
    }
    
    /**
     * Splits n into k near-equal parts, the first n%k parts one larger: n=60, k=3 gives
     * [20,20,20]; n=500, k=16 has base 31 and remainder 4, giving four 32s then twelve 31s. k must
     * be positive, as k=0 makes the division throw ArithmeticException.
     */
    private static int[] partition(final int n, final int k) {
        final int a[]=new int[k];
        final int base=n/k;
        final int remainder=n%k;
        Arrays.fill(a, 0, remainder, base+1);
        Arrays.fill(a, remainder, k, base);
        assert ArrayUtils.sum(a)==n;
        return a;
    }
    
    private int[] splitEngineLaunchRequests(){
        // The batch count is the engine count divided by 25 rounded up, capped at 16; 60 engines
        // give 3 batches of 20, while above 400 engines the cap makes batches larger than 25.
        int groups=_cloud_engine_count/MAX_ENGINES_PER_GROUP;
        if (_cloud_engine_count%MAX_ENGINES_PER_GROUP!=0)
            ++groups;
        if (groups>MAX_GROUPS)
            groups=MAX_GROUPS;
        return partition(_cloud_engine_count, groups);
    }
    
    private final RunInstancesRequest createLaunchRequest(final AmazonConnection connection, final AmazonAMICloudMachineLaunchRecipe recipe, final GroupIdentifier group, final int instances) throws Exception {
        final RunInstancesRequest request=new RunInstancesRequest();
        request.setImageId(recipe.getId());
        request.setInstanceType(recipe.getInstanceType());
        // Equal min and max counts make each batch all-or-nothing: EC2 starts exactly that many
        // instances or fails the request.
        request.setMinCount(instances);
        request.setMaxCount(instances);
        request.setKeyName(_account.getSecurityKey());
        // A group id is preferred over a group name when both are present, as in the group built
        // by getSecurityGroup.
        if (group!=null){
            if (group.getGroupId()!=null)
                request.setSecurityGroupIds(Collections.singleton(group.getGroupId()));
            else
                request.setSecurityGroups(Collections.singleton(group.getGroupName()));
        }
        if (recipe.getUserData()!=null){
            // User data is generated from the recipe and connection, then Base64-encoded as the
            // request requires.
            request.setUserData(Base64.encodeAsString(UserDataEngines.getUserDataFor(recipe, connection)));
        }
        return request;
    }
    
    /**
     * A recipe's own group id always wins; otherwise test_only returns null and the normal path
     * waits for the shared load engine group to be configured.
     */
    private GroupIdentifier getSecurityGroup(final AmazonAMICloudMachineLaunchRecipe recipe, final AmazonEC2 ec2, final boolean test_only){
        final String group_id=recipe.getSecurityGroupId();
        if (group_id!=null)
            return new GroupIdentifier().withGroupId(group_id);
        else
        if (test_only)
            return null;
        else{
            //blocks until the load engine security group is configured
            final SecurityGroup group=Ec2Controller.configureLoadEngineSecurityGroupSynchronously(ec2);
            final GroupIdentifier identifier=new GroupIdentifier();
            identifier.setGroupId(group.getGroupId());
            identifier.setGroupName(group.getGroupName());
            return identifier;
        }
    }

    private static final int MAX_ENGINES_PER_GROUP=25;
    private static final int MAX_GROUPS=16;

    private final AmazonConfiguration _account;
    private final ICloudMachineLaunchRecipeProvider _provider;
    
    private final CloudEngineConnectionMonitor _connection_monitor; //can be null
}
