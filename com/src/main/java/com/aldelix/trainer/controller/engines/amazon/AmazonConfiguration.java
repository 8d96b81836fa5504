/*
 * Amazon account settings kept as string properties through the base class: access key id, secret,
 * region and key pair name. It builds the Amazon launcher and connection for the account and keeps
 * several Amazon accounts apart by region through differentiate. Regions are stored by id and read
 * back leniently, falling back to the US region.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AmazonConfiguration extends CloudAccountConfiguration {
    public AmazonConfiguration(final File m_absolute_path) throws IOException {
        load(m_absolute_path);
    }
    
    public AmazonConfiguration() {
        super();
        setName(TextFactory.getText("CloudAccounts.amazon.default_account_name"));
    }
    
    public AmazonConfiguration(final String id, final String secret, final AmazonRegion region) {
        super();
        setAccessKeyId(id);
        setSecretKey(secret);
        setRegion(region);
    }
    
    @Override
    public CloudAccountConfiguration clone() {
        final AmazonConfiguration cloned=new AmazonConfiguration();
        // Copies every property, then gives the copy its own internal id, which hashCode also
        // uses.
        cloned.importProperties(this);
        cloned.regenerateInternalId();
        return cloned;
    }
    
    @Override
    public String getDisplayName() {
        return getName()+" ["+getRegion().getName()+" / "+getSecurityKey()+"]";
    }
    
    @Override
    public String getAccountTypeIdentifier() {
        return ID;
    }
    
    public void setAccessKeyId(final String id) {
        setString(ACCOUNT_ID, id);
    }
    
    public String getAccessKeyId() {
        return getString(ACCOUNT_ID, "");
    }
    
    public void setSecretKey(final String secret) {
        setString(SECRET, secret);
    }
    
    public String getSecretKey() {
        return getString(SECRET, "");
    }
    
    public void setRegion(final AmazonRegion region) {
        // Stores only the region id, so region must not be null; getRegion maps the id back.
        setString(REGION, region.getId());
    }
    
    public AmazonRegion getRegion() {
        try{
            // With no stored region, the id us is looked up.
            return AmazonRegion.getRegion(getString(REGION, "us"));
        }catch(Exception e){ //fall back to the US region if the stored value is not recognized
            return AmazonRegion.AZ_REGION_US;
        }
    }

    @Override
    public CloudDatacenter getDatacenter() {
        return getRegion();
    }
    
    public void setSecurityKey(final String name){
        setString(SECURITY_KEY, name);
    }

    public String getSecurityKey(){
        // Returns null when unset, unlike the key and secret getters, which default to an empty
        // string; the launcher uses this value as the key name.
        return getString(SECURITY_KEY, null);
    }

    @Override
    public CloudEngineLauncher createCloudEngineLauncher(final ICloudMachineLaunchRecipeProvider provider, final int cloud_engine_count, final CloudEngineConnectionMonitor connection_monitor) {
        return new AmazonCloudEngineLauncher(this, provider, cloud_engine_count, connection_monitor);
    }

    @Override
    public CloudAccountConnection<AmazonCloudEngineConfiguration> createConnection(){
        return new AmazonConnection(this);
    }

    @Override
    public void differentiate(final List<CloudAccountConfiguration> vendor_accounts) {
        // Starts from every region and removes those held by other Amazon accounts, compared by
        // identity so this account's own region is not counted. If some region is free and this
        // account's region is not among them, it moves to the first free one; otherwise nothing
        // changes.
        final Set<AmazonRegion> regions_to_allocate=EnumSet.allOf(AmazonRegion.class);
        for(final CloudAccountConfiguration vendor_account: vendor_accounts){
            if (vendor_account instanceof AmazonConfiguration && vendor_account!=this){
                final AmazonConfiguration account=(AmazonConfiguration)vendor_account;
                regions_to_allocate.remove(account.getRegion());
            }
        }
        if (regions_to_allocate.size()>0 && !regions_to_allocate.contains(getRegion()))
            setRegion(CollectionUtils.first(regions_to_allocate));
    }

    @Override
    public int hashCode() {
        // The hash includes the region id, so changing the region changes the hash of an account
        // already in a hash-based collection.
        return getClass().hashCode() ^ getInternalId().hashCode() ^ getRegion().getId().hashCode();
    }

    private static final String REGION="region";
    private static final String ACCOUNT_ID="id";
    private static final String SECRET="secret";
    
    private static final String SECURITY_KEY="security_key";

    public static final String ID="Az-";
    
    public static final String WP_SECURITY_GROUP_NAME="WPLoadEngine";
    public static final String WP_OWNER="<AWS_OWNER_ACCOUNT_ID>"; //obtain it from Amazon Console
}
