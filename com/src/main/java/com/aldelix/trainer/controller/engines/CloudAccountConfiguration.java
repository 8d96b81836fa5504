/*
 * Persists cloud account settings as property files in a shared storage folder and rebuilds them
 * from it. Each account is identified by a generated internal id that drives equals and hashCode,
 * and its file is created on demand with the account type identifier as the name prefix. The
 * static helpers read, save, delete or create whole lists of accounts; readConfigurations picks
 * the concrete class from the file name prefix, so that prefix must match what each subclass's
 * getAccountTypeIdentifier returns.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class CloudAccountConfiguration extends PropertyMap {

	public static final String STORAGE_FOLDER_NAME = "cloud-accounts";
	/**
	 * Shared by every account; filled lazily by getStorageFolder or replaced by
	 * overrideStorageFolder.
	 */
	public static File STORAGE_SUBFOLDER;

	@Override
	public abstract CloudAccountConfiguration clone();
	
	// Differentiate *this* config from others, create new parameters if necessary.
	public abstract void differentiate(List<CloudAccountConfiguration> configs);
	
	public abstract CloudAccountConnection<? extends CloudEngineConfiguration> createConnection(); 
	
	public abstract CloudDatacenter getDatacenter();
	
	public String getName() {
		return getString("name");
	}

	// Name shown to the user; defaults to the account name.
	public String getDisplayName() {
		return getName();
	}
	
	public void setName(String name) {
		setString("name", name);
	}
	public String getAccountId() {
		return getString("id");
	}

	public void setAccountId(String id) {
		setString("id", id);
	}

	
	/**
	 * On first use a random UUID is stored under internal_id and the method reads it back, so the
	 * id stays fixed for the life of this object.
	 */
	public String getInternalId() {
		String id = getString("internal_id");
		if (id == null) {
			regenerateInternalId();
			return getInternalId();
		} else {
			return id;
		}
	}
	
	protected void regenerateInternalId() {
		setInternalId(UUID.randomUUID().toString());
	}
	
	protected void setInternalId(String id) {
		setString("internal_id", id);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof CloudAccountConfiguration) {
			CloudAccountConfiguration other = (CloudAccountConfiguration) object;
			// Only the internal id counts; two accounts with the same name and account id but
			// different internal ids are not equal.
			if (getInternalId().equals(other.getInternalId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ getInternalId().hashCode();
	}
	
	@Override
	public void save() throws IOException {
		if (getSourceFile() == null ) {
			setSourceFile(File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder()));
		}
		super.save();
	}

	@Override
	public File getSourceFile() throws IOException {
		File f = super.getSourceFile();
		if (f == null) {
			
			f = File.createTempFile(getAccountTypeIdentifier(), ".properties", getStorageFolder());
			setSourceFile(f);
		}
		return f;
	}
	
	public static File getStorageFolder() {
		if (STORAGE_SUBFOLDER == null) {
			STORAGE_SUBFOLDER = new File(SystemProperties.getPreferencesFileLocation(), STORAGE_FOLDER_NAME);
		}
		return STORAGE_SUBFOLDER;
	}
	
	public static void overrideStorageFolder(File folder) {
		STORAGE_SUBFOLDER = folder;
	}

	public abstract String getAccountTypeIdentifier();

	public abstract CloudEngineLauncher createCloudEngineLauncher(
			ICloudMachineLaunchRecipeProvider cloud_launch_recipe_provider, 
			int cloud_engine_count, 
			CloudEngineConnectionMonitor cloud_engine_manager);

	public static ArrayList<CloudAccountConfiguration> readConfigurations() {
		
		ArrayList<CloudAccountConfiguration> cloud_account_configurations = 
				new ArrayList<CloudAccountConfiguration> ();
		File storage_folder = getStorageFolder();
		if (storage_folder == null) {
			return cloud_account_configurations;
		}
		// listFiles gives null when the folder is missing or is not a directory, which yields an
		// empty list.
		File[] account_files = storage_folder.listFiles();
		if (account_files == null) {
			return cloud_account_configurations;
		}
		for (File account_file : account_files) {
			try {
				// Files without a known prefix are skipped, and one unreadable file is logged
				// without stopping the rest.
				if (account_file.getName().startsWith("Az-")) {
					cloud_account_configurations.add(new AmazonConfiguration(account_file));
				} else if (account_file.getName().startsWith("Mock-")) {
					cloud_account_configurations.add(new MockCloudAccountConfiguration(account_file));
				}
			} catch (IOException ex) {
				Debug.log.out("CloudAccountConfiguration.readConfigurations()", ex);
			}
		}
		return cloud_account_configurations;
	}

	public static boolean saveConfigurations(List<CloudAccountConfiguration> configs) throws IOException {
		File storage_folder = getStorageFolder();
		// mkdir creates only the last folder level, so the preferences location must already
		// exist; otherwise false is returned and nothing is saved.
		if (! storage_folder.exists() && ! storage_folder.mkdir()) {
			return false;
		}
		for (CloudAccountConfiguration cac : configs) {
			cac.save();
		}
		return true;
	}

	public static boolean deleteConfigurations(ArrayList<CloudAccountConfiguration> configs) throws IOException {
		File storage_folder = getStorageFolder();
		if (! storage_folder.exists()) {
			return true;
		}
		boolean okay = true;
		for (CloudAccountConfiguration cac : configs) {
			
			// The account's custom launch recipes are removed before its own file, and a failed
			// file delete is logged while the loop goes on, so the result is false if any file
			// stayed.
			CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(
					CloudMachineLaunchRecipe.getCustomCloudLaunchRecipes(cac));
			
			if (! cac.deleteFile()) {
				okay = false;
				Debug.log.out("CloudAccountConfiguration.deleteConfigurations() - unable to delete file " +
						cac.getSourceFile().getName());
			}
		}
		return okay;
	}

	public static ArrayList<CloudAccountConfiguration> createConfigurations(String access_key, String secret_key) {
		ArrayList<CloudAccountConfiguration> cloud_account_configurations = 
				new ArrayList<CloudAccountConfiguration> ();
		AmazonRegion[] regions = AmazonRegion.values();
		// Every region gets a configuration with the same keys, and only the US region's
		// configuration also gets a security key set.
		for (AmazonRegion region : regions) {
			AmazonConfiguration config = new AmazonConfiguration(access_key, secret_key, region);
			if (region.equals(AmazonRegion.AZ_REGION_US)) {
				config.setSecurityKey("SECURITY_KEY_PLACEHOLDER");
			}
			cloud_account_configurations.add(config);
		}
		return cloud_account_configurations;
	}
}
