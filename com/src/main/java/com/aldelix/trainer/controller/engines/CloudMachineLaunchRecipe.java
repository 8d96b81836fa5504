/*
 * Describes how to launch a cloud machine, stored as a property map in which each accessor reads
 * or writes one named key. Static helpers load, save and delete custom recipes kept as property
 * files in the cloud account storage folder. A subclass provides the image type identifier, which
 * becomes the file name prefix on first save. Loading only picks up Amazon AMI recipes and filters
 * them by account id.
 */
package com.aldelix.trainer.controller.engines;

import com.amazonaws.services.ec2.model.SecurityGroup;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.iNamed;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class CloudMachineLaunchRecipe extends PropertyMap implements iNamed {
    private static final long serialVersionUID = -8288076567472272521L;

    public CloudMachineLaunchRecipe() {}
    /**
     * account_id links the recipe to its account; the loader uses it to skip recipes that belong
     * to other accounts.
     */
    public CloudMachineLaunchRecipe(final String account_id) { setString("account_id", account_id); }
    
    public String getName() { return getString("name"); }
    public void setName(String name) { setString("name", name); }
    
    public String getId() { return getString("id"); }
    public void setId(String id) { setString("id", id); }
    
    public String getSecurityGroupId() { return getString("security-group-id"); }
    /**
     * Sets the id on the object returned by clone() rather than on this recipe, which keeps its
     * old value.
     */
    public CloudMachineLaunchRecipe withSecurityGroupId(String group_id) {
        CloudMachineLaunchRecipe result = (CloudMachineLaunchRecipe)clone();
        result.setString("security-group-id", group_id);
        return result;
    }
    
    public CloudMachineLaunchRecipe withSecurityGroup(SecurityGroup group) {
        // A null group stores a null id instead of failing.
        if(group == null) { return withSecurityGroupId(null); }
        return withSecurityGroupId(group.getGroupId());
    }
    
    public String getAccountId() { return getString("account_id"); }
    
    /**
     * Returns null both when no path is stored and when the stored file no longer exists.
     */
    public File getUserData() {
        String path = getString("user_data");
        if(path == null) { return null; }
        File result = new File(path);
        if(!result.exists()) { return null; }
        return result;
    }
    public void setUserData(File user_data) { setString("user_data", user_data == null ? null : user_data.getAbsolutePath()); }
    
    public Version getSoftwareVersion() {
        String version = getString("LTversion");
        // Without a stored version, the version of the running software is used.
        if(version == null) { return SystemProperties.getInstance().getSoftwareVersion(); }
        return new Version(version);
    }
    public void setSoftwareVersion(Version version) { setString("LTversion", version.toString()); }
    
    public String getInstanceType() { return getString("InstanceType"); }
    public void setInstanceType(String type) { setString("InstanceType", type); }
    
    /**
     * An unrecognized id is logged and treated the same as an unset one, returning null.
     */
    public TestcaseType getTestcaseType() {
        String type = getString("PlaybackType");
        if(type != null) {
            try { return TestcaseType.getTypeById(type); }
            catch(IllegalArgumentException e) {
                Debug.log.out("CloudMachineImageDescriptor.getOptimizedPlaybackType() - unrecognized type: " + type, e);
            }
        }
        return null;
    }
    public void setTestcaseType(TestcaseType testcase_type) { setString("PlaybackType", testcase_type != null ? testcase_type.getId() : null); }
    
    /**
     * Defaults to true when the key is absent.
     */
    public boolean getPublic() { return getBoolean("PublicImage", true); }
    public void setPublic(boolean publc) { setBoolean("PublicImage", publc); }
    
    @Override
    public String toString() { return getName() + " (" + getId() + ")"; }
    
    @Override
    public void save() throws IOException {
        // The first save creates a uniquely named file in the storage folder, prefixed with the
        // image type identifier; later saves reuse that file.
        if(getSourceFile() == null) { setSourceFile(File.createTempFile(getImageTypeIdentifier(), ".properties", CloudAccountConfiguration.getStorageFolder())); }
        super.save();
    }
    
    public abstract String getImageTypeIdentifier();
    
    ////////////// static methods
    
    public static ArrayList<? extends CloudMachineLaunchRecipe> getCustomCloudLaunchRecipes(final CloudAccountConfiguration account) {
        // Only Amazon accounts have custom recipes; any other account gets an empty list.
        if(account instanceof AmazonConfiguration) { return getCustomAMICloudLaunchRecipes((AmazonConfiguration)account); }
        //don't know how to return custom non-amazon lt configs
        else { return new ArrayList<>(); }
    }
    
    public static ArrayList<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes(final AmazonConfiguration account) {
        ArrayList<AmazonAMICloudMachineLaunchRecipe> results = new ArrayList<>();
        File[] files = CloudAccountConfiguration.getStorageFolder().listFiles();
        // listFiles returns null when the folder is missing or cannot be read, which gives an
        // empty result.
        if(files == null) { return results; }
        
        for(File file : files) {
            AmazonAMICloudMachineLaunchRecipe custom_image = null;
            // Only files whose names start with this prefix are loaded as recipes; all other files
            // are skipped.
            if(file.getName().startsWith("AzAmi-")) {
                custom_image = new AmazonAMICloudMachineLaunchRecipe();
                try { custom_image.load(file); }
                catch(IOException e) { Debug.log.out("CloudAccountConfiguration.readConfigurations()", e); }
            } else { continue; }
            
            if(custom_image == null) { continue; }
            //a file that failed to load has no account id
            if(custom_image.getAccountId() == null) { continue; }
            // Keeps only recipes whose stored account id matches the account's internal id.
            if(!custom_image.getAccountId().equals(account.getInternalId())) { continue; }
            
            results.add(custom_image);
        }
        
        return results;
    }
    
    /**
     * Creates the storage folder with a single mkdir if it is missing; false means either that
     * failed or at least one recipe failed to save, and a failing recipe does not stop the others
     * from being saved.
     */
    public static boolean saveCustomCloudLaunchRecipes(List<? extends CloudMachineLaunchRecipe> configurations) {
        File storage_folder = CloudAccountConfiguration.getStorageFolder();
        if(!storage_folder.exists()) {
            if(!storage_folder.mkdir()) { return false; }
        }
        
        boolean all_ok = true;
        
        for(CloudMachineLaunchRecipe configuration : configurations) {
            try { configuration.save(); }
            catch(IOException e) {
                Debug.log.out("CloudAccountConfiguration.saveConfigurations()", e);
                all_ok = false;
            }
        }

        return all_ok;
    }

    /**
     * A missing folder counts as success; otherwise every delete is attempted and any failure
     * makes the result false.
     */
    public static boolean deleteCustomCloudLaunchRecipes(List<? extends CloudMachineLaunchRecipe> configurations) throws IOException { 
        if(!CloudAccountConfiguration.getStorageFolder().exists()) { return true; }
        boolean all_ok = true;
        for(CloudMachineLaunchRecipe configuration : configurations) {
            if(!configuration.deleteFile()) {
                Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " + configuration.getSourceFile().getName());
                all_ok = false;
            }
        }
        return all_ok;
    }

}
