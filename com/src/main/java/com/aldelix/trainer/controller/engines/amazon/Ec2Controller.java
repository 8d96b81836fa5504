/*
 * Talks to Amazon EC2 on behalf of one account configuration. It lists and checks engine images,
 * lists security groups and key pairs, launches instances, reads the account's max-instances
 * attribute, and finds or creates the engine security group. Each asynchronous operation asks
 * Ec2ClientFactory for an async client for the stored account, builds an EC2 request and adapts
 * the SDK's AsyncHandler callbacks onto one of the nested handler interfaces. Results therefore
 * reach the caller through that handler and, for most operations, a returned Future rather than as
 * return values. Image results become launch recipes by matching each image location against
 * LOAD_ENGINE_AMI_SOURCE_PATTERN, which gives the name, version and real-browser flag, and with
 * the architecture, the instance type. The security group is looked up by one fixed name and, when
 * absent, created and opened on a default set of TCP ports, either asynchronously or synchronously
 * with a caller-supplied client.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesRequest;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ec2Controller
{
    public Ec2Controller(final AmazonConfiguration account)
    {
        _account = account;
    }

    /**
     * Account configuration behind every client this class requests from Ec2ClientFactory; it also
     * supplies the account id stamped on recipes built in describeLoadEngineImages and the region
     * name logged when the asynchronous path creates the security group.
     */
    protected final AmazonConfiguration _account;


    /**
     * Given a launch recipe, determine if it is still available in the cloud.
     * This method should check whatever resource is responsible for managing
     * the image and report accurate results.  For example, if we have an AMI,
     * then the image_id should be validated and Amazon's service should be queried.
     * 
     * @param recipe Recipe to check
     * @param handler Handler to receive the result of the describe
     * @return Used to control and track the progress of the asynchronous task
     */
    public Future<?> describeImage(
            final AmazonAMICloudMachineLaunchRecipe recipe, final DescribeImageHandler handler)
    {
        // Checked up front so a missing handler fails at the call site, instead of as a
        // NullPointerException inside the SDK callback after the request has already been sent.
        if (handler == null)
            throw new NullPointerException("handler");

        // Adapts the SDK callback onto DescribeImageHandler; both outcomes carry the same recipe
        // object, so the handler can tell which recipe a result belongs to when several checks run
        // at once.
        return describeImage(recipe,new AsyncHandler<DescribeImagesRequest,DescribeImagesResult>()
        {
            @Override
            public void onError(Exception e)
            {
                handler.describeImageFailed(recipe,e);
            }

            @Override
            public void onSuccess(DescribeImagesRequest request,DescribeImagesResult result)
            {
                final List<Image> images = result.getImages();
                // The request names a single image id, so exactly one image is the only accepted
                // answer: an empty list fails with the message 'Received result for 0 images', and
                // two or more images also fail rather than one being picked.
                if (images.size() != 1)
                {
                    final String message = "Received result for " + images.size() + " images";
                    handler.describeImageFailed(recipe,new IllegalStateException(message));
                    return;
                }

                final Image image = images.get(0);
                handler.describeImageSuccessful(recipe,image);
            }
        });
    }

    private Future<DescribeImagesResult> describeImage(
            final AmazonAMICloudMachineLaunchRecipe recipe,
            final AsyncHandler<DescribeImagesRequest,DescribeImagesResult> handler)
    {
        final DescribeImagesRequest request = new DescribeImagesRequest();
        // The recipe's id is read here, on the caller's thread, so the recipe must be non-null
        // before anything is sent; unlike the engine listing, this request carries no owner or
        // state filter.
        request.setImageIds(Collections.singleton(recipe.getId()));
        return getAsyncClient().describeImagesAsync(request,handler);
    }



    /**
     * Every asynchronous call in this class goes through here except launchEngines, which asks the
     * factory directly with the same stored account.
     */
    private AmazonEC2Async getAsyncClient()
    {
        return Ec2ClientFactory.getAsyncClient(_account);
    }

    /**
     * Create a request to describe available Performance Trainer Load Engines.
     * This is used to both discover and determine if a Load Engine is still
     * available.
     * 
     * @return The request.
     */
    public static DescribeImagesRequest createDescribeLoadEngineImagesRequest()
    {
        // Uses the default testcase types, so the manifest-location filter below covers whichever
        // of REAL_BROWSER and HTTP those defaults contain.
        return createDescribeLoadEngineImagesRequest(Arrays.asList(TestcaseType.getDefaultTypes()));
    }

    public static DescribeImagesRequest createDescribeLoadEngineImagesRequest(
            final Collection<TestcaseType> all_testcase_types)
    {
        final DescribeImagesRequest request = new DescribeImagesRequest();
        // Only images owned by this fixed owner id are listed; the filters below narrow that set
        // further.
        String owner_id = "928695140553";
        request.withOwners(owner_id);

        // Separate filters in one EC2 request must all match, while the values inside one filter
        // are alternatives, so an image must be available and match at least one manifest pattern.
        List<Filter> filters = new ArrayList<>(2);
        filters.add(new Filter("state",Collections.singletonList("available")));

        // With an empty collection no manifest-location filter is added, so every available image
        // of the owner is returned and imageToLaunchRecipe is left to drop those that are not
        // engine images.
        if (!all_testcase_types.isEmpty())
        {
            List<String> manifest_locations = new ArrayList<>(3);

            if (all_testcase_types.contains(TestcaseType.REAL_BROWSER))
                manifest_locations.add("*/RealBrowserLoadEngine-*");
            if (all_testcase_types.contains(TestcaseType.HTTP))
            {
                manifest_locations.add("*/Private-LoadEngine-*");
                manifest_locations.add("*/LoadEngine-*");
            }
            
            filters.add(new Filter("manifest-location",manifest_locations));
        }

        request.setFilters(filters);
        return request;
    }

    /**
     * The request is usually one built by createDescribeLoadEngineImagesRequest; a failed call
     * goes straight to describeLoadEngineImagesFailed and no recipe list is delivered.
     */
    public Future<?> describeLoadEngineImages(final DescribeImagesRequest request,
            final DescribeLoadEngineImagesHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");
        
        return getAsyncClient().describeImagesAsync(
                request,new AsyncHandler<DescribeImagesRequest,DescribeImagesResult>()
                {
                    @Override
                    public void onError(Exception exception)
                    {
                        handler.describeLoadEngineImagesFailed(exception);
                    }

                    @Override
                    public void onSuccess(DescribeImagesRequest amazon_request,
                            DescribeImagesResult amazon_result)
                    {
                        final List<Image> images = amazon_result.getImages();
                        final List<AmazonAMICloudMachineLaunchRecipe> recipes =
                                new ArrayList<>(images.size());

                        for (Image image : images)
                        {
                            // As we're inferring info from each Load Engine image, it's possible we
                            // may encounter an image that isn't actually a Load Engine.
                            final AmazonAMICloudMachineLaunchRecipe recipe = imageToLaunchRecipe(
                                    image,_account);
                            // imageToLaunchRecipe returns null when the location does not match
                            // the engine pattern, the version is not all numeric, or the image is
                            // x86_64 while 64-bit images are hidden by the system properties; such
                            // images are skipped without notice to the handler.
                            if (recipe == null)
                                continue;

                            recipes.add(recipe);
                        }

                        // Called even when every image was skipped, so the handler must accept an
                        // empty list; recipes keep the order in which EC2 returned the images.
                        handler.describeLoadEngineImagesSuccessfull(recipes);
                    }
                });
    }
    
    
    /**
     * Queries for all security groups accessible to this account. 
     * 
     * @return The handler. This is provided as an answer is sought asynchronously.
     */
    public Future<?> describeSecurityGroups(final DescribeSecurityGroupsHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");
        
        // An empty request has no group names, ids or filters, so every security group the client
        // can see is listed and handed over unchanged.
        final DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest();
        return getAsyncClient().describeSecurityGroupsAsync(request,
                new AsyncHandler<DescribeSecurityGroupsRequest,DescribeSecurityGroupsResult>()
                {
                    @Override
                    public void onError(Exception exception)
                    {
                        handler.querySecurityGroupsFailed(exception);
                    }

                    @Override
                    public void onSuccess(
                            DescribeSecurityGroupsRequest amazon_request,
                            DescribeSecurityGroupsResult amazon_result)
                    {
                        handler.querySecurityGroupsSucceeded(amazon_result.getSecurityGroups());
                    }
                });
    }
    

    /**
     * Queries the key pairs owned by this account. Key pairs enable SSH access
     * onto running Load Engines. When available, a key pair for the Load
     * Engine's operating system should be used.
     * 
     * @param handler Provided to pass along the results of the asynchronous
     *            query.
     */
    public Future<?> describeKeys(final DescribeKeysHandler handler)
    {
        if (handler == null)
            throw new NullPointerException("handler");
        
        // No names or filters are set, so all key pairs visible to this client are returned and
        // passed on as the SDK's KeyPairInfo list.
        final DescribeKeyPairsRequest request = new DescribeKeyPairsRequest();
        return getAsyncClient().describeKeyPairsAsync(request,
                new AsyncHandler<DescribeKeyPairsRequest,DescribeKeyPairsResult>()
                {
                    @Override
                    public void onError(Exception exception) { handler.describeKeysFailed(exception); }

                    @Override
                    public void onSuccess(
                            DescribeKeyPairsRequest amazon_request,
                            DescribeKeyPairsResult amazon_result)
                    {
                        handler.describeKeysSucceeded(amazon_result.getKeyPairs());
                    }
                });
    }
    
    
    /**
     * Launches Load Engine instances as described by the request.
     * 
     * @param handler Provided to pass along the results of the asynchronous
     *            launch.  Can be null if you don't want a callback.
     * @param request Launch request details
     */
    public Future<?> launchEngines(final RunInstancesRequest request,
            final RunInstancesHandler handler)
    {
        // A null handler is allowed here, unlike in the other operations: the no-callback overload
        // is used and the outcome is only available from the returned Future.
        AmazonEC2Async ec2_client = Ec2ClientFactory.getAsyncClient(_account);
        if (handler == null)
        {
            // Nothing is logged on this path; Future.get returns the RunInstancesResult or throws
            // an ExecutionException wrapping the failure.
            return ec2_client.runInstancesAsync(request);
        }
        else
        {
            return ec2_client.runInstancesAsync(request,
                    new AsyncHandler<RunInstancesRequest,RunInstancesResult>()
                    {
                        @Override
                        public void onError(Exception exception)
                        {
                            // The failure is logged before the handler runs, and the handler gets
                            // the caller's original request object rather than the one echoed by
                            // the SDK.
                            CloudAccounts.log.out("engine creation failed: " + exception);
                            handler.runInstancesFailed(request,exception);
                        }

                        @Override
                        public void onSuccess(
                                RunInstancesRequest amazon_request,
                                RunInstancesResult amazon_result)
                        {
                            // Logs one line per created instance with its instance id and image
                            // id; the handler then gets only the reservation, not the whole
                            // RunInstancesResult.
                            for (Instance i : amazon_result.getReservation().getInstances())
                                CloudAccounts.log.out("engine created: instance=" + i.getInstanceId() + ", image=" + i.getImageId());
                            handler.runInstancesSuccessfull(amazon_request,amazon_result.getReservation());
                        }
                    });
        }
    }

    /**
     * Create or initialize the Load Engine security group.
     * 
     * @param handler Provided to pass along the results of this possibly
     *          asynchronous operation.
     */
    public Future<?> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler)
    {
        // Runs the shared lookup and reacts to its three outcomes. An existing group is reported
        // as-is, without comparing its permissions to the defaults as
        // configureLoadEngineSecurityGroupSynchronously does. A missing group is created, and a
        // lookup error is forwarded.
        return manageLoadEngineSecurityGroup(new LoadEngineSecurityGroupHandler()
        {
            @Override
            public void securityGroupFound(AmazonEC2Async ec2,SecurityGroup group)
            {
                handler.securityGroupInitializationSuccessfull(
                        group.getGroupName(),group.getGroupId());
            }

            @Override
            public void noSecurityGroupFound(AmazonEC2Async ec2)
            {
                // Declared outside the try and assigned once inside it, so it is read only after
                // creation and authorization succeeded.
                final String groupId;
                // Creation, port authorization and the log line must all succeed before success is
                // reported; any exception from them goes to securityGroupInitializationFailed and
                // the method returns, and a group created before a failing authorize is not
                // removed here.
                try
                {
                    // This runs inside the SDK callback and uses the blocking calls that the async
                    // client also offers, so the create and authorize round trips hold that
                    // callback thread until they return.
                    final CreateSecurityGroupRequest create_group_request = new CreateSecurityGroupRequest(
                            LOAD_ENGINE_SECURITY_GROUP_NAME,
                            TextFactory.getText("CloudAccounts.amazon.security_group_description"));
                    groupId = ec2.createSecurityGroup(create_group_request).getGroupId();

                    // Authorize our default set of ports.
                    final AuthorizeSecurityGroupIngressRequest authorize_request =
                            new AuthorizeSecurityGroupIngressRequest()
                                .withGroupId(groupId)
                                .withIpPermissions(getDefaultSecurityGroupPermissions());
                    ec2.authorizeSecurityGroupIngress(authorize_request);

                    final String region_name = _account.getRegion().getName();
                    CloudAccounts.log.out("Created security group " + LOAD_ENGINE_SECURITY_GROUP_NAME + " in region " + region_name);
                }
                catch (Exception exception)
                {
                    handler.securityGroupInitializationFailed(exception);
                    return;
                }
                // Called outside the try, so an exception thrown by the handler's own success
                // method propagates instead of being reported back to it as an initialization
                // failure.
                handler.securityGroupInitializationSuccessfull(LOAD_ENGINE_SECURITY_GROUP_NAME,groupId);
            }

            @Override
            public void onError(Exception exception)
            {
                handler.securityGroupInitializationFailed(exception);
            }
        });
    }
    
    /**
     * Looks up the Load Engine security group asynchronously and reports to the handler
     * whether it was found.
     */
    private Future<?> manageLoadEngineSecurityGroup(
            final LoadEngineSecurityGroupHandler external_handler)
    {
        // The same client is passed to every outcome, so follow-up calls such as creating the
        // group run with the same account settings as the lookup.
        final AmazonEC2Async client = getAsyncClient();
        final AsyncHandler<DescribeSecurityGroupsRequest,DescribeSecurityGroupsResult> describe_groups_handler =
            /* adaptor */
            new AsyncHandler<DescribeSecurityGroupsRequest,DescribeSecurityGroupsResult>()
            {
                @Override
                public void onSuccess(
                        DescribeSecurityGroupsRequest amazon_request,
                        DescribeSecurityGroupsResult amazon_result)
                {
                    final List<SecurityGroup> found_groups = amazon_result.getSecurityGroups();
                    // A name lookup can end either in an empty list or in the
                    // InvalidGroup.NotFound error handled below, and both mean no group; when
                    // several groups come back, only the first is used.
                    if (found_groups.isEmpty())
                        external_handler.noSecurityGroupFound(client);
                    else
                        external_handler.securityGroupFound(client,found_groups.get(0));
                }

                @Override
                public void onError(Exception exception)
                {
                    // Only a service error with code InvalidGroup.NotFound counts as absence;
                    // other service errors and client-side failures such as lost connections go to
                    // onError, so a network problem does not lead to group creation.
                    if (exception instanceof AmazonServiceException)
                    {
                        final AmazonServiceException service_exception = (AmazonServiceException)exception;
                        if ("InvalidGroup.NotFound".equals(service_exception.getErrorCode()))
                            external_handler.noSecurityGroupFound(client);
                        else
                            external_handler.onError(exception);
                    }
                    else
                    {
                        external_handler.onError(exception);
                    }
                }
            };

        // Looks the group up by its fixed name, not by id, so a group of that name created by
        // other means is found and reused.
        return client.describeSecurityGroupsAsync(
                new DescribeSecurityGroupsRequest().withGroupNames(
                        LOAD_ENGINE_SECURITY_GROUP_NAME),
                describe_groups_handler);
    }
    
    
    /**
     * Each lookup started by manageLoadEngineSecurityGroup ends in one of these calls, made from
     * the SDK callback with the client that performed the lookup.
     */
    private interface LoadEngineSecurityGroupHandler
    {
        void securityGroupFound(AmazonEC2Async client, SecurityGroup group);
        void noSecurityGroupFound(AmazonEC2Async client);
        void onError(Exception exception);
    }


    /**
     * Initializes and returns to the caller the Load Engine security group.  When finished, the caller
     * is guaranteed to have a SecurityGroup they can access.
     */
    public static SecurityGroup configureLoadEngineSecurityGroupSynchronously(final AmazonEC2 ec2)
    {
        // Blocking counterpart of createLoadEngineSecurityGroup that uses the caller's client: an
        // existing group gets any missing default permissions added, and a missing one is created.
        // Service errors other than InvalidGroup.NotFound are rethrown, and client-side
        // AmazonClientExceptions are not caught, so the caller sees both.
        try
        {
            final List<SecurityGroup> found_groups = ec2.describeSecurityGroups(
                    new DescribeSecurityGroupsRequest().withGroupNames(
                            LOAD_ENGINE_SECURITY_GROUP_NAME)).getSecurityGroups();
            if (found_groups.isEmpty())
                return createDefaultLoadEngineSecurityGroup(ec2);
            else
            {
                // we need to ensure that the security group has the default set of permissions.
                final SecurityGroup found_group = found_groups.get(0);
                // Only the first group with the name is examined, as in the asynchronous path.
                authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(ec2,found_group);
                // Returns the group object from the describe call, so its getIpPermissions does
                // not include the permissions just authorized.
                return found_group;
            }
        }
        catch (AmazonServiceException exception)
        {
            if ("InvalidGroup.NotFound".equals(exception.getErrorCode()))
                return createDefaultLoadEngineSecurityGroup(ec2);
            else
                throw exception;
        }
    }

    private static void authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions(
            final AmazonEC2 ec2,final SecurityGroup group)
    {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, whose removeAll
        // would throw UnsupportedOperationException as soon as it had to remove an entry.
        final List<IpPermission> need_to_authorize = new ArrayList<IpPermission>(getDefaultSecurityGroupPermissions());
        // Removal uses IpPermission.equals, so a default stays in the list unless the group holds
        // an equal permission. For example, if the group already has an entry equal to the port 22
        // one, only the 1099-1100 and 3389 entries are authorized.
        need_to_authorize.removeAll(group.getIpPermissions());
        // Skips the call when every default is already present, so repeated configuration sends no
        // request and logs nothing.
        if (!need_to_authorize.isEmpty())
        {
            ec2.authorizeSecurityGroupIngress(
                    new AuthorizeSecurityGroupIngressRequest()
                        .withGroupId(group.getGroupId())
                        .withIpPermissions(need_to_authorize));

            CloudAccounts.log.out("Configured security group " + group.getGroupName() + " with new permissions: " + need_to_authorize);
        }
    }

    private static SecurityGroup createDefaultLoadEngineSecurityGroup(final AmazonEC2 ec2)
    {
        final String group_name = LOAD_ENGINE_SECURITY_GROUP_NAME;
        
        final CreateSecurityGroupRequest create_group_request = new CreateSecurityGroupRequest(
                group_name,TextFactory.getText("CloudAccounts.amazon.security_group_description"));
        // Creation and authorization are separate blocking calls. If authorization throws, the
        // exception reaches the caller; the next call then finds the group and, since it has no
        // equal permissions, authorizes all three defaults through
        // authorizeMissingDefaultLoadEngineSecurityGroupIpPermissions.
        final CreateSecurityGroupResult create_group_result = ec2.createSecurityGroup(create_group_request);
        final String groupId = create_group_result.getGroupId();

        // Authorize our default set of ports.
        final AuthorizeSecurityGroupIngressRequest authorize_request =
                new AuthorizeSecurityGroupIngressRequest()
                    .withGroupId(groupId)
                    .withIpPermissions(getDefaultSecurityGroupPermissions());
        ec2.authorizeSecurityGroupIngress(authorize_request);

        CloudAccounts.log.out("Created new security group " + group_name);

        // Returns a freshly built SecurityGroup holding only the name and new id; other fields,
        // including its permissions, are left unset.
        return new SecurityGroup().withGroupName(group_name).withGroupId(groupId);
    }

    static List<IpPermission> getDefaultSecurityGroupPermissions()
    {
        final IpPermission ssh_permission  = createIpPermission("tcp",22,  22,  "0.0.0.0/0");
        final IpPermission rmi_permission  = createIpPermission("tcp",1099,1100,"0.0.0.0/0");
        final IpPermission rdp_permission  = createIpPermission("tcp",3389,3389,"0.0.0.0/0");
        return Arrays.asList(ssh_permission,rmi_permission,rdp_permission);
    }

    /**
     * From and to ports are the inclusive ends of the range, so equal values open a single port;
     * the CIDR string becomes the only IP range.
     */
    private static IpPermission createIpPermission(String protocol, int low_port, int high_port, String cidrIp)
    {
        return new IpPermission()
            .withIpProtocol(protocol)
            .withFromPort(low_port)
            .withToPort(high_port)
            .withIpRanges(cidrIp);
    }

    /**
     * Allows for retrieval of a single account attribute, such as the
     * max-instances limit of the account.
     */
    public interface DescribeSingleAttributeHandler
    {
        void describeAttributeSucceeded(AccountAttribute result);

        void describeAttributeFailed(Exception exception);
    }

    /**
     * Queries for the account attributes.
     * 
     * @param handler Handler to receive the attributes of the query
     */
    public void getAccountMaxInstances(final DescribeSingleAttributeHandler handler)
    {
        // Returns nothing, so the caller has no Future and learns the outcome only through the
        // handler; only the max-instances attribute is requested.
        final DescribeAccountAttributesRequest request = new DescribeAccountAttributesRequest();
        request.setAttributeNames(Collections.singleton("max-instances"));
        getAsyncClient().describeAccountAttributesAsync(request,
                new AsyncHandler<DescribeAccountAttributesRequest,DescribeAccountAttributesResult>()
        {
            @Override
            public void onError(Exception exception)
            {
                handler.describeAttributeFailed(exception);
            }

            @Override
            public void onSuccess(DescribeAccountAttributesRequest amazon_request,
                    DescribeAccountAttributesResult amazon_result)
            {
                final List<AccountAttribute> attributes = amazon_result.getAccountAttributes();
                // One requested name should give one attribute; any other count, for instance 0,
                // is reported as a failure with the message 'Unexpected result size: 0'.
                if (attributes.size() != 1)
                {
                    handler.describeAttributeFailed(
                            new Exception("Unexpected result size: " + attributes.size()));
                }
                else
                {
                    final AccountAttribute attribute = attributes.get(0);
                    handler.describeAttributeSucceeded(attribute);
                }
            }
        });
    }

    /**
     * Given an AMI, return a corresponding launch recipe.
     */
    public static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(
            Image image,final AmazonConfiguration account)
    {
        final String imageLocation = image.getImageLocation();
        // The image location must be non-null, since Pattern.matcher rejects null. find() lets the
        // pattern match anywhere after a slash: for 'bucket/LoadEngine-5.2.1.manifest.xml', group
        // 1 is 'LoadEngine-5.2.1', group 2 is null and group 3 is '5.2.1'.
        final Matcher matcher = LOAD_ENGINE_AMI_SOURCE_PATTERN.matcher(imageLocation);
        if (!matcher.find())
            return null;

        // The recipe records the configured account id and the image id, and its name is group 1
        // of the match, keeping any Private- or RealBrowser prefix and the version.
        final AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(account.getAccountId());
        recipe.setName(matcher.group(GROUP_INDEX_NAME));
        recipe.setId(image.getImageId());
        // Parsed from group 3; a version that Version does not treat as all numeric causes the
        // image to be skipped with null.
        final Version version = new Version(matcher.group(GROUP_INDEX_VERSION));
        if (!version.isAllNumeric())
            return null;
        recipe.setSoftwareVersion(version);
        // isPublic may be null in the SDK model, and a null flag counts as not public.
        recipe.setPublic(Boolean.TRUE.equals(image.isPublic()));

        final String architecture = image.getArchitecture();
        final String real_browser_group = matcher.group(GROUP_INDEX_REAL_BROWSER);

        // The real-browser prefix wins over architecture, so such images always get c3.xlarge.
        // Otherwise an x86_64 image gets m1.large only while the system property allows 64-bit
        // images, and is skipped with null when it does not; any other architecture, including a
        // missing one, gets c1.medium.
        if (real_browser_group != null)
        {
            recipe.setInstanceType(InstanceType.C3Xlarge.toString());
            recipe.setTestcaseType(TestcaseType.REAL_BROWSER);
        }
        else
        {
            if ("x86_64".equals(architecture))
            {
                if (!SystemProperties.getInstance().getShow64bitAmazonImages())
                    return null;
    
                recipe.setInstanceType(InstanceType.M1Large.toString());
                recipe.setTestcaseType(TestcaseType.HTTP);
            }
            else
            {
                recipe.setInstanceType(InstanceType.C1Medium.toString());
                recipe.setTestcaseType(TestcaseType.HTTP);
            }
        }
        
        return recipe;
    }


    public interface DescribeImageHandler
    {
        void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe recipe, Image image);
        void describeImageFailed(AmazonAMICloudMachineLaunchRecipe recipe, Exception exception);
    }
    
    /**
     * describeLoadEngineImagesSuccessfull receives only the images that became recipes, possibly
     * none.
     */
    public interface DescribeLoadEngineImagesHandler
    {
        void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> recipes);
        void describeLoadEngineImagesFailed(Exception exception);
    }

    public interface DescribeSecurityGroupsHandler
    {
        void querySecurityGroupsSucceeded(List<SecurityGroup> groups);
        void querySecurityGroupsFailed(Exception exception);
    }

    public interface DescribeKeysHandler
    {
        void describeKeysSucceeded(List<KeyPairInfo> result);
        public void describeKeysFailed(Exception exception);
    }

    public interface RunInstancesHandler
    {
        /**
         * Called when engine creation succeeds.
         * 
         * @param request
         * @param reservation Encapsulates info about the instances that were created
         */
        void runInstancesSuccessfull(RunInstancesRequest request,Reservation reservation);
    
        void runInstancesFailed(RunInstancesRequest request,Exception e);
    }

    
    /**
     * Success receives the name and id of either the found group or the newly created one.
     */
    public interface InitializeSecurityGroupHandler
    {
        void securityGroupInitializationSuccessfull(String group_name,String group_id);
        void securityGroupInitializationFailed(Exception exception);
    }


    /**
     * Fixed name used for every lookup and creation, in both the asynchronous and the synchronous
     * setup.
     */
    private static final String LOAD_ENGINE_SECURITY_GROUP_NAME = "WPLoadEngine";

    /**
     * Group 1 is everything from the optional 'Private-' prefix through the version, group 2 is
     * 'RealBrowser' when that word is present, and group 3 is a dotted version of at least two
     * numeric parts; an optional 'x64-' before the version appears only in group 1. Example:
     * '/Private-RealBrowserLoadEngine-6.0' gives 'Private-RealBrowserLoadEngine-6.0',
     * 'RealBrowser' and '6.0'.
     */
    private static final Pattern LOAD_ENGINE_AMI_SOURCE_PATTERN = Pattern.compile(
            "/((?:Private-)?(RealBrowser)?LoadEngine-(?:x64-)?((?:\\d+\\.)+\\d+))");
    
    /**
     * These indices must follow the order of the capturing groups in the pattern; adding a
     * capturing group before any of them shifts all later indices.
     */
    private static final int GROUP_INDEX_NAME           = 1;
    // (index 2 associated with an extra group in LOAD_ENGINE_AMI_SOURCE_PATTERN)
    private static final int GROUP_INDEX_REAL_BROWSER   = 2;
    private static final int GROUP_INDEX_VERSION        = 3;
}
